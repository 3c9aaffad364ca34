/*
 * Adds or edits one status row of a service order. The constructor builds the form and defaults
 * the date and time to now. setConexao fills the status list and, in edit mode, loads the stored
 * date, time and note of the row keyed by the order and the original status. ok() inserts or
 * updates that row, using setChave to bind the same six key values as the read, and closes only
 * after the write succeeds.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import javax.swing.JScrollPane;

import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Inclusão (modo 1) ou edição (modo 2) de um status da ordem de serviço (VDOSSTATUS), gravado no OK. */
public class DLAdicStatus extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Service order whose status rows are read and written; part of every key bound by setChave.
	 */
	private final Integer iCodOS;

	/**
	 * Status of the row being edited; in edit mode it stays the WHERE key even if the combo now
	 * shows another status.
	 */
	private final Integer iCodStatus;

	/**
	 * 1 inserts a new row; 2 loads the existing row in setConexao; any value other than 1 updates
	 * in ok().
	 */
	private final int iModo;

	private JComboBoxPad cbStatus = new JComboBoxPad( new Vector<String>(), new Vector<Integer>(), JComboBoxPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtData = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtHora = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 );

	private JTextAreaPad txaObs = new JTextAreaPad( 2000 );

	public DLAdicStatus( Component cOrig, Integer iCodOS, Integer iCodStatus, int iModo ) {
		super( cOrig );
		this.iCodOS = iCodOS;
		this.iCodStatus = iCodStatus;
		this.iModo = iModo;
		setTitulo( iModo == 1 ? "Novo status da OS" : "Editar status da OS" );
		setAtribos( 420, 280 );
		adic( new JLabelPad( "Status" ), 7, 5, 200, 20 );
		adic( cbStatus, 7, 25, 200, 20 );
		adic( new JLabelPad( "Data" ), 210, 5, 90, 20 );
		adic( txtData, 210, 25, 90, 20 );
		adic( new JLabelPad( "Hora" ), 303, 5, 90, 20 );
		adic( txtHora, 303, 25, 90, 20 );
		adic( new JLabelPad( "Observação" ), 7, 45, 200, 20 );
		adic( new JScrollPane( txaObs ), 7, 65, 386, 120 );
		// Current date and time are the defaults for a new status; in edit mode setConexao
		// overwrites them with the stored values.
		txtData.setVlrDate( new Date() );
		txtHora.setVlrTime( new Date() );
	}

	/** Com a conexão, carrega os status cadastrados (VDSTATUSOS) e, na edição, o status da OS. */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		Vector<String> vDesc = new Vector<String>();
		Vector<Integer> vCod = new Vector<Integer>();
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODSTATUS, DESCSTATUS FROM VDSTATUSOS WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDSTATUSOS" ) );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				vCod.addElement( rs.getInt( 1 ) );
				vDesc.addElement( rs.getString( 2 ) == null ? "" : rs.getString( 2 ).trim() );
			}
			rs.close();
			ps.close();
			// The items are loaded before the edit-mode selection below, so setVlrInteger finds a
			// matching code to select.
			cbStatus.setItens( vDesc, vCod );
			if ( iModo == 2 ) {
				cbStatus.setVlrInteger( iCodStatus );
				// Reads the row by the six-column key; setChave fills parameters 1 to 6.
				ps = con.prepareStatement( "SELECT DATASTATUS, HORASTATUS, OBSSTATUS FROM VDOSSTATUS " + WHERE );
				setChave( ps, 1, iCodStatus );
				rs = ps.executeQuery();
				if ( rs.next() ) {
					txtData.setVlrDate( rs.getDate( 1 ) );
					txtHora.setVlrTime( rs.getTime( 2 ) );
					txaObs.setVlrString( rs.getString( 3 ) );
				}
				rs.close();
				ps.close();
			}
			// Ends the read transaction when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar os status da OS!\n" + err.getMessage(), true, con, err );
		}
	}

	private static final String WHERE = "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? AND CODEMPST=? AND CODFILIALST=? AND CODSTATUS=?";

	/**
	 * Binds the six WHERE key values starting at iParam and returns the next free index. Starting
	 * at 1, it fills 1 to 6 and returns 7. The company code goes in twice, once for the order and
	 * once for the status table, each with its own master branch.
	 */
	private int setChave( PreparedStatement ps, int iParam, Integer iStatus ) throws Exception {
		ps.setInt( iParam++, Aplicativo.iCodEmp );
		ps.setInt( iParam++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
		ps.setInt( iParam++, iCodOS );
		ps.setInt( iParam++, Aplicativo.iCodEmp );
		ps.setInt( iParam++, ListaCampos.getMasterFilial( "VDSTATUSOS" ) );
		ps.setInt( iParam++, iStatus );
		return iParam;
	}

	/** Grava o status (inclusão ou alteração) e só fecha se a gravação deu certo. */
	public void ok() {
		// A status must be chosen; without one the dialog stays open.
		if ( cbStatus.getSelectedIndex() < 0 ) {
			Funcoes.mensagemInforma( this, "Selecione o status!" );
			return;
		}
		try {
			PreparedStatement ps;
			int iParam;
			if ( iModo == 1 ) {
				ps = con.prepareStatement( "INSERT INTO VDOSSTATUS (CODEMP, CODFILIAL, CODOS, CODEMPST, CODFILIALST, CODSTATUS, DATASTATUS, HORASTATUS, "
						+ "OBSSTATUS, IDUSUINS) VALUES (?,?,?,?,?,?,?,?,?,?)" );
				// In insert mode the key comes first, with the status chosen in the combo, so the
				// data starts at parameter 7: date 7, time 8, note 9, user 10.
				iParam = setChave( ps, 1, cbStatus.getVlrInteger() );
			}
			else {
				ps = con.prepareStatement( "UPDATE VDOSSTATUS SET CODSTATUS=?, DATASTATUS=?, HORASTATUS=?, OBSSTATUS=?, IDUSUALT=? " + WHERE );
				ps.setInt( 1, cbStatus.getVlrInteger() );
				// In update mode the new status is parameter 1 and the data fills 2 to 5; setChave
				// then binds the key at 6 to 11 with the original status.
				iParam = 2;
			}
			ps.setDate( iParam++, Funcoes.dateToSQLDate( txtData.getVlrDate() ) );
			ps.setTime( iParam++, Funcoes.strTimeTosqlTime( txtHora.getVlrString() ) );
			ps.setString( iParam++, txaObs.getVlrString() );
			ps.setString( iParam++, Aplicativo.strUsuario );
			if ( iModo != 1 ) setChave( ps, iParam, iCodStatus );
			ps.executeUpdate();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
			// Reached only when the write did not throw, so a failure shows the error and keeps
			// the dialog open.
			super.ok();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao gravar o status da OS!\n" + err.getMessage(), true, con, err );
		}
	}
}
