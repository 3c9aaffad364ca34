/*
 * Modal login dialog that reads erp.ini and prefills the user name from it. On OK it opens a
 * connection to strBanco and checks the typed password against the user's stored PBKDF2 hash. Only
 * on success does it hand the connection to Aplicativo.con and the name to Aplicativo.strUsuario.
 * carregaSessao needs that connection, so it can run only after a successful login.
 */
package erp.telas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.elsatia.bmps.Icone;

/** Login: connects to the database of erp.ini and accepts the user whose SGUSUARIO.SENHAUSU ("salt:hash" in Base64, PBKDF2) matches the password typed. */
public class LoginPD extends JDialog {

	private static final long serialVersionUID = 1L;

	public JTextField txtUsuario = new JTextField( 15 );

	public JPasswordField txtSenha = new JPasswordField( 15 );

	public JLabel lbMensagem = new JLabel( " " );

	public JButton btOK = new JButton( "OK", Icone.novo( "btOk.gif" ) );

	public JButton btCancel = new JButton( "Cancelar", Icone.novo( "btCancelar.gif" ) );

	/**
	 * True only after a password was accepted; the caller checks it once the modal dialog returns.
	 */
	public boolean OK = false;

	public LoginPD( String sImagem, String sTitulo ) {
		// Makes strBanco, iCodEmp and strUsuario from erp.ini available before the user field is
		// filled.
		Aplicativo.carregaIni( "erp.ini" );
		txtUsuario.setText( Aplicativo.strUsuario );
		setTitle( sTitulo );
		setModal( true );
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		JPanel pnCampos = new JPanel( new GridLayout( 4, 1, 2, 2 ) );
		pnCampos.setBorder( new EmptyBorder( 7, 7, 7, 7 ) );
		pnCampos.add( new JLabel( "Usuário" ) );
		pnCampos.add( txtUsuario );
		pnCampos.add( new JLabel( "Senha" ) );
		pnCampos.add( txtSenha );
		JPanel pnBotoes = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		pnBotoes.add( btOK );
		pnBotoes.add( btCancel );
		JPanel pnSul = new JPanel( new BorderLayout() );
		lbMensagem.setForeground( Color.RED );
		lbMensagem.setBorder( new EmptyBorder( 0, 7, 0, 7 ) );
		pnSul.add( lbMensagem, BorderLayout.CENTER );
		pnSul.add( pnBotoes, BorderLayout.SOUTH );
		getContentPane().add( new JLabel( Icone.novo( sImagem ) ), BorderLayout.NORTH );
		getContentPane().add( pnCampos, BorderLayout.CENTER );
		getContentPane().add( pnSul, BorderLayout.SOUTH );
		btOK.addActionListener( e -> ok() );
		btCancel.addActionListener( e -> cancel() );
		getRootPane().setDefaultButton( btOK );
		setSize( 360, 300 );
		setLocationRelativeTo( null );
	}

	public void ok() {
		// The user name is trimmed, but the password is passed exactly as typed.
		if ( conecta( txtUsuario.getText().trim(), new String( txtSenha.getPassword() ) ) ) {
			OK = true;
			dispose();
		}
		else {
			// A failed attempt keeps the dialog open, with the password cleared for another try.
			txtSenha.setText( "" );
			txtSenha.requestFocus();
		}
	}

	public void cancel() {
		OK = false;
		dispose();
	}

	/** Opens Aplicativo.con for the user when the password matches; otherwise shows why in lbMensagem and returns false. */
	public boolean conecta( String sUsuario, String sSenha ) {
		Connection cn = null;
		try {
			cn = DriverManager.getConnection( Aplicativo.strBanco, Aplicativo.propsBanco() );
			cn.setAutoCommit( false );
			PreparedStatement ps = cn.prepareStatement( "SELECT SENHAUSU FROM SGUSUARIO WHERE CODEMP=? AND IDUSU=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setString( 2, sUsuario );
			ResultSet rs = ps.executeQuery();
			// An unknown user and a wrong password give the same false result and the same
			// message.
			boolean bValido = rs.next() && confere( sSenha, rs.getString( 1 ) );
			rs.close();
			ps.close();
			// Ends the read transaction before the connection is closed or handed on.
			cn.commit();
			if ( !bValido ) {
				cn.close();
				lbMensagem.setText( "Usuário ou senha inválidos!" );
				return false;
			}
			// the audit trail of the database (SGAUDITORIASP) records this user
			ps = cn.prepareStatement( "SELECT RDB$SET_CONTEXT('USER_SESSION', 'IDUSU', ?) FROM RDB$DATABASE" );
			ps.setString( 1, sUsuario );
			ps.executeQuery().close();
			ps.close();
			cn.commit();
			// Replaces the session connection; from here on the rest of the system works through
			// it.
			Aplicativo.con = cn;
			Aplicativo.strUsuario = sUsuario;
			lbMensagem.setText( " " );
			return true;
		}
		catch ( Exception e ) {
			// Any failure closes the connection and shows the error text instead of the
			// invalid-login message. This includes a malformed stored value whose Base64 decoding
			// throws inside confere.
			try {
				if ( cn != null ) {
					cn.close();
				}
			}
			catch ( Exception e2 ) {
			}
			lbMensagem.setText( "<html>Não foi possível conectar ao banco de dados:<br>" + e.getMessage() + "</html>" );
			return false;
		}
	}

	/** PBKDF2 (HMAC-SHA256) of the password with the salt. */
	private static byte[] hash( String sSenha, byte[] salt ) throws Exception {
		// Runs 600000 iterations with a 256-bit key length, so the result is 32 bytes.
		return SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( new PBEKeySpec( sSenha.toCharArray(), salt, 600000, 256 ) ).getEncoded();
	}

	/** True when the password gives the hash kept as "salt:hash" (Base64), compared in constant time. */
	private static boolean confere( String sSenha, String sGuardada ) throws Exception {
		// A null value gives no parts, and a value with no colon or with more than one gives a
		// count other than 2. All of these are rejected without hashing.
		String[] partes = sGuardada == null ? new String[0] : sGuardada.trim().split( ":" );
		return partes.length == 2 && MessageDigest.isEqual( hash( sSenha, Base64.getDecoder().decode( partes[0] ) ), Base64.getDecoder().decode( partes[1] ) );
	}

}
