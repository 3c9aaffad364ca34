/*
 * Computes the taxes of one sale item with TributosProduto: 2 units at 50 under CRT "3" and
 * TipoLucro "R". Both are set in @BeforeAll and restored in @AfterAll. Setup upserts an SP
 * municipality and an IBS/CBS rate row (CBS 9, IBS UF 16, municipal 2), plus a customer, a
 * movement type, a classification reducing IBS/CBS by 60%, two NCM rules, and three fiscal classes
 * with products 9903 to 9905. valores turns the results into strings, so a single assertEquals
 * compares them all and the failure shows every value.
 */
package erp.fiscal;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import erp.nfe.EmissorNFeNFCe400Test;
import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Taxes of a sale item in the normal regime (ICMS, IPI, PIS/COFINS and IBS/CBS), without and with reductions. */
class TributosProdutoTest {

	static Connection con;

	/**
	 * The values found in Aplicativo are saved here so volta can put them back for the other test
	 * classes.
	 */
	static String sCRT;

	static String sTipoLucro;

	@BeforeAll
	static void dados() throws Exception {
		con = inicia();
		sCRT = Aplicativo.CRT;
		sTipoLucro = Aplicativo.TipoLucro;
		Aplicativo.CRT = "3";
		Aplicativo.TipoLucro = "R";
		exec( con, "UPDATE OR INSERT INTO SGMUNICIPIO (CODMUNIC, NOMEMUNIC, CODPAIS, SIGLAUF) VALUES ('50308', 'SAO PAULO', 1, 'SP') MATCHING (CODMUNIC)" );
		// Clears any earlier rate row for this place before the plain INSERT. The row starts
		// today, so it is in force when the tests run.
		exec( con, "DELETE FROM LFALIQUOTAIVA WHERE UF='SP' AND CODMUNIC='3550308'" );
		exec( con, "INSERT INTO LFALIQUOTAIVA (ID, DTINICIO, UF, CODMUNIC, ALIQCBS, ALIQIBSUF, ALIQIBSMUNIC) VALUES (9903, CURRENT_DATE, 'SP', '3550308', 9, 16, 2)" );
		exec( con, "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI, PESSOACLI, SIGLAUF, CODPAIS, CODMUNIC) VALUES (1, 1, 9903, 'CLIENTE SP', 'S', 'J', 'SP', 1, '50308') MATCHING (CODEMP, CODFILIAL, CODCLI)" );
		exec( con, "UPDATE OR INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, ESTIPOMOV, INDONEROSO, CODDOCFISC) VALUES (1, 1, 9903, 'VENDA TRIBUTOS', 'VD', 'S', 'S', '55') MATCHING (CODEMP, CODFILIAL, CODTIPOMOV)" );
		exec( con, "UPDATE OR INSERT INTO LFCLASSTRIB (CODIGO, CSTPADRAO, DESCRICAO, PERCREDIBS, PERCREDCBS) VALUES ('998001', '200', 'REDUCAO DE 60', 60, 60) MATCHING (CODIGO)" );
		exec( con, "UPDATE OR INSERT INTO LFNCMTRIB (NCM, CODCLASSTRIB, CSTIBSCBS) VALUES ('99999905', '998001', '200') MATCHING (NCM)" );
		exec( con, "UPDATE OR INSERT INTO LFNCMTRIB (NCM, CODCLASSTRIB, CSTIBSCBS) VALUES ('99999906', NULL, '000') MATCHING (NCM)" );
		// Each row holds product code, NCM (also used as the fiscal class code), CODTRATTRIB and
		// REDFISC. 9903 has no NCM rule and no reduction. 9904 has rule 998001 and a 40% ICMS base
		// reduction. 9905 has a rule with CST 000 and no classification.
		for ( Object[] p : new Object[][] { { 9903, "99999904", "00", 0 }, { 9904, "99999905", "20", 40 }, { 9905, "99999906", "00", 0 } } ) {
			// Every class has ICMS 18%, IPI 10%, PIS 1.65% and COFINS 7.6% (CST 01).
			exec( con, "UPDATE OR INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, CODNCM, ORIGFISC, CODTRATTRIB, TIPOFISC, ALIQFISC, REDFISC, TPREDICMSFISC, ALIQIPIFISC,"
					+ " CSTPISSAI, ALIQPISSAI, CSTCOFINSSAI, ALIQCOFINSSAI) VALUES (1, 1, ?, 'TRIBUTOS', ?, '0', ?, 'TT', 18, ?, 'B', 10, '01', 1.65, '01', 7.6) MATCHING (CODEMP, CODFILIAL, CODFISC)",
					p[ 1 ], p[ 1 ], p[ 2 ], p[ 3 ] );
			exec( con, "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, CODEMPFC, CODFILIALFC, CODFISC) VALUES (1, 1, ?, 'PRODUTO TRIBUTOS', 'P', 1, 1, ?) MATCHING (CODEMP, CODFILIAL, CODPROD)",
					p[ 0 ], p[ 1 ] );
		}
	}

	@AfterAll
	static void volta() {
		Aplicativo.CRT = sCRT;
		Aplicativo.TipoLucro = sTipoLucro;
	}

	private static List<String> valores( TributosProduto t ) {
		// Rates are stripped of trailing zeros ("9", not "9.00"). Amounts keep their scale.
		return List.of( t.getCodNat(), t.getVlrBaseICMSIt().toPlainString(), t.getVlrICMSIt().toPlainString(), t.getVlrIPIIt().toPlainString(),
				t.getVlrBasePISIt().toPlainString(), t.getVlrPISIt().toPlainString(), t.getVlrCOFINSIt().toPlainString(), t.getCstIbsCbs(), t.getCodClassTrib(),
				t.getVlrBaseCBS().toPlainString(), t.getAliqCBS().stripTrailingZeros().toPlainString(), t.getVlrCBS().toPlainString(),
				t.getAliqIBS().stripTrailingZeros().toPlainString(), t.getVlrIBS().toPlainString(), t.getVlrLiqIt().toPlainString() );
	}

	@Test
	void itemSemReducao() {
		// Rates applied: PIS 1.65% of 92 = 1.518 → 1.52, COFINS 7.6% of 92 = 6.992 → 6.99, CBS 9%
		// of 73.49 = 6.614 → 6.61, and IBS 16 + 2 = 18% giving 13.228 → 13.23. The net 110.00 is
		// 100 plus IPI.
		TributosProduto t = new TributosProduto( con, 9903, 9903, 9903, new BigDecimal( "2" ), new BigDecimal( "50" ), BigDecimal.ZERO, BigDecimal.ZERO );
		// ICMS 18% of 100; IPI 10%; PIS/COFINS on 100 + IPI - ICMS = 92; IBS/CBS on 110 - ICMS - PIS - COFINS - IPI = 73.49
		assertEquals( List.of( "5102", "100.00", "18.00", "10.00", "92.00", "1.52", "6.99", "000", "000001", "73.49", "9", "6.61", "18", "13.23", "110.00" ),
				valores( t ), mensagens.toString() );
	}

	@Test
	void itemComReducao() {
		// The lower ICMS raises the other bases. PIS/COFINS base = 100 + 10 − 10.80 = 99.20,
		// giving 1.64 and 7.54. IBS/CBS base = 110 − 10.80 − 1.64 − 7.54 − 10 = 80.02. Then CBS 9
		// × 0.4 = 3.6% gives 2.88, and IBS 18 × 0.4 = 7.2% gives 5.76.
		TributosProduto t = new TributosProduto( con, 9903, 9904, 9903, new BigDecimal( "2" ), new BigDecimal( "50" ), BigDecimal.ZERO, BigDecimal.ZERO );
		// ICMS base reduced by 40%: 60 x 18%; IBS/CBS rates reduced by 60% (cClassTrib 998001, CST 200)
		assertEquals( List.of( "5102", "60.00", "10.80", "10.00", "99.20", "1.64", "7.54", "200", "998001", "80.02", "3.6", "2.88", "7.2", "5.76", "110.00" ),
				valores( t ), mensagens.toString() );
	}

	@Test
	void regraDoNcmSemClassificacao() {
		TributosProduto t = new TributosProduto( con, 9903, 9905, 9903, new BigDecimal( "2" ), new BigDecimal( "50" ), BigDecimal.ZERO, BigDecimal.ZERO );
		// the NCM's rule gives CST 000 and no classification: the standard one (000001) stays, as for an item without rule
		assertEquals( List.of( "5102", "100.00", "18.00", "10.00", "92.00", "1.52", "6.99", "000", "000001", "73.49", "9", "6.61", "18", "13.23", "110.00" ),
				valores( t ), mensagens.toString() );
	}

	@Test
	void itemVendidoParaORJ() throws Exception {
		// the client entered on its screen, with its UF, municipality and country
		int iCli = EmissorNFeNFCe400Test.clienteNaTela( null, "txtRazCli", "CLIENTE RJ", "txtUfCli", "RJ", "txtCodMunic", "04557", "txtCodPais", 1 );
		// Only the customer changes. The CFOP becomes the interstate 6102.
		TributosProduto t = new TributosProduto( con, 9903, 9903, iCli, new BigDecimal( "2" ), new BigDecimal( "50" ), BigDecimal.ZERO, BigDecimal.ZERO );
		// from SP to RJ: the interstate rate of RJ in SGUF (12 %) instead of the rule's 18 %
		assertEquals( List.of( "6102", "100.00", "12.00" ), valores( t ).subList( 0, 3 ), mensagens.toString() );
	}

	@Test
	void ipiDaSegundaVersao() {
		TributosProdutoV2 t = new TributosProdutoV2( con, 9903, 9903, 9903, new BigDecimal( "2" ), new BigDecimal( "50" ), BigDecimal.ZERO, BigDecimal.ZERO );
		// IPI 10 % on the item's 100.00, carried in its net value
		assertEquals( "110.00", t.getVlrLiqIt().toPlainString(), mensagens.toString() );
	}
}
