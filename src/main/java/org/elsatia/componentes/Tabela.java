/*
 * A JTable bound to its own DefaultTableModel, addressed by model row and column indexes. Which
 * columns can be edited comes from the editaveis set, which the model checks; per-cell colours
 * live in cores and are applied in prepareRenderer on each paint. Rows can be added with
 * adicLinha, which scrolls to the last row when autoRol is on. limpa empties rows and colours
 * together.
 */
package org.elsatia.componentes;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/** Grade de dados: colunas criadas com adicColuna e valores lidos e gravados por linha e coluna. */
public class Tabela extends JTable {

	private static final long serialVersionUID = 1L;

	private final Set<Integer> editaveis = new HashSet<Integer>();

	/**
	 * Keyed "row:modelColumn", holding {foreground, background}; colours stay tied to the row
	 * index, and only limpa removes them.
	 */
	private final Map<String, Color[]> cores = new HashMap<String, Color[]>();

	private boolean autoRol = false;

	private final DefaultTableModel modelo = new DefaultTableModel() {

		private static final long serialVersionUID = 1L;

		public boolean isCellEditable( int lin, int col ) {
			return editaveis.contains( col );
		}

		// The class comes from the first non-null value down the column, so a Boolean makes the
		// column render as a check box; an empty column gives Object.
		public Class<?> getColumnClass( int col ) {
			for ( int i = 0; i < getRowCount(); i++ ) {
				Object o = getValueAt( i, col );
				if ( o != null ) {
					return o.getClass();
				}
			}
			return Object.class;
		}
	};

	public Tabela() {
		super();
		setModel( modelo );
		setAutoResizeMode( AUTO_RESIZE_OFF );
		setSelectionMode( javax.swing.ListSelectionModel.SINGLE_SELECTION );
		getTableHeader().setReorderingAllowed( false );
	}

	/**
	 * addColumn rebuilds the table's columns from the model, which resets their widths, so the
	 * current widths are saved first and put back afterwards; the new column keeps the default
	 * width.
	 */
	public void adicColuna( String nome ) {
		int[] larg = new int[ getColumnCount() ];
		for ( int i = 0; i < larg.length; i++ ) {
			larg[ i ] = getColumnModel().getColumn( i ).getPreferredWidth();
		}
		modelo.addColumn( nome );
		for ( int i = 0; i < larg.length; i++ ) {
			setTamColuna( larg[ i ], i );
		}
	}

	public void setNomeColuna( int col, String nome ) {
		getColumnModel().getColumn( col ).setHeaderValue( nome );
		getTableHeader().repaint();
	}

	/**
	 * The minimum and maximum are reset first so a column hidden with maximum 0 can be widened
	 * again; an index out of range is ignored.
	 */
	public void setTamColuna( int larg, int col ) {
		if ( col >= 0 && col < getColumnCount() ) {
			TableColumn tc = getColumnModel().getColumn( col );
			tc.setMinWidth( 0 );
			tc.setMaxWidth( Integer.MAX_VALUE );
			tc.setPreferredWidth( larg );
			tc.setWidth( larg );
		}
	}

	/**
	 * Hidden only by width: the value stays in the model and getValor still reads it.
	 */
	public void setColunaInvisivel( int col ) {
		if ( col >= 0 && col < getColumnCount() ) {
			TableColumn tc = getColumnModel().getColumn( col );
			tc.setMinWidth( 0 );
			tc.setPreferredWidth( 0 );
			tc.setMaxWidth( 0 );
		}
	}

	public void setColunaEditavel( int col, boolean b ) {
		if ( b ) {
			editaveis.add( col );
		}
		else {
			editaveis.remove( col );
		}
	}

	public void setColColor( int lin, int col, Color frente, Color fundo ) {
		cores.put( lin + ":" + col, new Color[] { frente, fundo } );
		repaint();
	}

	/**
	 * Selected rows keep the selection colours. Unselected cells with no entry are set back to the
	 * table colours, because the renderer component is shared and would otherwise keep the last
	 * coloured cell's colours.
	 */
	public Component prepareRenderer( TableCellRenderer r, int lin, int col ) {
		Component c = super.prepareRenderer( r, lin, col );
		Color[] cor = cores.get( lin + ":" + convertColumnIndexToModel( col ) );
		if ( cor != null && !isRowSelected( lin ) ) {
			c.setForeground( cor[ 0 ] );
			c.setBackground( cor[ 1 ] );
		}
		else if ( !isRowSelected( lin ) ) {
			c.setForeground( getForeground() );
			c.setBackground( getBackground() );
		}
		return c;
	}

	public void setAutoRol( boolean b ) {
		autoRol = b;
	}

	private void rola() {
		if ( autoRol && getRowCount() > 0 ) {
			scrollRectToVisible( getCellRect( getRowCount() - 1, 0, true ) );
		}
	}

	public void adicLinha() {
		// A blank row has one null cell for each column.
		modelo.addRow( new Object[ getNumColunas() ] );
		rola();
	}

	public void adicLinha( Object[] linha ) {
		modelo.addRow( linha );
		rola();
	}

	public void adicLinha( Vector<Object> linha ) {
		modelo.addRow( linha );
		rola();
	}

	/**
	 * An index out of range, such as -1, is ignored.
	 */
	public void tiraLinha( int lin ) {
		if ( lin >= 0 && lin < getNumLinhas() ) {
			modelo.removeRow( lin );
		}
	}

	public void delLinha( int lin ) {
		tiraLinha( lin );
	}

	public void limpa() {
		// The open editor is cancelled before the rows go, so no pending edit is left on a row
		// that no longer exists.
		if ( isEditing() ) {
			getCellEditor().cancelCellEditing();
		}
		modelo.setRowCount( 0 );
		cores.clear();
	}

	public int getNumLinhas() {
		return modelo.getRowCount();
	}

	public int getNumColunas() {
		return modelo.getColumnCount();
	}

	public Object getValor( int lin, int col ) {
		return modelo.getValueAt( lin, col );
	}

	public void setValor( Object val, int lin, int col ) {
		modelo.setValueAt( val, lin, col );
	}

	public int getLinhaSel() {
		return getSelectedRow();
	}

	/**
	 * Any index out of range, for example -1, clears the selection instead.
	 */
	public void setLinhaSel( int lin ) {
		if ( lin >= 0 && lin < getRowCount() ) {
			setRowSelectionInterval( lin, lin );
			scrollRectToVisible( getCellRect( lin, 0, true ) );
		}
		else {
			clearSelection();
		}
	}

	/** Primeira linha cujo valor na coluna começa pelo texto dado (sem distinguir maiúsculas), ou -1. */
	public int pesqLinha( int col, String texto ) {
		// A null text becomes "", which every non-null value starts with, so the first non-null
		// row is returned; "ab" matches "Abc".
		String t = texto == null ? "" : texto.trim().toUpperCase();
		for ( int i = 0; i < getNumLinhas(); i++ ) {
			Object o = getValor( i, col );
			if ( o != null && o.toString().trim().toUpperCase().startsWith( t ) ) {
				return i;
			}
		}
		return -1;
	}
}
