/*
 * Maintains vehicle records in VDVEICULO with a single-table form. Code and description are
 * required; the identification numbers, plate, colour and mileage are optional. A read-only lookup
 * on EQMARCA fills the brand description when a brand code is typed, so setConexao must give that
 * lookup the same connection as the form. exec loads a vehicle by code after the form is built.
 */
package erp.base;

import erp.telas.EDados;

import java.sql.Connection;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro de veículos (VDVEICULO) das ordens de serviço de veículos. */
public class EVeiculo extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodVeic = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDescVeic = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtPlacaVeic = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private JTextFieldPad txtRenavamVeic = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private JTextFieldPad txtChassiVeic = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtMotorVeic = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	/**
	 * Colour holds a single character.
	 */
	private JTextFieldPad txtCorVeic = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	/**
	 * Mileage is kept as text of up to eight characters, not as a number.
	 */
	private JTextFieldPad txtKmVeic = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

	private JTextFieldPad txtCodMarca = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );

	private JTextFieldFK txtDescMarca = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Brand lookup with the code as key and the description as display. It is read-only, runs no
	 * commit after its queries, and only feeds txtDescMarca.
	 */
	private ListaCampos lcMarca = new ListaCampos( this, "MC" );

	public EVeiculo() {
		super();
		setTitulo( "Cadastro de Veículos" );
		setAtribos( 50, 50, 520, 220 );
		lcMarca.add( new GuardaCampo( txtCodMarca, "CodMarca", "Cód.Marca", ListaCampos.DB_PK, false ) );
		lcMarca.add( new GuardaCampo( txtDescMarca, "DescMarca", "Descrição da marca", ListaCampos.DB_SI, false ) );
		lcMarca.montaSql( false, "MARCA", "EQ" );
		lcMarca.setQueryCommit( false );
		lcMarca.setReadOnly( true );
		txtCodMarca.setTabelaExterna( lcMarca );
		adicCampo( txtCodVeic, 7, 20, 80, 20, "CodVeic", "Cód.Veíc.", ListaCampos.DB_PK, true );
		adicCampo( txtDescVeic, 90, 20, 290, 20, "DescVeic", "Descrição do veículo", ListaCampos.DB_SI, true );
		adicCampo( txtPlacaVeic, 383, 20, 100, 20, "PlacaVeic", "Placa", ListaCampos.DB_SI, false );
		// Optional foreign key to the brand; the description beside it comes from lcMarca,
		// attached to the code field above.
		adicCampo( txtCodMarca, 7, 60, 80, 20, "CodMarca", "Cód.Marca", ListaCampos.DB_FK, txtDescMarca, false );
		adicDescFK( txtDescMarca, 90, 60, 290, 20, "DescMarca", "Marca" );
		adicCampo( txtCorVeic, 383, 60, 100, 20, "CorVeic", "Cor", ListaCampos.DB_SI, false );
		adicCampo( txtRenavamVeic, 7, 100, 120, 20, "RenavamVeic", "Renavam", ListaCampos.DB_SI, false );
		adicCampo( txtChassiVeic, 130, 100, 150, 20, "ChassiVeic", "Nº Chassi", ListaCampos.DB_SI, false );
		adicCampo( txtMotorVeic, 283, 100, 120, 20, "MotorVeic", "Nº Motor", ListaCampos.DB_SI, false );
		adicCampo( txtKmVeic, 406, 100, 77, 20, "KmVeic", "Km", ListaCampos.DB_SI, false );
		setListaCampos( true, "VEICULO", "VD" );
	}

	/**
	 * Codes above zero are loaded; others leave the form as it is.
	 */
	public void exec( int iCodVeic ) {
		if ( iCodVeic > 0 ) {
			txtCodVeic.setVlrInteger( iCodVeic );
			lcCampos.carregaDados();
		}
	}

	public void setConexao( Connection cn ) {
		// The brand lookup holds its own connection; without this call its queries have none.
		super.setConexao( cn );
		lcMarca.setConexao( cn );
	}
}
