/*
 * A dialog that asks for a customer's CPF or CNPJ and shows a status label that updates as the
 * user types. Both the status check and the final validation first strip every non-digit, so
 * punctuation in the typed value is ignored. The OK button and the Enter key both run
 * validarCPFCNPJ, which closes the dialog through ok() only when the digits pass Funcoes.
 * setCPFCNPJ fills the field and refreshes the label, and getCPFCNPJ returns the digits alone.
 */
package erp.pdv;

import erp.funcoes.Funcoes;
import erp.telas.EEDialogo;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;

public class DLCPFCNPJ extends EEDialogo {
	
	private static final long serialVersionUID = 1L;

	private JLabelPad lbCliente = new JLabelPad("Informe o CPF/CNPJ do Cliente:");
	
	private	JTextFieldPad txtCpfCnpjCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 14, 0);

	private	JLabelPad lbStatusCpfCnpj = new JLabelPad("");
	
	public DLCPFCNPJ() {
		setTitulo("CPF/CNPJ do Cliente");
		setAtribos(435,210);
		
		adic(lbCliente,7,0,400,15);
		adic(txtCpfCnpjCli,7,20,400,60);
		txtCpfCnpjCli.setRequerido( true );
		txtCpfCnpjCli.setForeground( Color.BLUE );
		txtCpfCnpjCli.setFont( new Font(null, Font.BOLD, 46) );
		adic( lbStatusCpfCnpj, 7, 82, 400,18 );
		lbStatusCpfCnpj.setFont( new Font(null, Font.BOLD, 13) );

	}

	public void setCPFCNPJ(final String sCPFCNPJ) {
		
		txtCpfCnpjCli.setVlrString( sCPFCNPJ );
		verificaCpfCnpjDigitado();
	}
	
	private void verificaCpfCnpjDigitado() {
		
		// A null field value is treated as empty, so the length checks below get an empty string.
		// For example, "111.222.333-44" becomes "11122233344", which has 11 digits and goes to the
		// CPF check.
		String sDoc = ( txtCpfCnpjCli.getVlrString()==null ? "" : txtCpfCnpjCli.getVlrString().replaceAll("[^0-9]","") ); 

		if ( sDoc.length() == 11
			 && Funcoes.ValidaCPF( sDoc ) ) { // CPF válido
			lbStatusCpfCnpj.setText( "CPF aceito!" );
			lbStatusCpfCnpj.setForeground( new Color(0,140,0) ) ;
		}
		else if ( sDoc.length() == 14 
						  && Funcoes.ValidaCNPJ( sDoc ) ) { // CNPJ válido
			lbStatusCpfCnpj.setText( "CNPJ aceito!" ) ;
			lbStatusCpfCnpj.setForeground( new Color(0,140,0) ) ;
		}
		else {
			// Partial or invalid input clears the text but keeps the previous green colour, which
			// is harmless because the label is blank.
			lbStatusCpfCnpj.setText( "" ) ;
		}		
	}
	
	public String getCPFCNPJ() {	
		// Returns digits only, so "11.222.333/0001-44" comes back as a 14-digit string.
		return txtCpfCnpjCli.getVlrString().replaceAll("[^0-9]","");
	}
	
	/**
	 * Like the status check, this strips punctuation from the field value before checking. Any
	 * length of 12 or more, not just 14, is treated as a CNPJ.
	 */
	public void validarCPFCNPJ() {
		
		String sDoc = txtCpfCnpjCli.getVlrString().replaceAll("[^0-9]","");
		
		// Fewer than 11 digits are rejected without sending focus back to the field.
		if ( sDoc.length() < 11	) {
			Funcoes.mensagemErro(null, "CPF/CNPJ Inválido!");
		}
		else if ( sDoc.length() == 11 ) { // CPF				
			if ( Funcoes.ValidaCPF( sDoc ) ) {
				ok();
			}
			else {
				Funcoes.mensagemErro(null, "CPF Inválido!");
				txtCpfCnpjCli.requestFocus();
			}
		}
		else { // CNPJ	
			if ( Funcoes.ValidaCNPJ( sDoc ) ) { 
				ok();
			}
			else {
				Funcoes.mensagemErro(null, "CNPJ Inválido!");
				txtCpfCnpjCli.requestFocus();
			}
		}
	}

	public void actionPerformed( ActionEvent evt ) {
		
		if (evt.getSource() == btOK) {
			validarCPFCNPJ();
		}
		else if (evt.getSource() == btCancel) {
			cancel();
		}
		else if(evt.getSource() == btSair) {
			setVisible(false);
		}
		else if(evt.getActionCommand()=="Sair") {
			setVisible(false);
		}
	}

	public void keyReleased(KeyEvent kevt) {
		
		// Runs after each key release, so the label follows the text as it is typed.
		verificaCpfCnpjDigitado();
	}
	
	public void keyPressed(KeyEvent kevt)	{
		
		// Enter confirms directly; every other key keeps the EEDialogo handling.
		if (kevt.getKeyCode()==KeyEvent.VK_ENTER)
			validarCPFCNPJ();
		else
			super.keyPressed(kevt);
	}
}
