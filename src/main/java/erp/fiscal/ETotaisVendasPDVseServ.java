/*
 * Compares, for a chosen period, the total of authorized sales recorded on the server database
 * with the totals kept in each point-of-sale terminal's own Firebird database, then saves the
 * comparison as a text report and displays it. After the user confirms, actionPerformed runs the
 * work in a ProcessoSec. With no register code entered, setEnderecosTerminais loads the terminal
 * addresses and setProxConexao opens them one at a time, each handed to consultarTotalVendas; with
 * a code entered, only that register's network or local address is used. Every check appends to
 * the shared sObsReimp string, and Escreve writes it out at the end.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.Processo;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ProcessoSec;

public class ETotaisVendasPDVseServ extends EEDialogo implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Panel that holds every control of the form, each placed at fixed coordinates through adic.
	 */
	private JPanelPad pin = new JPanelPad();

	private JButton btProcessar = new JButton( "Executar agora!", Icone.novo( "btExecuta.gif" ) );

	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatafin = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * The constructor never adds this field to the panel; consultarTotalVendas uses it as a date
	 * cursor, keeping the day being checked readable both as text and as a date.
	 */
	private JTextFieldPad txtDatadia = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtCodCaixa = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescCaixa = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Filled by the lcCaixa lookup when a register code is typed; in single-register mode this
	 * network address or txtEndBancoTerm is opened, depending on cbEndBanco.
	 */
	private JTextFieldFK txtEndBancoCaixa = new JTextFieldFK( JTextFieldPad.TP_STRING, 150,
			0 );

	private JTextFieldFK txtEndBancoTerm = new JTextFieldFK( JTextFieldPad.TP_STRING, 150, 0 );

	private JLabelPad lbStatus = new JLabelPad();
	
	/**
	 * Chooses the data source: value R reads the EndBancoCaixa address column and value L reads
	 * EndBancoTerm, both in single-register mode and in setEnderecosTerminais.
	 */
	private JComboBoxPad cbEndBanco = null; 

	/**
	 * Parallel to vCodCaixa: index i holds the address of the register whose code is at index i in
	 * vCodCaixa.
	 */
	private ArrayList<String> vEnderecosTerminais = new ArrayList<String>();

	private ArrayList<Integer> vCodCaixa = new ArrayList<Integer>();

	/**
	 * Code of the register being processed in all-registers mode; setProxConexao overwrites it
	 * from vCodCaixa each time it opens a terminal.
	 */
	private int caixa = Aplicativo.iNumEst;

	/**
	 * Position in the parallel lists of the next terminal that setProxConexao will open.
	 */
	private int iIndice = 0;

	private ListaCampos lcCaixa = new ListaCampos( this );

	/**
	 * Connection to the current terminal database, set by setConexao(String); null means no
	 * terminal is left or the connection failed, and that ends the work in actionPerformed.
	 */
	private Connection conTerm = null;

	boolean bRunProcesso = false;
	
	private String CR = "\r\n";

	/**
	 * Report accumulator that starts with a title and a blank line; because it is a field,
	 * consultarTotalVendas and verificaDocumentos both keep appending to it for the whole run.
	 */
	private String sObsReimp = "Relatorio Comparativo dos Valores Totais das Vendas PDVs x Servidor" + CR + CR;

	public ETotaisVendasPDVseServ() {

		setTitulo( "Totais de Vendas nos PDVs x Servidor" );
		setAtribos( 50, 100, 330, 340 );

		lcCaixa.add( new GuardaCampo( txtCodCaixa, "CodCaixa", "Nº Caixa", ListaCampos.DB_PK, true ) );
		lcCaixa.add( new GuardaCampo( txtDescCaixa, "DescCaixa", "Descrição do Caixa", ListaCampos.DB_SI, false ) );
		lcCaixa.add( new GuardaCampo( txtEndBancoCaixa, "EndBancoCaixa", "Endereço do Banco", ListaCampos.DB_SI, false ) );
		lcCaixa.add( new GuardaCampo( txtEndBancoTerm, "EndBancoTerm", "Endereço do Banco (Local)", ListaCampos.DB_SI, false ) );

		// Restricts lookups to registers with ECFCAIXA S or F and ATIVOCAIXA S, the same
		// conditions setEnderecosTerminais applies when it lists all terminals.
		lcCaixa.setWhereAdic( " ECFCAIXA IN ('S','F') " );
		lcCaixa.setWhereAdic( " ATIVOCAIXA='S' " );
		
		txtEndBancoCaixa.setSize( 497, 20 );
		txtEndBancoTerm.setSize( 497, 20 );

		txtCodCaixa.setTabelaExterna( lcCaixa );
		txtCodCaixa.setNomeCampo( "CodCaixa" );
		txtCodCaixa.setFK( true );
		lcCaixa.setReadOnly( true );
		// The lookup SQL is built only after all fields and filters above have been registered.
		lcCaixa.montaSql( false, "CAIXA", "PV" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( pin, BorderLayout.CENTER );

		JLabelPad lbAviso = new JLabelPad();
		lbAviso.setForeground( Color.RED );
		lbAviso.setText( "<HTML> ATENÇÃO! <BR><BR>Este processo deve ser realizada somente por<BR>empresas que trabalham com Módulos PDV!</HTML>" );
		pin.adic( lbAviso, 10, -40, 460, 150 );

		pin.adic( new JLabelPad( "Período" ), 7, 80, 70, 20 );
		pin.adic( txtDataini, 80, 80, 107, 20 );
		pin.adic( txtDatafin, 190, 80, 107, 20 );
		pin.adic( new JLabelPad( "Nº Caixa" ), 7, 100, 90, 20 );
		pin.adic( txtCodCaixa, 7, 120, 90, 20 );
		pin.adic( new JLabelPad( "Descrição do Caixa" ), 100, 100, 197, 20 );
		pin.adic( txtDescCaixa, 100, 120, 197, 20 );
		
		Vector<String> vLabsEnd = new Vector<String>();
		Vector<String> vValsEnd = new Vector<String>();
		vLabsEnd.addElement( "Banco Rede " );
		vLabsEnd.addElement( "Banco Local" );
		
		vValsEnd.addElement( "R" );
		vValsEnd.addElement( "L" );
		// Labels and values are matched by position: "Banco Rede " maps to R and "Banco Local" to
		// L.
		cbEndBanco = new JComboBoxPad( vLabsEnd, vValsEnd, JComboBoxPad.TP_STRING, 1, 0 );
		pin.adic( new JLabelPad( "Fonte de Dados" ), 7, 140, 120, 20 );
		pin.adic( cbEndBanco, 7, 160, 120, 20 );

		pin.adic( btProcessar, 10, 200, 180, 30 );

		lbStatus.setForeground( Color.BLUE );
		pin.adic( lbStatus, 10, 240, 400, 20 );

		adicBotaoSair();

		colocaMes();

		btProcessar.addActionListener( this );
		
		// An optional register code lets an empty field select all-registers mode in
		// actionPerformed.
		txtCodCaixa.setRequerido( false );
		
		state( "Aguardando..." );
	}

	/**
	 * Pre-fills the period with the whole previous month. If run on 15 March, the start moves back
	 * to 15 February and then to day 1, and the end moves back to 15 February and then to the last
	 * day of February.
	 */
	private void colocaMes() {
		
		GregorianCalendar cPeriodo = new GregorianCalendar();
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		
		cDataIni.add( Calendar.MONTH, -1 );
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );

		cDataFim.add( Calendar.MONTH, -1 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafin.setVlrDate( cDataFim.getTime() );
	}

	/**
	 * First compares the server total for this register code with the terminal's own total for the
	 * whole period, also reporting the terminal's pending note counts. If the totals match, the
	 * register is marked as synchronized. If they differ, it walks the period one day at a time
	 * and calls verificaDocumentos for every day whose totals differ.
	 */
	private void consultarTotalVendas( Connection ConTerm, int iCodCaixa ) {

		BigDecimal bdTotalVendasServ = new BigDecimal( 0 );
		BigDecimal bdTotalVendasPDV = new BigDecimal( 0 );
		
		int iQtdNFsPend = 0;
		int iQtdGerNFsPend = 0;
		int iQtdNFsAutServ = 0;
		int iQtdNFsAutPDV = 0;
		
		try {

			state( "Processando PDV: "+iCodCaixa );
			
			sObsReimp += "Totais das Vendas do PDV: " + iCodCaixa + CR;
			
			// The server query filters by the register code; the terminal query does not, since
			// that database only holds its own sales.
			bdTotalVendasServ = FuncoesVendas.getVlrNFesAutorizadas( con, iCodCaixa, txtDataini.getVlrString(), txtDatafin.getVlrString() );
			sObsReimp += "Total das Vendas no Servidor: " + Funcoes.bdToStr( bdTotalVendasServ, 2 ) + CR;
			
			bdTotalVendasPDV = FuncoesVendas.getVlrNFesAutorizadas( ConTerm, txtDataini.getVlrString(), txtDatafin.getVlrString() );
			sObsReimp += "Total das Vendas no PDV___: " + Funcoes.bdToStr( bdTotalVendasPDV, 2 ) + CR;
			
			iQtdNFsPend = FuncoesVendas.getQtdNFesPendentes( ConTerm, txtDataini.getVlrString(), txtDatafin.getVlrString() );
			sObsReimp += "NFs pendentes no período__: " + iQtdNFsPend + CR;			
			
			iQtdGerNFsPend = FuncoesVendas.getQtdGerNFesPendentes( ConTerm );
			sObsReimp += "NFs pendentes no PDV_____: " + iQtdGerNFsPend + CR;			
			
			sObsReimp += CR;
			
			if ( bdTotalVendasServ.compareTo( bdTotalVendasPDV ) != 0 ) {

				sObsReimp += "Erro - Sincronização do PDV " + iCodCaixa + " não foi concluida!" + CR;
				sObsReimp += "------------------------------------------------------------------------" + CR;
				sObsReimp += "Verificação diária no período: " + CR;
				txtDatadia.setVlrString( txtDataini.getVlrString() );
			
				// Stops once the cursor leaves the period or after 31 days. For example, a period
				// from 1 to 10 February checks ten days, and 11 February then breaks the loop, so
				// a longer period has only its first 31 days checked.
				for ( int i = 0; i < 31; i++ ) {
					
					if ( Funcoes.verificaDataNoPeriodo( txtDatadia.getVlrDate(), txtDataini.getVlrDate(), txtDatafin.getVlrDate() ) ) { 
					
						sObsReimp += "Totais do dia: " + txtDatadia.getVlrString() + " no PDV: " + iCodCaixa + CR;
						bdTotalVendasServ = FuncoesVendas.getVlrNFesAutorizadas( con, iCodCaixa, txtDatadia.getVlrString() );
						sObsReimp += "Total das Vendas no Servidor: " + Funcoes.bdToStr( bdTotalVendasServ, 2 ) + CR;
						
						bdTotalVendasPDV = FuncoesVendas.getVlrNFesAutorizadas( ConTerm, txtDatadia.getVlrString() );
						sObsReimp += "Total das Vendas no PDV___: " + Funcoes.bdToStr( bdTotalVendasPDV, 2 ) + CR;
						
						iQtdNFsAutServ = FuncoesVendas.getQtdGerNFesAutorizadas( con, iCodCaixa, txtDatadia.getVlrString() );
						sObsReimp += "Quantidade Vendas Servidor__: " + iQtdNFsAutServ + CR;			
						
						iQtdNFsAutPDV = FuncoesVendas.getQtdGerNFesAutorizadas( ConTerm, iCodCaixa, txtDatadia.getVlrString() );
						sObsReimp += "Quantidade Vendas PDV_____: " + iQtdNFsAutPDV + CR;			
						
						sObsReimp += CR;
						
						if ( bdTotalVendasServ.compareTo( bdTotalVendasPDV ) != 0 ) {
			
							sObsReimp += "Erro - Sincronização do PDV " + iCodCaixa
									+ " no dia " + txtDatadia.getVlrString() + " não foi concluida!" + CR;
							sObsReimp += "------------------------------------------------------------------------" + CR;
							sObsReimp += "Verificação da existencia de NFs e divergência de valores no Servidor  no dia " + txtDatadia.getVlrString() + ": " + CR;
			
							verificaDocumentos( con, ConTerm, txtDatadia.getVlrString() );
			
							sObsReimp += CR;
							sObsReimp += "------------------------------------------------------------------------" + CR;
							sObsReimp += CR;
						}
						
						// Advances the cursor one calendar day, and Calendar rolls over month
						// ends, so 28 February becomes 1 March in a non-leap year.
						Calendar c = Calendar.getInstance();
						
						c.setTime( txtDatadia.getVlrDate() );
						c.add( Calendar.DATE, 1 );
						
						txtDatadia.setVlrDate( c.getTime() );
					}
					else {
						break;
					}
				}

			}
			else {
				
				sObsReimp += "Sincronização do PDV " + iCodCaixa + " efetuada com sucesso!" + CR;
				
			}
			
			sObsReimp += CR;
			sObsReimp += "------------------------------------------------------------------------" + CR;
			sObsReimp += CR;
			
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar totais das Vendas!", true, con, err );
			err.printStackTrace();
		} finally {
			System.gc();
		}
	}

	/**
	 * Reacts only to the execute button. After a yes answer, it hands two Processo objects to
	 * ProcessoSec: the first only refreshes the status label and the second does the comparison.
	 */
	public void actionPerformed( ActionEvent evt ) {

		int iRetorno = 0;

		if ( evt.getSource() == btProcessar ) {
			
			iRetorno = Funcoes.mensagemConfirma( null, "ATENÇÃO!!!\nEsta operação executará um processo de consulta dos bancos de dados locais e da rede." +
				                                       "\n Deseja continuar?" );
			
			if ( iRetorno != JOptionPane.YES_OPTION ){
				return;
			}
			
			ProcessoSec pSec = new ProcessoSec( 100, new Processo() {
				public void run() {
					lbStatus.updateUI();
				}
			}, new Processo() {
				public void run() {
					
					// An empty register code means every register listed by setEnderecosTerminais
					// is processed, in list order.
					if ( txtCodCaixa.getVlrString() == null || txtCodCaixa.getVlrString().equals( "" ) ) {
						setEnderecosTerminais();
						setProxConexao();
						
						// The loop ends when setProxConexao leaves conTerm null, either because
						// the list is exhausted or because a connection failed.
						while ( conTerm != null && conTerm != null ) {
							consultarTotalVendas( conTerm, caixa );
							setProxConexao();
						}
					} else {
						
						if ( cbEndBanco.getVlrString().equals( "R" ) ) {
							setConexao( txtEndBancoCaixa.getVlrString() );
						} else {
							setConexao( txtEndBancoTerm.getVlrString() );
						} 
						
						// setConexao has already shown the connection error, so the run ends
						// without writing a report.
						if ( conTerm == null ) {
							return;
						}
						
						consultarTotalVendas( conTerm, txtCodCaixa.getVlrInteger() );
					}
		            
					state("Processo finalizada com sucesso!");
										
					if ( !sObsReimp.equals( "" ) ) {
						Escreve( sObsReimp );
					}
				}
			} );
			bRunProcesso = true;
			btProcessar.setEnabled( false );
			pSec.iniciar();
		}
	}

	/**
	 * Lists on the terminal the sales of type V issued on the given day with document code 55 or
	 * 65 and STATUSNFE N. For each sale it asks the server whether an authorized sale with the
	 * same document code, series and number exists. If it does, the net values are compared and
	 * any difference is reported; if not, the sale is reported as missing or unauthorized on the
	 * server.
	 */
	public void verificaDocumentos( Connection ConServ, Connection ConTerm, String sData ) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer sSQL = new StringBuffer();
		
		String sTipoVenda = "V";

		BigDecimal bdVlrVendasServ = new BigDecimal( 0 );
		BigDecimal bdVlrVendasPDV = new BigDecimal( 0 );

		try {

			sSQL.append( "SELECT V.CODDOCFISC, V.SERIE, V.DOCVENDA, V.DTEMITVENDA, V.VLRLIQVENDA FROM VDVENDA V " );
			sSQL.append( "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA=? AND V.DTEMITVENDA = ? " );
			sSQL.append( "AND (V.CODDOCFISC='55' OR V.CODDOCFISC='65') AND V.STATUSNFE='N' " );

			ps = ConTerm.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The filial code comes from ListaCampos.getMasterFilial for the VDVENDA table, while
			// the company code comes from Aplicativo.
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setString( 3, sTipoVenda );
			ps.setDate( 4, Funcoes.strDateToSqlDate( sData ) );
			
			rs = ps.executeQuery();
			
			while ( rs.next() ) {
				// Document code and series are trimmed before the server lookup, while the
				// not-found message below prints them as they were read.
				if ( FuncoesVendas.existeVendaAut( ConServ, rs.getString( "CODDOCFISC" ).trim(), rs.getString( "SERIE" ).trim(), rs.getInt( "DOCVENDA" ) ) ) 
				{
					bdVlrVendasPDV = rs.getBigDecimal( "VLRLIQVENDA" );
					bdVlrVendasServ = FuncoesVendas.getVlrLiqVenda( ConServ, rs.getString( "CODDOCFISC" ).trim(), rs.getString( "SERIE" ).trim(), rs.getInt( "DOCVENDA" ) );
	
					if ( bdVlrVendasServ.compareTo( bdVlrVendasPDV ) != 0 ) {
						sObsReimp += "Erro - Venda com Cód.Doc.Fisc.: " + rs.getString( "CODDOCFISC" ).trim()
								   + ", Série: " + rs.getString( "SERIE" ).trim()
								   + " e número de Docto: " + rs.getInt( "DOCVENDA" ) + " está com valor divergente!" + CR;
						
						sObsReimp += "Valor da Venda no Servidor: " + Funcoes.bdToStr( bdVlrVendasServ, 2 ) + CR;
						sObsReimp += "Valor da Venda no PDV___: " + Funcoes.bdToStr( bdVlrVendasPDV, 2 ) + CR;
					}
				}
				else {
					sObsReimp += "NF não existe no Servidor - Cód.Doc.Fisc.: " + rs.getString( "CODDOCFISC" )
							   + " - Série: " + rs.getString( "SERIE" ) + " - Número do documento: " + rs.getInt( "DOCVENDA" )
							   + ", pode ser que esteja no Servidor, porem não autorizada!" + CR;
				}
			}

			ps.close();
			// When auto-commit is off on the terminal connection, the read transaction is
			// committed here.
			if ( !ConTerm.getAutoCommit() ) {
				ConTerm.commit();
			}
		} catch ( SQLException err ) {
			// Errors are logged against Aplicativo.con, the application connection, rather than
			// the terminal connection being read.
			Funcoes.mensagemErro( null, "Erro de SQL ao consultar NFes do dia no Caixa!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao consultar NFes do dia no Caixa!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Status text shown under the execute button.
	 */
	public void state( String sStatus ) {

		lbStatus.setText( sStatus );
	}

	/**
	 * Static writer for the report. It tells the user the path, a file named
	 * consultaTotaisVendasPDV.txt under Aplicativo.pastaSistema, writes the content and then opens
	 * it for viewing; any failure is only printed.
	 */
	public static void Escreve( String cont ) {

		try {

			String arquivo = Aplicativo.pastaSistema + "/" + "consultaTotaisVendasPDV.txt";
			Funcoes.mensagemInforma( null, "A Consulta foi gravada no arquivo:\n" + arquivo + " e será visualizado a seguir." );
			Funcoes.gravaArq( arquivo, cont );
			Funcoes.mostraArq( arquivo, "Visualização das informações" );

		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The given server connection goes to the dialog and to lcCaixa, so register lookups run
	 * against the server.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

		lcCaixa.setConexao( cn );
	}

	/**
	 * Empty CarregaListener callbacks.
	 */
	public void beforeCarrega( CarregaEvent cevt ) {}

	public void afterCarrega( CarregaEvent cevt ) {}

	/**
	 * Reads from the server the address column chosen by cbEndBanco and the register code of each
	 * qualifying register, filling the two parallel lists. Both lists are cleared first so a
	 * repeated run does not duplicate entries. Any exception is silently dropped, which leaves the
	 * lists partial or empty.
	 */
	private void setEnderecosTerminais() {

		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer sSQL = new StringBuffer();

		vEnderecosTerminais.clear();
		vCodCaixa.clear();

		try {

			if ( cbEndBanco.getVlrString().equals( "R" ) ) {
				sSQL.append( "SELECT ENDBANCOCAIXA, CODCAIXA " );
				sSQL.append( "FROM PVCAIXA " );
				sSQL.append( "WHERE CODEMP = ? " );
				sSQL.append( "AND CODFILIAL = ? " );
				sSQL.append( "AND ECFCAIXA IN ('S','F') AND ATIVOCAIXA='S' " );
			} else {
				sSQL.append( "SELECT ENDBANCOTERM, CODCAIXA " );
				sSQL.append( "FROM PVCAIXA " );
				sSQL.append( "WHERE CODEMP = ? " );
				sSQL.append( "AND CODFILIAL = ? " );
				sSQL.append( "AND ECFCAIXA IN ('S','F') AND ATIVOCAIXA='S' " );
			}

			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PVCAIXA" ) );

			rs = ps.executeQuery();

			while ( rs.next() ) {
				vEnderecosTerminais.add( rs.getString( 1 ) );
				vCodCaixa.add( rs.getInt( 2 ) );
			}
			
			ps.close();
		} catch ( Exception e ) {}
	}

	/**
	 * Opens the next terminal in the lists, or sets conTerm to null when none is left. With
	 * addresses [a, "", c] and iIndice 0, the first call opens a and sets iIndice to 1. The second
	 * call skips the blank entry and opens c, setting iIndice to 3. The third call sees size 3
	 * equal to iIndice and returns null.
	 */
	private void setProxConexao() {

		if ( vEnderecosTerminais == null ) {
			conTerm = null;

			return;
		} else if ( vEnderecosTerminais.size() == 0 ) {
			conTerm = null;

			return;
		} else if ( vEnderecosTerminais.size() == iIndice ) {
			conTerm = null;

			return;
		} else if ( vEnderecosTerminais.get( iIndice ) == null || vEnderecosTerminais.get( iIndice ).equals( "" ) ) {
			iIndice++;

			if ( vEnderecosTerminais.size() == iIndice ) {
				// no more terminals: end the loop instead of reusing the previous connection
				conTerm = null;

				return;
			}
		}

		setConexao( vEnderecosTerminais.get( iIndice ) );
		// caixa is updated from the same index just used for the address, which keeps the register
		// code paired with its connection.
		caixa = vCodCaixa.get( iIndice );
		iIndice++;
	}

	/**
	 * Loads the Firebird JDBC driver and connects with the application's database user and
	 * password. The local variable shadows the field, so the field is replaced only after a
	 * successful connect and is set to null after a failure has been shown.
	 */
	private void setConexao( String sEnderecoTerm ) {

		Connection conTerm = null;

		try {

			Class.forName( "org.firebirdsql.jdbc.FBDriver" );
			conTerm = DriverManager.getConnection( sEnderecoTerm, Aplicativo.strUsuarioBanco, Aplicativo.strSenhaBanco );

			this.conTerm = conTerm;

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao criar conexão com os bancos de dados dos terminais! " + e.toString() );
			e.printStackTrace();

			this.conTerm = null;
		}
	}
}
