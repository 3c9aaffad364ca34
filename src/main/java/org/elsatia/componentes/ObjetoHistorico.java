/*
 * Holds the encoded text of a standard history entry. The connection constructor loads it by code,
 * the no-argument constructor starts it empty, and the setter can replace it at any time.
 */
package org.elsatia.componentes;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Histórico padrão de lançamento financeiro (FNHISTPAD), com o texto codificado que leva marcadores como <DOCUMENTO>. */
public class ObjetoHistorico {

	private String sHistoricocodificado = "";

	public ObjetoHistorico() {
	}

	public ObjetoHistorico( int iCodHist, Connection con ) throws SQLException {
		PreparedStatement ps = con.prepareStatement( "SELECT TXAHISTPAD FROM FNHISTPAD WHERE CODEMP=? AND CODFILIAL=? AND CODHIST=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNHISTPAD" ) );
		ps.setInt( 3, iCodHist );
		ResultSet rs = ps.executeQuery();
		// A missing row or null text keeps the empty string, so the getter never returns null
		// after loading.
		if ( rs.next() && rs.getString( 1 ) != null ) {
			sHistoricocodificado = rs.getString( 1 ).trim();
		}
		rs.close();
		ps.close();
	}

	public String getHistoricocodificado() {
		return sHistoricocodificado;
	}

	public void setHistoricocodificado( String sHistoricocodificado ) {
		this.sHistoricocodificado = sHistoricocodificado;
	}

}
