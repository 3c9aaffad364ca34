/*
 * A typed text field. The type set by setTipo chooses the alignment, the characters the document
 * filter admits and the maximum length. A mask code from setMascara turns letters and digits into
 * a fixed pattern. Typing is filtered as it happens, and on focus loss ajustaTexto rewrites the
 * text into its normal form. The getVlr and setVlr methods convert between that text and String,
 * Integer, BigDecimal, Double and Date values. The binding fields are plain state read by
 * ListaCampos and by the key handler: column name, owning list, external table for F2, and the
 * dialogs for F8 and Enter.
 */
package org.elsatia.componentes;

import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.IntSupplier;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** Campo de texto tipado (texto, data, hora, inteiro, decimal), com máscara e ligação a colunas. */
public class JTextFieldPad extends JTextField {

	private static final long serialVersionUID = 1L;

	public static final int TP_STRING = 0;

	public static final int TP_DATE = 1;

	public static final int TP_TIME = 2;

	public static final int TP_INTEGER = 4;

	public static final int TP_DOUBLE = 7;

	public static final int TP_DECIMAL = 8;

	private int tipo = TP_STRING;

	private int tam = 0;

	private int dec = 0;

	/**
	 * Only the codes handled by padraoMascara change behaviour; any other value behaves as no
	 * mask.
	 */
	private int mascara = 0;

	private boolean requerido = false;

	private boolean fk = false;

	private String nomeCampo = null;

	private String label = null;

	private ListaCampos lcCampos = null;

	private ListaCampos tabelaExterna = null;

	/**
	 * Held as Object and acted on only when it is a Window, both here for F8 and in buscaGenProd
	 * for Enter.
	 */
	private Object buscaAdic = null;

	private Object buscaGenProd = null;

	/** ListaCampos em que este campo foi ligado a uma coluna. */
	final List<ListaCampos> listas = new ArrayList<ListaCampos>();

	public JTextFieldPad( int tipo, int tam, int dec ) {
		super();
		// The type is set before the filter is installed. The filter reads getTamMax and aceita
		// through method references, so later type, size or mask changes take effect without
		// reinstalling it.
		setTipo( tipo, tam, dec );
		( (AbstractDocument) getDocument() ).setDocumentFilter( new Filtro( this::getTamMax, this::aceita ) );
		addFocusListener( new FocusAdapter() {
			public void focusLost( FocusEvent fevt ) {
				// Only editable, non-empty fields are normalized, so leaving an empty or read-only
				// field never rewrites it.
				if ( isEditable() && getText().length() > 0 ) {
					ajustaTexto( getText() );
				}
			}
		} );
		addKeyListener( new KeyAdapter() {
			public void keyPressed( KeyEvent kevt ) {
				// F2 needs a bound external table. F8 and Enter need their dialogs to be Windows,
				// and Enter also needs non-blank text.
				if ( kevt.getKeyCode() == KeyEvent.VK_F2 && tabelaExterna != null ) {
					mostraDLF2FK();
				}
				else if ( kevt.getKeyCode() == KeyEvent.VK_F8 && buscaAdic instanceof Window ) {
					( (Window) buscaAdic ).setVisible( true );
				}
				else if ( kevt.getKeyCode() == KeyEvent.VK_ENTER && buscaGenProd instanceof Window && getText().trim().length() > 0 ) {
					( (Window) buscaGenProd ).setVisible( true );
				}
			}
		} );
	}

	public void setTipo( int tipo, int tam, int dec ) {
		this.tipo = tipo;
		this.tam = tam;
		this.dec = dec;
		setHorizontalAlignment( ehNumero() ? SwingConstants.RIGHT : SwingConstants.LEFT );
	}

	int getTipo() {
		return tipo;
	}

	public void setDecimal( int dec ) {
		this.dec = dec;
		// Existing numeric text is rescaled through a BigDecimal round trip. For example, "1,5"
		// with dec 2 becomes "1,50"; an integer field keeps only the integer part.
		if ( ehNumero() && getText().length() > 0 ) {
			setVlrBigDecimal( getVlrBigDecimal() );
		}
	}

	private boolean ehNumero() {
		return tipo == TP_INTEGER || tipo == TP_DECIMAL || tipo == TP_DOUBLE;
	}

	private boolean ehDecimal() {
		return tipo == TP_DECIMAL || tipo == TP_DOUBLE;
	}

	private int getTamMax() {
		String m = padraoMascara( 0 );
		if ( m != null ) {
			// A mask allows one character more than its main pattern: code 111 gives 9+1 = 10,
			// which fits its longer "#####-####". The empty pattern of code 119 falls back to tam.
			return m.length() > 0 ? m.length() + 1 : tam;
		}
		switch ( tipo ) {
			case TP_DATE:
				return 10;
			case TP_TIME:
				return 8;
			case TP_INTEGER:
				return tam > 0 ? tam + 1 : 0;
			case TP_DECIMAL:
			case TP_DOUBLE:
				// Returns 0 (unlimited) when tam is 0. Otherwise integers get one extra character
				// for '-', and decimals get 2 plus tam/3 extra, which leaves room for '.'
				// characters that aceita admits. For example, tam 10 gives 10+2+3 = 15.
				return tam > 0 ? tam + 2 + tam / 3 : 0;
			default:
				return tam;
		}
	}

	/**
	 * Text fields, masked fields and unknown type codes accept every character; ajustaTexto later
	 * drops separators in masked text.
	 */
	private boolean aceita( int c ) {
		switch ( tipo ) {
			case TP_DATE:
				return Character.isDigit( c ) || c == '/';
			case TP_TIME:
				return Character.isDigit( c ) || c == ':';
			case TP_INTEGER:
				return Character.isDigit( c ) || c == '-';
			case TP_DECIMAL:
			case TP_DOUBLE:
				return Character.isDigit( c ) || c == ',' || c == '.' || c == '-';
			default:
				return true;
		}
	}

	public void setMascara( int mascara ) {
		this.mascara = mascara;
		// Reapplies normalization so text already in the field takes the new mask at once.
		if ( getText().length() > 0 ) {
			ajustaTexto( getText() );
		}
	}

	/** Padrão da máscara (# = dígito) para a quantidade de dígitos dada; 0 = padrão principal. */
	private String padraoMascara( int digitos ) {
		switch ( mascara ) {
			case 111:
				// Code 111 picks its pattern by digit count: exactly 9 digits get the longer
				// pattern, and any other count, including the 0 used as default, gets the shorter.
				return digitos == 9 ? "#####-####" : "####-####";
			case 112:
				return "##.###.###/####-##";
			case 113:
				return "#####-###";
			case 114:
				return "###.###.###-##";
			case 118:
				return "##/####";
			case 119:
				// An empty pattern marks the field as masked, so separators are stripped, but it
				// is never reformatted.
				return "";
			default:
				return null;
		}
	}

	/** Normaliza o texto digitado conforme o tipo e a máscara do campo. */
	private void ajustaTexto( String txt ) {
		String s = txt.trim();
		if ( padraoMascara( 0 ) != null ) {
			// Letters and digits are kept and every separator is dropped, so applying the mask
			// again to already masked text gives the same result.
			String dig = s.replaceAll( "[^0-9A-Za-z]", "" );
			String pad = padraoMascara( dig.length() );
			// The text is reformatted only when the digit count equals the number of '#'. For
			// example, "12345678" with "#####-###" gives "12345-678"; any other count leaves the
			// bare characters.
			if ( pad.length() > 0 && pad.replaceAll( "[^#]", "" ).length() == dig.length() ) {
				StringBuilder sb = new StringBuilder();
				int d = 0;
				for ( char c : pad.toCharArray() ) {
					sb.append( c == '#' ? dig.charAt( d++ ) : c );
				}
				s = sb.toString();
			}
			else {
				s = dig;
			}
		}
		else if ( tipo == TP_DATE ) {
			String dig = s.replaceAll( "[^0-9]", "" );
			// Only input without '/' is expanded. Eight digits ddMMyyyy become dd/MM/yyyy, and six
			// digits ddMMyy become dd/MM/20yy; any other input stays as typed and is only checked
			// when getVlrDate parses it.
			if ( s.indexOf( '/' ) < 0 && dig.length() == 8 ) {
				s = dig.substring( 0, 2 ) + "/" + dig.substring( 2, 4 ) + "/" + dig.substring( 4 );
			}
			else if ( s.indexOf( '/' ) < 0 && dig.length() == 6 ) {
				s = dig.substring( 0, 2 ) + "/" + dig.substring( 2, 4 ) + "/20" + dig.substring( 4 );
			}
		}
		else if ( tipo == TP_TIME ) {
			String dig = s.replaceAll( "[^0-9]", "" );
			// Four digits HHmm become HH:mm:00 and six digits HHmmss become HH:mm:ss. Text already
			// containing ':', or of another length, is left alone.
			if ( s.indexOf( ':' ) < 0 && ( dig.length() == 4 || dig.length() == 6 ) ) {
				s = dig.substring( 0, 2 ) + ":" + dig.substring( 2, 4 ) + ( dig.length() == 6 ? ":" + dig.substring( 4 ) : ":00" );
			}
		}
		else if ( ehDecimal() && s.length() > 0 ) {
			// Unparseable decimal text is cleared. For example, "1.234,5" with dec 2 parses to
			// 1234.5 and shows as "1234,50", because grouping dots are not restored.
			BigDecimal bd = paraBigDecimal( s );
			s = bd == null ? "" : formataDecimal( bd );
		}
		// Text that is already in normal form is not set again, so no document change events fire
		// for it.
		if ( !s.equals( getText() ) ) {
			setText( s );
		}
	}

	private String formataDecimal( BigDecimal bd ) {
		// A negative dec counts as 0. Rounding is half-up and the point becomes a comma, so 2.345
		// at dec 2 gives "2,35".
		return bd.setScale( Math.max( dec, 0 ), RoundingMode.HALF_UP ).toPlainString().replace( '.', ',' );
	}

	private static BigDecimal paraBigDecimal( String txt ) {
		String s = txt.trim();
		// When a comma is present, dots are treated as grouping and removed, and the comma becomes
		// the decimal point. Without a comma, a dot is the decimal point. So "1,5" and "1.5" both
		// give 1.5, but "1.234" gives 1.234, not 1234.
		if ( s.indexOf( ',' ) >= 0 ) {
			s = s.replace( ".", "" ).replace( ',', '.' );
		}
		try {
			// Blank or malformed text gives null instead of throwing.
			return s.length() == 0 ? null : new BigDecimal( s );
		}
		catch ( NumberFormatException e ) {
			return null;
		}
	}

	private static Date paraData( String txt, String formato ) {
		SimpleDateFormat sdf = new SimpleDateFormat( formato );
		// Strict parsing makes out-of-range parts, such as month 13 or minute 75, give null
		// instead of rolling over.
		sdf.setLenient( false );
		try {
			return txt.trim().length() == 0 ? null : sdf.parse( txt.trim() );
		}
		catch ( ParseException e ) {
			return null;
		}
	}

	public String getVlrString() {
		// Masked fields return only letters and digits. Decimals return the comma form at the
		// field's scale, or the trimmed raw text when it does not parse. Other typed fields are
		// trimmed, and plain text comes back with its spaces.
		if ( padraoMascara( 0 ) != null ) {
			return getText().replaceAll( "[^0-9A-Za-z]", "" );
		}
		if ( ehDecimal() && getText().trim().length() > 0 ) {
			BigDecimal bd = paraBigDecimal( getText() );
			return bd == null ? getText().trim() : formataDecimal( bd );
		}
		if ( tipo != TP_STRING ) {
			return getText().trim();
		}
		return getText();
	}

	public void setVlrString( String val ) {
		if ( val == null ) {
			setText( "" );
		}
		else if ( tipo == TP_DATE && val.matches( "\\d{4}-\\d{2}-\\d{2}.*" ) ) {
			// A database-style yyyy-MM-dd value, with anything after it such as a time part
			// ignored, is shown as dd/MM/yyyy.
			setText( val.substring( 8, 10 ) + "/" + val.substring( 5, 7 ) + "/" + val.substring( 0, 4 ) );
		}
		else {
			setText( val );
			// Typed and masked values pass through the same normalization as typed text, so a bare
			// digit string loaded into a masked field shows formatted.
			if ( tipo != TP_STRING || padraoMascara( 0 ) != null ) {
				ajustaTexto( val );
			}
		}
	}

	public Integer getVlrInteger() {
		try {
			String s = getText().trim();
			// Blank text reads as 0. Text that Integer.valueOf rejects, such as "1,9", falls back
			// to the BigDecimal parse truncated toward zero (1 here), and anything still
			// unparseable gives 0.
			return s.length() == 0 ? 0 : Integer.valueOf( s );
		}
		catch ( NumberFormatException e ) {
			BigDecimal bd = paraBigDecimal( getText() );
			return bd == null ? 0 : bd.intValue();
		}
	}

	public void setVlrInteger( Integer val ) {
		setText( val == null ? "" : val.toString() );
	}

	public BigDecimal getVlrBigDecimal() {
		BigDecimal bd = paraBigDecimal( getText() );
		// Empty or unparseable text reads as zero at the field's scale, never as null.
		return bd == null ? BigDecimal.ZERO.setScale( Math.max( dec, 0 ) ) : bd;
	}

	public void setVlrBigDecimal( BigDecimal val ) {
		if ( val == null ) {
			setText( "" );
		}
		else if ( tipo == TP_INTEGER ) {
			// Integer fields drop any fraction, so 2.9 shows as "2".
			setText( String.valueOf( val.intValue() ) );
		}
		else {
			setText( formataDecimal( val ) );
		}
	}

	public Double getVlrDouble() {
		return getVlrBigDecimal().doubleValue();
	}

	public void setVlrDouble( Double val ) {
		// BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 stays 0.1
		// before scaling.
		setVlrBigDecimal( val == null ? null : BigDecimal.valueOf( val ) );
	}

	public float floatValue() {
		return getVlrBigDecimal().floatValue();
	}

	public Date getVlrDate() {
		// Blank or invalid text gives null, including date text that ajustaTexto could not expand.
		return paraData( getText(), "dd/MM/yyyy" );
	}

	public void setVlrDate( Date val ) {
		// A time field shows only the time of day of the given Date.
		if ( tipo == TP_TIME ) {
			setVlrTime( val );
		}
		else {
			setText( val == null ? "" : new SimpleDateFormat( "dd/MM/yyyy" ).format( val ) );
		}
	}

	Date getVlrHora() {
		Date d = paraData( getText(), "HH:mm:ss" );
		// Seconds are optional: HH:mm:ss is tried first, then HH:mm.
		return d != null ? d : paraData( getText(), "HH:mm" );
	}

	public void setVlrTime( Date val ) {
		setText( val == null ? "" : new SimpleDateFormat( "HH:mm:ss" ).format( val ) );
	}

	public void setAtivo( boolean b ) {
		setEditable( b );
	}

	public void setSoLeitura( boolean b ) {
		// The inverse of setAtivo; both only toggle editability.
		setEditable( !b );
	}

	public void setRequerido( boolean b ) {
		requerido = b;
	}

	public boolean isRequerido() {
		return requerido;
	}

	public void setFK( boolean b ) {
		fk = b;
	}

	public boolean isFK() {
		return fk;
	}

	public void setNomeCampo( String nome ) {
		nomeCampo = nome;
	}

	public String getNomeCampo() {
		return nomeCampo;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setListaCampos( ListaCampos lc ) {
		lcCampos = lc;
	}

	public ListaCampos getListaCampos() {
		return lcCampos;
	}

	public void setTabelaExterna( ListaCampos lc ) {
		tabelaExterna = lc;
	}

	public ListaCampos getTabelaExterna() {
		return tabelaExterna;
	}

	/** Abre a pesquisa (F2) da tabela externa e carrega o registro escolhido. */
	public void mostraDLF2FK() {
		if ( tabelaExterna != null ) {
			tabelaExterna.mostraDLF2( this );
		}
	}

	/** Diálogo de busca adicional, aberto com F8. */
	public void setBuscaAdic( Object dl ) {
		buscaAdic = dl;
	}

	public void setBuscaGenProd( Object dl ) {
		buscaGenProd = dl;
	}

	public Object getBuscaGenProd() {
		return buscaGenProd;
	}

	/** Limita o tamanho do texto e, se dado, os caracteres aceitos. */
	static class Filtro extends DocumentFilter {

		/**
		 * Read on every edit, so the limit follows the current type, size and mask; a value of 0
		 * or less means no limit.
		 */
		private final IntSupplier max;

		/**
		 * When null, every character passes.
		 */
		private final java.util.function.IntPredicate aceita;

		Filtro( IntSupplier max, java.util.function.IntPredicate aceita ) {
			this.max = max;
			this.aceita = aceita;
		}

		/**
		 * Rejected characters are removed first, then the rest is cut to the free space: the limit
		 * minus the document length once the replaced span is gone. For example, limit 10, length
		 * 8, replacing 2 characters with "12345" leaves 10-(8-2) = 4, so "1234" goes in. A
		 * document already over the limit takes nothing more.
		 */
		private String filtra( FilterBypass fb, int tamRemovido, String txt ) {
			if ( txt == null ) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for ( char c : txt.toCharArray() ) {
				if ( aceita == null || aceita.test( c ) ) {
					sb.append( c );
				}
			}
			int lim = max.getAsInt();
			if ( lim > 0 ) {
				int livre = lim - ( fb.getDocument().getLength() - tamRemovido );
				if ( sb.length() > livre ) {
					sb.setLength( Math.max( livre, 0 ) );
				}
			}
			return sb.toString();
		}

		public void insertString( FilterBypass fb, int ofs, String txt, AttributeSet a ) throws BadLocationException {
			// A plain insert removes nothing, hence 0.
			super.insertString( fb, ofs, filtra( fb, 0, txt ), a );
		}

		public void replace( FilterBypass fb, int ofs, int tam, String txt, AttributeSet a ) throws BadLocationException {
			super.replace( fb, ofs, tam, filtra( fb, tam, txt ), a );
		}
	}
}
