/*
 * A modal dialog that asks for the consumer's CPF. The caller may preset it with setCPF and, after
 * the dialog closes, reads it back with getCPF, which keeps only the digits. ok() closes the
 * dialog only when those digits pass the length test and Funcoes.ValidaCPF; otherwise it shows an
 * error and the dialog stays open.
 */
package erp.pdv;

import erp.funcoes.Funcoes;
import erp.telas.FFDialogo;

import java.awt.Color;
import java.awt.Font;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;

/** Pede o CPF do consumidor para a nota; só confirma com um CPF válido. */
public class DLCPF extends FFDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * The field holds 11 characters, the number of digits the ok() test requires.
	 */
	private JTextFieldPad txtCpf = new JTextFieldPad( JTextFieldPad.TP_STRING, 11, 0 );

	public DLCPF() {
		setTitulo( "CPF do Cliente" );
		setAtribos( 435, 170 );
		JPanelPad pin = new JPanelPad( 420, 100 );
		c.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "Informe o CPF do Cliente:" ), 7, 0, 400, 15 );
		adic( txtCpf, 7, 20, 400, 60 );
		txtCpf.setForeground( Color.BLUE );
		txtCpf.setFont( new Font( null, Font.BOLD, 46 ) );
		setPrimeiroFoco( txtCpf );
	}

	public void setCPF( String sCPF ) {
		txtCpf.setVlrString( sCPF );
	}

	public String getCPF() {
		// Every non-digit is stripped, so "123.456.789-09" becomes "12345678909"; both ok() and
		// callers see this form.
		return txtCpf.getVlrString().replaceAll( "[^0-9]", "" );
	}

	public void ok() {
		// The length test runs first, so ValidaCPF only ever receives 11-digit strings; an empty
		// field gives length 0 and fails.
		if ( getCPF().length() == 11 && Funcoes.ValidaCPF( getCPF() ) ) {
			super.ok();
		}
		else {
			Funcoes.mensagemErro( this, "CPF Inválido!" );
			// Focus goes back to the field so the operator can correct it, and the OK flag is left
			// untouched.
			txtCpf.requestFocus();
		}
	}
}
