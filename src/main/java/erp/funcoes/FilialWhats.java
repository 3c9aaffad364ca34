package erp.funcoes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Utilitário para o campo WHATSVENDASFILIAL da tabela SGFILIAL.
 *
 * Detecta / cacheia a existência da coluna por URL do banco e oferece um
 * getter seguro que retorna "" (não erra) quando a coluna não existe.
 *
 * O acesso ao cache é sincronizado no próprio mapa.
 */
public final class FilialWhats {

	/**
	 * Keyed by the connection URL, so each database is probed once. Plain HashMap, so every get
	 * and put must hold its lock.
	 */
	private static final Map<String, Boolean> TEM_COLUNA = new HashMap<String, Boolean>();

	private FilialWhats() {
		// utilitário estático
	}

	/**
	 * Lê o número WhatsApp do módulo de vendas configurado na filial informada.
	 *
	 * Cacheia por URL do banco a existência da coluna; primeira chamada
	 * executa um SELECT leve em RDB$RELATION_FIELDS.
	 *
	 * @param con conexão com o banco de dados
	 * @param codemp código da empresa
	 * @param codfilial código da filial
	 * @return o número (string) cadastrado em WHATSVENDASFILIAL, ou "" se
	 *         nada cadastrado / coluna inexistente / erro de leitura.
	 */
	public static String vendas(Connection con, Integer codemp, Integer codfilial) {
		// Missing arguments give "" rather than an exception, matching the "nothing registered"
		// result.
		if (con == null || codemp == null || codfilial == null) return "";
		try {
			String chave = con.getMetaData().getURL();
			Boolean tem;
			// Lock only around the lookup; two threads may both run the probe, which is harmless
			// since both store the same answer.
			synchronized (TEM_COLUNA) {
				tem = TEM_COLUNA.get(chave);
			}
			if (tem == null) {
				PreparedStatement ps = con.prepareStatement(
						"SELECT COUNT(*) FROM RDB$RELATION_FIELDS WHERE RDB$RELATION_NAME='SGFILIAL' AND RDB$FIELD_NAME='WHATSVENDASFILIAL'");
				ResultSet rs = ps.executeQuery();
				// COUNT(*) always returns one row; above zero means the column exists in SGFILIAL.
				tem = rs.next() && rs.getInt(1) > 0;
				rs.close();
				ps.close();
				synchronized (TEM_COLUNA) {
					TEM_COLUNA.put(chave, tem);
				}
			}
			// Without the column the second query would fail, so return "" before building it.
			if (!tem) return "";

			PreparedStatement ps = con.prepareStatement(
					"SELECT WHATSVENDASFILIAL FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, codemp);
			ps.setInt(2, codfilial);
			ResultSet rs = ps.executeQuery();
			String ret = "";
			if (rs.next() && rs.getString(1) != null) {
				ret = rs.getString(1).trim();
			}
			rs.close();
			ps.close();
			return ret;
		} catch (Exception e) {
			// Any SQL failure, including a closed connection, also yields "", and the result is
			// not cached.
			return "";
		}
	}
}
