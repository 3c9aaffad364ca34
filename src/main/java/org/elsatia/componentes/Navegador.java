/*
 * Swing button bar that forwards clicks to the ListaCampos linked through setListaCampos. Each
 * button is built by botao, added to the grid and wired to acao in the order of the botoes array,
 * except btCancItem, which gets no listener here and stays hidden until setCancelaItem shows it.
 * That array order is the numbering that setAtivo uses, and setNavigation relies on its first four
 * entries. Until a ListaCampos is linked, clicks do nothing.
 */
package org.elsatia.componentes;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Barra de botões de uma ListaCampos. Índices de setAtivo: 0 primeiro, 1 anterior, 2 próximo, 3 último,
 * 4 novo, 5 excluir, 6 editar, 7 salvar, 8 cancelar, 9 cancelar item (visível com setCancelaItem).
 */
public class Navegador extends JPanelPad {

	private static final long serialVersionUID = 1L;

	public final JButton btPrim = botao( "|<", "Primeiro" );

	public final JButton btAnt = botao( "<", "Anterior" );

	public final JButton btProx = botao( ">", "Próximo" );

	public final JButton btUlt = botao( ">|", "Último" );

	public final JButton btNovo = botao( "+", "Novo" );

	public final JButton btExcluir = botao( "-", "Excluir" );

	public final JButton btEditar = botao( "E", "Editar" );

	public final JButton btSalvar = botao( "S", "Salvar" );

	public final JButton btCancelar = botao( "X", "Cancelar" );

	public final JButton btCancItem = botao( "C", "Cancelar item" );

	/**
	 * The order must match the setAtivo indices. Fields initialise in declaration order, so every
	 * button already exists when this array is built.
	 */
	private final JButton[] botoes = { btPrim, btAnt, btProx, btUlt, btNovo, btExcluir, btEditar, btSalvar, btCancelar, btCancItem };

	ListaCampos lcCampos = null;

	/** bNavega liga os botões de navegação (primeiro, anterior, próximo, último). */
	public Navegador( boolean bNavega ) {
		super( TP_JPANEL, new GridLayout( 1, 0 ) );
		for ( JButton bt : botoes ) {
			add( bt );
			// acao has no branch for btCancItem, so it is left unwired here.
			if ( bt != btCancItem ) {
				bt.addActionListener( this::acao );
			}
		}
		btCancItem.setVisible( false );
		// Width 270 fits nine buttons; setCancelaItem widens it to 300 when the tenth is shown.
		setPreferredSize( new Dimension( 270, 25 ) );
		setNavigation( bNavega );
	}

	private static JButton botao( String texto, String dica ) {
		JButton bt = new JButton( texto );
		bt.setToolTipText( dica );
		bt.setMargin( new Insets( 0, 0, 0, 0 ) );
		// Not focusable, so clicking a button does not take keyboard focus from the component that
		// has it.
		bt.setFocusable( false );
		return bt;
	}

	private void acao( ActionEvent evt ) {
		// A click before setListaCampos is ignored rather than failing on a null list.
		if ( lcCampos == null ) {
			return;
		}
		Object src = evt.getSource();
		if ( src == btPrim ) {
			// The navega codes 0–3 follow the same order as the first four buttons: first,
			// previous, next, last.
			lcCampos.navega( 0 );
		}
		else if ( src == btAnt ) {
			lcCampos.navega( 1 );
		}
		else if ( src == btProx ) {
			lcCampos.navega( 2 );
		}
		else if ( src == btUlt ) {
			lcCampos.navega( 3 );
		}
		else if ( src == btNovo ) {
			lcCampos.insert( true );
		}
		else if ( src == btExcluir ) {
			// Deletes only when the user answers Yes; No or closing the dialog leaves the record
			// untouched.
			if ( JOptionPane.showConfirmDialog( this, "Deseja realmente excluir o registro?", "Confirmação", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
				lcCampos.delete();
			}
		}
		else if ( src == btEditar ) {
			lcCampos.edit();
		}
		else if ( src == btSalvar ) {
			lcCampos.post();
		}
		else if ( src == btCancelar ) {
			lcCampos.cancel( true );
		}
	}

	public void setListaCampos( ListaCampos lc ) {
		lcCampos = lc;
		// The link runs both ways, so the list can reach this bar through nav. A null lc throws
		// NullPointerException.
		lc.nav = this;
	}

	public ListaCampos getListaCampos() {
		return lcCampos;
	}

	public void setAtivo( int ind, boolean b ) {
		// An index outside 0–9, such as 10, is ignored silently.
		if ( ind >= 0 && ind < botoes.length ) {
			botoes[ ind ].setEnabled( b );
		}
	}

	public void setNavigation( boolean b ) {
		// Indices 0–3 are the four navigation buttons: first, previous, next and last.
		for ( int i = 0; i < 4; i++ ) {
			botoes[ i ].setEnabled( b );
		}
	}

	public void setExcluir( boolean b ) {
		btExcluir.setEnabled( b );
	}

	public void setCancelaItem( boolean b ) {
		btCancItem.setVisible( b );
		setPreferredSize( new Dimension( b ? 300 : 270, 25 ) );
	}
}
