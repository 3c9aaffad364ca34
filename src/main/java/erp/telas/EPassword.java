/*
 * Shows a modal prompt for a user name, password and reason, then decides whether that user may
 * perform one kind of protected action. `ok` calls `getPermissao`, which reads the user's
 * permission flags and secondary password from SGUSUARIO through the shared connection. If the
 * secondary password does not match, it opens a throwaway database connection with the typed
 * credentials to check the main password. Every outcome after the blank-field check is written to
 * SGAUTORIZACAO by `registrarAutorizacao`, and the caller then reads the public `OK` flag once the
 * dialog hides.
 */
package erp.telas;

import erp.funcoes.Funcoes;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Properties;

import javax.swing.JScrollPane;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPasswordFieldPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EPassword extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtUsu = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	private JPasswordFieldPad txtPass = new JPasswordFieldPad(10);

	private JTextAreaPad txaMotivo = new JTextAreaPad(200);

	private TipoAutorizacao tipo;

	/**
	 * Positional extras used only for the audit row: index 0 is the reference value, 1 the origin
	 * table, 2 the origin key and 3 the observation; any can be absent.
	 */
	private String[] param;

	/**
	 * Shared connection used both for the permission lookup and for every audit insert; the
	 * password test uses its own connection instead.
	 */
	private Connection con;

	/**
	 * Result read by the caller after the dialog closes; it stays false until `ok` runs and
	 * succeeds.
	 */
	public boolean OK = false;

	public EPassword(Component cOwner, TipoAutorizacao tipo, String[] param, String titulo, Connection con) {
		super(cOwner);
		this.tipo = tipo;
		this.param = param;
		this.con = con;
		this.setTitulo((titulo != null ? titulo : "Permissão"));
		montaTela();
	}

	private void montaTela() {

		this.setAtribos(290, 230);

		this.adic(new JLabelPad("Usuário: "), 7, 10, 100, 20);
		this.adic(this.txtUsu, 110, 10, 150, 20);
		this.adic(new JLabelPad("Senha: "), 7, 30, 100, 20);
		this.adic(this.txtPass, 110, 30, 150, 20);

		this.adic(new JLabelPad("Motivo"), 7, 50, 200, 20);
		this.adic(new JScrollPane(this.txaMotivo), 7, 70, 253, 60);

		this.eUltimo();

		this.setPrimeiroFoco(this.txtUsu);

	}

	@ Override
	public void execShow() {
		// Focus is requested after the dialog becomes visible, so the cursor lands on the user
		// field set by `setPrimeiroFoco`.
		this.setVisible(true);
		this.firstFocus();
	}

	public String getLogin() {
		return this.txtUsu.getVlrString();
	}

	@ Override
	public void ok() {
		// The dialog is hidden whether or not permission was granted, so callers must check `OK`
		// rather than visibility.
		boolean ret = getPermissao();
		this.OK = ret;
		this.setVisible(false);
	}

	private boolean getPermissao() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conTeste = null;
		boolean bRetorno = false;
		boolean tentouPrincipal = false;

		try {
			// Both values are trimmed, so a password typed with surrounding spaces is compared and
			// submitted without them.
			final String usuario = (this.txtUsu.getVlrString() == null ? "" : this.txtUsu.getVlrString().trim());
			final String senhaDigitada = (this.txtPass.getVlrString() == null ? "" : this.txtPass.getVlrString().trim());

			// Blank input returns before any query, so no audit row is written for this case.
			if (usuario.length() == 0 || senhaDigitada.length() == 0) {
				Funcoes.mensagemErro(this, "Usuário e senha obrigatórios!!!");
				return false;
			}

			// Flags are indexed by enum ordinal; a constant with no column read below keeps its
			// default false and is always denied.
			final boolean[] permissoes = new boolean[TipoAutorizacao.values().length];
			String senhaSecundaria = "";

			final StringBuffer sSQL = new StringBuffer(512);
			sSQL.append("SELECT BAIXOCUSTOUSU, ABREGAVETAUSU, ALTPARCVENDA, APROVRECEITA, ");
			sSQL.append("       LIBERACREDUSU, VENDAPATRIMUSU, VISLUCROVENDA, GERENTE, ");
			sSQL.append("       COALESCE(SENHAPERMIS,'') SENHAPERMIS ");
			sSQL.append("FROM SGUSUARIO ");
			sSQL.append("WHERE IDUSU = ? AND CODEMP = ? AND CODFILIAL = ? ");

			ps = this.con.prepareStatement(sSQL.toString());
			ps.setString(1, usuario);
			ps.setInt(2, Aplicativo.iCodEmp);
			// The filial comes from the SGUSUARIO master setting, while the audit insert uses
			// `Aplicativo.iCodFilial` instead.
			ps.setInt(3, ListaCampos.getMasterFilial("SGUSUARIO"));
			rs = ps.executeQuery();

			if (!rs.next()) {
				Funcoes.mensagemErro(this, "Usuário não encontrado!!!");
				registrarAutorizacao(this.con, usuario, tipoToNome(this.tipo), parseVlrRef(this.param), montaMotivo(this.txaMotivo.getVlrString(), "USUARIO NAO ENCONTRADO."), getTabelaOrigem(this.param),
						getChaveOrigem(this.param), getObservacao(this.param), 'N', null);
				return false;
			}

			// Only a value of "S" (any case, surrounding spaces ignored) grants the flag; "N", "x"
			// or an empty string deny it.
			permissoes[TipoAutorizacao.BAIXO_CUSTO.ordinal()] = "S".equals(rs.getString("BAIXOCUSTOUSU").trim().toUpperCase());
			permissoes[TipoAutorizacao.ATUAR_CAIXA_PDV.ordinal()] = "S".equals(rs.getString("ABREGAVETAUSU").trim().toUpperCase());
			permissoes[TipoAutorizacao.ALT_PARC_VENDA.ordinal()] = "S".equals(rs.getString("ALTPARCVENDA").trim().toUpperCase());
			permissoes[TipoAutorizacao.APROV_RECEITA_PROD.ordinal()] = "S".equals(rs.getString("APROVRECEITA").trim().toUpperCase());
			permissoes[TipoAutorizacao.LIBERA_CRED.ordinal()] = "S".equals(rs.getString("LIBERACREDUSU").trim().toUpperCase());
			permissoes[TipoAutorizacao.VENDA_IMOBILIZADO.ordinal()] = "S".equals(rs.getString("VENDAPATRIMUSU").trim().toUpperCase());
			permissoes[TipoAutorizacao.VISUALIZA_LUCRO.ordinal()] = "S".equals(rs.getString("VISLUCROVENDA").trim().toUpperCase());
			permissoes[TipoAutorizacao.GERENTE.ordinal()] = "S".equals(rs.getString("GERENTE").trim().toUpperCase());
			senhaSecundaria = (rs.getString("SENHAPERMIS") == null ? "" : rs.getString("SENHAPERMIS").trim());

			if (!permissoes[this.tipo.ordinal()]) {
				Funcoes.mensagemErro(this, "Ação não permitida para este Usuário!!!");
				registrarAutorizacao(this.con, usuario, tipoToNome(this.tipo), parseVlrRef(this.param), montaMotivo(this.txaMotivo.getVlrString(), "SEM PERMISSAO NO CADASTRO DO USUARIO."),
						getTabelaOrigem(this.param), getChaveOrigem(this.param), getObservacao(this.param), 'N', null);
				return false;
			}

			// An empty secondary password never matches, so users without one always fall through
			// to the main-password test.
			if (senhaSecundaria.length() > 0 && senhaSecundaria.equals(senhaDigitada)) {
				bRetorno = true;
				registrarAutorizacao(this.con, usuario, tipoToNome(this.tipo), parseVlrRef(this.param), montaMotivo(this.txaMotivo.getVlrString(), "AUTORIZADO USANDO SENHA SECUNDARIA."),
						getTabelaOrigem(this.param), getChaveOrigem(this.param), getObservacao(this.param), 'S', null);
				return bRetorno;
			}

			final Properties props = new Properties();
			props.put("user", usuario);
			props.put("password", senhaDigitada);
			tentouPrincipal = true;
			// Opening a connection with the typed credentials is the main-password check; success
			// alone grants approval, and the connection is closed in `finally`.
			conTeste = DriverManager.getConnection(Aplicativo.strBanco, props);
			bRetorno = true;
			registrarAutorizacao(this.con, usuario, tipoToNome(this.tipo), parseVlrRef(this.param), montaMotivo(this.txaMotivo.getVlrString(), "AUTORIZADO USANDO SENHA PRINCIPAL."), getTabelaOrigem(this.param),
					getChaveOrigem(this.param), getObservacao(this.param), 'S', null);

		} catch (final Exception e) {
			// Once the connection attempt has started, any exception is reported as bad
			// credentials and audited as a refusal. Earlier failures, such as the lookup query,
			// get a generic error instead.
			if (tentouPrincipal) {
				Funcoes.mensagemErro(this, "Nome do Usuário ou senha inválidos!!!");
				registrarAutorizacao(this.con, this.txtUsu.getVlrString() == null ? "" : this.txtUsu.getVlrString().trim(), tipoToNome(this.tipo), parseVlrRef(this.param),
						montaMotivo(this.txaMotivo.getVlrString(), "SENHA PRINCIPAL INVALIDA."), getTabelaOrigem(this.param), getChaveOrigem(this.param), getObservacao(this.param), 'N', null);
			} else {
				Funcoes.mensagemErro(this, "Erro ao verificar permissão.\n" + e.getMessage(), true, this.con, e);
			}
			bRetorno = false;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (final Exception e) {
			}
			try {
				if (conTeste != null) {
					conTeste.close();
				}
			} catch (final Exception e) {
			}
		}

		return bRetorno;
	}

	/**
	 * Inserts one audit row and returns its IDAUTORIZA from the RETURNING clause. It returns null
	 * when no row comes back or the insert fails, after reporting the error.
	 */
	public Integer registrarAutorizacao(Connection con,
			String idUsuAutorizador,
			String tipoAutorizacao,
			BigDecimal vlrRef,
			String motivo,
			String tabelaOrigem,
			String chaveOrigem,
			String observacao,
			Character efetivada,
			Integer idLogEfetivacao) {

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			final StringBuffer sSQL = new StringBuffer();

			sSQL.append("INSERT INTO SGAUTORIZACAO (");
			sSQL.append(" CODEMP, CODFILIAL, IDUSUSOLICITANTE, IDUSUAUTORIZADOR, TIPOAUTORIZACAO, ");
			sSQL.append(" VLRREFERENCIA, MOTIVO, OBSERVACAO, DTH_SOLICITACAO, ");
			sSQL.append(" TABELAORIGEM, CHAVEORIGEM, EFETIVADA, IDLOGEFETIVACAO) ");
			sSQL.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
			sSQL.append("RETURNING IDAUTORIZA ");

			ps = con.prepareStatement(sSQL.toString());

			// The running index must follow the 13 placeholders in column order; inserting a
			// column means adding a set call at the same position.
			int i = 1;
			ps.setInt(i++, Aplicativo.iCodEmp);
			ps.setInt(i++, Aplicativo.iCodFilial);
			ps.setString(i++, Aplicativo.strUsuario);
			ps.setString(i++, idUsuAutorizador);
			ps.setString(i++, tipoAutorizacao);

			if (vlrRef == null) {
				ps.setNull(i++, Types.NUMERIC);
			} else {
				ps.setBigDecimal(i++, vlrRef);
			}

			ps.setString(i++, motivo);
			ps.setString(i++, observacao);
			// The request time is the client's local clock, not the database server's.
			ps.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			ps.setString(i++, tabelaOrigem);
			ps.setString(i++, chaveOrigem);
			// A null flag is stored as "N", so an audit row never leaves EFETIVADA empty.
			ps.setString(i++, (efetivada == null ? "N" : String.valueOf(efetivada)));

			if (idLogEfetivacao == null) {
				ps.setNull(i++, Types.INTEGER);
			} else {
				ps.setInt(i++, idLogEfetivacao);
			}

			rs = ps.executeQuery();
			return (rs.next() ? rs.getInt(1) : null);

		} catch (Exception err) {
			Funcoes.mensagemErro(null, "Erro ao registrar autorização.\n" + err.getMessage(), true, con, err);
		} finally {
			rs = null;
			ps = null;
		}

		return null;
	}

	private int gerarNovoId(Connection con) throws SQLException {
		// Next id is the current maximum plus one: with a maximum of 41 it yields 42, and on an
		// empty table COALESCE gives 0, so it yields 1.
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(IDAUTORIZA), 0) + 1 FROM SGAUTORIZACAO")) {
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 1;
		}
	}

	private static String montaMotivo(String motivo, String sufixo) {
		// For example, " urgente " with the suffix "SENHA PRINCIPAL INVALIDA." gives "urgente -
		// SENHA PRINCIPAL INVALIDA.", while a null or blank reason gives the suffix alone.
		return (motivo == null || motivo.trim().length() <= 0) ? sufixo : motivo.trim() + " - " + sufixo;
	}

	private String tipoToNome(TipoAutorizacao t) {
		// Each returned text equals the constant's own name, so the stored type matches the enum
		// spelling.
		switch (t) {
			case BAIXO_CUSTO:
				return "BAIXO_CUSTO";
			case ATUAR_CAIXA_PDV:
				return "ATUAR_CAIXA_PDV";
			case ALT_PARC_VENDA:
				return "ALT_PARC_VENDA";
			case APROV_RECEITA_PROD:
				return "APROV_RECEITA_PROD";
			case LIBERA_CRED:
				return "LIBERA_CRED";
			case VENDA_IMOBILIZADO:
				return "VENDA_IMOBILIZADO";
			case VISUALIZA_LUCRO:
				return "VISUALIZA_LUCRO";
			case GERENTE:
				return "GERENTE";
			default:
				return "DESCONHECIDO";
		}
	}

	private BigDecimal parseVlrRef(String[] param) {
		try {
			if (param != null && param.length > 0 && param[0] != null && param[0].trim().length() > 0) {
				// A comma is read as the decimal point, so "12,50" becomes 12.50; text that still
				// fails to parse, such as "abc", yields null.
				return new BigDecimal(param[0].trim().replace(",", "."));
			}
		} catch (Exception e) {
		}
		return null;
	}

	private String getTabelaOrigem(String[] param) {
		// Arrays shorter than two elements, or null, give null for the origin table; the two
		// getters below follow the same rule for indexes 2 and 3.
		return (param != null && param.length > 1 ? param[1] : null);
	}

	private String getChaveOrigem(String[] param) {
		return (param != null && param.length > 2 ? param[2] : null);
	}

	private String getObservacao(String[] param) {
		return (param != null && param.length > 3 ? param[3] : null);
	}

	/**
	 * Declaration order matters, because `getPermissao` maps each constant to its flag through its
	 * ordinal.
	 */
	public enum TipoAutorizacao {
		BAIXO_CUSTO,
		ATUAR_CAIXA_PDV,
		ALT_PARC_VENDA,
		APROV_RECEITA_PROD,
		LIBERA_CRED,
		VENDA_IMOBILIZADO,
		VISUALIZA_LUCRO,
		GERENTE
	}

}
