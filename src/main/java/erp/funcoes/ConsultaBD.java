/*
 * Runs parameterised reads and writes for the function classes, binding every argument by position
 * through parametros. The single-value readers all go through valor, which turns an SQL error into
 * a message and a null, so their callers see a failure as an empty result. atualiza reports
 * failure as -1 instead, while linhas and gravaLinha let SQLException reach the caller. atualiza
 * commits when auto-commit is off; gravaLinha leaves the commit to the caller. rs and linhas
 * differ in that rs hands out a live cursor and linhas copies every row first.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Consultas e atualizações parametrizadas de uso interno das classes de funções. */
class ConsultaBD {

	/**
	 * Parameters are 1-based. Null is bound as Types.NULL, and a plain java.util.Date becomes a
	 * java.sql.Date, while the java.sql date and time types pass through unchanged.
	 */
	private static void parametros( PreparedStatement ps, Object[] params ) throws SQLException {
		for ( int i = 0; i < params.length; i++ ) {
			if ( params[ i ] == null ) {
				ps.setNull( i + 1, Types.NULL );
			}
			else if ( params[ i ] instanceof java.util.Date && !( params[ i ] instanceof java.sql.Date ) && !( params[ i ] instanceof java.sql.Timestamp )
					&& !( params[ i ] instanceof java.sql.Time ) ) {
				ps.setDate( i + 1, new java.sql.Date( ( (java.util.Date) params[ i ] ).getTime() ) );
			}
			else {
				ps.setObject( i + 1, params[ i ] );
			}
		}
	}

	/** Primeira coluna da primeira linha, ou null. */
	static Object valor( Connection con, String sSQL, Object... params ) {
		try ( PreparedStatement ps = con.prepareStatement( sSQL ) ) {
			parametros( ps, params );
			try ( ResultSet rs = ps.executeQuery() ) {
				// Null here means no row, an SQL NULL, or an error caught below.
				return rs.next() ? rs.getObject( 1 ) : null;
			}
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro na consulta ao banco de dados!\n" + err.getMessage(), true, con, err );
			return null;
		}
	}

	static String str( Connection con, String sSQL, Object... params ) {
		Object o = valor( con, sSQL, params );
		return o == null ? "" : o.toString().trim();
	}

	static int inteiro( Connection con, String sSQL, Object... params ) {
		Object o = valor( con, sSQL, params );
		// Numbers are truncated (2.9 gives 2) and null gives 0. Other values are parsed from their
		// text, so a non-numeric text throws NumberFormatException.
		return o instanceof Number ? ( (Number) o ).intValue() : o == null ? 0 : Integer.parseInt( o.toString().trim() );
	}

	static BigDecimal decimal( Connection con, String sSQL, Object... params ) {
		Object o = valor( con, sSQL, params );
		// Built from the value's text, so a Double 0.1 gives exactly 0.1; null gives zero, and a
		// non-numeric text throws NumberFormatException.
		return o == null ? BigDecimal.ZERO : new BigDecimal( o.toString().trim() );
	}

	static java.util.Date data( Connection con, String sSQL, Object... params ) {
		Object o = valor( con, sSQL, params );
		// A Timestamp comes back as a plain Date with the same milliseconds; a non-date value
		// gives null.
		return o instanceof java.util.Date ? new java.util.Date( ( (java.util.Date) o ).getTime() ) : null;
	}

	/** Executa a atualização e confirma a transação quando não há auto-commit; devolve as linhas afetadas (-1 em erro). */
	static int atualiza( Connection con, String sSQL, Object... params ) {
		try ( PreparedStatement ps = con.prepareStatement( sSQL ) ) {
			parametros( ps, params );
			ps.execute();
			// A statement that returns rows instead of an update count also yields -1 here.
			int i = ps.getUpdateCount();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			return i;
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao atualizar o banco de dados!\n" + err.getMessage(), true, con, err );
			return -1;
		}
	}

	/** ResultSet navegável e mantido após commits (o chamador percorre e fecha) sobre a conexão principal. */
	static ResultSet rs( String sSQL, Object... params ) {
		try {
			PreparedStatement ps = Aplicativo.con.prepareStatement( sSQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY,
					ResultSet.HOLD_CURSORS_OVER_COMMIT );
			// The statement closes when the caller closes the ResultSet. HOLD_CURSORS_OVER_COMMIT
			// keeps the cursor readable if the connection commits in between.
			ps.closeOnCompletion();
			parametros( ps, params );
			return ps.executeQuery();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro na consulta ao banco de dados!\n" + err.getMessage(), true, Aplicativo.con, err );
			return null;
		}
	}

	/** Linhas da consulta (nome da coluna -> valor), lidas por inteiro antes de qualquer gravação na mesma conexão. */
	static List<Map<String, Object>> linhas( Connection con, String sSQL, Object... params ) throws SQLException {
		List<Map<String, Object>> lista = new ArrayList<Map<String, Object>>();
		try ( PreparedStatement ps = con.prepareStatement( sSQL ) ) {
			parametros( ps, params );
			try ( ResultSet rs = ps.executeQuery() ) {
				ResultSetMetaData md = rs.getMetaData();
				while ( rs.next() ) {
					Map<String, Object> linha = new LinkedHashMap<String, Object>();
					for ( int i = 1; i <= md.getColumnCount(); i++ ) {
						int iTipo = md.getColumnType( i );
						// Keys are upper-cased column names, so two columns with the same name
						// leave only the later value. Binary columns are read as byte arrays.
						linha.put( md.getColumnName( i ).toUpperCase(), iTipo == Types.BLOB || iTipo == Types.LONGVARBINARY || iTipo == Types.VARBINARY
								? rs.getBytes( i ) : rs.getObject( i ) );
					}
					lista.add( linha );
				}
			}
		}
		return lista;
	}

	/** Grava a linha na tabela (atualiza ou insere pelos campos de sChave). */
	static void gravaLinha( Connection con, String sTabela, Map<String, Object> linha, String sChave ) throws SQLException {
		String sCampos = String.join( ", ", linha.keySet() );
		// Firebird upsert: columns and values follow the map's order, and MATCHING names the key
		// columns. An empty map makes repeat get -1 and throw before any SQL runs.
		try ( PreparedStatement ps = con.prepareStatement( "UPDATE OR INSERT INTO " + sTabela + " (" + sCampos + ") VALUES (?" + ", ?".repeat( linha.size() - 1 )
				+ ") MATCHING (" + sChave + ")" ) ) {
			parametros( ps, linha.values().toArray() );
			ps.executeUpdate();
		}
	}
}
