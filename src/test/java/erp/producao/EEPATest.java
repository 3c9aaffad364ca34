/*
 * Creates an EPA header and one item through the screen's ListaCampos, closes it with btFechaEpa
 * and checks the stock it posts. The checks cover the confirmation text, status F, the movement
 * quantity and the product balance. Deletes and an UPSERT at the start return product 9401 to zero
 * balance with no earlier EPAs or movements.
 */
package erp.producao;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;

import javax.swing.JButton;

import org.elsatia.componentes.ListaCampos;
import org.junit.jupiter.api.Test;

/** EPA gravada pela tela e fechada: o estoque do produto recebe o movimento de entrada. */
public class EEPATest {

	@Test
	void fechaEpaEMovimentaEstoque() throws Exception {
		Connection con = inicia();
		sql( "DELETE FROM EQMOVPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9401" );
		// The headers are deleted first because the subquery finds them through their items.
		// Deleting PPITEPA first would leave the subquery empty.
		sql( "DELETE FROM PPEPA E WHERE E.CODEMP=1 AND E.CODFILIAL=1 AND E.CODEPA IN (SELECT I.CODEPA FROM PPITEPA I WHERE I.CODEMP=1 AND I.CODFILIAL=1 AND I.CODPROD=9401)" );
		sql( "DELETE FROM PPITEPA WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9401" );
		sql( "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, REFPROD, CODBARPROD, DESCPROD, ATIVOPROD, SLDLIQPROD) VALUES (1, 1, 9401, '9401', '9401', "
				+ "'QUEIJO TESTE', 'S', 0) MATCHING (CODEMP, CODFILIAL, CODPROD)" );

		EEPA tela = new EEPA();
		tela.setConexao( con );
		ListaCampos lcCampos = campo( tela, "lcCampos" ), lcDet = campo( tela, "lcDet" );
		// The header is posted before the item, and the generated txtCodEpa is read only after
		// post succeeds.
		lcCampos.insert( true );
		txt( tela, "txtCodTipoMov" ).setVlrInteger( 8 );
		assertTrue( lcCampos.post() );
		int epa = txt( tela, "txtCodEpa" ).getVlrInteger();

		lcDet.insert( true );
		txt( tela, "txtCodProd" ).setVlrInteger( 9401 );
		( (ListaCampos) campo( tela, "lcProd" ) ).carregaDados();
		txt( tela, "txtQtdEmbalagem" ).setVlrBigDecimal( new BigDecimal( "5" ) );
		txt( tela, "txtQtdPeso" ).setVlrBigDecimal( new BigDecimal( "12.5" ) );
		txt( tela, "txtCustoUnitario" ).setVlrBigDecimal( new BigDecimal( "8" ) );
		assertTrue( lcDet.post() );
		// The expected 100 is 12.5 (weight) x 8 (unit cost). It is not the 5 packages x 8 = 40.
		assertEquals( 0, new BigDecimal( "100" ).compareTo( (BigDecimal) valor( "SELECT CUSTOTOTAL FROM PPITEPA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEPA=?", epa ) ) );

		( (JButton) campo( tela, "btFechaEpa" ) ).doClick();
		// The confirmation question is the only message shown while closing.
		assertEquals( java.util.List.of( "Deseja Fechar e Lançar o Estoque desta Produção?" ), avisos() );
		assertEquals( "F", txt( tela, "txtStatus" ).getVlrString() );
		// The movement uses the weight 12.5, and the balance goes from the seeded 0 to 12.5.
		assertEquals( 0, new BigDecimal( "12.5" ).compareTo( (BigDecimal) valor( "SELECT SUM(QTDMOVPROD) FROM EQMOVPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9401" ) ) );
		assertEquals( 0, new BigDecimal( "12.5" ).compareTo( (BigDecimal) valor( "SELECT SLDLIQPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9401" ) ) );
	}
}
