/*
 * A Swing child window that turns a recent sale, issued with fiscal document code 65, into a new
 * sale to be issued as an NFe replacing it. Three lookup lists bind text fields to the VENDA,
 * CLIENTE and TIPOMOV tables, so the user can pick the source sale, a substitution movement type
 * and a client. The Gerar NFe button runs gerarNFe, which copies the sale through FuncoesVendas
 * using the chosen type's document code and series, and assigns the client. It then stores a note
 * citing the original series, number and access key, and links the new sale to the source.
 * setConexao hands the connection to every lookup list, so it must run before any lookup can load
 * data.
 */
package erp.fiscal;

import erp.base.EVendaNFeNFCe;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.funcoes.MsgSimplesNacional;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EGeraNFeEmSubstNFCe extends EFilho implements ActionListener, CarregaListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Main panel with absolute positioning; every field and the Gerar NFe button are placed on it
	 * in the constructor.
	 */
	private JPanelPad pinDocto = new JPanelPad( 350, 100 );
	private JPanelPad pnRodape = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	// Tipos dos campos: 0 = texto, 1 = data, 4 = inteiro, 7 = decimal
	private JTextFieldPad txtCodVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	/**
	 * Shows the code of the sale created by gerarNFe, which reads it back to build the success
	 * message and to open the sale screen.
	 */
	private JTextFieldPad txtCodVendaDest = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	/**
	 * Fields from txtTipoVenda through txtChaveNFeCTe are filled by lcVenda when a source sale
	 * loads; gerarNFe reads the series, document number and access key to write the substitution
	 * note.
	 */
	private JTextFieldFK txtTipoVenda = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldFK txtCodTipoMov = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	private JTextFieldFK txtCodDocFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldFK txtSerie = new JTextFieldFK( JTextFieldPad.TP_STRING, 6, 0 );
	private JTextFieldFK txtDocVenda = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtBloqVenda = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldFK txtVlrLiqVenda = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 15, 2 );
	private JTextFieldFK txtStatusVenda = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldFK txtStatusNFe = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldFK txtDtEmitVenda = new JTextFieldFK( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldFK txtDtSaidaVenda = new JTextFieldFK( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldFK txtChaveNFeCTe = new JTextFieldFK( JTextFieldPad.TP_STRING, 44, 0 );
	private JTextFieldPad txtCodVendaDestino = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	/**
	 * Key field of the client lookup; its value becomes the client of the newly generated sale.
	 */
	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtNomeCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtAtivoCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 ); //ATIVOCLI
	private JTextFieldPad txtNegatCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 ); //NEGATCLI
	private JTextFieldPad txtCNPJCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );
	private JTextFieldPad txtCPFCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 11, 0 );
	private JTextFieldPad txtCPFNFCe = new JTextFieldPad( JTextFieldPad.TP_STRING, 11, 0 );
	private JTextFieldPad txtInscCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );
	private JTextFieldPad txtEndCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtNumCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	private JTextFieldPad txtDDDCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	private JTextFieldPad txtFoneCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 12, 0 );
	private JTextFieldPad txtRamalCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );
	private JTextFieldPad txtDDDFaxCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	private JTextFieldPad txtFaxCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	private JTextFieldPad txtDDDCelCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	private JTextFieldPad txtCelCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	private JTextFieldPad txtContCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 40, 0 );
	private JTextFieldPad txtCidCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	private JTextFieldPad txtEstCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldPad txtEmailCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtTpInscCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldPad txtCodClasCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtPessoaCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldPad txtSiglaUF = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldPad txtSitContrib = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldPad txtConsumFinal = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldPad txtNaoContrib = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	
	/**
	 * Key field of the substitution movement-type lookup; loading it fills txtSerieTMS and
	 * txtCodDocFiscTMS, which gerarNFe passes to sincronizaVenda as the new sale's series and
	 * fiscal document code.
	 */
	private JTextFieldPad txtCodTipoMovTMS = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescTipoMovTMS = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	private JTextFieldFK txtSerieTMS = new JTextFieldFK( JTextFieldPad.TP_STRING, 6, 0 );
	private JTextFieldFK txtCodDocFiscTMS = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );
	
	private JButton btExecutar = new JButton( "Gerar NFe",  Icone.novo("btExecuta.gif") );
	private JButton btSair= new JButton( "Sair",Icone.novo("btSair.gif") );

	/**
	 * Lookup list for the source sale, the only one that reports loads back to this window.
	 */
	private ListaCampos lcVenda = new ListaCampos( this );
	private ListaCampos lcCli = new ListaCampos( this );
	private ListaCampos lcTipoMov = new ListaCampos( this );
	
	public EGeraNFeEmSubstNFCe() {
		super( false );
		
		setTitulo( "Gerar NFe em Substituição a NFCe" );
		setAtribos( 50, 50, 500, 290 );

		// Marks the sale code as a required field; gerarNFe also refuses to run while it reads 0.
		Funcoes.setBordReq( txtCodVenda );
		txtDocVenda.setAtivo( false );
		txtSerie.setAtivo( false );
		txtVlrLiqVenda.setAtivo( false );
		txtStatusVenda.setAtivo( false );
		txtBloqVenda.setAtivo( false );

		// The cutoff is computed once, when the window is built, so a window left open keeps its
		// original cutoff. A sale emitted exactly 90 days ago still qualifies because the filter
		// uses >=, while one emitted 91 days ago does not.
		final LocalDate dataMinima = LocalDate.now().minusDays( 90 );
		// ISO yyyy-MM-dd text is used so the cutoff can be concatenated into the SQL filter below
		// as a date literal.
		final String dataMinStr = dataMinima.format( DateTimeFormatter.ofPattern( "yyyy-MM-dd" ) ); 
		
		// Tipos de GuardaCampo: 1 = chave primária, -3 = somente informação
		lcVenda.add( new GuardaCampo( txtCodVenda, "CodVenda", "Cód.Venda", ListaCampos.DB_PK, false ) );
		lcVenda.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.Mov.", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.Fisc.", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtSerie, "Serie", "Série", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtDocVenda, "DocVenda", "Documento", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtTipoVenda, "TipoVenda", "Tp.venda", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtDtEmitVenda, "DtEmitVenda", "Dt.Emissão", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtDtSaidaVenda, "DtSaidaVenda", "Dt.Saída", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtBloqVenda, "BloqVenda", "Bloqueio", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "V. Liq.", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtStatusVenda, "StatusVenda", "Status", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtStatusNFe, "StatusNFe", "Status NFe", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtChaveNFeCTe, "ChaveNFeCTe", "Chave NFe", ListaCampos.DB_SI, false ) );
		// Only sales matching every condition can be loaded: TIPOVENDA 'V', STATUSNFE 'N',
		// CODDOCFISC '65', and emission on or after the cutoff. A code outside this set loads
		// nothing.
		lcVenda.setWhereAdic( " TIPOVENDA='V' AND STATUSNFE='N' AND CODDOCFISC='65' AND DTEMITVENDA >= '" + dataMinStr + "'" );
		lcVenda.montaSql( false, "VENDA", "VD" );
		lcVenda.setReadOnly( true );
		// The two callbacks this registration invokes have empty bodies at the end of the class.
		lcVenda.addCarregaListener( this );
		// Binds the sale code to lcVenda as a foreign key, so entering a code pulls that sale's
		// columns into the fields registered above.
		txtCodVenda.setTabelaExterna( lcVenda );
		txtCodVenda.setFK( true );
		txtCodVenda.setNomeCampo( "CodVenda" );

		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_PK, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", ListaCampos.DB_SI, false ) );
		txtNomeCli.setSize( 197, 20 );
		lcCli.add( new GuardaCampo( txtCNPJCli, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false ) );
		txtCNPJCli.setSize( 120, 20 );
		lcCli.add( new GuardaCampo( txtInscCli, "InscCli", "Insc.Estadual", ListaCampos.DB_SI, false ) );
		txtInscCli.setSize( 130, 20 );
		lcCli.add( new GuardaCampo( txtCPFCli, "CpfCli", "CPF", ListaCampos.DB_SI, false ) );
		txtCPFCli.setSize( 100, 20 );
		lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Endereço", ListaCampos.DB_SI, false ) );
		txtEndCli.setSize( 320, 20 );
		lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Número", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Telefone", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli", "DDD", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli", "Fax", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCidCli, "CidCli", "Cidade", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtEstCli, "UfCli", "UF", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtContCli, "ContCli", "Contato", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtEmailCli, "EmailCli", "Email", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtTpInscCli, "TpInscCli", "Tp.Insc.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCodClasCli, "CodClasCli", "Clas.cli.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtSiglaUF, "SiglaUF", "Sigla UF.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtPessoaCli, "PessoaCli", "Pessoa", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtAtivoCli, "AtivoCli", "Ativo", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtNegatCli, "NegatCli", "Negativado", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtSitContrib, "SitContrib", "Sit.Contrib.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtNaoContrib, "NaoContrib", "Não Contrib.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtConsumFinal, "ConsumFinal", "Consum.Final", ListaCampos.DB_SI, false ) );
		// NEGATCLI IS NULL is tested explicitly because a NULL column would fail the equality test
		// and drop clients without a value.
		lcCli.setWhereAdic( "ATIVOCLI='S' AND ( NEGATCLI IS NULL OR NEGATCLI = 'N' ) " );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setFK( true );
		txtCodCli.setNomeCampo( "CodCli" );
	
		lcTipoMov.add( new GuardaCampo( txtCodTipoMovTMS, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcTipoMov.add( new GuardaCampo( txtDescTipoMovTMS, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
		lcTipoMov.add( new GuardaCampo( txtSerieTMS, "Serie", "Série", ListaCampos.DB_SI, false ) );
		lcTipoMov.add( new GuardaCampo( txtCodDocFiscTMS, "CodDocFisc", "Cód.Doc.Fisc.", ListaCampos.DB_SI, false ) );
		// Restricts the movement-type lookup to types whose TIPOMOV is 'SU'.
		lcTipoMov.setWhereAdic( " TIPOMOV IN ('SU') " );
		lcTipoMov.montaSql( false, "TIPOMOV", "EQ" );
		lcTipoMov.setQueryCommit( false );
		lcTipoMov.setReadOnly( true );
		txtCodTipoMovTMS.setTabelaExterna( lcTipoMov );
		txtCodTipoMovTMS.setFK( true );
		txtCodTipoMovTMS.setNomeCampo( "CodTipoMov" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		pnRodape.setPreferredSize( new Dimension( 350, 30 ) );

		// Only the exit button sits in the footer; the generate button is placed inside the main
		// panel.
		pnRodape.add( btSair, BorderLayout.EAST );
		
		// adic takes x, y, width and height. Labels sit at y 0, 40, 80 and 120, with their fields
		// 20 pixels below on each row.
		pinDocto.adic( new JLabelPad( "Cód.Venda" ),7, 0, 100, 20 );
		pinDocto.adic( txtCodVenda, 7, 20, 100, 20 );
		pinDocto.adic( new JLabelPad( "Cód.Tp.Mov." ),110, 0, 70, 20 );
		pinDocto.adic( txtCodTipoMov, 110, 20, 70, 20 );
		pinDocto.adic( new JLabelPad( "Cód.Doc.Fisc." ),183, 0, 80, 20 );
		pinDocto.adic( txtCodDocFisc, 183, 20, 80, 20 );
		pinDocto.adic( new JLabelPad( "Série" )	,266, 0, 50, 20 );
		pinDocto.adic( txtSerie, 266, 20, 50, 20 );
		pinDocto.adic( new JLabelPad( "Nº Documento" ),319, 0, 80, 20 );
		pinDocto.adic( txtDocVenda, 319, 20, 80, 20 );
		pinDocto.adic( new JLabelPad( "Dt.Emissão" ),402, 0, 80, 20 );
		pinDocto.adic( txtDtEmitVenda, 402, 20, 80, 20 );
		
		pinDocto.adic( new JLabelPad( "Cód.Tp.Mov." ),7, 40, 70, 20 );
		pinDocto.adic( txtCodTipoMovTMS, 7, 60, 70, 20 );
		pinDocto.adic( new JLabelPad( "Descrição Tipo de movimento para Substituição" ),80, 40, 300, 20 );
		pinDocto.adic( txtDescTipoMovTMS, 80, 60, 300, 20 );
		
		pinDocto.adic( new JLabelPad("Cód.Cliente" ), 7, 80, 100, 20 );
		pinDocto.adic( txtCodCli, 7, 100, 100, 20 );
		pinDocto.adic( new JLabelPad( "Razão Social/Nome do Cliente" ), 110, 80, 372, 20 );
		pinDocto.adic( txtRazCli, 110, 100, 372, 20 );		
		
		pinDocto.adic( new JLabelPad("Cód.Venda Dest." ), 7, 120, 100, 20 );
		pinDocto.adic( txtCodVendaDest, 7, 140, 100, 20 );
		
		pinDocto.adic( btExecutar, 7, 180, 120, 30 );
		
		c.add( pnRodape, BorderLayout.SOUTH );
		c.add( pinDocto, BorderLayout.CENTER );

		btExecutar.addActionListener( this );
		btSair.addActionListener( this );
	}

	/**
	 * Routes the two buttons: one generates the replacement sale, the other closes the window.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btExecutar ) {
			gerarNFe();
		}
		else if ( evt.getSource() == btSair ) {
			dispose();
		}
	}
	
	/**
	 * Runs the substitution in a fixed order. The new sale must exist first, because setting its
	 * client, writing its note and linking it all need the code that sincronizaVenda returns. Each
	 * step is a separate FuncoesVendas call on the shared connection.
	 */
	public void gerarNFe() {
		
		final int codVendaOrigem = txtCodVenda.getVlrInteger();
		
		// A zero code means no source sale was loaded; the method stops before touching the
		// database.
		if( codVendaOrigem == 0 ) {
			Funcoes.mensagemInforma( this, "Selecione uma NFCe válida." );
			return;
		}

		// Declining the confirmation leaves the database untouched.
		if( Funcoes.mensagemConfirma( this, "Deseja gerar uma NFe em substituição a essa NFCe?" ) == JOptionPane.NO_OPTION ) {
			return;
		}
		
		// Copies the source sale into a new one on the same connection, which is passed as both
		// source and target. The movement type, fiscal document code and series come from the
		// substitution lookup fields, so these reflect whatever that lookup last loaded.
		final int codVendaDestino = FuncoesVendas.sincronizaVenda( con, con, "V", codVendaOrigem, true, true, txtCodTipoMovTMS.getVlrInteger(), txtCodDocFiscTMS.getVlrString(), txtSerieTMS.getVlrString() );
		
		txtCodVendaDestino.setVlrInteger( codVendaDestino );
		
		// Overrides the client of the new sale with the one chosen in the client lookup.
		FuncoesVendas.setCodCliente( con, codVendaDestino, txtCodCli.getVlrInteger() );
		
		// The series is trimmed before strZero with width 3, removing padding the 6-wide field may
		// carry; the document number and access key come straight from the loaded source sale.
		String infCompl = String.format( "NFE EM SUBSTITUICAO A NFCE SERIE: %s E NUMERO DO DOCUMENTO %s E CHAVE DE ACESSO Nº %s",  
				Funcoes.strZero( txtSerie.getVlrString().trim(), 3 ),
				txtDocVenda.getVlrString(), 
				txtChaveNFeCTe.getVlrString() );

		// When Aplicativo.simples is set, the note passes through MsgSimplesNacional.garante with
		// a newline separator before it is saved.
		if( Aplicativo.simples ) {
			infCompl = MsgSimplesNacional.garante( infCompl, "\n" );
		}

		// ajustaCampo receives the value as an SQL literal, so single quotes inside the note are
		// doubled; a note containing A'B is sent as 'A''B'.
		FuncoesVendas.ajustaCampo( con, "VDVENDA", "CODVENDA", codVendaDestino, "INFCOMPLINTCONTRIB", "'" + infCompl.replace( "'", "''" ) + "'" );

		// Records the source sale as the reference of the new one.
		FuncoesVendas.inserirVendaReferencia( con, codVendaDestino, codVendaOrigem );

		txtCodVendaDest.setVlrInteger( codVendaDestino  );
		
		// JOptionPane.OK_OPTION and YES_OPTION share the value 0, so answering Yes opens the sale
		// screen.
		if( Funcoes.mensagemConfirma( null, "NFe em substituição gerada com sucesso!\nCódigo da Venda: " + txtCodVendaDest.getVlrInteger().intValue() + "\nDeseja carregar na tela de Venda?" ) == JOptionPane.OK_OPTION ) {
			// The screen is registered with the main window through criatela before exec loads the
			// new sale into it.
			EVendaNFeNFCe tela = new EVendaNFeNFCe();
			fPrim.criatela( "Vendas", tela, con );
			tela.exec( txtCodVendaDest.getVlrInteger().intValue() );
		}
	}

	/**
	 * Reads the company's SGPREFERE12 row for the master filial of that table and presets the
	 * substitution movement type from CODTIPOMOV4. carregaDados then fills its description, series
	 * and fiscal document code.
	 */
	private void getPrefere() {

		try {			
			
			StringBuilder sSql = new StringBuilder();

			sSql.delete( 0, sSql.length() );
						
			sSql.append( "SELECT P12.CODTIPOMOV4, TM.SERIE " );
			sSql.append( "FROM SGPREFERE12 P12 " );
			// LEFT JOIN keeps the preference row even when the referenced movement type does not
			// exist.
			sSql.append( "LEFT JOIN EQTIPOMOV TM ON TM.CODEMP = P12.CODEMPTM4 " ); 
			sSql.append( "AND TM.CODFILIAL = P12.CODFILIALTM4 "); 
			sSql.append( "AND TM.CODTIPOMOV = P12.CODTIPOMOV4 " );
			sSql.append( "WHERE P12.CODEMP = ? AND P12.CODFILIAL = ? " );

			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE12" ) );
		
					
			ResultSet rs = ps.executeQuery();
			// Only the first row is used; when there is none, the movement-type field keeps its
			// current value.
			if ( rs.next() ) {
				txtCodTipoMovTMS.setVlrString( rs.getString("CODTIPOMOV4") );
				lcTipoMov.carregaDados();
			}

		} catch ( Exception err ) {
			// Errors are reported to the user and printed, not rethrown, so the window remains
			// usable with the field unchanged.
			Funcoes.mensagemErro( this, "Erro ao buscar Preferências!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
	}	
	
	/**
	 * Each lookup list needs the connection before it can load data, so all three receive it along
	 * with the window itself.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcVenda.setConexao( cn );
		lcCli.setConexao( cn );
		lcTipoMov.setConexao( cn );
	}

	public void beforeCarrega( CarregaEvent cevt ) {}

	public void afterCarrega( CarregaEvent cevt ) {
		
	}
}
