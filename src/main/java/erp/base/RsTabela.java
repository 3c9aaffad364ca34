package erp.base;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/** Monta um ResultSet em memoria (colunas texto) a partir de linhas ja lidas, para os relatorios. */
public class RsTabela {

	/**
	 * Every column is a nullable VARCHAR. A row shorter than nomes, or a null cell, gives SQL
	 * NULL. Cells past nomes.length are ignored. An empty list gives an empty result.
	 */
	public static ResultSet de( List<String[]> linhas, String[] nomes ) throws SQLException {
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount( nomes.length );
		for ( int i = 0; i < nomes.length; i++ ) {
			md.setColumnName( i + 1, nomes[ i ] );
			md.setColumnLabel( i + 1, nomes[ i ] );
			md.setColumnType( i + 1, Types.VARCHAR );
			md.setNullable( i + 1, ResultSetMetaData.columnNullable );
		}
		CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
		crs.setMetaData( md );
		// insertRow poe a linha nova antes das ja inseridas: percorre de tras para frente.
		for ( int j = linhas.size() - 1; j >= 0; j-- ) {
			String[] l = linhas.get( j );
			crs.moveToInsertRow();
			for ( int i = 0; i < nomes.length; i++ ) {
				if ( i < l.length && l[ i ] != null ) crs.updateString( i + 1, l[ i ] );
				else crs.updateNull( i + 1 );
			}
			crs.insertRow();
			crs.moveToCurrentRow();
		}
		// Leaves the cursor before the first row, so the caller's first next() reaches linhas[0].
		crs.beforeFirst();
		return crs;
	}
}
