/*
 * Downloads the official Imposto Seletivo CST list from the Receita Federal open-data service and
 * brings the local LFCSTIS table in line with it, from a dialog whose one button starts the work
 * on a background thread. iniciarProcesso asks for confirmation, resets the counters and the
 * report buffer, then runs atualizarCST. That method fetches and saves the JSON, notes the data
 * version and the column width, and inside one database transaction first renames old two-digit
 * codes and then inserts or re-describes each three-digit code. Rows missing from the official
 * list are never deleted, only reported. Every step appends to the shared sObsProc buffer and
 * counters, which gerarRelatorioFinal summarizes and Escreve writes to a text file and shows.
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

/**
 * The dialog is its own ActionListener, so button clicks reach actionPerformed; all SQL here runs
 * on the inherited con connection.
 */
public class EAtualizacaoCSTIS extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad painel = new JPanelPad( 700, 490 );

	private JButton btProcessar = new JButton( "Atualizar CST IS", Icone.novo( "btGerar.gif" ) );

	private JLabelPad lbInfo1 = new JLabelPad( "Consulta a Calculadora de Consumo da Receita Federal (dados abertos)," );

	private JLabelPad lbInfo2 = new JLabelPad( "inclui os CST IS novos e acerta a descricao dos existentes." );

	private JLabelPad lbInfo3 = new JLabelPad( "Nenhum CST e excluido. Ao final e gerado um relatorio." );

	private JLabelPad lbStatus = new JLabelPad();

	// API da Calculadora de Consumo da Receita Federal (padrao de dados abertos)
	private static final String URL_BASE = Aplicativo.urlDadosAbertos;

	// Arquivo com o JSON para conferencia, salvo na pasta downloads do sistema
	private static final String CAMINHO_ARQUIVO_JSON = Aplicativo.pastaSistema + "/downloads/cst_is.json";

	// Data minima usada na consulta: inicio da vigencia do IBS/CBS/IS
	private static final String DATA_INICIO_VIGENCIA = "2027-01-01";

	/**
	 * Official descriptions are cut to this many characters before they are validated, compared
	 * with the stored text or written.
	 */
	private static final int TAM_DESCRICAO = 200;

	private final String CR = "\r\n";

	/**
	 * Report buffer shared by every step of one run; iniciarProcesso empties it first, and it is
	 * only written out when the whole run succeeds.
	 */
	StringBuilder sObsProc = new StringBuilder();

	/**
	 * Counts every array entry read, valid or not, so it equals iIncluido + iAlterado + iIgual +
	 * iIgnorado.
	 */
	private int iTotalLido = 0;

	private int iIncluido = 0;

	private int iAlterado = 0;

	private int iIgual = 0;

	private int iIgnorado = 0;

	/**
	 * Set by relataForaDaLista to the number of LFCSTIS rows whose code was not among the valid
	 * official codes.
	 */
	private int iForaLista = 0;

	/**
	 * Incremented once per old two-digit code actually renamed by migraCodigosAntigos.
	 */
	private int iConvertido = 0;

	private Date dtInicio;

	private Date dtFim;

	/**
	 * Builds the fixed layout and registers the dialog as the button's listener; nothing is
	 * processed until the button is clicked.
	 */
	public EAtualizacaoCSTIS() {

		super();

		setTitulo( "Atualizacao dos CST IS - Receita Federal" );

		setAtribos( 50, 50, 480, 255 );

		btProcessar.setToolTipText( "Clique para atualizar a tabela de CST do Imposto Seletivo" );

		Container c = getContentPane();

		c.setLayout( new BorderLayout() );

		adicBotaoSair();

		c.add( painel, BorderLayout.CENTER );

		painel.adic( lbInfo1, 10, 10, 440, 20 );

		painel.adic( lbInfo2, 10, 30, 440, 20 );

		painel.adic( lbInfo3, 10, 50, 440, 20 );

		painel.adic( btProcessar, 10, 120, 200, 30 );

		painel.adic( lbStatus, 7, 160, 680, 20 );

		lbStatus.setForeground( Color.BLUE );

		lbStatus.setText( "Aguardando..." );

		btProcessar.addActionListener( this );

	}

	/**
	 * Runs on the button click; cancelling the confirmation leaves the counters and the previous
	 * report untouched.
	 */
	public void iniciarProcesso() {

		String sMens = "Deseja atualizar a tabela de CST IS a partir da Receita Federal?";

		sMens += "\n" + "As descricoes dos CST existentes serao substituidas pelas oficiais.";

		if ( Funcoes.mensagemConfirma( this, sMens ) != JOptionPane.OK_OPTION ) {

			return;

		}

		// Counters and the report header are reset here, before the worker starts, so each run
		// reports only its own work.
		dtInicio = new Date();

		iTotalLido = 0;

		iIncluido = 0;

		iAlterado = 0;

		iIgual = 0;

		iIgnorado = 0;

		iForaLista = 0;

		iConvertido = 0;

		sObsProc.delete( 0, sObsProc.length() );

		sObsProc.append( "RELATORIO DE ATUALIZACAO DE CST IS" ).append( CR ).append( CR );

		sObsProc.append( "Data/Hora Inicio: " ).append( new SimpleDateFormat( "dd/MM/yyyy HH:mm" ).format( dtInicio ) ).append( CR );

		// Disabling the button keeps a second run from being started while this one works; the
		// worker's finally block turns it back on.
		btProcessar.setEnabled( false );

		lbStatus.setText( "Atualizando CST IS... Aguarde..." );

		// All network and database work runs on this thread so the dialog stays responsive; the
		// report is built only if atualizarCST returns normally.
		final Thread thread = new Thread( () -> {

				try {

					atualizarCST();

					dtFim = new Date();

					gerarRelatorioFinal();

					lbStatus.setText( "Atualizacao concluida!" );

				} catch ( Throwable t ) {

					// Errors such as OutOfMemoryError are not Exceptions, so they are wrapped to
					// fit mensagemErro's Exception parameter.
					Exception err = t instanceof Exception ? (Exception) t : new Exception( t.toString(), t );

					lbStatus.setText( "Erro na atualizacao!" );

					Funcoes.mensagemErro( this, "Erro ao atualizar CST IS: " + ( err.getMessage() != null ? err.getMessage() : err.toString() ), true, con, err );

					t.printStackTrace();

				} finally {

					btProcessar.setEnabled( true );

				}

		} );

		// If the thread cannot be started, the worker's finally block never runs, so the button is
		// re-enabled here.
		try {

			thread.start();

		} catch ( Exception err ) {

			btProcessar.setEnabled( true );

			Funcoes.mensagemInforma( this, "Nao foi possivel criar o processo!\n" + err.getMessage() );

			err.printStackTrace();

		}

	}

	/**
	 * Fetches and parses the list, then applies it; the JSON is saved before parsing and before
	 * the empty check, so the downloaded text is kept on disk even when the run later fails.
	 */
	private void atualizarCST() throws Exception {

		String sData = getDataConsulta();

		lbStatus.setText( "Baixando a lista de CST da Receita Federal..." );

		// The query date comes from getDataConsulta, so the request never asks for a date earlier
		// than the start of the new taxes.
		String sJson = baixarJSON( URL_BASE + "/situacoes-tributarias/imposto-seletivo?data=" + sData );

		salvarJSONArquivo( sJson );

		sObsProc.append( "Fonte: Calculadora de Consumo da Receita Federal (dados abertos)" ).append( CR );

		sObsProc.append( "Data de vigencia consultada: " ).append( sData ).append( CR );

		sObsProc.append( getVersaoBaseReceita() ).append( CR );

		// Avisa se o banco ainda nao aceita o CST IS de 3 digitos

		if ( !colunaCstIsAceita3() ) {

			sObsProc.append( "Aviso: o CST IS oficial tem 3 digitos, mas as colunas CSTIS dos itens (venda, compra e NCM) ainda tem 2." ).append( CR );

			sObsProc.append( "Aplique o script Script_CSTIS_Alarga3.sql para poder usar os codigos oficiais nos itens." ).append( CR );

		}

		sObsProc.append( CR );

		// An empty array aborts the run before the transaction starts, so the table is never
		// processed against an empty list.
		JSONArray lista = new JSONArray( sJson );

		if ( lista.length() == 0 ) {

			throw new Exception( "A Receita Federal retornou uma lista de CST vazia." );

		}

		// Inclui, altera ou converte dentro de uma transacao unica - se qualquer
		// passo falhar ninguem fica com a tabela CST pela metade

		boolean bAutoCommit = con.getAutoCommit();

		try {

			con.setAutoCommit( false );

			// Migration runs first so renamed rows already carry their three-digit code when the
			// list is applied; for example, if 02 exists and 600 does not, 02 becomes 600 and the
			// list entry 600 then only updates its description instead of inserting a duplicate.
			migraCodigosAntigos();

			processarLista( lista );

			con.commit();

		} catch ( Exception e ) {

			try {

				con.rollback();

			} catch ( Exception er ) {

				er.printStackTrace();

			}

			throw e;

		} finally {

			con.setAutoCommit( bAutoCommit );

		}

	}

	// Converte os CST IS antigos (2 digitos) nos codigos oficiais (3 digitos), so
	// quando o codigo antigo existe e o novo nao. Os itens nao sao alterados.
	private void migraCodigosAntigos() throws Exception {

		// Each pair maps an old code to the new code that replaces it.
		String[][] sMapa = { { "01", "000" }, { "02", "600" }, { "03", "400" }, { "04", "200" }, { "05", "100" } };

		// The first loop only finds out whether any old code exists, so the width check and the
		// report header are skipped when there is nothing to convert.
		boolean bTemAntigo = false;

		for ( String[] sAntigo : sMapa ) {

			if ( existeCst( sAntigo[ 0 ] ) ) {

				bTemAntigo = true;

				break;

			}

		}

		if ( !bTemAntigo ) {

			return;

		}

		// Without three-character item columns, the old codes are left as they are and only a note
		// is added to the report.
		if ( !colunaCstIsAceita3() ) {

			sObsProc.append( "Os CST IS antigos (01 a 05) foram mantidos: aplique antes o script Script_CSTIS_Alarga3.sql" ).append( CR );

			sObsProc.append( "para converte-los em 000, 600, 400, 200 e 100." ).append( CR ).append( CR );

			return;

		}

		sObsProc.append( "Conversao dos CST IS antigos nos oficiais:" ).append( CR );

		for ( String[] sAntigo : sMapa ) {

			if ( !existeCst( sAntigo[ 0 ] ) ) {

				continue;

			}

			// A code is renamed only if its target is absent; otherwise both rows stay and the
			// report says why.
			if ( existeCst( sAntigo[ 1 ] ) ) {

				sObsProc.append( "   " ).append( sAntigo[ 0 ] ).append( " -> " ).append( sAntigo[ 1 ] ).append( ": NAO convertido, o codigo " ).append( sAntigo[ 1 ] ).append( " ja existe" ).append( CR );

				continue;

			}

			lbStatus.setText( "Convertendo o CST IS " + sAntigo[ 0 ] + " em " + sAntigo[ 1 ] );

			// TRIM in the WHERE clause lets padded fixed-length values such as '01 ' still match.
			executaTroca( "UPDATE LFCSTIS SET CODIGO=? WHERE TRIM(CODIGO)=?", sAntigo[ 1 ], sAntigo[ 0 ] );

			// The number of NCM tax rows changed is kept for the report line; sale and purchase
			// items are only counted, never updated.
			int iNcm = executaTroca( "UPDATE LFNCMTRIB SET CSTIS=? WHERE TRIM(CSTIS)=?", sAntigo[ 1 ], sAntigo[ 0 ] );

			// itens nao sao alterados, so contados para o relatorio

			int iVenda = contaItens( "VDITVENDA", sAntigo[ 0 ] );

			int iCompra = contaItens( "CPITCOMPRA", sAntigo[ 0 ] );

			iConvertido++;

			sObsProc.append( "   " ).append( sAntigo[ 0 ] ).append( " -> " ).append( sAntigo[ 1 ] ).append( ": CONVERTIDO (NCM x Tributacao: " ).append( iNcm ).append( ")" );

			if ( iVenda > 0 || iCompra > 0 ) {

				sObsProc.append( " - itens com o codigo antigo, nao alterados (o emissor converte): vendas " ).append( iVenda ).append( ", compras " ).append( iCompra );

			}

			sObsProc.append( CR );

		}

		sObsProc.append( CR );

	}

	/**
	 * True when at least one LFCSTIS row matches the code after trimming the stored value.
	 */
	private boolean existeCst( String sCodigo ) throws Exception {

		PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM LFCSTIS WHERE TRIM(CODIGO)=?" );

		ps.setString( 1, sCodigo );

		ResultSet rs = ps.executeQuery();

		boolean bExiste = rs.next();

		rs.close();

		ps.close();

		return bExiste;

	}

	private int executaTroca( String sSQL, String sNovo, String sAntigo ) throws Exception {

		PreparedStatement ps = con.prepareStatement( sSQL );

		ps.setString( 1, sNovo );

		ps.setString( 2, sAntigo );

		int iRet = ps.executeUpdate();

		ps.close();

		return iRet;

	}

	/**
	 * The table name is placed into the SQL text directly; the callers shown pass the two fixed
	 * item tables.
	 */
	private int contaItens( String sTabela, String sCodigo ) throws Exception {

		PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + sTabela + " WHERE TRIM(CSTIS)=?" );

		ps.setString( 1, sCodigo );

		ResultSet rs = ps.executeQuery();

		rs.next();

		int iTotal = rs.getInt( 1 );

		rs.close();

		ps.close();

		return iTotal;

	}

	// Confere se a coluna CSTIS de VDITVENDA ja aceita 3 caracteres
	private boolean colunaCstIsAceita3() {

		// Reads the declared character length of VDITVENDA.CSTIS from the RDB$ system catalog; a
		// missing row or a length under 3 yields false.
		try {

			PreparedStatement ps = con.prepareStatement( "SELECT F.RDB$CHARACTER_LENGTH"
					+ " FROM RDB$RELATION_FIELDS RF JOIN RDB$FIELDS F ON F.RDB$FIELD_NAME=RF.RDB$FIELD_SOURCE"
					+ " WHERE RF.RDB$RELATION_NAME='VDITVENDA' AND RF.RDB$FIELD_NAME='CSTIS'" );

			ResultSet rs = ps.executeQuery();

			boolean bOk = rs.next() && rs.getInt( 1 ) >= 3;

			rs.close();

			ps.close();

			return bOk;

		} catch ( Exception err ) {

			// Treating a failed check as wide enough lets conversion go ahead and suppresses the
			// width warning in the report.
			return true; // nao conseguiu conferir: segue o fluxo normal

		}

	}

	/**
	 * yyyy-MM-dd strings sort in date order, so a plain string compare is enough: any day before
	 * the start constant yields the constant, later days yield today.
	 */
	private String getDataConsulta() {

		String sHoje = new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() );

		return sHoje.compareTo( DATA_INICIO_VIGENCIA ) > 0 ? sHoje : DATA_INICIO_VIGENCIA;

	}

	/**
	 * The host is parsed before the try, so a malformed URL propagates as is, while network errors
	 * get a message naming the host.
	 */
	private String baixarJSON( String urlString ) throws Exception {

		String sHost = new URL( urlString ).getHost();

		try {

			return baixarJSONDireto( urlString );

		} catch ( SSLException err ) {

			throw new Exception( "Nao foi possivel validar o certificado do site da Receita Federal (" + sHost + ").\n" + "O Java (JRE) desta maquina pode estar desatualizado.\n" + "(" + err.toString() + ")", err );

		} catch ( IOException err ) {

			throw new Exception( "Nao foi possivel acessar o site da Receita Federal (" + sHost + ").\n" + "Verifique a internet, o firewall ou o proxy desta maquina.\n" + "(" + err.toString()
					+ ")", err );

		}

	}

	/**
	 * Plain GET with a 15-second connect and a 60-second read timeout; any status other than
	 * exactly 200 is an error.
	 */
	private String baixarJSONDireto( String urlString ) throws Exception {

		URL url = new URL( urlString );

		HttpURLConnection cn = (HttpURLConnection) url.openConnection();

		cn.setRequestMethod( "GET" );

		cn.setConnectTimeout( 15000 );

		cn.setReadTimeout( 60000 );

		cn.setRequestProperty( "Accept", "application/json" );

		cn.setRequestProperty( "Accept-Charset", "UTF-8" );

		int iStatus = cn.getResponseCode();

		if ( iStatus != 200 ) {

			throw new Exception( "A Receita Federal respondeu com o codigo HTTP " + iStatus + "." );

		}

		BufferedReader reader = new BufferedReader( new InputStreamReader( cn.getInputStream(), "UTF-8" ) );

		StringBuilder resposta = new StringBuilder();

		try {

			String linha;

			// readLine drops the line breaks, so the returned text is the body with its lines
			// joined together.
			while ( ( linha = reader.readLine() ) != null ) {

				resposta.append( linha );

			}

		} finally {

			reader.close();

		}

		return resposta.toString();

	}

	/**
	 * A second request to the version endpoint; any failure, including a bad URL or bad JSON, only
	 * changes the text returned, and missing fields show as '?'.
	 */
	private String getVersaoBaseReceita() {

		// Informativo: nunca deve impedir a atualizacao

		try {

			JSONObject json = new JSONObject( baixarJSON( URL_BASE + "/versao" ) );

			return "Versao da base da Receita: " + json.optString( "versaoDb", "?" ) + " de " + json.optString( "dataVersaoDb", "?" );

		} catch ( Exception err ) {

			return "Versao da base da Receita: nao informada";

		}

	}

	/**
	 * Creates the parent folders when needed and overwrites any earlier file each run.
	 */
	private void salvarJSONArquivo( String jsonData ) throws Exception {

		File arquivo = new File( CAMINHO_ARQUIVO_JSON );

		File diretorio = arquivo.getParentFile();

		if ( !diretorio.exists() ) {

			diretorio.mkdirs();

		}

		FileWriter writer = new FileWriter( arquivo );

		try {

			writer.write( jsonData );

		} finally {

			writer.close();

		}

	}

	/**
	 * Trimmed code and cleaned description are taken from each entry; for example, a 250-character
	 * description is cut to 200 before the checks, and a code such as 01 or 0001 fails the
	 * three-digit rule and is only reported.
	 */
	private void processarLista( JSONArray lista ) throws Exception {
		Set<String> codigosOficiais = new HashSet<>();

		for ( int i = 0; i < lista.length(); i++ ) {
			iTotalLido++;

			JSONObject obj = lista.getJSONObject( i );
			String sCodigo = obj.optString( "codigo", "" ).trim();
			String sDescricao = Funcoes.limparTexto( obj.optString( "descricao", "" ) );
			if ( sDescricao.length() > TAM_DESCRICAO ) {
				sDescricao = sDescricao.substring( 0, TAM_DESCRICAO );
			}

			// So aceita o codigo oficial de 3 digitos com descricao preenchida
			if ( !sCodigo.matches( "^\\d{3}$" ) || sDescricao.length() == 0 ) {
				iIgnorado++;
				sObsProc.append( "CST invalido/ignorado: '" )
				        .append( sCodigo )
				        .append( "' - '" )
				        .append( sDescricao )
				        .append( "'" )
				        .append( CR );
				continue;
			}

			// Only valid codes go into the set, so invalid entries never shield a local row from
			// the out-of-list report.
			codigosOficiais.add( sCodigo );

			String sDescAtual = buscaDescricao( sCodigo );

			// null means no row exists; a stored NULL description comes back as an empty string,
			// so that row is updated rather than inserted again.
			if ( sDescAtual == null ) {
				// Inclusao
				lbStatus.setText( "Incluindo CST " + sCodigo );
				inserirCST( sCodigo, sDescricao );
				iIncluido++;
				sObsProc.append( "CST " )
				        .append( sCodigo )
				        .append( " - INCLUIDO: " )
				        .append( sDescricao )
				        .append( CR );
			} else if ( sDescAtual.trim().equals( sDescricao ) ) {
				// Ja esta com a descricao oficial
				iIgual++;
			} else {
				// Acerta a descricao do codigo existente
				lbStatus.setText( "Atualizando CST " + sCodigo );
				atualizarCST( sCodigo, sDescricao );
				iAlterado++;
				sObsProc.append( "CST " )
				        .append( sCodigo )
				        .append( " - ALTERADO" )
				        .append( CR );
				sObsProc.append( "      de: " )
				        .append( sDescAtual.trim() )
				        .append( CR );
				sObsProc.append( "      para: " )
				        .append( sDescricao )
				        .append( CR );
			}
		}

		// CST que existem no cadastro local mas nao vieram da Receita sao mantidos (nunca
		// excluimos nada), so ficam relatados
		relataForaDaLista( codigosOficiais );
	}

	/**
	 * Matches CODIGO exactly, without TRIM; returns null when there is no row and an empty string
	 * when the description is NULL.
	 */
	private String buscaDescricao( String sCodigo ) throws Exception {

		PreparedStatement ps = con.prepareStatement( "SELECT DESCRICAO FROM LFCSTIS WHERE CODIGO=?" );

		ps.setString( 1, sCodigo );

		ResultSet rs = ps.executeQuery();

		String sRet = null;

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

	/**
	 * Each flag is S for exactly one code (INCIDENCIA for 000, ISENTO for 600, SUSPENSAO for 400)
	 * and N otherwise; updates never touch these flags.
	 */
	private void inserirCST( String sCodigo, String sDescricao ) throws Exception {

		PreparedStatement ps = con.prepareStatement( "INSERT INTO LFCSTIS (CODIGO, DESCRICAO, INCIDENCIA, ISENTO, SUSPENSAO) VALUES (?, ?, ?, ?, ?)" );

		ps.setString( 1, sCodigo );

		ps.setString( 2, sDescricao );

		// Flags marcadas nos codigos oficiais correspondentes
		ps.setString( 3, "000".equals( sCodigo ) ? "S" : "N" );

		ps.setString( 4, "600".equals( sCodigo ) ? "S" : "N" );

		ps.setString( 5, "400".equals( sCodigo ) ? "S" : "N" );

		ps.executeUpdate();

		ps.close();

	}

	private void atualizarCST( String sCodigo, String sDescricao ) throws Exception {

		PreparedStatement ps = con.prepareStatement( "UPDATE LFCSTIS SET DESCRICAO=? WHERE CODIGO=?" );

		ps.setString( 1, sDescricao );

		ps.setString( 2, sCodigo );

		ps.executeUpdate();

		ps.close();

	}

	/**
	 * Runs inside the same transaction after the inserts, renames and updates, so it sees renamed
	 * rows under their new codes; rows are listed in code order.
	 */
	private void relataForaDaLista( Set<String> codigosOficiais ) throws Exception {

		List<String> foraLista = new ArrayList<>();

		PreparedStatement ps = con.prepareStatement( "SELECT CODIGO, DESCRICAO FROM LFCSTIS ORDER BY CODIGO" );

		ResultSet rs = ps.executeQuery();

		while ( rs.next() ) {

			if ( !codigosOficiais.contains( rs.getString( 1 ).trim() ) ) {

				foraLista.add( rs.getString( 1 ).trim() + " - " + rs.getString( 2 ) );

			}

		}

		rs.close();

		ps.close();

		iForaLista = foraLista.size();

		if ( iForaLista > 0 ) {

			sObsProc.append( CR ).append( "CST do cadastro que nao constam na lista oficial (mantidos sem alteracao):" ).append( CR );

			for ( String s : foraLista ) {

				sObsProc.append( "   " ).append( s ).append( CR );

			}

		}

	}

	/**
	 * Only reached after the commit; appends the totals, then hands the whole buffer to Escreve.
	 */
	private void gerarRelatorioFinal() {

		sObsProc.append( CR ).append( "----------------------------------------" ).append( CR );

		sObsProc.append( "Data/Hora Final: " ).append( new SimpleDateFormat( "dd/MM/yyyy HH:mm" ).format( dtFim ) ).append( CR );

		sObsProc.append( "Total Lidos....: " ).append( iTotalLido ).append( CR );

		sObsProc.append( "Incluidos......: " ).append( iIncluido ).append( CR );

		sObsProc.append( "Alterados......: " ).append( iAlterado ).append( CR );

		sObsProc.append( "Sem alteracao..: " ).append( iIgual ).append( CR );

		sObsProc.append( "Ignorados......: " ).append( iIgnorado ).append( CR );
		
		sObsProc.append( "Convertidos....: " ).append( iConvertido ).append( CR );

		sObsProc.append( "Fora da lista..: " ).append( iForaLista ).append( CR );

		sObsProc.append( "----------------------------------------" ).append( CR );

		sObsProc.append( "Processamento finalizado com sucesso!" ).append( CR );

		EAtualizacaoCSTIS.Escreve( sObsProc.toString() );

	}

	/**
	 * Shows the file path, writes the report to AtualizacaoCSTIS.txt under the system folder and
	 * opens it; any error is only printed, so a failed write never marks the update as failed.
	 */
	public static void Escreve( String cont ) {

		try {

			String arquivo = Aplicativo.pastaSistema + "/AtualizacaoCSTIS.txt";

			Funcoes.mensagemInforma( null, "O Relatorio foi gravado no arquivo:\n" + arquivo + " e sera visualizado a seguir." );

			Funcoes.gravaArq( arquivo, cont );

			Funcoes.mostraArq( arquivo, "Relatorio de Atualizacao CST IS" );

		} catch ( Exception e ) {

			e.printStackTrace();

		}

	}

	@Override
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btProcessar ) {

			iniciarProcesso();

		}

	}

	/**
	 * Passes the connection to the dialog's setConexao.
	 */
	public void setcon( Connection cn ) {

		super.setConexao( cn );

	}

}
