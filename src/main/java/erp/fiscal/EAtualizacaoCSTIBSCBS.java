/*
 * Downloads the official list of IBS/CBS tax situation codes (CST) for a consultation date from
 * the Receita Federal open-data service, saves the raw JSON to disk, and merges it into the
 * LFCSTIBSCBS table without deleting any row. The button handler asks for confirmation, resets the
 * run counters and report buffer, then runs atualizarCST on a worker thread. That method
 * downloads, parses and applies the list inside one transaction, and gerarRelatorioFinal writes
 * the accumulated text report only after a successful run. The counters and the sObsProc buffer
 * are shared state filled across these steps, so each run must start in iniciarProcesso, which
 * clears them.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.json.JSONArray;
import org.json.JSONObject;

public class EAtualizacaoCSTIBSCBS extends EDialogo implements ActionListener {

			private static final long serialVersionUID = 1L;

			private JPanelPad painel = new JPanelPad( 700, 490 );
			
			private JButton btProcessar = new JButton( "Atualizar CST IBS/CBS", Icone.novo( "btGerar.gif" ) );

			private JLabelPad lbInfo1 = new JLabelPad( "Consulta a Calculadora de Consumo da Receita Federal (dados abertos)," );
			
			private JLabelPad lbInfo2 = new JLabelPad( "inclui os CST novos e acerta a descricao dos existentes." );
			
			private JLabelPad lbInfo3 = new JLabelPad( "Nenhum CST e excluido. Ao final e gerado um relatorio." );

			private JLabelPad lbStatus = new JLabelPad();
			
			// URL da Calculadora de Consumo da Receita Federal (dados abertos)
			private static final String URL_BASE = Aplicativo.urlDadosAbertos;
			
			/**
			 * Rewritten on every run with the latest download, so it holds the response of the
			 * last run that passed the HTTP status check, even if that response then failed to
			 * parse.
			 */
			private static final String CAMINHO_ARQUIVO_JSON = Aplicativo.pastaSistema + "/downloads/cst_ibscbs.json";
			
			// Data minima de vigencia consultada; depois dela consulta sempre a data de hoje
			private static final String DATA_INICIO_VIGENCIA = "2027-01-01";
			
			/**
			 * Descriptions longer than this are cut to their first 200 characters before
			 * validation and comparison, so a stored value already holding exactly those
			 * characters counts as unchanged.
			 */
			private static final int TAM_DESCRICAO = 200;
			
			private final String CR = "\r\n"; // quebra de linha do relatorio
			
			/**
			 * Report text built across the whole run, from the header written in iniciarProcesso
			 * to the totals appended in gerarRelatorioFinal; everything after the header is
			 * appended on the worker thread.
			 */
			StringBuilder sObsProc = new StringBuilder();
				
			/**
			 * For each list entry processed, exactly one of iIncluido, iAlterado, iIgual or
			 * iIgnorado goes up, so those four add up to iTotalLido; iForaLista counts table rows
			 * instead of list entries.
			 */
			private int iTotalLido = 0;
			private int iIncluido = 0;
			private int iAlterado = 0;
			private int iIgual = 0;
			private int iIgnorado = 0;
			private int iForaLista = 0;
			
			private Date dtInicio;
			private Date dtFim;
				
			public EAtualizacaoCSTIBSCBS(){

				setTitulo( "Atualizacao dos CST IBS/CBS - Receita Federal" );
				
				setAtribos( 50, 50, 480, 255 );
				
				btProcessar.setToolTipText( "Clique para atualizar a tabela de CST IBS/CBS" );
				
				Container c = getContentPane();
				c.setLayout( new BorderLayout() );
				adicBotaoSair(); 
				
				c.add( painel, BorderLayout.CENTER );
				
				painel.adic(lbInfo1, 10, 10, 440, 20 );
				painel.adic(lbInfo2, 10, 30, 440, 20 );
				painel.adic(lbInfo3, 10, 50, 440, 20 );
				
				painel.adic( btProcessar, 10, 120, 200, 30 );
				
				painel.adic( lbStatus, 7, 160, 680, 20 );
				lbStatus.setForeground( Color.BLUE );
				lbStatus.setText( "Aguardando..." );
				
				btProcessar.addActionListener( this );
			}

			/**
			 * The confirmation comes first, and the counters and report are reset only after it,
			 * so cancelling leaves the previous run's values untouched.
			 */
			public void iniciarProcesso() {
				
				if(Funcoes.mensagemConfirma( this, "Deseja atualizar a tabela de CST IBS/CBS a partir da Receita Federal?" + 
						"\nAs descricoes dos CST existentes serao substituidas pelas oficiais." ) != JOptionPane.OK_OPTION) {
					return;
				}

				dtInicio = new Date();
				
				iTotalLido = 0;
				iIncluido = 0;
				iAlterado = 0;
				iIgual = 0;
				iIgnorado = 0;
				iForaLista = 0;
				
				sObsProc.delete( 0, sObsProc.length() );
				sObsProc.append( "RELATORIO DE ATUALIZACAO DE CST IBS/CBS" ).append( CR ).append( CR );
				sObsProc.append( "Data/Hora Inicio: " )
					.append( new SimpleDateFormat( "dd/MM/yyyy HH:mm" ).format( dtInicio ) ).append( CR );
				
				// Kept disabled until the worker ends so a second click cannot start an
				// overlapping run on the same counters and connection; the worker's finally block
				// and the start failure path re-enable it.
				btProcessar.setEnabled(false);
				lbStatus.setText("Atualizando CST IBS/CBS... Aguarde...");

				Thread th1 = new Thread( () -> {
					
					try {
						
						atualizarCST();
						
						// dtFim and the report are reached only when atualizarCST returns
						// normally; on failure no report file is written and the partial sObsProc
						// text is discarded by the next run.
						dtFim = new Date();
						gerarRelatorioFinal();
						lbStatus.setText( "Atualizacao concluida!" );
						
					} catch (Throwable t) {
						
						// mensagemErro takes an Exception, so an Error or other non-Exception
						// throwable is wrapped, keeping the original as its cause.
						Exception e = (t instanceof Exception ? (Exception) t : new Exception(t.toString(), t));
						
						lbStatus.setText( "Erro na atualizacao!" );
						
						Funcoes.mensagemErro( this, "Erro ao atualizar CST IBS/CBS: " + (e.getMessage() != null ? e.getMessage() : e.toString()), true, con, e );
						t.printStackTrace();
						
					} finally {

						btProcessar.setEnabled(true);
					}
				} );
				
		        try {
		        	
					th1.start();

				} catch (Exception err) {
					
					// If Thread.start throws, for example IllegalThreadStateException, the
					// worker's finally never runs, so the button must be re-enabled here.
					btProcessar.setEnabled( true );
					Funcoes.mensagemInforma( this, "Nao foi possivel criar o processo!\n" + err.getMessage() );
					err.printStackTrace();
				}
			}
			
			/**
			 * Steps run in a fixed order: download, save the raw JSON, append the source and
			 * version header, parse, then apply in one transaction. A parse error or an empty list
			 * throws before the transaction opens, so the table is left untouched.
			 */
			private void atualizarCST() throws Exception {
				
				String sData = getDataConsulta(); // YYYY-MM-DD
				lbStatus.setText( "Baixando a lista de CST da Receita Federal..." );
				String sJson = baixarJSON( URL_BASE + "/situacoes-tributarias/cbs-ibs?data=" + sData );
				
				// SALVAR O JSON EM ARQUIVO
				salvarJSONArquivo( sJson );

				sObsProc.append( "Fonte: Calculadora de Consumo da Receita Federal (dados abertos)" ).append( CR );
				sObsProc.append( "Data de vigencia consultada: " ).append( sData ).append( CR );
				sObsProc.append( getVersaoBaseReceita() ).append( CR ).append( CR );
				
				JSONArray lista = new JSONArray( sJson );
				
				// An empty array would otherwise change nothing and report every table row as
				// outside the official list, so it is treated as a failure.
				if ( lista.length() == 0) {
					throw new Exception("A Receita Federal retornou uma lista de CST vazia.");
				}
				
				// The previous auto-commit mode is saved and restored in finally, so the
				// connection goes back to it whether the batch commits or rolls back.
				boolean bAutoCommit = con.getAutoCommit();
				
				try {
					
					con.setAutoCommit( false );
					processarLista( lista );
					con.commit();

				} catch ( Exception e ) {
					
					try {
						con.rollback();
					} catch ( Exception er ) {
						er.printStackTrace();
					}
					// A rollback failure is only printed; the original exception is rethrown so
					// the user sees the real cause.
					throw e;
					
				} finally {
					con.setAutoCommit( bAutoCommit );
				}
			}
			
			/** Consulta sempre a data de hoje, respeitando a vigencia da base (01/01/2027). */
			private String getDataConsulta() {
				
				// Both strings use yyyy-MM-dd, so string comparison orders them like dates: any
				// day up to DATA_INICIO_VIGENCIA yields that constant, and any later day yields
				// today.
				String sHoje = new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() );
				
				return ( sHoje.compareTo( DATA_INICIO_VIGENCIA ) > 0 ? sHoje : DATA_INICIO_VIGENCIA );
			}
			
			/** Tenta baixar o JSON direto; sem SSLContext customizado (nao afrouxa a validacao). */
			private String baixarJSON(String urlString) throws Exception {
				
				// Parsed outside the try, so a malformed address fails here unwrapped; the host is
				// kept only for the error messages.
				String sHost = new URL( urlString ).getHost();
				
				// SSLException extends IOException, so it has to be caught first to get the
				// certificate message; plain Exceptions, such as the non-200 status from
				// baixarJSONDireto, pass through unchanged.
				try {
					
					return baixarJSONDireto( urlString );
					
				} catch ( SSLException e ) {
					
					throw new Exception( "Nao foi possivel validar o certificado do site da Receita Federal (" + sHost + ").\n"
						+ "O Java (JRE) desta maquina pode estar desatualizado.\n" + "(" + e.toString() + ")", e );
						
				} catch ( IOException e ) {
					
					throw new Exception( "Nao foi possivel acessar o site da Receita Federal (" + sHost + ").\n"
						+ "Verifique a internet, o firewall ou o proxy desta maquina.\n" + "(" + e.toString() + ")", e );
				}
			}
			
			/** Conexao direta, usando o trust store padrao do Java. */
			private String baixarJSONDireto(String urlString) throws Exception {
				
				URL url = new URL( urlString );
				HttpURLConnection cn = (HttpURLConnection) url.openConnection();
				cn.setRequestMethod( "GET" );
				// Opening the connection may wait up to 15 seconds and each read up to 60 seconds;
				// a timeout is an IOException, which baixarJSON turns into the internet/firewall
				// message.
				cn.setConnectTimeout( 15000 );
				cn.setReadTimeout( 60000 );
				cn.setRequestProperty( "Accept", "application/json" );
				cn.setRequestProperty( "Accept-Charset", "UTF-8" );
				
				int iStatus = cn.getResponseCode();
				
				// Any status other than 200, including other 2xx codes, is rejected before the
				// body is read.
				if ( iStatus != 200 ) {
					throw new Exception( "A Receita Federal respondeu com o codigo HTTP " + iStatus + "." );
				}
				
				BufferedReader reader = new BufferedReader( new InputStreamReader(cn.getInputStream(), "UTF-8") );
				StringBuilder resposta = new StringBuilder();
				
				try {
					String linha = null;
					// readLine strips the line breaks, so lines are joined with no separator; for
					// JSON this is harmless, since line breaks outside strings are only whitespace
					// between tokens.
					while ( (linha = reader.readLine()) != null ) {
						resposta.append( linha );
					}
				} finally {
					reader.close();
				}
				
				return resposta.toString();
			}
			
			/**
			 * Any failure, including a network error or a response that is not a JSON object,
			 * returns a placeholder line, so the version lookup never stops the update; it costs a
			 * second request after the list download.
			 */
			private String getVersaoBaseReceita() {
				
				try {
					JSONObject json = new JSONObject( baixarJSON( URL_BASE + "/versao" ) );
					return "Versao da base da Receita: " + json.optString( "versaoDb", "?" )
						+ " de " + json.optString( "dataVersaoDb", "?" );
				} catch ( Exception e ) {
					return "Versao da base da Receita: nao informada";
				}
			}
			
			/**
			 * Grava o JSON baixado no arquivo da pasta downloads.
			 */
			private void salvarJSONArquivo(String jsonData) throws Exception {
				
				File arquivo = new File( CAMINHO_ARQUIVO_JSON );
				File diretorio = arquivo.getParentFile();
				
				if ( ! diretorio.exists() ) {
					diretorio.mkdirs(); // cria a pasta downloads se nao existir
				}
				
				FileWriter writer = new FileWriter( arquivo );
				try {
					writer.write( jsonData );
				} finally {
					writer.close();
				}
			}
			
			/**
			 * Each entry is cleaned with limparTexto, cut to TAM_DESCRICAO, then validated: a code
			 * such as "12" or "01A", or a description empty after cleaning, is logged as ignored
			 * and skipped. Valid codes are looked up and then inserted, left alone or updated.
			 */
			private void processarLista(JSONArray lista) throws Exception {
				
				// guarda os CST oficiais para depois relatar o que esta fora da lista
				Set<String> codigosOficiais = new HashSet<String>();
				
				for ( int i=0; i < lista.length(); i++ ) {
					
					iTotalLido++;
					
					JSONObject obj = lista.getJSONObject( i );
					
					String sCodigo = obj.optString( "codigo", "" ).trim();
					String sDescricao = Funcoes.limparTexto( obj.optString( "descricao", "" ) );
					
					if ( sDescricao.length() > TAM_DESCRICAO ) {
						sDescricao = sDescricao.substring( 0, TAM_DESCRICAO );
					}
					
					// codigo do CST tem 3 digitos
					if ( ! sCodigo.matches( "\\d{3}" ) || sDescricao.length() == 0 ) {
						
						iIgnorado++;
						sObsProc.append( "CST invalido/ignorado: '" ).append( sCodigo ).append( "' - '" )
							.append( sDescricao ).append( "'" ).append( CR );
						continue;
					}
					
					// Only valid codes enter the set, so a table row whose code appeared only in
					// an ignored entry is still reported as outside the list.
					codigosOficiais.add( sCodigo );
					
					// Lookups run in the same uncommitted transaction, so a code repeated later in
					// the list finds the row inserted earlier and is counted as equal or altered
					// instead of being inserted twice.
					String sDescAtual = buscaDescricao( sCodigo );
					
					// An existing row with an empty or NULL description can never equal a valid,
					// non-empty new description, so it always takes the update branch.
					if ( sDescAtual == null ) {
						
						// nao existe, Inclui
						lbStatus.setText( "Incluindo CST " + sCodigo );
						inserirCST( sCodigo, sDescricao );
						iIncluido++;
						sObsProc.append( "CST " ).append( sCodigo ).append( " - INCLUIDO: " )
							.append( sDescricao ).append( CR );
							
					} else if ( sDescAtual.trim().equals( sDescricao ) ) {
						
						// ja esta igual, nao altera
						iIgual++;

					} else {
						
						// existe porem com descricao diferente, Atualiza
						lbStatus.setText( "Atualizando CST " + sCodigo );
						// Reached only when the trimmed stored text differs from the new text, so
						// trailing spaces in the table alone never trigger an update.
						atualizarCST( sCodigo, sDescricao );
						iAlterado++;
						sObsProc.append( "CST " ).append( sCodigo ).append( " - ALTERADO" ).append( CR );
						sObsProc.append( "      de: " ).append( sDescAtual.trim() ).append( CR );
						sObsProc.append( "      para: " ).append( sDescricao ).append( CR );
					}
				}
				
				// relaciona os CST que estao no cadastro mas nao existem mais na lista oficial
				// (nao sao excluidos, apenas informados)
				relataForaDaLista( codigosOficiais );
			}
			
			private String buscaDescricao(String sCodigo) throws Exception {
				
				PreparedStatement ps = con.prepareStatement("SELECT DESCRICAO FROM LFCSTIBSCBS WHERE CODIGO=?");
				ps.setString(1, sCodigo);
				ResultSet rs = ps.executeQuery();
				
				String sRet = null;
				// A NULL column becomes an empty string, so a null return keeps the single meaning
				// "no row", which processarLista uses to choose an insert.
				if ( rs.next() ) {
					sRet = rs.getString( 1 );
					if ( sRet == null ) {
						sRet = "";
					}
				}
				
				rs.close();
				ps.close();
				
				return sRet;
			}
			
			private void inserirCST(String sCodigo, String sDescricao) throws Exception {
				
				PreparedStatement ps = con.prepareStatement("INSERT INTO LFCSTIBSCBS (CODIGO, DESCRICAO) VALUES (?, ?)");
				ps.setString(1, sCodigo);
				ps.setString(2, sDescricao);
				ps.executeUpdate();
				ps.close();
			}
			
			/**
			 * Overload of the no-argument atualizarCST; this one changes a single row and is
			 * reached only from processarLista, inside its transaction.
			 */
			private void atualizarCST(String sCodigo, String sDescricao) throws Exception {
				
				// Along with the description, it stamps the change date, time and user from the
				// database session, so these fields come from the server clock and login, not the
				// workstation.
				PreparedStatement ps = con.prepareStatement("UPDATE LFCSTIBSCBS SET DESCRICAO=?, DTALT=CURRENT_DATE, HALT=CURRENT_TIME, IDUSUALT=CURRENT_USER" + 
							" WHERE CODIGO=?");
				ps.setString(1, sDescricao);
				ps.setString(2, sCodigo);
				ps.executeUpdate();
				ps.close();
			}
			
			private void relataForaDaLista(Set<String> codigosOficiais) throws Exception {
				
				List<String> foraLista = new ArrayList<String>();
				
				// Runs after all inserts and updates in the same transaction, so newly inserted
				// codes are already present and, being in the set, are not reported.
				PreparedStatement ps = con.prepareStatement("SELECT CODIGO, DESCRICAO FROM LFCSTIBSCBS ORDER BY CODIGO");
				ResultSet rs = ps.executeQuery();
				
				while ( rs.next() ) {
					// Codes are trimmed so that values stored with surrounding spaces still match
					// the three-digit codes from the list.
					if ( ! codigosOficiais.contains( rs.getString( 1 ).trim() ) ) {
						foraLista.add( rs.getString( 1 ).trim() + " - " + rs.getString( 2 ) );
					}
				}
				
				rs.close();
				ps.close();
				
				// Set from this query rather than incremented, so it reflects only this run; the
				// rows are listed in the report and never deleted.
				iForaLista = foraLista.size();

				if ( iForaLista > 0 ) {
					sObsProc.append( CR ).append( "CST do cadastro que nao constam na lista oficial (mantidos sem alteracao):" ).append( CR );
					for ( String s : foraLista ) {
						sObsProc.append( "   " ).append( s ).append( CR );
					}
				}
			}
			
			private void gerarRelatorioFinal() {
								
				// Totals are appended after the per-code lines and the out-of-list section, and
				// the whole text is then handed to Escreve; this runs only after a committed
				// update.
				sObsProc.append( CR ).append( "----------------------------------------" ).append( CR );
				
				sObsProc.append( "Data/Hora Final: " )
					.append( new SimpleDateFormat( "dd/MM/yyyy HH:mm" ).format( dtFim ) ).append( CR );
					
				sObsProc.append( "Total Lidos....: " ).append( iTotalLido ).append( CR );
				sObsProc.append( "Incluidos......: " ).append( iIncluido ).append( CR );
				sObsProc.append( "Alterados......: " ).append( iAlterado ).append( CR );
				sObsProc.append( "Sem alteracao..: " ).append( iIgual ).append( CR );
				sObsProc.append( "Ignorados......: " ).append( iIgnorado ).append( CR );
				sObsProc.append( "Fora da lista..: " ).append( iForaLista ).append( CR );
				
				sObsProc.append( "----------------------------------------" ).append( CR );
				
				sObsProc.append( "Processamento finalizado com sucesso!" ).append( CR );
				
				Escreve( sObsProc.toString() );
			}
						
			/**
			 * Static and independent of the dialog, so it passes null as the message parent; the
			 * notice appears before the file is written, and any failure to write or show it is
			 * only printed, never shown to the user.
			 */
			public static void Escreve(String cont) {
				
				try {
					
					String arquivo = Aplicativo.pastaSistema + "/AtualizacaoCSTIBSCBS.txt";
					
					Funcoes.mensagemInforma( null, "O Relatorio foi gravado no arquivo:\n" + arquivo + " e sera visualizado a seguir." );
					
					Funcoes.gravaArq( arquivo, cont );
					
					Funcoes.mostraArq( arquivo, "Relatorio de Atualizacao CST IBS/CBS" );
					
				} catch ( Exception e ) {
					e.printStackTrace();
				} 
			}
			
			public void actionPerformed(ActionEvent evt) {

				if ( evt.getSource() == btProcessar ) {
					iniciarProcesso();
				}
			}

			/**
			 * Delegates to setConexao; a connection is needed before a run, since every database
			 * step goes through con.
			 */
			public void setcon(Connection cn) {
				
				super.setConexao(cn);
			}
}
