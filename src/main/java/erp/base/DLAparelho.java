package erp.base;

import erp.telas.EEDialogo;

import java.sql.Connection;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro rápido de aparelhos (EQAPARELHO), aberto pela ordem de serviço. */
public class DLAparelho extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCod = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDesc = new JTextFieldPad( JTextFieldPad.TP_STRING, 100, 0 );

	private ListaCampos lcCad = new ListaCampos( this );

	public DLAparelho() {
		setTitulo( "Cadastro de aparelho" );
		setAtribos( 430, 140 );
		lcCad.add( new GuardaCampo( txtCod, "CodApar", "Cód.apar.", ListaCampos.DB_PK, true ) );
		lcCad.add( new GuardaCampo( txtDesc, "DescApar", "Descrição do aparelho", ListaCampos.DB_SI, true ) );
		lcCad.montaSql( true, "APARELHO", "EQ" );
		adic( new JLabelPad( "Cód.apar." ), 7, 5, 80, 20 );
		adic( txtCod, 7, 25, 80, 20 );
		adic( new JLabelPad( "Descrição do aparelho" ), 90, 5, 310, 20 );
		adic( txtDesc, 90, 25, 310, 20 );
		txtCod.setAtivo( false );
		setPrimeiroFoco( txtDesc );
	}

	/** Com a conexão, começa a inclusão de um registro novo. */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCad.setConexao( cn );
		lcCad.insert( true );
	}

	/** Grava o registro; o diálogo só fecha se a gravação deu certo. */
	public void ok() {
		if ( lcCad.post() ) super.ok();
	}
}
