package erp.pdv;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrcamentos;
import erp.funcoes.FuncoesOrdServicos;
import erp.funcoes.FuncoesPedidos;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JScrollPane;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Dialog that turns a quote, order or service order into a sale for an NFCe, recording plan of
 * payment, customer CPF/CNPJ and complementary information.
 */
public class DLEmiteNFCe extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JLabelPad lbCliente = new JLabelPad("Informe o CPF/CNPJ do Cliente:");

	private JTextFieldFK txtCodCli = new JTextFieldFK( 4, 8, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 80, 0 );
	
	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 40, 0 );
	
	private JTextFieldFK txtTipoDoc = new JTextFieldFK( 0, 20, 0 );
	
	private JTextFieldFK txtNumDoc = new JTextFieldFK( 4, 10, 0 );
	
	private JTextFieldFK txtVlrDoc = new JTextFieldFK( 8, 12, 2 );
	
	private JTextFieldPad txtCpfCli = new JTextFieldPad( 0, 14, 0 );
	
	private ListaCampos lcPlanoPag = new ListaCampos(this);
	
	private JTextAreaPad txaInfComplIntContrib = new JTextAreaPad( 500 );

	/**
	 * Both fields are static, so they are shared by every instance; getCodVenda returns the sale
	 * from the most recent successful generation in any dialog.
	 */
	private static Integer iCodVenda = null;
	
	private static String sTipoDocumento = "";

	public DLEmiteNFCe( int iCodCli, String sRazCli, int iCodPlanoPag, String sTipoDoc, int iNumDoc, BigDecimal bdVlrDoc ) {

		setTitulo("Emissão da NFCe");
		
		setAtribos( 450, 530 );
		
		// Pesquisa do plano de pagamento
		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.P.pag.", (byte) 1, txtDescPlanoPag, false ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", (byte) -3, false ) );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setReadOnly( true );
		lcPlanoPag.setConexao( Aplicativo.con );

		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setFK( true );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );
		
		final JLabelPad lbAviso = new JLabelPad();
		
		lbAviso.setForeground( Color.RED );
		lbAviso.setText( "<HTML> ATENÇÃO USUÁRIO:<BR>Conforme disponto no RICMS/BA 2012, art. 107-D, § 2º: Para NFCe superior ou<BR>igual a R$ 500,00, o CPF ou CNPJ do cliente deverá ser informado!</HTML>" );
		adic( lbAviso, 10, -5, 460, 70 );
		
		txtCodCli.setVlrInteger( iCodCli );
		
		txtRazCli.setVlrString( sRazCli );

		txtCodPlanoPag.setVlrInteger( iCodPlanoPag );
		// Loads the plan description for the code just set, so the code must be set first.
		lcPlanoPag.carregaDados( false );

		// Document type code: "1" quote, "2" order, "3" service order. Any other value leaves the
		// type label blank and generates no sale.
		sTipoDocumento = sTipoDoc;

		if ( sTipoDoc.equals( "1" ) ) {
			txtTipoDoc.setVlrString( "Orçamento" );
		}
		else if (sTipoDoc.equals( "2" ) ) {
			txtTipoDoc.setVlrString( "Pedido" );
		}
		else if (sTipoDoc.equals( "3" ) ) {
			txtTipoDoc.setVlrString( "Ordem de Serviço" );
		}
		
		txtNumDoc.setVlrInteger( iNumDoc );
		
		txtVlrDoc.setVlrBigDecimal( bdVlrDoc );
		
		adic( new JLabelPad("Tipo Documento"), 7, 60, 180, 20 );
		adic( txtTipoDoc, 7, 80, 180, 20 );
		adic( new JLabelPad("Nº Documento"), 190, 60, 100, 20 );
		adic( txtNumDoc, 190, 80, 100, 20 );
		adic( new JLabelPad("Vlr.Documento"), 293, 60, 114, 20 );
		adic( txtVlrDoc, 293, 80, 114, 20 );
		
		adic( new JLabelPad("Cód.Cliente"), 7, 100, 100, 20 );
		adic( txtCodCli, 7, 120, 100, 20 );
		adic( new JLabelPad("Razão Social do Cliente"), 110, 100, 297, 20 );
		adic( txtRazCli, 110, 120, 297, 20 );
		adic( new JLabelPad("Cód.P.pag."), 7, 140, 100, 20 );
		adic( txtCodPlanoPag, 7, 160, 100, 20 );
		adic( new JLabelPad("Descrição do Plano de pagamento"), 110, 140, 297, 20 );
		adic( txtDescPlanoPag, 110, 160, 297, 20 );
		
		lbCliente = new JLabelPad("Informe o CPF/CNPJ do Cliente:");
		
		adic( lbCliente, 7, 190, 400, 15 );
		adic( txtCpfCli, 7, 210, 400, 60 );
		txtCpfCli.setRequerido( true );
		txtCpfCli.setForeground( Color.BLUE );
		txtCpfCli.setFont( new Font(null, Font.BOLD, 46) );	
		
		adic( new JLabelPad("Informações complementares de interesse do contribuinte"), 7, 270, 400, 20 );
		adic( new JScrollPane( txaInfComplIntContrib ), 7, 290, 400, 133 );
		
		btOK.addKeyListener( this );
		
		txtCpfCli.requestFocus();
	}

	public void setCPF( final String sCPF ) {		
		txtCpfCli.setVlrString( sCPF );
	}
	
	public String getCPF() {	
		return txtCpfCli.getVlrString();
	}
	
	public Integer getCodVenda() {
		
		return iCodVenda;
	}
	
	/**
	 * For a service order, pre-fills the CPF/CNPJ stored on it by an earlier emission. It runs
	 * here because the query needs the connection. Query errors are only printed.
	 */
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		
		if ( "3".equals( sTipoDocumento ) 
				 && txtNumDoc.getVlrInteger() != null 
				 && txtNumDoc.getVlrInteger().intValue() > 0 ) {
			
			try {
				String sSQL = "SELECT CPFCNPJNFCE FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
				PreparedStatement ps = con.prepareStatement( sSQL );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 3, txtNumDoc.getVlrInteger() );
				ResultSet rs = ps.executeQuery();
				if ( rs.next() ) {
					String sCpfCnpjExist = rs.getString( "CPFCNPJNFCE" );
					if ( sCpfCnpjExist != null 
							  && sCpfCnpjExist.trim().length() > 0 ) {
						txtCpfCli.setVlrString( sCpfCnpjExist.trim() );
					}
				}
				rs.close();
				ps.close();
	
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Returns false and focuses the field on the first rule broken. Values of 12, 13 or 15+
	 * characters are rejected, as are 1 to 10. An empty field passes when the amount rule allows
	 * it.
	 */
	public boolean validarCPF() {

		boolean bRetorno = true;

		// Requires a CPF/CNPJ when the value is above 500 and the customer code is greater than 1.
		// The warning text says "500 or more", but exactly 500.00 is not caught here.
		if ( txtVlrDoc.getVlrDouble()>500 
				 && txtCodCli.getVlrInteger().intValue()>1 
				 && ( txtCpfCli.getVlrString() == null 
				       || txtCpfCli.getVlrString().trim().equals( "" ) )	) {
			
			txtCpfCli.requestFocus();
			
			Funcoes.mensagemErro(this, "CPF não informado na NFCe com valor superior!!!" );
			
			bRetorno = false;
			
			return bRetorno;
		}
		if ( txtCpfCli.getVlrString().length() > 0 
				  && txtCpfCli.getVlrString().length() < 11 ) {
			Funcoes.mensagemErro(null, "CPF/CNPJ Inválido!");
			txtCpfCli.requestFocus();
			bRetorno = false;
		}
		else if ( txtCpfCli.getVlrString().length() == 11 ) { // CPF				
			if ( Funcoes.ValidaCPF( txtCpfCli.getVlrString() ) ) {
				bRetorno = true;
			}
			else {
				Funcoes.mensagemErro(null, "CPF Inválido!");
				bRetorno = false;
				txtCpfCli.requestFocus();
			}
		}
		else if ( txtCpfCli.getVlrString().length() == 14 ) { // CNPJ	
			if ( Funcoes.ValidaCNPJ( txtCpfCli.getVlrString() ) ) { 
				bRetorno = true;
			}
			else {
				Funcoes.mensagemErro(null, "CNPJ Inválido!");
				bRetorno = false;
				txtCpfCli.requestFocus();
			}
		}
		else if ( txtCpfCli.getVlrString().length() > 11 
				  && txtCpfCli.getVlrString().length() != 14) {
			
			Funcoes.mensagemErro(null, "CPF/CNPJ Inválido!");
			txtCpfCli.requestFocus();
			bRetorno = false;
		}
		return bRetorno;
	}

	/**
	 * Order matters: the sale must exist before the CPF and complementary info are written to it
	 * by its code. 604 is passed to every generator unchanged.
	 */
	private void gerarVenda() {

		if ( validarCPF() ) {

			if ( sTipoDocumento.equals( "1" ) ) {
				iCodVenda = FuncoesOrcamentos.gerarVenda( txtNumDoc.getVlrInteger(), 604 );
				FuncoesOrcamentos.setCodPlanoPag( con, txtNumDoc.getVlrInteger(), txtCodPlanoPag.getVlrInteger() );
			}
			else if ( sTipoDocumento.equals( "2" ) ) {
				iCodVenda = FuncoesPedidos.gerarVenda( txtNumDoc.getVlrInteger(), 604 );
				FuncoesPedidos.setCodPlanoPag( con, txtNumDoc.getVlrInteger(), txtCodPlanoPag.getVlrInteger() );
			}
			else if ( sTipoDocumento.equals( "3" ) ) {
				iCodVenda = FuncoesOrdServicos.gerarVenda( txtNumDoc.getVlrInteger(), 604 );
				FuncoesOrdServicos.setCodPlanoPag( con, txtNumDoc.getVlrInteger(), txtCodPlanoPag.getVlrInteger() );
			}

			// If the type code matched none of the branches, iCodVenda still holds whatever an
			// earlier call left, possibly null.
			FuncoesVendas.setCPFCliente( con,  iCodVenda, txtCpfCli.getVlrString() );
			
			FuncoesVendas.setInfComplIntContrib( con, iCodVenda, txaInfComplIntContrib.getVlrString() );
			
			atualizaCpfCnpjNaOS();
			
			OK = true;
		}
	}
	
	/**
	 * Stores the typed CPF/CNPJ back on the service order so the next emission for it is
	 * pre-filled. It commits only when auto-commit is off, and a blank value never overwrites a
	 * stored one.
	 */
	private void atualizaCpfCnpjNaOS() {
		if ( "3".equals( sTipoDocumento ) 
				 && txtNumDoc.getVlrInteger() != null 
				 && txtNumDoc.getVlrInteger().intValue() > 0 ) {
			if ( txtCpfCli.getVlrString() != null &&
					 txtCpfCli.getVlrString().trim().length() != 0
					 ) {
				try {
					String sSQL = "UPDATE VDORDSERVICO SET CPFCNPJNFCE=? WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
					PreparedStatement ps = con.prepareStatement( sSQL );
					ps.setString( 1, txtCpfCli.getVlrString().trim() );
					ps.setInt( 2, Aplicativo.iCodEmp );
					ps.setInt( 3, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
					ps.setInt( 4, txtNumDoc.getVlrInteger() );
					ps.execute();
					if ( ! con.getAutoCommit() ) {
						con.commit();
					}
					ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The dialog is disposed even when validation fails and OK stays false, so the caller must
	 * check OK or the sale code.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if (evt.getSource() == btOK) {
			gerarVenda();
			dispose();
		}
		else if ( evt.getSource() == btCancel ) {
			Funcoes.mensagemTemp( "Operação cancelada...", "Sistema", 2 );			
			cancel();
		}
		else if( evt.getSource() == btSair ) {
			setVisible( false );
		}
		else if( evt.getActionCommand() == "Sair" ) {
			setVisible( false );
		}
	}


	/**
	 * Enter behaves like OK, including closing the dialog after a failed validation.
	 */
	public void keyPressed( KeyEvent kevt ) {
		
		if (kevt.getKeyCode() == KeyEvent.VK_ENTER) {
			gerarVenda();
			dispose();
		}
		else {
			super.keyPressed( kevt );
		}
	}
}
