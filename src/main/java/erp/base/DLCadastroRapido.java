package erp.base;

import erp.telas.EEDialogo;

import java.sql.Connection;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Base dos cadastros rápidos de código e descrição (tabelas EQ) abertos pela ordem de serviço. */
public class DLCadastroRapido extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private ListaCampos lcCad = new ListaCampos( this );

	/** Com bAuto o código é numerado na inclusão (campo inativo) e o foco começa na descrição. */
	protected DLCadastroRapido( String sTitulo, JTextFieldPad txtCod, String sCampoCod, String sRotCod, JTextFieldPad txtDesc, String sCampoDesc,
			String sRotDesc, String sTabela, boolean bAuto ) {
		setTitulo( sTitulo );
		setAtribos( 430, 140 );
		// The code is the primary key and the description is a plain field; both are required.
		lcCad.add( new GuardaCampo( txtCod, sCampoCod, sRotCod, ListaCampos.DB_PK, true ) );
		lcCad.add( new GuardaCampo( txtDesc, sCampoDesc, sRotDesc, ListaCampos.DB_SI, true ) );
		// The table is the "EQ" prefix plus sTabela, e.g. "APARELHO" gives EQAPARELHO.
		lcCad.montaSql( bAuto, sTabela, "EQ" );
		adic( new JLabelPad( sRotCod ), 7, 5, 80, 20 );
		adic( txtCod, 7, 25, 80, 20 );
		adic( new JLabelPad( sRotDesc ), 90, 5, 310, 20 );
		adic( txtDesc, 90, 25, 310, 20 );
		if ( bAuto ) {
			txtCod.setAtivo( false );
		}
		setPrimeiroFoco( bAuto ? txtDesc : txtCod );
	}

	/** Com a conexão, começa a inclusão de um registro novo. */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCad.setConexao( cn );
		// The insert starts as soon as the connection is set, so setConexao must come before the
		// dialog is shown.
		lcCad.insert( true );
	}

	/** Grava o registro; o diálogo só fecha se a gravação deu certo. */
	public void ok() {
		// If post fails, the dialog stays open with the data.
		if ( lcCad.post() ) super.ok();
	}
}
