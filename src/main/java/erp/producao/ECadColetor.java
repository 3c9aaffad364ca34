/*
 * Provides the Swing data-entry screen for the mobile-app collectors, whose fields are bound
 * through adicCampo and adicDB to lcCampos and saved as CPCOLETOR rows. The password is never
 * loaded into the form: after each load, post or insert, the screen asks the database only whether
 * one exists and enables the password button accordingly. Setting it opens a separate dialog and
 * writes the hash with a direct UPDATE, outside the normal post. Before each post, beforePost
 * rejects a login already used by another collector of the same company.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.funcoes.SenhaMobile;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ECadColetor extends EDados implements ActionListener, CarregaListener, PostListener, InsertListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked only after both entries match, so "abc" is accepted and "ab" is refused.
	 */
	private static final int TAM_MINIMO_SENHA = 3;

	private JTextFieldPad txtCodColetor = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtNomeColetor = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtLoginColetor = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

	private JTextFieldPad txtCodVeic = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JCheckBoxPad cbAtivoColetor = new JCheckBoxPad( "Ativo", "S", "N" );

	private JButton btSenha = new JButton( "Definir senha..." );

	private JLabelPad lbSenha = new JLabelPad( " " );


	public ECadColetor() {

		setTitulo( "Cadastro de Coletores (aplicativo de coleta)" );
		setAtribos( 50, 50, 460, 215 );

		adicCampo( txtCodColetor, 7, 20, 70, 20, "CodColetor", "Cód.coletor", ListaCampos.DB_PK, true );
		adicCampo( txtNomeColetor, 80, 20, 280, 20, "NomeColetor", "Nome do coletor", ListaCampos.DB_SI, true );
		adicDB( cbAtivoColetor, 365, 20, 70, 20, "AtivoColetor", "Ativo", true );

		adicCampo( txtLoginColetor, 7, 60, 170, 20, "LoginColetor", "Login (usuário do aplicativo)", ListaCampos.DB_SI, true );
		adicCampo( txtCodVeic, 180, 60, 90, 20, "CodVeic", "Cód.veículo", ListaCampos.DB_SI, false );

		adic( btSenha, 7, 105, 170, 25 );
		adic( lbSenha, 185, 105, 255, 25 );

		setListaCampos( true, "COLETOR", "CP" );

		lcCampos.setQueryInsert( false );
		lcCampos.addCarregaListener( this );
		lcCampos.addPostListener( this );
		lcCampos.addInsertListener( this );

		btSenha.addActionListener( this );
		// Starts disabled; only atualizaSenha turns it on, once the collector row is found in the
		// database.
		btSenha.setEnabled( false );
		btSenha.setToolTipText( "Define a senha com que o coletor entra no aplicativo." );

	}

	private boolean existeColetor() {

		// An unsaved new record has an empty code, so no query is run.
		if ( txtCodColetor.getVlrString().length() == 0 ) {
			return false;
		}

		// consultaSenha returns null both when the row is missing and when its query fails, so a
		// database error also reads as "not saved".
		if ( consultaSenha() != null ) {
			return true;
		}

		return false;

	}

	/** "S" se o coletor tem senha, "N" se nao tem, null se o coletor nao esta gravado. */
	private String consultaSenha() {

		String sRet = null;

		try {

			// The CASE turns the stored value into 'S' or 'N', so the stored hash itself never
			// reaches the screen; NULL or a value of only spaces counts as no password.
			PreparedStatement ps = con.prepareStatement(
					"SELECT CASE WHEN SENHACOLETOR IS NULL OR TRIM(SENHACOLETOR)='' THEN 'N' ELSE 'S' END FROM CPCOLETOR "
							+ "WHERE CODEMP=? AND CODFILIAL=? AND CODCOLETOR=?" );

			ps.setInt( 1, Aplicativo.iCodEmp );
			// The same branch lookup is used by the UPDATE in definirSenha and by the login check,
			// so all three address the same row.
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOLETOR" ) );
			ps.setInt( 3, txtCodColetor.getVlrInteger() );

			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				sRet = rs.getString( 1 );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch (SQLException err) {
			err.printStackTrace();
		}

		return sRet;

	}

	/**
	 * A senha nunca volta para a tela: so se mostra se ela esta definida.
	 */
	private void atualizaSenha() {

		if ( txtCodColetor.getVlrString().length() == 0 ) {

			btSenha.setEnabled( false );
			lbSenha.setText( "Salve o coletor para definir a senha." );
			return;

		}

		String sSenha = consultaSenha();

		// No row means the record is not yet saved, so the button stays off until the post
		// succeeds.
		if ( sSenha == null ) {

			btSenha.setEnabled( false );
			lbSenha.setText( "Salve o coletor para definir a senha." );

		} else {

			btSenha.setEnabled( true );
			lbSenha.setText( "S".equals( sSenha ) ? "Senha definida."
					: "SEM senha: o coletor não consegue entrar no aplicativo." );

		}

	}

	private void definirSenha() {

		if ( ! existeColetor() ) {

			Funcoes.mensagemInforma( this, "Salve o coletor antes de definir a senha." );
			return;

		}

		JPasswordField pw1 = new JPasswordField( 20 );
		JPasswordField pw2 = new JPasswordField( 20 );

		JPanel pn = new JPanel( new GridLayout( 4, 1, 0, 3 ) );
		pn.add( new JLabel( "Nova senha do aplicativo (mínimo " + TAM_MINIMO_SENHA + " caracteres):" ) );
		pn.add( pw1 );
		pn.add( new JLabel( "Confirme a senha:" ) );
		pn.add( pw2 );
		pn.setPreferredSize( new Dimension( 360, 110 ) );

		if ( JOptionPane.showConfirmDialog( this, pn, "Senha do coletor - " + txtLoginColetor.getVlrString(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION ) {
			return;
		}

		String s1 = new String( pw1.getPassword() );
		String s2 = new String( pw2.getPassword() );

		// Two empty entries are equal and pass this check, then fail the length check below.
		if ( ! s1.equals( s2 ) ) {

			Funcoes.mensagemInforma( this, "As senhas não conferem." );
			return;

		}

		if ( s1.length() < TAM_MINIMO_SENHA ) {

			Funcoes.mensagemInforma( this, "A senha deve ter pelo menos " + TAM_MINIMO_SENHA + " caracteres." );
			return;

		}

		try {

			PreparedStatement ps = con.prepareStatement(
					"UPDATE CPCOLETOR SET SENHACOLETOR=? WHERE CODEMP=? AND CODFILIAL=? AND CODCOLETOR=?" );

			// Only the value from SenhaMobile.gerarHash is written; the plain password stays in
			// local strings.
			ps.setString( 1, SenhaMobile.gerarHash( s1 ) );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "CPCOLETOR" ) );
			ps.setInt( 4, txtCodColetor.getVlrInteger() );

			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			// Re-reads the database after the commit so the label now shows "Senha definida."
			atualizaSenha();

			Funcoes.mensagemInforma( this, "Senha do coletor definida." );

		} catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao gravar a senha do coletor!\n" + err.getMessage() );
		}

	}

	@Override
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSenha ) {
			definirSenha();
		} else {
			super.actionPerformed( evt );
		}

	}

	@Override
	public void beforePost( PostEvent pevt ) {

		// Trimmed and lowercased to match LOWER(TRIM(LOGINCOLETOR)) in the query, so "Joao " and
		// "joao" are the same login; an empty login skips the check.
		String sLogin = txtLoginColetor.getVlrString().trim().toLowerCase();

		if ( sLogin.length() == 0 ) {
			return;
		}

		// When editing, the NOT clause below leaves the record's own row out of the count, so
		// saving again with an unchanged login is not a duplicate; an empty code falls back to 0.
		int iCod = txtCodColetor.getVlrString().length() > 0 ? txtCodColetor.getVlrInteger() : 0;

		try {

			// CODFILIAL appears only in the exclusion, so a login used in any branch of the
			// company counts as taken.
			PreparedStatement ps = con.prepareStatement(
					"SELECT COUNT(*) FROM CPCOLETOR WHERE CODEMP=? AND LOWER(TRIM(LOGINCOLETOR))=? "
							+ "AND NOT (CODFILIAL=? AND CODCOLETOR=?)" );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setString( 2, sLogin );
			ps.setInt( 3, ListaCampos.getMasterFilial( "CPCOLETOR" ) );
			ps.setInt( 4, iCod );

			ResultSet rs = ps.executeQuery();

			boolean bDuplicado = rs.next() && rs.getInt( 1 ) > 0;

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			if ( bDuplicado ) {

				// Cancelling the event stops the post, and the focus goes back to the login field
				// for correction.
				pevt.cancela();
				Funcoes.mensagemInforma( this, "Já existe um coletor com este login!" );
				txtLoginColetor.requestFocus();

			}

		} catch (SQLException err) {
			// A query error is only printed; the event is not cancelled, so the post continues.
			err.printStackTrace();
		}

	}

	@Override
	public void afterPost( PostEvent pevt ) {

		atualizaSenha();

	}

	@Override
	public void beforeCarrega( CarregaEvent cevt ) { }

	@Override
	public void afterCarrega( CarregaEvent cevt ) {

		// The listener can receive loads from other ListaCampos; only the main record refreshes
		// the password state.
		if ( cevt.getListaCampos() == lcCampos ) {
			atualizaSenha();
		}

	}

	@Override
	public void beforeInsert( InsertEvent ievt ) { }

	@Override
	public void afterInsert( InsertEvent ievt ) {

		// A new record defaults to active and has no saved code yet, so the password button is
		// disabled with the same text atualizaSenha uses.
		cbAtivoColetor.setVlrString( "S" );
		btSenha.setEnabled( false );
		lbSenha.setText( "Salve o coletor para definir a senha." );

	}

}
