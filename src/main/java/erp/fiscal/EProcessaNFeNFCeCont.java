/*
 * Reprocesses stored sales as NFe (code 55) or NFCe (code 65) for a date range and an optional
 * document-number range, then reports the outcome. The user chooses the note kind and a status
 * filter, or exec sets them for an unattended run. buscaNotasParaProcessar builds and runs the
 * matching VDVENDA query, and reprocessarNFsDireto walks the rows: it may recalculate taxes,
 * switch customers without CPF to customer 1 and correct values, then hands each sale to
 * EmissorNFeNFCe400. Results build up in sObsProc, which is written to a text file at the end.
 * Editing the period, the document range or the status radio refreshes the row count and total
 * through calculaControle.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesClientes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.EmissorNFeNFCe400;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.elsatia.acao.RadioGroupEvent;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Listens to its own buttons, to the status radio group and to focus changes on the four range
 * fields, so a single instance drives both the manual screen and the automatic path started by
 * exec.
 */
public class EProcessaNFeNFCeCont extends EDialogo implements ActionListener, RadioGroupListener, FocusListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinNF = new JPanelPad( 430, 230 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private final JPanelPad pinCab = new JPanelPad( 0, 60 );

	private final JTextFieldPad txtDataInicio = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private final JTextFieldPad txtDataFinal = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Not placed on the panel; the start and end fields only hold the run's times, formatted as
	 * dd/MM/yyyy HH:mm, for the summary text.
	 */
	private final JTextFieldFK txtDataHoraInicProc = new JTextFieldFK( JTextFieldPad.TP_STRING, 16, 0 );

	private final JTextFieldFK txtDataHoraFinaProc = new JTextFieldFK( JTextFieldPad.TP_STRING, 16, 0 );

	private JTextFieldPad txtDocIni = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDocFim = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

   /**
    * Not placed on the panel; it is set to 65 or 55 to match the note radio, but the queries read
    * scoddocfisc instead.
    */
   private JTextFieldFK txtCodDocFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

   /**
    * These hidden fields, together with the key and receipt fields below, keep a snapshot of a
    * sale's original emission data so that it can be written back when reprocessing fails.
    */
   private JTextFieldPad txtDtEmitVenda = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
   private JTextFieldPad txtHrEmitVenda = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 );
   
   private JTextFieldPad txtDtSaidaVenda = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
   private JTextFieldPad txtHrSaidaVenda = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 );

   private JTextFieldPad txtChaveNFeCTe = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );

   private JTextFieldPad txtReciboEnvNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

   /**
    * Filled only by calculaControle with the row count and the summed net value of the sales that
    * the current filters select.
    */
   private JTextFieldFK txtQtdReg = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 10, 0 );

	private JTextFieldFK txtVlrNFs = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	public JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private JComboBoxPad cbSaida = null;

	private JComboBoxPad cbTipo = null;

	private final JButton btExec = new JButton( "Processar", Icone.novo( "btExecuta.gif" ) );

	/**
	 * Each checkbox yields "S" or "N", and the run compares the trimmed value with "S".
	 */
	private JCheckBoxPad cbModoLento = new JCheckBoxPad("Modo lento?", "S", "N");
	private JCheckBoxPad cbGerarPDF = new JCheckBoxPad("Gerar PDF?", "S", "N");
	private JCheckBoxPad cbPreservDados = new JCheckBoxPad("Preservar Dados?", "S", "N");
	private JCheckBoxPad cbRecalcTrib = new JCheckBoxPad("Recalcular Tributos?", "S", "N");
	private JCheckBoxPad cbMudarCliParaConsumidor = new JCheckBoxPad("Mudar Cliente s/CPF p/Consumidor?", "S", "N");

	private JRadioGroup<?, ?> rgNota = null;

	private JRadioGroup<?, ?> rgTipo = null;

	private JLabelPad lbStatus = new JLabelPad();

	/**
	 * Rebuilt at the start of every run with the document code chosen on the note radio, so it
	 * never keeps settings from an earlier run.
	 */
	private EmissorNFeNFCe400 emissorNFCe = null;

	private Date datainicial = null;

	private Date datafinal = null;

	/**
	 * Kept at 0 during a run so that the emitter and Aplicativo stay quiet; the level goes back to
	 * 1 when the run ends and when the dialog closes.
	 */
	private Integer iNivelMensagens = 0;

	private Integer icodempse = null;

	private Integer icodfilialse = null;

	private String scoddocfisc = null;

	private String sserie = null;

	private String scontrolelimite = "N";

	private Double dvlrlimite = 0.0;
	
	/**
	 * exec turns off the confirmation prompt and turns on closing after completion, which makes
	 * the run unattended.
	 */
	private boolean bConfirmarExec = true;
	
	private boolean bSairAoConcluir = false;
	
	private String CR = "\r\n";
	
	/**
	 * The header is written once in the constructor and the builder is never cleared, so a second
	 * run in the same dialog appends its events after the first run's.
	 */
	StringBuilder sObsProc = new StringBuilder();

	public EProcessaNFeNFCeCont() {

		super();

		setTitulo( "Processa NFe/NFCe" );

		setAtribos( 60, 60, 330, 480 );

		montaTela();

		btExec.addActionListener( this );
		btSair.addActionListener( this );
		
		btExec.setVisible( true );

		sObsProc.append("Relatorio de eventos no Reprocessamento de NFs").append(CR).append(CR);

		setPrimeiroFoco(txtDataInicio);
		

	}

	private void montaTela() {

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );

		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinNF, BorderLayout.CENTER );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		JLabelPad lbPeriodo = new JLabelPad( "Período:", SwingConstants.CENTER );
		lbPeriodo.setOpaque( true );

		pinNF.adic( lbPeriodo, 17, 0, 80, 20 );

		pinNF.adic( lbLinha, 7, 10, 300, 40 );

		pinNF.adic( new JLabelPad( "De:" ), 10, 20, 30, 20 );

		pinNF.adic( txtDataInicio, 40, 20, 100, 20 );

		pinNF.adic( new JLabelPad( "Até:" ), 152, 20, 37, 20 );

		pinNF.adic( txtDataFinal, 190, 20, 100, 20 );

		txtDataInicio.setVlrDate( new Date() );

		txtDataFinal.setVlrDate( new Date() );

		JLabelPad lbLinha1 = new JLabelPad();

		lbLinha1.setBorder( BorderFactory.createEtchedBorder() );

		JLabelPad lbSequencia = new JLabelPad( "Sequência de documentos:", SwingConstants.LEFT );
		lbSequencia.setOpaque( true );

		pinNF.adic( lbSequencia, 17, 50, 160, 20 );

		pinNF.adic( lbLinha1, 7, 60, 300, 40 );

		pinNF.adic( new JLabelPad( "De:" ), 13, 70, 30, 20 );

		pinNF.adic( txtDocIni, 40, 70, 97, 20 );

		pinNF.adic( new JLabelPad( "Até:" ), 152, 70, 37, 20 );

		pinNF.adic( txtDocFim, 190, 70, 100, 20 );

		Vector<String> vLabsNota = new Vector<String>();
		Vector<String> vValsNota = new Vector<String>();
		
		vLabsNota.addElement( "Nota Fiscal Eletrônica (NFe)            " );
		vLabsNota.addElement( "Nota Fiscal Consumidor Eletrônica (NFCe)" );

		vValsNota.addElement( "N" );
		vValsNota.addElement( "C" );

		// Value "N" selects NFe and "C" selects NFCe; the choice sets the document code, and
		// getPrefere uses it to pick the preference table.
		rgNota = new JRadioGroup<String, String>( 2, 1, vLabsNota, vValsNota );
		rgNota.setVlrString( "C" );

		pinNF.adic( new JLabelPad( "Tipo de NF:" ), 7, 100, 300, 20 );
		pinNF.adic( rgNota, 7, 120, 300, 40 );

		// Tipo de documento (digitação, contingência, offline e Pendentes):
		
		Vector<String> vLabsTipo = new Vector<String>();
		Vector<String> vValsTipo = new Vector<String>();

		vLabsTipo.addElement( "Digitação         " );
		vLabsTipo.addElement( "Contingência      " );
		vLabsTipo.addElement( "Offline           " );
		vLabsTipo.addElement( "Assinadas         " );
		vLabsTipo.addElement( "Validadas         " );
		vLabsTipo.addElement( "Enviadas          " );
		vLabsTipo.addElement( "Não Autorizadas   " );
		vLabsTipo.addElement( "Todas pendentes   " );

		vValsTipo.addElement( "D" );
		vValsTipo.addElement( "C" );
		vValsTipo.addElement( "O" );
		vValsTipo.addElement( "A" );
		vValsTipo.addElement( "V" );
		vValsTipo.addElement( "E" );
		vValsTipo.addElement( "U" );
		vValsTipo.addElement( "T" );

		// Laid out in 4 rows and 2 columns. Apart from "D", "C" and "T", each value is bound
		// directly as the STATUSNFE filter in buscaNotasParaProcessar. "D" matches an empty
		// status, "C" filters by contingency series, and "T" takes every status not excluded.
		rgTipo = new JRadioGroup<String, String>( 4, 2, vLabsTipo, vValsTipo );
		rgTipo.setVlrString( "T" );

		pinNF.adic( rgTipo, 7, 170, 300, 80 );
		
		pinNF.adic( cbModoLento, 7, 250, 150, 25 );
		cbModoLento.setVlrString("N");
		
		pinNF.adic( cbPreservDados, 157, 250, 150, 25 );
		cbPreservDados.setVlrString("S");
		
		pinNF.adic( cbGerarPDF, 7, 275, 150, 25 );
		cbGerarPDF.setVlrString("N");
		
		pinNF.adic( cbRecalcTrib, 157, 275, 150, 25 );
		cbRecalcTrib.setVlrString("S");
		
		pinNF.adic( cbMudarCliParaConsumidor, 7, 300, 300, 25 );
		cbMudarCliParaConsumidor.setVlrString("S");

		pinNF.adic( new JLabelPad( "Qtd.Reg.:" ), 7, 330, 60, 20 );
		pinNF.adic( txtQtdReg, 70, 330, 70, 20 );
		
		pinNF.adic( new JLabelPad( "Valor NFs:" ), 147, 330, 70, 20 );
		pinNF.adic( txtVlrNFs, 210, 330, 90, 20 );

		pinNF.adic( btExec, 7, 360, 300, 30 );

		lbStatus.setForeground( Color.BLUE );
		state( "Aguardando..." );

		pinNF.adic( lbStatus, 7, 410, 300, 20 );

		// Only changes to the status radio recompute the control totals; a change of note kind
		// does not.
		rgTipo.addRadioGroupListener( this );
		
		txtDataInicio.addFocusListener( this );
		txtDataFinal.addFocusListener( this );
		txtDocIni.addFocusListener( this );
		txtDocFim.addFocusListener( this );
	
	}

	public void actionPerformed( ActionEvent evt ) {

 		if (evt.getSource() == btExec) {

			reprocessarNFsDireto();

		}
		else if ( evt.getSource() == btSair ) {
			
			// Restores the normal message level before disposing, because a run leaves it at 0
			// until it finishes.
			Aplicativo.setNivelMensagens( 1 );
			
			dispose();

		}
		
		
	}
	
	/**
	 * Runs the whole batch on the calling thread. It confirms with the user, loads preferences,
	 * builds the emitter, fetches the rows, then for each sale applies the optional corrections
	 * and the emitter, counting processed and pending notes. Finally it shows or prints a summary
	 * and writes the event log through escreve. The button stays disabled until the end, so the
	 * batch cannot start twice.
	 */
	public void reprocessarNFsDireto(  ) {

		datainicial = new Date();
		
		Aplicativo.conexaointernet = Funcoes.verificaInternet();

		btExec.setEnabled( false );

		if (rgNota.getVlrString().equals("C")) {

			txtCodDocFisc.setVlrString("65");

		} else if (rgNota.getVlrString().equals("N")) {

			txtCodDocFisc.setVlrString("55");

		}
		
		// The prompt appears only when bConfirmarExec is true; if the user declines, the button is
		// enabled again and nothing else is touched.
		if ( bConfirmarExec && 
				Funcoes.mensagemConfirma( null, "ATENÇÃO!!!\nEsta operação executará a transmissão de notas para a SEFAZ.\n Deseja continuar?" ) != JOptionPane.YES_OPTION ) {
			btExec.setEnabled( true );
			return;
		}

				state( "Aguarde..." );

				// getPrefere overwrites scoddocfisc with the preference value, so it has to run
				// before the branch below resets scoddocfisc from the note radio; reversed, the
				// preference code would decide which notes are fetched.
				getPrefere();
		
				boolean bProcessouNFCe = false;
				boolean bCaptureiDados = false;
		
				int iQtdNFeParaProc = 0;
				int iQtdNFeProc = 0;
				int iQtdNFePendente = 0;

				iNivelMensagens = 0;
				
				// Both branches set the emitter up the same way and differ only in the document
				// code, 55 for NFe and 65 for NFCe.
				if ( rgNota.getVlrString().equals("N") ) {
					
					scoddocfisc = "55";
					
					emissorNFCe = new EmissorNFeNFCe400( null, scoddocfisc, "V", "VD" );

					emissorNFCe.setParametrosNFCe();
					emissorNFCe.setNivelMensagens( iNivelMensagens );
					emissorNFCe.setEmitirDANFe(false);
					
				}
				else {
					
					scoddocfisc = "65";
					
					emissorNFCe = new EmissorNFeNFCe400( null, scoddocfisc, "V", "VD" );

					emissorNFCe.setParametrosNFCe();
					emissorNFCe.setNivelMensagens( iNivelMensagens );
					emissorNFCe.setEmitirDANFe(false);
					
				}
				
				Aplicativo.setNivelMensagens( iNivelMensagens );
		
				ResultSet rs = buscaNotasParaProcessar();

				
				// Processando notas em contingência:
				
				try {
					
					rs.beforeFirst();
					
					while (rs.next()) {
						
						// The count includes rows skipped later for having no items or for the
						// consumer value rule, so it can exceed processed plus pending.
						iQtdNFeParaProc++;
						
						if (cbModoLento.getVlrString().trim().equals( "S" )) {
							
							Funcoes.Timer( 30 );
							
						}		
						
						// The query's CODITVENDA is COALESCE(MIN(item),0), so 0 means the sale has
						// no items and is not sent.
						if ( rs.getInt("CODITVENDA") == 0 ) 
							continue;

						int iCodVenda = rs.getInt("CODVENDA");
						int iCodCli = rs.getInt("CODCLI");
						
						// Called with "N" before any change. The restore path below uses the same
						// "N" call when getVendaBloqueada reports a locked sale, and the loop ends
						// with the "S" call. Rows skipped after this point leave the loop before
						// that closing call.
						FuncoesVendas.bloqueioVenda( con, "N", iCodVenda );
						
						state("Reprocessando Venda " + iCodVenda + "...");
						sObsProc.append("Reprocessando Venda " + iCodVenda + "...");

						Funcoes.TimerTela();
						
						// Taxes are recalculated first, then ICMS totals, the sale total and
						// PIS/COFINS are corrected from them, so the net value read next already
						// reflects the recalculation.
						if (cbRecalcTrib.getVlrString().trim().equals( "S" )) {
							sObsProc.append("Recalculando Tributos da Venda: " + iCodVenda + "...").append(CR);
							FuncoesVendas.recalcularTributos( con, iCodVenda  );	
							FuncoesVendas.corrigirVlrTotICMSVenda( con, iCodVenda );
							FuncoesVendas.corrigirVlrTotVenda( con, iCodVenda );
							FuncoesVendas.corrigirVlrTotPISCOFINSVenda( con, iCodVenda );
						}
						
						BigDecimal vlrLiqVenda = FuncoesVendas.getVlrLiqVenda( con, iCodVenda );
						
						// Se foi flegado para mudar o Cliente (sem CPF) para consumidor, e o Cliente não for consumidor, caso a venda seja até R$ 500,00
						// pega o CPF/CNPJ do cliente da venda.
						
						if ( "S".equals(cbMudarCliParaConsumidor.getVlrString().trim()) && iCodCli != 1 && vlrLiqVenda != null && vlrLiqVenda.compareTo( new BigDecimal( "500.00" ) ) <= 0 ) {
							String sCpfCli = FuncoesClientes.getCPFCli( con, iCodCli );
							
							if ( sCpfCli == null || sCpfCli.trim().isEmpty() || sCpfCli.replaceAll("\\D", "").length() != 11 ) {
								FuncoesVendas.setCodCliente( con, iCodVenda, 1 );	
								iCodCli = 1;
								sObsProc.append(" (Cliente alterado para Consumidor [1] por falta de CPF - Venda <= R$ 500,00)").append(CR);
							}
						}
						
						// For example, a sale of 750.00 for customer 1 with an empty CPFNFCE is
						// logged and skipped, so it is counted as one to process but as neither
						// processed nor pending.
						if ( vlrLiqVenda != null && vlrLiqVenda.doubleValue() > 500.00 && iCodCli == 1 && ( rs.getString("CPFNFCE") == null || rs.getString("CPFNFCE").trim().equals("") ) ) {
							sObsProc.append(" (Nota fiscal da Venda nº " + iCodVenda + " ignorada, por ser Cliente Consumidor, sem CPF/CNPJ informado e Valor da Venda maior que R$ 500,00)").append(CR);
							continue;
						}
						
						bCaptureiDados = false;
						
						// The original key, receipt and emission and exit dates and times are
						// captured only for the statuses O, A, V, E and U; for D, C and T nothing
						// is captured, so nothing is written back on failure.
						if ( rgTipo.getVlrString().trim().equals("O") || rgTipo.getVlrString().trim().equals("A") || rgTipo.getVlrString().trim().equals("V") || rgTipo.getVlrString().trim().equals("E") || rgTipo.getVlrString().trim().equals("U") ) {

							txtChaveNFeCTe.setVlrString(rs.getString("CHAVENFECTE"));

							txtDtEmitVenda.setVlrDate(Funcoes.sqlDateToDate( rs.getDate("DTEMITVENDA")) );
							txtHrEmitVenda.setVlrString(rs.getString("HREMITVENDA"));

							txtDtSaidaVenda.setVlrDate(Funcoes.sqlDateToDate( rs.getDate("DTSAIDAVENDA")) );
							txtHrSaidaVenda.setVlrString(rs.getString("HRSAIDAVENDA"));

							txtReciboEnvNFe.setVlrString(rs.getString("RECIBOENVNFE"));

							bCaptureiDados = true;
						}
						
						// This overwrites the sale's dates and times, which is why the snapshot
						// above has to be taken before it.
						FuncoesVendas.setDataHoraAtual(con, iCodVenda);
						
						// Only for the statuses V, A and U. The CFOP correction applies to NFCe
						// alone, and the discount, ICMS and PIS/COFINS corrections run only when
						// the item discount is greater than 0.
						if (rgTipo.getVlrString().trim().equals("V") || rgTipo.getVlrString().trim().equals("A") || rgTipo.getVlrString().trim().equals("U")) {
							
							if (rgNota.getVlrString().trim().equals( "C" )) {
							
								FuncoesVendas.corrigirCFOPNFCe( con, iCodVenda ) ;
							}
							
							if (rs.getBigDecimal("VLRDESCITVENDA").doubleValue()>0) {
									
								FuncoesVendas.corrigirDescVenda( con, iCodVenda );
								FuncoesVendas.recalcularICMS( con, iCodVenda );	
								FuncoesVendas.corrigirVlrTotPISCOFINSVenda( con, iCodVenda ); 
									
							}
								
						}

						// The emitter processes the sale only when it manages to load it.
						// Otherwise bProcessouNFCe is false.
						bProcessouNFCe = false;
						if (emissorNFCe.setRsdaVenda(iCodVenda))
							bProcessouNFCe = emissorNFCe.processaNFCe(true, true);

						// A success message appears only when the global level is above 0. A
						// failure message shows whenever this branch is entered without success,
						// which requires the level to be above 0.
						if (bProcessouNFCe || Aplicativo.NivelMensagens > 0) {

							if (bProcessouNFCe) {
								if (Aplicativo.NivelMensagens > 0)
									Funcoes.mensagemTemp("NFCe da Venda: " + iCodVenda + " processada com sucesso!", "Emissor NFCe", 2);

								// Refreshes the standalone flag from the remote connection just
								// before deciding whether to copy the sale to the server with
								// sincronizaVenda.
								verificaRede();
								
								if (!Aplicativo.standalone && Aplicativo.CopiarServidorNFCe.equals( "S" )) {									
									
									if (Aplicativo.NivelMensagens > 0)
										Funcoes.mensagemTemp("Copiando Venda para o Servidor...", "Emissor NFCe", 1);
									FuncoesVendas.sincronizaVenda( con, Aplicativo.getConexaoR(), "V", iCodVenda, false, false );
								}
							}
							else
								Funcoes.mensagemTemp("NFCe da Venda: " + iCodVenda + " não processada!", "Emissor NFCe", 2);

						}

						if (bProcessouNFCe) {
							sObsProc.append(" - Reprocessada com sucesso!").append(CR);
						}
						else {
							sObsProc.append(" - Não reprocessada!").append(CR);
						}

						// Every row that reaches this point is counted either as processed or as
						// pending.
						if (bProcessouNFCe) {
							iQtdNFeProc++;
						} else {
							iQtdNFePendente++;
							// Releases the lock if it is set, then writes back the key, receipt
							// and dates captured before setDataHoraAtual replaced them.
							if ( bCaptureiDados ) {
								// Restaura os dados originais da nota não reprocessada
								if ( FuncoesVendas.getVendaBloqueada(con, iCodVenda) ) { 
									FuncoesVendas.bloqueioVenda( con, "N", iCodVenda );
								}
								FuncoesVendas.setChaveNFe(con, iCodVenda, txtChaveNFeCTe.getVlrString() );
								FuncoesVendas.setReciboEnv(con, iCodVenda, txtReciboEnvNFe.getVlrString() );
								FuncoesVendas.setDataHora(con, iCodVenda, txtDtEmitVenda.getVlrString(), txtHrEmitVenda.getVlrString(), txtDtSaidaVenda.getVlrString(), txtHrSaidaVenda.getVlrString() );
							}
						}
						
						// Runs for every row that was not skipped earlier, whether it succeeded or
						// not.
						FuncoesVendas.bloqueioVenda( con, "S", iCodVenda );
					}

					
					
					
				} catch (SQLException err) {
					Funcoes.mensagemErro(null,
							"Erro ao buscar notas em Contingência!\n"
									+ err.toString(), true, con, err);
					err.printStackTrace();
				} catch (Exception err) {
					Funcoes.mensagemErro(null,
							"Erro ao buscar notas em Contingência!\n"
									+ err.toString(), true, con, err);
					err.printStackTrace();
				}
		
				// Clears the global reprocessing flag that exec sets before a run; a manual run
				// also clears it.
				Aplicativo.setReprocessandoNFeNFCe( false );
		
				datafinal = new Date();
		
				txtDataHoraInicProc.setVlrString(new SimpleDateFormat(
						"dd/MM/yyyy HH:mm").format(datainicial));
		
				txtDataHoraFinaProc.setVlrString(new SimpleDateFormat(
						"dd/MM/yyyy HH:mm").format(datafinal));
		
				StringBuffer sTexto = new StringBuffer();
		
				// For these two system and module pairs the summary is built as bold HTML and
				// printed through imprimirTexto. Otherwise it is plain text shown in an
				// information dialog. Both versions carry the same counts.
				if ( ( Aplicativo.iCodSis == 1 && Aplicativo.iCodModu == 23 ) || ( Aplicativo.iCodSis == 2 && Aplicativo.iCodModu == 21 ) ) {
		
					sTexto.append("<b><br><br>----------------------------------------");
					sTexto.append("<b><br><br>REPROCESSAMENTO DE NFs");
					sTexto.append("<br>PDV____________: "
							+ Funcoes.strZero(Aplicativo.iNumEst + "", 3));
					sTexto.append("<br>Operador_______: " + Aplicativo.strUsuario);
					sTexto.append("<br>Data/Hora inic.: " + txtDataHoraInicProc.getVlrString());
					sTexto.append("<br>Data/Hora final: " + txtDataHoraFinaProc.getVlrString());
					sTexto.append("<br>NFs p/Processar: " + iQtdNFeParaProc);
					sTexto.append("<br>NFs Processadas: " + iQtdNFeProc);
					sTexto.append("<br>NFs Pendentes__: " + iQtdNFePendente);
		
					if (iQtdNFePendente > 0) {
						sTexto.append("<br>Atenção!!! Existem NFs pendentes.<br>Favor avisar o Administrador do Sistema!");
					}
		
					sTexto.append("<b><br><br>----------------------------------------");
					sTexto.append("</b>");
		
					Funcoes.imprimirTexto(sTexto.toString(), "", 1);
		
				} else {
		
					sTexto.append("REPROCESSAMENTO DE NFs");
					sTexto.append("\nPDV............: "
							+ Funcoes.strZero(Aplicativo.iNumEst + "", 3));
					sTexto.append("\nOperador.......: " + Aplicativo.strUsuario);
					sTexto.append("\nData/Hora inic.: "
							+ txtDataHoraInicProc.getVlrString());
					sTexto.append("\nData/Hora final: "
							+ txtDataHoraFinaProc.getVlrString());
					sTexto.append("\nNFs p/Processar: " + iQtdNFeParaProc);
					sTexto.append("\nNFs Processadas: " + iQtdNFeProc);
					sTexto.append("\nNFs Pendentes__: " + iQtdNFePendente);
		
					if (iQtdNFePendente > 0) {
						sTexto.append("\nAtenção!!! Existem NFs pendentes.\nFavor avisar o Administrador do Sistema!");
					}
		
					Funcoes.mensagemInforma(null, sTexto.toString());
		
				}
		
				// The summary is appended to the event log, and escreve then saves the log to a
				// file and opens it.
				sObsProc.append(CR).append(CR).append( sTexto.toString() ).append(CR);
				sObsProc.append("Processamento finalizado.").append(CR);
				
				Aplicativo.setNivelMensagens(1);
				
				state("Processamento finalizado.");
				escreve( sObsProc.toString() );
				
				btExec.setEnabled( true );

				// Set only by exec. Clicking the exit button goes through actionPerformed, which
				// restores the message level and disposes of the dialog.
				if (bSairAoConcluir) {
					btSair.doClick();
				}

	}

	/**
	 * Adds a window listener that asks for focus on the given component on every activation, not
	 * only the first one.
	 */
	@Override
	public void setPrimeiroFoco( final JComponent comp ) {

		addWindowListener( new WindowAdapter() {

			@Override
			public void windowActivated( WindowEvent wevt ) {

				comp.requestFocusInWindow();

			}

		} );

	}

	/**
	 * Builds the selection query from the current filters and returns a scrollable result, or null
	 * when any error has been reported. In contingency mode the series filter replaces the status
	 * filter. In every other mode the status filter is added unless "T" is chosen, and the date
	 * range is always inclusive. Both calculaControle and reprocessarNFsDireto depend on the
	 * scroll type to move the cursor backwards.
	 */
	private ResultSet buscaNotasParaProcessar() {

		StringBuilder sSQL = new StringBuilder();
		ResultSet rs;		

		try {
			
			state( "Buscando notas em Contingência..." );
				
			// Contingency mode first reads every series registered for the document code and keeps
			// the numeric ones of 900 or more, to restrict the sales to those series.
			if ( rgTipo.getVlrString().equals("C")) {
				
				ArrayList <Integer> iSeriesContingencia = new ArrayList<>();
				
				sSQL.delete(0, sSQL.length());
				sSQL.append("SELECT SERIE FROM LFSERIE ");
				sSQL.append("WHERE CODEMP=? AND CODFILIAL=? ");
				sSQL.append("AND CODDOCFISC=? ");
				
				int ind = 1;
				
				PreparedStatement ps = con.prepareStatement( sSQL.toString() );
				
				ps.setInt( ind++, Aplicativo.iCodEmp );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "LFSERIE" ) );
				ps.setString( ind++, scoddocfisc );
				
				ResultSet rs1 = ps.executeQuery();
				
				// Séries numéricas a partir de 900 são as de contingência
				while (rs1.next()) {
					// isNumber guards parseInt, so series such as "A1" are skipped without an
					// exception.
					if (Funcoes.isNumber(rs1.getString(1).trim()) && Integer.parseInt(rs1.getString(1).trim())>=900 ) {
						iSeriesContingencia.add( Integer.parseInt(rs1.getString(1).trim()) );
					}
				}
				
				ps.close();
				
				String sSeriesContingencia = "";
				
				// For series 900 and 901 this produces ('900','901'). With no contingency series
				// the string stays empty, the IN clause is left without a list, the statement
				// fails, and the error is reported with null returned.
				for (int i=0; i<iSeriesContingencia.size(); i++) {
					
					sSeriesContingencia += (sSeriesContingencia.length()==0 ? "(" : "");
					sSeriesContingencia += "'"+String.valueOf(iSeriesContingencia.get( i ))+"'";
					sSeriesContingencia += (i==iSeriesContingencia.size()-1 ? ")" : ",");
					
				}
				
		        sSQL.delete( 0, sSQL.length() );
		        sSQL.append( "SELECT V.CODVENDA, V.DOCVENDA, V.SERIE, V.CHAVENFECTE, V.DTEMITVENDA, V.HREMITVENDA, V.DTSAIDAVENDA, V.HRSAIDAVENDA, V.RECIBOENVNFE, V.VLRDESCITVENDA, V.VLRLIQVENDA, V.CODCLI, V.CPFNFCE, " );
		        sSQL.append( "( SELECT COALESCE(MIN(IT.CODITVENDA),0) FROM VDITVENDA IT WHERE IT.CODVENDA=V.CODVENDA AND IT.TIPOVENDA=V.TIPOVENDA AND IT.CODFILIAL=V.CODFILIAL AND IT.CODEMP=V.CODEMP ) AS CODITVENDA " );
		        sSQL.append( "FROM VDVENDA V " );
		        sSQL.append( "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA=? " );
	        	sSQL.append( "AND V.DTEMITVENDA BETWEEN ? AND ? " );
	        	if ( txtDocIni.getVlrString().length() > 0 ) {
	            	sSQL.append( "AND V.DOCVENDA BETWEEN ? AND ? " );
	        	}
	        	sSQL.append(  "AND V.CODDOCFISC = ? " );
	        	sSQL.append("AND V.SERIE IN ").append(sSeriesContingencia).append(" ");
	        	// No COALESCE is used here, so under SQL's NOT IN rules, sales with a null
	        	// STATUSNFE do not match in this branch.
	        	sSQL.append( "AND V.STATUSNFE NOT IN ( 'N', 'P', 'C', 'L' ) " );
				
			}
			else {

		        sSQL.append("SELECT V.CODVENDA, V.DOCVENDA, V.SERIE, V.CHAVENFECTE, V.DTEMITVENDA, V.HREMITVENDA, V.DTSAIDAVENDA, V.HRSAIDAVENDA, V.RECIBOENVNFE, V.VLRDESCITVENDA, V.VLRLIQVENDA, V.CODCLI, V.CPFNFCE, ");
		        sSQL.append("( SELECT COALESCE(MIN(IT.CODITVENDA),0) FROM VDITVENDA IT WHERE IT.CODVENDA=V.CODVENDA AND IT.TIPOVENDA=V.TIPOVENDA AND IT.CODFILIAL=V.CODFILIAL AND IT.CODEMP=V.CODEMP ) AS CODITVENDA ");
		        sSQL.append("FROM VDVENDA V ");
		        sSQL.append("WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA=? ");
	        	sSQL.append("AND V.DTEMITVENDA BETWEEN ? AND ? ");
	        	if (txtDocIni.getVlrString().length() > 0) {
	            	sSQL.append("AND V.DOCVENDA BETWEEN ? AND ? ");
	        	}
	        	sSQL.append( "AND V.CODDOCFISC = ? " );
				// "T" adds no equality filter, so every status outside the excluded list is
				// accepted.
				if (!rgTipo.getVlrString().equals("T")) { // Se não selecionou para processar todos esses tipos,
					sSQL.append( "AND V.STATUSNFE = ? " ); // joga fora todos os registros não exatamente do tipo selecionado
				}
	        	// COALESCE treats a null status as "D", so sales whose status was never set still
	        	// pass the exclusion list in this branch.
	        	sSQL.append( "AND COALESCE(V.STATUSNFE,'D') NOT IN ( 'N', 'P', 'C', 'L' ) " );
			}

	        int ind = 1;
	        
	        // Scroll-insensitive because callers call last and beforeFirst on the result to count
	        // rows and read them again.
	        PreparedStatement ps = con.prepareStatement( sSQL.toString(),
	            ResultSet.TYPE_SCROLL_INSENSITIVE,
	            ResultSet.CONCUR_READ_ONLY );

	        ps.setInt( ind++, Aplicativo.iCodEmp );
	        ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
	        ps.setString( ind++, "V" );
	        ps.setDate( ind++, new java.sql.Date( txtDataInicio.getVlrDate().getTime() ) );
	        ps.setDate( ind++, new java.sql.Date( txtDataFinal.getVlrDate().getTime() ) );
	        // The document range is bound only when the start field has text. In that case the end
	        // field is read too, so both must hold numbers.
	        if (txtDocIni.getVlrString().length() > 0) {
		        ps.setInt( ind++, txtDocIni.getVlrInteger() );
		        ps.setInt( ind++, txtDocFim.getVlrInteger() );
	        }
	        ps.setString( ind++, scoddocfisc);
			// The bindings follow the SQL built above: "D" binds an empty string, and "C" and "T"
			// bind nothing because their queries have no STATUSNFE placeholder.
			if ( rgTipo.getVlrString().equals("D") ) { // Nota em Digitação tem status vazio
	        	ps.setString( ind++, "" );
			}
			else if ( !rgTipo.getVlrString().equals("C") && !rgTipo.getVlrString().equals("T") ) { // Contingência e Todas não filtram por status
				ps.setString( ind++, rgTipo.getVlrString() );
			}
	        
	        rs = ps.executeQuery();
			
		} catch (SQLException err) {
			Funcoes.mensagemErro(this,
					"Erro ao buscar notas em Contingência!\n" + err.toString(),
					true, con, err);
			err.printStackTrace();
			rs = null;
		
		} catch (Exception err) {
			Funcoes.mensagemErro(this,
					"Erro ao buscar notas em Contingência!\n" + err.toString(),
					true, con, err);
			err.printStackTrace();
			rs = null;		
		}

		return rs;
		
	}
	
	/**
	 * Copies SERIENFECONT and DOCNFECONT of one sale back into SERIE and DOCVENDA within the
	 * current company and branch; errors are reported and not rethrown.
	 */
	private void voltaNotaParaContingencia(Integer iCodVenda) {
        
		StringBuilder sSQL = new StringBuilder();
		
        try {
        	
            state("Retornando para contingência Venda "+ iCodVenda +"...");
				
	        sSQL.delete( 0, sSQL.length() );
			sSQL.append("UPDATE VDVENDA V SET V.SERIE=V.SERIENFECONT, V.DOCVENDA=V.DOCNFECONT ");
			sSQL.append("WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA=? AND V.CODVENDA=?");

	        int ind = 1;
	        
	        PreparedStatement ps = con.prepareStatement( sSQL.toString());

	        ps.setInt( ind++, Aplicativo.iCodEmp);
	        ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ));
	        ps.setString( ind++, "V" );
	        ps.setInt( ind++, iCodVenda );

	        ps.execute();
	        ps.close();
 
			
		} catch (SQLException err) {
			Funcoes.mensagemErro(this,
					"Erro ao alterar nota em contingência!\n" + err.toString(),
					true, con, err);
			err.printStackTrace();
		
		} catch (Exception err) {
			Funcoes.mensagemErro(this,
					"Erro ao alterar nota em contingência!\n" + err.toString(),
					true, con, err);
			err.printStackTrace();
		}

	}

	/**
	 * Rewinds the cursor and adds up VLRLIQVENDA, counting null as zero; for example, 10.00, null
	 * and 5.50 give 15.50. On error it reports the problem and returns the partial sum reached so
	 * far.
	 */
	private BigDecimal calcVlrNFs( ResultSet rs ) {
		
        BigDecimal bdVlrNFs = new BigDecimal(0);
		
		try {
			
			rs.beforeFirst();
			
			while (rs.next()) {
			
				BigDecimal bdVlrLiqVenda = rs.getBigDecimal("VLRLIQVENDA");
				
				if ( bdVlrLiqVenda == null ) {
					bdVlrLiqVenda = BigDecimal.ZERO;
				}
				
				bdVlrNFs = bdVlrNFs.add( bdVlrLiqVenda );
				
			}
			
			return bdVlrNFs;
		
		} catch (Exception err) {
			
			Funcoes.mensagemErro(this,
					"Erro ao calcular valor das notas!\n"
							+ err.toString(), true, con, err);
			err.printStackTrace();
			
		}
		
		return bdVlrNFs;
		
	}

	/**
	 * Reads the first preferences row for the company and branch and stores the transaction-type
	 * company, branch, document code and series, plus the limit settings, which default to "N" and
	 * 0.00. If no row exists, the fields keep their earlier values.
	 */
	private void getPrefere() {
		
		state( "Buscando Preferências..." );
		
		StringBuilder sSQL = new StringBuilder();

		// The NFe path joins the transaction type through SGPREFERE1's columns and the NFCe path
		// through SGPREFERE4's, so the note radio decides which configured transaction type
		// supplies the code and series.
		String sTabPref = (rgNota.getVlrString().equals("N") ? "P1" : "P4");
		
		try {
			
			sSQL.delete( 0, sSQL.length() );

			sSQL.append("SELECT T.CODEMPSE, T.CODFILIALSE, T.CODDOCFISC, T.SERIE, ");
			sSQL.append("COALESCE(P12.CONTROLELIMITE,'N') CONTROLELIMITE, COALESCE(P12.VLRLIMITE,0.00) VLRLIMITE ");
			sSQL.append("FROM SGPREFERE1 P1 ");		
			sSQL.append("INNER JOIN SGPREFERE4 P4 ON ( P4.CODEMP=P1.CODEMP AND P4.CODFILIAL=P1.CODFILIAL ) ");
			sSQL.append("INNER JOIN SGPREFERE12 P12 ON ( P12.CODEMP=P1.CODEMP AND P12.CODFILIAL=P1.CODFILIAL ) ");
			sSQL.append("INNER JOIN EQTIPOMOV T ON ( T.CODTIPOMOV="+sTabPref+".CODTIPOMOV AND T.CODFILIAL="+sTabPref+".CODFILIALTM AND T.CODEMP="+sTabPref+".CODEMPTM ) ");
			sSQL.append("WHERE P1.CODEMP=? AND P1.CODFILIAL=? ");
	
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
	
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
	
			ResultSet rs = ps.executeQuery();
		
			if ( rs.next() ) {
		
				icodempse = rs.getInt( "CODEMPSE" );
				icodfilialse = rs.getInt( "CODFILIALSE" );
				scoddocfisc = rs.getString( "CODDOCFISC" ).trim();
				sserie = rs.getString( "SERIE" ).trim();
				scontrolelimite = rs.getString( "CONTROLELIMITE" ).trim();
				dvlrlimite = rs.getDouble( "VLRLIMITE" );
				
			}
	
			ps.close();
			
		} catch (SQLException err) {
			Funcoes.mensagemErro(this,
					"Erro ao buscar Preferências!\n" + err.toString(), true,
					con, err);
			err.printStackTrace();
		} catch (Exception err) {
			Funcoes.mensagemErro(this,
					"Erro ao buscar Preferências!\n" + err.toString(), true,
					con, err);
			err.printStackTrace();
		}

	}

	/**
	 * Sets Aplicativo.standalone to true exactly when no remote connection could be obtained.
	 */
	private void verificaRede() {
	    
		Aplicativo.conR = Aplicativo.conexaoRede();
	    
		if (Aplicativo.getConexaoR() == null) {
	        Aplicativo.standalone = true;
	    }
		else {        
			Aplicativo.standalone = false;
	    }
	}

	public void state(String sStatus) {

		lbStatus.setText(sStatus);

	}

	/**
	 * Runs the query once, moves to the last row so that getRow gives the count (3 rows leave the
	 * cursor on row 3, so the count is 3), and then lets calcVlrNFs rewind to sum the values. A
	 * null result ends up in the catch and is reported.
	 */
	private void calculaControle() {
		
        ResultSet rs;

        try {

	        rs = buscaNotasParaProcessar();
		
			rs.last();
	        int iQtdReg = rs.getRow();

	        txtQtdReg.setVlrInteger(iQtdReg);
	        
	        txtVlrNFs.setVlrBigDecimal( calcVlrNFs( rs ) );

        } catch (Exception err) {
			Funcoes.mensagemErro(this,
					"Erro calculando valores de controle!\n" + err.toString(), true,
					con, err);
			err.printStackTrace();

        }

	}

	/**
	 * Entry point for an unattended run: today's date, status "T" and the note kind implied by the
	 * code. Any code other than 55 or 65 keeps the current radio choices. There is no
	 * confirmation, the global reprocessing flag is set, and the dialog closes when the run
	 * finishes.
	 */
	public void exec( String sCodDocFisc ) {

		txtDataInicio.setVlrDate( new Date() );
		txtDataFinal.setVlrDate( new Date() );
		txtCodDocFisc.setVlrString( sCodDocFisc );

		iNivelMensagens = 0;
		
		if ( sCodDocFisc.equals( "55" ) ) {
			rgNota.setVlrString( "N" );
			rgTipo.setVlrString( "T" );
		}
		else if ( sCodDocFisc.equals( "65" ) ) {
			rgNota.setVlrString( "C" );
			rgTipo.setVlrString( "T" );
		}
			
		bConfirmarExec = false;
		
		Aplicativo.setReprocessandoNFeNFCe( true );
		
		bSairAoConcluir = true;
		
		reprocessarNFsDireto();

	}

	/**
	 * Static. It announces the file path, writes the text to ReprocessamentoNFs.txt in the system
	 * folder and then opens it; failures are only printed.
	 */
	public static void escreve(String cont) {

		try {

			String arquivo = Aplicativo.pastaSistema+"/ReprocessamentoNFs.txt";
			
			Funcoes.mensagemInforma(null, "O Relatório foi gravado no arquivo:\n" + arquivo + " e será visualizado a seguir.");
			
			Funcoes.gravaArq( arquivo, cont );

			Funcoes.mostraArq( arquivo, "Visualização das informações" );
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Besides storing the connection, it defaults the document code field to 65, restores message
	 * level 1 and loads preferences. In offline NFCe mode it only warns and does not block a run.
	 */
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

		txtCodDocFisc.setVlrString( "65" );

		Aplicativo.setNivelMensagens(1);
		
		getPrefere();
		
		if (Aplicativo.OfflineNFCe.equals("S")) {
			 
			Funcoes.mensagemInforma(null,"Sistema está configurado para gerar NFCe em modo offline!!!\nNão vai Reprocessar NFCes!!!");
			 
		}

	}

	/**
	 * Only the status radio triggers a recount; the note radio has no listener.
	 */
	@Override
	public void valorAlterado( RadioGroupEvent evt ) {
		
		if (evt.getSource() == rgTipo) {
			calculaControle();
		}

	}

	@Override
	public void focusGained( FocusEvent fevt ) {


	}

	/**
	 * Each range field recomputes the totals only when its partner field is filled, so leaving a
	 * single date or document field blank does not query.
	 */
	@Override
	public void focusLost( FocusEvent fevt ) {

		if (fevt.getSource() == txtDataInicio) {
			if (txtDataFinal.getVlrString().length() > 0) {
				calculaControle();
			}
		}
		if (fevt.getSource() == txtDataFinal) {
			if (txtDataInicio.getVlrString().length() > 0) {
				calculaControle();
			}
		}
		if (fevt.getSource() == txtDocIni) {
			if (txtDocFim.getVlrString().length() > 0) {
				calculaControle();
			}
		}
		if (fevt.getSource() == txtDocFim) {
			if (txtDocIni.getVlrString().length() > 0) {
				calculaControle();
			}
		}
		
	}
	
}
