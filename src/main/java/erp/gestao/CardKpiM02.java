/*
 * A Swing KPI card with a title, a main value and a bottom line showing the percent change between
 * a current and a previous BigDecimal. setValor and setVariacao are independent, so callers feed
 * the displayed value and the two comparison amounts separately. setCarregando blanks the
 * variation line and shrinks the value font, which stays small until restauraFonteValor is called.
 */
package erp.gestao;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Card KPI (M02): titulo, valor principal e uma linha de
 * variacao vs periodo anterior, com seta + percentual colorido
 * (alta em relacao ao periodo anterior = verde, queda = vermelho).
 */
public class CardKpiM02 extends JPanel {

	private static final long serialVersionUID = 1L;

	private JLabel lblTitulo   = new JLabel();
	private JLabel lblValor    = new JLabel();
	private JLabel lblVariacao = new JLabel();

	private static final Font FONT_TITULO   = new Font( "Arial", Font.BOLD, 13 );
	private static final Font FONT_VALOR    = new Font( "Arial", Font.BOLD, 24 );
	private static final Font FONT_VARIACAO = new Font( "Arial", Font.PLAIN, 12 );

	private static final Color COR_TITULO   = Color.DARK_GRAY;
	private static final Color COR_ALTA     = new Color( 0, 128, 0 );      // verde
	private static final Color COR_QUEDA    = new Color( 178, 34, 34 );    // vermelho
	private static final Color COR_ESTAVEL  = Color.GRAY;

	/**
	 * Suffix appended to every non-blank variation text, including the "novo" case; the
	 * three-argument constructor supplies "vs período anterior".
	 */
	private String sRotuloComparacao;

	public CardKpiM02( String sTitulo, Color corFundo, Color corValor ) {

		this( sTitulo, corFundo, corValor, "vs período anterior" );

	}

	public CardKpiM02( String sTitulo, Color corFundo, Color corValor, String sRotuloComparacao ) {

		super( new BorderLayout( 3, 3 ) );

		this.sRotuloComparacao = sRotuloComparacao;

		lblTitulo.setText( sTitulo );
		lblTitulo.setFont( FONT_TITULO );
		lblTitulo.setForeground( COR_TITULO );
		lblTitulo.setHorizontalAlignment( SwingConstants.CENTER );

		lblValor.setText( "..." );
		lblValor.setFont( FONT_VALOR );
		lblValor.setForeground( corValor );
		lblValor.setHorizontalAlignment( SwingConstants.CENTER );

		// A single space rather than an empty string gives the south label one text line of
		// height, so the card keeps its layout before any variation is set.
		lblVariacao.setText( " " );
		lblVariacao.setFont( FONT_VARIACAO );
		lblVariacao.setForeground( COR_ESTAVEL );
		lblVariacao.setHorizontalAlignment( SwingConstants.CENTER );

		add( lblTitulo, BorderLayout.NORTH );
		add( lblValor, BorderLayout.CENTER );
		add( lblVariacao, BorderLayout.SOUTH );

		setBackground( corFundo );
		setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder( Color.LIGHT_GRAY, 1 ),
				BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) ) );
		setPreferredSize( new Dimension( 180, 105 ) );

	}

	public void setValor( String sValor ) {

		lblValor.setText( sValor );

	}

	/**
	 * Calcula e exibe a variacao percentual do valor atual contra o anterior.
	 */
	public void setVariacao( BigDecimal bAtual, BigDecimal bAnterior ) {

		// A missing amount on either side counts as zero.
		if ( bAtual == null ) bAtual = BigDecimal.ZERO;
		if ( bAnterior == null ) bAnterior = BigDecimal.ZERO;

		// With a previous value of zero no percentage can be computed: both zero leaves the line
		// blank, and any non-zero current value, even a negative one, is shown as "novo" in green.
		if ( bAnterior.compareTo( BigDecimal.ZERO ) == 0 ) {

			if ( bAtual.compareTo( BigDecimal.ZERO ) == 0 ) {

				lblVariacao.setText( " " );
				lblVariacao.setForeground( COR_ESTAVEL );

			}
			else {

				lblVariacao.setText( "novo, " + sRotuloComparacao );
				lblVariacao.setForeground( COR_ALTA );

			}

			return;

		}

		// Dividing by the absolute previous value keeps the sign tied to the direction of change,
		// even when the previous value is negative. For example, current 150 and previous 120 give
		// 30/120 = 0.2500, times 100 = 25.0000; current -50 and previous -100 give 50/100 =
		// 0.5000, which is +50.
		BigDecimal bVariacao = bAtual.subtract( bAnterior )
				.divide( bAnterior.abs(), 4, RoundingMode.HALF_UP )
				.multiply( new BigDecimal( 100 ) );

		String sSeta;
		Color corSeta;

		// The sign is tested after rounding to four decimals, so a change too small to survive
		// that rounding shows as "=". For example, 100001 against 100000 gives 0.00001, which
		// rounds to 0.0000.
		if ( bVariacao.compareTo( BigDecimal.ZERO ) > 0 ) {

			sSeta = "\u25B2";
			corSeta = COR_ALTA;

		}
		else if ( bVariacao.compareTo( BigDecimal.ZERO ) < 0 ) {

			sSeta = "\u25BC";
			corSeta = COR_QUEDA;

		}
		else {

			sSeta = "=";
			corSeta = COR_ESTAVEL;

		}

		// The arrow carries the sign, so only the magnitude is printed, rounded to one decimal.
		// For example, current 120 and previous 150 give -20.0000, shown as "▼ 20.0% vs período
		// anterior".
		lblVariacao.setText( sSeta + " " + bVariacao.abs().setScale( 1, RoundingMode.HALF_UP ) + "% " + sRotuloComparacao );
		lblVariacao.setForeground( corSeta );

	}

	/**
	 * The variation colour is left as it was; the next setVariacao call sets it again.
	 */
	public void setCarregando() {

		lblValor.setFont( FONT_TITULO );
		lblValor.setText( "Carregando..." );
		lblVariacao.setText( " " );

	}

	public void restauraFonteValor() {

		lblValor.setFont( FONT_VALOR );

	}

}
