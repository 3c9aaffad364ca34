package erp.funcoes.boleto;

import com.google.zxing.oned.ITFWriter;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.elsatia.componentes.ListaCampos;

/** Regras comuns de boletos (FEBRABAN): dígitos, fator de vencimento, código de barras, linha digitável e situação de remessa/retorno. */
public class FuncoesBoletos {

	/** Módulo 10: pesos 2 e 1 a partir da direita, somando os algarismos de cada produto. */
	public static int modulo10( String s ) {
		int iSoma = 0;
		int iPeso = 2;
		for ( int i = s.length() - 1; i >= 0; i-- ) {
			int p = ( s.charAt( i ) - '0' ) * iPeso;
			iSoma += p / 10 + p % 10;
			iPeso = iPeso == 2 ? 1 : 2;
		}
		return ( 10 - iSoma % 10 ) % 10;
	}

	/** Soma do módulo 11 com pesos de 2 até iBase a partir da direita. */
	public static int somaModulo11( String s, int iBase ) {
		int iSoma = 0;
		int iPeso = 2;
		for ( int i = s.length() - 1; i >= 0; i-- ) {
			iSoma += ( s.charAt( i ) - '0' ) * iPeso;
			iPeso = iPeso == iBase ? 2 : iPeso + 1;
		}
		return iSoma;
	}

	/** Dígito módulo 11: 11 menos o resto; resto 0 ou 1 dá 1 no código de barras (bCodBar) e 0 nos demais casos. */
	public static int modulo11( String s, int iBase, boolean bCodBar ) {
		int iResto = somaModulo11( s, iBase ) % 11;
		return iResto <= 1 ? ( bCodBar ? 1 : 0 ) : 11 - iResto;
	}

	/** Fator de vencimento com 4 dígitos; depois de 9999 (21/02/2025) o fator recomeça em 1000. */
	public static String fatorVencimento( long lFator ) {
		if ( lFator > 9999 ) {
			lFator = ( lFator - 10000 ) % 9000 + 1000;
		}
		return Funcoes.strZero( String.valueOf( lFator ), 4 );
	}

	/** Código de barras de 44 posições: banco, moeda, DV geral, fator, valor (10) e campo livre (25). */
	public static String codBarras( String sBanco, String sMoeda, long lFatVenc, BigDecimal bdValor, String sCampoLivre ) {
		String sValor = ( bdValor == null ? BigDecimal.ZERO : bdValor ).setScale( 2, RoundingMode.HALF_UP ).unscaledValue().toString();
		String s = Funcoes.strZero( sBanco, 3 ) + Funcoes.strZero( sMoeda, 1 ) + fatorVencimento( lFatVenc ) + Funcoes.strZero( sValor, 10 ) + sCampoLivre;
		return s.substring( 0, 4 ) + modulo11( s, 9, true ) + s.substring( 4 );
	}

	/** Linha digitável com os cinco campos (três com DV módulo 10, o DV geral e fator+valor). */
	public static String linhaDigitavel( String sCodBar ) {
		String c1 = sCodBar.substring( 0, 4 ) + sCodBar.substring( 19, 24 );
		String c2 = sCodBar.substring( 24, 34 );
		String c3 = sCodBar.substring( 34, 44 );
		c1 += modulo10( c1 );
		c2 += modulo10( c2 );
		c3 += modulo10( c3 );
		return c1.substring( 0, 5 ) + "." + c1.substring( 5 ) + " " + c2.substring( 0, 5 ) + "." + c2.substring( 5 ) + " " + c3.substring( 0, 5 ) + "."
				+ c3.substring( 5 ) + " " + sCodBar.charAt( 4 ) + " " + sCodBar.substring( 5, 19 );
	}

	/** Barras do código de barras (Intercalado 2 de 5), uma coluna de pixel por módulo, para o leiaute esticar; null sem código. */
	public static Image imagemCodBarras( String sCodBar ) {
		if ( sCodBar == null || sCodBar.trim().length() == 0 ) {
			return null;
		}
		boolean[] bBarras = new ITFWriter().encode( sCodBar.trim() );
		BufferedImage img = new BufferedImage( bBarras.length, 1, BufferedImage.TYPE_INT_RGB );
		for ( int i = 0; i < bBarras.length; i++ ) {
			img.setRGB( i, 0, bBarras[ i ] ? 0x000000 : 0xFFFFFF );
		}
		return img;
	}

	/** Beneficiário do boleto: razão social e CNPJ da filial. */
	public static String beneficiario() {
		return Funcoes.getRazFilial( Aplicativo.con ) + " - CNPJ " + Funcoes.getCNPJFilial( Aplicativo.con );
	}

	/** Número da agência ou conta sem o dígito: a parte antes do '-'; sem '-', a agência fica com 4 algarismos e a conta perde o último. */
	public static String semDigito( String s, boolean bAgencia ) {
		s = s == null ? "" : s.trim();
		if ( s.indexOf( '-' ) >= 0 ) {
			return s.substring( 0, s.indexOf( '-' ) ).replaceAll( "\\D", "" );
		}
		s = s.replaceAll( "\\D", "" );
		if ( bAgencia ) {
			return s.length() > 4 ? s.substring( 0, 4 ) : s;
		}
		return s.length() > 1 ? s.substring( 0, s.length() - 1 ) : s;
	}

	public static String digitos( String s ) {
		return s == null ? "" : s.replaceAll( "\\D", "" );
	}

	private static String consulta( Connection con, String sCampo, int iCodRec, int iNParcItRec ) throws SQLException {
		try ( PreparedStatement ps = con.prepareStatement( "SELECT " + sCampo + " FROM FNITRECEBER WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND NPARCITREC=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setInt( 3, iCodRec );
			ps.setInt( 4, iNParcItRec );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() && rs.getString( 1 ) != null ? rs.getString( 1 ).trim() : "";
			}
		}
	}

	private static void atualiza( Connection con, String sCodCampo, String sDataCampo, int iCodRec, int iNParcItRec, String sValor, Date dData ) throws SQLException {
		try ( PreparedStatement ps = con.prepareStatement( "UPDATE FNITRECEBER SET " + sCodCampo + "=?, " + sDataCampo
				+ "=? WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND NPARCITREC=?" ) ) {
			ps.setString( 1, sValor );
			ps.setDate( 2, Funcoes.dateToSQLDate( dData ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setInt( 5, iCodRec );
			ps.setInt( 6, iNParcItRec );
			ps.executeUpdate();
		}
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
	}

	public static String getInstRemessa( Connection con, int iCodRec, int iNParcItRec ) throws SQLException {
		return consulta( con, "INSTREMESSA", iCodRec, iNParcItRec );
	}

	public static String getCodRetorno( Connection con, int iCodRec, int iNParcItRec ) throws SQLException {
		return consulta( con, "CODRETORNO", iCodRec, iNParcItRec );
	}

	public static Date getDtRetorno( Connection con, int iCodRec, int iNParcItRec ) throws SQLException {
		try ( PreparedStatement ps = con.prepareStatement( "SELECT DTRETORNO FROM FNITRECEBER WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND NPARCITREC=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setInt( 3, iCodRec );
			ps.setInt( 4, iNParcItRec );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? Funcoes.sqlDateToDate( rs.getDate( 1 ) ) : null;
			}
		}
	}

	/** Grava a instrução de remessa enviada ao banco e a data da remessa. */
	public static void atualizaInstRemessa( Connection con, int iCodRec, int iNParcItRec, String sInstRemessa, Date dRemessa ) throws SQLException {
		atualiza( con, "INSTREMESSA", "DTREMESSA", iCodRec, iNParcItRec, sInstRemessa, dRemessa );
	}

	/** Grava o código de ocorrência do retorno bancário e a data do arquivo. */
	public static void atualizaCodRetorno( Connection con, int iCodRec, int iNParcItRec, String sCodRetorno, Date dRetorno ) throws SQLException {
		atualiza( con, "CODRETORNO", "DTRETORNO", iCodRec, iNParcItRec, sCodRetorno, dRetorno );
	}
}
