/*
 * Edits one client row of VDCLIENTE: identity, documents, address, phones, e-mail, municipality
 * and country. Two read-only lookups, lcTipoCli and lcPais, fill the client type and country names
 * from their codes, and setConexao() gives both the form's connection. The person type combo
 * stores "J" or "F", and one UF field feeds two columns. exec() loads a client by code, so the
 * connection must already be set.
 */
package erp.base;

import erp.telas.EDados;

import java.sql.Connection;
import java.util.Vector;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro de clientes (VDCLIENTE). */
public class ECliente extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtRazCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtNomeCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	/**
	 * CNPJ, CPF and CEP are text fields sized to their digit counts (14, 11 and 8), not numbers,
	 * so leading zeros are kept.
	 */
	private JTextFieldPad txtCnpjCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );

	private JTextFieldPad txtInscCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtCpfCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 11, 0 );

	private JTextFieldPad txtRgCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtEndCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtNumCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtComplCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtBairCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

	private JTextFieldPad txtCidCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

	private JTextFieldPad txtUfCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtCepCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

	/**
	 * Text of up to 8 characters; the tooltip set below shows the expected form.
	 */
	private JTextFieldPad txtCodMunic = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

	private JTextFieldPad txtCodPais = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtNomePais = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );

	private JTextFieldPad txtDDDCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldPad txtFoneCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 12, 0 );

	private JTextFieldPad txtDDDCelCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldPad txtCelCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 12, 0 );

	private JTextFieldPad txtEmailCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 80, 0 );

	private JTextFieldPad txtCodTipoCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Created in the constructor before it is bound to PessoaCli.
	 */
	private JComboBoxPad cbPessoaCli = null;

	private JCheckBoxPad cbAtivoCli = new JCheckBoxPad( "Ativo", "S", "N" );

	private ListaCampos lcTipoCli = new ListaCampos( this, "TI" );

	private ListaCampos lcPais = new ListaCampos( this );

	public ECliente() {
		super();
		setTitulo( "Cadastro de Clientes" );
		setAtribos( 50, 50, 640, 370 );

		// Client type lookup: reads VDTIPOCLI by code and fills txtDescTipoCli.
		lcTipoCli.add( new GuardaCampo( txtCodTipoCli, "CodTipoCli", "Cód.Tp.cli.", ListaCampos.DB_PK, false ) );
		lcTipoCli.add( new GuardaCampo( txtDescTipoCli, "DescTipoCli", "Descrição do tipo de cliente", ListaCampos.DB_SI, false ) );
		lcTipoCli.montaSql( false, "TIPOCLI", "VD" );
		lcTipoCli.setQueryCommit( false );
		lcTipoCli.setReadOnly( true );
		txtCodTipoCli.setTabelaExterna( lcTipoCli );

		lcPais.setUsaME( false );
		// Country lookup: reads SGPAIS by code and fills txtNomePais in the same way.
		lcPais.add( new GuardaCampo( txtCodPais, "CodPais", "Cód.País", ListaCampos.DB_PK, false ) );
		lcPais.add( new GuardaCampo( txtNomePais, "NomePais", "Nome do país", ListaCampos.DB_SI, false ) );
		lcPais.montaSql( false, "PAIS", "SG" );
		lcPais.setQueryCommit( false );
		lcPais.setReadOnly( true );
		txtCodPais.setTabelaExterna( lcPais );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Jurídica" );
		vVals.addElement( "J" );
		vLabs.addElement( "Física" );
		vVals.addElement( "F" );
		// The labels Jurídica and Física are stored as J and F.
		cbPessoaCli = new JComboBoxPad( vLabs, vVals, JComboBoxPad.TP_STRING, 1, 0 );

		adicCampo( txtCodCli, 7, 20, 80, 20, "CodCli", "Cód.Cli.", ListaCampos.DB_PK, true );
		adicCampo( txtRazCli, 90, 20, 300, 20, "RazCli", "Razão social", ListaCampos.DB_SI, true );
		adicDB( cbPessoaCli, 393, 20, 110, 20, "PessoaCli", "Pessoa", true );
		adicDB( cbAtivoCli, 506, 20, 100, 20, "AtivoCli", "", true );
		adicCampo( txtNomeCli, 7, 60, 300, 20, "NomeCli", "Nome fantasia", ListaCampos.DB_SI, true );
		// Foreign key to the client type, with txtDescTipoCli as its description field.
		adicCampo( txtCodTipoCli, 310, 60, 80, 20, "CodTipoCli", "Cód.Tp.cli.", ListaCampos.DB_FK, txtDescTipoCli, false );
		adicDescFK( txtDescTipoCli, 393, 60, 213, 20, "DescTipoCli", "Tipo de cliente" );
		adicCampo( txtCnpjCli, 7, 100, 145, 20, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false );
		adicCampo( txtInscCli, 155, 100, 145, 20, "InscCli", "Inscrição estadual", ListaCampos.DB_SI, false );
		adicCampo( txtCpfCli, 303, 100, 145, 20, "CpfCli", "CPF", ListaCampos.DB_SI, false );
		adicCampo( txtRgCli, 451, 100, 155, 20, "RgCli", "RG", ListaCampos.DB_SI, false );
		adicCampo( txtEndCli, 7, 140, 300, 20, "EndCli", "Endereço", ListaCampos.DB_SI, false );
		adicCampo( txtNumCli, 310, 140, 60, 20, "NumCli", "Número", ListaCampos.DB_SI, false );
		adicCampo( txtComplCli, 373, 140, 110, 20, "ComplCli", "Complemento", ListaCampos.DB_SI, false );
		adicCampo( txtBairCli, 486, 140, 120, 20, "BairCli", "Bairro", ListaCampos.DB_SI, false );
		adicCampo( txtCidCli, 7, 180, 230, 20, "CidCli", "Cidade", ListaCampos.DB_SI, false );
		// a UF é lida como SIGLAUF (tributos, NF-e) e como UFCLI (boletos, impressos): o campo grava as duas
		adicCampoInvisivel( txtUfCli, "UfCli", "UF", ListaCampos.DB_SI, false );
		adicCampo( txtUfCli, 240, 180, 40, 20, "SiglaUF", "UF", ListaCampos.DB_SI, false );
		adicCampo( txtCepCli, 283, 180, 90, 20, "CepCli", "CEP", ListaCampos.DB_SI, false );
		adicCampo( txtDDDCli, 376, 180, 40, 20, "DDDCli", "DDD", ListaCampos.DB_SI, false );
		adicCampo( txtFoneCli, 419, 180, 187, 20, "FoneCli", "Telefone", ListaCampos.DB_SI, false );
		adicCampo( txtDDDCelCli, 7, 220, 40, 20, "DDDCelCli", "DDD", ListaCampos.DB_SI, false );
		adicCampo( txtCelCli, 50, 220, 130, 20, "CelCli", "Celular", ListaCampos.DB_SI, false );
		adicCampo( txtEmailCli, 183, 220, 423, 20, "EmailCli", "E-mail", ListaCampos.DB_SI, false );
		adicCampo( txtCodMunic, 7, 260, 100, 20, "CodMunic", "Cód.município", ListaCampos.DB_SI, false );
		// Country code as a foreign key, named through lcPais.
		adicCampo( txtCodPais, 110, 260, 80, 20, "CodPais", "Cód.País", ListaCampos.DB_FK, txtNomePais, false );
		adicDescFK( txtNomePais, 193, 260, 230, 20, "NomePais", "País" );
		txtCodMunic.setToolTipText( "Código IBGE do município sem os dois dígitos da UF (São Paulo: 50308)" );
		// Binds the fields above to CLIENTE with prefix VD, the VDCLIENTE table.
		setListaCampos( true, "CLIENTE", "VD" );
	}

	public void exec( int iCodCli ) {
		// The key must be set first, since carregaDados loads the row for the code in txtCodCli.
		txtCodCli.setVlrInteger( iCodCli );
		lcCampos.carregaDados();
	}

	public void setConexao( Connection cn ) {
		// Form connection first, then the two lookups, which get theirs only here.
		super.setConexao( cn );
		lcTipoCli.setConexao( cn );
		lcPais.setConexao( cn );
	}
}
