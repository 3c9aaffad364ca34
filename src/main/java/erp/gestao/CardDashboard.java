/*
 * A Swing card that shows a title above a large value, where callers set the value text and can
 * switch it to a loading message. The loading state swaps the value font for the smaller title
 * font, and that font stays in place until restauraFonteValor is called, so callers should restore
 * it when they show the real value.
 */
package erp.gestao;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CardDashboard extends JPanel {

	private static final long serialVersionUID = 1L;

	private JLabel lblTitulo = new JLabel();
	private JLabel lblValor  = new JLabel();

	private static final Font FONT_TITULO = new Font( "Arial", Font.BOLD, 13 );
	private static final Font FONT_VALOR  = new Font( "Arial", Font.BOLD, 24 );

	private static final Color COR_TITULO = Color.DARK_GRAY;

	/**
	 * The value starts as "..." until setValor is called; corValor colours only the value, while
	 * the title always uses COR_TITULO.
	 */
	public CardDashboard( String sTitulo, Color corFundo, Color corValor ) {
		super( new BorderLayout( 5, 5 ) );

		lblTitulo.setText( sTitulo );
		lblTitulo.setFont( FONT_TITULO );
		lblTitulo.setForeground( COR_TITULO );
		lblTitulo.setHorizontalAlignment( SwingConstants.CENTER );

		lblValor.setText( "..." );
		lblValor.setFont( FONT_VALOR );
		lblValor.setForeground( corValor );
		lblValor.setHorizontalAlignment( SwingConstants.CENTER );

		add( lblTitulo, BorderLayout.NORTH );
		add( lblValor, BorderLayout.CENTER );

		setBackground( corFundo );
		setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder( Color.LIGHT_GRAY, 1 ),
				BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
		setPreferredSize( new Dimension( 180, 100 ) );
	}

	public void setValor( String sValor ) {
		lblValor.setText( sValor );
	}

	/**
	 * Only the font and text change here, so the value keeps its colour while loading.
	 */
	public void setCarregando() {
		lblValor.setFont( FONT_TITULO );
		lblValor.setText( "Carregando..." );
	}

	public void restauraFonteValor() {
		lblValor.setFont( FONT_VALOR );
	}

}
