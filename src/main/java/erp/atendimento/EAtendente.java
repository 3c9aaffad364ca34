/*
 * An edit screen for ATENDENTE rows with prefix AT. It holds a name, an optional commissioned
 * seller from VENDEDOR and an optional system user from USUARIO, each shown through a read-only
 * lookup, plus S/N flags for active and for acting as technician.
 */
package erp.atendimento;

import erp.telas.EDados;

import java.sql.Connection;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro de atendentes e técnicos (ATATENDENTE). */
public class EAtendente extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodAtend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtNomeAtend = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtNomeVend = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * The user key is text, up to 8 characters, not a number.
	 */
	private JTextFieldPad txtIdUsu = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

	private JTextFieldFK txtNomeUsu = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JCheckBoxPad cbAtivoAtend = new JCheckBoxPad( "Ativo", "S", "N" );

	private JCheckBoxPad cbAtuaComoTecnico = new JCheckBoxPad( "Atua como técnico", "S", "N" );

	private ListaCampos lcVend = new ListaCampos( this, "VD" );

	private ListaCampos lcUsu = new ListaCampos( this, "US" );

	public EAtendente() {
		super();
		setTitulo( "Cadastro de Atendentes" );
		setAtribos( 50, 50, 480, 220 );
		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comiss.", ListaCampos.DB_PK, false ) );
		lcVend.add( new GuardaCampo( txtNomeVend, "NomeVend", "Nome do comissionado", ListaCampos.DB_SI, false ) );
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setQueryCommit( false );
		lcVend.setReadOnly( true );
		txtCodVend.setTabelaExterna( lcVend );
		// The user lookup reads USUARIO under prefix SG.
		lcUsu.add( new GuardaCampo( txtIdUsu, "IDUsu", "ID Usuário", ListaCampos.DB_PK, false ) );
		lcUsu.add( new GuardaCampo( txtNomeUsu, "NomeUsu", "Nome do usuário", ListaCampos.DB_SI, false ) );
		lcUsu.montaSql( false, "USUARIO", "SG" );
		lcUsu.setQueryCommit( false );
		lcUsu.setReadOnly( true );
		txtIdUsu.setTabelaExterna( lcUsu );
		adicCampo( txtCodAtend, 7, 20, 80, 20, "CodAtend", "Cód.Atend.", ListaCampos.DB_PK, true );
		adicCampo( txtNomeAtend, 90, 20, 350, 20, "NomeAtend", "Nome do atendente", ListaCampos.DB_SI, true );
		adicCampo( txtCodVend, 7, 60, 80, 20, "CodVend", "Cód.Comiss.", ListaCampos.DB_FK, txtNomeVend, false );
		adicDescFK( txtNomeVend, 90, 60, 350, 20, "NomeVend", "Comissionado" );
		adicCampo( txtIdUsu, 7, 100, 80, 20, "IDUsu", "ID Usuário", ListaCampos.DB_FK, txtNomeUsu, false );
		adicDescFK( txtNomeUsu, 90, 100, 350, 20, "NomeUsu", "Usuário" );
		adicDB( cbAtivoAtend, 7, 130, 100, 20, "AtivoAtend", "", true );
		adicDB( cbAtuaComoTecnico, 110, 130, 200, 20, "AtuaComoTecnico", "", true );
		setListaCampos( true, "ATENDENTE", "AT" );
	}

	public void exec( int iCodAtend ) {
		// A code that is not positive leaves the screen as it is, with no load and no insert.
		if ( iCodAtend > 0 ) {
			txtCodAtend.setVlrInteger( iCodAtend );
			lcCampos.carregaDados();
		}
	}

	/**
	 * Both lookups need the connection to fill their description fields.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcVend.setConexao( cn );
		lcUsu.setConexao( cn );
	}
}
