/*
 * Provides the edit form for user profile rows in the PERFILUSU table. Each row has a text key, a
 * name, an active flag, 44 permission checkboxes, a maximum discount percentage, a linked
 * almoxarifado and two approval choices. The inherited lcCampos list loads and saves the main
 * record, while the separate read-only lcAlmox list resolves an almoxarifado code into its
 * description. Listeners registered at the end of the constructor keep the almoxarifado code
 * required exactly when the Almoxarife permission is checked, and reject a save that has no ID or
 * name. A button sets every permission checkbox to "S" in one step.
 */
package erp.config;

import erp.funcoes.Funcoes;
import erp.telas.ETabDados;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JButton;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxEvent;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.DeleteEvent;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * The CarregaListener, PostListener, InsertListener and DeleteListener roles are all registered on
 * lcCampos. The ActionListener role serves only btMarcarTodos, and the CheckBoxListener role is
 * attached only to cbAlmoxarife.
 */
public class EPerfilUsu extends ETabDados implements PostListener, DeleteListener, CarregaListener, InsertListener,
		ActionListener, CheckBoxListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Every checkbox here is built with the values "S" and "N". cbAtivo is the only one left out
	 * of the array in marcarTodosCheckboxes, so marking all permissions never changes whether the
	 * profile is active.
	 */
	private JCheckBoxPad cbAtivo = new JCheckBoxPad("Ativo", "S", "N");
	
	private JCheckBoxPad cbBaixoCusto = new JCheckBoxPad("Permite Vendas abaixo do custo", "S", "N");

	private JCheckBoxPad cbAtualCaixa = new JCheckBoxPad("Permite atuar como Caixa(PDV)", "S", "N");
	
	/**
	 * The state of this checkbox decides whether txtCodAlmox is required, both when a record loads
	 * (afterCarrega) and when the user toggles it (valorAlterado).
	 */
	private JCheckBoxPad cbAlmoxarife = new JCheckBoxPad("Permite atuar como Almoxarife", "S", "N");
	
	private JCheckBoxPad cbAltParc = new JCheckBoxPad("Permite alterar parcelas da Venda", "S", "N");
	
	private JCheckBoxPad cbCompra = new JCheckBoxPad("Permite fazer Compras", "S", "N");
	
	private JCheckBoxPad cbReceita = new JCheckBoxPad("Permite vendas de Produto com receita", "S", "N");
	
	private JCheckBoxPad cbAtivCli = new JCheckBoxPad("Permite ativação de Clientes", "S", "N");
	
	private JCheckBoxPad cbLiberaCred = new JCheckBoxPad("Permite liberação de crédito", "S", "N");

	private JCheckBoxPad cbCancelaOP = new JCheckBoxPad("Permite cancelamento de OP gerada por outro Usuário", "S", "N");

	private JCheckBoxPad cbVendaImobilizado = new JCheckBoxPad("Permite Venda de imobilizado", "S", "N");

	private JCheckBoxPad cbVisLucroVenda = new JCheckBoxPad("Permite visualizar o lucro", "S", "N");

	private JCheckBoxPad cbPermiEspecGeren = new JCheckBoxPad("Permissões especiais da gerência", "S", "N");

	private JCheckBoxPad cbRMAOutCC = new JCheckBoxPad("Permite RMA em outros Centros de custos", "S", "N");

	private JCheckBoxPad cbFechaOS = new JCheckBoxPad("Permite executar o fechamento de OSs", "S", "N");

	private JCheckBoxPad cbReabreOS = new JCheckBoxPad( "Permite executar a reabertura de OSs", "S", "N");

	private JCheckBoxPad cbReabreFinOS = new JCheckBoxPad("Permite executar a reabertura financeira de OSs", "S", "N");

	private JCheckBoxPad cbPagaOS = new JCheckBoxPad(  "Permite executar o pagamento de OSs", "S", "N");

	private JCheckBoxPad cbExclueOS = new JCheckBoxPad( "Permite executar a exclusão de OSs", "S",  "N");

	private JCheckBoxPad cbCancelaOS = new JCheckBoxPad( "Permite executar o cancelamento de OSs", "S",  "N");
	
	private JCheckBoxPad cbFechaPed = new JCheckBoxPad(  "Permite executar o fechamento de Pedidos", "S", "N");

	private JCheckBoxPad cbReabrePed= new JCheckBoxPad( "Permite executar a reabertura de Pedidos", "S", "N");

	private JCheckBoxPad cbReabreFinPed = new JCheckBoxPad("Permite executar a reabertura financeira de Pedidos", "S", "N");

	private JCheckBoxPad cbPagaPed = new JCheckBoxPad(  "Permite executar o pagamento de Pedidos", "S", "N");

	private JCheckBoxPad cbExcluePed = new JCheckBoxPad( "Permite executar a exclusão de Pedidos", "S",  "N");

	private JCheckBoxPad cbCancelaPed = new JCheckBoxPad( "Permite executar o cancelamento de Pedidos", "S",  "N");

	private JCheckBoxPad cbFechaVen = new JCheckBoxPad(  "Permite executar o fechamento de Vendas", "S", "N");

	private JCheckBoxPad cbReabreVen= new JCheckBoxPad( "Permite executar a reabertura de Vendas", "S", "N");

	private JCheckBoxPad cbPagaVen = new JCheckBoxPad(  "Permite executar o pagamento de Vendas", "S", "N");

	private JCheckBoxPad cbExclueVen = new JCheckBoxPad( "Permite executar a exclusão de Vendas", "S",  "N");

	private JCheckBoxPad cbCancelaVen = new JCheckBoxPad( "Permite executar o cancelamento de Vendas", "S",  "N");

	private JCheckBoxPad cbBaixaRec = new JCheckBoxPad( "Permite executar a baixa de Recebimentos", "S",  "N");

	private JCheckBoxPad cbExclueRec = new JCheckBoxPad( "Permite executar a exclusão de Recebimentos", "S",  "N");

	private JCheckBoxPad cbCancelaRec = new JCheckBoxPad( "Permite executar o cancelamento de Recebimentos", "S",  "N");

	private JCheckBoxPad cbTelaConsulRec = new JCheckBoxPad( "Permite utilizar a tela de consulta de Recebimentos", "S",  "N");
	
	private JCheckBoxPad cbTelaManutRec = new JCheckBoxPad( "Permite utilizar a tela de manutenção de Recebimentos", "S",  "N");

	private JCheckBoxPad cbPermCadCli = new JCheckBoxPad( "Permite Cadastrar Clientes", "S",  "N");

	private JCheckBoxPad cbPermAltCli = new JCheckBoxPad( "Permite Alterar Cadastros de Clientes", "S",  "N");

	private JCheckBoxPad cbPermCadProd = new JCheckBoxPad( "Permite Cadastrar Produtos", "S",  "N");

	private JCheckBoxPad cbPermAltProd = new JCheckBoxPad( "Permite Alterar Cadastros de Produtos", "S",  "N");

	private JCheckBoxPad cbPermEmitDocFisc = new JCheckBoxPad( "Permite Emitir Documentos Fiscais", "S",  "N");

	private JCheckBoxPad cbAreaOdonto = new JCheckBoxPad( "Permite acesso à Área de Odontologia", "S",  "N");
	
	private JCheckBoxPad cbAreaPsico = new JCheckBoxPad( "Permite acesso à Área de Psicologia", "S",  "N");
	
	private JCheckBoxPad cbAreaFisio = new JCheckBoxPad( "Permite acesso à Área de Fisioterapia", "S",  "N");
	
	private JCheckBoxPad cbAreaMedic = new JCheckBoxPad( "Permite acesso à Área de Medicina", "S",  "N");

	private JButton btMarcarTodos = new JButton( "Marcar Todas as Permissões");
	
	private JPanelPad pinGeral = new JPanelPad();

	/**
	 * Both radio groups stay null until the constructor has filled their label and value vectors,
	 * because JRadioGroup takes those vectors when it is created.
	 */
	private JRadioGroup<?, ?> rgAprovaRMA = null;

	private JRadioGroup<?, ?> rgAprovaSolicitacao = null;
	
	private JTextFieldPad txtCodAlmox = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtIDPerfil = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldPad txtNomePerfil = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0);

	private JTextFieldPad txtPercMaxDesc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 5);

	/**
	 * This lookup list is kept separate from lcCampos and only turns a typed almoxarifado code
	 * into the description shown in txtDescAlmox.
	 */
	private ListaCampos lcAlmox = new ListaCampos( this, "AM" );
	
	/**
	 * Each label vector pairs with its value vector by index, so choosing the second label, "Mesmo
	 * Centro de custo", stores "CC".
	 */
	private Vector<String> vAprovaRMALab = new Vector<String>();

	private Vector<String> vAprovaRMAVal = new Vector<String>();

	private Vector<String> vAprovaSolicitacaoLab = new Vector<String>();
	
	private Vector<String> vAprovaSolicitacaoVal = new Vector<String>();

	public EPerfilUsu() {
		
		super();
		
		setTitulo( "Cadastro de Perfis de Usuário" );
		setAtribos( 2, 2, 1100, 700 );
		
		vAprovaSolicitacaoLab.add( "Nenhuma" );
		vAprovaSolicitacaoLab.add( "Mesmo Centro de custo" );
		vAprovaSolicitacaoLab.add( "Todas" );
		vAprovaSolicitacaoVal.add( "ND" );
		vAprovaSolicitacaoVal.add( "CC" );
		vAprovaSolicitacaoVal.add( "TD" );

		vAprovaRMALab.add( "Nenhuma" );
		vAprovaRMALab.add( "Mesmo Centro de custo" );
		vAprovaRMALab.add( "Todas" );
		vAprovaRMAVal.add( "ND" );
		vAprovaRMAVal.add( "CC" );
		vAprovaRMAVal.add( "TD" );

		rgAprovaSolicitacao = new JRadioGroup<String, String>( 3, 1, vAprovaSolicitacaoLab, vAprovaSolicitacaoVal );
		rgAprovaRMA = new JRadioGroup<String, String>( 3, 1, vAprovaRMALab, vAprovaRMAVal );

		// The code field is the lookup key and the description is the field it returns. The list
		// is made read-only so the lookup can never write to ALMOX.
		lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cod.Almox.", ListaCampos.DB_PK, false ) );

		lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do Almoxarifado", ListaCampos.DB_SI, false ) );

		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		
		lcAlmox.setQueryCommit( false );
		
		lcAlmox.setReadOnly( true );
		
		// This binding makes a code typed into txtCodAlmox trigger a query through lcAlmox, which
		// then fills txtDescAlmox.
		txtCodAlmox.setTabelaExterna( lcAlmox );
		
		adicTab( "Perfil", pinGeral );
		
		setPainel( pinGeral );
		
		// ID and name are flagged as required here, and beforePost checks them again for values
		// that are only blank after trimming.
		adicCampo( txtIDPerfil, 7, 20, 100, 20, "IDPERFIL", "ID. Perfil", ListaCampos.DB_PK, true);
		
		adicCampo( txtNomePerfil, 110, 20, 380, 20, "NOMEPERFIL", "Nome do Perfil", ListaCampos.DB_SI, true);
		
		adicDB( cbAtivo, 500, 20, 70, 20, "ATIVOUSU", "Ativo", true );

		// Permissions are laid out in three columns, with 20 px per row and y reset to 40 at the
		// top of each column. The first column holds 13 boxes, so its last row sits at y = 40 +
		// 12*20 = 280.
		int col1 = 7;
		int col2 = 350;
		int col3 = 700;
		
		int y = 40;
		int dy = 20;

		adicDB( cbBaixoCusto, col1, y, 350, 20, "BAIXOCUSTO", "", false );
		y += dy;
		adicDB( cbReceita, col1, y, 350, 20, "APROVRECEITA", "", false );
		y += dy;		
		adicDB( cbAltParc, col1, y, 350, 20, "ALTPARC", "", false );
		y += dy;
		adicDB( cbAtualCaixa, col1, y, 350, 20, "ABREGAVETA", "", false );
		y += dy;
		adicDB( cbAlmoxarife, col1, y, 350, 20, "ALMOXARIFE", "", false );
		y += dy;
		adicDB( cbCompra, col1, y, 350, 20, "COMPRAS", "", false );
		y += dy;
		adicDB( cbAtivCli, col1, y, 350, 20, "ATIVCLI", "", true );
		y += dy;
		adicDB( cbLiberaCred, col1, y, 350, 20, "LIBERACRED", "", true );
		y += dy;
		adicDB( cbCancelaOP, col1, y, 350, 20, "CANCELAOP", "", false );
		y += dy;
		adicDB( cbVendaImobilizado, col1, y, 350, 20, "VENDAPATRIM", "", false );
		y += dy;
		adicDB( cbRMAOutCC, col1, y, 350, 20, "RMAOUTCC", "", false );
		y += dy;
		adicDB( cbVisLucroVenda, col1, y, 350, 20, "VISLUCROVENDA", "", true );
		y += dy;
		adicDB( cbPermiEspecGeren, col1, y, 350, 20, "GERENTE", "", true );
		y += dy;
		
		// The second column has 17 boxes, so its last row is at y = 40 + 16*20 = 360 and it ends
		// at 380. It is the tallest of the three columns.
		y = 40;
		adicDB( cbFechaOS, col2, y, 350, 20, "FECHAOS", "", false );
		y += dy;
		adicDB( cbReabreOS, col2, y, 350, 20, "REABREOS", "", false   );
		y += dy;
		adicDB( cbReabreFinOS, col2, y, 350, 20, "REABREFINOS", "",  false   );
		y += dy;
		adicDB( cbPagaOS, col2, y, 350, 20, "PAGAOS", "",   false  );
		y += dy;
		adicDB( cbExclueOS, col2, y, 350, 20, "EXCLUEOS", "",   false  );
		y += dy;
		adicDB( cbCancelaOS, col2, y, 350, 20, "CANCELAOS", "",   false  );
		y += dy;
		
		adicDB( cbFechaPed, col2, y, 350, 20, "FECHAPED", "", false );
		y += dy;
		adicDB( cbReabrePed, col2, y, 350, 20,"REABREPED", "", false);
		y += dy;
		adicDB( cbReabreFinPed, col2, y, 350, 20,"REABREFINPED", "",  false);
		y += dy;
		adicDB( cbPagaPed, col2, y, 350, 20,"PAGAPED", "",  false);
		y += dy;
		adicDB( cbExcluePed, col2, y, 350, 20,"EXCLUEPED", "",  false);
		y += dy;
		adicDB( cbCancelaPed, col2, y, 350, 20,"CANCELAPED", "",  false);
		y += dy;
		adicDB( cbFechaVen, col2, y, 350, 20, "FECHAVEN", "", true );
		y += dy;
		adicDB( cbReabreVen, col2, y, 350, 20,"REABREVEN", "", true);
		y += dy;
		adicDB( cbPagaVen, col2, y, 350, 20,"PAGAVEN", "",  false);
		y += dy;
		adicDB( cbExclueVen, col2, y, 350, 20,"EXCLUEVEN", "",  false);
		y += dy;
		adicDB( cbCancelaVen, col2, y, 350, 20,"CANCELAVEN", "",  false);
		y += dy;
		
		// The third column holds 14 boxes, so its last row is at y = 40 + 13*20 = 300.
		y = 40;
		adicDB( cbBaixaRec, col3, y, 350, 20,"BAIXAREC", "", false);
		y += dy;
		adicDB( cbExclueRec, col3, y, 350, 20,"EXCLUEREC", "",  false);
		y += dy;
		adicDB( cbCancelaRec, col3, y, 350, 20,"CANCELAREC", "",  false);
		y += dy;
		adicDB( cbPermCadCli, col3, y, 350, 20,"PermCadCli", "",  false);
		y += dy;
		adicDB( cbPermAltCli, col3, y, 350, 20,"PermAltCli", "",  false);
		y += dy;
		adicDB( cbPermCadProd, col3, y, 350, 20,"PermCadProd", "",  false);
		y += dy;
		adicDB( cbPermAltProd, col3, y, 350, 20,"PermAltProd", "",  false);
		y += dy;
		adicDB( cbPermEmitDocFisc, col3, y, 350, 20,"PermEmitDocFisc", "",  false);
		y += dy;
		adicDB( cbTelaConsulRec, col3, y, 350, 20,"TELACONSULREC", "",  false);
		y += dy;
		adicDB( cbTelaManutRec, col3, y, 350, 20,"TELAMANUTREC", "",  false);
		y += dy;
		adicDB( cbAreaOdonto, col3, y, 350, 20,"AREAODONTO", "",  false);
		y += dy;
		adicDB( cbAreaPsico, col3, y, 350, 20,"AREAPSICO", "",  false);
		y += dy;
		adicDB( cbAreaFisio, col3, y, 350, 20,"AREAFISIO", "",  false);
		y += dy;
		adicDB( cbAreaMedic, col3, y, 350, 20,"AREAMEDIC", "",  false);
		y += dy;
				
		// 380 is where the tallest column (the second) ends, so the discount, almoxarifado and
		// approval fields start just below every checkbox.
		y = 380;
		adicCampo( txtPercMaxDesc, col1, y, 120, 20, "PERCMAXDESC", "% Máximo Desconto", ListaCampos.DB_SI, false);
		// The code is saved as a foreign key in CODALMOX. The description beside it comes from
		// lcAlmox and is shown only, not stored in PERFILUSU.
		adicCampo( txtCodAlmox, col1, y+40, 100, 20, "CODALMOX", "Cód.Almox.", ListaCampos.DB_FK, false );
		adicDescFK( txtDescAlmox, 110, y+40, 310, 20, "DescAlmox", "Descrição do Almoxarifado" );

		// Each radio group writes the value at the index of the chosen label, which is one of
		// "ND", "CC" or "TD".
		adicDB( rgAprovaSolicitacao, col1, y+80, 200, 60, "APROVCPSOLICITACAO", "Aprova solicitação", false);
		adicDB( rgAprovaRMA, 220, y+80, 200, 60, "APROVRMA", "Aprova RMA", false);

		// The button shares the y of the discount field but sits in the third column.
		adic(btMarcarTodos, col3, y, 230, 25);
		btMarcarTodos.addActionListener( this );
		
		// This binds the form to PERFILUSU once every field above has been added with its column
		// name.
		setListaCampos( false, "PERFILUSU", "SG" );
		
		lcCampos.setQueryInsert( false );

		// The listeners are registered last, after all fields exist, because afterCarrega and
		// valorAlterado work on txtCodAlmox and cbAlmoxarife.
		lcCampos.addCarregaListener( this );
		lcCampos.addPostListener( this );
		lcCampos.addInsertListener( this );
		lcCampos.addDeleteListener( this );
		cbAlmoxarife.addCheckBoxListener( this );
	}

	/**
	 * Sets all 44 permission checkboxes to one value. The shown code calls it only from the
	 * button, with marcar set to true.
	 */
	private void marcarTodosCheckboxes(boolean marcar) {
	    // Status 1: registro apenas carregado; entra em edição antes de alterar
	    if (lcCampos.getStatus() == ListaCampos.LCS_EDIT) {
	        lcCampos.edit();
	    }
	    
	    // The array lists every permission checkbox declared in the class except cbAtivo. A new
	    // permission checkbox must be added here too, or marking all will skip it.
	    JCheckBoxPad[] checkboxes = {
	        cbBaixoCusto, cbReceita, cbAltParc, cbAtualCaixa, cbAlmoxarife,
	        cbCompra, cbAtivCli, cbLiberaCred, cbCancelaOP, cbVendaImobilizado,
	        cbRMAOutCC, cbVisLucroVenda, cbPermiEspecGeren, cbFechaOS, cbReabreOS,
	        cbReabreFinOS, cbPagaOS, cbExclueOS, cbCancelaOS, cbFechaPed,
	        cbReabrePed, cbReabreFinPed, cbPagaPed, cbExcluePed, cbCancelaPed,
	        cbFechaVen, cbReabreVen, cbPagaVen, cbExclueVen, cbCancelaVen,
	        cbBaixaRec, cbExclueRec, cbCancelaRec, cbTelaConsulRec, cbTelaManutRec,
	        cbAreaOdonto, cbAreaPsico, cbAreaFisio, cbAreaMedic, cbPermCadCli,
	        cbPermAltCli, cbPermCadProd, cbPermAltProd, cbPermEmitDocFisc
	    };

	    String valor = marcar ? "S" : "N";
	    
	    for (JCheckBoxPad cb : checkboxes) {
	        cb.setVlrString(valor);
	    }
	}

	/**
	 * Only the mark-all button is handled here. Every other action source goes to the inherited
	 * handler, so the base form's own buttons still behave as before.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == this.btMarcarTodos) {
			this.marcarTodosCheckboxes(true);
		} else {
			super.actionPerformed(evt);
		}
	}
	
	/**
	 * After a record loads, the requirement follows the stored Almoxarife flag. For example, a
	 * profile saved with that box checked reopens with the almoxarifado code required.
	 */
	public void afterCarrega( CarregaEvent pevt ) {

		txtCodAlmox.setRequerido( cbAlmoxarife.isSelected() );
	}

	/**
	 * This hook, together with beforeCarrega, beforeInsert, afterPost, afterDelete and
	 * beforeDelete, is empty. They exist only to satisfy the listener interfaces this class
	 * implements.
	 */
	public void afterInsert( InsertEvent ievt ) {
		
	}

	public void beforeCarrega( CarregaEvent pevt ) {

	}

	/**
	 * Cancels the save and puts focus on the first empty field. The ID is checked first, so if
	 * both fields are blank only the ID message appears. Input that is only spaces, such as "   ",
	 * counts as empty because of trim.
	 */
	public void beforePost( PostEvent pevt ) {
		
	    if (txtIDPerfil.getVlrString().trim().isEmpty()) {
	        pevt.cancela();
	        Funcoes.mensagemInforma(this, "O campo ID do Perfil é obrigatório!");
	        txtIDPerfil.requestFocus();
	        return;
	    }
	    
	    if (txtNomePerfil.getVlrString().trim().isEmpty()) {
	        pevt.cancela();
	        Funcoes.mensagemInforma(this, "O campo Nome do Perfil é obrigatório!");
	        txtNomePerfil.requestFocus();
	        return;
	    }		
	}

	public void beforeInsert( InsertEvent ievt ) {
		
	}

	public void afterPost( PostEvent pevt ) {
		
	}

	public void afterDelete(DeleteEvent devt) {
		
	}

	public void beforeDelete(DeleteEvent devt) {
		
	}

	/**
	 * Only cbAlmoxarife is registered for this event, so the checkbox it reports is always that
	 * one, and toggling it updates the requirement at once.
	 */
	public void valorAlterado(CheckBoxEvent evt) {

		boolean chk = evt.getCheckBox().isSelected();
		txtCodAlmox.setRequerido( chk );
	}

	/**
	 * lcAlmox does not share lcCampos's connection, so it is handed the same Connection here.
	 * Without it the almoxarifado lookup would have nothing to query.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

		lcAlmox.setConexao( cn );
	}
}
