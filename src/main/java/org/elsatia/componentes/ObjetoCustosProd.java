/*
 * Reads a product's moving weighted average cost in one warehouse from the EQPRODUTOSP01
 * procedure, in the constructor. The result is kept for getCustoMPMProd, which otherwise returns
 * zero.
 */
package org.elsatia.componentes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Custo de um produto num almoxarifado, pela procedure EQPRODUTOSP01. */
public class ObjetoCustosProd {

	private BigDecimal bdCustoMPM = new BigDecimal( 0 );

	public ObjetoCustosProd( int iCodAlmox, int iCodProd, Connection con ) {
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT NCUSTOMPM FROM EQPRODUTOSP01(?,?,?,?,?,?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 3, iCodProd );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.setInt( 5, ListaCampos.getMasterFilial( "EQALMOX" ) );
			ps.setInt( 6, iCodAlmox );
			ResultSet rs = ps.executeQuery();
			// No row, or a null cost, leaves the value at zero.
			if ( rs.next() && rs.getBigDecimal( 1 ) != null ) {
				bdCustoMPM = rs.getBigDecimal( 1 );
			}
			rs.close();
			ps.close();
			// Commits only when auto-commit is off, closing the read transaction this query
			// opened.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch ( SQLException err ) {
			err.printStackTrace();
			// The SQL error becomes unchecked, so the constructor throws instead of returning a
			// zero cost.
			throw new RuntimeException( "Erro ao carregar o custo do produto " + iCodProd, err );
		}
	}

	/** Custo médio ponderado móvel. */
	public BigDecimal getCustoMPMProd() {
		return bdCustoMPM;
	}

}
