/*
 * Static helpers shared across the system. They cover Swing dialogs for errors, questions and
 * text; padding, cleaning and masking of strings; CPF, CNPJ and NF-e key checks; BigDecimal
 * parsing and formatting in dot and Brazilian comma notation; dates; files, zip, spreadsheets and
 * printing; and reads of branch, series and state data. The database readers go through
 * ConsultaBD, so a failed query shows an error and comes back as an empty string or zero instead
 * of throwing. ultimaPlanilha is the one shared state: the spreadsheet generators write it, and
 * the show and open helpers read it.
 */
package erp.funcoes;

import erp.funcoes.boleto.FuncoesBoletos;
import erp.telas.Aplicativo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.StringDireita;
import org.elsatia.componentes.Tabela;
import org.json.JSONArray;
import org.json.JSONObject;

/** Funções comuns do sistema: mensagens, conversões de datas e valores, textos, arquivos e dados da filial. */
public class Funcoes {

	/**
	 * Month names indexed by month number minus one, for getCidadeDiaMesAnoExtenso.
	 */
	private static final String[] MESES = { "janeiro", "fevereiro", "março", "abril", "maio", "junho", "julho", "agosto", "setembro",
			"outubro", "novembro", "dezembro" };

	/**
	 * Pairs of state abbreviation and code read two at a time by getCodUFIBGE: even indexes hold
	 * the abbreviation, the next index its code.
	 */
	private static final String[] UFS = { "RO", "11", "AC", "12", "AM", "13", "RR", "14", "PA", "15", "AP", "16", "TO", "17", "MA", "21",
			"PI", "22", "CE", "23", "RN", "24", "PB", "25", "PE", "26", "AL", "27", "SE", "28", "BA", "29", "MG", "31", "ES", "32", "RJ",
			"33", "SP", "35", "PR", "41", "SC", "42", "RS", "43", "MS", "50", "MT", "51", "GO", "52", "DF", "53" };

	/**
	 * Last spreadsheet written, set only when generation succeeds, so after a failed export it
	 * still names the previous file. exportarTabelaParaExcel reports this file and
	 * abreUltimaPlanilhaExcel opens it.
	 */
	private static File ultimaPlanilha = null;

	// Mensagens

	public static void mensagemErro( Component comp, String sMensagem ) {
		JOptionPane.showMessageDialog( comp, sMensagem, "Erro", JOptionPane.ERROR_MESSAGE );
	}

	public static void mensagemErro( Component comp, String sMensagem, boolean bGravaLog, Connection con, Throwable err ) {
		// The stack trace goes to standard error even when nothing is logged.
		if ( err != null ) {
			err.printStackTrace();
		}
		if ( bGravaLog ) {
			String sBanco = "";
			try {
				// The connection URL is added to the log line when it can be read; if reading it
				// fails, the suffix is simply left out.
				sBanco = con != null ? " [" + con.getMetaData().getURL() + "]" : "";
			}
			catch ( Exception e ) {}
			// Line breaks become spaces so the message fits on one log line, followed by the
			// exception text.
			Logger.gravaLogTxt( "", Aplicativo.strUsuario, Logger.LGEB_BD, sMensagem.replace( '\n', ' ' ) + sBanco + ( err != null ? " - " + err : "" ) );
		}
		mensagemErro( comp, sMensagem );
	}

	public static void mensagemInforma( Component comp, String sMensagem ) {
		JOptionPane.showMessageDialog( comp, sMensagem, "Informação", JOptionPane.INFORMATION_MESSAGE );
	}

	public static int mensagemConfirma( Component comp, String sMensagem ) {
		return JOptionPane.showConfirmDialog( comp, sMensagem, "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
	}

	public static int mensagemConfirma( Component comp, String sMensagem, String sPadrao ) {
		// A timeout of zero starts no timer, so this is a plain Sim/Não question with a chosen
		// default button.
		return mensagemConfirmaTemp( comp, sMensagem, sPadrao, 0 );
	}

	/** Confirmação que, passados iSegundos (se maior que zero), escolhe a opção padrão ("S" = Sim). */
	public static int mensagemConfirmaTemp( Component comp, String sMensagem, String sPadrao, int iSegundos ) {
		final Object[] opcoes = { "Sim", "Não" };
		// "N" makes Não the default; any other value, null included, makes it Sim.
		final Object inicial = "N".equals( sPadrao ) ? opcoes[ 1 ] : opcoes[ 0 ];
		final JOptionPane op = new JOptionPane( sMensagem, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, opcoes, inicial );
		final JDialog dl = op.createDialog( comp, "Confirmação" );
		javax.swing.Timer timer = null;
		if ( iSegundos > 0 ) {
			// On timeout the default choice is stored as the answer and the dialog is disposed,
			// which ends the modal setVisible below.
			timer = new javax.swing.Timer( iSegundos * 1000, e -> {
				op.setValue( inicial );
				dl.dispose();
			} );
			timer.setRepeats( false );
			timer.start();
		}
		dl.setVisible( true );
		if ( timer != null ) {
			// Stopping the timer once the dialog has closed keeps it from firing on a dialog
			// already answered.
			timer.stop();
		}
		dl.dispose();
		Object valor = op.getValue();
		// The answer is compared by identity with the option objects; closing the window leaves
		// neither, which gives CLOSED_OPTION.
		return valor == opcoes[ 0 ] ? JOptionPane.YES_OPTION : valor == opcoes[ 1 ] ? JOptionPane.NO_OPTION : JOptionPane.CLOSED_OPTION;
	}

	public static boolean perguntaConfirmacao( String sMensagem ) {
		return mensagemConfirma( null, sMensagem ) == JOptionPane.YES_OPTION;
	}

	/** Mensagem não modal que se fecha sozinha após iSegundos. */
	public static void mensagemTemp( String sMensagem, String sTitulo, int iSegundos ) {
		JOptionPane op = new JOptionPane( sMensagem, JOptionPane.INFORMATION_MESSAGE );
		final JDialog dl = op.createDialog( null, sTitulo );
		dl.setModal( false );
		// The dialog is not modal, so this returns at once. Times below one second are raised to
		// one, so 0 still shows the message for a second.
		javax.swing.Timer timer = new javax.swing.Timer( Math.max( iSegundos, 1 ) * 1000, e -> dl.dispose() );
		timer.setRepeats( false );
		timer.start();
		dl.setVisible( true );
	}

	public static void criaTelaErro( String sMensagem ) {
		mensagemErro( null, sMensagem );
	}

	public static void mostraTexto( String sTexto, String sTitulo ) {
		JTextArea txa = new JTextArea( sTexto == null ? "" : sTexto );
		txa.setEditable( false );
		// Puts the view at the start of the text instead of the end.
		txa.setCaretPosition( 0 );
		JScrollPane sp = new JScrollPane( txa );
		sp.setPreferredSize( new Dimension( 700, 450 ) );
		JOptionPane.showMessageDialog( null, sp, sTitulo, JOptionPane.PLAIN_MESSAGE );
	}

	public static void mostraArq( String sArquivo, String sTitulo ) {
		try {
			// The file is read whole and decoded as UTF-8; a read error is shown instead of the
			// text.
			mostraTexto( new String( Files.readAllBytes( new File( sArquivo ).toPath() ), StandardCharsets.UTF_8 ), sTitulo );
		}
		catch ( IOException e ) {
			mensagemErro( null, "Erro ao ler o arquivo " + sArquivo + "!\n" + e.getMessage() );
		}
	}

	public static void setBordReq( JTextFieldPad txt ) {
		txt.setBorder( BorderFactory.createLineBorder( Color.RED ) );
	}

	/** Cópia legal: nenhuma licença é emitida nesta instalação, então a verificação recusa. */
	public static boolean getCred() {
		return false;
	}

	// Tempo

	public static void Timer( int iSegundos ) {
		// Blocks the calling thread; on the event thread the screen stays frozen for that time.
		sleep( iSegundos * 1000 );
	}

	public static void sleep( int iMilis ) {
		try {
			Thread.sleep( iMilis );
		}
		catch ( InterruptedException e ) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/** Pinta de imediato as áreas pendentes da tela, para que o estado ("Aguarde...") apareça antes de um processo longo. */
	public static void TimerTela() {
		RepaintManager.currentManager( null ).paintDirtyRegions();
	}

	// Textos

	public static String replicate( String s, int iVezes ) {
		// A count of zero or less gives an empty string.
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < iVezes; i++ ) {
			sb.append( s );
		}
		return sb.toString();
	}

	/** Zeros à esquerda até iTam; se maior, ficam os iTam últimos caracteres. */
	public static String strZero( String s, int iTam ) {
		s = s == null ? "" : s.trim();
		// Null counts as empty and the text is trimmed first: "123" at 5 gives "00123", and
		// "123456" at 4 gives "3456".
		return s.length() >= iTam ? s.substring( s.length() - iTam ) : replicate( "0", iTam - s.length() ) + s;
	}

	/** Texto com exatamente iTam posições: cortado ou completado com espaços à direita. */
	public static String adicionaEspacos( String s, int iTam ) {
		s = s == null ? "" : s;
		// Unlike the other padders this one does not trim, so leading spaces count toward the
		// width: "AB" at 4 gives "AB  ", and "ABCDE" at 3 gives "ABC".
		return s.length() >= iTam ? s.substring( 0, iTam ) : s + replicate( " ", iTam - s.length() );
	}

	public static String adicEspacosDireita( String s, int iTam ) {
		return adicionaEspacos( s, iTam );
	}

	public static String adicEspacosEsquerda( String s, int iTam ) {
		// Delegates to alinhaDir, which trims and, when the text is too long, keeps the leftmost
		// iTam characters.
		return alinhaDir( s, iTam );
	}

	public static String alinhaDir( String s, int iTam ) {
		s = s == null ? "" : s.trim();
		// "42" at 5 gives "   42"; "12345" at 3 gives "123".
		return s.length() >= iTam ? s.substring( 0, iTam ) : replicate( " ", iTam - s.length() ) + s;
	}

	public static String alinhaDir( int i, int iTam ) {
		return alinhaDir( String.valueOf( i ), iTam );
	}

	public static String alinhaCentro( String s, int iTam ) {
		s = s == null ? "" : s.trim();
		if ( s.length() >= iTam ) {
			return s.substring( 0, iTam );
		}
		// An odd gap puts the extra space on the right: "ab" at 5 gives " ab  ".
		int iEsq = ( iTam - s.length() ) / 2;
		return replicate( " ", iEsq ) + s + replicate( " ", iTam - s.length() - iEsq );
	}

	public static String alinhaCentro( int i, int iTam ) {
		return alinhaCentro( String.valueOf( i ), iTam );
	}

	public static String copy( String s, int iTam ) {
		return copy( s, 0, iTam );
	}

	public static String copy( String s, int iIni, int iTam ) {
		// Null, or a start past the end, gives ""; the end is clamped to the text, so copy("abc",
		// 1, 10) gives "bc".
		if ( s == null || iIni >= s.length() ) {
			return "";
		}
		return s.substring( iIni, Math.min( s.length(), iIni + iTam ) );
	}

	public static String tiraAcentos( String s ) {
		if ( s == null ) {
			return "";
		}
		// NFD splits each accented letter into its base letter plus combining marks, and the marks
		// are removed: "ação" becomes "acao".
		return Normalizer.normalize( s, Normalizer.Form.NFD ).replaceAll( "\\p{M}", "" );
	}

	public static String tirarCaracEsp( String s ) {
		// After accents are stripped, everything except letters, digits, space and the listed
		// punctuation is removed.
		return tiraAcentos( s ).replaceAll( "[^A-Za-z0-9 .,;:/\\-_@()&+%]", "" );
	}

	public static String limpaString( String s ) {
		return s == null ? "" : s.replaceAll( "[^A-Za-z0-9]", "" );
	}

	public static String limparTexto( String s ) {
		if ( s == null ) {
			return "";
		}
		// Line breaks and tabs turn into spaces before the other control characters are dropped,
		// so words on separate lines stay apart. Quotes are removed and runs of spaces shrink to
		// one.
		return s.replaceAll( "[\\r\\n\\t]", " " ).replaceAll( "['\"]", "" ).replaceAll( "\\p{Cntrl}", "" ).replaceAll( " {2,}", " " ).trim();
	}

	public static String tiraString( String s, String sRetirar ) {
		return s == null ? "" : s.replace( sRetirar, "" );
	}

	/** Parâmetro de documento (CPF, CNPJ, IE) sem pontuação; vazio vira null, para a tag ser omitida. */
	public static String ajustaParam( String s ) {
		if ( s == null || s.trim().length() == 0 ) {
			return null;
		}
		// Only dots, hyphens, slashes and spaces are removed: "123.456.789-09" gives
		// "12345678909".
		return s.trim().replaceAll( "[.\\-/ ]", "" );
	}

	public static boolean isNumber( String s ) {
		// Accepts an optional minus sign and a dot decimal, so "-12.5" passes while "1,5", "+1"
		// and ".5" do not.
		return s != null && s.matches( "-?\\d+(\\.\\d+)?" );
	}

	/** Aplica uma máscara em que cada '#' recebe o próximo caractere do valor. */
	public static String setMascara( String sValor, String sMascara ) {
		if ( sValor == null ) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int iPos = 0;
		// The loop stops when the value runs out, so mask text after the last used character is
		// dropped: "1234" with "##.##-#" gives "12.34". Value characters beyond the mask are
		// ignored.
		for ( int i = 0; i < sMascara.length() && iPos < sValor.length(); i++ ) {
			char c = sMascara.charAt( i );
			sb.append( c == '#' ? sValor.charAt( iPos++ ) : c );
		}
		return sb.toString();
	}

	public static String sdToStr( StringDireita sd ) {
		return sd == null ? "" : sd.toString().trim();
	}

	public static boolean ValidaCPF( String sCPF ) {
		String s = sCPF == null ? "" : sCPF.replaceAll( "\\D", "" );
		// Non-digits are removed first. Eleven equal digits are rejected even though their check
		// digits would match.
		if ( s.length() != 11 || s.matches( "(\\d)\\1{10}" ) ) {
			return false;
		}
		// The first check digit uses weights 10 down to 2 over nine digits, the second 11 down to
		// 2 over ten. With iMax 11 the weights reach 2 only on the last digit, so they never wrap.
		return digitoDoc( s.substring( 0, 9 ), 10, 11 ) == s.charAt( 9 ) - '0' && digitoDoc( s.substring( 0, 10 ), 11, 11 ) == s.charAt( 10 ) - '0';
	}

	public static boolean ValidaCNPJ( String sCNPJ ) {
		String s = sCNPJ == null ? "" : sCNPJ.replaceAll( "\\D", "" );
		if ( s.length() != 14 || s.matches( "(\\d)\\1{13}" ) ) {
			return false;
		}
		// CNPJ weights run 5, 4, 3, 2 and then 9 down to 2 over twelve digits, and 6 down to 2 and
		// then 9 down to 2 over thirteen; the wrap back to 9 comes from iMax.
		return digitoDoc( s.substring( 0, 12 ), 5, 9 ) == s.charAt( 12 ) - '0' && digitoDoc( s.substring( 0, 13 ), 6, 9 ) == s.charAt( 13 ) - '0';
	}

	// Dígito módulo 11 de CPF/CNPJ: pesos decrescentes a partir de iPeso, voltando a 2 depois de 2 quando o máximo é iMax.
	private static int digitoDoc( String s, int iPeso, int iMax ) {
		int iSoma = 0;
		for ( int i = 0; i < s.length(); i++ ) {
			iSoma += ( s.charAt( i ) - '0' ) * iPeso;
			iPeso = iPeso == 2 ? iMax : iPeso - 1;
		}
		// A remainder below 2 gives digit 0, otherwise 11 minus the remainder: a sum of 100 leaves
		// 1 and gives 0, and a sum of 105 leaves 6 and gives 5.
		int iResto = iSoma % 11;
		return iResto < 2 ? 0 : 11 - iResto;
	}

	/** Confere tamanho, dígito verificador, CNPJ do emitente, série, número e (se informado) ano/mês da chave de NF-e. */
	public static boolean validaChaveNFe( String sCnpjEmit, String sSerie, Integer iNumDoc, String sChaveNFe, String sDataAAMM, boolean bMens ) {
		// Checks run in order and the first failure sets the only message. The key slices read are
		// 2-6 for year and month, 6-20 for the issuer CNPJ, 22-25 for the series, 25-34 for the
		// number and 43 for the check digit.
		String sChave = sChaveNFe == null ? "" : sChaveNFe.trim();
		String sErro = null;
		if ( sChave.length() == 0 ) {
			sErro = "O campo 'Chave NFe' é requerido!";
		}
		else if ( sChave.length() != 44 ) {
			sErro = "Tamanho inválido! A Chave deve ser composta de 44 caracteres!";
		}
		else if ( !sChave.matches( "\\d{44}" ) ) {
			sErro = "Chave NFe inválida! A mesma deve ser composta somente de caracteres numéricos!";
		}
		else if ( FuncoesBoletos.modulo11( sChave.substring( 0, 43 ), 9, false ) != sChave.charAt( 43 ) - '0' ) {
			sErro = "Chave NFe inválida! Digite novamente.";
		}
		else if ( sCnpjEmit == null || !sChave.substring( 6, 20 ).equals( sCnpjEmit.replaceAll( "\\D", "" ) ) ) {
			sErro = "Chave NFe inválida para o CNPJ do emitente informado!";
		}
		else if ( iNumDoc == null || Integer.parseInt( sChave.substring( 25, 34 ) ) != iNumDoc.intValue() ) {
			sErro = "Chave NFe inválida para o número do documento informado!";
		}
		else if ( sSerie == null || !sSerie.trim().matches( "\\d+" ) || Integer.parseInt( sChave.substring( 22, 25 ) ) != Integer.parseInt( sSerie.trim() ) ) {
			sErro = "Chave NFe inválida para a Série informada!";
		}
		else if ( sDataAAMM != null && !sChave.substring( 2, 6 ).equals( sDataAAMM.trim() ) ) {
			sErro = "Chave NFe inválida para a data informada!";
		}
		// With bMens false the method reports only through its result.
		if ( sErro != null && bMens ) {
			mensagemErro( null, sErro );
		}
		return sErro == null;
	}

	public static String extrairValorJson( String sJson, String sChave ) {
		try {
			Object o = procuraJson( new JSONObject( sJson ), sChave );
			// Invalid JSON, a top-level array, a missing key or a JSON null all give null. Other
			// values come back as text, so the number 10 gives "10".
			return o == null || o == JSONObject.NULL ? null : o.toString();
		}
		catch ( Exception e ) {
			return null;
		}
	}

	private static Object procuraJson( Object o, String sChave ) {
		if ( o instanceof JSONObject ) {
			JSONObject obj = (JSONObject) o;
			// A key on the current object wins before any nested search. Otherwise the walk is
			// depth-first and returns the first match, visiting siblings in whatever order keySet
			// yields.
			if ( obj.has( sChave ) ) {
				return obj.get( sChave );
			}
			for ( String k : obj.keySet() ) {
				Object r = procuraJson( obj.get( k ), sChave );
				if ( r != null ) {
					return r;
				}
			}
		}
		else if ( o instanceof JSONArray ) {
			for ( Object item : (JSONArray) o ) {
				Object r = procuraJson( item, sChave );
				if ( r != null ) {
					return r;
				}
			}
		}
		return null;
	}

	public static String getDescricaoCRT( String sCRT ) {
		// The code is trimmed; anything other than 1 to 4, null included, gives "Não informado".
		String s = sCRT == null ? "" : sCRT.trim();
		switch ( s ) {
			case "1":
				return "Simples Nacional";
			case "2":
				return "Simples Nacional - excesso de sublimite de receita bruta";
			case "3":
				return "Regime Normal (Lucro Presumido ou Lucro Real)";
			case "4":
				return "Simples Nacional - Microempreendedor Individual (MEI)";
			default:
				return "Não informado";
		}
	}

	public static int getCodUFIBGE( String sUF ) {
		// Case and spaces are ignored: " sp" becomes "SP", which is found at an even index, and
		// the next entry is returned as 35. An unknown state gives 0.
		String s = sUF == null ? "" : sUF.trim().toUpperCase();
		for ( int i = 0; i < UFS.length; i += 2 ) {
			if ( UFS[ i ].equals( s ) ) {
				return Integer.parseInt( UFS[ i + 1 ] );
			}
		}
		return 0;
	}

	// Valores

	/** Converte texto numérico em BigDecimal, aceitando "1234.56" e o formato brasileiro "1.234,56"; vazio vale zero. */
	private static BigDecimal paraBd( String s ) {
		s = s == null ? "" : s.trim().replace( " ", "" );
		if ( s.length() == 0 ) {
			return BigDecimal.ZERO;
		}
		// With a comma present, every dot is a thousands separator and the comma is the decimal
		// mark. Without one the dot is decimal, so "1.234" stays 1.234, not 1234. Any other text
		// throws NumberFormatException.
		if ( s.indexOf( ',' ) >= 0 ) {
			s = s.replace( ".", "" ).replace( ',', '.' );
		}
		return new BigDecimal( s );
	}

	private static DecimalFormat formatoBr( int iDec ) {
		// Uses Brazilian symbols with grouping and HALF_UP: 1234.565 at 2 decimals gives
		// "1.234,57", and iDec 0 gives no decimal part.
		DecimalFormat df = new DecimalFormat( "#,##0" + ( iDec > 0 ? "." + replicate( "0", iDec ) : "" ), new DecimalFormatSymbols( new Locale( "pt", "BR" ) ) );
		df.setRoundingMode( RoundingMode.HALF_UP );
		return df;
	}

	/** Valor com iDec casas e ponto decimal (formato do XML); com bSemSep, só os dígitos. */
	public static String transValor( String sValor, int iDec, boolean bSemSep ) {
		return transValor( sValor, 0, iDec, bSemSep );
	}

	public static String transValor( String sValor, int iDec, boolean bSemSep, String sSepDec ) {
		// With bSemSep the result has no dot, so sSepDec changes nothing.
		return transValor( sValor, 0, iDec, bSemSep ).replace( ".", sSepDec );
	}

	/** Com bSemSep, dígitos sem separador e zeros à esquerda até iTam (campos de remessa); sem, valor com ponto alinhado à direita. */
	public static String transValor( String sValor, int iTam, int iDec, boolean bSemSep ) {
		return transValor( paraBd( sValor ), iTam, iDec, bSemSep );
	}

	public static String transValor( BigDecimal bdValor, int iTam, int iDec, boolean bSemSep ) {
		// Null counts as zero; the value is rounded HALF_UP to iDec places.
		BigDecimal bd = ( bdValor == null ? BigDecimal.ZERO : bdValor ).setScale( iDec, RoundingMode.HALF_UP );
		if ( bSemSep ) {
			// Only the digits of the absolute value are kept. -12.345 at 2 decimals rounds to
			// -12.35 and gives "1235", and with iTam 6 it becomes "001235". When the digits are
			// longer than iTam, strZero keeps the last ones.
			String s = bd.abs().unscaledValue().toString();
			return iTam > 0 ? strZero( s, iTam ) : s;
		}
		// The width is never less than the text, so nothing is cut: 12.5 at 2 decimals in 8 places
		// gives "   12.50".
		return alinhaDir( bd.toPlainString(), Math.max( iTam, bd.toPlainString().length() ) );
	}

	/** Valor no formato monetário brasileiro ("1.234,56"), alinhado à direita em iTam posições. */
	public static String strDecimalToStrCurrency( int iTam, int iDec, String sValor ) {
		if ( sValor == null || sValor.trim().length() == 0 ) {
			// A blank value gives iTam spaces; a result longer than iTam is returned whole.
			return replicate( " ", iTam );
		}
		String s = formatoBr( iDec ).format( paraBd( sValor ) );
		return s.length() >= iTam ? s : replicate( " ", iTam - s.length() ) + s;
	}

	public static String strDecimalToStrCurrency( int iDec, String sValor ) {
		return strDecimalToStrCurrency( 0, iDec, sValor );
	}

	public static BigDecimal strDecimalToBigDecimal( int iDec, String sValor ) {
		return paraBd( sValor ).setScale( iDec, RoundingMode.HALF_UP );
	}

	public static BigDecimal strCurrencyToBigDecimal( String sValor ) {
		return paraBd( sValor );
	}

	public static double strCurrencyToDouble( String sValor ) {
		return paraBd( sValor ).doubleValue();
	}

	public static String bdToStr( BigDecimal bd ) {
		return bdToStr( bd, 2 );
	}

	public static String bdToStr( BigDecimal bd, int iDec ) {
		return formatoBr( iDec ).format( bd == null ? BigDecimal.ZERO : bd );
	}

	public static BigDecimal strToBd( Object oValor ) {
		return oValor == null ? BigDecimal.ZERO : paraBd( oValor.toString() );
	}

	public static float arredFloat( float fValor, int iDec ) {
		// Rounding starts from the Float.toString text, so 2.675f gives 2.68 rather than the 2.67
		// its exact binary value would give.
		return new BigDecimal( Float.toString( fValor ) ).setScale( iDec, RoundingMode.HALF_UP ).floatValue();
	}

	public static double arredDouble( double dValor, int iDec ) {
		// BigDecimal.valueOf works from Double.toString, so 2.675 rounds to 2.68 as printed.
		return BigDecimal.valueOf( dValor ).setScale( iDec, RoundingMode.HALF_UP ).doubleValue();
	}

	public static double round( double dValor, int iDec ) {
		return arredDouble( dValor, iDec );
	}

	// Datas

	private static String formata( Date d, String sFormato ) {
		// A null date gives "". A new formatter is made on each call because SimpleDateFormat
		// keeps internal state; it uses the default time zone.
		return d == null ? "" : new SimpleDateFormat( sFormato ).format( d );
	}

	private static LocalDate paraLocal( Date d ) {
		// Converts to a local date in the default time zone; a null date throws
		// NullPointerException.
		return Instant.ofEpochMilli( d.getTime() ).atZone( ZoneId.systemDefault() ).toLocalDate();
	}

	/** Dias corridos de dIni até dFim (negativo se dFim for anterior). */
	public static int dataDiff( Date dIni, Date dFim ) {
		// Counts calendar days and ignores the time of day: 23:00 on one day to 01:00 on the next
		// gives 1.
		return (int) ChronoUnit.DAYS.between( paraLocal( dIni ), paraLocal( dFim ) );
	}

	public static boolean verificaDataNoPeriodo( Date d, Date dIni, Date dFim ) {
		LocalDate ld = paraLocal( d );
		// Both ends are inclusive, compared by date only.
		return !ld.isBefore( paraLocal( dIni ) ) && !ld.isAfter( paraLocal( dFim ) );
	}

	public static int getAno( Date d ) {
		return paraLocal( d ).getYear();
	}

	public static Date strDateToDate( String sData ) {
		if ( sData == null || sData.trim().length() == 0 ) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );
		// Parsing is strict, so day 31 of February or month 13 gives null, as does blank text.
		sdf.setLenient( false );
		try {
			return sdf.parse( sData.trim() );
		}
		catch ( ParseException e ) {
			return null;
		}
	}

	public static java.sql.Date strDateToSqlDate( String sData ) {
		return dateToSQLDate( strDateToDate( sData ) );
	}

	public static java.sql.Date dateToSQLDate( Date d ) {
		return d == null ? null : new java.sql.Date( d.getTime() );
	}

	public static Date sqlDateToDate( Date d ) {
		return d == null ? null : new Date( d.getTime() );
	}

	public static String dateToStrDate( Date d ) {
		return formata( d, "dd/MM/yyyy" );
	}

	public static String sqlDateToStrDate( Date d ) {
		return formata( d, "dd/MM/yyyy" );
	}

	public static String dateToStrTime( Date d ) {
		return formata( d, "HH:mm:ss" );
	}

	public static String sqlTimeToStrTime( Date t ) {
		return formata( t, "HH:mm:ss" );
	}

	public static Time strTimeTosqlTime( String sHora ) {
		if ( sHora == null || sHora.trim().length() == 0 ) {
			return null;
		}
		String s = sHora.trim();
		// "HH:mm" gets ":00" appended; any other shape Time.valueOf rejects throws
		// IllegalArgumentException.
		return Time.valueOf( s.length() == 5 ? s + ":00" : s );
	}

	public static String dataAAAAMMDD( Date d ) {
		return formata( d, "yyyyMMdd" );
	}

	public static String dataAAAAMMDDcomTraco( Date d ) {
		return formata( d, "yyyy-MM-dd" );
	}

	public static String dataDDMMAAAA( Date d ) {
		return formata( d, "ddMMyyyy" );
	}

	public static String dataDDMMAA( Date d ) {
		return formata( d, "ddMMyy" );
	}

	public static String dataMMAAAA( Date d ) {
		return formata( d, "MMyyyy" );
	}

	/** Recebe "MMAAAA" e devolve o primeiro e o último dia do mês em dd/MM/aaaa. */
	public static String[] getPrimeiroEUltimoDiaMes( String sMesAno ) {
		// Non-digits are dropped, so "MM/AAAA" works too; at least six digits are needed, with the
		// month first.
		String s = sMesAno.replaceAll( "\\D", "" );
		// lengthOfMonth follows leap years, so February gives 28 or 29 as the year requires.
		LocalDate ld = LocalDate.of( Integer.parseInt( s.substring( 2, 6 ) ), Integer.parseInt( s.substring( 0, 2 ) ), 1 );
		return new String[] { String.format( "01/%s/%s", s.substring( 0, 2 ), s.substring( 2, 6 ) ),
				String.format( "%02d/%s/%s", ld.lengthOfMonth(), s.substring( 0, 2 ), s.substring( 2, 6 ) ) };
	}

	public static String getCidadeDiaMesAnoExtenso( String sCidade, Date d ) {
		LocalDate ld = paraLocal( d );
		// The day is not zero-padded and the month is written out in words, for example "Cidade, 5
		// de março de" followed by the four-digit year.
		return ( sCidade == null ? "" : sCidade.trim() ) + ", " + ld.getDayOfMonth() + " de " + MESES[ ld.getMonthValue() - 1 ] + " de " + ld.getYear();
	}

	// Arquivos

	public static boolean gravaArq( String sArquivo, String sConteudo ) {
		try {
			File f = new File( sArquivo );
			// Missing parent folders are created. The file is replaced and written as UTF-8, null
			// content gives an empty file, and an I/O error returns false.
			if ( f.getParentFile() != null ) {
				f.getParentFile().mkdirs();
			}
			Files.write( f.toPath(), ( sConteudo == null ? "" : sConteudo ).getBytes( StandardCharsets.UTF_8 ) );
			return true;
		}
		catch ( IOException e ) {
			e.printStackTrace();
			return false;
		}
	}

	/** Pasta do mês (MMAAAA) dentro de sPastaBase, criada se preciso. */
	public static String pastaMes( String sPastaBase, Date dData ) {
		// A null date uses the current month.
		String sPasta = sPastaBase + "/" + dataMMAAAA( dData == null ? new Date() : dData );
		new File( sPasta ).mkdirs();
		return sPasta;
	}

	/** Caminho do arquivo na pasta do mês; o mês vem como "MMAAAA" ou como data, e nulo ou vazio é o mês atual. */
	public static String arquivoMes( String sPastaBase, Object oMes, String sNomeArq ) {
		String sMes = oMes instanceof Date ? dataMMAAAA( (Date) oMes ) : oMes == null ? "" : oMes.toString().trim();
		if ( sMes.length() == 0 ) {
			sMes = dataMMAAAA( new Date() );
		}
		File fPasta = new File( sPastaBase + "/" + sMes );
		// The folder is created on every call, so the returned path can be written at once.
		fPasta.mkdirs();
		return fPasta.getPath() + "/" + sNomeArq;
	}

	public static boolean compactarPasta( String sPastaOrigem, String sArquivoDestino ) throws IOException {
		File fOrigem = new File( sPastaOrigem );
		if ( !fOrigem.isDirectory() ) {
			throw new IOException( "Pasta não encontrada: " + sPastaOrigem );
		}
		File fDestino = new File( sArquivoDestino );
		if ( fDestino.getParentFile() != null ) {
			fDestino.getParentFile().mkdirs();
		}
		try ( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( fDestino ) ) ) {
			// Entry names are relative to the origin folder, whose own name is not included.
			compacta( zip, fOrigem, "" );
		}
		return true;
	}

	private static void compacta( ZipOutputStream zip, File fPasta, String sPrefixo ) throws IOException {
		File[] arqs = fPasta.listFiles();
		// listFiles gives null when a folder can't be listed, and that folder is then skipped.
		if ( arqs == null ) {
			return;
		}
		for ( File f : arqs ) {
			if ( f.isDirectory() ) {
				// Each subfolder adds its name and "/" to the prefix; an empty subfolder produces
				// no entry.
				compacta( zip, f, sPrefixo + f.getName() + "/" );
			}
			else {
				zip.putNextEntry( new ZipEntry( sPrefixo + f.getName() ) );
				Files.copy( f.toPath(), zip );
				zip.closeEntry();
			}
		}
	}

	public static String getArqSelecionado( Component comp, String sTitulo ) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle( sTitulo );
		// Cancelling or closing the dialog gives "".
		return fc.showOpenDialog( comp ) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile().getAbsolutePath() : "";
	}

	// Planilhas

	public static void geraRsToExcel( String sArquivo, ResultSet rs, String sCabecalho, String sTitulo, String sFiltros ) {
		geraRsToExcel( sArquivo, rs, sCabecalho, sTitulo, sFiltros, true );
	}

	public static void geraRsToExcel( String sArquivo, ResultSet rs, String sCabecalho, String sTitulo, String sFiltros, boolean bPastaPadrao ) {
		try {
			// Only "S" asks for a header row; errors are shown without writing a log.
			ultimaPlanilha = ExportaExcel.gera( rs, sArquivo, "S".equals( sCabecalho ), sTitulo, sFiltros, bPastaPadrao );
		}
		catch ( Exception e ) {
			mensagemErro( null, "Erro ao gerar a planilha!\n" + e.getMessage(), false, null, e );
		}
	}

	public static void geraTabToExcel( String sArquivo, Tabela tab, String sCabecalho ) {
		try {
			ultimaPlanilha = ExportaExcel.gera( tab, sArquivo, "S".equals( sCabecalho ) );
		}
		catch ( Exception e ) {
			mensagemErro( null, "Erro ao gerar a planilha!\n" + e.getMessage(), false, null, e );
		}
	}

	public static void exportarTabelaParaExcel( Tabela tab, String sArquivo ) {
		geraTabToExcel( sArquivo, tab, "S" );
		// The path is reported only when a spreadsheet has been generated.
		if ( ultimaPlanilha != null ) {
			mensagemInforma( null, "Planilha gravada em:\n" + ultimaPlanilha.getAbsolutePath() );
		}
	}

	public static void abreUltimaPlanilhaExcel() throws IOException {
		if ( ultimaPlanilha == null ) {
			throw new IOException( "Nenhuma planilha foi gerada." );
		}
		Desktop.getDesktop().open( ultimaPlanilha );
	}

	// Impressão

	public static String getImpressora( String sTipo ) {
		PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
		// Gives the default printer's name, or "" when none is installed.
		return ps == null ? "" : ps.getName();
	}

	/** Modo padrão de impressão dos documentos: "G" (gráfico) ou "T" (texto). */
	public static String getTipoImpressao() {
		return "G";
	}

	private static PrintService servico( String sImpressora ) {
		for ( PrintService ps : PrintServiceLookup.lookupPrintServices( null, null ) ) {
			// Names match ignoring case; with no match the default printer is used, which may be
			// null.
			if ( ps.getName().equalsIgnoreCase( sImpressora ) ) {
				return ps;
			}
		}
		return PrintServiceLookup.lookupDefaultPrintService();
	}

	public static void imprimePDF( String sArquivo, String sImpressora ) {
		PrintService ps = servico( sImpressora );
		if ( ps == null ) {
			mensagemErro( null, "Nenhuma impressora disponível para imprimir " + sArquivo + "!" );
			return;
		}
		try ( InputStream is = new FileInputStream( sArquivo ) ) {
			DocPrintJob job = ps.createPrintJob();
			// AUTOSENSE leaves the format for the print service to detect; the stream closes when
			// the try block ends.
			job.print( new SimpleDoc( is, DocFlavor.INPUT_STREAM.AUTOSENSE, null ), new HashPrintRequestAttributeSet() );
		}
		catch ( Exception e ) {
			mensagemErro( null, "Erro ao imprimir " + sArquivo + "!\n" + e.getMessage(), false, null, e );
		}
	}

	public static void imprimirTexto( String sTexto, String sImpressora, int iVias ) {
		try {
			JEditorPane ep = new JEditorPane( "text/html", sTexto );
			PrintService ps = servico( sImpressora );
			HashPrintRequestAttributeSet atr = new HashPrintRequestAttributeSet();
			// At least one copy is printed, so 0 prints one.
			atr.add( new Copies( Math.max( iVias, 1 ) ) );
			// Prints the HTML rendering with no header, no footer and no print dialog.
			ep.print( null, null, false, ps, atr, false );
		}
		catch ( Exception e ) {
			mensagemErro( null, "Erro ao imprimir!\n" + e.getMessage(), false, null, e );
		}
	}

	public static void imprimirComprovante( String sComprovante ) {
		imprimirTexto( sComprovante, getImpressora( "CP" ), 1 );
	}

	public static void imprimirJasper( Component comp, JasperPrint relatorio, String sTipo, boolean bDialogo ) {
		try {
			// bDialogo shows the print dialog before printing.
			JasperPrintManager.printReport( relatorio, bDialogo );
		}
		catch ( Exception e ) {
			mensagemErro( comp, "Erro ao imprimir o relatório!\n" + e.getMessage(), false, null, e );
		}
	}

	public static void exportarJasperParaPdf( JasperPrint relatorio, String sCaminho ) {
		try {
			JasperExportManager.exportReportToPdfFile( relatorio, sCaminho );
		}
		catch ( Exception e ) {
			mensagemErro( null, "Erro ao exportar o relatório para PDF!\n" + e.getMessage(), false, null, e );
		}
	}

	public static String gerarCaminhoPdfCaixa( String sNome ) {
		File fPasta = new File( Aplicativo.pastaSistema + "/caixa/" + dataMMAAAA( new Date() ) );
		fPasta.mkdirs();
		// The folder pastaSistema/caixa/MMAAAA is created, and the name gets a timestamp down to
		// the second, so two calls within the same second give the same path.
		return fPasta.getPath() + "/" + sNome + "_" + new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() ) + ".pdf";
	}

	// Navegador e internet

	public static void executeURL( String sOS, String sBrowser, String sURL ) {
		String sEnd = sURL.matches( "(?i)^[a-z]+://.*" ) ? sURL : "http://" + sURL;
		try {
			if ( sBrowser != null && sBrowser.trim().length() > 0 ) {
				// A configured browser is started as its own process with the address as its
				// argument; otherwise the desktop's default browser opens it.
				new ProcessBuilder( sBrowser.trim(), sEnd ).start();
			}
			else {
				Desktop.getDesktop().browse( new URI( sEnd ) );
			}
		}
		catch ( Exception e ) {
			mensagemErro( null, "Não foi possível abrir o endereço " + sEnd + "!\n" + e.getMessage() );
		}
	}

	public static void abrirPesquisaNoNavegador( String sTexto ) {
		abrirPesquisaGoogleNoNavegador( sTexto );
	}

	public static void abrirPesquisaGoogleNoNavegador( String sTexto ) {
		// The text is URL-encoded as UTF-8, so spaces become '+'.
		executeURL( Aplicativo.strOS, Aplicativo.strBrowser, "https://www.google.com/search?q=" + URLEncoder.encode( sTexto, StandardCharsets.UTF_8 ) );
	}

	public static void abrirCosmosNoNavegador( String sTexto ) {
		executeURL( Aplicativo.strOS, Aplicativo.strBrowser, "https://cosmos.bluesoft.com.br/pesquisar?q=" + URLEncoder.encode( sTexto, StandardCharsets.UTF_8 ) );
	}

	public static void pesquisarNCM( String sDescProd ) {
		abrirPesquisaGoogleNoNavegador( "NCM " + sDescProd );
	}

	public static boolean verificaInternet() {
		try ( Socket s = new Socket() ) {
			// with the SEFAZ at a set address (erp.urlSefaz, urlSefaz), that host is the one that must answer
			java.net.URL u = new java.net.URL( System.getProperty( "erp.urlSefaz", Aplicativo.urlSefaz == null ? "" : Aplicativo.urlSefaz ).trim().replaceFirst( "^$", "http://www.google.com" ) );
			// The system property erp.urlSefaz overrides Aplicativo.urlSefaz, and an empty value
			// is replaced by the search site. Only a TCP connection is tried, with a 3-second
			// timeout, on the URL's port or its scheme's default. A malformed URL is also an
			// IOException and gives false.
			s.connect( new InetSocketAddress( u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort() ), 3000 );
			return true;
		}
		catch ( IOException e ) {
			return false;
		}
	}

	// Dados da filial e do banco

	private static String campoFilial( Connection con, String sCampo ) {
		// The column name is placed into the SQL text, and the branch is Aplicativo.iCodFilial
		// itself; a missing row gives "".
		return ConsultaBD.str( con, "SELECT F." + sCampo + " FROM SGFILIAL F WHERE F.CODEMP=? AND F.CODFILIAL=?", Aplicativo.iCodEmp, Aplicativo.iCodFilial );
	}

	public static String getCNPJFilialSemForm( Connection con ) {
		return campoFilial( con, "CNPJFILIAL" ).replaceAll( "\\D", "" );
	}

	public static String getCNPJFilial( Connection con ) {
		// Fourteen digits fill "##.###.###/####-##"; a shorter value ends the mask early.
		return setMascara( getCNPJFilialSemForm( con ), "##.###.###/####-##" );
	}

	public static String getRazFilial( Connection con ) {
		return campoFilial( con, "RAZFILIAL" );
	}

	public static String getNomeFilial( Connection con ) {
		return campoFilial( con, "NOMEFILIAL" );
	}

	public static String getInscEstFilial( Connection con ) {
		return campoFilial( con, "INSCFILIAL" );
	}

	public static String getUFFilial( Connection con ) {
		return campoFilial( con, "SIGLAUF" );
	}

	public static String getCidadeFilial( Connection con ) {
		return campoFilial( con, "CIDFILIAL" );
	}

	public static String getCodMunicFilial( Connection con ) {
		return campoFilial( con, "CODMUNIC" );
	}

	private static String campoContab( Connection con, String sCampo ) {
		// Uses the accountant with the lowest CODCONTAB and removes non-digits from the value.
		return ConsultaBD.str( con, "SELECT FIRST 1 C." + sCampo + " FROM LFCONTABILISTA C WHERE C.CODEMP=? AND C.CODFILIAL=? ORDER BY C.CODCONTAB",
				Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "LFCONTABILISTA" ) ).replaceAll( "\\D", "" );
	}

	public static String getCNPJContabSemForm( Connection con ) {
		return campoContab( con, "CNPJCONTAB" );
	}

	public static String getCPFContabSemForm( Connection con ) {
		return campoContab( con, "CPFCONTAB" );
	}

	/** Dados da filial para os emissores; as colunas 15 e 16 são a UF (lidas por posição). */
	public static ResultSet getRsInfoEmp() {
		try {
			// The cursor is scrollable and held over commits so callers can move back and forth in
			// it. The LEFT JOINs keep the branch row when its state or country is missing, with
			// nulls in those columns. Returns null on error; otherwise the caller closes the
			// ResultSet.
			PreparedStatement ps = Aplicativo.con.prepareStatement( "SELECT F.CNPJFILIAL, F.RAZFILIAL, F.NOMEFILIAL, F.INSCFILIAL, F.ENDFILIAL, "
					+ "F.NUMFILIAL, F.COMPLFILIAL, F.BAIRFILIAL, F.CODMUNIC, F.CIDFILIAL, F.CEPFILIAL, F.FONEFILIAL, F.EMAILFILIAL, F.CRTFILIAL, "
					+ "F.SIGLAUF, U.SIGLAUF UFFILIAL, U.CODUF, P.CODBACENPAIS, P.NOMEPAIS, F.INSCMUNFILIAL, F.PERCSIMPLESFILIAL "
					+ "FROM SGFILIAL F LEFT JOIN SGUF U ON U.SIGLAUF=F.SIGLAUF AND U.CODPAIS=F.CODPAIS "
					+ "LEFT JOIN SGPAIS P ON P.CODPAIS=F.CODPAIS WHERE F.CODEMP=? AND F.CODFILIAL=?", ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			return ps.executeQuery();
		}
		catch ( SQLException err ) {
			mensagemErro( null, "Erro ao buscar os dados da empresa!\n" + err.getMessage(), true, Aplicativo.con, err );
			return null;
		}
	}

	/** Último código de orçamento da filial (o próximo é este mais um). */
	public static Integer getUltimoCod( Connection con ) {
		String s = ConsultaBD.str( con, "SELECT MAX(O.CODORC) FROM VDORCAMENTO O WHERE O.CODEMP=? AND O.CODFILIAL=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
		// With no orçamento the query yields "", which gives 0.
		return s.length() == 0 ? 0 : Integer.valueOf( s );
	}

	/** Marca o orçamento espelho como já enviado (ENVIOPALM='S'). */
	public static void setEnvioEsp( Connection con, int iCodOrc ) {
		ConsultaBD.atualiza( con, "UPDATE MOORCAMENTO SET ENVIOPALM='S' WHERE CODEMP=? AND CODFILIAL=? AND CODORC=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "MOORCAMENTO" ), iCodOrc );
	}

	public static int getUltDoctoSerie( Connection con, String sCodDocFisc, String sSerie ) {
		String s = ConsultaBD.str( con, "SELECT S.DOCSERIE FROM LFSERIE S WHERE S.CODEMP=? AND S.CODFILIAL=? AND S.CODDOCFISC=? AND S.SERIE=?",
				Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "LFSERIE" ), sCodDocFisc, sSerie );
		// With no series row the result is 0.
		return s.length() == 0 ? 0 : Integer.parseInt( s );
	}

	public static void gravaUltDoctoSerie( Connection con, String sCodDocFisc, String sSerie, int iDocSerie ) {
		// Written through ConsultaBD.atualiza, which commits when auto-commit is off.
		ConsultaBD.atualiza( con, "UPDATE LFSERIE SET DOCSERIE=? WHERE CODEMP=? AND CODFILIAL=? AND CODDOCFISC=? AND SERIE=?", iDocSerie, Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "LFSERIE" ), sCodDocFisc, sSerie );
	}

	public static String getDescCFOP( Connection con, String sCodNat ) {
		return ConsultaBD.str( con, "SELECT N.DESCNAT FROM LFNATOPER N WHERE N.CODEMP=? AND N.CODFILIAL=? AND N.CODNAT=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "LFNATOPER" ), sCodNat );
	}

	/** Indica se a UF cobra o Fundo de Combate à Pobreza (SGUF.FCPUF='S'). */
	public static boolean getFCPUF( Connection con, String sUF ) {
		// Only "S" counts as true; an unknown state gives false.
		return "S".equals( ConsultaBD.str( con, "SELECT U.FCPUF FROM SGUF U WHERE U.SIGLAUF=? AND U.CODPAIS=1", sUF ) );
	}

	/** Alíquota interna de ICMS da UF. */
	public static BigDecimal getPercICMSUF( Connection con, String sUF ) {
		// A state with no rate gives zero through paraBd.
		return paraBd( ConsultaBD.str( con, "SELECT U.PERCICMSUF FROM SGUF U WHERE U.SIGLAUF=? AND U.CODPAIS=1", sUF ) );
	}

	/** Preferência de não imprimir abertura/fechamento de caixa (gera PDF no lugar). */
	public static boolean omiteImpressaoAberturaFechamentoCaixa( Connection con ) {
		// Only "S" counts as true; a missing preference row gives false.
		return "S".equals( ConsultaBD.str( con, "SELECT P.OMITEIMPCAIXA FROM SGPREFERE1 P WHERE P.CODEMP=? AND P.CODFILIAL=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "SGPREFERE1" ) ) );
	}
}
