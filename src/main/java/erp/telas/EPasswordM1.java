/*
 * Modal check that a named user holds one permission. ok() runs getPermissao, hides the dialog and
 * leaves the result in OK for the caller. The user must exist in SGUSUARIO for the current company
 * and branch, with the chosen column set to S. The password must equal the stored permission
 * password or open a database login.
 */
package erp.telas;

import erp.funcoes.Funcoes;

import java.awt.Component;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPasswordFieldPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Liberação por senha de um usuário com a permissão pedida no cadastro de usuários (SGUSUARIO): 1 = caixa do PDV,
 * 6 = gerente. A senha vale quando é a senha de permissão do usuário ou a senha dele no banco de dados.
 */
public class EPasswordM1 extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/** Coluna de SGUSUARIO que dá a permissão, pelo tipo. */
	private static final String[] PERMISSOES = { "BAIXOCUSTOUSU", "ABREGAVETAUSU", "ALTPARCVENDA", "APROVRECEITA", "LIBERACREDUSU",
			"VENDAPATRIMUSU", "GERENTE" };

	private final JTextFieldPad txtUsu = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

	private final JPasswordFieldPad txtPass = new JPasswordFieldPad( 10 );

	private final int iTipo;

	private final Connection con;

	/**
	 * Set only by ok(); any failing attempt sets it back to false.
	 */
	public boolean OK = false;

	public EPasswordM1( Component cOwner, int iTipo, String sTitulo, Connection con ) {
		this( cOwner, iTipo, null, sTitulo, con );
	}

	public EPasswordM1( Component cOwner, int iTipo, String[] sParam, String sTitulo, Connection con ) {
		super( cOwner );
		this.iTipo = iTipo;
		this.con = con;
		setTitulo( sTitulo != null ? sTitulo : "Permissão" );
		setAtribos( 290, 150 );
		adic( new JLabelPad( "Usuário: " ), 7, 10, 100, 20 );
		adic( txtUsu, 110, 10, 150, 20 );
		adic( new JLabelPad( "Senha: " ), 7, 35, 100, 20 );
		adic( txtPass, 110, 35, 150, 20 );
		eUltimo();
		setPrimeiroFoco( txtUsu );
	}

	@Override
	public void execShow() {
		setVisible( true );
		firstFocus();
	}

	@Override
	public void ok() {
		// The dialog is hidden after every attempt, passed or failed, so one OK click ends it.
		OK = getPermissao();
		setVisible( false );
	}

	private boolean getPermissao() {
		String sUsu = txtUsu.getVlrString() == null ? "" : txtUsu.getVlrString().trim();
		String sSenha = txtPass.getVlrString() == null ? "" : txtPass.getVlrString().trim();
		if ( sUsu.length() == 0 || sSenha.length() == 0 ) {
			Funcoes.mensagemErro( this, "Usuário e senha obrigatórios!!!" );
			return false;
		}
		String sSenhaPermis = null;
		try {
			// iTipo indexes PERMISSOES directly, so it must be 0 to 6; the user, company and
			// branch are bound parameters.
			PreparedStatement ps = con.prepareStatement( "SELECT " + PERMISSOES[ iTipo ]
					+ ", COALESCE(SENHAPERMIS,'') FROM SGUSUARIO WHERE IDUSU=? AND CODEMP=? AND CODFILIAL=?" );
			ps.setString( 1, sUsu );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "SGUSUARIO" ) );
			ResultSet rs = ps.executeQuery();
			boolean bAchou = rs.next();
			// The permission holds only when a row exists and its column trims to S in either
			// case: ' s ' passes, while null or N fails.
			boolean bPermite = bAchou && "S".equalsIgnoreCase( rs.getString( 1 ) == null ? "" : rs.getString( 1 ).trim() );
			if ( bAchou ) {
				sSenhaPermis = rs.getString( 2 ).trim();
			}
			rs.close();
			ps.close();
			// Ends the read transaction when the connection is not in auto-commit, before any
			// message box is shown.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			if ( !bAchou ) {
				Funcoes.mensagemErro( this, "Usuário não encontrado!!!" );
				return false;
			}
			if ( !bPermite ) {
				Funcoes.mensagemErro( this, "Ação não permitida para este Usuário!!!" );
				return false;
			}
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao verificar permissão.\n" + err.getMessage(), true, con, err );
			return false;
		}
		// A row was found here, so sSenhaPermis is set; an empty stored password never matches, so
		// the check falls through to the database login.
		if ( sSenhaPermis.length() > 0 && sSenhaPermis.equals( sSenha ) ) {
			return true;
		}
		Properties props = new Properties();
		props.put( "user", sUsu );
		props.put( "password", sSenha );
		// Opening a connection at Aplicativo.strBanco as this user proves the password; the
		// connection is closed at once, and any SQLException is reported as bad credentials.
		try ( Connection conTeste = DriverManager.getConnection( Aplicativo.strBanco, props ) ) {
			return true;
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Nome do Usuário ou senha inválidos!!!" );
			return false;
		}
	}

}
