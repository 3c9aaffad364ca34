package erp.base;

import erp.telas.EEDialogo;

import java.sql.Connection;
import java.util.Date;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro rápido de prescrições de óculos de um cliente (VDPRESCROCULOS) e o combo das prescrições do cliente. */
public class DLPrescricaoOculos extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodPrescr = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDataPrescr = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private ListaCampos lcPrescr = new ListaCampos( this );

	public DLPrescricaoOculos() {
		// Code and client are filled by the program and disabled. Only the date is typed, so focus
		// starts there.
		setTitulo( "Prescrição de óculos" );
		setAtribos( 330, 140 );
		lcPrescr.add( new GuardaCampo( txtCodPrescr, "CodPrescr", "Cód.prescr.", ListaCampos.DB_PK, true ) );
		lcPrescr.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.cli.", ListaCampos.DB_SI, true ) );
		lcPrescr.add( new GuardaCampo( txtDataPrescr, "DataPrescr", "Data", ListaCampos.DB_SI, true ) );
		lcPrescr.montaSql( true, "PRESCROCULOS", "VD" );
		adic( new JLabelPad( "Cód.prescr." ), 7, 5, 90, 20 );
		adic( txtCodPrescr, 7, 25, 90, 20 );
		adic( new JLabelPad( "Cód.cli." ), 100, 5, 90, 20 );
		adic( txtCodCli, 100, 25, 90, 20 );
		adic( new JLabelPad( "Data" ), 193, 5, 100, 20 );
		adic( txtDataPrescr, 193, 25, 100, 20 );
		txtCodPrescr.setAtivo( false );
		txtCodCli.setAtivo( false );
		setPrimeiroFoco( txtDataPrescr );
	}

	/** Com a conexão, começa a inclusão de uma prescrição com a data de hoje. */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcPrescr.setConexao( cn );
		lcPrescr.insert( true );
		txtDataPrescr.setVlrDate( new Date() );
	}

	/**
	 * Fills the client of the record being inserted. The field is disabled, so this is the only
	 * way it gets a value.
	 */
	public void setCliente( Integer iCodCli ) {
		txtCodCli.setVlrInteger( iCodCli );
	}

	/** Grava a prescrição; o diálogo só fecha se a gravação deu certo. */
	public void ok() {
		// A failed post keeps the dialog open with the data typed so far.
		if ( lcPrescr.post() ) super.ok();
	}

	/** Combo com as prescrições do cliente (rótulo: data; valor: código da prescrição). */
	public static JComboBoxPad montaComboPrescrOculos( Connection con, Integer iCodCli ) {
		// A null client is bound as 0 rather than passed as null. montaCombo binds the third
		// placeholder only for a non-null client, and this query has three, so a null would leave
		// it unbound. With 0 the combo comes out empty.
		return EAparelho.montaCombo( con, "SELECT CODPRESCR, DATAPRESCR FROM VDPRESCROCULOS WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? ORDER BY 2",
				iCodCli == null ? 0 : iCodCli, "Prescrições de óculos" );
	}
}
