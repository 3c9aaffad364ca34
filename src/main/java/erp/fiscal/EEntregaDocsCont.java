/*
 * Builds a delivery folder of fiscal documents for accounting from a reference month, a period and
 * a set of checkbox options. The constructor lays out the form and calls prefs, which fills the
 * destination folder, the purchase XML folder and the movement type codes from SGPREFERE12.
 * Leaving the month field validates it and fills the period dates. The Executar button asks for
 * confirmation, marks a run as busy and hands processarEntrega to a ProcessoSec. processarEntrega
 * validates the fields, then runs each enabled step in a fixed order: XML packing, sales and entry
 * reports, the CFOP summary, category reports, purchase XMLs and fiscal events. Each step appends
 * to the static log sObsReimp, which escreve saves into the static folder sPastaDestino once the
 * run has set it.
 */
package erp.fiscal;

import erp.base.ERVendasCFOPM1;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesEntregaDocsCont;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.acao.Processo;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ProcessoSec;

/**
 * Form and controller in one: actionPerformed handles the Executar button and focusLost handles
 * the reference month field; bRunProcesso, btProcessar and lbStatus are shared between the
 * listener code and processarEntrega.
 */
public class EEntregaDocsCont extends EEDialogo implements ActionListener, FocusListener {
	
	private static final long serialVersionUID=1L;
	
	private JPanelPad panel = new JPanelPad();
	
	/**
	 * The only action source checked in actionPerformed; it is disabled while a run is busy and
	 * enabled again in the finally of processarEntrega.
	 */
	private JButton btProcessar = new JButton( "Executar", null );
	/**
	 * Holds up to 6 characters in MMAAAA form, e.g. 092026; the same text becomes the month
	 * subfolder and the suffix of every generated file name.
	 */
	private JTextFieldPad txtMesAnoRef = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );
	/**
	 * Static, so all instances of this dialog share this field and txtDataFin; focusLost fills
	 * both, and their string values go to every report call.
	 */
	private static JTextFieldPad txtDataIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private static JTextFieldPad txtDataFin = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtCodCaixa = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescCaixa = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	/**
	 * prefs loads this field and the ones after it from CODTIPOMOV to CODTIPOMOV8;
	 * processarEntrega passes this field and txtCodTipoMov1 to Devolucoes, 2 to Remessas, 3 to
	 * Bonificacoes, 4 to Substituicao and 5 to Garantia.
	 */
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodTipoMov1 = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodTipoMov2 = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodTipoMov3 = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodTipoMov4 = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodTipoMov5 = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodTipoMov6 = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodTipoMov7 = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodTipoMov8 = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	/**
	 * Filled by prefs from PASTAXMLCOMPRAS and passed as the source folder to processarXmlCompras;
	 * it is not placed on the panel.
	 */
	private JTextFieldPad txtPastaXmlCompras = new JTextFieldPad( JTextFieldPad.TP_STRING, 100, 0 );
	/**
	 * This field and txtEndBancoTerm are filled by the lcCaixa lookup from the caixa columns
	 * EndBancoCaixa and EndBancoTerm.
	 */
	private JTextFieldFK txtEndBancoCaixa = new JTextFieldFK( JTextFieldPad.TP_STRING, 150, 0 );
	private JTextFieldFK txtEndBancoTerm = new JTextFieldFK( JTextFieldPad.TP_STRING, 150, 0 );
	/**
	 * Base destination folder, filled by prefs from PASTAARQCONTAB; validarCampos refuses to run
	 * while it is blank.
	 */
	private JTextFieldFK txtPastaArqCont = new JTextFieldFK( JTextFieldPad.TP_STRING, 150, 0 );
	/**
	 * Progress text, replaced before each step so the user can see which step is running.
	 */
	private JLabelPad lbStatus = new JLabelPad();
	/**
	 * Its value "R" or "L" goes to CaixaUtils as the tipoBanco when the PDV database addresses are
	 * chosen; the listener in the constructor enables it only for origin "R".
	 */
	private JComboBoxPad cbEndBanco = null;
	/**
	 * With "L" the XMLs are copied or zipped from local folders and sales come from the main
	 * connection; any other value takes the network path, with ECompactaXMLsPDVs and one sales
	 * report per PDV.
	 */
	private JComboBoxPad cbOrigemXML = null;
	/**
	 * Only the value "C" counts as the complete layout; any other value follows the simplified
	 * paths in processarEntrega.
	 */
	private JRadioGroup<String, String> rgLayout = null;
	/**
	 * Each checkbox stores "S" or "N", and a step runs only when its value equals "S"; this box
	 * gates the whole XML packing step.
	 */
	private JCheckBoxPad cbCompactarXMLs = new JCheckBoxPad("Capturar/Compactar XMLs?", "S", "N");
	private JCheckBoxPad cbRelVendas = new JCheckBoxPad("Relatório Vendas", "S", "N");
	/**
	 * The Excel and PDF boxes take effect only when their parent report box is "S".
	 */
	private JCheckBoxPad cbRelVendasExcel = new JCheckBoxPad("Excel", "S", "N");
	private JCheckBoxPad cbRelVendasPDF = new JCheckBoxPad("PDF", "S", "N");
	private JCheckBoxPad cbRelEntradas = new JCheckBoxPad("Relatório Entradas", "S", "N");
	private JCheckBoxPad cbRelEntradasExcel = new JCheckBoxPad("Excel", "S", "N");
	private JCheckBoxPad cbRelEntradasPDF = new JCheckBoxPad("PDF", "S", "N");
	private JCheckBoxPad cbRelVendasCFOP = new JCheckBoxPad("Relatório Sintético Vendas por CFOP", "S", "N");
	private JCheckBoxPad cbRelCanceladas = new JCheckBoxPad("Relatório NFs Canceladas", "S", "N");
	private JCheckBoxPad cbRelDevolucoes = new JCheckBoxPad("Relatório NFs Devoluções", "S", "N");
	private JCheckBoxPad cbRelRemessas = new JCheckBoxPad("Relatório NFs Remessas", "S", "N");
	private JCheckBoxPad cbRelBonificacoes = new JCheckBoxPad("Relatório NFs Bonificações", "S", "N");
	private JCheckBoxPad cbRelNFeSubstNFCe = new JCheckBoxPad("Relatório NFe em Substituicao a NFCe", "S", "N");
	private JCheckBoxPad cbRelGarantia = new JCheckBoxPad("Relatório NFs Garantia", "S", "N");
	private JCheckBoxPad cbIncluirXmlCompras = new JCheckBoxPad("Incluir XMLs de Compras", "S", "N");
	
	/**
	 * Read-only lookup behind txtCodCaixa; choosing a caixa fills its description and both
	 * database address fields.
	 */
	private ListaCampos lcCaixa = new ListaCampos(this);
	
	/** Flag para controlar se já existe processamento em andamento */
	private boolean bRunProcesso = false;
	
	/** Flag para controlar se houve relatório no período */
	private boolean bGerouRel = false;
	
	/**
	 * Static, so escreve can read it; processarEntrega sets it to the base folder plus "/" plus
	 * the month text, e.g. "D:/cont/092026".
	 */
	private static String sPastaDestino = "";
	/**
	 * Full path of the report currently being written, reassigned before every report call.
	 */
	private String arquivoASerGravado = "";
	
	/**
	 * Windows line ending used between the lines of the log text.
	 */
	private static final String CR = "\r\n";
	/**
	 * This text is static and every run appends to it with +=. It is reset to this header at the
	 * start of each run, so each log holds only the lines of its own run.
	 */
	private static String sObsReimp = "Relatorio da Documentos para Contabilidade" + CR + CR;
	
	/**
	 * Field layout comes first, then prefs, and then the origin listener, so loading preferences
	 * triggers no listener code.
	 */
	public EEntregaDocsCont() {
		setTitulo("Entrega de Documentos para Contabilidade");
		setAtribos(50, 50, 680, 430);
		
		lcCaixa.add(new GuardaCampo( txtCodCaixa, "CodCaixa", "Nº Caixa", ListaCampos.DB_PK, false ));
		lcCaixa.add(new GuardaCampo( txtDescCaixa, "DescCaixa", "Descrição do Caixa", ListaCampos.DB_SI, false ));
		lcCaixa.add(new GuardaCampo( txtEndBancoCaixa, "EndBancoCaixa", "Endereço do Banco", ListaCampos.DB_SI, false ));
		lcCaixa.add(new GuardaCampo( txtEndBancoTerm, "EndBancoTerm", "Endereço do Banco (Local)", ListaCampos.DB_SI, false ));
		lcCaixa.setWhereAdic(" ECFCAIXA IN ('S','F') "); //Cupons CF-e (SAT ou SEFAZ)
		lcCaixa.setWhereAdic(" ATIVOCAIXA='S' ");
		txtEndBancoCaixa.setSize(497, 20);
		txtEndBancoTerm.setSize(497, 20);
		
		txtCodCaixa.setTabelaExterna(lcCaixa);
		txtCodCaixa.setNomeCampo("CodCaixa");
		txtCodCaixa.setFK(true);
		
		lcCaixa.setReadOnly(true);
		lcCaixa.montaSql(false, "CAIXA", "PV" );
		lcCaixa.setConexao(con);
		
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		JLabelPad lbReferencia = new JLabelPad("Referência:", JLabelPad.CENTER);
		lbReferencia.setOpaque( true );
		panel.adic(lbReferencia, 17, 0, 80, 20);
		panel.adic(lbLinha, 7, 10, 300, 40);		
		panel.adic(new JLabelPad("Mês/Ano de referência:"), 13, 20, 130, 20);
		panel.adic(txtMesAnoRef, 150, 20, 100, 20);
		
		JLabelPad lbLinha1 = new JLabelPad();
		lbLinha1.setBorder( BorderFactory.createEtchedBorder() );		
		JLabelPad lbPeriodo = new JLabelPad("Período:", JLabelPad.LEFT);
		lbPeriodo.setOpaque( true );
		panel.adic(lbPeriodo, 17, 50, 80, 20);		
		panel.adic(lbLinha1, 7, 60, 300, 40);		
		panel.adic(new JLabelPad("De:"), 13, 70, 30, 20);		
		panel.adic(txtDataIni, 40, 70, 97, 20);		
		
		panel.adic(new JLabelPad("Até:"), 152, 70, 37, 20);		
		panel.adic(txtDataFin, 190, 70, 100, 20);
		
		// Labels and stored values are paired by position: the first label stores "C", the second
		// "S".
		Vector<String> vLabsLayout = new Vector<String>();
		Vector<String> vValsLayout = new Vector<String>();
		vLabsLayout.addElement("Completo (com subpastas e XMLs originais)");
		vLabsLayout.addElement("Simplificado (só relatórios e zip na raiz)");
		vValsLayout.addElement("C");
		vValsLayout.addElement("S");
		rgLayout = new JRadioGroup<String, String>(2, 1, vLabsLayout, vValsLayout);
		// Complete layout is the default.
		rgLayout.setVlrString("C");
		panel.adic(new JLabelPad("Layout de entrega:"), 7, 100, 150, 20);
		panel.adic(rgLayout, 7, 120, 300, 40);
		
		// Origem dos XMLs: Rede (PDVs) ou Servidor Local
		Vector<String> vLabsOrigem = new Vector<String>();
		Vector<String> vValsOrigem = new Vector<String>();
		vLabsOrigem.addElement("Rede (PDVs)");
		vLabsOrigem.addElement("Servidor Local");
		vValsOrigem.addElement("R");
		vValsOrigem.addElement("L");
		cbOrigemXML = new JComboBoxPad(vLabsOrigem, vValsOrigem, JComboBoxPad.TP_STRING, 1, 0);
		panel.adic(new JLabelPad("Origem dos XMLs:"), 7, 165, 150, 20);
		panel.adic(cbOrigemXML, 7, 185, 150, 20);
		cbOrigemXML.setVlrString("R");
				
		// Fonte de Dados dos PDVs
		Vector<String> vLabsEnd = new Vector<String>();
		Vector<String> vValsEnd = new Vector<String>();
		vLabsEnd.addElement("Banco Rede ");
		vLabsEnd.addElement("Banco Local");
		vValsEnd.addElement("R");
		vValsEnd.addElement("L");
		cbEndBanco = new JComboBoxPad(vLabsEnd, vValsEnd, JComboBoxPad.TP_STRING, 1, 0);
		panel.adic(new JLabelPad("Fonte Dados PDV:"), 7, 205, 150, 20);
		panel.adic(cbEndBanco, 7, 225, 150, 20);
		
		// N° do Caixa(PDV) Opcional
		panel.adic(new JLabelPad("Nº Caixa (Opc.)"), 170, 205, 90, 20);
		panel.adic(txtCodCaixa, 170, 225, 90, 20);
		
		// Pasta de Destino
		panel.adic(new JLabelPad("Pasta de Destino:"), 7, 245, 297, 20);
		panel.adic(txtPastaArqCont, 7, 265,297, 20);
		
		// Opções de Relatórios e compactação
		int xCol2 = 330;
		
		// Compactar XMLs
		panel.adic(cbCompactarXMLs, xCol2, 0, 200, 20);
		// Every option starts checked, so running with the defaults produces every file.
		cbCompactarXMLs.setVlrString("S");
		
		// Relatórios
		panel.adic(cbRelVendas, xCol2, 30, 150, 20);
		cbRelVendas.setVlrString("S");
		panel.adic(cbRelVendasExcel, xCol2 + 163, 30, 70, 20);
		cbRelVendasExcel.setVlrString("S");
		panel.adic(cbRelVendasPDF, xCol2 + 238, 30, 70, 20);
		cbRelVendasPDF.setVlrString("S");
		
		panel.adic(cbRelEntradas, xCol2, 60, 150, 20);
		cbRelEntradas.setVlrString("S");
		panel.adic(cbRelEntradasExcel, xCol2 + 163, 60, 70, 20);
		cbRelEntradasExcel.setVlrString("S");
		panel.adic(cbRelEntradasPDF, xCol2 + 238, 60, 70, 20);
		cbRelEntradasPDF.setVlrString("S");
		
		panel.adic(cbRelCanceladas, xCol2, 90, 300, 20);
		cbRelCanceladas.setVlrString("S");
		panel.adic(cbRelDevolucoes, xCol2, 120, 300, 20);
		cbRelDevolucoes.setVlrString("S");
		panel.adic(cbRelRemessas, xCol2, 150, 300, 20);
		cbRelRemessas.setVlrString("S");
		panel.adic(cbRelBonificacoes, xCol2, 180, 300, 20);
		cbRelBonificacoes.setVlrString("S");
		panel.adic(cbRelNFeSubstNFCe, xCol2, 210, 300, 20);
		cbRelNFeSubstNFCe.setVlrString("S");
		panel.adic(cbRelGarantia, xCol2, 240, 300, 20);
		cbRelGarantia.setVlrString("S");
		panel.adic(cbRelVendasCFOP, xCol2, 270, 300, 20);
		cbRelVendasCFOP.setVlrString("S");
		panel.adic(cbIncluirXmlCompras, xCol2, 300, 300, 20);
		cbIncluirXmlCompras.setVlrString("S");
		
		// Botão de processar
		panel.adic(btProcessar, 240, 330, 180, 30);
		
		panel.adic(lbStatus, 163, 365, 340, 20);
		lbStatus.setForeground(Color.BLUE);
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(panel, BorderLayout.CENTER);
		
		btProcessar.addActionListener(this);
		txtMesAnoRef.addFocusListener(this);
		
		// Called after the fields exist so the loaded values land in them; it also sets con when
		// it is still null.
		prefs();
		
		cbOrigemXML.addItemListener(new ItemListener() {
		    @Override
		    public void itemStateChanged(ItemEvent evt) {
		        // "R" enables the PDV data source and the caixa field; "L" disables both, since
		        // the local path never reads them.
		        boolean isRede = "R".equals(cbOrigemXML.getVlrString());
		        cbEndBanco.setEnabled(isRede);
		        txtCodCaixa.setEnabled(isRede);
		    }
		});
		
		// The listener only reacts to later changes, so the initial state is set here; with the
		// default "R" both stay enabled.
		cbEndBanco.setEnabled("R".equals(cbOrigemXML.getVlrString()));
		txtCodCaixa.setEnabled("R".equals(cbOrigemXML.getVlrString()));
	}
	
	/**
	 * Valida o formato MMAAAA do mês/ano de referência.
	 * Aceita: 2 dígitos de mês (01-12) + 4 dígitos de ano (AAAA).
	 * Total: 6 caracteres.
	 */
	private boolean validaFormatoMesAnoRef(String sMesAno) {
		// The whole string must be a month 01 to 12 followed by four digits: "092026" passes,
		// "132026" fails on the month, "92026" fails on length, and null returns false.
		if (sMesAno != null && sMesAno.matches("(0[1-9]|1[0-2])\\d{4}")) {
			return true;
		}
			
		return false;
	}
	
	/**
	 * Checks run in this order, and the first failure shows its message and returns false, so the
	 * user sees one problem at a time.
	 */
	private boolean validarCampos() {
		// Validações de campos obrigatórios
		if ( "".equals( txtMesAnoRef.getVlrString().trim() ) ) {
			Funcoes.mensagemInforma( this, "Informe o Mês/Ano de referência!" );
			return false;
		}
		
		if (!validaFormatoMesAnoRef(txtMesAnoRef.getVlrString().trim())) {
			Funcoes.mensagemInforma(this, "Mês/Ano de referência inválido!\n" + "Informe no formato MMAAAA -- 2 dígitos de mês (01 a 12) e 4 dígitos de ano.\n" + "Exemplo: setembro de 2026 = 092026");
			return false;
		}
		
		if ( "".equals( txtPastaArqCont.getVlrString().trim() ) ) {
			Funcoes.mensagemInforma( this, "Informe a Pasta de Destino!" );
			return false;
		}
		
		if ( "".equals(txtDataIni.getVlrString()) || "".equals(txtDataFin.getVlrString()) ) {
			Funcoes.mensagemInforma( this, "Informe o Período (Data Inicial e Final)!" );
			return false;
		} else {
			// before() is strict, so equal start and end dates pass as a one-day period.
			if (txtDataFin.getVlrDate().before( txtDataIni.getVlrDate() )) {
				Funcoes.mensagemInforma( this, "Data final maior que a data inicial!");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Executa o processo de entrega com as etapas configuradas.
	 * <p>
	 * Ordem de execução:
	 * <ul>
	 *   <li>Validação de campos obrigatórios</li>
	 *   <li>Cópia/compactação de XMLs do servidor local (se configurado)</li>
	 *   <li>Compactação de XMLs da rede (se configurado)</li>
	 *   <li>Exportação de Relatórios de vendas (se configurado)</li>
	 *   <li>Exportação de Relatório de entradas (se configurado)</li>
	 *   <li>Exportação de Relatório Sintético Vendas por CFOP (se configurado)</li>
	 *   <li>Exportação de Relatório de Canceladas (se configurado)</li>
	 *   <li>Exportação de Relatório de Devoluções (se configurado)</li>
	 *   <li>Exportação de Relatório de Remessas (se configurado)</li>
	 *   <li>Exportação de Relatório de Bonificações (se configurado)</li>
	 *   <li>Exportação de Relatório NFe em Substituicao a NFCe (se configurado)</li>
	 *   <li>Exportação de Relatório de Garantia (se configurado)</li>
	 *   <li>Inclusão de XMLs de compras (se configurado)</li>
	 *   <li>Cópia de eventos fiscais e inutilização (layout completo)</li>
	 * </ul>
	 */
	private void processarEntrega() {
		// Declared before the try and assigned once inside it.
		final boolean bCompactarXMLs;
		
		try {
			// Returning here still runs the finally below, which clears bRunProcesso and
			// re-enables the button.
			if (!validarCampos()) {				
				return;
			}		
			
			// Reset at the start of each run so the log only holds this run's lines.
			sObsReimp = "Relatorio da Documentos para Contabilidade" + CR + CR;
			
			// Every step uses the global Aplicativo.con; only the network sales reports open
			// separate connections.
			final Connection con = Aplicativo.con;			
			final boolean bLayoutCompleto = "C".equals(rgLayout.getVlrString());
			final String sMesAnoPasta = txtMesAnoRef.getVlrString().replace("/", "");
						
			// With base "D:/cont" and reference "092026" this gives "D:/cont/092026".
			sPastaDestino =	txtPastaArqCont.getVlrString() + "/" + sMesAnoPasta; // mesAnoRef no formato MMAAAA
			String sRazFilial = Funcoes.getRazFilial(con);
			
			if (sRazFilial == null) {
				sRazFilial = "";
			}
			
			// Windows-invalid file name characters \ / : * ? " < > | become "-" because the
			// company name goes into report file names, e.g. "A/B: Ltda" becomes "A-B- Ltda".
			sRazFilial = sRazFilial.trim().replaceAll("[\\\\/:*?\"<>|]", "-");				
			final File fPasta = new File(sPastaDestino);
			
			// mkdirs creates the base folder and the month folder together when either is missing.
			if (!fPasta.exists()) {
				fPasta.mkdirs();
			}			
			
			// Subpastas: ZIPs dentro de XMLs (pastaZip), demais na raiz (sPastaDestino)
			// Layout completo: pasta zip = XMLs (subpasta), pasta destino = raiz
			// Layout simplificado: ambas = raiz
			final String sPastaZip = bLayoutCompleto ? sPastaDestino + "/XMLs" : sPastaDestino;
			
			bCompactarXMLs = cbCompactarXMLs.getVlrString().equals( "S" );			
			
			if (bCompactarXMLs) {				
				if ("L".equals(cbOrigemXML.getVlrString())) {
					// === Origem: Servidor Local ===					
					lbStatus.setText("Copiando XMLs do servidor local...");
					sObsReimp += "Copiando XMLs do servidor local..." + CR;
					
					String pastaSistema = Aplicativo.pastaSistema;
					
					if (bLayoutCompleto) {
						// Layout completo: manter estrutura de pastas originais dentro de NFE/NFCE
						sObsReimp += FuncoesEntregaDocsCont.copiarArquivosLocais(Aplicativo.pastaXmlProc + "/" + sMesAnoPasta, sPastaZip + "/NFE/XML");
						
						String sArquivoDestino = sPastaZip + "/NFE/XML-NFE" + sMesAnoPasta + ".zip";
						// Zips the copied folder into XML-NFE092026.zip for reference 092026;
						// false only produces a warning, and the run goes on to the NFCe files.
						boolean bCo = FuncoesEntregaDocsCont.compactarESalvar(sPastaZip + "/NFE/XML",	sArquivoDestino);						
						
						if (!bCo) {
							Funcoes.mensagemInforma( null,"Atenção: A pasta de XMLs (" + sArquivoDestino + ") não foi encontrada.\n" +
											"Talvez não haja movimento neste período.");							
						}
						
						sObsReimp += "Copiado e compactado XMLs da NFes..." + CR;												
						// Same copy-then-zip sequence for NFCe, from pastaXmlProcNFCe into
						// XMLs/NFCE.
						sObsReimp += FuncoesEntregaDocsCont.copiarArquivosLocais( Aplicativo.pastaXmlProcNFCe + "/" + sMesAnoPasta, sPastaZip + "/NFCE/XML" );
						
						sArquivoDestino = sPastaZip + "/NFCE/XML-NFCE" + sMesAnoPasta + ".zip";
						bCo = FuncoesEntregaDocsCont.compactarESalvar( sPastaZip + "/NFCE/XML", sArquivoDestino );
						
						if (!bCo) {
							Funcoes.mensagemInforma(null, "Atenção: A pasta de XMLs (" + sArquivoDestino + ") não foi encontrada.\n" +
											"Talvez não haja movimento neste período.");
						}						
						sObsReimp += "Copiado e compactado XMLs da NFCes..." + CR;
					} else {
						// Layout simplificado: compactar diretamente das pastas originais da raiz
						if (!FuncoesEntregaDocsCont.compactarESalvar( Aplicativo.pastaXmlProc + "/" + sMesAnoPasta, sPastaDestino + "/XMLNFE" + sMesAnoPasta + ".zip")) {
							Funcoes.mensagemInforma( null, "Atenção: Não há XMLs de NFe pra compactar neste período." );
						}
						
						sObsReimp += "Compactado XMLs da NFes..." + CR;						
					 
						if (!FuncoesEntregaDocsCont.compactarESalvar( Aplicativo.pastaXmlProcNFCe + "/" + sMesAnoPasta, sPastaDestino + "/XMLNFCE" + sMesAnoPasta + ".zip")) {
							Funcoes.mensagemInforma(null, "Atenção: Não há XMLs de NFCe pra compactar neste período." );
						}
					
						sObsReimp += "Compactado XMLs da NFCes..." + CR;						
					}
					
					// DANFE and DANFCE PDFs for the month are copied next to the XMLs only in the
					// complete layout.
					if (bLayoutCompleto) {
						// Layout completo: PDFs dentro de NFE/NFCE junto aos XMLs
						sObsReimp += FuncoesEntregaDocsCont.copiarArquivosLocais( pastaSistema + "/nfe/danfe/" + sMesAnoPasta, sPastaZip + "/NFE/PDF" );
						sObsReimp += FuncoesEntregaDocsCont.copiarArquivosLocais( pastaSistema + "/nfce/danfce/" + sMesAnoPasta, sPastaZip + "/NFCE/PDF" );
						sObsReimp += "Copiado XMLs dos DANFes..." + CR;
					}
				
				} else {
					// === Origem: Rede (PDVs) ===					
					lbStatus.setText("Compactando arquivos xmls da REDE...");
					
					// Packs the XMLs of the PDVs for the reference month; progress messages go to
					// standard output, and the returned text becomes the log entry.
					String resultado = ECompactaXMLsPDVs.executa(
							con,
							txtMesAnoRef.getVlrString(),
							status -> System.out.println(status)
							);
					
					// When the caixa text is longer than one character, executaCaixa also runs and
					// its text replaces the previous result in the log; "12" triggers it, "7" does
					// not.
					if (txtCodCaixa.getVlrString().length() > 1) {
						resultado = ECompactaXMLsPDVs.executaCaixa(
								con,
								txtMesAnoRef.getVlrString(),
								txtCodCaixa.getVlrString(),
								status -> System.out.println(status));
					}
					
					sObsReimp += resultado + CR + CR;
				}
			}
			
			// ============================================================
			// Relatório de Vendas (Excel e PDF)
			// Origem Rede: usa a conexão com cada PDV (ERVendasCont)
			// ============================================================
			if (cbRelVendas.getVlrString().equals("S")) {
				lbStatus.setText("Gerando relatório de Vendas...");
				
				if (!"L".equals(cbOrigemXML.getVlrString())) {
					// Origem Rede: busca endereços de banco dos PDVs
					String tipoBanco = cbEndBanco.getVlrString();
					// The map links each PDV database address to its caixa code, for the current
					// company and the filial of PVCAIXA; one report pair is written per entry.
					Map<String, Integer> enderecosPDVs = CaixaUtils.obterEnderecosBancosPDVs(
							con,
							tipoBanco,
							Aplicativo.iCodEmp,
							ListaCampos.getMasterFilial( "PVCAIXA" ) );
					
					for (Map.Entry<String, Integer> entry : enderecosPDVs.entrySet()) {
						final String endereco = entry.getKey();
						final Integer codCaixa = entry.getValue();
						// One connection per PDV; a null connection skips that PDV without logging
						// it.
						final Connection conPDV = CaixaUtils.setConexao(endereco);

						try {
							if (conPDV == null) {
								continue;
							}
							
							if (cbRelVendasExcel.getVlrString().equals("S")) {
								// Example file name: "RELATORIO (A-B- Ltda) -
								// Vendas_Caixa_3_092026.xls".
								arquivoASerGravado = sPastaDestino + "/RELATORIO (" + sRazFilial + ") - Vendas_Caixa_" + codCaixa + "_" + sMesAnoPasta + ".xls";
								lbStatus.setText("Gerando relatório de Vendas do Caixa(Excel): " + codCaixa + "...");							
								// "E" is passed for the Excel box and "G" for the PDF box; a false
								// result logs the caixa as ignored for lack of data.
								bGerouRel = ERVendasCont.impressaoExterna( conPDV, null, "E", txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, arquivoASerGravado, false, false, false);
								sObsReimp += bGerouRel ? 
										"Gerado: Relatório de Vendas do Caixa(Excel): " + codCaixa : 
										"Ignorado: Vendas do Caixa(Excel): " + codCaixa + " (Sem dados).";
								sObsReimp += "\r\n";
							}
							
							if (cbRelVendasPDF.getVlrString().equals("S")) {
								arquivoASerGravado = sPastaDestino + "/RELATORIO (" + sRazFilial + ") - Vendas_Caixa_" + codCaixa + "_" + sMesAnoPasta + ".pdf";
								lbStatus.setText("Gerando relatório de Vendas do Caixa: " + codCaixa + "...");							
								bGerouRel = ERVendasCont.impressaoExterna( conPDV, null, "G", txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, arquivoASerGravado, false, false, false);
								sObsReimp += bGerouRel ?
										"Gerado: Relatório de Vendas do Caixa: " + codCaixa :  
										"Ignorado: Vendas do Caixa: " + codCaixa + " (Sem dados).";
								sObsReimp += "\r\n";
							}
						} finally {
							if (conPDV != null) {
								try {
									conPDV.close();
								} catch (SQLException e) {									
								}
							}
						}
					}
				} else {
					// Origem Servidor Local: usa conexão do servidor local (para consistência com XMLs)
					// Excel
					if (cbRelVendasExcel.getVlrString().equals("S")) {
						// The local origin writes a single sales file from the main connection,
						// with no caixa number in its name.
						arquivoASerGravado = sPastaDestino + "/RELATORIO (" + sRazFilial + ") - Vendas_" + sMesAnoPasta + ".xls";
						lbStatus.setText("Gerando relatório de Vendas(Excel): " + arquivoASerGravado + "...");
						bGerouRel = ERVendasCont.impressaoExterna( con, null, "E", txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, arquivoASerGravado, false, false, false );
						sObsReimp += bGerouRel ? "Gerado: Relatório de Vendas(Excel)." : "Ignorado: Vendas(Excel) (Sem dados).";
						sObsReimp += "\r\n";
					}
				
					// PDF
					if (cbRelVendasPDF.getVlrString().equals("S")) {
						arquivoASerGravado = sPastaDestino + "/RELATORIO (" + sRazFilial + ") - Vendas_" + sMesAnoPasta + ".pdf";
						lbStatus.setText("Gerando relatório de Vendas(PDF): " + arquivoASerGravado + "...");
						bGerouRel = ERVendasCont.impressaoExterna( con, null, "G", txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, arquivoASerGravado, false, false, false );
						sObsReimp += bGerouRel ? "Gerado: Relatório de Vendas." : "Ignorado: Vendas (Sem dados).";
						sObsReimp += "\r\n";
					}
				}
			}
			
			// ============================================================
			// Relatório de Entradas (Excel e PDF)
			// ============================================================
			if (cbRelEntradas.getVlrString().equals("S")) {
				lbStatus.setText("Gerando relatório de Entradas...");
				
				// Excel
				if (cbRelEntradasExcel.getVlrString().equals("S")) {
					arquivoASerGravado = sPastaDestino + "/RELATORIO (" + sRazFilial + ") - Entradas_" + sMesAnoPasta + ".xls";
					lbStatus.setText("Gerando relatório de Entradas: " + arquivoASerGravado + "...");
					// Entries always come from the main connection, whatever the XML origin.
					bGerouRel = EREntradasContM1.impressaoExterna( con, null, "E", txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, arquivoASerGravado, false, false, false );
					sObsReimp += bGerouRel ? "Gerado: Relatório de Entradas(Excel)." : "Ignorado: Entradas(Excel) (Sem dados).";
					sObsReimp += "\r\n";
				}
			
				// PDF
				if (cbRelEntradasPDF.getVlrString().equals("S")) {
					arquivoASerGravado = sPastaDestino + "/RELATORIO (" + sRazFilial + ") - Entradas_" + sMesAnoPasta + ".pdf";
					lbStatus.setText("Gerando relatório de Entradas: " + arquivoASerGravado + "...");
					bGerouRel = EREntradasContM1.impressaoExterna( con, null, "G", txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, arquivoASerGravado, false, false, false );
					sObsReimp += bGerouRel ? "Gerado: Relatório de Entradas." : "Ignorado: Entradas (Sem dados).";
					sObsReimp += "\r\n";
				}				
			}
			
			// ============================================================
			// Relatório Sintético de Vendas por CFOP (PDF)
			// ============================================================
			if (cbRelVendasCFOP.getVlrString().equals("S")) {
				arquivoASerGravado = sPastaDestino + "/RELATORIO (" + sRazFilial + ") - Vendas por CFOP_" + sMesAnoPasta + ".pdf";
				lbStatus.setText("Gerando Sintético de Vendas por CFOP: " + arquivoASerGravado + "...");
				// Only a PDF is produced for the CFOP summary; its signature has no mode or folder
				// argument.
				bGerouRel = ERVendasCFOPM1.impressaoExterna( con, txtDataIni.getVlrString(), txtDataFin.getVlrString(), arquivoASerGravado );				
				sObsReimp += bGerouRel ? "Gerado: Relatório Sintético de Vendas por CFOP." : "Ignorado: Sintético de Vendas por CFOP (Sem dados).";
				sObsReimp += "\r\n";				
			}
			
			// ============================================================
			// Relatório de Canceladas
			// ============================================================
			if (cbRelCanceladas.getVlrString().equals("S")) {
				lbStatus.setText("Gerando relatório de NFs Canceladas...");				
				// Canceladas is the only category called with empty type codes and true as the
				// fifth argument.
				sObsReimp += FuncoesEntregaDocsCont.processarCategoria( con, "Canceladas", "", "", true, txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, bLayoutCompleto, sMesAnoPasta, sRazFilial );
			}
			
			// ============================================================
			// Relatório de Devoluções
			// ============================================================
			if (cbRelDevolucoes.getVlrString().equals("S")) {
				lbStatus.setText("Gerando relatório de NFs Devoluções...");
				// Devolucoes is the only category that receives two movement type codes.
				sObsReimp += FuncoesEntregaDocsCont.processarCategoria( con, "Devolucoes", txtCodTipoMov.getVlrString(), txtCodTipoMov1.getVlrString(), false, txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, bLayoutCompleto, sMesAnoPasta, sRazFilial );
			}
			
			// ============================================================
			// Relatório de Remessas
			// ============================================================
			if (cbRelRemessas.getVlrString().equals("S")) {
				lbStatus.setText("Gerando relatório de NFs Remessas (Saídas)...");
				sObsReimp += FuncoesEntregaDocsCont.processarCategoria( con, "Remessas",txtCodTipoMov2.getVlrString(), "", false, txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, bLayoutCompleto, sMesAnoPasta,	sRazFilial );
			}
			
			// ============================================================
			// Relatório de Bonificações
			// ============================================================
			if (cbRelBonificacoes.getVlrString().equals("S")) {
				lbStatus.setText("Gerando relatório de NFs Bonificação (Saídas)...");
				sObsReimp += FuncoesEntregaDocsCont.processarCategoria( con, "Bonificacoes", txtCodTipoMov3.getVlrString(), "", false, txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, bLayoutCompleto, sMesAnoPasta,	sRazFilial );
			}
			
			// ============================================================
			// Relatório de NFe em Substituicao a NFCe
			// ============================================================
			if (cbRelNFeSubstNFCe.getVlrString().equals("S")) {
				lbStatus.setText("Gerando relatório de NFe em Substituição a NFCe (Saídas)...");
				sObsReimp += FuncoesEntregaDocsCont.processarCategoria( con, "Substituicao", txtCodTipoMov4.getVlrString(), "", false, txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, bLayoutCompleto, sMesAnoPasta,	sRazFilial );
			}
			// ============================================================
			// Relatório de Garantia
			// ============================================================
			if (cbRelGarantia.getVlrString().equals("S")) {
				lbStatus.setText("Gerando relatório de NFs Garantia (Saídas)...");
				sObsReimp += FuncoesEntregaDocsCont.processarCategoria( con, "Garantia", txtCodTipoMov5.getVlrString(), "", false, txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, bLayoutCompleto, sMesAnoPasta, sRazFilial );
			}			
			
			if (cbIncluirXmlCompras.getVlrString().equals("S")) {
				lbStatus.setText("Incluindo XMLs de Compras...");				
				// Copies the month's purchase XMLs from the folder loaded by prefs into the
				// delivery, following the chosen layout.
				sObsReimp += FuncoesEntregaDocsCont.processarXmlCompras( txtPastaXmlCompras.getVlrString(), sMesAnoPasta, sPastaDestino, bLayoutCompleto );
			}
			
			// Cópia de Inf.Fiscal da NFe | Eventos Fiscal | Inutilização
			if (bLayoutCompleto) {
				lbStatus.setText("Copiando Eventos Fiscais e Inutilização...");
				// Fiscal events and voided number ranges are copied only in the complete layout,
				// for the chosen period.
				sObsReimp += FuncoesEntregaDocsCont.copiarEventosFiscais( con, sPastaDestino, txtDataIni.getVlrString(), txtDataFin.getVlrString() );
			}			
			
			// Reached only if no step threw; a missing zip folder or an empty report does not stop
			// the run.
			lbStatus.setText("Processo finalizado com sucesso!");
			Funcoes.mensagemInforma(this, "Processo finalizado com sucesso! Arquivos em: " + sPastaDestino);
			
			// The log is written only on success. If an exception occurs, the text gathered so far
			// stays in sObsReimp until the next run resets it.
			escreve(sObsReimp);
		} catch (Exception e) {
			// Any exception stops the run at the failing step, skips the later steps and the log
			// file, and shows the error.
			Funcoes.mensagemErro(this, "Erro ao processar entrega!", true, null, e);
		} finally {
			// Runs on success, failure and validation return, so the button can always be pressed
			// again.
			bRunProcesso = false;
			btProcessar.setEnabled(true);
		}
	}
	
	/**
	 * Writes cont to entregaDocsCont.txt inside sPastaDestino and opens it in a viewer; errors are
	 * only printed, so they never reach processarEntrega's catch.
	 */
	public static void escreve(String cont) {
		
		try {			
			String arquivo = sPastaDestino + "/entregaDocsCont.txt";
			
			Funcoes.gravaArq(arquivo, cont);			
			Funcoes.mostraArq(arquivo, "Visualização das informações");			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the single preference row for the current company and the SGPREFERE12 filial; when no
	 * row exists the fields keep their empty defaults.
	 */
	private void prefs() {
		// The constructor can reach this point before con is set, so the global connection is used
		// instead.
		if (con == null) {
			con = Aplicativo.con;
		}
		
		StringBuffer sSQL = new StringBuffer();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			sSQL.append( "SELECT P12.PASTAARQCONTAB, P12.PASTAXMLCOMPRAS, P12.CODTIPOMOV, P12.CODTIPOMOV1, P12.CODTIPOMOV2, " );
			sSQL.append( "P12.CODTIPOMOV3, P12.CODTIPOMOV4, P12.CODTIPOMOV5, P12.CODTIPOMOV6, P12.CODTIPOMOV7, " );
			sSQL.append( "P12.CODTIPOMOV8 " );
			sSQL.append( "FROM SGPREFERE12 P12 " );
			sSQL.append( "WHERE P12.CODEMP=? AND P12.CODFILIAL=? " );
			
			ps = con.prepareStatement(sSQL.toString());
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE12" ) );
			
			rs = ps.executeQuery();
			
			if (rs.next()) {
				// A null folder becomes "", which later makes validarCampos ask for the
				// destination folder.
				txtPastaArqCont.setVlrString( rs.getString("PASTAARQCONTAB") != null ? rs.getString("PASTAARQCONTAB").trim() : "" );
				txtPastaXmlCompras.setVlrString( rs.getString("PASTAXMLCOMPRAS") != null ? rs.getString("PASTAXMLCOMPRAS").trim() : "" );
				// JDBC getInt returns 0 for SQL NULL, so an unset code reaches the field as 0.
				txtCodTipoMov.setVlrInteger( rs.getInt("CODTIPOMOV") );
				txtCodTipoMov1.setVlrInteger( rs.getInt("CODTIPOMOV1") );
				txtCodTipoMov2.setVlrInteger( rs.getInt("CODTIPOMOV2") );
				txtCodTipoMov3.setVlrInteger( rs.getInt("CODTIPOMOV3") );
				txtCodTipoMov4.setVlrInteger( rs.getInt("CODTIPOMOV4") );
				txtCodTipoMov5.setVlrInteger( rs.getInt("CODTIPOMOV5") );
				txtCodTipoMov6.setVlrInteger( rs.getInt("CODTIPOMOV6") );
				txtCodTipoMov7.setVlrInteger( rs.getInt("CODTIPOMOV7") );
				txtCodTipoMov8.setVlrInteger( rs.getInt("CODTIPOMOV8") );
			}
			rs.close();
			ps.close();
		} 
		catch (Exception err) {
			// On any error the stack trace is printed and the dialog opens with whatever fields
			// were already set.
			err.printStackTrace();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btProcessar) {
			// Validar se já existe processamento em andamento
			if (bRunProcesso) {
				Funcoes.mensagemInforma(this, "Já existe um processamento em andamento -- aguarde terminar.");
				return;
			}
			
			if (Funcoes.mensagemConfirma( null, "Confirma a execução do processo de Entrega?") == JOptionPane.YES_OPTION) {
				// ProcessoSec gets 100 and two tasks: the first refreshes lbStatus, the second
				// performs the whole delivery.
				ProcessoSec pSec = new ProcessoSec(100,
						new Processo() {
					@Override
					public void run() {
						lbStatus.updateUI();
					};
						},
						new Processo() {
							@Override
							public void run() {
								processarEntrega();
							};
				});
				
				// The flag is set and the button disabled before iniciar, so a repeated click is
				// refused by the check above.
				bRunProcesso = true;
				btProcessar.setEnabled(false);				
				pSec.iniciar();
			}
		}
	}
	
	@Override
	public void focusGained(FocusEvent arg0) {
	}
	
	@Override
	public void focusLost(FocusEvent fevt) {
		if (fevt.getSource() == txtMesAnoRef) {
			final String sMesAno = txtMesAnoRef.getVlrString().trim();
			//Validar formato MMAAAA e preencher período automaticamente 
			if (sMesAno.length() == 0) {
				return;
			}
			
			if (!validaFormatoMesAnoRef(sMesAno)) {
				Funcoes.mensagemInforma(this, 
						"Mês/Ano de referência inválido!\n" + 
								"Informe no formato MMAAAA -- 2 dígitos de mês (01 a 12) e 4 dígitos de ano.\n" + 
								"Exemplo: setembro de 2026 = 092026");
				// Focus goes back to the month field so the user can correct the value.
				txtMesAnoRef.requestFocus();
				return;
			}
			
			// The returned array holds the period start in index 0 and the period end in index 1,
			// and these values replace any dates typed earlier.
			final String[] datas = Funcoes.getPrimeiroEUltimoDiaMes(sMesAno);
			txtDataIni.setVlrString(datas[0]);
			txtDataFin.setVlrString(datas[1]);
		}
	}
}
