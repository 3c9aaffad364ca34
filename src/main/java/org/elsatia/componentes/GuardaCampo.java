/*
 * Binds one screen component to a column of a ListaCampos and converts its value in both
 * directions. getTipoDado picks a data type from the component's class. getValor and setParam turn
 * what is on screen into typed JDBC parameters. leValor and setValor bring database values back,
 * and paraTabela formats them for table cells. For a JTextFieldPad, the constructor also pushes
 * the required flag, name, label and FK flag into the field, so that field's own state later
 * decides isRequerido.
 */
package org.elsatia.componentes;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

/** Liga um componente da tela a uma coluna de uma ListaCampos, com o papel da coluna na chave. */
public class GuardaCampo {

	/** Tipo de dado de um PainelImagem (bytes de um blob). */
	static final int TP_BYTES = 100;

	private final Component comp;

	private final String nomeCampo;

	private final String label;

	/**
	 * Holds one of the ListaCampos key constants; DB_PF counts as both primary and foreign key in
	 * ehPK and ehFK.
	 */
	private final byte tipoChave;

	private final JTextFieldPad descricao;

	private final boolean requerido;

	public GuardaCampo( Component comp, String nomeCampo, String label, byte tipoChave, boolean requerido ) {
		this( comp, nomeCampo, label, tipoChave, null, requerido );
	}

	public GuardaCampo( Component comp, String nomeCampo, String label, byte tipoChave, JTextFieldPad descricao, boolean requerido ) {
		this.comp = comp;
		// The name is trimmed and uppercased, so " codcli " becomes "CODCLI". The text field below
		// receives the parameter as given, not this normalized copy.
		this.nomeCampo = nomeCampo.trim().toUpperCase();
		this.label = label;
		this.tipoChave = tipoChave;
		this.descricao = descricao;
		this.requerido = requerido;
		if ( comp instanceof JTextFieldPad ) {
			JTextFieldPad txt = (JTextFieldPad) comp;
			// This only ever turns required on, so a field already marked required stays required
			// even when requerido is false.
			if ( requerido ) {
				txt.setRequerido( true );
			}
			// The name and label are filled in only when the field has none, so values set on the
			// field beforehand take precedence.
			if ( txt.getNomeCampo() == null ) {
				txt.setNomeCampo( nomeCampo );
			}
			if ( txt.getLabel() == null ) {
				txt.setLabel( label );
			}
			if ( tipoChave == ListaCampos.DB_FK || tipoChave == ListaCampos.DB_PF ) {
				txt.setFK( true );
			}
		}
	}

	public Component getComponente() {
		return comp;
	}

	public String getNomeCampo() {
		return nomeCampo;
	}

	public String getLabel() {
		return label;
	}

	public JTextFieldPad getDescricao() {
		return descricao;
	}

	public boolean ehPK() {
		return tipoChave == ListaCampos.DB_PK || tipoChave == ListaCampos.DB_PF;
	}

	public boolean ehFK() {
		return tipoChave == ListaCampos.DB_FK || tipoChave == ListaCampos.DB_PF;
	}

	public boolean isRequerido() {
		// For a JTextFieldPad the field's current flag decides, which can differ from the
		// constructor argument if it was changed later.
		return comp instanceof JTextFieldPad ? ( (JTextFieldPad) comp ).isRequerido() : requerido;
	}

	/** A tabela externa do campo, se ele é chave estrangeira de outra ListaCampos. */
	ListaCampos getTabelaExterna( ListaCampos dona ) {
		if ( comp instanceof JTextFieldPad ) {
			ListaCampos lc = ( (JTextFieldPad) comp ).getTabelaExterna();
			// A field that points back at the owning list is not treated as external, so null is
			// returned for it.
			return lc == dona ? null : lc;
		}
		return null;
	}

	/** Tipo do dado, conforme as constantes TP_ de JTextFieldPad; -1 se o componente não guarda valor. */
	int getTipoDado() {
		if ( comp instanceof JTextFieldPad ) {
			return ( (JTextFieldPad) comp ).getTipo();
		}
		if ( comp instanceof JComboBoxPad ) {
			// Only a TP_INTEGER combo maps to integer; every other combo type is handled as a
			// string.
			return ( (JComboBoxPad) comp ).getTipo() == JComboBoxPad.TP_INTEGER ? JTextFieldPad.TP_INTEGER : JTextFieldPad.TP_STRING;
		}
		if ( comp instanceof PainelImagem ) {
			return TP_BYTES;
		}
		// This is checked after the specific types, so those keep their own data types and only
		// other text components fall back to string.
		if ( comp instanceof JTextComponent || comp instanceof JCheckBoxPad || comp instanceof JRadioGroup ) {
			return JTextFieldPad.TP_STRING;
		}
		return -1;
	}

	public String getVlrString() {
		if ( comp instanceof JTextFieldPad ) {
			return ( (JTextFieldPad) comp ).getVlrString();
		}
		if ( comp instanceof JTextAreaPad ) {
			return ( (JTextAreaPad) comp ).getVlrString();
		}
		if ( comp instanceof JPasswordFieldPad ) {
			return ( (JPasswordFieldPad) comp ).getVlrString();
		}
		if ( comp instanceof JCheckBoxPad ) {
			return ( (JCheckBoxPad) comp ).getVlrString();
		}
		if ( comp instanceof JComboBoxPad ) {
			return ( (JComboBoxPad) comp ).getVlrString();
		}
		if ( comp instanceof JRadioGroup ) {
			return ( (JRadioGroup<?, ?>) comp ).getVlrString();
		}
		if ( comp instanceof JTextComponent ) {
			return ( (JTextComponent) comp ).getText();
		}
		// Components of any other kind yield an empty string, which vazio treats as empty.
		return "";
	}

	public Integer getVlrInteger() {
		if ( comp instanceof JTextFieldPad ) {
			return ( (JTextFieldPad) comp ).getVlrInteger();
		}
		try {
			// Components other than JTextFieldPad parse their string: a combo value " 12 " gives
			// 12, while "A" or "" gives 0.
			return Integer.valueOf( getVlrString().trim() );
		}
		catch ( NumberFormatException e ) {
			return 0;
		}
	}

	boolean vazio() {
		if ( comp instanceof PainelImagem ) {
			byte[] b = ( (PainelImagem) comp ).getVlrBytes();
			return b == null || b.length == 0;
		}
		// A value made only of whitespace counts as empty.
		return getVlrString().trim().length() == 0;
	}

	/** Valor tipado do componente, ou null se vazio. */
	Object getValor() {
		// An empty component becomes null, which setParam binds as SQL NULL.
		if ( vazio() ) {
			return null;
		}
		switch ( getTipoDado() ) {
			case JTextFieldPad.TP_INTEGER:
				return getVlrInteger();
			case JTextFieldPad.TP_DECIMAL:
			case JTextFieldPad.TP_DOUBLE:
				// Only a JTextFieldPad reports the decimal, date or time types in getTipoDado, so
				// these casts match the component.
				return ( (JTextFieldPad) comp ).getVlrBigDecimal();
			case JTextFieldPad.TP_DATE:
				Date d = ( (JTextFieldPad) comp ).getVlrDate();
				// The value is converted to java.sql.Date or java.sql.Time so that setObject sends
				// a date or time type rather than a plain java.util.Date.
				return d == null ? null : new java.sql.Date( d.getTime() );
			case JTextFieldPad.TP_TIME:
				Date h = ( (JTextFieldPad) comp ).getVlrHora();
				return h == null ? null : new java.sql.Time( h.getTime() );
			case TP_BYTES:
				return ( (PainelImagem) comp ).getVlrBytes();
			default:
				return getVlrString();
		}
	}

	/** Põe no componente um valor lido do banco (ou da chave de uma linha da tabela). */
	void setValor( Object val ) {
		if ( comp instanceof JTextFieldPad ) {
			JTextFieldPad txt = (JTextFieldPad) comp;
			if ( val instanceof Date ) {
				// A java.sql.Time, or any Date placed in a TP_TIME field, is set as a time; every
				// other Date is set as a date.
				if ( txt.getTipo() == JTextFieldPad.TP_TIME || val instanceof java.sql.Time ) {
					txt.setVlrTime( (Date) val );
				}
				else {
					txt.setVlrDate( (Date) val );
				}
			}
			else if ( val instanceof BigDecimal ) {
				txt.setVlrBigDecimal( (BigDecimal) val );
			}
			else {
				// Integers, strings and other objects go in through toString; null clears the
				// field.
				txt.setVlrString( val == null ? "" : val.toString() );
			}
			return;
		}
		if ( comp instanceof PainelImagem ) {
			( (PainelImagem) comp ).setVlrBytes( val instanceof byte[] ? (byte[]) val : null );
			return;
		}
		String s = val == null ? "" : val.toString();
		if ( comp instanceof JTextAreaPad ) {
			( (JTextAreaPad) comp ).setVlrString( s );
		}
		else if ( comp instanceof JPasswordFieldPad ) {
			( (JPasswordFieldPad) comp ).setVlrString( s );
		}
		else if ( comp instanceof JCheckBoxPad ) {
			( (JCheckBoxPad) comp ).setVlrString( s );
		}
		else if ( comp instanceof JComboBoxPad ) {
			( (JComboBoxPad) comp ).setVlrString( s );
		}
		else if ( comp instanceof JRadioGroup ) {
			( (JRadioGroup<?, ?>) comp ).setVlrString( s );
		}
		else if ( comp instanceof JTextComponent ) {
			( (JTextComponent) comp ).setText( s );
		}
	}

	void limpa() {
		// A checkbox is unchecked, a combo goes to its first item, and a radio group uses its own
		// limpa; every other component is cleared through setValor(null).
		if ( comp instanceof JCheckBoxPad ) {
			( (JCheckBoxPad) comp ).setSelected( false );
		}
		else if ( comp instanceof JComboBoxPad ) {
			( (JComboBoxPad) comp ).limpa();
		}
		else if ( comp instanceof JRadioGroup ) {
			( (JRadioGroup<?, ?>) comp ).limpa();
		}
		else {
			setValor( null );
		}
	}

	void setParam( PreparedStatement ps, int ind ) throws SQLException {
		setParam( ps, ind, getValor() );
	}

	static void setParam( PreparedStatement ps, int ind, Object val ) throws SQLException {
		if ( val == null ) {
			// Null is bound with VARCHAR as the type hint, whatever the column's real type.
			ps.setNull( ind, Types.VARCHAR );
		}
		else {
			ps.setObject( ind, val );
		}
	}

	/** Lê do ResultSet o valor da coluna no tipo do componente. */
	Object leValor( ResultSet rs, int ind ) throws SQLException {
		Object val;
		switch ( getTipoDado() ) {
			case JTextFieldPad.TP_INTEGER:
				// getInt returns 0 for SQL NULL, so it is the wasNull check below that turns that
				// 0 into null.
				val = rs.getInt( ind );
				break;
			case JTextFieldPad.TP_DECIMAL:
			case JTextFieldPad.TP_DOUBLE:
				val = rs.getBigDecimal( ind );
				break;
			case JTextFieldPad.TP_DATE:
				val = rs.getDate( ind );
				break;
			case JTextFieldPad.TP_TIME:
				val = rs.getTime( ind );
				break;
			case TP_BYTES:
				val = rs.getBytes( ind );
				break;
			default:
				val = rs.getString( ind );
		}
		// wasNull reports on the last column read, so it has to follow the single get above
		// directly.
		return rs.wasNull() ? null : val;
	}

	/** Valor para exibir numa célula de Tabela. */
	static Object paraTabela( Object val ) {
		if ( val instanceof byte[] ) {
			// Image bytes are not shown in table cells.
			return null;
		}
		// Time is tested before Date because java.sql.Time is a Date subclass; a time shows as
		// HH:mm:ss, and any other Date shows as dd/MM/yyyy.
		if ( val instanceof java.sql.Time ) {
			return new SimpleDateFormat( "HH:mm:ss" ).format( (Date) val );
		}
		if ( val instanceof Date ) {
			return new SimpleDateFormat( "dd/MM/yyyy" ).format( (Date) val );
		}
		return val;
	}

	/** Avisa quando o usuário muda o valor do componente (digitação, clique ou escolha). */
	void ligaAlteracao( Runnable alterou ) {
		if ( comp instanceof JTextComponent ) {
			comp.addKeyListener( new KeyAdapter() {
				public void keyTyped( KeyEvent kevt ) {
					char c = kevt.getKeyChar();
					// Only printable characters and backspace, typed into an editable component
					// without Ctrl, count as a change; arrow keys or Ctrl shortcuts do not.
					if ( ( (JTextComponent) comp ).isEditable() && !kevt.isControlDown() && c != KeyEvent.CHAR_UNDEFINED && ( c >= ' ' || c == '\b' ) ) {
						alterou.run();
					}
				}
			} );
		}
		else if ( comp instanceof JComboBoxPad ) {
			JComboBoxPad cb = (JComboBoxPad) comp;
			cb.addActionListener( e -> {
				// Changes made by the program through setItens, setVlrString or limpa set
				// bAjustando, so they are ignored here.
				if ( !cb.bAjustando ) {
					alterou.run();
				}
			} );
		}
		else if ( comp instanceof AbstractButton ) {
			( (AbstractButton) comp ).addActionListener( e -> alterou.run() );
		}
		else if ( comp instanceof JRadioGroup ) {
			( (JRadioGroup<?, ?>) comp ).addAlteracao( e -> alterou.run() );
		}
	}
}
