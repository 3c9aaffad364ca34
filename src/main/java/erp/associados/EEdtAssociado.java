/*
 * Builds a Swing screen for bulk maintenance of associate records kept in the VDCLIENTE table.
 * carregaGridManut turns the search fields, check boxes and radio group into a filtered SELECT and
 * fills a 38-column grid. Column 0 of the grid is a selection flag and column 2 holds the record
 * code that every write path uses as its key. Users edit cells directly, or use atualizarDados to
 * copy new country, UF, municipality and type values into the checked rows of the grid only.
 * salvar then writes each checked row back with one UPDATE and reloads the grid, and excluir and
 * excluirTodos delete by code and also reload. Loading, bulk update and saving all address cells
 * by the same fixed column indexes, so a column added or moved must be changed in each of them.
 */
package erp.associados;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.RadioGroupEvent;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Behaviour is driven by action events from the buttons and by mouse clicks on the grid; the
 * change, key, load and radio-group callbacks have empty bodies.
 */
public class EEdtAssociado extends EFilho implements ActionListener, CarregaListener, ChangeListener, FocusListener, KeyListener, RadioGroupListener {

	private static final long serialVersionUID = 1L;
	
	private int casasDec = Aplicativo.casasDec;
	
	private int casasDecFin = Aplicativo.casasDecFin;

	/**
	 * Holds a single tab, "Manutenção", which contains the search panel and the grid.
	 */
	private JTabbedPanePad tpn = new JTabbedPanePad();
	
	/**
	 * Editable grid whose 38 columns are fixed in the constructor; every method below reads and
	 * writes cells by column index into this layout.
	 */
	private Tabela tabManut = new Tabela();

	private JScrollPane spnManut = new JScrollPane( tabManut );
	
	/**
	 * Puts the grid in the centre with the edit, new and delete buttons in a strip to its east.
	 */
	private JPanelPad pnTabManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	
	private JPanelPad pinBotoesManut = new JPanelPad( 40, 130 );
	
	/**
	 * Top panel holding the search fields, the "Atualizar com" fields, the status filters and the
	 * column of action buttons.
	 */
	private JPanelPad pinManut = new JPanelPad( 500, 200 );
	
	private JPanelPad pnManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	
	/**
	 * Search filter; when filled it is bound as a prefix pattern (value plus "%") against RAZCLI.
	 */
	private JTextFieldPad txtRazCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 100, 0 );
	
	/**
	 * Search filter bound as a prefix pattern against CIDCLI.
	 */
	private JTextFieldPad txtCidCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	
	/**
	 * New country code for the bulk update; atualizarDados copies it into column 31 of checked
	 * rows.
	 */
	private JTextFieldPad txtCodPais = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldFK txtNomePais = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * New state code for the bulk update, written to column 32; it is also the key of the UF
	 * lookup.
	 */
	private JTextFieldPad txtSiglaUF = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	
	private JTextFieldFK txtNomeUF = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Type code used only as a search filter (CODTIPOCLI=?).
	 */
	private JTextFieldPad txtCodTipoCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldFK txtDescTipoCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	
	/**
	 * Type code applied by atualizarDados to column 10 of checked rows, kept apart from the search
	 * field txtCodTipoCli so filtering and updating can use different values.
	 */
	private JTextFieldPad txtCodTipoCliAtual = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldFK txtDescTipoCliAtual = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	
	/**
	 * New municipality code, a five-character string, copied into column 33 by atualizarDados.
	 */
	private JTextFieldPad txtCodMunic = new JTextFieldPad( JTextFieldPad.TP_STRING, 5, 0 );

	private JTextFieldFK txtNomeMunic = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );
	
	/**
	 * Classification code used only as a search filter (CODCLASCLI=?).
	 */
	private JTextFieldPad txtCodClasCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldFK txtDescClasCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	
	/**
	 * Year that sets the due-date window of the receivable status subquery; the year text is
	 * joined with "-01-01" and "-12-31" to form the range.
	 */
	private JTextFieldPad txtAnoAnalise = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	
	private JTextFieldPad txtAnoAtual = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	
	/**
	 * When checked, restricts the load to ATIVOCLI='S'.
	 */
	private JCheckBoxPad cbSoAtivos = new JCheckBoxPad( "Somente ativos", "S", "N" );
	
	/**
	 * When checked, restricts the load to rows whose ATIVOCLI is NULL or 'N'. If both boxes are
	 * checked both conditions are appended and no row can satisfy them.
	 */
	private JCheckBoxPad cbSoInativos = new JCheckBoxPad( "Somente inativos", "S", "N" );
	
	/**
	 * Start of the registration period on DTINS; carregaGridManut refuses to run when only one of
	 * the two period dates is filled.
	 */
	private JTextFieldPad txtDatainiCad = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
	private JTextFieldPad txtDatafimCad = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
	/**
	 * Status filter with values R, P and A; created in the constructor and defaulted to A, which
	 * adds no status condition.
	 */
	private JRadioGroup<String, String> rgTipoRel = null;
	
	private JButton btEditManut = new JButton( Icone.novo( "btEditar.gif" ) );

	private JButton btSalvar = new JButton( Icone.novo( "btSalvar.gif" ) );
	
	private JButton btNovoManut = new JButton( Icone.novo( "btNovo.gif" ) );
	
	private JButton btExcluirManut = new JButton( Icone.novo( "btExcluir.gif" ) );

	private JButton btImprimir = new JButton( Icone.novo( "btImprimeOrc.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private JButton btCarregaGridManut = new JButton( Icone.novo( "btExecuta.gif" ) );
	
	private JButton btSelTodos = new JButton( Icone.novo( "btTudo.gif" ) );
	
	private JButton btAtualizarDados = new JButton( Icone.novo( "btCQ.gif" ) );

	private JButton btExcel = new JButton( Icone.novo( "btExcel1.png" ) );
	
	private JButton btExcluirTodos = new JButton( Icone.novo( "btExcluir.gif" ) );

	/**
	 * Icon shown in column 1 for rows whose status is not 'RP'.
	 */
	private ImageIcon imgVencido = Icone.novo( "clVencido.gif" );
	
	/**
	 * Icon shown in column 1 for rows whose status is 'RP'.
	 */
	private ImageIcon imgPago = Icone.novo( "clPago.gif" );
	
	private ImageIcon imgPagoParcial = Icone.novo( "clPagoParcial.gif" );
	
	private ImageIcon imgNaoVencido = Icone.novo( "clNaoVencido.gif" );
	
	/**
	 * Holds the icon picked for the row currently being loaded; it is reassigned on every row of
	 * the load loop.
	 */
	private ImageIcon imgColuna = null;
	
	private JLabelPad lbPesquisar = new JLabelPad();
	
	private JLabelPad lbAtualizar = new JLabelPad();
	
	/**
	 * Passed to carregaGridManut on every reload; the load button sets it to true before loading.
	 */
	private boolean bBuscaAtual = true;

	/**
	 * Set to true whenever rows are marked by a click, by selecting all or by a bulk update.
	 */
	private boolean bSelecionados = false;
	
	/**
	 * Read-only lookup on TIPOCLI that fills the description next to the type filter field.
	 */
	private ListaCampos lcTipoCli = new ListaCampos( this, "TI" );
	
	/**
	 * A second lookup on the same TIPOCLI table, bound to the new-value type field, so the two
	 * type fields each show their own description.
	 */
	private ListaCampos lcTipoCliAtual = new ListaCampos( this, "TI" );

	/**
	 * Read-only lookup on CLASCLI that fills the description next to the classification filter.
	 */
	private ListaCampos lcClasCli = new ListaCampos( this, "CC" );
	
	private ListaCampos lcUF = new ListaCampos( this );

	private ListaCampos lcMunic = new ListaCampos( this );
	
	/**
	 * Country lookup built with an empty second argument, unlike the two-letter arguments of the
	 * type and classification lookups.
	 */
	private ListaCampos lcPais = new ListaCampos( this, "" );
	
	/**
	 * Builds the frame: sizes it from the main window, wires the six lookups, lays out the search
	 * and update panels, defines the grid columns and registers listeners. The listeners are added
	 * last, so no handler can run against a half-built grid.
	 */
	public EEdtAssociado() {

		super( false );
		setTitulo( "Manutenção da Tabela de Associado" );
		// Worked size: a 1024 by 768 main window gives d = 1015 by 759 after the 9-pixel trims,
		// and the frame becomes 1004 by 634.
		Dimension d = Aplicativo.telaPrincipal.getSize();

		d.height -= 9;
		d.width -= 9;

		setAtribos( 0, 0, d.width - 11, d.height - 125 );

		// Each lookup pairs a code field (DB_PK) with a description field (DB_SI), builds its SQL
		// for the named table, is read-only and does not commit queries; the code field is then
		// registered as a foreign key pointing at the lookup.
		lcTipoCli.add( new GuardaCampo( txtCodTipoCli, "CodTipoCli", "Cód.Tp.assoc.", ListaCampos.DB_PK, true ) );
		lcTipoCli.add( new GuardaCampo( txtDescTipoCli,	"DescTipoCli", "Descrição do Tipo de associado", ListaCampos.DB_SI, false ) );
		lcTipoCli.montaSql( false, "TIPOCLI", "VD" );
		lcTipoCli.setReadOnly( true );
		lcTipoCli.setQueryCommit( false );
		txtCodTipoCli.setTabelaExterna( lcTipoCli );
		txtCodTipoCli.setFK( true );
		txtCodTipoCli.setNomeCampo( "CodTipoCli" );
		txtDescTipoCli.setSize( 350, 20 );
		
		lcTipoCliAtual.add( new GuardaCampo( txtCodTipoCliAtual, "CodTipoCli", "Cód.Tp.assoc.", ListaCampos.DB_PK, true ) );
		lcTipoCliAtual.add(	new GuardaCampo( txtDescTipoCliAtual, "DescTipoCli", "Descrição do Tipo de associado", ListaCampos.DB_SI, false ) );
		lcTipoCliAtual.montaSql( false, "TIPOCLI", "VD" );
		lcTipoCliAtual.setReadOnly( true );
		lcTipoCliAtual.setQueryCommit( false );
		txtCodTipoCliAtual.setTabelaExterna( lcTipoCliAtual );
		txtCodTipoCliAtual.setFK( true );
		txtCodTipoCliAtual.setNomeCampo( "CodTipoCli" );
		txtDescTipoCliAtual.setSize( 350, 20 );
		
		lcClasCli.add( new GuardaCampo( txtCodClasCli, "CodClasCli", "Cód.Cl.assoc.", ListaCampos.DB_PK, false ) );
		lcClasCli.add( new GuardaCampo( txtDescClasCli, "DescClasCli", "Descrição da Classificação do associado", ListaCampos.DB_SI, false ) );
		lcClasCli.montaSql( false, "CLASCLI", "VD" );
		lcClasCli.setReadOnly( true );
		lcClasCli.setQueryCommit( false );
		txtCodClasCli.setTabelaExterna( lcClasCli );
		txtCodClasCli.setFK( true );
		txtCodClasCli.setNomeCampo( "CodClasCli" );
		txtDescClasCli.setSize( 350, 20 );
		
		// Pais do associado

		lcPais.setUsaME( false );
		lcPais.add( new GuardaCampo( txtCodPais, "CodPais", "Cod.País", ListaCampos.DB_PK, true ) );
		lcPais.add( new GuardaCampo( txtNomePais, "NomePais", "Nome do País", ListaCampos.DB_SI, false ) );
		lcPais.montaSql( false, "PAIS", "SG" );
		lcPais.setQueryCommit( false );
		lcPais.setReadOnly( true );
		txtCodPais.setTabelaExterna( lcPais );
		txtCodPais.setNomeCampo( "CodPais" );
		txtCodPais.setFK( true );

		// municipio do associado

		lcMunic.setUsaME( false );
		lcMunic.add( new GuardaCampo( txtCodMunic, "CodMunic", "Cód.Munic.", ListaCampos.DB_PK, false ) );
		lcMunic.add( new GuardaCampo( txtNomeMunic, "NomeMunic", "Nome do Município", ListaCampos.DB_SI, false ) );
		// The municipality lookup takes the value for its SIGLAUF condition from txtSiglaUF, so
		// municipalities are looked up within the state typed in that field.
		lcMunic.setDinWhereAdic( "SIGLAUF = #S", txtSiglaUF );
		lcMunic.montaSql( false, "MUNICIPIO", "SG" );
		lcMunic.setQueryCommit( false );
		lcMunic.setReadOnly( true );
		txtCodMunic.setTabelaExterna( lcMunic );
		txtCodMunic.setNomeCampo( "CodMunic" );
		txtCodMunic.setFK( true );

		// UF do associado

		lcUF.setUsaME( false );
		lcUF.add( new GuardaCampo( txtSiglaUF, "SiglaUf", "Sigla", ListaCampos.DB_PK, true ) );
		lcUF.add( new GuardaCampo( txtNomeUF, "NomeUf", "Nome UF", ListaCampos.DB_SI, false ) );
		lcMunic.setDinWhereAdic( "CODPAIS = #S", txtCodPais );
		lcUF.montaSql( false, "UF", "SG" );
		lcUF.setQueryCommit( false );
		lcUF.setReadOnly( true );
		txtSiglaUF.setTabelaExterna( lcUF );
		txtSiglaUF.setNomeCampo( "SiglaUf" );
		txtSiglaUF.setFK( true );

		btCarregaGridManut.setToolTipText( "Carregar associados" );
		btSelTodos.setToolTipText( "Selecionar Todos" );
		btAtualizarDados.setToolTipText( "Atualizar itens selecionados com novos dados informados" );
		btSalvar.setToolTipText( "Salvar tabela" );
		btNovoManut.setToolTipText( "Novo" );
		btExcluirManut.setToolTipText( "Excluir Associado selecionado" );
		btSair.setToolTipText( "Sair" );
		btExcluirTodos.setToolTipText( "Excluir todos os Associados selecionados" );
		btExcel.setToolTipText( "Exporta para formato Excel" );

		// The footer pnRod from the parent screen goes south with only the exit button, and the
		// tab pane fills the rest.
		Container c = getContentPane();

		c.setLayout( new BorderLayout() );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( tpn, BorderLayout.CENTER );
		btSair.setPreferredSize( new Dimension( 90, 40 ) );

		pnRod.setBorder( BorderFactory.createEtchedBorder() );
		pnRod.setPreferredSize( new Dimension( 500, 42 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		btSair.addActionListener( this );

		// Manutenção

		tpn.addTab("Manutenção", pnManut );
		
		pnManut.add( pinManut, BorderLayout.NORTH );
		
		pnTabManut.add( pinBotoesManut, BorderLayout.EAST );
		pnTabManut.add( spnManut, BorderLayout.CENTER );
		
		pnManut.add( pnTabManut, BorderLayout.CENTER );
		
		// Column order here is the contract for carregaGridManut (setValor indexes 0 to 37),
		// salvar (reads 2 to 35) and atualizarDados (writes 10, 31, 32, 33). Headers "DDD" appear
		// three times, at indexes 24, 27 and 29, for phone, fax and mobile.
		tabManut.adicColuna( "Sel." );

		tabManut.adicColuna( "Sit." );
		tabManut.adicColuna( "Código" );
		tabManut.adicColuna( "Login" );
		tabManut.adicColuna( "Senha" );
		tabManut.adicColuna( "Primeiro nome" );
		tabManut.adicColuna( "Sobrenome" );
		tabManut.adicColuna( "Razão Social do Associado" );
		tabManut.adicColuna( "Nome do Associado" );
		tabManut.adicColuna( "Ativo" );
		tabManut.adicColuna( "Cód.Tp.assoc.");
		tabManut.adicColuna( "Cód.Cl.assoc." );
		tabManut.adicColuna( "Pessoa" );
		tabManut.adicColuna( "CNPJ" );
		tabManut.adicColuna( "Insc.Estadual" );
		tabManut.adicColuna( "CPF" );
		tabManut.adicColuna( "RG" );
		tabManut.adicColuna( "Org.exp." );
		tabManut.adicColuna( "Endereço" );
		tabManut.adicColuna( "Num." );
		tabManut.adicColuna( "CEP" );
		tabManut.adicColuna( "Bairro" );
		tabManut.adicColuna( "Complemento" );
		tabManut.adicColuna( "Cidade" );
		tabManut.adicColuna( "DDD" );
		tabManut.adicColuna( "Telefone" );
		tabManut.adicColuna( "Ramal" );
		tabManut.adicColuna( "DDD" );
		tabManut.adicColuna( "Fax" );
		tabManut.adicColuna( "DDD" );
		tabManut.adicColuna( "Celular" );
		tabManut.adicColuna( "Cód.País" );
		tabManut.adicColuna( "Sigla UF" );
		tabManut.adicColuna( "Cód.Munic." );
		tabManut.adicColuna( "Email");
		tabManut.adicColuna( "Dt.Nascto" );
		tabManut.adicColuna( "Dt.Cadastro" );
		tabManut.adicColuna("Status A" );

		// Widths are given per column index, from 0 to 37, in the same order as the headers.
		tabManut.setTamColuna( 35, 0 );
		tabManut.setTamColuna( 33, 1 );
		tabManut.setTamColuna( 60, 2 );
		tabManut.setTamColuna( 80, 3 );
		tabManut.setTamColuna( 100, 4 );
		tabManut.setTamColuna( 130, 5 );
		tabManut.setTamColuna( 240, 6 );
		tabManut.setTamColuna( 300, 7 );
		tabManut.setTamColuna( 300, 8 );
		tabManut.setTamColuna( 60, 9 );
		tabManut.setTamColuna( 95, 10 );
		tabManut.setTamColuna( 95, 11 );
		tabManut.setTamColuna( 60, 12 );
		tabManut.setTamColuna( 130, 13 );
		tabManut.setTamColuna( 130, 14 );
		tabManut.setTamColuna( 120, 15 );
		tabManut.setTamColuna( 100, 16 );
		tabManut.setTamColuna( 80, 17 );
		tabManut.setTamColuna( 300, 18 );
		tabManut.setTamColuna( 60, 19 );
		tabManut.setTamColuna( 80, 20 );
		tabManut.setTamColuna( 150, 21 );
		tabManut.setTamColuna( 200, 22 );
		tabManut.setTamColuna( 200, 23 );
		tabManut.setTamColuna( 60, 24 );
		tabManut.setTamColuna( 100, 25 );
		tabManut.setTamColuna( 80, 26 );		
		tabManut.setTamColuna( 60, 27 );
		tabManut.setTamColuna( 100, 28 );
		tabManut.setTamColuna( 60, 29 );
		tabManut.setTamColuna( 100, 30 );
		tabManut.setTamColuna( 80, 31 );
		tabManut.setTamColuna( 80, 32 );
		tabManut.setTamColuna( 80, 33 );
		tabManut.setTamColuna( 250, 34 );
		tabManut.setTamColuna( 90, 35 );
		tabManut.setTamColuna( 90, 36 );
		tabManut.setTamColuna( 60, 37 );
		
		// Only the selection flag (0) and the data columns 3 to 35 are editable; status icon (1),
		// code (2), registration date (36) and status text (37) are display-only, and salvar
		// writes none of them except using column 2 as the key.
		tabManut.setColunaEditavel( 0, true );
		tabManut.setColunaEditavel( 1, false );
		tabManut.setColunaEditavel( 2, false );
		tabManut.setColunaEditavel( 3, true );
		tabManut.setColunaEditavel( 4, true );
		tabManut.setColunaEditavel( 5, true );
		tabManut.setColunaEditavel( 6, true );
		tabManut.setColunaEditavel( 7, true );
		tabManut.setColunaEditavel( 8, true );
		tabManut.setColunaEditavel( 9, true );
		tabManut.setColunaEditavel( 10, true );
		tabManut.setColunaEditavel( 11, true );
		tabManut.setColunaEditavel( 12, true );
		tabManut.setColunaEditavel( 13, true );
		tabManut.setColunaEditavel( 14, true );
		tabManut.setColunaEditavel( 15, true );
		tabManut.setColunaEditavel( 16, true );
		tabManut.setColunaEditavel( 17, true );
		tabManut.setColunaEditavel( 18, true );
		tabManut.setColunaEditavel( 19, true );
		tabManut.setColunaEditavel( 20, true );
		tabManut.setColunaEditavel( 21, true );
		tabManut.setColunaEditavel( 22, true );
		tabManut.setColunaEditavel( 23, true );
		tabManut.setColunaEditavel( 24, true );
		tabManut.setColunaEditavel( 25, true );
		tabManut.setColunaEditavel( 26, true );
		tabManut.setColunaEditavel( 27, true );
		tabManut.setColunaEditavel( 28, true );
		tabManut.setColunaEditavel( 29, true );
		tabManut.setColunaEditavel( 30, true );
		tabManut.setColunaEditavel( 31, true );
		tabManut.setColunaEditavel( 32, true );
		tabManut.setColunaEditavel( 33, true );
		tabManut.setColunaEditavel( 34, true );
		tabManut.setColunaEditavel( 35, true );
		tabManut.setColunaEditavel( 36, false );
		tabManut.setColunaEditavel( 37, false );
		
		
		// Left group box: search filters by name, type, classification, city and registration
		// period.
		lbPesquisar.setBorder( BorderFactory.createTitledBorder( "Pesquisar por:" ) );
		pinManut.adic( lbPesquisar, 2, 1, 540, 193 );
		pinManut.adic( new JLabelPad( "Razão Social do Associado" ), 12, 20, 300, 20 );
		pinManut.adic( txtRazCli, 12, 40, 300, 20 );
		pinManut.adic( new JLabelPad( "Cód.Tp.assoc." ), 12, 60, 90, 20 );
		pinManut.adic( txtCodTipoCli, 12, 80, 90, 20 );
		pinManut.adic( new JLabelPad( "Desc.Tipo de associado" ), 105, 60, 207, 20 );
		pinManut.adic( txtDescTipoCli, 105, 80, 207, 20 );
		txtCodTipoCli.setRequerido( false );
		pinManut.adic( new JLabelPad( "Cód.Cl.assoc." ), 12, 100, 90, 20 );
		pinManut.adic( txtCodClasCli, 12, 120, 90, 20 );
		pinManut.adic( new JLabelPad( "Desc.Classificação do associado" ), 105, 100, 207, 20 );
		pinManut.adic( txtDescClasCli, 105, 120, 207, 20 );
		pinManut.adic( new JLabelPad( "Cidade" ), 12, 140, 90, 20 );
		pinManut.adic( txtCidCli, 12, 160, 90, 20 );
		pinManut.adic( new JLabelPad( "Período de cadastro" ), 315, 20, 250, 20 );
		pinManut.adic( txtDatainiCad, 315, 40, 97, 20 );
		pinManut.adic( new JLabelPad( "até", SwingConstants.CENTER ), 410, 40, 30, 20 );
		pinManut.adic( txtDatafimCad, 437, 40, 97, 20 );
		
		// Right group box: the "new value" fields that atualizarDados copies into checked rows.
		lbAtualizar.setBorder( BorderFactory.createTitledBorder( "Atualizar com:" ));
		pinManut.adic( lbAtualizar, 540, 1, 495, 193);
		pinManut.adic( new JLabelPad( "Novo Cód.País" ), 550, 20, 100, 20 );
		pinManut.adic( txtCodPais, 550, 40, 100, 20 );
		pinManut.adic( new JLabelPad( "Nome do País" ), 653, 20, 150, 20 );
		pinManut.adic( txtNomePais, 653, 40, 150, 20 );
		txtCodPais.setRequerido( false );
		pinManut.adic( new JLabelPad( "Nova Sigla UF" ), 550, 60, 100, 20 );
		pinManut.adic( txtSiglaUF, 550, 80, 100, 20 );
		pinManut.adic( new JLabelPad( "Nome UF" ), 653, 60, 150, 20 );
		pinManut.adic( txtNomeUF, 653, 80, 150, 20 );
		pinManut.adic( new JLabelPad( "Novo Cód.Munic." ), 550, 100, 100, 20 );
		pinManut.adic( txtCodMunic, 550, 120, 100, 20 );
		pinManut.adic( new JLabelPad( "Nome do Município" ), 653, 100, 150, 20 );
		pinManut.adic( txtNomeMunic, 653, 120, 150, 20 );
		pinManut.adic( new JLabelPad( "Cód.Tp.assoc." ), 550, 140, 100, 20 );
		pinManut.adic( txtCodTipoCliAtual, 550, 160, 100, 20 );
		pinManut.adic( new JLabelPad( "Desc.Tipo de associado" ), 653, 140, 150, 20 );
		pinManut.adic( txtDescTipoCliAtual, 653, 160, 150, 20 );
		txtCodTipoCliAtual.setRequerido( false );
		txtSiglaUF.setRequerido( false );
		
		pinManut.adic( cbSoAtivos, 1039 , 10, 160, 20 );
		pinManut.adic( cbSoInativos, 1039 , 30, 160, 20 );
		
		// Labels and values are paired by position: Regulares maps to R, Pendentes to P and Ambos
		// to A.
		Vector<String> vVals0 = new Vector<String>();
		Vector<String> vLabs0 = new Vector<String>();
		vLabs0.addElement( "Regulares" );
		vLabs0.addElement( "Pendentes" );
		vLabs0.addElement( "Ambos" );
		vVals0.addElement( "R" );
		vVals0.addElement( "P" );
		vVals0.addElement( "A" );
		
		// Three rows in one column; the listener is registered, but valorAlterado has an empty
		// body, so a change only takes effect at the next load.
		rgTipoRel = new JRadioGroup<String, String>( 3, 1, vLabs0, vVals0 );
		rgTipoRel.addRadioGroupListener( this );
		rgTipoRel.setVlrString( "A" );
		pinManut.adic( rgTipoRel, 1039, 60, 150, 70 );
		
		pinManut.adic( new JLabelPad( "Ano de análise" ), 1039, 140, 100, 20 );
		pinManut.adic( txtAnoAnalise, 1039, 160, 100, 20 );
		// With "2025" the status subquery looks at receivable items due from 2025-01-01 to
		// 2025-12-31.
		txtAnoAnalise.setVlrString( "2025" );
		txtAnoAtual.setVlrString( "2025" );
		
		// Action buttons stacked 30 pixels apart at x=1200: load, select all, bulk update, save,
		// delete checked, Excel export.
		pinManut.adic( btCarregaGridManut, 1200, 0, 30, 30 );
		pinManut.adic( btSelTodos, 1200, 30, 30, 30 );
		pinManut.adic( btAtualizarDados, 1200, 60, 30, 30 );
		pinManut.adic( btSalvar, 1200, 90, 30, 30 );
		pinManut.adic( btExcluirTodos, 1200, 120, 30, 30 );
		pinManut.adic( btExcel, 1200, 150, 30, 30 );

		pinBotoesManut.adic( btEditManut, 3, 3, 30, 30 );
		pinBotoesManut.adic( btNovoManut, 3, 3, 30, 30 );
		pinBotoesManut.adic( btExcluirManut, 3, 33, 30, 30 );

		btCarregaGridManut.addActionListener( this );
		btSelTodos.addActionListener( this);
		btAtualizarDados.addActionListener( this );
		btSalvar.addActionListener( this );
		btEditManut.addActionListener( this );
		btNovoManut.addActionListener( this );
		btExcluirManut.addActionListener( this );
		btImprimir.addActionListener( this );
		btExcluirTodos.addActionListener( this );
		btExcel.addActionListener( this );

		tpn.addChangeListener( this );
		
		// Clique na tabela marca a linha como selecionada
		tabManut.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				// A double click checks the row under the selection regardless of which column was
				// clicked.
				if ( ( mevt.getSource() == tabManut ) && ( mevt.getClickCount() == 2 ) ) {
					tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 0 );
					bSelecionados = true;
				}
				else if ( ( mevt.getSource() == tabManut )
						&& ( mevt.getClickCount() == 1 )
						&& ( tabManut.getSelectedColumn() != 1 ) ) {
					tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 0 );
					bSelecionados = true;
				}
			}
			public void mousePressed( MouseEvent mevt ) {}
			public void mouseReleased( MouseEvent mevt ) {}
			public void mouseEntered( MouseEvent mevt ) {}
			public void mouseExited( MouseEvent mevt ) {}
		} );
	}

	/**
	 * Reloads the grid from VDCLIENTE using the current filters; editar, salvar, excluir and
	 * excluirTodos all call it to refresh after their changes. On a SQLException the error is
	 * shown and the grid stays as cleared by limpa, possibly partly filled.
	 */
	private void carregaGridManut( boolean bAplicFiltros ) {
		
		// The period filter needs both dates: with only one filled, an error is shown, focus moves
		// to the empty date and nothing is queried, so the grid keeps its previous contents.
		if ( ( ! txtDatainiCad.getVlrString().trim().equals( "" ) )
				&& ( txtDatafimCad.getVlrString().trim().equals( "" ) ) ) {
			Funcoes.mensagemErro( this, "Data final do Período de cadastro não foi informada!" );
			txtDatafimCad.requestFocus();
			return;
		}
		if ( ( ! txtDatafimCad.getVlrString().trim().equals( "" ) )
				&& ( txtDatainiCad.getVlrString().trim().equals( "" ) ) ) {
			Funcoes.mensagemErro( this, "Data inicial do Período de cadastro não foi informada!" );
			txtDatainiCad.requestFocus();
			return;
		}
		
		PreparedStatement ps = null;

		ResultSet rs = null;
		
		StringBuilder sSQL = new StringBuilder();
		
		StringBuilder sWhereManut = new StringBuilder();

		StringBuilder sWhereStatus = new StringBuilder();
		
		Float fVlrCreditoFlex = 0f;
		Float fVlrCreditoBonif = 0f;
		Float fVlrCreditoRepass = 0f;
		Float fVlrCreditoBloq = 0f;
 
 		// Running bind index; the placeholders appear in the SQL as SELECT subquery, company and
 		// branch, then the filters in the order appended below, then the status filter, and the
 		// binding section must follow that same order.
 		int ind = 1;

		// Monta os filtros

 		if ( ! txtDatainiCad.getVlrString().trim().equals( "" ) ) {
 			sWhereManut.append( " AND DTINS BETWEEN ? AND ? " );
 		}

		if ( ! txtRazCli.getVlrString().trim().equals( "" ) ){
			sWhereManut.append( "AND RAZCLI LIKE ? " );
		}

		if ( ! txtCodTipoCli.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND CODTIPOCLI=? " );
		}

		if ( ! txtCodClasCli.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND CODCLASCLI=? " );
		}

		if ( ! txtCidCli.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND CIDCLI LIKE ? " );
		}
		
		// Check-box values are "S" when checked and "N" otherwise, as given in their constructors.
		if ( "S".equals(  cbSoAtivos.getVlrString() )  ) {
			sWhereManut.append( "AND ATIVOCLI='S' " );
		}
		
		if ( "S".equals( cbSoInativos.getVlrString() )  ) {
			sWhereManut.append( "AND ( ATIVOCLI IS NULL OR ATIVOCLI='N' ) " );
		}
		
		// Regulares: keeps only associates that have at least one receivable item with status 'RP'
		// due within the analysis year, because the subquery then returns 'RP' instead of the 'NE'
		// default.
		if ( "R".equals( rgTipoRel.getVlrString() ) ) {
			sWhereManut.append( "AND COALESCE( ( " );
			sWhereManut.append( "SELECT FIRST 1 ITR.STATUSITREC " );
			sWhereManut.append( "FROM FNITRECEBER ITR, FNRECEBER R " );
			sWhereManut.append( "WHERE " );
			sWhereManut.append( "ITR.CODREC=R.CODREC AND ITR.CODFILIAL=R.CODFILIAL AND ITR.CODEMP=R.CODEMP AND " );
			sWhereManut.append( "R.CODCLI=C.CODCLI AND R.CODFILIALCL=C.CODFILIAL AND R.CODEMPCL=C.CODEMP AND " );
			sWhereManut.append( "ITR.STATUSITREC='RP' AND ITR.DTVENCITREC " );
			sWhereManut.append( "BETWEEN ? " );
			sWhereManut.append( "AND ? ), 'NE' ) = 'RP' " );
		}
		
		// Pendentes: keeps associates whose coalesced status is 'R1' or 'NE'; as the subquery only
		// selects 'RP' items, a match here means no such item was found in the year.
		if ( "P".equals( rgTipoRel.getVlrString() ) ) {
			sWhereManut.append( "AND COALESCE( ( " );
			sWhereManut.append( "SELECT FIRST 1 ITR.STATUSITREC " );
			sWhereManut.append( "FROM FNITRECEBER ITR, FNRECEBER R " );
			sWhereManut.append( "WHERE " );
			sWhereManut.append( "ITR.CODREC=R.CODREC AND ITR.CODFILIAL=R.CODFILIAL AND ITR.CODEMP=R.CODEMP AND " );
			sWhereManut.append( "R.CODCLI=C.CODCLI AND R.CODFILIALCL=C.CODFILIAL AND R.CODEMPCL=C.CODEMP AND " );
			sWhereManut.append( "ITR.STATUSITREC='RP' AND ITR.DTVENCITREC " );
			sWhereManut.append( "BETWEEN ? " );
			sWhereManut.append( "AND ? ), 'NE' ) IN ( 'R1', 'NE' ) " );
		}

			
		try {

			// The grid is cleared before querying so the row index i of the load loop starts at 0
			// and matches the new rows.
			tabManut.limpa();

			sSQL.append( "SELECT C.CODCLI, C.RAZCLI, C.NOMECLI, C.CODTIPOCLI, C.CODCLASCLI, C.PESSOACLI, C.ATIVOCLI, " );
			sSQL.append( "C.CNPJCLI, C.INSCCLI, C.CPFCLI, C.RGCLI, C.SSPCLI, C.ENDCLI, C.NUMCLI, C.BAIRCLI, C.CEPCLI, " );
			sSQL.append( "C.COMPLCLI, C.CIDCLI, C.DDDCLI, C.FONECLI, C.RAMALCLI, C.DDDFAXCLI, C.FAXCLI, C.DDDCELCLI, C.CELCLI, " );
			sSQL.append( "C.CODPAIS, C.SIGLAUF, C.CODMUNIC, C.USERNAME, C.SENHA, C.PRIMEIRONOME, C.SOBRENOME, C.EMAILCLI, C.DTNASC, C.DTINS, " );
			// Same status subquery as the filters: the first item with STATUSITREC='RP' due in the
			// analysis year, or 'NE' when there is none, returned as column STATUSITREC.
			sSQL.append( "COALESCE( ( SELECT FIRST 1 ITR.STATUSITREC FROM FNITRECEBER ITR, FNRECEBER R WHERE " );
			sSQL.append( "ITR.CODREC=R.CODREC AND ITR.CODFILIAL=R.CODFILIAL AND ITR.CODEMP=R.CODEMP AND " );
			sSQL.append( "R.CODCLI=C.CODCLI AND R.CODFILIALCL=C.CODFILIAL AND R.CODEMPCL=C.CODEMP AND " );
			sSQL.append( "ITR.STATUSITREC='RP' AND ITR.DTVENCITREC " );
			sSQL.append( "BETWEEN ? " );
			sSQL.append( "AND ? ), 'NE' ) STATUSITREC " );
			sSQL.append( "FROM VDCLIENTE C " );
			sSQL.append( "WHERE " );
			// Rows are limited to the current company and the master branch of VDCLIENTE; the same
			// pair is used in the UPDATE and DELETE statements.
			sSQL.append( "C.CODEMP=? AND C.CODFILIAL=? " );
			sSQL.append( sWhereManut.toString() );
			sSQL.append( "ORDER BY C.RAZCLI " );
			
			ps = con.prepareStatement( sSQL.toString() );
			
			// Worked order with year 2025, a period, a name and status R: 1 and 2 get 2025-01-01
			// and 2025-12-31, 3 the company, 4 the branch, 5 and 6 the period dates, 7 the name
			// pattern, 8 and 9 the year range again for the filter subquery.
			ps.setString( ind++, txtAnoAnalise.getVlrString().trim() + "-01-01" );
			ps.setString( ind++, txtAnoAnalise.getVlrString().trim() + "-12-31" );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			
			if ( ! txtDatainiCad.getVlrString().trim().equals( "" ) ){
				ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatainiCad.getVlrDate() ) );
				ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafimCad.getVlrDate() ) );
			}

			if ( ! txtRazCli.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtRazCli.getVlrString().trim() + "%" );
			}

			if ( ! txtCodTipoCli.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCodTipoCli.getVlrString().trim() );
			}

			if ( ! txtCodClasCli.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCodClasCli.getVlrString().trim() );
			}

			if ( ! txtCidCli.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCidCli.getVlrString().trim() + "%" );
			}

			// The status filters add two more placeholders at the end of the WHERE clause, so the
			// year range is bound a second time here.
			if ( "R".equals( rgTipoRel.getVlrString() ) || "P".equals( rgTipoRel.getVlrString() ) ) {
				ps.setString( ind++, txtAnoAnalise.getVlrString().trim() + "-01-01" );
				ps.setString( ind++, txtAnoAnalise.getVlrString().trim() + "-12-31" );
			}

			rs = ps.executeQuery();
		
			for ( int i = 0; rs.next(); i++ ) {
				
				// STATUSITREC cannot be NULL thanks to COALESCE, so the comparison is made
				// directly; 'RP' gets the paid icon and anything else the overdue icon.
				if ( rs.getString( "STATUSITREC" ).equals( "RP" ) ) {
					imgColuna = imgPago;
				}
				else {
					imgColuna = imgVencido;
				}
								
				tabManut.adicLinha();
				// Each new row starts unchecked; salvar and excluirTodos act only on rows whose
				// flag is later set to true.
				tabManut.setValor( new Boolean( false ), i, 0 );
				tabManut.setValor( imgColuna, i, 1 );
				// getInt returns 0 for a SQL NULL, so integer cells (code, type, classification,
				// country) show 0 instead of empty.
				tabManut.setValor( rs.getInt( "CODCLI" ), i, 2 );
				// String columns are trimmed, and NULL becomes "", which salvar turns back into
				// NULL for most columns.
				tabManut.setValor( rs.getString( "USERNAME" ) == null ? "" : rs.getString( "USERNAME" ).trim(), i, 3 );
				tabManut.setValor( rs.getString( "SENHA" ) == null ? "" : rs.getString( "SENHA" ).trim(), i, 4 );
				tabManut.setValor( rs.getString( "PRIMEIRONOME" ) == null ? "" : rs.getString( "PRIMEIRONOME" ).trim(), i, 5 );
				tabManut.setValor( rs.getString( "SOBRENOME" ) == null ? "" : rs.getString( "SOBRENOME" ).trim(), i, 6 );
				tabManut.setValor( rs.getString( "RAZCLI" ) == null ? "" : rs.getString( "RAZCLI" ).trim(), i, 7 );
				tabManut.setValor( rs.getString( "NOMECLI" ) == null ? "" : rs.getString( "NOMECLI" ).trim(), i, 8 );
				tabManut.setValor( rs.getString( "ATIVOCLI" ) == null ? "" : rs.getString( "ATIVOCLI" ).trim(), i, 9 );
				tabManut.setValor( rs.getInt( "CODTIPOCLI" ), i, 10 );
				tabManut.setValor( rs.getInt( "CODCLASCLI" ), i, 11 );
				tabManut.setValor( rs.getString( "PESSOACLI" ) == null ? "" : rs.getString( "PESSOACLI" ).trim(), i, 12 );
				tabManut.setValor( rs.getString( "CNPJCLI" ) == null ? "" : rs.getString( "CNPJCLI" ).trim(), i, 13 );
				tabManut.setValor( rs.getString( "INSCCLI" ) == null ? "" : rs.getString( "INSCCLI" ).trim(), i, 14 );
				tabManut.setValor( rs.getString( "CPFCLI" ) == null ? "" : rs.getString( "CPFCLI" ).trim(), i, 15 );
				tabManut.setValor( rs.getString( "RGCLI" ) == null ? "" : rs.getString( "RGCLI" ).trim(), i, 16 );
				tabManut.setValor( rs.getString( "SSPCLI" ) == null ? "" : rs.getString( "SSPCLI" ).trim(), i, 17 );
				tabManut.setValor( rs.getString( "ENDCLI" ) == null ? "" : rs.getString( "ENDCLI" ).trim(), i, 18 );
				// NUMCLI is stored untrimmed, and as the integer 0 when NULL; salvar writes it
				// back with toString, so a NULL number returns to the database as "0".
				tabManut.setValor( rs.getString( "NUMCLI" ) == null ? 0 : rs.getString( "NUMCLI" ), i, 19 );
				tabManut.setValor( rs.getString( "CEPCLI" ) == null ? "" : rs.getString( "CEPCLI" ).trim(), i, 20 );
				tabManut.setValor( rs.getString( "BAIRCLI" ) == null ? "" : rs.getString( "BAIRCLI" ).trim(), i, 21 );
				tabManut.setValor( rs.getString( "COMPLCLI" ) == null ? "" : rs.getString( "COMPLCLI" ).trim(), i, 22 );
				tabManut.setValor( rs.getString( "CIDCLI" ) == null ? "" : rs.getString( "CIDCLI" ).trim(), i, 23 );
				tabManut.setValor( rs.getString( "DDDCLI" ) == null ? "" : rs.getString( "DDDCLI" ).trim(), i, 24 );
				tabManut.setValor( rs.getString( "FONECLI" ) == null ? "" : rs.getString( "FONECLI" ).trim(), i, 25 );
				tabManut.setValor( rs.getString( "RAMALCLI" ) == null ? "" : rs.getString( "RAMALCLI" ).trim(), i, 26 );
				tabManut.setValor( rs.getString( "DDDFAXCLI" ) == null ? "" : rs.getString( "DDDFAXCLI" ).trim(), i, 27 );
				tabManut.setValor( rs.getString( "FAXCLI" ) == null ? "" : rs.getString( "FAXCLI" ).trim(), i, 28 );
				tabManut.setValor( rs.getString( "DDDCELCLI" ) == null ? "" : rs.getString( "DDDCELCLI" ).trim(), i, 29 );
				tabManut.setValor( rs.getString( "CELCLI" ) == null ? "" : rs.getString( "CELCLI" ).trim(), i, 30 );				
				tabManut.setValor( rs.getInt( "CODPAIS" ), i, 31 );
				tabManut.setValor( rs.getString( "SIGLAUF" ) == null ? "" : rs.getString( "SIGLAUF" ).trim(), i, 32 );
				tabManut.setValor( rs.getString( "CODMUNIC" ) == null ? "" : rs.getString( "CODMUNIC" ).trim(), i, 33 );
				tabManut.setValor( rs.getString( "EMAILCLI" ) == null ? "" : rs.getString( "EMAILCLI" ).trim(), i, 34 );
				// Dates are shown as formatted strings; salvar parses column 35 back with
				// strDateToDate, so both sides must use the same format.
				tabManut.setValor( rs.getString( "DTNASC" ) == null ? "" : Funcoes.sqlDateToStrDate( rs.getDate( "DTNASC" ) ), i, 35 );
				tabManut.setValor( rs.getString( "DTINS" ) == null ? "" : Funcoes.sqlDateToStrDate( rs.getDate( "DTINS" ) ), i, 36 );
				tabManut.setValor( rs.getString( "STATUSITREC" ) == null ? "" : rs.getString( "STATUSITREC" ).trim(), i, 37 );
				
			}

			rs.close();
			ps.close();

			// Ends the read transaction when auto-commit is off; on the same connection this also
			// commits any updates salvar issued before calling this reload.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao montar a tabela dos Associados!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
			sWhereManut = null;
			sWhereStatus = null;
		}
	}
	
	/**
	 * Writes every checked grid row back to VDCLIENTE with one UPDATE per row, then reloads the
	 * grid, which also clears the checks. An exception stops the loop at that row, so rows after
	 * it are not written.
	 */
	private void salvar() {
		
		PreparedStatement ps = null;
		
		StringBuilder sSQL = new StringBuilder();

		try {
			
			// 33 SET placeholders map in order to grid columns 3 to 35, followed by 3 WHERE
			// placeholders for company, branch and code.
			sSQL.append( "UPDATE VDCLIENTE SET " );
			sSQL.append( "USERNAME=?, SENHA=?, PRIMEIRONOME=?, SOBRENOME=?, RAZCLI=?, NOMECLI=?, ATIVOCLI=?, CODTIPOCLI=?, CODCLASCLI=?, PESSOACLI=?, " );
			sSQL.append( "CNPJCLI=?, INSCCLI=?, CPFCLI=?, RGCLI=?, SSPCLI=?, ENDCLI=?, NUMCLI=?, CEPCLI=?, " );
			sSQL.append( "BAIRCLI=?, COMPLCLI=?, CIDCLI=?, DDDCLI=?, FONECLI=?, RAMALCLI=?, DDDFAXCLI=?, FAXCLI=?, " );
			sSQL.append( "DDDCELCLI=?, CELCLI=?, CODPAIS=?, SIGLAUF=?, CODMUNIC=?, EMAILCLI=?, DTNASC=? " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? " );

			ps = con.prepareStatement( sSQL.toString() );

			// One prepared statement is reused for all rows; ind is reset to 1 for each row so
			// every row binds placeholders 1 to 36.
			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				
				int ind = 1;

				// Column 0 must hold a Boolean here, as set by carregaGridManut, the click handler
				// and selecionarTodos.
				if ( ( (Boolean) tabManut.getValor( i, 0 ) ).booleanValue() ) {

					// For each text column an empty cell is written as NULL and any other value is
					// trimmed and written as text.
					if ( "".equals( tabManut.getValor( i, 3 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 3 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 4 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 4 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 5 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 5 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 6 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 6 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 7 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 7 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 8 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 8 ) ).trim() );
					}

					// An empty active flag is written as 'N' instead of NULL.
					if ( "".equals( tabManut.getValor( i, 9 ) ) ) {
						ps.setString( ind++, "N" );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 9 ) ).trim() );
					}

					
					// Integer columns are written as NULL only when the cell holds an empty
					// string; a cell loaded with getInt holds an Integer and is cast directly.
					if ( "".equals( tabManut.getValor( i, 10 ) ) ) {
						ps.setNull( ind++, Types.INTEGER );
					}
					else {
						ps.setInt( ind++, ( (Integer) tabManut.getValor( i, 10 ) ) );
					}

					if ( "".equals( tabManut.getValor( i, 11 ) ) ) {
						ps.setNull( ind++, Types.INTEGER );
					}
					else {
						ps.setInt( ind++, ( (Integer) tabManut.getValor( i, 11 ) ) );
					}

					if ( "".equals( tabManut.getValor( i, 12 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 12 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 13 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 13 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 14 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 14 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 15 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 15 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 16 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 16 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 17 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 17 ) ).trim() );
					}

					if ( "".equals( tabManut.getValor( i, 18 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 18 ) ).trim() );
					}
					
					// NUMCLI is written with toString and without trim, because the cell may hold
					// the Integer 0 placed there for a NULL.
					if ( "".equals( tabManut.getValor( i, 19 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, tabManut.getValor( i, 19 ).toString() );
					}
					
					if ( "".equals( tabManut.getValor( i, 20 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 20 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 21 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 21 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 22 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 22 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 23 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 23 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 24 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 24 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 25 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 25 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 26 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 26 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 27 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 27 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 28 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 28 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 29 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 29 ) ).trim() );
					}

					if ( "".equals( tabManut.getValor( i, 30 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 30 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 31 ) ) ) {
						ps.setNull( ind++, Types.INTEGER );
					}
					else {
						ps.setInt( ind++, ( (Integer) tabManut.getValor( i, 31 ) ) );
					}
					
					if ( "".equals( tabManut.getValor( i, 32 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 32 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 33 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 33 ) ).trim() );
					}
					
					if ( "".equals( tabManut.getValor( i, 34 ) ) ) {
						ps.setNull( ind++, Types.CHAR );
					}
					else {
						ps.setString( ind++, ( (String) tabManut.getValor( i, 34 ) ).trim() );
					}
					
					// The birth date cell is parsed from its display string back into a SQL date;
					// an empty cell becomes NULL.
					if ( "".equals( tabManut.getValor( i, 35 ) ) ) {
						ps.setNull( ind++, Types.DATE );
					}
					else {
						ps.setDate( ind++, Funcoes.dateToSQLDate( Funcoes.strDateToDate( tabManut.getValor( i, 35 ).toString() ) ) );
					}
					
					// The WHERE keys: current company, master branch of VDCLIENTE and the record
					// code from column 2.
					ps.setInt( ind++, Aplicativo.iCodEmp );
					ps.setInt( ind++, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
					ps.setInt( ind++, ( (Integer) tabManut.getValor( i, 2 ) ) );
					
					ps.executeUpdate();
				}
			}
			
			// Reloading replaces the grid with database values, so what the user sees after saving
			// reflects what was stored.
			carregaGridManut( bBuscaAtual );
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "SQL Erro ao salvar registros na Tab.Associados!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao salvar registros na Tab.Associados!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			sSQL = null;
		}
	}
	
	/**
	 * Opens the single-record editor for the highlighted row (not the checked rows), passing the
	 * code from column 2, then reloads the grid.
	 */
	private void editar() {
		if ( tabManut.getLinhaSel() > -1 ) {
			EAssociado tela = new EAssociado();
			fPrim.criatela( "Associado", tela, con );
			tela.exec( ( (Integer) tabManut.getValor( tabManut.getLinhaSel(), 2 ) ) );
			carregaGridManut( bBuscaAtual );
		}
		else {
			Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
		}
	}
		
	/**
	 * Opens the single-record editor with code 0; the grid is not reloaded afterwards, so a new
	 * record appears only at the next load.
	 */
	private void novo(){
		EAssociado tela = new EAssociado();
		fPrim.criatela( "Associado", tela, con );
		tela.exec( 0 );
	}
	
	/**
	 * Deletes the highlighted row's record after confirmation, commits when auto-commit is off,
	 * passes the same code to ESincroniza.exclueAssocNuvem and reloads the grid.
	 */
	private void excluir() {
		
		PreparedStatement ps = null;
		
		ImageIcon imgStatusAt = null;
		
		try {
			if ( tabManut.getLinhaSel() > -1 ) {
				// Nothing happens unless the user answers OK in the confirmation dialog.
				if ( Funcoes.mensagemConfirma( this, "Deseja realmente excluir este registro?" ) == JOptionPane.OK_OPTION )  {
					
					try {	
						
						ps = con.prepareStatement( "DELETE FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? " );
						ps.setInt( 1, Aplicativo.iCodEmp );
						ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
						ps.setInt( 3, ( (Integer) tabManut.getValor( tabManut.getLinhaSel(), 2 ) ) );
						ps.executeUpdate();
						if ( !con.getAutoCommit() ) {
							con.commit();
						}
						// The code is read from the grid again here, before the reload below
						// clears the table and the selection.
						ESincroniza.exclueAssocNuvem( ( (Integer) tabManut.getValor( tabManut.getLinhaSel(), 2 ) ) );
						
						carregaGridManut( bBuscaAtual );
					}
					catch ( SQLException err ) {
						Funcoes.mensagemErro( this, "Erro ao excluir registro!\n" + err.getMessage(), true, con, err );
						err.printStackTrace();
					}
				}
			}
			else {
				Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
			}
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao excluir registro.", true, con, e );
			e.printStackTrace();
		}
		finally {
			ps = null;
		}
	}
	
	/**
	 * Sets the flag in column 0 to true on every loaded row and confirms with a message; there is
	 * no matching method to clear the flags.
	 */
	private void selecionarTodos() {
		
			try {
				for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
					tabManut.setValor( new Boolean( true ), i, 0 );
				}				
				bSelecionados = true;
				Funcoes.mensagemInforma( this, "Todos os Associados selecionados! " );
			}
			catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro ao selecionar Associados!\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
	}
	
	/**
	 * Copies the non-empty "Atualizar com" values into the checked rows of the grid only; nothing
	 * reaches the database until salvar runs. Example: with country 1058 typed and the other three
	 * fields empty, only column 31 of each checked row changes to 1058.
	 */
	private void atualizarDados() {
		
		try {
				for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
					if ( ( (Boolean) tabManut.getValor( i, 0 ) ).booleanValue() ) {
						// Each field is applied independently, so an empty field leaves that
						// column of the row unchanged.
						if ( txtCodPais.getVlrString().trim().length() > 0 ) {
							tabManut.setValor( txtCodPais.getVlrInteger(), i, 31 );
						}
						if ( txtSiglaUF.getVlrString().trim().length() > 0 ) {
							tabManut.setValor( txtSiglaUF.getVlrString().trim(), i, 32 );
						}
						if ( txtCodMunic.getVlrString().trim().length() > 0 ) {
							tabManut.setValor( txtCodMunic.getVlrString(), i, 33 );
						}
						if ( txtCodTipoCliAtual.getVlrString().trim().length() > 0 ) {
							tabManut.setValor( txtCodTipoCliAtual.getVlrInteger(), i, 10 );
						}
					}
				}
				bSelecionados = true;
				Funcoes.mensagemInforma( this, "Todas os Associados selecionados atualizados! " );
			}
			catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro ao atualizar os Associados selecionados!\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
		}
	
	/**
	 * Deletes every checked row's record, one statement per row, committing each when auto-commit
	 * is off and passing each code to ESincroniza.exclueAssocNuvem, then reloads once.
	 */
	private void excluirTodos() {
		
		try {
			
			PreparedStatement ps = null;

			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				if ( ( (Boolean) tabManut.getValor( i, 0 ) ).booleanValue() ) {
					// A SQLException on one row is shown and the loop goes on with the next row,
					// so one failed delete does not stop the rest.
					try {	
						
						ps = con.prepareStatement( "DELETE FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? " );
						ps.setInt( 1, Aplicativo.iCodEmp );
						ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
						ps.setInt( 3, ( (Integer) tabManut.getValor( i, 2 ) ) );
						ps.executeUpdate();
						if ( !con.getAutoCommit() ) {
							con.commit();
						}
						ESincroniza.exclueAssocNuvem( ( (Integer) tabManut.getValor( i, 2 ) ) );
					}
					catch ( SQLException err ) {
						Funcoes.mensagemErro( this, "Erro ao excluir registro!\n" + err.getMessage(), true, con, err );
						err.printStackTrace();
					}
				}
			}				
			// The reload happens once after the loop because it clears the grid the loop is
			// reading from.
			carregaGridManut( bBuscaAtual );
			
			// This message is shown even when some rows failed inside the loop.
			Funcoes.mensagemInforma( this, "Todas os Associados selecionados excluidos! " );
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao excluir os Associados selecionados!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Routes each button to its handler by comparing the event source; the print button has an
	 * empty branch.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btEditManut ) {
			editar();
		}
		else if ( evt.getSource() == btSalvar ) {
			salvar();
		}
		else if ( evt.getSource() == btNovoManut ) {
			novo();
		}
		else if ( evt.getSource() == btExcluirManut ) {
			excluir();
		}
		else if ( evt.getSource() == btImprimir ) {

		}
		else if ( evt.getSource() == btCarregaGridManut ) {
			// The load button resets bBuscaAtual to true before loading.
			bBuscaAtual = true;
			carregaGridManut( bBuscaAtual );
		}
		else if ( evt.getSource() == btSelTodos ) {
			selecionarTodos();
		}
		else if ( evt.getSource() == btAtualizarDados ) {
			atualizarDados();
		}
		else if ( evt.getSource() == btExcluirTodos ) {
			excluirTodos();
		}
		else if ( evt.getSource() == btExcel ) {
			// Shows a temporary notice for 2 units, then exports the current grid contents, edits
			// included, to RAssociados.xls.
			Funcoes.mensagemTemp( "Gerando Relatório de Associados em Excel...", "Gerador Excel", 2 );
			Funcoes.geraTabToExcel( "RAssociados.xls", tabManut, "N" );
		}
	}

	/**
	 * The load, change and key callbacks have empty bodies.
	 */
	public void beforeCarrega( CarregaEvent cevt ) {}
	
	public void afterCarrega( CarregaEvent cevt ) {}

	public void stateChanged( ChangeEvent cevt ) { }

	public void keyPressed( KeyEvent kevt ) { }
	
	public void keyReleased( KeyEvent kevt ) {}
	
	public void keyTyped( KeyEvent kevt ) {}

	/**
	 * Gives the screen's connection to all six lookups as well, so their description queries run
	 * on the same connection as the grid.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

		lcUF.setConexao( cn );
		lcPais.setConexao( cn );
		lcMunic.setConexao( cn );
		lcClasCli.setConexao( cn );
		lcTipoCli.setConexao( cn );
		lcTipoCliAtual.setConexao( cn );
	}

	public void focusGained( FocusEvent fevt ) {

	}

	/**
	 * When one of these fields loses focus, focus moves to the next in a fixed chain: name, type,
	 * classification, country, UF, municipality, new type, then the load button.
	 */
	public void focusLost( FocusEvent fevt ) {
		
		if ( fevt.getSource() == txtRazCli ) {
			txtCodTipoCli.requestFocus();
		}
		else if ( fevt.getSource() == txtCodTipoCli ) {
			txtCodClasCli.requestFocus();
		}
		else if ( fevt.getSource() == txtCodClasCli ) {
			txtCodPais.requestFocus();
		}
		else if ( fevt.getSource() == txtCodPais ) {
			txtSiglaUF.requestFocus();
		}
		else if ( fevt.getSource() == txtSiglaUF ) {
			txtCodMunic.requestFocus();
		}
		else if ( fevt.getSource() == txtCodMunic ) {
			txtCodTipoCliAtual.requestFocus();
		}
		else if ( fevt.getSource() == txtCodTipoCliAtual ) {
			btCarregaGridManut.requestFocus();
		}
	}
	
	/**
	 * No action; the selected status filter is read only when carregaGridManut runs.
	 */
	public void valorAlterado( RadioGroupEvent evt ) {
		
	}
}
