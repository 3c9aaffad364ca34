/*
 * An edit screen for an associate, stored as a row of CLIENTE with prefix VD. It holds names, CPF,
 * birth date, e-mail, access username and password, an active flag and an associate type read from
 * TIPOCLI through a read-only lookup. exec either loads a given code or starts a blank insert.
 * setConexao passes the connection on to the type lookup.
 */
package erp.associados;

import erp.telas.EDados;

import java.sql.Connection;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro de um associado: o cliente (VDCLIENTE) com os dados de acesso dele. */
public class EAssociado extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtRazCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtNomeCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtPrimeiroNome = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

	private JTextFieldPad txtSobrenome = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

	private JTextFieldPad txtCpfCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 11, 0 );

	private JTextFieldPad txtDtNasc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtEmailCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 80, 0 );

	private JTextFieldPad txtUsername = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

	private JTextFieldPad txtSenha = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

	private JTextFieldPad txtCodTipoCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Stores S when checked and N when unchecked in AtivoCli.
	 */
	private JCheckBoxPad cbAtivoCli = new JCheckBoxPad( "Ativo", "S", "N" );

	private ListaCampos lcTipoCli = new ListaCampos( this, "TI" );

	public EAssociado() {
		super();
		setTitulo( "Cadastro de Associado" );
		setAtribos( 50, 50, 560, 260 );
		lcTipoCli.add( new GuardaCampo( txtCodTipoCli, "CodTipoCli", "Cód.Tp.assoc.", ListaCampos.DB_PK, false ) );
		lcTipoCli.add( new GuardaCampo( txtDescTipoCli, "DescTipoCli", "Descrição do tipo de associado", ListaCampos.DB_SI, false ) );
		lcTipoCli.montaSql( false, "TIPOCLI", "VD" );
		lcTipoCli.setQueryCommit( false );
		lcTipoCli.setReadOnly( true );
		txtCodTipoCli.setTabelaExterna( lcTipoCli );
		// RazCli holds the full name and NomeCli the display name; the last argument marks the
		// code, full name, active flag and display name as required.
		adicCampo( txtCodCli, 7, 20, 80, 20, "CodCli", "Cód.Assoc.", ListaCampos.DB_PK, true );
		adicCampo( txtRazCli, 90, 20, 330, 20, "RazCli", "Nome completo", ListaCampos.DB_SI, true );
		adicDB( cbAtivoCli, 423, 20, 100, 20, "AtivoCli", "", true );
		adicCampo( txtPrimeiroNome, 7, 60, 170, 20, "PrimeiroNome", "Primeiro nome", ListaCampos.DB_SI, false );
		adicCampo( txtSobrenome, 180, 60, 170, 20, "Sobrenome", "Sobrenome", ListaCampos.DB_SI, false );
		adicCampo( txtNomeCli, 353, 60, 170, 20, "NomeCli", "Nome de tratamento", ListaCampos.DB_SI, true );
		adicCampo( txtCpfCli, 7, 100, 120, 20, "CpfCli", "CPF", ListaCampos.DB_SI, false );
		adicCampo( txtDtNasc, 130, 100, 90, 20, "DtNasc", "Nascimento", ListaCampos.DB_SI, false );
		adicCampo( txtEmailCli, 223, 100, 300, 20, "EmailCli", "E-mail", ListaCampos.DB_SI, false );
		adicCampo( txtUsername, 7, 140, 170, 20, "Username", "Usuário", ListaCampos.DB_SI, false );
		adicCampo( txtSenha, 180, 140, 170, 20, "Senha", "Senha", ListaCampos.DB_SI, false );
		adicCampo( txtCodTipoCli, 7, 180, 80, 20, "CodTipoCli", "Cód.Tp.assoc.", ListaCampos.DB_FK, txtDescTipoCli, false );
		adicDescFK( txtDescTipoCli, 90, 180, 433, 20, "DescTipoCli", "Tipo de associado" );
		// Binds every field added above to CLIENTE as the screen's main list.
		setListaCampos( true, "CLIENTE", "VD" );
	}

	/** Carrega o associado; código 0 abre um novo. */
	public void exec( int iCodCli ) {
		// Any code that is not positive, negative included, goes to the insert branch.
		if ( iCodCli > 0 ) {
			txtCodCli.setVlrInteger( iCodCli );
			lcCampos.carregaDados();
		}
		else {
			// Starts a new record with the fields cleared.
			lcCampos.insert( true );
		}
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		// The type lookup needs the connection to fill the description.
		lcTipoCli.setConexao( cn );
	}
}
