/*
 * A dialog that chooses the customer of a PDV sale. A code field is bound to a read-only lookup on
 * CLIENTE, which fills name, CPF and CNPJ. The connection must be set before the lookup can load;
 * setConexao also loads the customer whose code was passed to the constructor. OK closes the
 * dialog only when the code loads a customer. The register button sets CAD and cancels, so the
 * caller can tell a request for a new customer from a plain cancel.
 */
package br.com.melletix.pafecf.pdv;

import erp.telas.FFDialogo;

import java.awt.event.ActionEvent;
import java.sql.Connection;

import javax.swing.JButton;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Troca do cliente da venda no PDV: escolhe um cliente cadastrado (F2) ou sai para cadastrar um novo (CAD). */
public class DLAdicCliente extends FFDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldFK txtCpfCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 11, 0 );

	private JTextFieldFK txtCnpjCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 14, 0 );

	private JButton btCad = new JButton( "Cadastrar novo" );

	private ListaCampos lcCli = new ListaCampos( this, "CL" );

	public DLAdicCliente( Integer iCodCli ) {
		setTitulo( "Cliente da venda" );
		setAtribos( 460, 200 );
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cli.", ListaCampos.DB_PK, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão social do cliente", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCpfCli, "CpfCli", "CPF", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false ) );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );
		JPanelPad pin = new JPanelPad( 440, 130 );
		c.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "Cód.Cli." ), 7, 0, 80, 20 );
		adic( txtCodCli, 7, 20, 80, 20 );
		adic( new JLabelPad( "Razão social (F2 pesquisa)" ), 90, 0, 330, 20 );
		adic( txtRazCli, 90, 20, 330, 20 );
		adic( new JLabelPad( "CPF" ), 7, 40, 150, 20 );
		adic( txtCpfCli, 7, 60, 150, 20 );
		adic( new JLabelPad( "CNPJ" ), 160, 40, 150, 20 );
		adic( txtCnpjCli, 160, 60, 150, 20 );
		adic( btCad, 7, 90, 150, 25 );
		btCad.addActionListener( this );
		// Only the code is shown here; the name, CPF and CNPJ appear once setConexao runs the
		// lookup.
		txtCodCli.setVlrInteger( iCodCli );
		setPrimeiroFoco( txtCodCli );
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCli.setConexao( cn );
		// Loads the customer for the code that the constructor placed in the field.
		lcCli.carregaDados();
	}

	/** {código do cliente, razão social} do cliente escolhido. */
	public Object[] getInfoCli() {
		return new Object[] { txtCodCli.getVlrInteger(), txtRazCli.getVlrString().trim() };
	}

	public void ok() {
		// The dialog closes only if the typed code loads a customer; otherwise focus goes back to
		// the code field.
		if ( lcCli.carregaDados() ) super.ok();
		else txtCodCli.requestFocus();
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btCad ) {
			// CAD is set before cancel, so it is already true when the caller reads it after the
			// dialog closes.
			CAD = true;
			cancel();
		}
		else super.actionPerformed( evt );
	}
}
