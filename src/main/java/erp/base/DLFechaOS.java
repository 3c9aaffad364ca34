/*
 * Closes a service order through four discount or surcharge pairs, each made of a percentage and a
 * value that recompute each other. The dialog also holds the cash and term amounts, lookups for
 * plan, charge type, bank, wallet and attendant, and two S/N options. The partial amount is
 * products plus labor. The product and service discounts are taken on their own part, and the OS
 * discount and surcharge on the partial minus those two. Leaving any pair field runs calc, which
 * also refreshes the total. setConexao binds and loads the lookups built by the constructor, and
 * getValores packs the final state into a fixed 24-slot array.
 */
package erp.base;

import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Fechamento da ordem de serviço: descontos (produtos, serviços e da OS) e acréscimo em % ou valor, valores à vista e
 * a prazo, plano de pagamento, cobrança, atendente, geração do contas a receber e impressão. getValores devolve
 * tudo nas posições que a OS lê.
 */
public class DLFechaOS extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private static final BigDecimal CEM = new BigDecimal( 100 );

	/**
	 * Decimal places for monetary values, read once at construction; percentages are always
	 * computed at 2 places.
	 */
	private final int iDec = Aplicativo.casasDecFin;

	/**
	 * Products plus labor, so base(0) subtracts the labor again to get products alone.
	 */
	private final BigDecimal bdVlrProdOS;

	private final BigDecimal bdVlrMaoObr;

	/** Pares {%, valor}: desconto de produtos, de serviços, da OS e acréscimo da OS. */
	private final JTextFieldPad[][] txtPares = new JTextFieldPad[ 4 ][ 2 ];

	/**
	 * Cash and term amounts for products, then for services, in the order getValores returns them
	 * at slots 15 to 18.
	 */
	private final JTextFieldPad[] txtPrazos = new JTextFieldPad[ 4 ];

	/**
	 * Read-only total, rewritten by every calc.
	 */
	private JTextFieldPad txtVlrLiq = decimal();

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodBanco = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

	private JTextFieldPad txtCodCartCob = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtCodAtend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * One lookup per code field, in the order of txtCods; created in the constructor and bound to
	 * the connection in setConexao.
	 */
	private final ListaCampos[] lcFK = new ListaCampos[ 5 ];

	private JCheckBoxPad cbGerarRec = new JCheckBoxPad( "Gerar contas a receber", "S", "N" );

	private JCheckBoxPad cbImprime = new JCheckBoxPad( "Imprimir a OS", "S", "N" );

	private JTextFieldPad decimal() {
		return new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );
	}

	public DLFechaOS( Component cOrig, Integer iCodOS, boolean bDescValor, BigDecimal bdVlrProdOS, BigDecimal bdPercDescOS, BigDecimal bdVlrDescOS,
			BigDecimal bdPercAdicOS, BigDecimal bdVlrAdicOS, Integer iCodPlanoPag, Integer iCodTipoCob, String sCodBanco, String sCodCartCob,
			String sGerarRec, BigDecimal bdVlrAVistaProd, BigDecimal bdVlrAPrazoProd, BigDecimal bdVlrAVistaServ, BigDecimal bdVlrAPrazoServ,
			BigDecimal bdPercDescProd, BigDecimal bdVlrDescProd, BigDecimal bdPercDescServ, BigDecimal bdVlrDescServ, BigDecimal bdVlrMaoObr,
			boolean bConsumidor ) {
		super( cOrig );
		// Null amounts count as zero; labor is stored first because the partial on the next line
		// adds it.
		this.bdVlrMaoObr = nz( bdVlrMaoObr );
		// parcial: produtos mais serviços (mão de obra)
		this.bdVlrProdOS = nz( bdVlrProdOS ).add( this.bdVlrMaoObr );
		setTitulo( "Fechamento da OS " + iCodOS );
		setAtribos( 560, 400 );
		String[] sRotPares = { "Desc.produtos", "Desc.serviços", "Desc.OS", "Acréscimo OS" };
		BigDecimal[][] bdPares = { { bdPercDescProd, bdVlrDescProd }, { bdPercDescServ, bdVlrDescServ }, { bdPercDescOS, bdVlrDescOS }, { bdPercAdicOS, bdVlrAdicOS } };
		JTextFieldPad txtVlrProd = decimal(), txtVlrMaoObr = decimal();
		txtVlrProd.setVlrBigDecimal( this.bdVlrProdOS );
		txtVlrMaoObr.setVlrBigDecimal( this.bdVlrMaoObr );
		txtVlrProd.setAtivo( false );
		txtVlrMaoObr.setAtivo( false );
		txtVlrLiq.setAtivo( false );
		campo( "Vlr.parcial", txtVlrProd, 7, 5 );
		campo( "Vlr.mão de obra", txtVlrMaoObr, 140, 5 );
		campo( "Vlr.total", txtVlrLiq, 273, 5 );
		for ( int i = 0; i < 4; i++ ) {
			final int iPar = i;
			for ( int j = 0; j < 2; j++ ) {
				final boolean bPerc = j == 0;
				txtPares[ i ][ j ] = bPerc ? new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 ) : decimal();
				txtPares[ i ][ j ].setVlrBigDecimal( nz( bdPares[ i ][ j ] ) );
				txtPares[ i ][ j ].addFocusListener( new FocusAdapter() {
					public void focusLost( FocusEvent fevt ) {
						// j 0 is the percentage field, so leaving it recomputes the value, and
						// leaving the value field recomputes the percentage.
						calc( iPar, bPerc );
						// A change in the product or service pair changes the base of the OS
						// discount and the surcharge, so their percentages are recomputed from
						// their kept values.
						if ( iPar < 2 ) {
							calc( 2, false );
							calc( 3, false );
						}
					}
				} );
			}
			// Pair columns sit 133 pixels apart, with percentages on the row at y 45 and values on
			// the row at y 85.
			campo( "% " + sRotPares[ i ], txtPares[ i ][ 0 ], 7 + i * 133, 45 );
			campo( "Vlr." + sRotPares[ i ], txtPares[ i ][ 1 ], 7 + i * 133, 85 );
		}
		String[] sRotPrazos = { "À vista prod.", "A prazo prod.", "À vista serv.", "A prazo serv." };
		BigDecimal[] bdPrazos = { bdVlrAVistaProd, bdVlrAPrazoProd, bdVlrAVistaServ, bdVlrAPrazoServ };
		for ( int i = 0; i < 4; i++ ) {
			txtPrazos[ i ] = decimal();
			txtPrazos[ i ].setVlrBigDecimal( nz( bdPrazos[ i ] ) );
			campo( sRotPrazos[ i ], txtPrazos[ i ], 7 + i * 133, 125 );
		}
		JTextFieldPad[] txtCods = { txtCodPlanoPag, txtCodTipoCob, txtCodBanco, txtCodCartCob, txtCodAtend };
		String[][] sFK = { { "CodPlanoPag", "DescPlanoPag", "PLANOPAG", "FN", "Plano de pagamento" }, { "CodTipoCob", "DescTipoCob", "TIPOCOB", "FN", "Tipo de cobrança" },
				{ "CodBanco", "NomeBanco", "BANCO", "FN", "Banco" }, { "CodCartCob", "DescCartCob", "CARTCOB", "FN", "Carteira de cobrança" },
				{ "CodAtend", "NomeAtend", "ATENDENTE", "AT", "Atendente" } };
		for ( int i = 0; i < 5; i++ ) {
			JTextFieldFK txtDesc = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
			lcFK[ i ] = new ListaCampos( this );
			DLCopiaOS.liga( lcFK[ i ], txtCods[ i ], txtDesc, sFK[ i ][ 0 ], sFK[ i ][ 1 ], sFK[ i ][ 2 ], sFK[ i ][ 3 ] );
			campo( "Código", txtCods[ i ], 7, 165 + i * 30 );
			campo( sFK[ i ][ 4 ], txtDesc, 140, 165 + i * 30 );
		}
		// Only the plan, charge type, bank and wallet are preset; the attendant starts empty.
		txtCodPlanoPag.setVlrInteger( iCodPlanoPag );
		txtCodTipoCob.setVlrInteger( iCodTipoCob );
		txtCodBanco.setVlrString( sCodBanco );
		txtCodCartCob.setVlrString( sCodCartCob );
		adic( cbGerarRec, 400, 180, 150, 20 );
		adic( cbImprime, 400, 210, 150, 20 );
		// For a consumer the receivables option is forced to N and locked.
		cbGerarRec.setVlrString( bConsumidor ? "N" : sGerarRec );
		cbGerarRec.setEnabled( !bConsumidor );
		// Pairs 0 and 1 run first because base(2) and base(3) read their values. A pair with a
		// positive percentage derives its value; otherwise its percentage is derived from the
		// stored value. The OS discount goes by value whenever bDescValor is set.
		calc( 0, nz( bdPercDescProd ).signum() > 0 );
		calc( 1, nz( bdPercDescServ ).signum() > 0 );
		calc( 2, !bDescValor && nz( bdPercDescOS ).signum() > 0 );
		calc( 3, nz( bdPercAdicOS ).signum() > 0 );
	}

	private static BigDecimal nz( BigDecimal bd ) {
		return bd == null ? BigDecimal.ZERO : bd;
	}

	/** Campo com o rótulo acima dele; cada coluna tem 130 pixels, as descrições das pesquisas 250. */
	private void campo( String sRotulo, JTextFieldPad txt, int iX, int iY ) {
		// Lookup description fields get 250 pixels and all others 125; the label above takes the
		// same width.
		int iLarg = txt instanceof JTextFieldFK ? 250 : 125;
		adic( new JLabelPad( sRotulo ), iX, iY, iLarg, 15 );
		adic( txt, iX, iY + 15, iLarg, 20 );
	}

	private BigDecimal vlr( int i ) {
		return txtPares[ i ][ 1 ].getVlrBigDecimal();
	}

	/** Base de cálculo do par: produtos, serviços (mão de obra) ou, para a OS, o parcial menos os dois descontos. */
	private BigDecimal base( int i ) {
		// With products 100, labor 50 and product and service discounts of 10 and 5, the bases are
		// 100, 50, and 135 for both the OS discount and the surcharge.
		return i == 0 ? bdVlrProdOS.subtract( bdVlrMaoObr ) : i == 1 ? bdVlrMaoObr : bdVlrProdOS.subtract( vlr( 0 ) ).subtract( vlr( 1 ) );
	}

	/** Refaz o valor do par pelo % (bPeloPerc) ou o % pelo valor, e o total. */
	private void calc( int i, boolean bPeloPerc ) {
		BigDecimal bdBase = base( i );
		if ( bPeloPerc ) {
			// Value = base × percentage / 100, rounded half up to iDec places: 10% of 135 gives
			// 13.50 with two places.
			txtPares[ i ][ 1 ].setVlrBigDecimal( bdBase.multiply( txtPares[ i ][ 0 ].getVlrBigDecimal() ).divide( CEM, iDec, RoundingMode.HALF_UP ) );
		}
		else {
			// Percentage = value × 100 / base at two places: a value of 5 on labor of 50 gives
			// 10.00. A zero base yields 0 instead of dividing by zero.
			txtPares[ i ][ 0 ].setVlrBigDecimal( bdBase.signum() == 0 ? BigDecimal.ZERO : vlr( i ).multiply( CEM ).divide( bdBase, 2, RoundingMode.HALF_UP ) );
		}
		// Total = partial minus the three discounts plus the surcharge, refreshed whichever pair
		// changed.
		txtVlrLiq.setVlrBigDecimal( bdVlrProdOS.subtract( vlr( 0 ) ).subtract( vlr( 1 ) ).subtract( vlr( 2 ) ).add( vlr( 3 ) ) );
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		// Each lookup gets the connection and loads, so the descriptions of the preset codes
		// appear.
		for ( ListaCampos lc : lcFK ) {
			lc.setConexao( cn );
			lc.carregaDados();
		}
	}

	/**
	 * 0-3: % e valor do desconto e do acréscimo da OS; 4: plano de pagamento; 5: valor total; 6: imprimir ("S"/"N");
	 * 7: atendente; 8: tipo de cobrança; 9: banco; 10: carteira; 11: gerar receber ("S"/"N"); 12-14: sem uso;
	 * 15-18: à vista e a prazo de produtos e serviços; 19-22: % e valor dos descontos de produtos e serviços;
	 * 23: mão de obra.
	 */
	public Object[] getValores() {
		Object[] oVals = new Object[ 24 ];
		oVals[ 0 ] = txtPares[ 2 ][ 0 ].getVlrBigDecimal();
		oVals[ 1 ] = vlr( 2 );
		oVals[ 2 ] = txtPares[ 3 ][ 0 ].getVlrBigDecimal();
		oVals[ 3 ] = vlr( 3 );
		oVals[ 4 ] = txtCodPlanoPag.getVlrInteger();
		oVals[ 5 ] = txtVlrLiq.getVlrBigDecimal();
		oVals[ 6 ] = cbImprime.getVlrString();
		oVals[ 7 ] = txtCodAtend.getVlrInteger();
		oVals[ 8 ] = txtCodTipoCob.getVlrInteger();
		// Bank and wallet codes come back trimmed; integer codes come back as the fields give
		// them.
		oVals[ 9 ] = txtCodBanco.getVlrString().trim();
		oVals[ 10 ] = txtCodCartCob.getVlrString().trim();
		oVals[ 11 ] = cbGerarRec.getVlrString();
		for ( int i = 0; i < 4; i++ ) {
			oVals[ 15 + i ] = txtPrazos[ i ].getVlrBigDecimal();
		}
		oVals[ 19 ] = txtPares[ 0 ][ 0 ].getVlrBigDecimal();
		oVals[ 20 ] = vlr( 0 );
		oVals[ 21 ] = txtPares[ 1 ][ 0 ].getVlrBigDecimal();
		oVals[ 22 ] = vlr( 1 );
		// Labor as received by the constructor (zero when null), not an edited value.
		oVals[ 23 ] = bdVlrMaoObr;
		return oVals;
	}
}
