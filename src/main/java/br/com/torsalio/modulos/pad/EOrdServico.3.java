package br.com.torsalio.modulos.pad;
import erp.base.EVD;
import erp.telas.Aplicativo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;

/**
 * Service order screen built on EVD. It holds the header, client and item lookup fields and reacts
 * to post, load, focus, action, insert, delete and combo events.
 */
public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener,  ActionListener, InsertListener, DeleteListener, JComboBoxListener {


	private JTextFieldPad txtCodOS = new JTextFieldPad(4, 10, 0);

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodFormaPag = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescFormaPag = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodVend = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeVend = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtCodClComiss = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescClComiss = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodConv = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodTpConv = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescTipoConv = new JTextFieldFK(0, 40, 0);

	private JTextFieldFK txtDescConv = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtCodEnc = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeEnc = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtEstCli = new JTextFieldPad(0, 2, 0);

	private JTextFieldPad txtCodTran = new JTextFieldPad(4, 5, 0);

	private JTextFieldFK txtRazTran = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtPercDescOS = new JTextFieldPad(8, 6, 2);

	private JTextFieldPad txtVlrDescOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtPercAdicOS = new JTextFieldPad(8, 6, 2);

	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtVlrLiqOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtVlrProdOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtCodAtend = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeAtend = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodTecn = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeTecnico = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodReq = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeRequerente = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodExec = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeExecutor = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodAlmoxItOS = new JTextFieldPad(4, 5, 0);

	private JTextFieldFK txtDescAlmoxItOS = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodLote = new JTextFieldPad(0, 20, 0);

	private JTextFieldFK txtDescLote = new JTextFieldFK(1, 10, 0);

	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtRazCli = new JTextFieldFK(0, 50, 0);

	private JTextFieldFK txtNomeCli = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtCodTpCli = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescTipoCli = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodVendCli = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodPlanoPagCli = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtAtivoCli = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtNegatCli = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtCnpjCli = new JTextFieldPad(0, 14, 0);

	private JTextFieldPad txtEndCli = new JTextFieldPad(0, 50, 0);

	private JTextFieldPad txtNumCli = new JTextFieldPad(0, 8, 0);

	private JTextFieldPad txtDDDCli = new JTextFieldPad(0, 4, 0);

	private JTextFieldFK txtFoneCli = new JTextFieldFK(0, 12, 0);

	private JTextFieldPad txtDDDFaxCli = new JTextFieldPad(0, 4, 0);

	private JTextFieldPad txtFaxCli = new JTextFieldPad(0, 8, 0);

	/**
	 * Order type. montaListaCampos branches on "A", "V" and "O".
	 */
	private String sTipoOS = "";

	/**
	 * Wires every lookup list to its fields and its table. It reads oPrefs and sTipoOS, so both
	 * must be set before it runs. Changing the order of the add calls in a list changes the order
	 * of its fields.
	 */
	private void montaListaCampos() {

		lcTipoCli.add( new GuardaCampo( txtCodTpCli, "CodTipoCli", "Cód.Cliente", (byte) 1, false) );
		lcTipoCli.add( new GuardaCampo( txtDescTipoCli, "DescTipoCli", "Razão Social do Cliente", (byte) -3, false) );
		txtCodTpCli.setTabelaExterna(lcTipoCli);
		txtDescTipoCli.setListaCampos(lcTipoCli);
		lcTipoCli.montaSql( false, "TIPOCli", "VD" );
		lcTipoCli.setQueryCommit( false );
		lcTipoCli.setReadOnly( true );

		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", (byte) 1, false) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", (byte) -3, false) );
		// Only active payment plans whose CVPLANOPAG is 'V' or 'A' can be chosen here.
		lcPlanoPag.setWhereAdic( "ATIVOPLANOPAG='S' AND CVPLANOPAG IN ('V','A')");
		txtCodPlanoPag.setTabelaExterna(lcPlanoPag);
		txtDescPlanoPag.setListaCampos(lcPlanoPag);
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setQueryCommit( false );
		lcPlanoPag.setReadOnly( true );

		lcFormaPag.add( new GuardaCampo( txtCodFormaPag, "CodFormaPag", "Cód.F.pag.", (byte) 1, false) );
		lcFormaPag.add( new GuardaCampo( txtDescFormaPag, "DescFormaPag", "Descrição Forma de pagamento", (byte) -3, false) );
		lcFormaPag.montaSql( false, "FORMAPAG", "FN" );
		lcFormaPag.setQueryCommit( false );
		lcFormaPag.setReadOnly( true );
		txtCodFormaPag.setTabelaExterna(lcFormaPag);

		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comiss.", (byte) 1, false) );
		lcVend.add( new GuardaCampo( txtNomeVend, "NomeVend", "Nome do Comissionado", (byte) -3, false) );
		// Only commissioned sellers with ATIVOCOMIS='S' are offered.
		lcVend.setWhereAdic( "ATIVOCOMIS='S' "); 
		txtCodVend.setTabelaExterna(lcVend);
		txtNomeVend.setListaCampos(lcVend);
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setQueryCommit( false );
		lcVend.setReadOnly( true );

		lcClComiss.add( new GuardaCampo( txtCodClComiss, "CodClComis", "Cód.Cl.comiss.", (byte) 1, false) );
		lcClComiss.add( new GuardaCampo( txtDescClComiss, "DescClComis", "Descrição da Class. da comissão", (byte) -3, false) );
		lcClComiss.montaSql( false, "CLCOMIS", "VD" );
		lcClComiss.setQueryCommit( false );
		lcClComiss.setReadOnly( true );
		txtCodClComiss.setTabelaExterna(lcClComiss);

		lcEnc.add( new GuardaCampo( txtCodEnc, "CodEnc", "Cód.Enc.", (byte) 1, false) );
		lcEnc.add( new GuardaCampo( txtNomeEnc, "NomeEnc", "Descrição do Encaminhador", (byte) -3, false) );
		txtCodEnc.setTabelaExterna( lcEnc );
		txtNomeEnc.setListaCampos( lcEnc );
		txtCodEnc.setNomeCampo( "CodEnc" );
		lcEnc.montaSql( false, "ENCAMINHADOR", "AT" );		
		lcEnc.setQueryCommit( false );
		lcEnc.setReadOnly( true );		

		lcConv.add( new GuardaCampo( txtCodConv, "CodConv", "Cód.Conv.", (byte) 1, false) );
		lcConv.add( new GuardaCampo( txtDescConv, "NomeConv", "Nome do Coveniado", (byte) -3, false) );
		lcConv.add( new GuardaCampo( txtCodTpConv, "CodTpConv", "Tipo de Conveniado", (byte) -3, false) );
		// txtCodEnc is both a field of lcConv and the code field of lcEnc, so loading a conveniado
		// sets the encaminhador code as well. It is the only field here added with (byte) 2
		// instead of -3; keep that value if this line is moved.
		lcConv.add( new GuardaCampo( txtCodEnc, "CodEnc", "Encaminhador", (byte) 2, false) );
		lcConv.montaSql( false, "CONVENIADO", "AT" );
		lcConv.setQueryCommit( false );
		lcConv.setReadOnly( true );
		txtCodConv.setTabelaExterna( lcConv );

		lcTipoConv.add( new GuardaCampo( txtCodTpConv, "CodTpConv", "Cód.Tp.conv.", (byte) 1, false) );
		lcTipoConv.add( new GuardaCampo( txtDescTipoConv, "DescTpConv", "Descrição do Tipo de conveniado", (byte) -3, false) );
		txtCodTpConv.setTabelaExterna(lcTipoConv);
		txtDescTipoConv.setListaCampos(lcTipoConv);
		lcTipoConv.montaSql( false, "TIPOCONV", "AT" );
		lcTipoConv.setQueryCommit( false );
		lcTipoConv.setReadOnly( true );

		// txtDescLote is passed with the code and also bound to lcLote. It shows the lot's
		// VenctoLote under the label "Vencimento", not a text description.
		lcLote.add( new GuardaCampo( txtCodLote, "CodLote", "Lote", (byte) 1, txtDescLote, false) );
		lcLote.add( new GuardaCampo( txtDescLote, "VenctoLote", "Dt.vencto", (byte) -3, false) );
		lcLote.add( new GuardaCampo( txtSldLiqProd, "SldLiqLote", "Saldo", (byte) -3, false) );
		// The lot lookup is filtered by the product code currently in txtCodProd. Lots are
		// therefore listed per product, and this list depends on txtCodProd being filled first.
		lcLote.setDinWhereAdic( "CODPROD=#N ", txtCodProd);
		lcLote.montaSql( false, "LOTE", "EQ" );
		lcLote.setQueryCommit( false );
		lcLote.setReadOnly( true );
		txtCodLote.setTabelaExterna( lcLote );
		txtDescLote.setListaCampos( lcLote );	
		txtDescLote.setNomeCampo( "VenctoLote" );
		txtDescLote.setLabel( "Vencimento" );

		// Besides the fields shown on screen, the client lookup fills the client's own plan,
		// seller, UF, status flags and default discount percentages into hidden fields.
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Endereço", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Número", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Telefone", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli", "DDD", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli", "Fax", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtCidCli, "CidCli", "Cidade", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtContCli, "ContCli", "Contato", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtCodPlanoPagCli, "CodPlanoPag", "Cód.P.pag.", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtCodVendCli, "CodVend", "Cód.Comiss.", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtEstCli, "UfCli", "UF", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtTpInscCli, "TpInscCli", "Tp.Insc.", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtAtivoCli, "AtivoCli", "Ativo", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtNegatCli, "NegatCli", "Negativado", (byte) -3, false) );
		lcCli.add( new GuardaCampo( txtPercPadDescProd, "PercPadDescProd", "% Pad.Desc.Prod.", (byte) -3, false) );		
		lcCli.add( new GuardaCampo( txtPercPadDescServ, "PercPadDescServ", "% Pad.Desc.Serv.", (byte) -3, false) );
		
		txtCodCli.setSize(60, 20);
		txtRazCli.setSize(280, 20);
		txtNomeCli.setSize(280, 20);
		txtCnpjCli.setSize(130, 20);
		txtEndCli.setSize(280, 20);
		txtNumCli.setSize(60, 20);
		txtCidCli.setSize(220, 20);
		txtContCli.setSize(180, 20);
		txtDDDCli.setSize(40, 20);
		txtDDDFaxCli.setSize(40, 20);
		txtDDDCelCli.setSize(40, 20);
		txtEstCli.setSize(35, 20);

		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );

		lcAtend.add( new GuardaCampo( txtCodAtend, "CodAtend", "Cód.Atend.", (byte) 1, false) );
		lcAtend.add( new GuardaCampo( txtNomeAtend, "NomeAtend", "Nome do Atendente", (byte) -3, false) );
		lcAtend.setWhereAdic("ATIVOATEND='S' "); 
		txtCodAtend.setTabelaExterna(lcAtend);
		txtNomeAtend.setListaCampos(lcAtend);
		lcAtend.montaSql( false, "ATENDENTE", "AT" );
		lcAtend.setQueryCommit( false );
		lcAtend.setReadOnly( true );

		// lcAtendTecn and lcAtendExec both read ATENDENTE and also require ATUACOMOTECNICO='S'.
		// lcAtend and lcAtendReq read the same table but only require the atendente to be active.
		// Each field gets its own list so the four lookups do not overwrite one another.
		lcAtendTecn.add( new GuardaCampo( txtCodTecn, "CodAtend", "Cód.Atend.", (byte) 1, false) );
		lcAtendTecn.add( new GuardaCampo( txtNomeTecnico, "NomeAtend", "Nome do Técnico responsável", (byte) -3, false) );
		lcAtendTecn.setWhereAdic("ATIVOATEND='S' AND ATUACOMOTECNICO='S' "); 
		txtCodTecn.setTabelaExterna(lcAtendTecn);
		txtNomeTecnico.setListaCampos(lcAtendTecn);
		lcAtendTecn.montaSql( false, "ATENDENTE", "AT" );
		lcAtendTecn.setQueryCommit( false );
		lcAtendTecn.setReadOnly( true );

		lcAtendReq.add( new GuardaCampo( txtCodReq, "CodAtend", "Cód.Req.", (byte) 1, false) );
		lcAtendReq.add( new GuardaCampo( txtNomeRequerente, "NomeAtend", "Nome do Requerente", (byte) -3, false) );
		lcAtendReq.setWhereAdic("ATIVOATEND='S' "); 
		txtCodReq.setTabelaExterna(lcAtendReq);
		txtNomeRequerente.setListaCampos(lcAtendReq);
		lcAtendReq.montaSql( false, "ATENDENTE", "AT" );
		lcAtendReq.setQueryCommit( false );
		lcAtendReq.setReadOnly( true );

		lcAtendExec.add( new GuardaCampo( txtCodExec, "CodAtend", "Cód.Exec.", (byte) 1, false) );
		lcAtendExec.add( new GuardaCampo( txtNomeExecutor, "NomeAtend", "Nome do Executor", (byte) -3, false) );
		lcAtendExec.setWhereAdic("ATIVOATEND='S' AND ATUACOMOTECNICO='S' "); 
		txtCodExec.setTabelaExterna(lcAtendExec);
		txtNomeExecutor.setListaCampos(lcAtendExec);
		lcAtendExec.montaSql( false, "ATENDENTE", "AT" );
		lcAtendExec.setQueryCommit( false );
		lcAtendExec.setReadOnly( true );

		lcAlmox.add( new GuardaCampo( txtCodAlmoxItOS, "codalmox", "Cod.Almox.", (byte) 1, false) );
		lcAlmox.add( new GuardaCampo( txtDescAlmoxItOS, "DescAlmox", "Descrição do Almoxarifado", (byte) -3, false) );
		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		lcAlmox.setQueryCommit( false );
		lcAlmox.setReadOnly( true );
		txtCodAlmoxItOS.setTabelaExterna(lcAlmox);
		
		
		// With USABARRPROD on, the same three fields are added in a different order: description
		// and barcode come before the code. CodProd stays the field marked (byte) 1 in both
		// branches.
		if ((Boolean) oPrefs[PrefOS.USABARRPROD.ordinal()]) {
			lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produtos", (byte) -3, false) );
			lcProd.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", (byte) -3, false) );
			lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", (byte) 1, false) );
			
		}
		else {
			lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", (byte) 1, false) );
			lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produtos", (byte) -3, false) );
			lcProd.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", (byte) -3, false) );
			
		}
		lcProd.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtTipoProd, "TipoProd", "Tipo", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", (byte) -3, false) );
		
		// The product balance is loaded into txtSldLiqProd only when Aplicativo.iCodFilial is 1.
		// lcLote also writes SldLiqLote into the same field, so whichever list loads last decides
		// what it shows.
		if (Aplicativo.iCodFilial==1) {
			lcProd.add( new GuardaCampo( txtSldLiqProd, "SldLiqProd", "Saldo", (byte) -3, false) );
		}
		
		lcProd.add( new GuardaCampo( txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtPrecoPromoc, "PrecoPromoc", "Prc.Promocional", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtPrecoAux01, "PrecoAux01", "Prc.Auxiliar 01", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtPrecoAux02, "PrecoAux02", "Prc.Auxiliar 02", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtPrecoAux03, "PrecoAux03", "Prc.Auxiliar 03", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtPrecoAux04, "PrecoAux04", "Prc.Auxiliar 04", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtLocalProd, "LocalProd", "Local armaz.", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtCustoMPMProd, "CustoMPMProd", "Custo MPM", (byte) -3, false) );
		lcProd.add( new GuardaCampo( txtDescProdAux, "DescAuxProd", "Descrição auxiliar do produtos", (byte) -3, false) );
		// Choosing a product also sets the item's almoxarifado code, with txtDescAlmoxItOS as its
		// description. That field is also the code of lcAlmox, so the user can still pick a
		// different one.
		lcProd.add( new GuardaCampo( txtCodAlmoxItOS, "CodAlmox", "Cód.almox.", (byte) -3, txtDescAlmoxItOS, false) );
		lcProd.add( new GuardaCampo( txtCLoteProd, "CLoteProd", "C/Lote", (byte) -3, false) );
		
		// The same filter is used by lcProd, lcProd2 and lcProd3, so the code, reference and
		// barcode lookups always offer the same products. With VENDAMATPRIM on it reads
		// "ATIVOPROD='S' AND TIPOPROD IN ('P','S','F','M')"; with it off, the ",'M'" is left out
		// and the list closes after 'F'.
		String sWhereAdicProd = "ATIVOPROD='S' AND TIPOPROD IN ('P','S','F'"+(((Boolean) oPrefs[PrefOS.VENDAMATPRIM.ordinal()]) ? ",'M'" : "")+")";

		lcProd.setWhereAdic( sWhereAdicProd );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		lcProd.setReadOnly( true );
		txtCodProd.setTabelaExterna(lcProd);
		lcProd.setBounds(15,15,900,600);
		lcProd.setLocation(15,15);

		lcProd2.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", (byte) 1, txtDescProd, false) );
		lcProd2.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", (byte) -3, false ) );
		lcProd2.add( new GuardaCampo( txtTipoProd, "TipoProd", "Tipo", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtLocalProd, "LocalProd", "Local armaz.", (byte) -3, false) );
		
		if (Aplicativo.iCodFilial==1) {
			lcProd2.add( new GuardaCampo( txtSldLiqProd, "SldLiqProd", "Saldo", (byte) -3, false) );
		}
		
		lcProd2.add( new GuardaCampo( txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtPrecoPromoc, "PrecoPromoc", "Prc.Promocional", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtPrecoAux01, "PrecoAux01", "Prc.Auxiliar 01", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtPrecoAux02, "PrecoAux02", "Prc.Auxiliar 02", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtPrecoAux03, "PrecoAux03", "Prc.Auxiliar 03", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtPrecoAux04, "PrecoAux04", "Prc.Auxiliar 04", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtCustoMPMProd, "CustoMPMProd", "Custo MPM", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtDescProdAux, "DescAuxProd", "Descrição auxiliar do produtos", (byte) -3, false) );
		lcProd2.add( new GuardaCampo( txtCodAlmoxItOS, "CodAlmox", "Cód.almox.", (byte) -3, txtDescAlmoxItOS, false) );
		lcProd2.add( new GuardaCampo( txtCLoteProd, "CLoteProd", "C/Lote", (byte) -3, false) );
		txtRefProd.setNomeCampo( "RefProd" );
		// txtRefProd is bound to the item list lcDet and opens lcProd2. A product found by
		// reference then fills the same code, description and price fields that lcProd fills.
		txtRefProd.setListaCampos( lcDet );
		lcProd2.setWhereAdic( sWhereAdicProd );
		lcProd2.montaSql( false, "PRODUTO", "EQ" );
		lcProd2.setQueryCommit( false );
		lcProd2.setReadOnly( true );
		txtRefProd.setTabelaExterna( lcProd2 );

		lcProd3.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Cód.barras", (byte) 1, false) );
		lcProd3.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtTipoProd, "TipoProd", "Tipo", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", (byte) -3, false) );
		
		if (Aplicativo.iCodFilial==1) {
			lcProd3.add( new GuardaCampo( txtSldLiqProd, "SldLiqProd", "Saldo", (byte) -3, false) );
		}
		
		lcProd3.add( new GuardaCampo( txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtPrecoPromoc, "PrecoPromoc", "Prc.Promocional", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtPrecoAux01, "PrecoAux01", "Prc.Auxiliar 01", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtPrecoAux02, "PrecoAux02", "Prc.Auxiliar 02", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtPrecoAux03, "PrecoAux03", "Prc.Auxiliar 03", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtPrecoAux04, "PrecoAux04", "Prc.Auxiliar 04", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtDescProdAux, "DescAuxProd", "Descrição auxiliar do produtos", (byte) -3, false) );
		lcProd3.add( new GuardaCampo( txtCLoteProd, "CLoteProd", "C/Lote", (byte) -3, false) );
		txtCodBarras.setNomeCampo( "CodBarProd" );
		// txtCodBarras is bound to lcDet and opens lcProd3, giving a third way to reach the same
		// product fields. Unlike lcProd and lcProd2, lcProd3 does not fill LocalProd or CodAlmox.
		txtCodBarras.setListaCampos( lcDet );
		lcProd3.setWhereAdic( sWhereAdicProd );
		lcProd3.montaSql( false, "PRODUTO", "EQ" );
		lcProd3.setQueryCommit( false );
		lcProd3.setReadOnly( true );
		txtCodBarras.setTabelaExterna( lcProd3 );
		
		txtCodBarras.setSize(200, 20);
		txtDescProd.setSize(360, 20);
		txtCodBarras.setSize(150, 20);
		txtRefProd.setSize(150, 20);
		txtDescProdAux.setSize(250, 20);
		

		// lcOS2 reads the order's discount, addition and total values from ORDSERVICO into
		// read-only fields. No field is given it as external table in this method.
		lcOS2.add( new GuardaCampo( txtCodOS, "CodOS", "Cód OS", (byte) 1, false) );
		lcOS2.add( new GuardaCampo( txtPercDescOS, "PercDescOS", "% desc.", (byte) -3, false) );
		lcOS2.add( new GuardaCampo( txtVlrDescOS, "VlrDescOS", "Vlr.desc.", (byte) -3, false) );
		lcOS2.add( new GuardaCampo( txtPercAdicOS, "PercAdicOS", "% adic.", (byte) -3, false) );
		lcOS2.add( new GuardaCampo( txtVlrAdicOS, "VlrAdicOS", "Vlr.adic.", (byte) -3, false) );
		lcOS2.add( new GuardaCampo( txtVlrLiqOS, "VlrLiqOS", "Vlr.total", (byte) -3, false) );
		lcOS2.add( new GuardaCampo( txtVlrProdOS, "VlrProdOS", "Vlr.parcial", (byte) -3, false) );
		lcOS2.add( new GuardaCampo( txtVlrTotMaoObrOS, "VlrTotMaoObrOS", "Vlr.Mão de Obra", (byte) -3, false ) );
		lcOS2.montaSql( false, "ORDSERVICO", "VD" );
		lcOS2.setQueryCommit( false );
		lcOS2.setReadOnly( true );

		lcTran.add( new GuardaCampo( txtCodTran, "CodTran", "Cód.transp.", (byte) 1, false) );
		lcTran.add( new GuardaCampo( txtRazTran, "RazTran", "Razão Social da Transportadora", (byte) -3, false) );
		lcTran.montaSql( false, "TRANSP", "VD" );
		lcTran.setQueryCommit( false );
		lcTran.setReadOnly( true );
		txtCodTran.setTabelaExterna( lcTran );

		// Only the "V" branch wires anything. lcVeiculo is built only when sTipoOS already holds
		// "V" at the moment this method runs, so sTipoOS must be set before montaListaCampos is
		// called.
		if (sTipoOS.equals( "A" )) { // Só para autorizadas

		} 
		else if (sTipoOS.equals( "V" )) { // Só para veículos

			lcVeiculo.add( new GuardaCampo( txtCodVeic, "CodVeic", "Cod.Veíc.", (byte) 1, false) );
			lcVeiculo.add( new GuardaCampo( txtDescVeic, "DescVeic", "Descrição do Veículo", (byte) -3, false) );
			lcVeiculo.add( new GuardaCampo( txtRenavamVeic, "RenavamVeic", "Renavam", (byte) -3, false) );
			lcVeiculo.add( new GuardaCampo( txtPlacaVeic, "PlacaVeic", "Placa", (byte) -3, false) );
			lcVeiculo.add( new GuardaCampo( txtCorVeic, "CorVeic", "Cor", (byte) -3, false) );
			lcVeiculo.add( new GuardaCampo( txtChassiVeic, "ChassiVeic", "Nº Chassi", (byte) -3, false) );
			lcVeiculo.add( new GuardaCampo( txtMotorVeic, "MotorVeic", "Nº Motor", (byte) -3, false) );
			lcVeiculo.add( new GuardaCampo( txtCodMarca, "CodMarca", "Cód.Marca", (byte) -3, false) );
			lcVeiculo.add( new GuardaCampo( txtKmVeic, "KmVeic", "Kilometragem", (byte) -3, false) );
			lcVeiculo.montaSql( false, "VEICULO", "VD" );
			lcVeiculo.setQueryCommit( false );
			lcVeiculo.setReadOnly( true );
			txtCodVeic.setTabelaExterna( lcVeiculo );

		} 
		else if (sTipoOS.equals( "O" )) { // Só para outros
		}
	}
}
