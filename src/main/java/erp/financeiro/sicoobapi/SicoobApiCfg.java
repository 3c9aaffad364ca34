/*
 * Reads one company-and-branch row of API settings into a plain holder with public fields and
 * derives the environment and URL override from it. SicoobApiClient reads the fields directly.
 */
package erp.financeiro.sicoobapi;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Configuracao da integracao via API Sicoob para uma Empresa/Filial,
 * carregada da tabela FNSICOOBAPICFG e usada pelo client da API.
 */
public class SicoobApiCfg {

	public int iCodEmp;
	public int iCodFilial;
	public boolean bAtivo;
	public String sClientId;
	public String sClientSecret;
	public String sArqCertPfx;
	public String sSenhaCertPfx;
	public String sAmbiente;
	public int iNumeroContrato;
	public int iNumeroContaCorrente;
	public int iCodModalidade;

	public static SicoobApiCfg carrega( Connection con, int iCodEmp, int iCodFilial ) throws Exception {
		String sSQL = "SELECT ATIVOAPISICOOB, CLIENTID, CLIENTSECRET, ARQCERTPFX, SENHACERTPFX,"
				+ " AMBIENTESICOOB, NUMEROCONTRATOSICOOB, NUMEROCONTACORRENTESICOOB, CODMODALIDADESICOOB"
				+ " FROM FNSICOOBAPICFG WHERE CODEMP=? AND CODFILIAL=?";
		PreparedStatement ps = con.prepareStatement( sSQL );
		try {
			ps.setInt( 1, iCodEmp );
			ps.setInt( 2, iCodFilial );
			ResultSet rs = ps.executeQuery();
			try {
				// No row means no configuration, so null is returned; the sending screen treats
				// that like a disabled integration.
				if (!rs.next()) {
					return null;
				}
				SicoobApiCfg cfg = new SicoobApiCfg();
				cfg.iCodEmp = iCodEmp;
				cfg.iCodFilial = iCodFilial;
				// Only an exact "S" enables it; null or "N" leave bAtivo false.
				cfg.bAtivo = "S".equals( rs.getString("ATIVOAPISICOOB") );
				cfg.sClientId = rs.getString("CLIENTID");
				cfg.sClientSecret = rs.getString("CLIENTSECRET");
				cfg.sArqCertPfx = rs.getString("ARQCERTPFX");
				cfg.sSenhaCertPfx = rs.getString("SENHACERTPFX");
				cfg.sAmbiente = rs.getString("AMBIENTESICOOB");
				cfg.iNumeroContrato = rs.getInt("NUMEROCONTRATOSICOOB");
				cfg.iNumeroContaCorrente = rs.getInt("NUMEROCONTACORRENTESICOOB");
				cfg.iCodModalidade = rs.getInt("CODMODALIDADESICOOB");
				// getInt gives 0 for a NULL column, so an unset modalidade falls back to 1.
				if (cfg.iCodModalidade == 0) {
					cfg.iCodModalidade = 1; // default: cobranca simples com registro
				}
				return cfg;
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

	public boolean isSandbox() {
		return "H".equals( sAmbiente );
	}

	/** With urlSicoob set in erp.ini, its scheme, host and port take the place of the bank's in sUrl. */
	static String url( String sUrl ) {
		String s = Aplicativo.urlSicoob == null ? "" : Aplicativo.urlSicoob.trim();
		return s.length() == 0 ? sUrl : s + sUrl.replaceFirst( "^https://[^/]+", "" );
	}
}
