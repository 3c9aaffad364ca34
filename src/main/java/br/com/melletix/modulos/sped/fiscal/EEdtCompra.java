/*
 * Runs a purchase maintenance screen over CPCOMPRA. It lists purchases for a date range and
 * optional filters, lets the user edit most grid columns in place, writes the ticked rows back,
 * and deletes one purchase together with its dependent rows. The constructor wires read-only
 * lookup lists to the filter fields, builds grid columns whose order must match EColTabCompra, and
 * registers the listeners. carregaGridManut turns the filled filters into one parameterized query,
 * refills the grid and sums the footer totals; salvar and excluir both call it again when they
 * finish. Database work uses the inherited con, and setConexao hands that connection to every
 * lookup list.
 */
package br.com.melletix.modulos.sped.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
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
 * One actionPerformed serves every button by comparing the event source. The same instance is also
 * registered as the load listener of the supplier lookup and as the change listener of the tabbed
 * pane.
 */
public class EEdtCompra extends EFilho implements ActionListener, CarregaListener, ChangeListener, KeyListener {
	
	/**
	 * Builds the whole screen in a fixed order: window size, lookup lists, grid columns and
	 * widths, editable flags, filter layout, footer totals, then listeners. super(false) runs
	 * before the field initializers, so size already holds the main window size when this body
	 * starts.
	 */
	public EEdtCompra() {
		  super(false);
		  setTitulo("Manutenção de Compras");
		  // Shrinks the captured size by 9 pixels each way, then hands setAtribos the width less
		  // 11 and the height less 125. For example, a 1024x768 main window gives 1015x759, and
		  // setAtribos receives 1004x634 at origin 0,0.
		  size.height-=9;
		  size.width-=9;
		  setAtribos(0,0, size.width-11, size.height-125);
		  btSelTodos.setToolTipText("Selecionar Todos");
		  btSalvar.setToolTipText("Salvar Selecionados");
		  btExcluirManut.setToolTipText("Excluir Compra Selecionada");
		  btImprimir.setToolTipText("Impressão do Relatório");
		  btCadReceber.setToolTipText("Lançamento Selecionado");
		  btExcel.setToolTipText("Exporta para formato Excel");
		  btSair.setToolTipText("Sair");
		  // Both period fields start at the current day, so a first load with no edits covers only
		  // that one day.
		  txtDatainiManut.setVlrDate(new Date());
		  txtDatafimManut.setVlrDate(new Date());
		  Container c = getContentPane();
		  c.setLayout(new BorderLayout());
		  c.add(pnRod,BorderLayout.SOUTH);
		  c.add(tpn,BorderLayout.CENTER);
		  btSair.setPreferredSize(new Dimension(90, 40));
		  pnLegenda.setPreferredSize(new Dimension(1200, 40));
		  // The legend panel has a null layout, so the footer labels and total fields added to it
		  // further down appear only because each one gets explicit bounds.
		  pnLegenda.setLayout(null);
		  pnRod.setBorder(BorderFactory.createEtchedBorder());
		  pnRod.setPreferredSize(new Dimension(500, 42));
		  pnRod.add(btSair, BorderLayout.EAST);
		  pnRod.add(pnLegenda, BorderLayout.WEST);	  
		  // Each lookup list below follows one pattern: the first GuardaCampo is the DB_PK key
		  // typed by the user, and the DB_SI fields are filled from the looked-up row. Each list
		  // is made read-only with query commit off, and is then bound to its key field with
		  // setTabelaExterna.
		  lcFilial.setUsaME(false);
		  lcFilial.add(new GuardaCampo(txtCodFilial, "CodFilial", "Cód.Fil.", ListaCampos.DB_PK, false));
		  lcFilial.add(new GuardaCampo(txtRazFilial, "RazFilial", "Razão Social da Filial", ListaCampos.DB_SI, false));
		  lcFilial.add(new GuardaCampo(txtNomeFilial, "NomeFilial", "Nome da Filial", ListaCampos.DB_SI, false));
		  lcFilial.add(new GuardaCampo(txtCidFilial, "CidFilial", "Cidade", ListaCampos.DB_SI, false));
		  lcFilial.add(new GuardaCampo(txtUFFilial, "UFFilial", "UF", ListaCampos.DB_SI, false));
		  lcFilial.add(new GuardaCampo(txtEndFilial, "EndFilial", "Endereço", ListaCampos.DB_SI, false));
		  lcFilial.add(new GuardaCampo(txtNumFilial, "NumFilial", "Número", ListaCampos.DB_SI, false));
		  lcFilial.add(new GuardaCampo(txtCnpjFilial, "CnpjFilial", "CNPJ", ListaCampos.DB_SI, false));
		  lcFilial.add(new GuardaCampo(txtInscFilial, "InscFilial", "Insc.Estadual", ListaCampos.DB_SI, false));
		  txtRazFilial.setSize(297, 20);
		  txtNomeFilial.setSize(297, 20);
		  txtEndFilial.setSize(297, 20);		  
		  txtCnpjFilial.setSize(120, 20);
		  txtInscFilial.setSize(130, 20);
		  txtCidFilial.setSize(130, 20);
		  // montaSql is called only after all GuardaCampo entries are added, since it builds the
		  // lookup query from the fields registered so far.
		  lcFilial.montaSql(false, "FILIAL", "SG");
		  lcFilial.setQueryCommit(false);
		  lcFilial.setReadOnly(true);
		  txtCodFilial.setTabelaExterna(lcFilial);	  
		  // The supplier code typed here is also bound as C.CODFOR in carregaGridManut, while the
		  // name, CNPJ and state fields are only display values filled by the lookup.
		  lcFor.add(new GuardaCampo(txtCodFor,"CodFor","Cód.Fornec.",ListaCampos.DB_PK,false));
		  lcFor.add(new GuardaCampo(txtRazFor,"RazFor","Razão Social do Fornecedor",ListaCampos.DB_SI,false));
		  lcFor.add(new GuardaCampo(txtCnpjFor,"CnpjFor","CNPJ",ListaCampos.DB_SI,false));
		  lcFor.add(new GuardaCampo(txtEstFor,"UFFor","UF",ListaCampos.DB_SI,false));
		  txtCnpjFor.setSize(150,20);
		  lcFor.montaSql(false,"FORNECED","CP");
		  lcFor.setQueryCommit(false);
		  lcFor.setReadOnly(true);
		  txtCodFor.setTabelaExterna(lcFor);
		  txtCodFor.setFK(true);
		  txtCodFor.setNomeCampo("CodFor");	  
		  // The situation code filters C.CODSITDOC as a string, so the two-character code must
		  // match the stored value exactly after trimming.
		  lcSitDoc.add(new GuardaCampo(txtCodSitDoc, "CodSitDoc", "Cód.Sit.", ListaCampos.DB_PK, false));
		  lcSitDoc.add(new GuardaCampo(txtDescSitDoc, "DescSitDoc", "Descrição da Situação do documento", ListaCampos.DB_SI, false));
		  lcSitDoc.montaSql(false, "TABSITDOC", "SG");
		  lcSitDoc.setQueryCommit(false);
		  lcSitDoc.setReadOnly(true);
		  txtCodSitDoc.setTabelaExterna(lcSitDoc);
		  txtCodSitDoc.setFK(true);
		  txtCodSitDoc.setNomeCampo("CodSitDoc");
		  // Limits the movement-type lookup to rows with ESTIPOMOV='E' that are either open to all
		  // users (TUSUTIPOMOV='S') or linked in EQTIPOMOVUSU to the current company, the user's
		  // branch and the logged user ID. The user ID is concatenated into the SQL text with each
		  // single quote doubled, so a name containing an apostrophe stays inside the string
		  // literal.
		  StringBuilder wherestatus = new StringBuilder();
		  wherestatus.append("((ESTIPOMOV = 'E') AND");
		  wherestatus.append(" ( TUSUTIPOMOV='S' OR\tEXISTS");
		  wherestatus.append(" (SELECT * FROM EQTIPOMOVUSU TU WHERE ");
		  wherestatus.append("TU.CODEMP=EQTIPOMOV.CODEMP AND TU.CODFILIAL=EQTIPOMOV.CODFILIAL ");
		  wherestatus.append("AND TU.CODTIPOMOV=EQTIPOMOV.CODTIPOMOV AND TU.CODEMPUS=").append(Aplicativo.iCodEmp);
		  wherestatus.append(" AND TU.CODFILIALUS=").append(ListaCampos.getMasterFilial("SGUSUARIO"));
		  wherestatus.append(" AND TU.IDUSU='").append(String.valueOf(Aplicativo.strUsuario).replace("'", "''"));
		  wherestatus.append("') ) )");
		  lcTipoMov.add(new GuardaCampo(txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false));
		  lcTipoMov.add(new GuardaCampo(txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false));
		  // setWhereAdic is set before montaSql so that the extra condition is part of the lookup
		  // query it builds.
		  lcTipoMov.setWhereAdic(wherestatus.toString());
		  lcTipoMov.montaSql(false, "TIPOMOV", "EQ");
		  lcTipoMov.setQueryCommit(false);
		  lcTipoMov.setReadOnly(true);
		  txtCodTipoMov.setTabelaExterna(lcTipoMov);
		  txtCodTipoMov.setFK(true);
		  txtCodTipoMov.setNomeCampo("CodTipoMov");
		  // The series lookup also fills txtCodDocFisc from the same row. That field is not placed
		  // on the panel and is not read by the filter query.
		  lcSerie.add(new GuardaCampo(txtSerie, "Serie", "Série", ListaCampos.DB_PK, false));
		  lcSerie.add(new GuardaCampo(txtCodDocFisc, "CodDocFisc", "Cod.Doc.Fisc", ListaCampos.DB_SI, false));
		  lcSerie.montaSql(false, "SERIE", "LF");
		  lcSerie.setQueryCommit(false);
		  lcSerie.setReadOnly(true);
		  txtSerie.setTabelaExterna(lcSerie);
		  txtSerie.setFK(true);
		  txtSerie.setNomeCampo("Serie");
		  lcUsu.add(new GuardaCampo(txtIDUsu, "IDUsu", "ID Usuário", ListaCampos.DB_PK, false));
		  lcUsu.add(new GuardaCampo(txtNomeUsu, "NomeUsu", "Nome do Usuário", ListaCampos.DB_SI, false));
		  lcUsu.montaSql(false, "USUARIO", "SG");
		  lcUsu.setQueryCommit(false);
		  lcUsu.setReadOnly(true);
		  txtIDUsu.setTabelaExterna(lcUsu);
		  txtIDUsu.setFK(true);
		  txtIDUsu.setNomeCampo("IdUsu");
		  // Only one tab is added. The grid panel holds the scrolling table in the centre and a
		  // narrow column of action buttons on the east side.
		  tpn.addTab("Manutenção",pnManut);		  
		  pnManut.add(pinManut, BorderLayout.NORTH);
		  pnTabManut.add(pinBotoesManut, BorderLayout.EAST);
		  pnTabManut.add(spnManut, BorderLayout.CENTER);
		  pnManut.add(pnTabManut, BorderLayout.CENTER);	
		  // Headers must be added in exactly the order of EColTabCompra, because widths, loading
		  // and saving all address columns by index; 48 headers map to ordinals 0 to 47. Column 0
		  // has an empty header and holds the Boolean tick that salvar reads.
		  tabManut.adicColuna("");
		  tabManut.adicColuna("St.");
		  tabManut.adicColuna("Filial");
		  tabManut.adicColuna("Cod.Compra");
		  tabManut.adicColuna("Cód.Fornec.");
		  tabManut.adicColuna("Razão Social do Fornecedor");
		  tabManut.adicColuna("CNPJ Fornecedor");
		  tabManut.adicColuna("Cód.Doc.Fisc.");
		  tabManut.adicColuna("Série");
		  tabManut.adicColuna("Cód.Tp.mov.");
		  tabManut.adicColuna("Desc.do Tipo de movimento");
		  tabManut.adicColuna("Cód.Sit.");
		  tabManut.adicColuna("Descrição Sit. documento");
		  tabManut.adicColuna("Doc.");
		  tabManut.adicColuna("Chave NFe");
		  tabManut.adicColuna("Dt.Emissão");
		  tabManut.adicColuna("Dt.Entrada");
		  tabManut.adicColuna("Ind.Emit.");
		  tabManut.adicColuna("Cód.Plano pag.");
		  tabManut.adicColuna("Desc.Plano pagamento");
		  tabManut.adicColuna("Vlr.Prod.");
		  tabManut.adicColuna("Perc.Desc.");
		  tabManut.adicColuna("Vlr.Desc.");
		  tabManut.adicColuna("Vlr.Desc.It.");
		  tabManut.adicColuna("Vlr.Compra");
		  tabManut.adicColuna("Vlr.Base ICMS");
		  tabManut.adicColuna("Vlr.ICMS");
		  tabManut.adicColuna("Vlr.Isentas");
		  tabManut.adicColuna("Vlr.Outras");
		  tabManut.adicColuna("Vlr.Líquido");
		  tabManut.adicColuna("Vlr.Frete");
		  tabManut.adicColuna("Vlr.Adic.");
		  tabManut.adicColuna("Vlr.Base IPI");
		  tabManut.adicColuna("Perc.IPI");
		  tabManut.adicColuna("Vlr.IPI");
		  tabManut.adicColuna("Bloqueada?");
		  tabManut.adicColuna("Cod.Trans.");
		  tabManut.adicColuna("Razão Social do Transportador");
		  tabManut.adicColuna("Vlr.Base ICMS ST");
		  tabManut.adicColuna("Vlr.ICMS ST");
		  tabManut.adicColuna("Vlr.Base ISS");
		  tabManut.adicColuna("Vlr.ISS");
		  tabManut.adicColuna("Vlr.Aprox.Impostos");
		  tabManut.adicColuna("Vlr.PIS");
		  tabManut.adicColuna("Vlr.COFINS");
		  tabManut.adicColuna("Clas.Contab.");
		  tabManut.adicColuna("Descrição da Clas.Contabil");
		  tabManut.adicColuna("ID Usu.Ins.");
		  // Widths are set by enum ordinal, so they follow a column if the enum and header order
		  // are changed together.
		  tabManut.setTamColuna(15, EColTabCompra.IMGSTATUS.ordinal());
		  tabManut.setTamColuna(30, EColTabCompra.STATUS.ordinal());
		  tabManut.setTamColuna(50, EColTabCompra.CODFILIAL.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.CODCOMPRA.ordinal());
		  tabManut.setTamColuna(60, EColTabCompra.CODFOR.ordinal());
		  tabManut.setTamColuna(270, EColTabCompra.RAZFOR.ordinal());
		  tabManut.setTamColuna(110, EColTabCompra.CNPJFOR.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.CODDOCFISC.ordinal());
		  tabManut.setTamColuna(60, EColTabCompra.SERIE.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.CODTIPOMOV.ordinal());
		  tabManut.setTamColuna(200, EColTabCompra.DESCTIPOMOV.ordinal());
		  tabManut.setTamColuna(60, EColTabCompra.CODSITDOC.ordinal());
		  tabManut.setTamColuna(200, EColTabCompra.DESCDOCFISC.ordinal());
		  tabManut.setTamColuna(70, EColTabCompra.DOCCOMPRA.ordinal());
		  tabManut.setTamColuna(330, EColTabCompra.CHAVENFECTE.ordinal());
		  tabManut.setTamColuna(100, EColTabCompra.DTEMITCOMPRA.ordinal());
		  tabManut.setTamColuna(100, EColTabCompra.DTENTCOMPRA.ordinal());
		  tabManut.setTamColuna(60, EColTabCompra.INDEMITCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.CODPLANOPAG.ordinal());
		  tabManut.setTamColuna(200, EColTabCompra.DESCPLANOPAG.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRPRODCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.PERCDESCCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRDESCCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRDESCITCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRBASEICMSCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRICMSCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRISENTASCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLROUTRASCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRLIQCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRFRETECOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRADICCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRBASEIPICOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.PERCIPICOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRIPICOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.BLOQCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.CODTRAN.ordinal());
		  tabManut.setTamColuna(200, EColTabCompra.RAZTRAN.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRBASEICMSSTCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRICMSSTCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRBASEISSCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRISSCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRAPROXIMPCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRPISCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.VLRCOFINSCOMPRA.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.CLASSCONTAB.ordinal());
		  tabManut.setTamColuna(170, EColTabCompra.DESCCLASSCONTAB.ordinal());
		  tabManut.setTamColuna(90, EColTabCompra.IDUSUINS.ordinal());
		  // Columns 1 to 46 get explicit flags. Status, branch, purchase code, supplier name,
		  // series, movement-type description, IPI percent and the two accounting-class columns
		  // are locked. The other columns in 4 to 44 accept typing, and their text is what salvar
		  // converts and writes back.
		  tabManut.setColunaEditavel(1, false);
		  tabManut.setColunaEditavel(2, false);
		  tabManut.setColunaEditavel(3, false);
		  tabManut.setColunaEditavel(4, true);
		  tabManut.setColunaEditavel(5, false);
		  tabManut.setColunaEditavel(6, true);
		  tabManut.setColunaEditavel(7, true);
		  tabManut.setColunaEditavel(8, false);
		  tabManut.setColunaEditavel(9, true);
		  tabManut.setColunaEditavel(10, false);
		  tabManut.setColunaEditavel(11, true);
		  tabManut.setColunaEditavel(12, true);
		  tabManut.setColunaEditavel(13, true);
		  tabManut.setColunaEditavel(14, true);
		  tabManut.setColunaEditavel(15, true);
		  tabManut.setColunaEditavel(16, true);
		  tabManut.setColunaEditavel(17, true);
		  tabManut.setColunaEditavel(18, true);
		  tabManut.setColunaEditavel(19, true);
		  tabManut.setColunaEditavel(20, true);
		  tabManut.setColunaEditavel(21, true);
		  tabManut.setColunaEditavel(22, true);
		  tabManut.setColunaEditavel(23, true);
		  tabManut.setColunaEditavel(24, true);
		  tabManut.setColunaEditavel(25, true);
		  tabManut.setColunaEditavel(26, true);
		  tabManut.setColunaEditavel(27, true);
		  tabManut.setColunaEditavel(28, true);
		  tabManut.setColunaEditavel(29, true);
		  tabManut.setColunaEditavel(30, true);
		  tabManut.setColunaEditavel(31, true);
		  tabManut.setColunaEditavel(32, true);
		  tabManut.setColunaEditavel(33, false);
		  tabManut.setColunaEditavel(34, true);
		  tabManut.setColunaEditavel(35, true);
		  tabManut.setColunaEditavel(36, true);
		  tabManut.setColunaEditavel(37, true);
		  tabManut.setColunaEditavel(38, true);
		  tabManut.setColunaEditavel(39, true);
		  tabManut.setColunaEditavel(40, true);
		  tabManut.setColunaEditavel(41, true);
		  tabManut.setColunaEditavel(42, true);
		  tabManut.setColunaEditavel(43, true);
		  tabManut.setColunaEditavel(44, true);
		  tabManut.setColunaEditavel(45, false);
		  tabManut.setColunaEditavel(46, false);
		  // pinManut places components at absolute x, y, width, height; each label sits 20 pixels
		  // above its field in the same column.
		  pinManut.adic(new JLabelPad("Período"), 7, 0, 250, 20);
		  pinManut.adic(txtDatainiManut, 7, 20, 100, 20);
		  pinManut.adic(new JLabelPad("até",SwingConstants.CENTER), 107, 20, 30, 20);
		  pinManut.adic(txtDatafimManut, 137, 20, 100, 20);
		  pinManut.adic(new JLabel("Cód.Filial"), 310, 0, 70, 20);
		  pinManut.adic(txtCodFilial, 310, 20, 70, 20);
		  // The branch field is marked as a foreign key named CODFILIAL so its lookup resolves the
		  // typed code. An empty value means no branch filter in carregaGridManut.
		  txtCodFilial.setFK(true);
		  txtCodFilial.setNomeCampo("CODFILIAL");
		  pinManut.adic(new JLabel("Cidade da filial"), 383, 0, 232, 20);
		  pinManut.adic(txtCidFilial, 383, 20, 232, 20);
		  pinManut.adic(new JLabelPad("Cód.Fornec."), 7, 40, 80, 20);
		  pinManut.adic(txtCodFor, 7, 60, 80, 20);
		  pinManut.adic(new JLabelPad("Razão Social do Fornecedor"), 90, 40, 217, 20);
		  pinManut.adic(txtRazFor, 90, 60, 217, 20);
		  pinManut.adic(new JLabelPad("Cód.Tp.mov."), 310, 40, 87, 20);
		  pinManut.adic(txtCodTipoMov, 310, 60, 87, 20);
		  pinManut.adic(new JLabelPad("Descrição do Tipo de movimento"), 400, 40, 215, 20);
		  pinManut.adic(txtDescTipoMov, 400, 60, 215, 20);		  
		  pinManut.adic(new JLabelPad("Série"), 7, 80, 90, 20);
		  pinManut.adic(txtSerie, 7, 100, 90, 20);		  
		  pinManut.adic(new JLabelPad("Doc."), 100, 80, 90, 20);
		  pinManut.adic(txtDocCompra, 100, 100, 90, 20);
		  pinManut.adic(new JLabelPad("Cód.Sit."), 193, 80, 87, 20);
		  pinManut.adic(txtCodSitDoc, 193, 100, 87, 20);
		  pinManut.adic(new JLabelPad("Descrição da Situação do documento"), 280, 80, 335, 20);
		  pinManut.adic(txtDescSitDoc, 280, 100, 335, 20);
		  pinManut.adic(new JLabelPad("ID Usuário"), 310, 120, 87, 20);
		  pinManut.adic(txtIDUsu, 310, 140, 87, 20);
		  pinManut.adic(new JLabelPad("Nome do Usuário"), 400, 120, 215, 20);
		  pinManut.adic(txtNomeUsu, 400, 140, 215, 20);
		  // Values and labels are parallel: "E" pairs with entry date and "M" with emission date.
		  // carregaGridManut uses C.DTENTCOMPRA only for "E"; any other value selects
		  // C.DTEMITCOMPRA for both the BETWEEN filter and the sort.
		  vValsData.addElement("E");
		  vValsData.addElement("M");
		  vLabsData.addElement("Dt.Entrada");
		  vLabsData.addElement("Dt.Emissão");
		  rgData = new JRadioGroup<>(2, 1, vLabsData, vValsData);
		  rgData.setVlrString("E");
		  pinManut.adic(new JLabelPad("Filtrar por:"), 620, 0, 110, 20);
		  pinManut.adic(rgData, 620, 20, 110, 65);
		  // The three status checkboxes return "S" when ticked and "N" otherwise. Loading refuses
		  // to run when none is ticked, and a ticked Todas overrides the other two.
		  pinFiltroStatus.adic(cbTodas,5,0,90,20);
          pinFiltroStatus.adic(cbRecebidas,5,20,90,20);
          pinFiltroStatus.adic(cbCanceladas,5,40,90,20);
		  pinManut.adic(new JLabelPad("Filtrar por:"), 620, 85, 110, 20);
		  pinManut.adic(pinFiltroStatus, 620, 105, 110, 65);
		  // These filter-panel buttons sit in one row 45 pixels apart; the grid-side buttons are
		  // stacked 30 pixels apart in pinBotoesManut.
		  pinManut.adic(btCarregaGridManut, 7, 140, 40, 40);
		  pinManut.adic(btSelTodos, 52, 140, 40, 40);
		  pinManut.adic(btSalvar, 97, 140, 40, 40);
		  pinManut.adic(btBaixar, 142, 140, 40, 40);
		  pinManut.adic(btExcel, 187, 140, 40, 40);
		  pinBotoesManut.adic(btBaixaManut, 3, 3, 30, 30);
		  pinBotoesManut.adic(btEditManut, 3, 33, 30, 30);
		  pinBotoesManut.adic(btNovoManut, 3, 63, 30, 30);
		  pinBotoesManut.adic(btExcluirManut, 3, 93, 30, 30);
		  pinBotoesManut.adic(btEstornoManut, 3, 123, 30, 30);
		  btBaixaManut.setEnabled(false);
		  btEditManut.setEnabled(false);
		  btNovoManut.setEnabled(false);
		  btEstornoManut.setEnabled(false);
		  btSelTodos.setEnabled(false);
		  btBaixar.setEnabled(false);
		  // Each footer label and its total field share a row at y=10, placed left to right by
		  // explicit x offsets because pnLegenda has no layout manager.
		  lbQuant.setBounds(5, 10, 45, 23);
		  txtQtdTotCompra.setBounds(50, 10, 70, 23);
		  lbVlrTotProd.setBounds(130, 10, 80, 23);
		  txtVlrTotProdCompra.setBounds(210, 10, 110, 23);
		  lbVlrTotDesc.setBounds(330, 10, 80, 23);
		  txtVlrTotDescCompra.setBounds(410, 10, 110, 23);
		  lbVlrTotLiq.setBounds(530, 10, 90, 23);
		  txtVlrTotLiqCompra.setBounds(600, 10, 110, 23);
		  lbVlrTotBasICMS.setBounds(710, 10, 90, 23);
		  txtVlrTotBasICMSCompra.setBounds(790, 10, 150, 23);
		  lbVlrTotICMS.setBounds(940, 10, 90, 23);
		  txtVlrTotICMSCompra.setBounds(990, 10, 150, 23);
		  pnLegenda.add(lbQuant);
		  pnLegenda.add(txtQtdTotCompra);
		  pnLegenda.add(lbVlrTotProd);
		  pnLegenda.add(txtVlrTotProdCompra);
		  pnLegenda.add(lbVlrTotDesc);
		  pnLegenda.add(txtVlrTotDescCompra);
		  pnLegenda.add(lbVlrTotLiq);
		  pnLegenda.add(txtVlrTotLiqCompra);
		  pnLegenda.add(lbVlrTotBasICMS);
		  pnLegenda.add(txtVlrTotBasICMSCompra);
		  pnLegenda.add(lbVlrTotICMS);
		  pnLegenda.add(txtVlrTotICMSCompra);
		  // The totals are output only; carregaGridManut writes them, and making them read-only
		  // keeps user typing from mixing into the sums.
		  txtQtdTotCompra.setSoLeitura(true);
		  txtVlrTotProdCompra.setSoLeitura(true);
		  txtVlrTotDescCompra.setSoLeitura(true);
		  txtVlrTotLiqCompra.setSoLeitura(true);
		  txtVlrTotBasICMSCompra.setSoLeitura(true);
		  txtVlrTotICMSCompra.setSoLeitura(true);
		  // Every button is routed to this instance's actionPerformed, which tells them apart by
		  // event source.
		  btSair.addActionListener(this);
		  lcFor.addCarregaListener(this);
		  btCarregaGridManut.addActionListener(this);
		  btSelTodos.addActionListener(this);
		  btSalvar.addActionListener(this);
		  btBaixar.addActionListener(this);
		  btEditManut.addActionListener(this); 
		  btNovoManut.addActionListener(this); 
		  btBaixaManut.addActionListener(this); 
		  btExcluirManut.addActionListener(this);
		  btEstornoManut.addActionListener(this);
		  btCadReceber.addActionListener(this);
		  btImprimir.addActionListener(this);
		  btExcel.addActionListener(this);
		  tpn.addChangeListener(this);	
		  // Ticking Todas by default lets the first load pass the at-least-one-status check and
		  // apply no status clause.
		  cbTodas.setVlrString("S");
		  // A double click ticks the clicked row in any column. A single click ticks it unless the
		  // click is on column 1, the status column. These handlers only set the tick to true; a
		  // reload of the grid is what resets every row to false.
		  tabManut.addMouseListener(new MouseAdapter(){
			  public void mouseClicked(MouseEvent mevt) {
				if (mevt.getSource()==tabManut && mevt.getClickCount()==2) {
					tabManut.setValor(new Boolean(true), tabManut.getLinhaSel(), 0);
					bSelecionados=true;
				}
				else if (mevt.getSource()==tabManut && mevt.getClickCount()==1 && tabManut.getSelectedColumn()!=1) {
					tabManut.setValor(new Boolean(true), tabManut.getLinhaSel(), 0);
					bSelecionados=true;
				}
			}
		  });
	}
	
	private static final long serialVersionUID = 1L;
	/**
	 * The ordinal of each constant is the grid column index, so this order must match the
	 * adicColuna calls. salvar reads many columns by literal index, for example 14 for the NFe key
	 * and 35 for the blocked flag, so inserting a constant shifts those numbers and salvar must be
	 * updated in step.
	 */
	private enum EColTabCompra {
		IMGSTATUS, STATUS, CODFILIAL, CODCOMPRA, CODFOR, RAZFOR, CNPJFOR, CODDOCFISC, SERIE, CODTIPOMOV, DESCTIPOMOV, CODSITDOC,
		DESCDOCFISC, DOCCOMPRA, CHAVENFECTE, DTEMITCOMPRA, DTENTCOMPRA, INDEMITCOMPRA, CODPLANOPAG, DESCPLANOPAG, VLRPRODCOMPRA, PERCDESCCOMPRA,
		VLRDESCCOMPRA, VLRDESCITCOMPRA, VLRCOMPRA, VLRBASEICMSCOMPRA, VLRICMSCOMPRA, VLRISENTASCOMPRA, VLROUTRASCOMPRA, VLRLIQCOMPRA, 
		VLRFRETECOMPRA, VLRADICCOMPRA, VLRBASEIPICOMPRA, PERCIPICOMPRA, VLRIPICOMPRA, BLOQCOMPRA, CODTRAN, RAZTRAN, VLRBASEICMSSTCOMPRA, 
		VLRICMSSTCOMPRA, VLRBASEISSCOMPRA, VLRISSCOMPRA, VLRAPROXIMPCOMPRA, VLRPISCOMPRA, VLRCOFINSCOMPRA, CLASSCONTAB, DESCCLASSCONTAB, IDUSUINS} 
	private JTabbedPanePad tpn = new JTabbedPanePad();
	private Tabela tabManut = new Tabela();
	private JScrollPane spnManut = new JScrollPane(tabManut);
	private JPanelPad pnTabManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	private JPanelPad pnLegenda = new JPanelPad(JPanelPad.TP_JPANEL);
	private JPanelPad pinBotoesManut = new JPanelPad(40, 130);
	private JPanelPad pinManut = new JPanelPad(500, 185);
	private JPanelPad pnManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	private JTextFieldPad txtCodVenda = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldPad txtCodFor = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldFK txtRazFor = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);
	private JTextFieldFK txtCnpjFor = new JTextFieldFK(JTextFieldPad.TP_STRING, 14, 0);
	private JTextFieldFK txtEstFor = new JTextFieldFK(JTextFieldPad.TP_STRING, 2, 0);
	/**
	 * The period fields must each hold a full 10-character date before validaPeriodo accepts them
	 * and copies them into dIniManut and dFimManut.
	 */
	private JTextFieldPad txtDatainiManut = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
	private JTextFieldPad txtDatafimManut = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);	
	private JTextFieldPad txtDocCompra = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldPad txtSerie = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldFK txtDescTipoMov = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);
	private JTextFieldPad txtCodSitDoc = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);
	private JTextFieldFK txtDescSitDoc = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
	private JTextFieldPad txtIDUsu = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);
	private JTextFieldFK txtNomeUsu = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
	/**
	 * Footer totals are BigDecimal values in double-typed fields with 18 digits and 5 decimals;
	 * carregaGridManut resets them to zero and then accumulates into them.
	 */
	private JTextFieldPad txtVlrTotLiqCompra = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 18, 5);
	private JTextFieldPad txtVlrTotProdCompra = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 18, 5);
	private JTextFieldPad txtVlrTotDescCompra = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 18, 5);
	private JTextFieldPad txtVlrTotICMSCompra = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 18, 5);
	private JTextFieldPad txtVlrTotBasICMSCompra = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 18, 5);
	private JTextFieldPad txtQtdTotCompra = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 9, 0);
	private JTextFieldPad txtCodFilial = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);
	private JTextFieldFK txtRazFilial = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
	private JTextFieldFK txtNomeFilial = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
	private JTextFieldFK txtEndFilial = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
	private JTextFieldFK txtNumFilial = new JTextFieldFK(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldFK txtCnpjFilial = new JTextFieldFK(JTextFieldPad.TP_STRING, 14, 0);
	private JTextFieldFK txtInscFilial = new JTextFieldFK(JTextFieldPad.TP_STRING, 15, 0);
	private JTextFieldFK txtCidFilial = new JTextFieldFK(JTextFieldPad.TP_STRING, 30, 0);
	private JTextFieldFK txtUFFilial = new JTextFieldFK(JTextFieldPad.TP_STRING, 2, 0);
	private JLabelPad lbQuant = new JLabelPad("Quant.:", SwingConstants.LEFT);
	private JLabelPad lbVlrTotProd = new JLabelPad("Vlr.Tot.Prod.:", SwingConstants.LEFT);
	private JLabelPad lbVlrTotDesc = new JLabelPad("Vlr.Tot.Desc.:", SwingConstants.LEFT);   
	private JLabelPad lbVlrTotLiq = new JLabelPad("Vlr.Tot.Liq.:", SwingConstants.LEFT);
	private JLabelPad lbVlrTotBasICMS = new JLabelPad("Tot.Base ICMS:", SwingConstants.LEFT);   
	private JLabelPad lbVlrTotICMS = new JLabelPad("Tot.ICMS:", SwingConstants.LEFT);
	private JPanelPad pinFiltroStatus = new JPanelPad(300,150);
	private JButton btEditManut = new JButton(Icone.novo("btEditar.gif"));
	private JButton btSelTodos = new JButton(Icone.novo("btTudo.gif"));
	private JButton btSalvar = new JButton(Icone.novo("btSalvar.gif"));
	private JButton btBaixar = new JButton(Icone.novo("btOk.gif"));
	private JButton btNovoManut = new JButton(Icone.novo("btNovo.gif"));
	private JButton btBaixaManut = new JButton(Icone.novo("btOk.gif"));
	private JButton btExcluirManut = new JButton(Icone.novo("btExcluir.gif"));
	private JButton btEstornoManut = new JButton(Icone.novo("btCancelar.gif")); 
	private JButton btImprimir = new JButton(Icone.novo("btImprimeOrc.gif"));
	private JButton btCadReceber = new JButton(Icone.novo("btOrcamento2.gif"));
	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif")); 
	private JButton btCarregaGridManut = new JButton(Icone.novo("btExecuta.gif"));
	private JButton btExcel = new JButton(Icone.novo("btExcel1.png"));           
	private JCheckBoxPad cbTodas = new JCheckBoxPad("Todas", "S", "N");
    private JCheckBoxPad cbRecebidas = new JCheckBoxPad("Recebidas", "S", "N");
    private JCheckBoxPad cbCanceladas = new JCheckBoxPad("Canceladas", "S", "N");
	/**
	 * Stays null until the constructor builds it from the two vectors below, so nothing may read
	 * it before construction finishes.
	 */
	private JRadioGroup<?, ?> rgData = null;    
	private Vector<String> vValsData = new Vector<String>();
	private Vector<String> vLabsData = new Vector<String>();  
	/**
	 * Set only by validaPeriodo on success, and bound as the BETWEEN limits by carregaGridManut,
	 * which calls validaPeriodo first.
	 */
	private Date dIniManut = null;
	private Date dFimManut = null;
	/**
	 * Every lookup list takes this screen as owner and receives its connection in setConexao.
	 */
	private ListaCampos lcFilial = new ListaCampos(this);
	private ListaCampos lcFor = new ListaCampos(this);
	private ListaCampos lcTipoMov = new ListaCampos(this);
	private ListaCampos lcSitDoc = new ListaCampos(this);
	private ListaCampos lcSerie = new ListaCampos(this);
	private ListaCampos lcUsu = new ListaCampos(this);
	private boolean bSelecionados = false;
	/**
	 * Parallel vectors filled by getPagamentos: index i in both gives the branch and the code of
	 * the same payable, which excluirItensPagar uses as the delete key.
	 */
	private Vector<Integer> vPagarFil = new Vector<Integer>();  
	private Vector<Integer> vPagarCod = new Vector<Integer>();
	/**
	 * Field initializers run after super(false) and before the constructor body, so the
	 * constructor can adjust this size.
	 */
	private Dimension size = Aplicativo.telaPrincipal.getSize();   
 
	
	/**
	 * Rebuilds the grid from CPCOMPRA joined to CPFORNECED. It validates the period, builds the
	 * WHERE clause from the filled filters, checks the status boxes, binds parameters in the same
	 * order as their placeholders, fills one row per result, and sums the footer totals. An SQL
	 * error is shown in a dialog and leaves the grid cleared.
	 */
	private void carregaGridManut() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sWhereManut = new StringBuffer();
		StringBuffer sWhereStatus = new StringBuffer();
		// Computed once so that the branch clause and its bind value are added under the same
		// condition and the placeholder count stays aligned.
		boolean Filial = txtCodFilial.getVlrString().trim().length()>0;
		// Returns before any clause or query is built when the period is invalid; validaPeriodo
		// has already shown the reason.
		if (!validaPeriodo())
			return;
		if (Filial) {
			// Every added clause starts with AND because the base query already ends with WHERE
			// F.CODFOR=C.CODFOR AND C.CODEMP=?.
			sWhereManut.append("AND C.CODFILIAL=? ");
		}
		sWhereManut.append(" AND ");
		// For example, with "M" selected this appends AND C.DTEMITCOMPRA BETWEEN ? AND ?, which
		// includes both end dates.
		sWhereManut.append(rgData.getVlrString().equals("E")?"C.DTENTCOMPRA":"C.DTEMITCOMPRA");
		sWhereManut.append(" BETWEEN ? AND ? ");
		// Comparing UPPER(C.IDUSUINS) with the upper-cased input bound later makes the user filter
		// case-insensitive.
		if (!"".equals(txtIDUsu.getVlrString().trim())) {
			sWhereManut.append(" AND UPPER(C.IDUSUINS)=?");
		}
		if (!"".equals(txtCodFor.getVlrString().trim())) {
			sWhereManut.append(" AND C.CODFOR=?");
		}
		if (!"".equals(txtCodTipoMov.getVlrString().trim())) {
			sWhereManut.append(" AND C.CODTIPOMOV=?");
		}
		if (!"".equals(txtSerie.getVlrString().trim())) {
			sWhereManut.append(" AND C.SERIE=?");
		}
		if (!"".equals(txtDocCompra.getVlrString().trim())) {
			sWhereManut.append(" AND C.DOCCOMPRA=?");
		}
		if (!"".equals(txtCodSitDoc.getVlrString().trim())) {
			sWhereManut.append(" AND C.CODSITDOC=? ");
		}
		// This check runs after the filter text is built but before the grid is cleared, so a
		// refused load keeps the rows already shown.
		if (!"S".equals(cbTodas.getVlrString()) && !"S".equals(cbRecebidas.getVlrString()) 
		  && !"S".equals(cbCanceladas.getVlrString())) {
		  Funcoes.mensagemInforma(null, "Você deve selecionar ao menos um filtro de status!");
		  return;
		}
		// Without Todas, each ticked box adds one condition, joined by OR and wrapped in
		// parentheses. For example, Recebidas and Canceladas together give AND ( C.STATUSCOMPRA IN
		// ('C2','C3') OR SUBSTR(C.STATUSCOMPRA,1,1)='C' ). bStatus decides whether OR is needed
		// before the next condition.
		boolean bStatus = false;
		if (!"S".equals(cbTodas.getVlrString())) {
		  if ("S".equals(cbRecebidas.getVlrString())) {
		    sWhereStatus.append(bStatus?" OR ":" ").append("C.STATUSCOMPRA IN ('C2','C3') ");
		    bStatus=true;
		  }
		  if ("S".equals(cbCanceladas.getVlrString())) {
		    sWhereStatus.append(bStatus?" OR ":" ").append("SUBSTR(C.STATUSCOMPRA,1,1)='C' ");
		    bStatus=true;
		  }
		  sWhereManut.append(" AND (").append(sWhereStatus).append(") ");
		}
		try {
			// The grid is cleared before the query runs, so if the query fails the grid stays
			// empty rather than stale.
			tabManut.limpa();
			// Descriptions come from correlated subqueries that yield NULL when nothing matches;
			// the loop turns NULL into an empty cell. The fiscal document description uses FIRST 1
			// because it is matched only on CODDOCFISC. The supplier join in the FROM list is an
			// inner join, so a purchase without a matching CPFORNECED row is not listed.
			sSQL.append("SELECT C.STATUSCOMPRA, C.CODFILIAL, C.CODFOR, F.RAZFOR, F.CNPJFOR, C.SERIE, C.CODTIPOMOV, ");
			sSQL.append("C.CODCOMPRA, (SELECT M.DESCTIPOMOV FROM EQTIPOMOV M WHERE ");
			sSQL.append("M.CODTIPOMOV=C.CODTIPOMOV AND M.CODFILIAL=C.CODFILIALTM AND M.CODEMP=C.CODEMPTM) ");
			sSQL.append("AS DESCTIPOMOV, C.CODSITDOC, (SELECT FIRST 1 T.DESCDOCFISC FROM SGTABDOCFISC T WHERE ");
			sSQL.append("C.CODDOCFISC = T.CODDOCFISC) AS DESCDOCFISC, C.IDUSUINS, C.CODPLANOPAG, C.CLASSCONTAB, ");
			sSQL.append("C.DOCCOMPRA, C.CHAVENFECTE, C.DTEMITCOMPRA, C.DTENTCOMPRA, C.INDEMITCOMPRA, ");
			sSQL.append("C.VLRPRODCOMPRA, C.PERCDESCCOMPRA, C.VLRDESCCOMPRA, C.VLRDESCITCOMPRA, C.VLRCOMPRA, ");
			sSQL.append("C.VLRBASEICMSCOMPRA, C.VLRICMSCOMPRA, C.VLRISENTASCOMPRA, C.VLROUTRASCOMPRA, C.VLRLIQCOMPRA, ");
			sSQL.append("C.VLRFRETECOMPRA, C.VLRADICCOMPRA, C.VLRBASEIPICOMPRA, C.PERCIPICOMPRA, C.VLRIPICOMPRA, ");
			sSQL.append("C.BLOQCOMPRA, C.CODTRAN, (SELECT T.RAZTRAN FROM VDTRANSP T WHERE T.CODTRAN = C.CODTRAN ");
			sSQL.append("AND T.CODFILIAL = C.CODFILIALTN AND T.CODEMP = C.CODEMPTN) AS RAZTRAN, C.VLRBASEICMSSTCOMPRA, "); 
			sSQL.append("C.VLRICMSSTCOMPRA, C.VLRBASEISSCOMPRA, C.VLRISSCOMPRA, C.VLRAPROXIMPCOMPRA, C.VLRPISCOMPRA, ");
			sSQL.append("C.VLRCOFINSCOMPRA, C.VLRPISSTCOMPRA, C.VLRCOFINSSTCOMPRA, C.CODDOCFISC, ");
			sSQL.append("(SELECT P.DESCPLANOPAG FROM FNPLANOPAG P WHERE P.CODPLANOPAG=C.CODPLANOPAG AND P.CODFILIAL=C.CODFILIALPG AND P.CODEMP=C.CODEMPPG) DESCPLANOPAG, ");
			sSQL.append("(SELECT CL.DESCCLASSCONTAB FROM SPCLASSCONTAB CL WHERE CL.CODEMP=C.CODEMP AND CL.CODFILIAL=1 AND CL.CLASSCONTAB=C.CLASSCONTAB) DESCCLASSCONTAB ");
			sSQL.append("FROM CPCOMPRA C, CPFORNECED F ");
			sSQL.append("WHERE F.CODFOR=C.CODFOR AND C.CODEMP=? ");
			sSQL.append(sWhereManut);
			sSQL.append("ORDER BY ");
			// Rows are ordered by the same date chosen for the filter, then by document number and
			// series.
			sSQL.append(rgData.getVlrString().equals("E")?"C.DTENTCOMPRA,":"C.DTEMITCOMPRA,");
			sSQL.append("C.DOCCOMPRA, C.SERIE");
			ps = con.prepareStatement(sSQL.toString());
			// Placeholders are numbered in the order they appear: company, optional branch, start
			// and end dates, then the optional filters. For example, with a branch and a supplier
			// filled in, 1 is CODEMP, 2 is CODFILIAL, 3 and 4 are the dates and 5 is CODFOR.
			int iparam=1;
			ps.setInt(iparam++, Aplicativo.iCodEmp);
			if(Filial) {
				ps.setInt(iparam++, txtCodFilial.getVlrInteger());
			}
			ps.setDate(iparam++, Funcoes.dateToSQLDate(dIniManut));
			ps.setDate(iparam++, Funcoes.dateToSQLDate(dFimManut));
			// Filtros, na mesma ordem em que entram na cláusula WHERE
			if (!"".equals(txtIDUsu.getVlrString().trim())) {
				// Trimmed and upper-cased to match the UPPER(C.IDUSUINS) comparison in the clause.
				ps.setString(iparam++, txtIDUsu.getVlrString().trim().toUpperCase());
			}
			if (!"".equals(txtCodFor.getVlrString().trim())) {
				ps.setInt(iparam++, txtCodFor.getVlrInteger());
			}
			if (!"".equals(txtCodTipoMov.getVlrString().trim())) {
				ps.setInt(iparam++, txtCodTipoMov.getVlrInteger());
			}
			if (!"".equals(txtSerie.getVlrString().trim())) {
				ps.setString(iparam++, txtSerie.getVlrString().trim());
			}
			if (!"".equals(txtDocCompra.getVlrString().trim())) {
				ps.setInt(iparam++, txtDocCompra.getVlrInteger());
			}
			if (!"".equals(txtCodSitDoc.getVlrString().trim())) {
				ps.setString(iparam++, txtCodSitDoc.getVlrString().trim());
			}
			rs = ps.executeQuery();
			// i is the row index passed to setValor and qtd is the count shown in the footer; both
			// advance once per result row.
			int qtd = 0;
			int i = 0;
			txtVlrTotLiqCompra.setVlrBigDecimal(BigDecimal.ZERO);
			txtVlrTotProdCompra.setVlrBigDecimal(BigDecimal.ZERO);
			txtVlrTotDescCompra.setVlrBigDecimal(BigDecimal.ZERO);
			txtVlrTotICMSCompra.setVlrBigDecimal(BigDecimal.ZERO);
			txtVlrTotBasICMSCompra.setVlrBigDecimal(BigDecimal.ZERO);
			while (rs.next()) {
				// adicLinha appends an empty row, and the cells are then set by enum ordinal.
				// Column 0 starts as false, so every reload unticks all rows.
				tabManut.adicLinha();
				tabManut.setValor(new Boolean(false), i, 0);
				tabManut.setValor(rs.getString("STATUSCOMPRA"), i, EColTabCompra.STATUS.ordinal());
				tabManut.setValor(rs.getInt("CODFILIAL"), i, EColTabCompra.CODFILIAL.ordinal());
				tabManut.setValor(rs.getInt("CODCOMPRA"), i, EColTabCompra.CODCOMPRA.ordinal());
				tabManut.setValor(rs.getInt("CODFOR"), i, EColTabCompra.CODFOR.ordinal());
				// NULL strings become "" because salvar treats an empty cell as SQL NULL when it
				// writes the row back.
				tabManut.setValor(rs.getString("RAZFOR")!=null?rs.getString("RAZFOR"):"", i, EColTabCompra.RAZFOR.ordinal());
				tabManut.setValor(rs.getString("CNPJFOR")!=null?rs.getString("CNPJFOR"):"", i, EColTabCompra.CNPJFOR.ordinal());
				tabManut.setValor(rs.getString("CODDOCFISC")!=null?rs.getString("CODDOCFISC"):"", i, EColTabCompra.CODDOCFISC.ordinal());
				tabManut.setValor(rs.getString("SERIE")!=null?rs.getString("SERIE"):"", i, EColTabCompra.SERIE.ordinal());
				tabManut.setValor(rs.getInt("CODTIPOMOV"), i, EColTabCompra.CODTIPOMOV.ordinal());
				tabManut.setValor(rs.getString("DESCTIPOMOV")!=null?rs.getString("DESCTIPOMOV"):"", i, EColTabCompra.DESCTIPOMOV.ordinal());
				tabManut.setValor(rs.getString("CODSITDOC")!=null?rs.getString("CODSITDOC"):"", i, EColTabCompra.CODSITDOC.ordinal());
				tabManut.setValor(rs.getString("DESCDOCFISC")!=null?rs.getString("DESCDOCFISC"):"", i, EColTabCompra.DESCDOCFISC.ordinal());
				// JDBC getInt returns 0 for SQL NULL, so integer columns show 0 rather than a
				// blank.
				tabManut.setValor(rs.getInt("DOCCOMPRA"), i, EColTabCompra.DOCCOMPRA.ordinal());
				tabManut.setValor(rs.getString("CHAVENFECTE")!=null?rs.getString("CHAVENFECTE"):"", i, EColTabCompra.CHAVENFECTE.ordinal());
				// Dates are stored as text from sqlDateToStrDate; salvar parses that text back
				// with strDateToDate.
				tabManut.setValor(Funcoes.sqlDateToStrDate(rs.getDate("DTEMITCOMPRA")), i, EColTabCompra.DTEMITCOMPRA.ordinal());
				tabManut.setValor(Funcoes.sqlDateToStrDate(rs.getDate("DTENTCOMPRA")), i, EColTabCompra.DTENTCOMPRA.ordinal());
				tabManut.setValor(rs.getInt("INDEMITCOMPRA"), i, EColTabCompra.INDEMITCOMPRA.ordinal());
				tabManut.setValor(rs.getInt("CODPLANOPAG"), i, EColTabCompra.CODPLANOPAG.ordinal());
				tabManut.setValor(rs.getString("DESCPLANOPAG")!=null?rs.getString("DESCPLANOPAG"):"", i, EColTabCompra.DESCPLANOPAG.ordinal());
				// Decimal columns are stored as text from bdToStr and converted back with strToBd
				// when saving.
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRPRODCOMPRA")), i, EColTabCompra.VLRPRODCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("PERCDESCCOMPRA")), i, EColTabCompra.PERCDESCCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRDESCCOMPRA")), i, EColTabCompra.VLRDESCCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRDESCITCOMPRA")), i, EColTabCompra.VLRDESCITCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRCOMPRA")), i, EColTabCompra.VLRCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRBASEICMSCOMPRA")), i, EColTabCompra.VLRBASEICMSCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRICMSCOMPRA")), i, EColTabCompra.VLRICMSCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRISENTASCOMPRA")), i, EColTabCompra.VLRISENTASCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLROUTRASCOMPRA")), i, EColTabCompra.VLROUTRASCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRLIQCOMPRA")), i, EColTabCompra.VLRLIQCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRFRETECOMPRA")), i, EColTabCompra.VLRFRETECOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRADICCOMPRA")), i, EColTabCompra.VLRADICCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRBASEIPICOMPRA")), i, EColTabCompra.VLRBASEIPICOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("PERCIPICOMPRA")), i, EColTabCompra.PERCIPICOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRIPICOMPRA")), i, EColTabCompra.VLRIPICOMPRA.ordinal());
				tabManut.setValor(rs.getString("BLOQCOMPRA")!=null?rs.getString("BLOQCOMPRA"):"", i, EColTabCompra.BLOQCOMPRA.ordinal());
				// The transporter cell holds an Integer when a code exists and "" otherwise.
				// salvar's "".equals test is false for an Integer, so it binds the code, and it
				// writes NULL for the empty string.
				tabManut.setValor(rs.getString("CODTRAN")!=null?rs.getInt("CODTRAN"):"", i, EColTabCompra.CODTRAN.ordinal());
				tabManut.setValor(rs.getString("RAZTRAN")!=null?rs.getString("RAZTRAN"):"", i, EColTabCompra.RAZTRAN.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRBASEICMSSTCOMPRA")), i, EColTabCompra.VLRBASEICMSSTCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRICMSSTCOMPRA")), i, EColTabCompra.VLRICMSSTCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRBASEISSCOMPRA")), i, EColTabCompra.VLRBASEISSCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRISSCOMPRA")), i, EColTabCompra.VLRISSCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRAPROXIMPCOMPRA")), i, EColTabCompra.VLRAPROXIMPCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRPISCOMPRA")), i, EColTabCompra.VLRPISCOMPRA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRCOFINSCOMPRA")), i, EColTabCompra.VLRCOFINSCOMPRA.ordinal());
				tabManut.setValor(rs.getString("CLASSCONTAB")!=null?rs.getString("CLASSCONTAB"):"", i, EColTabCompra.CLASSCONTAB.ordinal());
				tabManut.setValor(rs.getString("DESCCLASSCONTAB")!=null?rs.getString("DESCCLASSCONTAB"):"", i, EColTabCompra.DESCCLASSCONTAB.ordinal());
				tabManut.setValor(rs.getString("IDUSUINS")!=null?rs.getString("IDUSUINS"):"", i, EColTabCompra.IDUSUINS.ordinal());
				// The footer totals add each row's values to the totals, which start at zero on
				// each load; a null value counts as zero.
				txtVlrTotLiqCompra.setVlrBigDecimal(txtVlrTotLiqCompra.getVlrBigDecimal().add(rs.getBigDecimal("VLRLIQCOMPRA")!=null?rs.getBigDecimal("VLRLIQCOMPRA"):BigDecimal.ZERO));
				txtVlrTotProdCompra.setVlrBigDecimal(txtVlrTotProdCompra.getVlrBigDecimal().add(rs.getBigDecimal("VLRPRODCOMPRA")!=null?rs.getBigDecimal("VLRPRODCOMPRA"):BigDecimal.ZERO));
				txtVlrTotDescCompra.setVlrBigDecimal(txtVlrTotDescCompra.getVlrBigDecimal().add(rs.getBigDecimal("VLRDESCCOMPRA")!=null?rs.getBigDecimal("VLRDESCCOMPRA"):BigDecimal.ZERO));
				txtVlrTotICMSCompra.setVlrBigDecimal(txtVlrTotICMSCompra.getVlrBigDecimal().add(rs.getBigDecimal("VLRICMSCOMPRA")!=null?rs.getBigDecimal("VLRICMSCOMPRA"):BigDecimal.ZERO));
				txtVlrTotBasICMSCompra.setVlrBigDecimal(txtVlrTotBasICMSCompra.getVlrBigDecimal().add(rs.getBigDecimal("VLRBASEICMSCOMPRA")!=null?rs.getBigDecimal("VLRBASEICMSCOMPRA"):BigDecimal.ZERO));
				qtd++;
				i++;
			}
			// Written after the loop, so an empty result shows 0 and totals that stay at zero.
			txtQtdTotCompra.setVlrInteger(qtd);
			rs.close();
			ps.close();
			// Commits only when auto-commit is off, closing the read transaction this query
			// opened.
			if (!con.getAutoCommit())
				con.commit();
		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao montar a tabela de Compras!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		} finally {
			// Only the local references are cleared here; the result set and statement are closed
			// on the success path above.
			ps = null;
			rs = null;
			sSQL = null;
			sWhereManut = null;
			sWhereStatus = null;
		}
	}
	
	/**
	 * Ticks column 0 on every row, the same flag salvar checks, then confirms with a message. An
	 * empty grid skips the loop and still shows the message.
	 */
	private void selecionarTodos() {
		try {
			for (int i = 0; i < tabManut.getNumLinhas(); i++)
				tabManut.setValor(new Boolean(true), i, 0);
			bSelecionados=true;
			Funcoes.mensagemInforma(this, "Todas as linhas selecionadas! ");
		} catch(Exception err) {
			Funcoes.mensagemErro(this, "Erro ao salvar registros na Tabela de Contas a Receber!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		} 
	}

	/**
	 * Writes back every ticked row with one UPDATE keyed by purchase code, branch and session
	 * company. The SET list has 33 placeholders followed by the 3 key placeholders, bound by
	 * literal column index. A row that fails a check stops the whole loop, and updates already run
	 * for earlier ticked rows stay executed. When all rows pass, the grid is reloaded.
	 */
	private void salvar() {
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append("UPDATE CPCOMPRA SET ");
			sSQL.append("CODFOR=?,SERIE=?,CODTIPOMOV=?,CODSITDOC=?,DOCCOMPRA=?,CHAVENFECTE=?,DTEMITCOMPRA=?,"); 
			sSQL.append("DTENTCOMPRA=?,INDEMITCOMPRA=?,VLRPRODCOMPRA=?,PERCDESCCOMPRA=?,VLRDESCCOMPRA=?,");
			sSQL.append("VLRDESCITCOMPRA=?,VLRCOMPRA=?,VLRBASEICMSCOMPRA=?,VLRICMSCOMPRA=?,VLRISENTASCOMPRA=?,");
			sSQL.append("VLROUTRASCOMPRA=?,VLRLIQCOMPRA=?,VLRFRETECOMPRA=?,VLRADICCOMPRA=?,VLRBASEIPICOMPRA=?,"); 
			sSQL.append("PERCIPICOMPRA=?,VLRIPICOMPRA=?,BLOQCOMPRA=?,CODTRAN=?,VLRBASEICMSSTCOMPRA=?,");
			sSQL.append("VLRICMSSTCOMPRA=?,VLRBASEISSCOMPRA=?,VLRISSCOMPRA=?,VLRAPROXIMPCOMPRA=?,");
			sSQL.append("VLRPISCOMPRA=?,VLRCOFINSCOMPRA=? ");
			sSQL.append("WHERE CODCOMPRA=? AND CODFILIAL=? AND CODEMP=?");
			for (int i = 0; i < tabManut.getNumLinhas(); i++) {
				// The placeholder index restarts at 1 for each row because a new statement is
				// prepared per row.
				int ind=1;
				if (((Boolean)tabManut.getValor(i,0)).booleanValue()) {
					String sChaveNFe = (String)tabManut.getValor(i,14);
					// Looks up the CNPJ by the supplier code now in column 4, so an edited
					// supplier code is checked against that supplier's CNPJ. The lookup runs for
					// every ticked row, even when no key check follows.
					String sCnpjFor = getCnpjFor((Integer)tabManut.getValor(i,EColTabCompra.CODFOR.ordinal()));
					String sSerie = (String)tabManut.getValor(i,8);
					Integer iDocCompra = (Integer)tabManut.getValor(i,13);
					Integer iCodFilial = (Integer)tabManut.getValor(i,2);
					Integer iCodCompra = (Integer)tabManut.getValor(i,3);
					String sCodDocFisc = (String)tabManut.getValor(i,7);
					String sCodSitDoc = (String)tabManut.getValor(i,EColTabCompra.CODSITDOC.ordinal());
					// The NFe key is checked only when the fiscal document code is "55" and the
					// situation is not "05". For example, code 55 with situation 00 is checked,
					// while code 55 with situation 05 is not.
					if (!sCodSitDoc.equals("05") && sCodDocFisc.equals("55")) {
						// An invalid key shows the series, document, branch and purchase code,
						// then returns: this row and the later ones are not updated, and the grid
						// is not reloaded.
						if (!Funcoes.validaChaveNFe(sCnpjFor, sSerie, iDocCompra, sChaveNFe, null, true)) {
							Funcoes.mensagemInforma(this, new StringBuilder(
								"Chave NFe inválida para:\nSérie: ")
								.append(sSerie).append("\nDoc: ").append(iDocCompra).append("\nFilial: ").append(iCodFilial)
								.append("\nCod.Compra: ").append(iCodCompra).toString());
							return;
						}
					}
					// The statement is prepared for each ticked row, after the key check passes,
					// so a rejected row never gets a statement.
					ps = con.prepareStatement(sSQL.toString());
					// An empty cell ("") is written as SQL NULL; any other value is cast to the
					// Java type the loader put there, Integer for code columns and String for text
					// columns.
					if ("".equals(tabManut.getValor(i,4)))
						ps.setNull(ind++, Types.INTEGER);
					else	
						ps.setInt(ind++, (Integer)tabManut.getValor(i,4));
					if ("".equals(tabManut.getValor(i,8)))
						ps.setNull(ind++, Types.CHAR);
					else	
						ps.setString(ind++, (String)tabManut.getValor(i,8));
					if ("".equals(tabManut.getValor(i,9)))
						ps.setNull(ind++, Types.INTEGER);
					else	
						ps.setInt(ind++, (Integer)tabManut.getValor(i,9));
					if ("".equals(tabManut.getValor(i,11)))
						ps.setNull(ind++, Types.CHAR);
					else	
						ps.setString(ind++, (String)tabManut.getValor(i,11));
					if ("".equals(tabManut.getValor(i,13)))
						ps.setNull(ind++, Types.INTEGER);
					else	
						ps.setInt(ind++, (Integer)tabManut.getValor(i,13));
					if ("".equals(tabManut.getValor(i,14)))
						ps.setNull(ind++, Types.CHAR);
					else	
						ps.setString(ind++, (String)tabManut.getValor(i,14));
					// Both dates are required; an empty emission or entry date aborts the save
					// with a message, in the same way as an invalid key.
					if ("".equals(((String)tabManut.getValor(i,15)).trim())) {
						Funcoes.mensagemErro(this, "Necessário definir a data de emissão!");
						return;
					}
					// The cell text is parsed to a java.util.Date and then converted to
					// java.sql.Date for binding.
					ps.setDate(ind++, Funcoes.dateToSQLDate(Funcoes.strDateToDate(tabManut.getValor(i,15).toString())));
					if ("".equals(((String)tabManut.getValor(i,16)).trim())) {
						Funcoes.mensagemErro(this, "Necessário definir a data de entrada!");
						return;
					}
					ps.setDate(ind++, Funcoes.dateToSQLDate(Funcoes.strDateToDate(tabManut.getValor(i,16).toString())));
					if ("".equals(tabManut.getValor(i,17)))
						ps.setNull(ind++, Types.INTEGER);
					else	
						ps.setInt(ind++, (Integer)tabManut.getValor(i,17));
					// Columns 20 to 34 hold values and percentages as text, and each one is
					// converted to BigDecimal. Columns 18 and 19 (payment plan) are skipped
					// because the UPDATE does not set them.
					if ("".equals(tabManut.getValor(i,20)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,20)));
					if ("".equals(tabManut.getValor(i,21)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,21)));
					if ("".equals(tabManut.getValor(i,22)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,22)));
					if ("".equals(tabManut.getValor(i,23)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,23)));
					if ("".equals(tabManut.getValor(i,24)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,24)));
					if ("".equals(tabManut.getValor(i,25)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,25)));
					if ("".equals(tabManut.getValor(i,26)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,26)));
					if ("".equals(tabManut.getValor(i,27)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,27)));
					if ("".equals(tabManut.getValor(i,28)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,28)));
					if ("".equals(tabManut.getValor(i,29)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,29)));
					if ("".equals(tabManut.getValor(i,30)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,30)));
					if ("".equals(tabManut.getValor(i,31)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,31)));
					if ("".equals(tabManut.getValor(i,32)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,32)));
					if ("".equals(tabManut.getValor(i,33)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,33)));
					if ("".equals(tabManut.getValor(i,34)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,34)));
					if ("".equals(tabManut.getValor(i,35)))
						ps.setNull(ind++, Types.CHAR);
					else	
						ps.setString(ind++, (String)tabManut.getValor(i,35));
					if ("".equals(tabManut.getValor(i,36)))
						ps.setNull(ind++, Types.INTEGER);
					else	
						ps.setInt(ind++, (Integer)tabManut.getValor(i,36));
					// Column 37, the transporter name, is skipped because it is looked up from
					// CODTRAN and is not a CPCOMPRA column.
					if ("".equals(tabManut.getValor(i,38)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,38)));
					if ("".equals(tabManut.getValor(i,39)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,39)));
					if ("".equals(tabManut.getValor(i,40)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,40)));
					if ("".equals(tabManut.getValor(i,41)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,41)));
					if ("".equals(tabManut.getValor(i,42)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,42)));
					if ("".equals(tabManut.getValor(i,43)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,43)));
					if ("".equals(tabManut.getValor(i,44)))
						ps.setNull(ind++, Types.DECIMAL);
					else	
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i,44)));
					// The key comes from columns 3 and 2, which the grid keeps locked, so edits
					// cannot redirect the UPDATE to another purchase.
					ps.setInt(ind++, (Integer)tabManut.getValor(i,3));
					ps.setInt(ind++, (Integer)tabManut.getValor(i,2));
					ps.setInt(ind++, Aplicativo.iCodEmp);
					ps.executeUpdate();
				}
			}
			// Runs only after every ticked row has been updated; the reload unticks all rows and
			// recomputes the totals from the saved data.
			carregaGridManut();
		} catch(SQLException err) {
			Funcoes.mensagemErro(this, "SQL Erro ao salvar registros na Tabela de Contas a Receber!\n"+err.getMessage(), true, con, err);
			err.printStackTrace();
		} catch(Exception err) {
			Funcoes.mensagemErro(this, "Erro ao salvar registros na Tabela de Contas a Receber!\n"+err.getMessage(), true, con, err);
			err.printStackTrace();
		} finally {
			ps = null;
			sSQL = null;
		}
	}
	
	/**
	 * Checks the period fields and, only on success, copies them into dIniManut and dFimManut.
	 * Text shorter than 10 characters is rejected. An end date before the start date is rejected,
	 * but equal dates pass because before() is strict, so a single day is a valid period.
	 */
	private boolean validaPeriodo() {
		boolean bRetorno = false;
		if (txtDatainiManut.getText().trim().length()<10)
			Funcoes.mensagemInforma(this, "Data inicial inválida!");
		else if (txtDatafimManut.getText().trim().length()<10)
			Funcoes.mensagemInforma(this, "Data final inválida!");
		else if (txtDatafimManut.getVlrDate().before(txtDatainiManut.getVlrDate()))
			Funcoes.mensagemInforma(this, "Data inicial maior que a data final!");
		else {
			bRetorno = true;
			dIniManut = txtDatainiManut.getVlrDate();
			dFimManut = txtDatafimManut.getVlrDate();
		}
		return bRetorno;
	}
	
	/**
	 * Dispatches each button by event source. Sair disposes the screen, select-all and save call
	 * their helpers, delete calls excluir, load calls carregaGridManut, and Excel exports the
	 * current grid to Compras.xls.
	 */
	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource()==btSair)
			dispose();
		else if(evt.getSource()==btEditManut)
			;
		else if(evt.getSource()==btSelTodos)
			selecionarTodos();
		else if(evt.getSource()==btSalvar)
			salvar();
		else if(evt.getSource()==btBaixar)
			;
		else if(evt.getSource()==btBaixaManut)
			;
		else if(evt.getSource()==btNovoManut)
			;
		else if(evt.getSource()==btExcluirManut)
			excluir();
		else if(evt.getSource()==btEstornoManut)
			;
		else if(evt.getSource()==btImprimir)
			;
		else if(evt.getSource()==btCarregaGridManut)
			carregaGridManut();		
		else if(evt.getSource()==btExcel)
	  		Funcoes.geraTabToExcel("Compras.xls", tabManut, "N");
	}

		
	private void imprimir(boolean bVisualizar) {
	}
	
	public void beforeCarrega(CarregaEvent cevt) {	
	}
	
	public void afterCarrega(CarregaEvent cevt) {
	}

	
	public void stateChanged(ChangeEvent cevt) {

	}
	
	/**
	 * Passes the connection to the parent and then to each of the six lookup lists; a lookup can
	 * only resolve a typed code after it has received its connection here.
	 */
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcFilial.setConexao(cn);
		lcFor.setConexao(cn);
		lcTipoMov.setConexao(cn);
		lcSitDoc.setConexao(cn);
		lcSerie.setConexao(cn);
		lcUsu.setConexao(cn);
	}
	
	public void keyPressed(KeyEvent kevt) {
	}

	public void keyReleased(KeyEvent kevt) {
	}

	public void keyTyped(KeyEvent kevt) {
	}
	
	/**
	 * Deletes the highlighted row (getLinhaSel), not the ticked rows. Canceled and blocked
	 * purchases are refused. After confirmation, deletion runs from children to parent: payable
	 * items, payables, stock requests and their items, purchase items, then the purchase itself.
	 * It commits when auto-commit is off and then reloads the grid.
	 */
	public void excluir() {
		
		int iCodCompra = 0;
		int iCodFilial = 0;
		String sStatus = null;
		String sBloqCompra = null;
		String sSQL = null;
		String sTexto = null;
		PreparedStatement ps = null;
		int iLin = tabManut.getLinhaSel();
		// getLinhaSel returns a negative value when no row is highlighted, so nothing is read from
		// the grid in that case.
		if(tabManut.getLinhaSel() < 0) {
			Funcoes.mensagemErro(this, "Selecione uma linha para excluir!");
		}
		else {	
			try {
				iCodCompra = (Integer)tabManut.getValor(iLin,EColTabCompra.CODCOMPRA.ordinal());
				iCodFilial = (Integer)tabManut.getValor(iLin,EColTabCompra.CODFILIAL.ordinal());
				sStatus = (String)tabManut.getValor(iLin,EColTabCompra.STATUS.ordinal());
				sBloqCompra = (String)tabManut.getValor(iLin,EColTabCompra.BLOQCOMPRA.ordinal());
				
				// Any status starting with C counts as canceled; for example "C2" is refused here.
				if(sStatus.substring(0,1).equals("C")) {
					Funcoes.mensagemInforma(this,"Compra está cancelada!");
				}
				else if(sBloqCompra.equals("S")) {
					Funcoes.mensagemInforma(this,"Esta Compra encontra-se bloqueada!"); 
				}
				else {
				    if ( Funcoes.mensagemConfirma(this, "Deseja realmente excluir esta Compra?" ) == JOptionPane.OK_OPTION) {
				    	// Fills vPagarFil and vPagarCod with the payables linked to this purchase;
				    	// the size check below decides whether those deletes run.
				    	getPagamentos(iCodFilial, iCodCompra);
				    	if(vPagarCod.size() > 0) {
				    		// Payable items go first because they are keyed by each payable's own
				    		// branch and code, which are read before the payable rows are removed.
				    		excluirItensPagar();
				    		sSQL = "DELETE FROM FNPAGAR WHERE CODEMPCP=? AND CODFILIALCP=? AND CODCOMPRA=?";
				    		ps = con.prepareStatement(sSQL);
				    		ps.setInt(1, Aplicativo.iCodEmp);
						 	ps.setInt(2, iCodFilial);
							ps.setInt(3, iCodCompra);
							ps.execute();
						}
				    	// excluirRMA removes the stock request and its items, then reloads the
				    	// grid and commits when auto-commit is off, so that step is committed
				    	// before the purchase items are deleted.
				    	excluirRMA(iCodFilial, iCodCompra);
					 	// Purchase items are removed before the purchase row, keeping the usual
					 	// child-before-parent order.
					 	sSQL = "DELETE FROM CPITCOMPRA WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=? ";
						ps = con.prepareStatement(sSQL);
						ps.setInt(1, Aplicativo.iCodEmp);
						ps.setInt(2, iCodFilial);
						ps.setInt(3, iCodCompra);
						ps.execute();
						sSQL = "DELETE FROM CPCOMPRA WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=? ";
						ps = con.prepareStatement(sSQL);
						ps.setInt(1, Aplicativo.iCodEmp);
						ps.setInt(2, iCodFilial);
						ps.setInt(3, iCodCompra);
						ps.execute();
						ps.close();
						if (!con.getAutoCommit())
							con.commit();
						// Reloads after the final delete so the grid and footer totals no longer
						// include the purchase.
						carregaGridManut();
				    }
				}
			} catch (SQLException err) {
				// sSQL holds the last statement assigned, so the message shows which delete
				// failed.
				Funcoes.mensagemErro(this, "Erro SQL excluindo Compra!\n" + sSQL + "\n" + err.getMessage(), true, con, err);
				err.printStackTrace();
			} catch (Exception err) {
				Funcoes.mensagemErro(this, "Erro excluindo Compra!\n" + err.getMessage(), true, con, err);
				err.printStackTrace();
			} finally {
				iCodCompra = 0;
				sBloqCompra = null;
				sSQL = null;
				sTexto = null;
				ps = null;
			}
		}
	}
	
	/**
	 * Appends the branch and code of every FNPAGAR row linked to the purchase through CODEMPCP,
	 * CODFILIALCP and CODCOMPRA, ordered by CODPAG, and keeps both vectors aligned by index.
	 * Errors are shown but not rethrown, so excluir continues with whatever was collected.
	 */
	private void getPagamentos(int iCodFilial, int iCodCompra) {
		StringBuffer sSql = new StringBuffer();
		try {
			sSql.append("SELECT P.CODFILIAL, P.CODPAG ");
			sSql.append("FROM FNPAGAR P ");
			sSql.append("WHERE P.CODEMPCP=? AND P.CODFILIALCP=? AND P.CODCOMPRA=? ");
			sSql.append("ORDER BY P.CODPAG ");
			PreparedStatement ps = con.prepareStatement(sSql.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, iCodFilial);
			ps.setInt(3, iCodCompra);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				vPagarFil.add(rs.getInt("CODFILIAL"));
				vPagarCod.add(rs.getInt("CODPAG"));
			}
			rs.close();
			ps.close();
			if (!con.getAutoCommit())
				con.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao gerar vetor dos Pagamentos!\n" + e.getMessage(), true, con, e);
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao gerar vetor dos Pagamentos!\n" + e.getMessage(), true, con, e);
		} 
	}
	
	/**
	 * Deletes FNITPAGAR rows for each collected payable, using the payable's own branch from
	 * vPagarFil rather than the purchase's branch. Each payable is handled and committed
	 * separately (when auto-commit is off), so an error on one shows a message and the loop goes
	 * on with the next.
	 */
	private void excluirItensPagar() {
		String sSQL = null;
		PreparedStatement ps = null;
		sSQL = "DELETE FROM FNITPAGAR WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=?";
		for(int i=0; i<vPagarCod.size(); i++) {
			try {
				ps = con.prepareStatement(sSQL);
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, vPagarFil.get(i));
				ps.setInt(3, vPagarCod.get(i));
				ps.execute();
				ps.close();
				if (!con.getAutoCommit())
					con.commit();
				
			} catch (SQLException err) {
				Funcoes.mensagemErro(this, "Erro SQL excluindo itens dos pagamentos da Compra!\n" + sSQL + "\n" + err.getMessage(), true, con, err);
				err.printStackTrace();
			} catch (Exception err) {
				Funcoes.mensagemErro(this, "Erro excluindo itens dos pagamentos da Compra!\n" + err.getMessage(), true, con, err);
				err.printStackTrace();
			} finally {
				ps = null;
			}
		}
	}
	
	/**
	 * Finds the stock request linked to the purchase by company, the purchase's branch and
	 * purchase code. It handles only the first row returned, deleting that request's items and
	 * then the request itself, keyed by the values read from that row. The grid reload and the
	 * commit run whether or not a request was found, and errors are shown without being rethrown.
	 */
	private void excluirRMA(int iCodFilialCompra, int iCodCompra) {
		StringBuilder sSql = new StringBuilder();
		try {
			// One builder is reused for all three statements, so it is emptied before each new SQL
			// text is appended.
			sSql.delete(0, sSql.length());
			sSql.append("SELECT CODEMP, CODFILIAL, CODRMA ");
			sSql.append("FROM EQRMA ");
			sSql.append("WHERE CODEMP = ? ");
			sSql.append("AND CODFILIAL = ? ");
			sSql.append("AND CODCOMPRA = ?");
			PreparedStatement ps = con.prepareStatement(sSql.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, iCodFilialCompra);
			ps.setInt(3, iCodCompra);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				int iCodEmp = rs.getInt(1);
				int iCodFilial = rs.getInt(2);
				int iCodRMA = rs.getInt(3);
				sSql.delete(0, sSql.length());
				sSql.append("DELETE FROM EQITRMA ");
				sSql.append("WHERE CODEMP = ? ");
				sSql.append("AND CODFILIAL = ? ");
				sSql.append("AND CODRMA = ? ");
				ps = con.prepareStatement(sSql.toString());
				ps.setInt(1, iCodEmp);
				ps.setInt(2, iCodFilial);
				ps.setInt(3, iCodRMA);
				ps.execute();
				sSql.delete(0, sSql.length());
				sSql.append("DELETE FROM EQRMA ");
				sSql.append("WHERE CODEMP = ? ");
				sSql.append("AND CODFILIAL = ? ");
				sSql.append("AND CODRMA = ? ");
				ps = con.prepareStatement(sSql.toString());
				ps.setInt(1, iCodEmp);
				ps.setInt(2, iCodFilial);
				ps.setInt(3, iCodRMA);
				ps.execute();
			}
			// ps refers to the last statement prepared: the select when no request was found, or
			// the final delete otherwise.
			ps.close();
			carregaGridManut();
			if(!con.getAutoCommit())
				con.commit();
		}catch(SQLException err) {
			Funcoes.mensagemErro(this, "Erro SQL excluindo RMA's vinculadas à Compra!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}catch(Exception err) {
			Funcoes.mensagemErro(this, "Erro excluindo RMA's vinculadas à Compra!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}finally{
			PreparedStatement ps = null;
		}
	}
	
	/**
	 * Returns the trimmed CNPJ of the supplier for the session company, or "" when no row exists.
	 * A NULL CNPJ makes trim() throw; the general catch then shows the error and "" is returned.
	 * salvar passes the result to the NFe key check.
	 */
	private String getCnpjFor(int iCodFor) {
		StringBuffer sSql = new StringBuffer();
		String sCnpj = "";
		try {
			sSql.append("SELECT CNPJFOR ");
			sSql.append("FROM CPFORNECED ");
			sSql.append("WHERE CODEMP=? AND CODFOR=? ");
			PreparedStatement ps = con.prepareStatement(sSql.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, iCodFor);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				sCnpj = rs.getString(1).trim();
			}
			rs.close();
			ps.close();
			if (!con.getAutoCommit())
				con.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao buscar Fornecedor!\n" + e.getMessage(), true, con, e);
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao buscar Fornecedor!\n" + e.getMessage(), true, con, e);
		}
		return sCnpj;
	}
}
