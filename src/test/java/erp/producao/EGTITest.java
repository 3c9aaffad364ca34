/*
 * Tests the GTI screen against a real database. Each test clears and re-seeds its own GTI number
 * (9501, 9502, 9503) so it can be rerun. It then opens the screen, fills fields inside edt, clicks
 * buttons, and checks the resulting rows with valor. The steps always run in the same order:
 * connect, load fixtures, seed, open, act, assert, close.
 */
package erp.producao;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** A saved GTI with two items, opened on its screen: the items show, "Expedir" puts it in transit out of the origin and "Receber" into the destination. */
class EGTITest {

	/** Movements of the GTI, product:type:warehouse:quantity. */
	private static final String MOVS = "SELECT LIST(CODPROD || ':' || TIPOMOVPROD || ':' || CODALMOX || ':' || CAST(QTDMOVPROD AS INTEGER), ' ') FROM "
			+ "(SELECT CODPROD, TIPOMOVPROD, CODALMOX, QTDMOVPROD FROM EQMOVPROD WHERE CODEMP=1 AND CODGTI=9501 AND TIPOMOVPROD=? ORDER BY CODPROD)";

	@Test
	void expedeERecebeGtiComDoisItens() throws Exception {
		Connection con = inicia();
		// No statement here inserts products 9101 and 9102, so they must come from this shared
		// fixture.
		br.com.torsalio.modulos.pad.EOrdServicoTest.dados( con );
		// Items and movements left by an earlier run are deleted first, so MOVS sees only rows
		// made by this run.
		exec( con, "DELETE FROM EQITGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI=9501" );
		exec( con, "DELETE FROM EQMOVPROD WHERE CODEMP=1 AND CODGTI=9501" );
		// The destination warehouse 9501 is upserted so the GTI can refer to it; the origin is
		// warehouse 1.
		exec( con, "UPDATE OR INSERT INTO EQALMOX (CODEMP, CODFILIAL, CODALMOX, DESCALMOX) VALUES (1, 1, 9501, 'LOJA 2')" );
		// Starting status 'P' lets "Expedir" move the GTI to 'E', and "Receber" then moves it to
		// 'R'.
		exec( con, "UPDATE OR INSERT INTO EQGTI (CODEMP, CODFILIAL, CODGTI, DTGTI, CODEMPAO, CODFILIALAO, CODALMOXORIGEM, CODEMPAD, CODFILIALAD, CODALMOXDESTINO, STATUS) "
				+ "VALUES (1, 1, 9501, CURRENT_DATE, 1, 1, 1, 1, 1, 9501, 'P')" );
		for ( int i = 1; i <= 2; i++ ) {
			// Each item sends 1 package weighing 10. That weight is the quantity expected in the
			// movements, so the expected strings end in ":10".
			exec( con, "INSERT INTO EQITGTI (CODEMP, CODFILIAL, CODGTI, CODITGTI, CODEMPPD, CODFILIALPD, CODPROD, QTDEMBENV, QTDPESOENV) VALUES (1, 1, 9501, ?, 1, 1, ?, 1, 10)", i, 9100 + i );
		}
		EGTI tela = abre( EGTI::new );
		edt( () -> {
			txt( tela, "txtCodGti" ).setVlrInteger( 9501 );
			( (ListaCampos) campo( tela, "lcCampos" ) ).carregaDados();
		} );
		// One table row per seeded item.
		assertEquals( 2, ( (Tabela) campo( tela, "tab" ) ).getNumLinhas() );
		clica( tela, "btEnviar" );
		// The confirmation question is the only notice shown during the expedition.
		assertEquals( List.of( "Deseja Expedir a mercadoria? \nIsso irá retirar os itens do Almoxarifado de Origem e colocar o documento 'Em Trânsito'." ), avisos() );
		assertEquals( "E", valor( con, "SELECT STATUS FROM EQGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI=9501" ) );
		// Expedition makes one exit ('S') per item out of origin warehouse 1, listed in product
		// order.
		assertEquals( "9101:S:1:10 9102:S:1:10", valor( con, MOVS, "S" ) );
		// LIST over no rows gives null, so no entry exists before receiving.
		assertEquals( null, valor( con, MOVS, "E" ) );
		clica( tela, "btReceber" );
		// The collected screen messages become the failure text, to show why receiving did not
		// happen.
		assertEquals( "R", valor( con, "SELECT STATUS FROM EQGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI=9501" ), "" + mensagens );
		// Receiving makes one entry ('E') per item into destination warehouse 9501, again with
		// quantity 10.
		assertEquals( "9101:E:9501:10 9102:E:9501:10", valor( con, MOVS, "E" ) );
		fecha( tela );
	}

	/** The received weight typed into the item and not yet saved is what "Receber" brings into the destination. */
	@Test
	void recebeComOPesoRecebidoDigitado() throws Exception {
		Connection con = inicia();
		br.com.torsalio.modulos.pad.EOrdServicoTest.dados( con );
		exec( con, "DELETE FROM EQITGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI=9502" );
		exec( con, "DELETE FROM EQMOVPROD WHERE CODEMP=1 AND CODGTI=9502" );
		exec( con, "UPDATE OR INSERT INTO EQALMOX (CODEMP, CODFILIAL, CODALMOX, DESCALMOX) VALUES (1, 1, 9501, 'LOJA 2')" );
		// Seeded already 'E' (in transit), so "Receber" can run without expediting first.
		exec( con, "UPDATE OR INSERT INTO EQGTI (CODEMP, CODFILIAL, CODGTI, DTGTI, CODEMPAO, CODFILIALAO, CODALMOXORIGEM, CODEMPAD, CODFILIALAD, CODALMOXDESTINO, STATUS) "
				+ "VALUES (1, 1, 9502, CURRENT_DATE, 1, 1, 1, 1, 1, 9501, 'E')" );
		exec( con, "INSERT INTO EQITGTI (CODEMP, CODFILIAL, CODGTI, CODITGTI, CODEMPPD, CODFILIALPD, CODPROD, QTDEMBENV, QTDPESOENV) VALUES (1, 1, 9502, 1, 1, 1, 9101, 1, 10)" );
		EGTI tela = abre( EGTI::new );
		edt( () -> {
			txt( tela, "txtCodGti" ).setVlrInteger( 9502 );
			( (ListaCampos) campo( tela, "lcCampos" ) ).carregaDados();
			txt( tela, "txtCodItGti" ).setVlrInteger( 1 );
			( (ListaCampos) campo( tela, "lcDet" ) ).carregaDados();
			( (ListaCampos) campo( tela, "lcDet" ) ).edit();
			// The item is put in edit mode and the weight 8 replaces the sent 10, but it is never
			// posted before the click.
			txt( tela, "txtQtdPesoRec" ).setVlrInteger( 8 );
		} );
		clica( tela, "btReceber" );
		assertEquals( "R", valor( con, "SELECT STATUS FROM EQGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI=9502" ), "" + mensagens );
		// The replace turns CODGTI=9501 into 9502. The entry quantity is 8, the typed value, not
		// the stored 10.
		assertEquals( "9101:E:9501:8", valor( con, MOVS.replace( "9501", "9502" ), "E" ) );
		fecha( tela );
	}

	/** With item 2 of 3 deleted, a new item whose number is left blank gets 4, not the row count plus one (3, already taken). */
	@Test
	void itemSemNumeroAposExclusaoNoMeio() throws Exception {
		Connection con = inicia();
		br.com.torsalio.modulos.pad.EOrdServicoTest.dados( con );
		exec( con, "DELETE FROM EQITGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI=9503" );
		exec( con, "UPDATE OR INSERT INTO EQALMOX (CODEMP, CODFILIAL, CODALMOX, DESCALMOX) VALUES (1, 1, 9501, 'LOJA 2')" );
		exec( con, "UPDATE OR INSERT INTO EQGTI (CODEMP, CODFILIAL, CODGTI, DTGTI, CODEMPAO, CODFILIALAO, CODALMOXORIGEM, CODEMPAD, CODFILIALAD, CODALMOXDESTINO, STATUS) "
				+ "VALUES (1, 1, 9503, CURRENT_DATE, 1, 1, 1, 1, 1, 9501, 'P')" );
		// Items 1 and 3 leave a gap at 2. With two rows, count+1 gives 3, which is already taken.
		for ( int i : new int[] { 1, 3 } ) {
			exec( con, "INSERT INTO EQITGTI (CODEMP, CODFILIAL, CODGTI, CODITGTI, CODEMPPD, CODFILIALPD, CODPROD, QTDEMBENV, QTDPESOENV) VALUES (1, 1, 9503, ?, 1, 1, 9101, 1, 10)", i );
		}
		EGTI tela = abre( EGTI::new );
		edt( () -> {
			txt( tela, "txtCodGti" ).setVlrInteger( 9503 );
			( (ListaCampos) campo( tela, "lcCampos" ) ).carregaDados();
			( (ListaCampos) campo( tela, "lcDet" ) ).insert( true );
			// A blank item number makes the screen choose one on post.
			txt( tela, "txtCodItGti" ).setVlrString( "" );
			txt( tela, "txtCodProd" ).setVlrInteger( 9102 );
			txt( tela, "txtQtdEmbEnv" ).setVlrInteger( 1 );
			txt( tela, "txtQtdPesoEnv" ).setVlrInteger( 5 );
			( (ListaCampos) campo( tela, "lcDet" ) ).post();
		} );
		// The new item gets 4, the highest existing number 3 plus one.
		assertEquals( "1:9101 3:9101 4:9102", valor( con, "SELECT LIST(CODITGTI || ':' || CODPROD, ' ') FROM (SELECT CODITGTI, CODPROD FROM EQITGTI "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI=9503 ORDER BY CODITGTI)" ), "" + mensagens );
		fecha( tela );
	}
}
