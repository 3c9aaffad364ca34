/*
 * Builds a Swing dialog in which the user picks a reference month, an optional cash register, a
 * data source and an output folder, then runs the delivery on a background process. The
 * constructor binds the register lookup, lays out the fields and loads the default folder from
 * preferences through prefs. Leaving the month field fills the start and end dates, which the
 * report step then reads. The button confirms, disables itself and hands processarEntrega to a
 * ProcessoSec, which compresses XMLs and writes one Excel sales report per register connection
 * found.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.elsatia.acao.Processo;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ProcessoSec;

/**
 * Dialog that prepares the documents delivered to accounting: compresses the PDV XMLs
 * and generates the sales reports in Excel for each cash register.
 */
public class EEntregaDocsCont_ant extends EEDialogo implements ActionListener, FocusListener {
	private static final long serialVersionUID = 1L;
	private JPanelPad panel = new JPanelPad();
	private JButton btProcessar = new JButton("Executar", null);
	private JTextFieldPad txtMesAnoRef = new JTextFieldPad(0, 6, 0);
	/**
	 * Static, so every instance of this dialog shares these two date fields and the values typed
	 * into them.
	 */
	private static JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );
	private static JTextFieldPad txtDataFin = new JTextFieldPad( 1, 10, 0 );
	
	private JTextFieldPad txtCodCaixa = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtDescCaixa = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldFK txtEndBancoCaixa = new JTextFieldFK( 0, 150, 0 );
	private JTextFieldFK txtEndBancoTerm = new JTextFieldFK( 0, 150, 0 );
	private JTextFieldFK txtPastaArqCont = new JTextFieldFK( 0, 150, 0 );

	private JLabelPad lbStatus = new JLabelPad();
	/**
	 * Built in the constructor with the values "R" and "L", which processarEntrega passes to
	 * CaixaUtils as the database address type.
	 */
	private JComboBoxPad cbEndBanco = null; 
	private JCheckBoxPad cbCompactarXMLs = new JCheckBoxPad( "Compactar XMLs?", "S", "N" );
	private JCheckBoxPad cbRelVendasExcel = new JCheckBoxPad( "Relatórios de Vendas em Excel?", "S", "N" );
	private JCheckBoxPad cbRelVendasPendExcel = new JCheckBoxPad( "Relatórios de Vendas pendentes em Excel?", "S", "N" );
	
	/**
	 * Read-only lookup over CAIXA keyed by txtCodCaixa, filling the description and both database
	 * address fields when a register code is entered.
	 */
	private ListaCampos lcCaixa = new ListaCampos( this );
	
	boolean bRunProcesso = false;
	
	private String CR = "\r\n";

	/**
	 * Only read by the equality test near the end of processarEntrega; nothing shown changes it.
	 */
	private String sObsReimp = "Relatorio Comparativo dos Valores Totais das Vendas PDVs x Servidor" + CR  + CR;
	
	/**
	 * Kept as a field, so it holds the folder from the last report run, or stays empty, when the
	 * success message is shown.
	 */
	String sPastaDestino = "";
	/**
	 * Replaced for each register inside the report loop; this default name is never used by the
	 * code shown.
	 */
	String arquivoExcel = "VendasNFsCont.xls";
	
	public EEntregaDocsCont_ant() {
		setTitulo( "Entrega de Documentos para Contabilidade" );
		setAtribos( 50, 50, 360, 400 );
		
		lcCaixa.add( new GuardaCampo( txtCodCaixa, "CodCaixa", "Nº Caixa", (byte) 1, false ) );
		lcCaixa.add( new GuardaCampo( txtDescCaixa, "DescCaixa", "Descrição do Caixa", (byte) -3, false ) );
		lcCaixa.add( new GuardaCampo( txtEndBancoCaixa, "EndBancoCaixa", "Endereço do Banco", (byte) -3, false ) );
		lcCaixa.add( new GuardaCampo( txtEndBancoTerm, "EndBancoTerm", "Endereço do Banco (Local)", (byte) -3, false ) );
		
		lcCaixa.setWhereAdic( " ECFCAIXA IN ('S','F') " );
		lcCaixa.setWhereAdic( " ATIVOCAIXA='S' " );
		
		txtEndBancoCaixa.setSize( 497, 20 );
		txtEndBancoTerm.setSize( 497, 20 );
		
		txtCodCaixa.setTabelaExterna( lcCaixa );
		txtCodCaixa.setNomeCampo( "CodCaixa" );
		txtCodCaixa.setFK( true );
		
		lcCaixa.setReadOnly( true );
		lcCaixa.montaSql( false, "CAIXA", "PV" );
		lcCaixa.setConexao( con );
		
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		
		JLabelPad lbReferencia = new JLabelPad( "Referência:", SwingConstants.CENTER );
		lbReferencia.setOpaque( true );
		
		panel.adic( lbReferencia, 17, 0, 80, 20 );
		panel.adic( lbLinha, 7, 10, 300, 40 );
		
		panel.adic( new JLabelPad( "Mês/Ano de referência:" ), 13, 20, 130, 20 );
		panel.adic( txtMesAnoRef, 150, 20, 100, 20 );
		
		JLabelPad lbLinha1 = new JLabelPad();
		lbLinha1.setBorder( BorderFactory.createEtchedBorder() );
		
		JLabelPad lbPeriodo = new JLabelPad( "Período:", SwingConstants.LEFT );
		lbPeriodo.setOpaque( true );
		
		panel.adic( lbPeriodo, 17, 50, 80, 20 );
		panel.adic( lbLinha1, 7, 60, 300, 40 );
		
		panel.adic( new JLabelPad( "De:" ), 13, 70, 30, 20 );
		panel.adic( txtDataIni, 40, 70, 97, 20 );
		panel.adic( new JLabelPad( "Até:" ), 152, 70, 37, 20 );
		panel.adic( txtDataFin, 190, 70, 100, 20 );
		
		panel.adic( new JLabelPad("Nº Caixa"), 7, 100, 90, 20 );
		panel.adic( txtCodCaixa, 7, 120, 90, 20 );
		panel.adic( new JLabelPad("Descrição do Caixa"), 100, 100, 204, 20 );
		panel.adic( txtDescCaixa, 100, 120, 204, 20 );
		
		Vector<String> vLabsEnd = new Vector<String>();
		Vector<String> vValsEnd = new Vector<String>();
		
		vLabsEnd.addElement( "Banco Rede " );
		vLabsEnd.addElement( "Banco Local" );
		vValsEnd.addElement( "R" );
		vValsEnd.addElement( "L" );
		
		cbEndBanco = new JComboBoxPad( vLabsEnd, vValsEnd, 0, 1, 0 );
		
		panel.adic( new JLabelPad("Fonte de Dados"), 7, 140, 120, 20 );
		panel.adic( cbEndBanco, 7, 160, 120, 20 );
		
		panel.adic( new JLabelPad( "Pasta com Documentos para Contabilidade:" ), 7, 180, 297, 20 );
		panel.adic( txtPastaArqCont, 7, 200, 297, 20 ); 	
		panel.adic( cbCompactarXMLs, 7, 220, 250, 20 );
		// Both boxes start checked, so by default a run compresses XMLs and also builds the Excel
		// reports.
		cbCompactarXMLs.setVlrString( "S" );
		panel.adic( cbRelVendasExcel, 7, 240, 250, 20 );
		cbRelVendasExcel.setVlrString( "S" );
		
		panel.adic( btProcessar, 10, 280, 180, 30 );
		panel.adic( lbStatus, 10, 320, 400, 20 );
		
		lbStatus.setForeground( Color.BLUE );
		
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( panel, BorderLayout.CENTER );
		
		btProcessar.addActionListener( this );
		txtMesAnoRef.addFocusListener( this );
		
		prefs();

	}
	
	/**
	 * Runs on the ProcessoSec started by actionPerformed and writes progress to lbStatus as it
	 * goes. Any exception not handled inside ends the run with one error dialog, so a failure in
	 * the XML step also skips the reports.
	 */
	private void processarEntrega() {
		try {
			Connection con = Aplicativo.con;
			
			if (cbCompactarXMLs.getVlrString().equals( "S" )) {
				
				CaixaUtils.obterCaixasAtivos( con, Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "PVCAIXA" ) );

				lbStatus.setText("Compactando arquivos xmls - Aguarde...");
				
				// The status callback only prints to standard output; the returned text is what
				// escreve later saves and shows.
				String resultado = ECompactaXMLsPDVs.executa( con, txtMesAnoRef.getVlrString() , ( String status ) -> {
				    System.out.println( status );
				} );
				
				// A register code longer than one character, such as "12", reruns compression for
				// that register, and its result replaces the general one; a code such as "5" keeps
				// the general result.
				if(txtCodCaixa.getVlrString().length() > 1) {
					resultado = ECompactaXMLsPDVs.executaCaixa( con, txtMesAnoRef.getVlrString(), txtCodCaixa.getVlrString(), ( String status ) -> {
					    System.out.println( status );
					} );
				}
				
				escreve( resultado  );
			}
			
			if (cbRelVendasExcel.getVlrString().equals( "S" )) {
				lbStatus.setText( "Gerando relatório de Vendas em Excel...");
				// Subfolder named after the month with its slash removed, so a reference "MM/AAAA"
				// under the folder "/cont" becomes "/cont/MMAAAA".
				sPastaDestino = txtPastaArqCont.getVlrString() + "/" + txtMesAnoRef.getVlrString().replace( "/", "" ) ;
				
				File fPasta = new File( txtPastaArqCont.getVlrString() );
				// An existing base folder only raises a timed warning; the run goes on and writes
				// into it.
				if ( fPasta.exists() ) {
					Funcoes.mensagemTemp( "Pasta para gravação dos documentos " + txtPastaArqCont.getVlrString() + " já foi criada!!!", "Sistema", JOptionPane.WARNING_MESSAGE );
				} else {
					fPasta.mkdirs();
				}
				
				fPasta = new File( sPastaDestino );
				
				if ( ! fPasta.exists() ) {
					fPasta.mkdirs();
				}
				
				String tipoBanco = cbEndBanco.getVlrString();
				
				// The map key is the register's database address and the value its code, so each
				// entry yields one connection and one report.
				Map<String, Integer> enderecosPDVs = CaixaUtils.obterEnderecosBancosPDVs( con, tipoBanco, Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "PVCAIXA" ) );
				
				// Returning here skips the success message below and leaves the status on this
				// notice.
				if ( enderecosPDVs.isEmpty() ) {
				    lbStatus.setText( "Nenhum caixa encontrado para gerar relatórios." );
				    Funcoes.mensagemInforma( this, "Nenhum caixa encontrado para gerar relatórios." );
				    return;
				}
				
				for ( Entry<String, Integer> entry : enderecosPDVs.entrySet() ) {
				    String endereco = entry.getKey();
				    Integer codCaixa = entry.getValue();
				    
				    // One file per register, for example register 3 in month "MM/AAAA" gives
				    // "RelatorioVendas_Caixa_3_MMAAAA.xls" inside sPastaDestino.
				    arquivoExcel = sPastaDestino + "/RelatorioVendas_Caixa_" + codCaixa + "_" + txtMesAnoRef.getVlrString().replace( "/", "" ) + ".xls";

				    lbStatus.setText( "Gerando relatório para o Caixa: " + codCaixa + "..." );
				    
				    lbStatus.setText( "Conectando ao PDV: " + codCaixa + "..." );
				    Connection conPDV = CaixaUtils.setConexao( endereco );
				    
				    // A register that cannot be reached is reported and skipped, so the other
				    // registers still get their reports.
				    if (conPDV == null) {
				    	Funcoes.mensagemErro( this, "Não foi possível conectar ao PDV: " + codCaixa + " em " + endereco );
						continue;
					}
				    
				    // The report runs against the register's own connection, using the dates
				    // filled in by focusLost or typed by the user.
				    ERVendasCont.impressaoExterna( conPDV, null, "G", txtDataIni.getVlrString(), txtDataFin.getVlrString(), sPastaDestino, arquivoExcel, false, false, false );
				    
				    // The connection is closed right after each report; a close failure is only
				    // logged to standard error and does not stop the loop.
				    try {
						if ( conPDV != null && !conPDV.isClosed() ) {
							conPDV.close();
						}
					} catch ( java.sql.SQLException e ) {
						System.err.println( "Erro ao fechar conexão com o PDV " + codCaixa + ": " + e.getMessage() );
					}
				}
			}
			
			

			lbStatus.setText( "Processo finalizado com sucesso! Relatórios gerados em: " + sPastaDestino );
			Funcoes.mensagemInforma( this, "Processo finalizado com sucesso! Relatórios gerados em: " + sPastaDestino );

			boolean bObsVazia = sObsReimp.equals( "" );
			
		} catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro ao processar entrega!", true, null, e );
		}
	}
	
	/**
	 * Static, so it shows its notice with no parent window. It announces the path first, then
	 * writes the text to entregaDocsCont.txt in the system folder and opens it; any error is only
	 * printed.
	 */
	public static void escreve(String cont) {
		try {
			String arquivo = Aplicativo.pastaSistema+"/entregaDocsCont.txt";
			Funcoes.mensagemInforma(null,"O Relatório foi gravado no arquivo:\n"+arquivo+" e será visualizado a seguir.");
			Funcoes.gravaArq(arquivo, cont);
			Funcoes.mostraArq(arquivo, "Visualização das informações");				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the accounting folder from SGPREFERE12 for the current company and master branch; only
	 * the first row is used, and a null column becomes an empty string after trimming.
	 */
	private void prefs() {
		// Falls back to the application's shared connection when the dialog has none yet, since
		// the query below needs one.
		if (con == null) 
		{
			con = Aplicativo.con;
		}	
		
		StringBuffer sSQL = new StringBuffer();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			sSQL.append("SELECT P12.PASTAARQCONTAB ");
			sSQL.append("FROM SGPREFERE12 P12 ");
			sSQL.append("WHERE P12.CODEMP=? AND P12.CODFILIAL=? ");
			
			ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1,Aplicativo.iCodEmp);
			ps.setInt(2,ListaCampos.getMasterFilial("SGPREFERE12"));
			
			rs = ps.executeQuery();
			if (rs.next()) {
				txtPastaArqCont.setVlrString( rs.getString( "PASTAARQCONTAB" ) != null ? rs.getString( "PASTAARQCONTAB" ).trim() : "" );
			}
			rs.close();
			ps.close();
			
			// Ends the read transaction when auto-commit is off, so the select does not leave a
			// transaction open on the shared connection.
			if (!con.getAutoCommit()){
				con.commit();
			}
		} catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro(
					this,
					"Erro SQL ao carregar a tabela SGPREFERE12!\n"
							+ err.getMessage(), true, con, err);
			sSQL = null;
			ps = null;
			rs = null;
		} catch (Exception err) {
			Funcoes.mensagemErro(
					this,
					"Erro ao carregar a tabela SGPREFERE1!\n"
							+ err.getMessage(), true, con, err);
			err.printStackTrace();
		} finally {
			sSQL = null;
			ps = null;
			rs = null;
		}
		
	}

	/**
	 * Only the process button is handled; cancelling the confirmation leaves the button enabled
	 * and starts nothing.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btProcessar ) {
			if ( Funcoes.mensagemConfirma( null, "ATENÇÃO!!!\nEsta operação executará um processo de consulta dos bancos de dados locais e da rede.\n Deseja continuar?" ) != JOptionPane.OK_OPTION ) {
				return;
			}
			
			// The first Processo only refreshes lbStatus, and the second does the real work in
			// processarEntrega.
			ProcessoSec pSec = new ProcessoSec( 100, new Processo() {
				public void run() {
					lbStatus.updateUI();
				}
			}, new Processo() {
				public void run() {
					processarEntrega();
				}
			}
			);

			bRunProcesso = true;

			// Disabled before start, so a second click cannot launch another run.
			btProcessar.setEnabled( false );

			pSec.iniciar();
		}
	}

	public void focusGained(FocusEvent arg0) {
		
	}

	/**
	 * Leaving the month field sets the period to that month's first and last day, index 0 and 1 of
	 * the returned array, overwriting any dates typed before.
	 */
	public void focusLost(FocusEvent fevt) {
		if  (fevt.getSource() == txtMesAnoRef  )  {
			String[] datas = Funcoes.getPrimeiroEUltimoDiaMes( txtMesAnoRef.getVlrString() );
			String sDataIni = datas[0];
			String sDataFin = datas[1];
			
			txtDataIni.setVlrString( sDataIni );
			txtDataFin.setVlrString( sDataFin );
		}
		
	}
	

}
