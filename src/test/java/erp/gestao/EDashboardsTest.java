package erp.gestao;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.telas.Aplicativo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.text.NumberFormat;
import java.time.LocalDate;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each dashboard opened as from the menu on a company of its own (13): a card first shows zero with no rows,
 * then, after the rows are entered and the screen refreshed, the figure the rows give.
 */
public class EDashboardsTest {

	static final int EMP = 13;

	/**
	 * Each table that refers to another is listed before it (items before their headers, sales and
	 * purchases before their movement types and suppliers). Each delete thus meets no rows that
	 * still refer to the rows being removed.
	 */
	static final String[] TABELAS = { "VDVENDA", "EQTIPOMOV", "FNITRECEBER", "FNRECEBER", "FNITPAGAR", "FNPAGAR", "CPCOMPRA", "CPFORNECED",
			"VDPEDIDO", "VDORDSERVICO", "VDORCAMENTO", "FNADIANTFOR", "FNPLANEJAMENTO", "FNSUBLANCA" };

	static Connection con;

	/**
	 * All rows are dated today, so they fall in the month and day the cards show when opened.
	 */
	static final Date HOJE = Date.valueOf( LocalDate.now() );

	@BeforeAll
	static void prepara() throws Exception {
		con = inicia();
		vigia = Modo.FECHA;
		Aplicativo.iCodEmp = EMP;
	}

	@BeforeEach
	void limpa() throws Exception {
		for ( String t : TABELAS ) {
			sql( "DELETE FROM " + t + " WHERE CODEMP=?", EMP );
		}
		// A failure message then shows only this test's messages.
		mensagens.clear();
	}

	@AfterAll
	static void termina() throws Exception {
		Aplicativo.iCodEmp = 1;
		new EDashboardsTest().limpa();
	}

	/** Value shown by a card (the label in the centre of the card). */
	static String cartao( Object tela, String sCard ) throws Exception {
		Container card = campo( tela, sCard );
		// The cast fails if the centre of the card holds anything but a JLabel.
		return ( (JLabel) ( (BorderLayout) card.getLayout() ).getLayoutComponent( BorderLayout.CENTER ) ).getText();
	}

	/** Waits until the card shows a value other than sAntes and no load is running. */
	static String esperaValor( Object tela, String sCard, String sAntes ) throws Exception {
		// Polls for up to 60 s, every 100 ms. The empty edt call lets pending screen updates run
		// before the label is read. Callers pass the value shown before ("..." before the first
		// load), so an unchanged value is not taken as the new one.
		for ( long fim = System.currentTimeMillis() + 60000; System.currentTimeMillis() < fim; Thread.sleep( 100 ) ) {
			edt( () -> {} );
			String v = cartao( tela, sCard );
			if ( !v.equals( sAntes ) && !v.equals( "Carregando..." ) && !carregando( tela ) ) {
				return v;
			}
		}
		throw new AssertionError( "Cartão " + sCard + " não carregou; mensagens: " + mensagens );
	}

	/** A load is running: the screen's field carregando, or ocupados above zero. */
	static boolean carregando( Object tela ) throws Exception {
		// A screen has either a boolean carregando or an int ocupados. One with neither is taken
		// as not loading.
		try {
			return (Boolean) campo( tela, "carregando" );
		}
		catch ( NoSuchFieldException e ) {
			try {
				return (Integer) campo( tela, "ocupados" ) > 0;
			}
			catch ( NoSuchFieldException e2 ) {
				return false;
			}
		}
	}

	/**
	 * Formatted like the cards themselves, so the expected text follows DashUI.MOEDA's locale.
	 */
	static String moeda( String v ) {
		return DashUI.MOEDA.format( new BigDecimal( v ) );
	}

	/**
	 * Negative n gives a date in the past.
	 */
	static Date dias( int n ) {
		return Date.valueOf( LocalDate.now().plusDays( n ) );
	}

	static void tipoMov( int cod, String tipo ) throws Exception {
		exec( con, "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV) VALUES (?, 1, ?, ?, ?)", EMP, cod, "TIPO " + tipo, tipo );
	}

	static void venda( int cod, String status, String valor ) throws Exception {
		exec( con, "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, DOCVENDA, CODCLI, DTEMITVENDA, CODDOCFISC, STATUSNFE, "
				+ "VLRLIQVENDA, CODEMPTM, CODFILIALTM, CODTIPOMOV) VALUES (?, 1, 'V', ?, ?, 2, ?, '55', ?, ?, ?, 1, 1)", EMP, cod, cod, HOJE, status,
				new BigDecimal( valor ), EMP );
	}

	static void parcReceber( int cod, String status, Date venc, String apagar, String pago, Date dtPago ) throws Exception {
		exec( con, "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODCLI, DOCREC, DATAREC) VALUES (?, 1, ?, 2, ?, ?)", EMP, cod, cod, HOJE );
		// The installment value is apagar + pago, e.g. 0 + 80.00 = 80.00 for a received one.
		exec( con, "INSERT INTO FNITRECEBER (CODEMP, CODFILIAL, CODREC, NPARCITREC, STATUSITREC, DTITREC, DTVENCITREC, VLRPARCITREC, "
				+ "VLRAPAGITREC, VLRPAGOITREC, DTPAGOITREC) VALUES (?, 1, ?, 1, ?, ?, ?, ?, ?, ?, ?)", EMP, cod, status, HOJE, venc,
				new BigDecimal( apagar ).add( new BigDecimal( pago ) ), new BigDecimal( apagar ), new BigDecimal( pago ), dtPago );
	}

	static void parcPagar( int cod, String status, Date venc, String apagar ) throws Exception {
		exec( con, "INSERT INTO FNPAGAR (CODEMP, CODFILIAL, CODPAG, CODFOR, DOCPAG, DATAPAG) VALUES (?, 1, ?, 1, ?, ?)", EMP, cod, cod, HOJE );
		exec( con, "INSERT INTO FNITPAGAR (CODEMP, CODFILIAL, CODPAG, NPARCPAG, STATUSITPAG, DTITPAG, DTVENCITPAG, VLRPARCITPAG, VLRAPAGITPAG) "
				+ "VALUES (?, 1, ?, 1, ?, ?, ?, ?, ?)", EMP, cod, status, HOJE, venc, new BigDecimal( apagar ), new BigDecimal( apagar ) );
	}

	/** Sales of the month: authorized sale notes of a sale movement; the cancelled one stays out. */
	@Test
	void vendas() throws Exception {
		EDashboardVendas t = abre( EDashboardVendas::new );
		assertEquals( moeda( "0" ), esperaValor( t, "kValorMes", "..." ) );
		tipoMov( 1, "VD" );
		venda( 1, "N", "100.00" );
		venda( 2, "N", "50.50" );
		venda( 3, "C", "999.00" );
		clica( t, "btAtualizar" );
		// 100.00 + 50.50 = 150.50. The 999.00 sale has status C.
		assertEquals( moeda( "150.50" ), esperaValor( t, "kValorMes", moeda( "0" ) ) );
		fecha( t );
	}

	/** Overdue receivables: open installments due before today; one due later and one received stay out. */
	@Test
	void receber() throws Exception {
		EDashboardReceber t = abre( EDashboardReceber::new );
		assertEquals( moeda( "0" ), esperaValor( t, "kVencido", "..." ) );
		parcReceber( 1, "R1", dias( -10 ), "300.00", "0", null );
		parcReceber( 2, "R1", dias( 5 ), "200.00", "0", null );
		parcReceber( 3, "RP", dias( -20 ), "0", "80.00", HOJE );
		clica( t, "btAtualizar" );
		// Only the 300.00 installment is open and overdue. The 200.00 one is due in 5 days, and
		// the 80.00 one was received.
		assertEquals( moeda( "300.00" ), esperaValor( t, "kVencido", moeda( "0" ) ) );
		fecha( t );
	}

	/** Overdue payables: open installments due before today. */
	@Test
	void pagar() throws Exception {
		EDashboardPagar t = abre( EDashboardPagar::new );
		assertEquals( moeda( "0" ), esperaValor( t, "kVencido", "..." ) );
		parcPagar( 1, "P1", dias( -3 ), "120.00" );
		parcPagar( 2, "P1", dias( -40 ), "80.00" );
		parcPagar( 3, "P1", dias( 2 ), "500.00" );
		clica( t, "btAtualizar" );
		// 120.00 + 80.00 = 200.00. The 500.00 installment is due in 2 days.
		assertEquals( moeda( "200.00" ), esperaValor( t, "kVencido", moeda( "0" ) ) );
		fecha( t );
	}

	/** Purchases of the month: closed purchase notes; the one still being typed (P1) stays out. */
	@Test
	void compras() throws Exception {
		EDashboardCompras t = abre( EDashboardCompras::new );
		assertEquals( moeda( "0" ), esperaValor( t, "kCompras", "..." ) );
		tipoMov( 2, "CP" );
		exec( con, "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR) VALUES (?, 1, 1, 'FORNECEDOR TESTE')", EMP );
		String sql = "INSERT INTO CPCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, DOCCOMPRA, CODFOR, CODEMPFR, CODFILIALFR, DTEMITCOMPRA, DTENTCOMPRA, "
				+ "STATUSCOMPRA, VLRLIQCOMPRA, CODEMPTM, CODFILIALTM, CODTIPOMOV) VALUES (?, 1, ?, ?, 1, ?, 1, ?, ?, ?, ?, ?, 1, 2)";
		exec( con, sql, EMP, 1, 1, EMP, HOJE, HOJE, "F", new BigDecimal( "700.00" ), EMP );
		exec( con, sql, EMP, 2, 2, EMP, HOJE, HOJE, "P1", new BigDecimal( "90.00" ), EMP );
		clica( t, "btAtualizar" );
		// Only the 700.00 purchase, status F; the P1 one (90.00) is left out.
		assertEquals( moeda( "700.00" ), esperaValor( t, "kCompras", moeda( "0" ) ) );
		fecha( t );
	}

	/** Orders of the month: the cancelled order stays out. */
	@Test
	void pedidos() throws Exception {
		EDashboardPedidos t = abre( EDashboardPedidos::new );
		assertEquals( moeda( "0" ), esperaValor( t, "kValorMes", "..." ) );
		String sql = "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODCLI, DTEMITPED, STATUSPED, VLRLIQPED) VALUES (?, 1, ?, 2, ?, ?, ?)";
		exec( con, sql, EMP, 1, HOJE, "A", new BigDecimal( "250.00" ) );
		exec( con, sql, EMP, 2, HOJE, "F", new BigDecimal( "40.00" ) );
		exec( con, sql, EMP, 3, HOJE, "C", new BigDecimal( "60.00" ) );
		clica( t, "btAtualizar" );
		// 250.00 + 40.00 = 290.00. The 60.00 order has status C.
		assertEquals( moeda( "290.00" ), esperaValor( t, "kValorMes", moeda( "0" ) ) );
		fecha( t );
	}

	/** Service orders of the month: the cancelled one stays out. */
	@Test
	void ordensServico() throws Exception {
		EDashboardOS t = abre( EDashboardOS::new );
		assertEquals( moeda( "0" ), esperaValor( t, "kValorMes", "..." ) );
		String sql = "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, CODCLI, DTOS, STATUSOS, VLRLIQOS) VALUES (?, 1, ?, 2, ?, ?, ?)";
		exec( con, sql, EMP, 1, HOJE, "OA", new BigDecimal( "180.00" ) );
		exec( con, sql, EMP, 2, HOJE, "CA", new BigDecimal( "75.00" ) );
		clica( t, "btAtualizar" );
		// The 75.00 order has status CA.
		assertEquals( moeda( "180.00" ), esperaValor( t, "kValorMes", moeda( "0" ) ) );
		fecha( t );
	}

	/** Received on the chosen day; the day before, with no receipts, shows zero. */
	@Test
	void movimentoDiario() throws Exception {
		// The rows are entered before the screen opens because this test never clicks btAtualizar;
		// the figure must come from the first load. 320.00 + 30.00 = 350.00.
		parcReceber( 1, "RP", HOJE, "0", "320.00", HOJE );
		parcReceber( 2, "RP", HOJE, "0", "30.00", HOJE );
		EDashboardMovDiario t = abre( EDashboardMovDiario::new );
		assertEquals( moeda( "350.00" ), esperaValor( t, "kRecebido", "..." ) );
		clica( t, "btAnterior" );
		assertEquals( moeda( "0" ), esperaValor( t, "kRecebido", moeda( "350.00" ) ) );
		fecha( t );
	}

	/** Revenue of the month from the revenue plan's entries (recorded negative); the previous month has none. */
	@Test
	void financeiro() throws Exception {
		exec( con, "INSERT INTO FNPLANEJAMENTO (CODEMP, CODFILIAL, CODPLAN, DESCPLAN, TIPOPLAN, NIVELPLAN) VALUES (?, 1, '3.1', 'VENDAS', 'R', 2)", EMP );
		String sql = "INSERT INTO FNSUBLANCA (CODEMP, CODFILIAL, CODLANCA, CODSUBLANCA, CODPLAN, DATASUBLANCA, VLRSUBLANCA) VALUES (?, 1, ?, 1, '3.1', ?, ?)";
		// The card shows the entries with the sign reversed: -400.00 + -25.00 gives 425.00.
		exec( con, sql, EMP, 1, HOJE, new BigDecimal( "-400.00" ) );
		exec( con, sql, EMP, 2, HOJE, new BigDecimal( "-25.00" ) );
		EDashboardFinanceiro t = abre( EDashboardFinanceiro::new );
		assertEquals( moeda( "425.00" ), esperaValor( t, "kReceitas", "..." ) );
		JComboBox<?> cb = campo( t, "cbPeriodo" );
		// The period at index 1 has no entries, so the card goes back to zero.
		edt( () -> cb.setSelectedIndex( 1 ) );
		assertEquals( moeda( "0" ), esperaValor( t, "kReceitas", moeda( "425.00" ) ) );
		fecha( t );
	}

	/** Supplier advances paid and not yet matched by a note: value less what was compensated; unpaid ones stay out. */
	@Test
	void adiantamentos() throws Exception {
		EDashboardAdiantamentos t = abre( EDashboardAdiantamentos::new );
		assertEquals( moeda( "0" ), esperaValor( t, "kSaldo", "..." ) );
		exec( con, "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR) VALUES (?, 1, 1, 'FORNECEDOR TESTE')", EMP );
		String sql = "INSERT INTO FNADIANTFOR (CODEMP, CODFILIAL, CODADIANT, CODEMPFR, CODFILIALFR, CODFOR, DTADIANT, STATUSADIANT, VLRADIANT, "
				+ "VLRCOMPADIANT, VLRDEVOLADIANT) VALUES (?, 1, ?, ?, 1, 1, ?, ?, ?, ?, 0)";
		exec( con, sql, EMP, 1, EMP, HOJE, "A2", new BigDecimal( "500.00" ), new BigDecimal( "100.00" ) );
		exec( con, sql, EMP, 2, EMP, HOJE, "A1", new BigDecimal( "200.00" ), BigDecimal.ZERO );
		clica( t, "btAtualizar" );
		// The A2 advance gives 500.00 - 100.00 compensated = 400.00. The A1 advance (200.00) is
		// left out.
		assertEquals( moeda( "400.00" ), esperaValor( t, "kSaldo", moeda( "0" ) ) );
		fecha( t );
	}

	/** General dashboard: quotations of the month. */
	@Test
	void geral() throws Exception {
		EDashboardGeral t = abre( EDashboardGeral::new );
		assertEquals( moeda( "0" ), esperaValor( t, "kOrcMes", "..." ) );
		String sql = "INSERT INTO VDORCAMENTO (CODEMP, CODFILIAL, CODORC, CODCLI, DTORC, STATUSORC, VLRLIQORC) VALUES (?, 1, ?, 2, ?, '*', ?)";
		exec( con, sql, EMP, 1, HOJE, new BigDecimal( "130.00" ) );
		exec( con, sql, EMP, 2, HOJE, new BigDecimal( "20.00" ) );
		clica( t, "btAtualizar" );
		assertEquals( moeda( "150.00" ), esperaValor( t, "kOrcMes", moeda( "0" ) ) );
		fecha( t );
	}

	/** Management dashboard M01: orders of the month. */
	@Test
	void gerencialM01() throws Exception {
		// These cards are formatted with the default-locale currency format, not DashUI.MOEDA.
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		EDashboardGerencialM01 t = abre( EDashboardGerencialM01::new );
		assertEquals( nf.format( BigDecimal.ZERO ), esperaValor( t, "cardPedidosMesVlr", "..." ) );
		exec( con, "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODCLI, DTEMITPED, STATUSPED, VLRLIQPED) VALUES (?, 1, 1, 2, ?, 'A', 310)", EMP, HOJE );
		clica( t, "btAtualizar" );
		assertEquals( nf.format( new BigDecimal( "310" ) ), esperaValor( t, "cardPedidosMesVlr", nf.format( BigDecimal.ZERO ) ) );
		fecha( t );
	}

	/** Management dashboard M02: service orders of the month, the cancelled one left out. */
	@Test
	void gerencialM02() throws Exception {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		EDashboardGerencialM02 t = abre( EDashboardGerencialM02::new );
		assertEquals( nf.format( BigDecimal.ZERO ), esperaValor( t, "cardOsMesVlr", "..." ) );
		String sql = "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, CODCLI, DTOS, STATUSOS, VLRLIQOS) VALUES (?, 1, ?, 2, ?, ?, ?)";
		exec( con, sql, EMP, 1, HOJE, "OA", new BigDecimal( "95.00" ) );
		exec( con, sql, EMP, 2, HOJE, "CA", new BigDecimal( "15.00" ) );
		clica( t, "btAtualizar" );
		// The 15.00 order has status CA.
		assertEquals( nf.format( new BigDecimal( "95" ) ), esperaValor( t, "cardOsMesVlr", nf.format( BigDecimal.ZERO ) ) );
		fecha( t );
	}
}
