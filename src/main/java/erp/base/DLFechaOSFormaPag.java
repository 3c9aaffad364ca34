/*
 * Closes a service order by payment method. It edits the product and service discounts as
 * percentage/value pairs, picks the payment plan and the NFC-e CPF/CNPJ, and keeps the order's
 * payment lines in VDORDSERVFORMPAG. Pressing Lançar or Excluir writes a line at once through
 * FuncoesOrdServicos. After each change the table and the launched total are reloaded from the
 * database. setConexao loads the plan description, the CPF/CNPJ and the existing lines, and
 * callers read the chosen values through the getters after ok.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Fechamento da OS com formas de pagamento: plano, descontos de produtos e serviços, CPF/CNPJ da NFC-e e as formas
 * de pagamento da OS (VDORDSERVFORMPAG), gravadas à medida que são lançadas ou excluídas.
 */
public class DLFechaOSFormaPag extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private static final BigDecimal CEM = new BigDecimal( 100 );

	/**
	 * Order code, 0 when null is passed; used in every query and write.
	 */
	private final int iCodOS;

	private final Integer iCodCli;

	/**
	 * Read only by isPagamentoSomenteTef.
	 */
	private final boolean bUsaTef;

	/**
	 * Base for the product discount percentage, taken as passed; bdVlrServ below is the base for
	 * services.
	 */
	private final BigDecimal bdVlrProd;

	private final BigDecimal bdVlrServ;

	/** Total da OS sem os descontos de produtos e serviços. */
	private final BigDecimal bdVlrSemDesc;

	/** Pares {%, valor} dos descontos de produtos e de serviços. */
	private final JTextFieldPad[][] txtDesc = new JTextFieldPad[ 2 ][ 2 ];

	/**
	 * Read-only: bdVlrSemDesc minus both discount values.
	 */
	private JTextFieldPad txtVlrLiq = decimal();

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCpfCnpj = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );

	private JTextFieldPad txtCodFormaPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtVlrFormaPag = decimal();

	/**
	 * Read-only; filled from FuncoesOrdServicos.getTotalMeiosPagOS on each reload, not summed from
	 * the table rows.
	 */
	private JTextFieldPad txtTotPago = decimal();

	private ListaCampos lcPlanoPag = new ListaCampos( this );

	private ListaCampos lcFormaPag = new ListaCampos( this );

	private JButton btAdic = new JButton( "Lançar" );

	private JButton btExc = new JButton( "Excluir" );

	private Tabela tabPag = new Tabela();

	private static JTextFieldPad decimal() {
		return new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );
	}

	private static BigDecimal nz( BigDecimal bd ) {
		return bd == null ? BigDecimal.ZERO : bd;
	}

	public DLFechaOSFormaPag( Component cOrig, Integer iCodOS, BigDecimal bdVlrLiqOS, Integer iCodCli, boolean bUsaTef, Integer iCodPlanoPag,
			BigDecimal bdVlrProdOS, BigDecimal bdVlrMaoObr, BigDecimal bdPercDescProd, BigDecimal bdVlrDescProd, BigDecimal bdPercDescServ,
			BigDecimal bdVlrDescServ ) {
		super( cOrig );
		this.iCodOS = iCodOS == null ? 0 : iCodOS;
		this.iCodCli = iCodCli;
		this.bUsaTef = bUsaTef;
		this.bdVlrServ = nz( bdVlrMaoObr );
		this.bdVlrProd = nz( bdVlrProdOS );
		// Adds the incoming discounts back to the order total so calc can subtract the edited
		// ones. With a total of 90 and discounts of 6 and 4 the base is 100; raising the product
		// discount to 10 then shows 86.
		this.bdVlrSemDesc = nz( bdVlrLiqOS ).add( nz( bdVlrDescProd ) ).add( nz( bdVlrDescServ ) );
		setTitulo( "Fechamento da OS " + this.iCodOS );
		setAtribos( 560, 470 );
		String[] sRot = { "% desc.prod.", "Vlr.desc.prod.", "% desc.serv.", "Vlr.desc.serv." };
		BigDecimal[] bdIni = { bdPercDescProd, bdVlrDescProd, bdPercDescServ, bdVlrDescServ };
		for ( int i = 0; i < 4; i++ ) {
			// The four fields run % prod, value prod, % serv, value serv: i / 2 picks the pair and
			// i % 2 the column, so i 3 is the service value.
			final int iPar = i / 2;
			final boolean bPerc = i % 2 == 0;
			JTextFieldPad txt = bPerc ? new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 ) : decimal();
			txt.setVlrBigDecimal( nz( bdIni[ i ] ) );
			txt.addFocusListener( new FocusAdapter() {
				public void focusLost( FocusEvent fevt ) {
					// Only the edited pair is recomputed; the other pair keeps its values.
					calc( iPar, bPerc );
				}
			} );
			txtDesc[ iPar ][ i % 2 ] = txt;
			campo( sRot[ i ], txt, 7 + i * 133, 5, 125 );
		}
		txtVlrLiq.setAtivo( false );
		txtTotPago.setAtivo( false );
		campo( "Vlr.total", txtVlrLiq, 7, 45, 125 );
		campo( "Total lançado", txtTotPago, 140, 45, 125 );
		campo( "CPF/CNPJ (NFC-e)", txtCpfCnpj, 273, 45, 125 );
		JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
		JTextFieldFK txtDescFormaPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
		DLCopiaOS.liga( lcPlanoPag, txtCodPlanoPag, txtDescPlanoPag, "CodPlanoPag", "DescPlanoPag", "PLANOPAG", "FN" );
		DLCopiaOS.liga( lcFormaPag, txtCodFormaPag, txtDescFormaPag, "CodFormaPag", "DescFormaPag", "FORMAPAG", "FN" );
		campo( "Cód.p.pag.", txtCodPlanoPag, 7, 85, 80 );
		campo( "Plano de pagamento", txtDescPlanoPag, 90, 85, 308 );
		campo( "Cód.f.pag.", txtCodFormaPag, 7, 125, 80 );
		campo( "Forma de pagamento", txtDescFormaPag, 90, 125, 175 );
		campo( "Valor", txtVlrFormaPag, 273, 125, 125 );
		adic( btAdic, 406, 140, 65, 20 );
		adic( btExc, 474, 140, 70, 20 );
		String[] sCols = { "Item", "Cód.f.pag.", "Forma de pagamento", "Valor", "Situação TEF" };
		for ( int i = 0; i < sCols.length; i++ ) {
			tabPag.adicColuna( sCols[ i ] );
			// The description column gets 200 pixels and the rest 80.
			tabPag.setTamColuna( i == 2 ? 200 : 80, i );
		}
		adic( new JScrollPane( tabPag ), 7, 170, 537, 200 );
		btAdic.addActionListener( this );
		btExc.addActionListener( this );
		txtCodPlanoPag.setVlrInteger( iCodPlanoPag );
		// Initial pass: a positive percentage derives the value, otherwise the percentage is
		// derived from the stored value.
		calc( 0, nz( bdPercDescProd ).signum() > 0 );
		calc( 1, nz( bdPercDescServ ).signum() > 0 );
		setPrimeiroFoco( txtCodFormaPag );
	}

	private void campo( String sRotulo, Component comp, int iX, int iY, int iLarg ) {
		adic( new JLabelPad( sRotulo ), iX, iY, iLarg, 15 );
		adic( comp, iX, iY + 15, iLarg, 20 );
	}

	/** Refaz o valor do desconto pelo % (bPeloPerc) ou o % pelo valor, e o total da OS. */
	private void calc( int i, boolean bPeloPerc ) {
		BigDecimal bdBase = i == 0 ? bdVlrProd : bdVlrServ;
		if ( bPeloPerc ) {
			// Rounded half up to Aplicativo.casasDecFin places: 10% of 250 gives 25.00 with two
			// places.
			txtDesc[ i ][ 1 ].setVlrBigDecimal( bdBase.multiply( txtDesc[ i ][ 0 ].getVlrBigDecimal() ).divide( CEM, Aplicativo.casasDecFin, RoundingMode.HALF_UP ) );
		}
		else {
			// Percentage at two places; a zero base gives 0 instead of dividing by zero.
			txtDesc[ i ][ 0 ].setVlrBigDecimal( bdBase.signum() == 0 ? BigDecimal.ZERO : txtDesc[ i ][ 1 ].getVlrBigDecimal().multiply( CEM ).divide( bdBase, 2, RoundingMode.HALF_UP ) );
		}
		txtVlrLiq.setVlrBigDecimal( bdVlrSemDesc.subtract( txtDesc[ 0 ][ 1 ].getVlrBigDecimal() ).subtract( txtDesc[ 1 ][ 1 ].getVlrBigDecimal() ) );
	}

	/** Com a conexão: descrição do plano, CPF/CNPJ da OS (ou do cliente) e as formas de pagamento já lançadas. */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcFormaPag.setConexao( cn );
		lcPlanoPag.carregaDados();
		try {
			// COALESCE takes the NFC-e document stored on the order first, then the customer's
			// CNPJ, then the CPF. The LEFT JOIN keeps the order row when no customer matches, as
			// when a null iCodCli is sent as 0.
			PreparedStatement ps = con.prepareStatement( "SELECT COALESCE(O.CPFCNPJNFCE, C.CNPJCLI, C.CPFCLI) FROM VDORDSERVICO O LEFT JOIN VDCLIENTE C "
					+ "ON C.CODEMP=O.CODEMP AND C.CODFILIAL=? AND C.CODCLI=? WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODOS=?" );
			ps.setInt( 1, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 2, iCodCli == null ? 0 : iCodCli );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 5, iCodOS );
			ResultSet rs = ps.executeQuery();
			// A missing order or an all-null result leaves the field empty.
			if ( rs.next() && rs.getString( 1 ) != null ) txtCpfCnpj.setVlrString( rs.getString( 1 ).trim() );
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o CPF/CNPJ da OS!\n" + err.getMessage(), true, con, err );
		}
		// Runs even when the CPF/CNPJ query failed, so the payment lines still load.
		carregaPag();
	}

	private void carregaPag() {
		// Cleared first so each reload mirrors the database. Rows follow the column order of
		// sCols, which actionPerformed and isPagamentoSomenteTef read by index.
		tabPag.limpa();
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT P.CODITFORMPAG, P.CODFORMAPAG, F.DESCFORMAPAG, P.VLRACUM, P.STATUSTRANS FROM VDORDSERVFORMPAG P "
					+ "LEFT JOIN FNFORMAPAG F ON F.CODEMP=P.CODEMPFP AND F.CODFILIAL=P.CODFILIALFP AND F.CODFORMAPAG=P.CODFORMAPAG "
					+ "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODOS=? ORDER BY P.CODITFORMPAG" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVFORMPAG" ) );
			ps.setInt( 3, iCodOS );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				tabPag.adicLinha( new Object[] { rs.getInt( 1 ), rs.getInt( 2 ), rs.getString( 3 ), rs.getBigDecimal( 4 ), rs.getString( 5 ) } );
			}
			rs.close();
			ps.close();
			txtTotPago.setVlrBigDecimal( FuncoesOrdServicos.getTotalMeiosPagOS( con, iCodOS ) );
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar as formas de pagamento da OS!\n" + err.getMessage(), true, con, err );
		}
	}

	public void actionPerformed( ActionEvent evt ) {
		try {
			if ( evt.getSource() == btAdic ) {
				// The method code and the value both have to be positive; otherwise nothing is
				// written.
				if ( txtCodFormaPag.getVlrInteger() <= 0 || txtVlrFormaPag.getVlrBigDecimal().signum() <= 0 ) {
					Funcoes.mensagemInforma( this, "Informe a forma de pagamento e o valor!" );
					return;
				}
				// Each launch takes a new item number from novoCodItFormPagOS, and the line is
				// written before the table reloads.
				FuncoesOrdServicos.lancaMeioPagOS( con, iCodOS, txtCodFormaPag.getVlrInteger(), FuncoesOrdServicos.novoCodItFormPagOS( con, iCodOS ),
						txtVlrFormaPag.getVlrBigDecimal() );
				// Clears only the value, so the same payment method stays selected for another
				// launch.
				txtVlrFormaPag.setVlrString( "" );
				carregaPag();
			}
			else if ( evt.getSource() == btExc && tabPag.getLinhaSel() >= 0 ) {
				int iLin = tabPag.getLinhaSel();
				// Columns 1 and 0 hold the method code and item number, boxed from getInt, so the
				// casts to Integer hold.
				FuncoesOrdServicos.excluiMeioPagOS( con, iCodOS, (Integer) tabPag.getValor( iLin, 1 ), (Integer) tabPag.getValor( iLin, 0 ) );
				carregaPag();
			}
			else {
				// Other sources, such as the base dialog's buttons, go to EEDialogo; their
				// exceptions also end in this error message.
				super.actionPerformed( evt );
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao gravar a forma de pagamento!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Com formas de pagamento lançadas, o total delas tem de ser o total da OS. */
	public void ok() {
		BigDecimal bdPago = txtTotPago.getVlrBigDecimal();
		// compareTo ignores scale, so 100.0 and 100.00 match. With no lines launched, the dialog
		// closes without this check.
		if ( tabPag.getNumLinhas() > 0 && bdPago.compareTo( txtVlrLiq.getVlrBigDecimal() ) != 0 ) {
			Funcoes.mensagemInforma( this, "O total lançado (" + Funcoes.bdToStr( bdPago ) + ") difere do total da OS (" + txtVlrLiq.getVlrString() + ")!" );
			return;
		}
		super.ok();
	}

	public Integer getCodPlanoPagEscolhido() {
		return txtCodPlanoPag.getVlrInteger();
	}

	public BigDecimal getPercDescProdEscolhido() {
		return txtDesc[ 0 ][ 0 ].getVlrBigDecimal();
	}

	public BigDecimal getVlrDescProdEscolhido() {
		return txtDesc[ 0 ][ 1 ].getVlrBigDecimal();
	}

	public BigDecimal getPercDescServEscolhido() {
		return txtDesc[ 1 ][ 0 ].getVlrBigDecimal();
	}

	public BigDecimal getVlrDescServEscolhido() {
		return txtDesc[ 1 ][ 1 ].getVlrBigDecimal();
	}

	/** Com TEF em uso: há formas lançadas e todas são transações TEF aprovadas (situação "0"). */
	public boolean isPagamentoSomenteTef() {
		boolean bRet = bUsaTef && tabPag.getNumLinhas() > 0;
		for ( int i = 0; bRet && i < tabPag.getNumLinhas(); i++ ) {
			// A null status becomes "null" and fails the test; the loop stops at the first line
			// that is not "0".
			bRet = "0".equals( String.valueOf( tabPag.getValor( i, 4 ) ).trim() );
		}
		return bRet;
	}

	public String getCpfCnpjEscolhido() {
		return txtCpfCnpj.getVlrString().trim();
	}
}
