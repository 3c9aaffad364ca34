/*
 * Fills the FOTOS report parameter for one document. It reads the print preference from sTabPref
 * for the current company and branch. Only when the first row holds exactly S does it read the
 * document's photos from sTabFotos in CODFOTO order. The parameter is set even when the preference
 * is off or a query fails.
 */
package erp.telas;

import erp.funcoes.Funcoes;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.elsatia.componentes.ListaCampos;

/**
 * Fotos de um documento (sigla) para os relatórios: se a preferência (coluna sCampoPref de sTabPref) está em "S", o
 * parâmetro FOTOS recebe a lista das fotos do documento em sTabFotos (mapas com DESCFOTO e FOTO, a imagem); senão,
 * uma lista vazia.
 */
public class FotosImpressao {

	private FotosImpressao() {
	}

	public static void prepara( Map<String, Object> hParam, Connection con, String sTabPref, String sCampoPref, String sTabFotos, String sSigla,
			LinkedHashMap<String, Object> chave ) {
		List<Map<String, Object>> lFotos = new ArrayList<Map<String, Object>>();
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT " + sCampoPref + " FROM " + sTabPref + " WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( sTabPref ) );
			ResultSet rs = ps.executeQuery();
			// No row, null or lowercase s all count as off.
			boolean bImprime = rs.next() && "S".equals( rs.getString( 1 ) );
			rs.close();
			ps.close();
			if ( bImprime ) {
				List<String> lCond = new ArrayList<String>();
				// Each key column becomes a bound condition, and LinkedHashMap order keeps
				// placeholders and values aligned: {A=1, B=9} gives A=? AND B=? with 1 and 9
				// bound.
				for ( String sCol : chave.keySet() ) {
					lCond.add( sCol + "=?" );
				}
				ps = con.prepareStatement( "SELECT DESCFOTO, FOTO FROM " + sTabFotos + " WHERE " + String.join( " AND ", lCond )
						+ " ORDER BY CODFOTO" );
				int iParam = 1;
				for ( Object o : chave.values() ) {
					ps.setObject( iParam++, o );
				}
				rs = ps.executeQuery();
				while ( rs.next() ) {
					byte[] bFoto = rs.getBytes( 2 );
					Map<String, Object> foto = new HashMap<String, Object>();
					foto.put( "DESCFOTO", rs.getString( 1 ) );
					// A null column leaves FOTO null, as does ImageIO.read when no reader handles
					// the format.
					foto.put( "FOTO", bFoto == null ? null : ImageIO.read( new ByteArrayInputStream( bFoto ) ) );
					lFotos.add( foto );
				}
				rs.close();
				ps.close();
			}
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar as fotos para a impressão!\n" + err.getMessage(), true, con, err );
		}
		// After an error, FOTOS holds the photos read before it.
		hParam.put( "FOTOS", lFotos );
	}
}
