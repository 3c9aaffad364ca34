/*
 * Obtains the official CFOP spreadsheet, either downloaded from the NF-e portal or chosen on disk,
 * and reads it as a zip of XML parts. Each valid code not yet in LFNATOPER for the current company
 * and master branch is inserted, and a text report is then written and shown. A button calls
 * iniciarProcesso, which resets the counters and the report buffer and runs atualizarCFOP on a
 * background thread. That method gets the file (baixarTabela through baixar, or the chosen file),
 * parses it with lerOficiais over lePlanilha, and calls processarLista inside a single
 * transaction. The counters, sObsProc, sCookies and sOrigem are instance state filled along that
 * path and read by gerarRelatorioFinal at the end.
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.ListaCampos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Atualizacao da tabela de CFOP - baixa do Portal Nacional da NF-e (SEFAZ) a
 * planilha oficial "Tabela de CFOP" (Portal NF-e > Documentos > Diversos)
 * e atualiza o cadastro dos CFOP no Freedom (tabela LFNATOPER), incluindo os
 * CFOP que ainda nao estao cadastrados.
 *
 * CFOP ja cadastrados nao sao alterados. CFOP fora da lista oficial nao sao
 * excluidos (sao em geral codigos de grupo como 1000 e 5100); o relatorio os
 * lista para conferencia e o mesmo acontece com os CFOP cujo fim de vigencia
 * na planilha ja passou.
 *
 * Usa apenas recursos padrao do Java para ler o arquivo .xlsx (zip + xml), sem
 * bibliotecas extras. Se o Portal da NF-e estiver fora do ar, e possivel
 * informar a planilha baixada manualmente no proprio computador.
 **/
public class EAtualizacaoCFOP extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad painel = new JPanelPad( 700, 490 );

	private JButton btProcessar = new JButton( "Atualizar CFOP", Icone.novo( "btGerar.gif" ) );

	private JButton btArquivo = new JButton( "Usar arquivo baixado...", Icone.novo( "btAbrirPeq.gif" ) );

	private JLabelPad lbInfo1 = new JLabelPad( "Baixa do Portal Nacional da NF-e a Tabela de CFOP mais recente (planilha)," );

	private JLabelPad lbInfo2 = new JLabelPad( "inclui os CFOP que ainda nao estao cadastrados e gera um relatorio." );

	private JLabelPad lbInfo3 = new JLabelPad( "Os CFOP ja cadastrados nao sao alterados e nada e excluido." );

	private JLabelPad lbStatus = new JLabelPad();

	/**
	 * Page that lists the downloadable documents; baixarTabela searches its HTML for the newest
	 * CFOP table link and resolves that link's relative href against it.
	 */
	private static final String URL_PAGINA = Aplicativo.urlTabelaCFOP;

	/**
	 * Fixed target path, so each download overwrites the previous copy of the spreadsheet.
	 */
	private static final String CAMINHO_ARQUIVO = Aplicativo.pastaSistema + "/downloads/Tabela_CFOP.xlsx";

	/**
	 * Maximum length written to DESCNAT; inserirCFOP cuts the short description to this size.
	 */
	private static final int TAM_DESCNAT = 60;

	/**
	 * Maximum length written to TXTNAT, which holds title plus description.
	 */
	private static final int TAM_TXTNAT = 500;

	/**
	 * Line break used throughout the report, which is written as a text file.
	 */
	private final String CR = "\r\n";

	/**
	 * Report text; cleared at the start of each run, appended to by every step, and written out by
	 * gerarRelatorioFinal.
	 */
	StringBuilder sObsProc = new StringBuilder();

	/**
	 * Run counters, reset in iniciarProcesso and printed in the final summary; iForaLista is set
	 * once, after the main loop.
	 */
	private int iTotalLido = 0;

	private int iIncluido = 0;

	private int iJaCadastrado = 0;

	private int iIgnorado = 0;

	private int iForaLista = 0;

	private Date dtInicio, dtFim;

	/**
	 * sCookies holds "name=value; name=value" pairs gathered across all requests of one run;
	 * sOrigem names the data source for the report.
	 */
	private String sCookies = "", sOrigem = "";

	/**
	 * One data row of the spreadsheet; fimVigencia stays null when the column is absent or the
	 * cell is empty or not numeric.
	 */
	private static class Oficial {
		String codigo;
		String titulo;
		String descricao;
		Date fimVigencia;
	}

	public EAtualizacaoCFOP() {

		setTitulo( "Atualizacao dos CFOPs - SEFAZ" );
		// Window position and size.
		setAtribos( 50, 50, 480, 255 );

		btProcessar.setToolTipText( "Baixa a Tabela de CFOP do Portal Nacional da NF-e e atualiza o cadastro" );
		btArquivo.setToolTipText( "Usa uma planilha da Tabela de CFOP (.xlsx) que ja esta no computador" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		adicBotaoSair();
		c.add( painel, BorderLayout.CENTER );

		painel.adic( lbInfo1, 10, 10, 450, 20 );
		painel.adic( lbInfo2, 10, 30, 450, 20 );
		painel.adic( lbInfo3, 10, 50, 450, 20 );
		painel.adic( btProcessar, 10, 120, 170, 30 );
		painel.adic( btArquivo, 190, 120, 200, 30 );
		painel.adic( lbStatus, 7, 160, 680, 20 );

		lbStatus.setForeground( Color.BLUE );
		lbStatus.setText( "Aguardando..." );

		btProcessar.addActionListener( this );
		btArquivo.addActionListener( this );

	}

	/**
	 * A null file means download from the portal; otherwise the given spreadsheet is read. Shared
	 * state is reset only after the user confirms.
	 */
	public void iniciarProcesso( File arquivoLocal ) {

		if ( Funcoes.mensagemConfirma( this, "Deseja atualizar a tabela de CFOP a partir da Tabela de CFOP da SEFAZ?" + "\n"
				+ "Serao incluidos os CFOP que ainda nao estao cadastrados." ) != JOptionPane.YES_OPTION ) {
			return;
		}

		dtInicio = new Date();
		iTotalLido = 0;
		iIncluido = 0;
		iJaCadastrado = 0;
		iIgnorado = 0;
		iForaLista = 0;
		sCookies = "";
		sOrigem = "";
		// Empties the report left by a previous run in this same window.
		sObsProc.delete( 0, sObsProc.length() );

		sObsProc.append( "RELATORIO DE ATUALIZACAO DE CFOP" ).append( CR ).append( CR );
		sObsProc.append( "Data/Hora Inicio: " ).append( new SimpleDateFormat( "dd/MM/yyyy HH:mm" ).format( dtInicio ) ).append( CR );

		// Both buttons stay disabled until the worker finishes, so another run cannot be started
		// from them while the counters and buffer are in use.
		btProcessar.setEnabled( false );
		btArquivo.setEnabled( false );

		lbStatus.setText( "Atualizando CFOP... Aguarde..." );

		// The download, parsing and inserts run off the event thread; the status label is updated
		// from this worker thread.
		Thread th1 = new Thread( () -> {

			try {

				atualizarCFOP( arquivoLocal );

				dtFim = new Date();

				gerarRelatorioFinal();

				lbStatus.setText( "Atualizacao concluida!" );

			} catch ( Throwable t ) {

				// Errors that are not Exceptions are wrapped so the error dialog always receives
				// an Exception.
				Exception e = ( t instanceof Exception ) ? (Exception) t : new Exception( t.toString(), t );

				lbStatus.setText( "Erro na atualizacao!" );

				// The hint about the manual download is added only when the portal was used, that
				// is, when no local file was given.
				Funcoes.mensagemErro( this, "Erro ao atualizar CFOP: " + ( e.getMessage() != null ? e.getMessage() : e.toString() ) + ( arquivoLocal == null ? "\n" + "Se o problema for a conexao com o Portal, baixe a planilha da Tabela de CFOP em" + "\n" + "Portal NF-e > Documentos > Diversos e use o botao \"Usar arquivo baixado\"." : "" ), true, con, e );

				t.printStackTrace();

			} finally {

				btProcessar.setEnabled( true );
				btArquivo.setEnabled( true );

			}

		} );

		// If the thread cannot start, the buttons are re-enabled here, because the worker's
		// finally block never runs.
		try {
			th1.start();
		} catch ( Exception err ) {
			btProcessar.setEnabled( true );
			btArquivo.setEnabled( true );
			Funcoes.mensagemInforma( this, "Nao foi possivel criar o processo!" + "\n" + err.getMessage() );
			err.printStackTrace();
		}

	}

	/**
	 * Obtains the file, builds the map of official codes and applies it within one transaction.
	 * Any failure rolls back every insert of the run.
	 */
	private void atualizarCFOP( File arquivoLocal ) throws Exception {

		File arquivo = arquivoLocal;

		if ( arquivo == null ) {
			lbStatus.setText( "Procurando a Tabela de CFOP no Portal da NF-e..." );
			arquivo = baixarTabela();
		} else {
			sOrigem = "Arquivo informado: " + arquivo.getAbsolutePath();
		}

		// For downloads, sOrigem is filled by baixarTabela just before this point.
		sObsProc.append( "Fonte: " ).append( sOrigem ).append( CR ).append( CR );

		lbStatus.setText( "Lendo a planilha..." );

		Map<String, Oficial> oficiais = lerOficiais( arquivo );

		// An empty map means no usable rows were found; stopping here keeps the report's "fora da
		// tabela" list from naming every registered code.
		if ( oficiais.isEmpty() ) {
			throw new Exception( "Nenhum CFOP foi encontrado na planilha." );
		}

		// The caller's auto-commit mode is saved and restored in finally, so the shared connection
		// is left as it was found.
		boolean bAutoCommit = con.getAutoCommit();

		try {

			con.setAutoCommit( false );

			processarLista( oficiais );

			con.commit();

		} catch ( Exception e ) {

			try {
				con.rollback();
			} catch ( Exception er ) {
				er.printStackTrace();
			}

			// The original exception is rethrown after the rollback so the worker's error dialog
			// shows its message.
			throw e;

		} finally {

			con.setAutoCommit( bAutoCommit );

		}

	}

	/** Baixa uma URL mantendo os cookies da sessao, como o navegador faz. **/
	private byte[] baixar( String sUrl ) throws Exception {

		// Redirects are followed by hand, up to six requests, so that cookies set by each
		// intermediate response are stored and sent on the next one.
		String url = sUrl;

		for ( int i = 0; i < 6; i++ ) {

			HttpURLConnection cn = (HttpURLConnection) new URL( url ).openConnection();
			cn.setInstanceFollowRedirects( false );
			cn.setConnectTimeout( 15000 );
			cn.setReadTimeout( 60000 );
			cn.setRequestProperty( "User-Agent", "Mozilla/5.0" );

			if ( sCookies.length() > 0 ) {
				cn.setRequestProperty( "Cookie", sCookies );
			}

			int iStatus = cn.getResponseCode();

			// Set-Cookie values replace any stored cookie with the same name. Example: with "a=1;
			// b=2" and a new "b=5; Path=/", the regex drops "; b=2" and the result is "a=1; b=5".
			List<String> lsCookie = cn.getHeaderFields().get( "Set-Cookie" );

			if ( lsCookie != null ) {
				for ( String s : lsCookie ) {
					String sNomeValor = s.split( ";" )[ 0 ];
					String sNome = sNomeValor.split( "=" )[ 0 ];
					sCookies = sCookies.replaceAll( "(^|; )" + Pattern.quote( sNome ) + "=[^;]*", "" );
					sCookies = ( sCookies.length() > 0 ? sCookies + "; " : "" ) + sNomeValor;
				}
			}

			// Only 301 and 302 are followed; the Location may be relative and is resolved against
			// the current URL. Any other non-200 status, including other redirects, ends in the
			// exception below.
			if ( iStatus == 301 || iStatus == 302 ) {
				url = new URL( new URL( url ), cn.getHeaderField( "Location" ) ).toString();
				continue;
			}

			if ( iStatus != 200 ) {
				throw new Exception( "O Portal da NF-e respondeu com o codigo HTTP " + iStatus + "." );
			}

			InputStream in = cn.getInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			try {
				byte[] b = new byte[ 8192 ];
				int n;
				// The whole body is buffered in memory; the loop stops when read returns no more
				// bytes.
				while ( ( n = in.read( b ) ) > 0 ) {
					bo.write( b, 0, n );
				}
			} finally {
				in.close();
			}

			return bo.toByteArray();
		}

		// Reached only after six consecutive 301/302 responses.
		throw new Exception( "O Portal da NF-e redirecionou a consulta varias vezes." );

	}

	/** Localiza o link da Tabela de CFOP mais recente na pagina Diversos. **/
	private File baixarTabela() throws Exception {

		// The page is decoded as UTF-8. The pattern picks anchors whose href contains
		// exibirArquivo and captures the href and the inner HTML.
		String sHtml = new String( baixar( URL_PAGINA ), "UTF-8" );

		Matcher m = Pattern.compile( "<a[^>]*href=\"([^\"]*exibirArquivo[^\"]*)\"[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL ).matcher( sHtml );
		Pattern pTitulo = Pattern.compile( "^Tabela de CFOP\\s*-\\s*Publicada em (\\d{2})/(\\d{2})/(\\d{4})" );

		String sMelhorHref = null, sMelhorData = "", sMelhorTexto = "";

		while ( m.find() ) {

			// Inner tags are replaced by spaces and whitespace is collapsed before the title is
			// matched against "Tabela de CFOP - Publicada em dd/mm/yyyy".
			String sTexto = m.group( 2 ).replaceAll( "<[^>]+>", " " ).replaceAll( "\\s+", " " ).trim();
			Matcher mt = pTitulo.matcher( sTexto );

			if ( !mt.find() ) {
				continue;
			}

			// Rebuilds the date as yyyymmdd, so plain string comparison follows calendar order,
			// year first. A tie keeps the first link found, because only a strictly greater date
			// replaces the current pick.
			String sData = mt.group( 3 ) + mt.group( 2 ) + mt.group( 1 );

			if ( sData.compareTo( sMelhorData ) > 0 ) {
				sMelhorData = sData;
				sMelhorHref = m.group( 1 );
				sMelhorTexto = sTexto;
			}

		}

		if ( sMelhorHref == null ) {
			throw new Exception( "Nao encontrei a Tabela de CFOP na pagina Diversos do Portal da NF-e." );
		}

		lbStatus.setText( "Baixando a Tabela de CFOP..." );

		// Spaces in the href become '+' before it is resolved against the page URL.
		byte[] dados = baixar( new URL( new URL( URL_PAGINA ), sMelhorHref.replace( " ", "+" ) ).toString() );

		// um .xlsx e um zip - se vier outra coisa (ex.: pagina de erro) desiste
		if ( dados.length < 4 || dados[ 0 ] != 'P' || dados[ 1 ] != 'K' ) {
			throw new Exception( "O arquivo baixado do Portal nao e uma planilha .xlsx." );
		}

		// The parent folder is created if missing, then the bytes are written over any earlier
		// copy.
		File arquivo = new File( CAMINHO_ARQUIVO );

		if ( !arquivo.getParentFile().exists() ) {
			arquivo.getParentFile().mkdirs();
		}

		FileOutputStream fo = new FileOutputStream( arquivo );

		try {
			fo.write( dados );
		} finally {
			fo.close();
		}

		sOrigem = "Portal Nacional da NF-e: " + sMelhorTexto;

		return arquivo;

	}

	/* ===== leitura do .xlsx (zip + xml) usando so recursos padrao ===== */

	private Document leXml( ZipFile zf, String sNome ) throws Exception {

		// Returns null when the part is absent; callers decide whether that is fatal.
		ZipEntry ze = zf.getEntry( sNome );

		if ( ze == null ) {
			return null;
		}

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// With this parser feature, any document carrying a DOCTYPE declaration fails to parse
		// instead of being processed.
		f.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );

		InputStream in = zf.getInputStream( ze );

		try {
			return f.newDocumentBuilder().parse( in );
		} finally {
			in.close();
		}

	}

	/**
	 * Joins the text of every t element under el, so a rich-text cell split into several runs
	 * comes back as one string.
	 */
	private String textoDe( Element el ) {

		StringBuilder sb = new StringBuilder();

		NodeList ts = el.getElementsByTagName( "t" );

		for ( int i = 0; i < ts.getLength(); i++ ) {
			sb.append( ts.item( i ).getTextContent() );
		}

		return sb.toString();

	}

	/**
	 * Turns the letter prefix of a cell reference into a zero-based column in base 26. For
	 * example, "B7" gives 2-1=1 and "AA3" gives 1*26+1-1=26.
	 */
	private int colunaDe( String sRef ) {

		int n = 0;

		for ( int i = 0; i < sRef.length(); i++ ) {
			char c = sRef.charAt( i );
			if ( !Character.isLetter( c ) ) {
				break;
			}
			n = n * 26 + ( Character.toUpperCase( c ) - 'A' + 1 );
		}

		return n - 1;

	}

	/** Le a 1a planilha e retorna uma lista com mapa coluna(0-based)=valor. **/
	private List<Map<Integer, String>> lePlanilha( File arquivo ) throws Exception {

		ZipFile zf = new ZipFile( arquivo );

		try {

			List<String> compartilhadas = new ArrayList<String>();

			// Shared strings are optional; without that part, only inline and literal values can
			// be read.
			Document dSs = leXml( zf, "xl/sharedStrings.xml" );

			if ( dSs != null ) {
				NodeList sis = dSs.getElementsByTagName( "si" );
				for ( int i = 0; i < sis.getLength(); i++ ) {
					compartilhadas.add( textoDe( (Element) sis.item( i ) ) );
				}
			}

			Document dSh = leXml( zf, "xl/worksheets/sheet1.xml" );

			if ( dSh == null ) {
				throw new Exception( "O arquivo nao tem a planilha esperada (sheet1)." );
			}

			List<Map<Integer, String>> linhas = new ArrayList<Map<Integer, String>>();

			NodeList rows = dSh.getElementsByTagName( "row" );

			for ( int i = 0; i < rows.getLength(); i++ ) {

				Map<Integer, String> linha = new HashMap<Integer, String>();
				NodeList cs = ( (Element) rows.item( i ) ).getElementsByTagName( "c" );

				for ( int j = 0; j < cs.getLength(); j++ ) {

					Element c = (Element) cs.item( j );
					String sTipo = c.getAttribute( "t" );
					String sValor = null;

					// inlineStr cells keep their text in t elements. Other cells use their first
					// v, and type "s" means v is an index into the shared-string list.
					if ( "inlineStr".equals( sTipo ) ) {
						sValor = textoDe( c );
					} else {
						NodeList vs = c.getElementsByTagName( "v" );
						if ( vs.getLength() > 0 ) {
							sValor = vs.item( 0 ).getTextContent();
							if ( "s".equals( sTipo ) ) {
								sValor = compartilhadas.get( Integer.parseInt( sValor.trim() ) );
							}
						}
					}

					// Cells with no value are left out, so lookups for an empty column return
					// null.
					if ( sValor != null ) {
						linha.put( colunaDe( c.getAttribute( "r" ) ), sValor );
					}

				}

				linhas.add( linha );
			}

			return linhas;

		} finally {

			zf.close();

		}

	}

	/**
	 * Finds the header row, then maps each later row to an Oficial keyed by code. A repeated code
	 * keeps its first position in the LinkedHashMap, but the later row's data replaces it.
	 */
	private Map<String, Oficial> lerOficiais( File arquivo ) throws Exception {

		List<Map<Integer, String>> linhas = lePlanilha( arquivo );

		// localiza a linha de cabecalho (CFOP + Titulo do CFOP)
		int iCfop = -1, iFim = -1, iTitulo = -1, iDescricao = -1, iLinhaCab = -1;

		// Only the first ten rows are searched. Header texts are compared without accents, in
		// lower case, and mostly by prefix; the search stops at the first row holding a "cfop"
		// cell.
		for ( int i = 0; i < linhas.size() && i < 10; i++ ) {

			Map<Integer, String> l = linhas.get( i );

			for ( Map.Entry<Integer, String> e : l.entrySet() ) {

				String s = Funcoes.tiraAcentos( e.getValue() ).trim().toLowerCase();

				if ( s.equals( "cfop" ) ) {
					iCfop = e.getKey();
				} else if ( s.startsWith( "fim de vig" ) ) {
					iFim = e.getKey();
				} else if ( s.startsWith( "titulo" ) ) {
					iTitulo = e.getKey();
				} else if ( s.startsWith( "descri" ) ) {
					iDescricao = e.getKey();
				}

			}

			if ( iCfop >= 0 ) {
				iLinhaCab = i;
				break;
			}

		}

		// CFOP and title columns are required; the end-of-validity and description columns are
		// optional.
		if ( iCfop < 0 || iTitulo < 0 ) {
			throw new Exception( "A planilha nao tem as colunas esperadas (CFOP e Titulo do CFOP)." );
		}

		Map<String, Oficial> ret = new LinkedHashMap<String, Oficial>();

		for ( int i = iLinhaCab + 1; i < linhas.size(); i++ ) {

			Map<Integer, String> l = linhas.get( i );

			Oficial of = new Oficial();
			of.codigo = l.get( iCfop ) != null ? l.get( iCfop ).trim() : "";
			of.titulo = l.get( iTitulo ) != null ? l.get( iTitulo ) : "";
			of.descricao = ( iDescricao >= 0 && l.get( iDescricao ) != null ) ? l.get( iDescricao ) : "";
			of.fimVigencia = iFim >= 0 ? dataExcel( l.get( iFim ) ) : null;

			// Rows with an empty code cell, such as blank or trailing rows, are skipped before
			// they are stored.
			if ( of.codigo.length() == 0 ) {
				continue;
			}

			ret.put( of.codigo, of );

		}

		return ret;

	}

	/**
	 * Reads an Excel serial day number counted from the base day set below, dropping any fraction;
	 * serial 1 gives the day after the base. The time is fixed at noon. Empty or non-numeric input
	 * returns null.
	 */
	private Date dataExcel( String sSerial ) {
		try {
			if ( sSerial == null || sSerial.trim().length() == 0 ) {
				return null;
			}
			Calendar cal = Calendar.getInstance();
			cal.set( 1899, 11, 30, 12, 0, 0 );
			cal.add( Calendar.DAY_OF_YEAR, (int) Double.parseDouble( sSerial.trim() ) );
			return cal.getTime();
		} catch ( Exception e ) {
			return null;
		}
	}

	/* ===== processamento ===== */

	private void processarLista( Map<String, Oficial> oficiais ) throws Exception {

		int iCodEmp = Aplicativo.iCodEmp;
		int iCodFilial = ListaCampos.getMasterFilial( "LFNATOPER" );

		Set<String> cadastrados = new HashSet<String>();

		PreparedStatement ps = con.prepareStatement( "SELECT CODNAT FROM LFNATOPER WHERE CODEMP=? AND CODFILIAL=?" );
		ps.setInt( 1, iCodEmp );
		ps.setInt( 2, iCodFilial );

		ResultSet rs = ps.executeQuery();

		while ( rs.next() ) {
			// Stored codes are trimmed so they compare equal to the trimmed spreadsheet codes.
			cadastrados.add( rs.getString( 1 ).trim() );
		}

		rs.close();
		ps.close();

		sObsProc.append( "Empresa " ).append( iCodEmp ).append( ", filial " ).append( iCodFilial ).append( CR );
		sObsProc.append( "CFOP cadastrados antes: " ).append( cadastrados.size() ).append( CR ).append( CR );

		Date hoje = new Date();
		List<String> comFim = new ArrayList<String>();

		for ( Oficial of : oficiais.values() ) {

			iTotalLido++;

			// A code must be exactly four digits and have a non-blank title; otherwise it is
			// counted as ignored and never inserted.
			if ( !of.codigo.matches( "\\d{4}" ) || of.titulo.trim().length() == 0 ) {
				iIgnorado++;
				sObsProc.append( "CFOP invalido/ignorado: '" ).append( of.codigo ).append( "'" ).append( CR );
				continue;
			}

			// Expired codes are only listed in the report. A missing one is still inserted below.
			if ( of.fimVigencia != null && of.fimVigencia.before( hoje ) ) {
				comFim.add( of.codigo + " (fim de vigencia em " + new SimpleDateFormat( "dd/MM/yyyy" ).format( of.fimVigencia ) + ")" );
			}

			if ( cadastrados.contains( of.codigo ) ) {
				iJaCadastrado++;
				continue;
			}

			lbStatus.setText( "Incluindo CFOP " + of.codigo );

			inserirCFOP( iCodEmp, iCodFilial, of );

			iIncluido++;

			sObsProc.append( "CFOP " ).append( of.codigo ).append( " - INCLUIDO: " ).append( limpa( of.titulo, 100 ) ).append( CR );

		}

		// cadastrados fora da lista oficial (nao excluir; apenas listar)
		List<String> fora = new ArrayList<String>();

		// Every registered code without an entry in the official map is listed, sorted as text,
		// and never deleted.
		for ( String s : cadastrados ) {
			if ( !oficiais.containsKey( s ) ) {
				fora.add( s );
			}
		}

		Collections.sort( fora );
		iForaLista = fora.size();

		if ( iForaLista > 0 ) {
			sObsProc.append( CR ).append( "CFOP do cadastro que nao constam na tabela oficial (mantidos; em geral sao codigos de grupo como 1000 e 5100):" ).append( CR );
			StringBuilder sb = new StringBuilder( "   " );
			for ( String s : fora ) {
				sb.append( s ).append( " " );
			}
			sObsProc.append( sb ).append( CR );
		}

		if ( !comFim.isEmpty() ) {
			sObsProc.append( CR ).append( "CFOP da tabela oficial com fim de vigencia ja passado (nao foram alterados no cadastro):" ).append( CR );
			for ( String s : comFim ) {
				sObsProc.append( "   " ).append( s ).append( CR );
			}
		}

	}

	/**
	 * DESCNAT is the cleaned title with one trailing period removed, cut to TAM_DESCNAT. TXTNAT is
	 * title plus description, cut to TAM_TXTNAT. The remaining columns get fixed values: 'S' flags
	 * and zero rates.
	 */
	private void inserirCFOP( int iCodEmp, int iCodFilial, Oficial of ) throws Exception {

		String sTitulo = limpa( of.titulo, 1000 );
		String sDesc = sTitulo.endsWith( "." ) ? sTitulo.substring( 0, sTitulo.length() - 1 ) : sTitulo;

		// Example: a 75-character title keeps its first 60 characters, minus any trailing space
		// after the cut.
		if ( sDesc.length() > TAM_DESCNAT ) {
			sDesc = sDesc.substring( 0, TAM_DESCNAT ).trim();
		}

		String sTexto = limpa( of.titulo + " " + of.descricao, TAM_TXTNAT );

		PreparedStatement ps = con.prepareStatement( "INSERT INTO LFNATOPER (CODEMP, CODFILIAL, CODNAT, DESCNAT, IMPDTSAIDANAT, ALIQENAT, ALIQFNAT, TXTNAT, ATIVO) VALUES (?, ?, ?, ?, 'S', 0, 0, ?, 'S')" );

		ps.setInt( 1, iCodEmp );
		ps.setInt( 2, iCodFilial );
		ps.setString( 3, of.codigo );
		ps.setString( 4, sDesc );
		ps.setString( 5, sTexto );

		ps.executeUpdate();
		ps.close();

	}

	/** Limpa o texto para gravar no banco (Windows-1252, 1 linha, tamanho). **/
	private String limpa( String texto, int limite ) throws Exception {

		if ( texto == null ) {
			return "";
		}

		String s = texto.replaceAll( "[\\r\\n\\t]+", " " ).replaceAll( " +", " " ).trim();

		s = new String( s.getBytes( "windows-1252" ), "windows-1252" );

		return s.length() > limite ? s.substring( 0, limite ).trim() : s;

	}

	/**
	 * Runs only after a successful atualizarCFOP; on failure the report is neither completed nor
	 * written.
	 */
	private void gerarRelatorioFinal() {

		sObsProc.append( CR ).append( "----------------------------------------" ).append( CR );
		sObsProc.append( "Data/Hora Final: " ).append( new SimpleDateFormat( "dd/MM/yyyy HH:mm" ).format( dtFim ) ).append( CR );
		sObsProc.append( "Total Lidos....: " ).append( iTotalLido ).append( CR );
		sObsProc.append( "Incluidos......: " ).append( iIncluido ).append( CR );
		sObsProc.append( "Ja cadastrados.: " ).append( iJaCadastrado ).append( CR );
		sObsProc.append( "Ignorados......: " ).append( iIgnorado ).append( CR );
		sObsProc.append( "Fora da tabela.: " ).append( iForaLista ).append( CR );
		sObsProc.append( "----------------------------------------" ).append( CR );
		sObsProc.append( "Processamento finalizado com sucesso!" ).append( CR );

		Escreve( sObsProc.toString() );

	}

	/**
	 * Tells the user where the report goes, writes it over any earlier report at a fixed path,
	 * then opens it; exceptions are only printed.
	 */
	public static void Escreve( String cont ) {
		try {
			String arquivo = Aplicativo.pastaSistema + "/AtualizacaoCFOP.txt";
			Funcoes.mensagemInforma( null, "O Relatorio foi gravado no arquivo:" + "\n" + arquivo + " e sera visualizado a seguir." );
			Funcoes.gravaArq( arquivo, cont );
			Funcoes.mostraArq( arquivo, "Relatorio de Atualizacao CFOP" );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btProcessar ) {

			iniciarProcesso( null );

		} else if ( evt.getSource() == btArquivo ) {

			// The chooser opens in the Downloads folder under the user's home directory and shows
			// only .xlsx files; a cancelled dialog starts nothing.
			JFileChooser fc = new JFileChooser( new File( System.getProperty( "user.home" ) + File.separator + "Downloads" ) );
			fc.setDialogTitle( "Tabela de CFOP (.xlsx)" );
			fc.setFileFilter( new FileNameExtensionFilter( "Planilha do Excel (*.xlsx)", "xlsx" ) );

			if ( fc.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) {
				iniciarProcesso( fc.getSelectedFile() );
			}

		}

	}

	/**
	 * Hands the connection to the parent dialog's setConexao.
	 */
	public void setcon( Connection cn ) {
		super.setConexao( cn );
	}

}
