package org.elsatia.componentes;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Painel das telas: sem gerenciador de layout, posiciona com adic(comp, x, y, larg, alt). */
public class JPanelPad extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Tipo de painel comum (com gerenciador de layout). */
	public static final int TP_JPANEL = 0;

	private Component primFoco = null;

	public JPanelPad() {
		this( 0, 0 );
	}

	public JPanelPad( int larg, int alt ) {
		// With no layout, components keep the bounds given to adic.
		super( null );
		// With both sizes 0 or less, getPreferredSize computes the size from the children.
		if ( larg > 0 || alt > 0 ) {
			setPreferredSize( new Dimension( larg, alt ) );
		}
	}

	/**
	 * Any tipo gives a FlowLayout panel.
	 */
	public JPanelPad( int tipo ) {
		super( new FlowLayout() );
	}

	public JPanelPad( int tipo, LayoutManager layout ) {
		super( layout );
	}

	public JPanelPad( LayoutManager layout ) {
		super( layout );
	}

	public void adic( Component comp, int x, int y, int larg, int alt ) {
		comp.setBounds( x, y, larg, alt );
		add( comp );
	}

	/** Como adic, com um rótulo à esquerda do componente (ou, sem espaço, no título da borda). */
	public void adic( Component comp, int x, int y, int larg, int alt, String rotulo ) {
		JLabelPad lb = new JLabelPad( rotulo );
		int lLab = lb.getPreferredSize().width;
		// The label goes 2 px left of the component; e.g. a label 40 wide with x 100 sits at x 58.
		if ( x > lLab ) {
			adic( lb, x - lLab - 2, y, lLab, alt );
		}
		else if ( comp instanceof JComponent ) {
			( (JComponent) comp ).setBorder( BorderFactory.createTitledBorder( rotulo ) );
		}
		adic( comp, x, y, larg, alt );
	}

	/** Sem layout e sem tamanho dado, o tamanho preferido cobre os componentes posicionados. */
	public Dimension getPreferredSize() {
		if ( getLayout() != null || isPreferredSizeSet() ) {
			return super.getPreferredSize();
		}
		int larg = 0, alt = 0;
		for ( Component c : getComponents() ) {
			larg = Math.max( larg, c.getX() + c.getWidth() );
			alt = Math.max( alt, c.getY() + c.getHeight() );
		}
		// Adds a 5 px margin past the rightmost and lowest child.
		return new Dimension( larg + 5, alt + 5 );
	}

	public void setFirstFocus( Component comp ) {
		primFoco = comp;
	}

	public void addNotify() {
		super.addNotify();
		if ( primFoco != null ) {
			// Deferred so the request runs after the panel and its window have finished being set
			// up.
			SwingUtilities.invokeLater( () -> primFoco.requestFocusInWindow() );
		}
	}

	public void tiraBorda() {
		setBorder( null );
	}
}
