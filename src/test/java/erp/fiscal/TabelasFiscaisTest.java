package erp.fiscal;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import erp.telas.EDados;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The fiscal tables: a row entered on the screen is saved and read back, edited, printed and deleted. */
class TabelasFiscaisTest {

	static Connection con;

	@BeforeAll
	static void dados() throws Exception {
		con = inicia();
		// These rows are referenced by the screens below: CST 991 as txtCstPadrao and
		// txtCSTIBSCBS, classification 991002 as txtCodClassTrib.
		exec( con, "UPDATE OR INSERT INTO LFCSTIBSCBS (CODIGO, DESCRICAO) VALUES ('991', 'CST DE TESTE') MATCHING (CODIGO)" );
		exec( con, "UPDATE OR INSERT INTO LFCLASSTRIB (CODIGO, CSTPADRAO, DESCRICAO) VALUES ('991002', '991', 'CLASSIF DE TESTE') MATCHING (CODIGO)" );
	}

	/** Saves the row with the fields given, checks sCol, changes it to vNovo, prints and deletes. */
	private static void cadastro( Callable<EDados> cria, String sTabela, String sChave, Object vChave, String sCol, Object[] campos, String sCampoAlt, Object vNovo,
			String... sImpresso ) throws Exception {
		// A row left over from a failed run would stop btNovo from inserting the same key.
		exec( con, "DELETE FROM " + sTabela + " WHERE " + sChave + "=?", vChave );
		EDados tela = abre( cria );
		clica( tela, "nav.btNovo" );
		poe( tela, campos );
		clica( tela, "nav.btSalvar" );
		Object vGravado = valor( con, "SELECT " + sCol + " FROM " + sTabela + " WHERE " + sChave + "=?", vChave );
		// campos[3] is the value of the second field. So the second field in campos must be the
		// one stored in sCol. BigDecimal is stripped of trailing zeros so that 60.00 compares as
		// "60", and trim drops CHAR padding.
		assertEquals( String.valueOf( campos[ 3 ] ), String.valueOf( vGravado instanceof BigDecimal ? ( (BigDecimal) vGravado ).stripTrailingZeros().toPlainString() : vGravado ).trim(), mensagens.toString() );
		clica( tela, "nav.btEditar" );
		poe( tela, sCampoAlt, vNovo );
		clica( tela, "nav.btSalvar" );
		Object vAlt = valor( con, "SELECT " + sCol + " FROM " + sTabela + " WHERE " + sChave + "=?", vChave );
		assertEquals( String.valueOf( vNovo ), String.valueOf( vAlt instanceof BigDecimal ? ( (BigDecimal) vAlt ).stripTrailingZeros().toPlainString() : vAlt ).trim() );
		clica( tela, "btPrevimp" );
		String sTexto = String.valueOf( relatorio() );
		// All the pieces of sImpresso must appear together on one line of the report, not just
		// anywhere in it.
		assertTrue( sTexto.lines().anyMatch( l -> java.util.Arrays.stream( sImpresso ).allMatch( l::contains ) ), sTexto + mensagens );
		clica( tela, "nav.btExcluir" );
		// No row comes back once the delete has been saved.
		assertNull( valor( con, "SELECT 1 FROM " + sTabela + " WHERE " + sChave + "=?", vChave ) );
		fecha( tela );
	}

	@Test
	void cstIS() throws Exception {
		cadastro( ECSTIS::new, "LFCSTIS", "CODIGO", "991", "DESCRICAO",
				new Object[] { "txtCodigo", "991", "txtDescricao", "IS DE TESTE", "cbIncidencia", "S" }, "txtDescricao", "IS ALTERADO", "991   IS ALTERADO" );
	}

	@Test
	void cstRegra() throws Exception {
		cadastro( ECSTRegra::new, "LFCSTREGRA", "CSTIBSCBS", "991", "CREDITO",
				new Object[] { "txtCSTIBSCBS", "991", "cbCredito", "S", "txtTributo", "IBS", "cbTributavel", "S" }, "cbCredito", "N", "991   IBS    S" );
	}

	@Test
	void cstRegraPorTributo() throws Exception {
		// Two rules for the same CST 992, one per tribute, entered on the same screen. Each must
		// keep its own TRIBUTAVEL.
		exec( con, "DELETE FROM LFCSTREGRA WHERE CSTIBSCBS='992'" );
		EDados tela = abre( ECSTRegra::new );
		for ( String[] regra : new String[][] { { "IBS", "S" }, { "CBS", "N" } } ) {
			clica( tela, "nav.btNovo" );
			poe( tela, "txtCSTIBSCBS", "992", "txtTributo", regra[ 0 ], "cbTributavel", regra[ 1 ] );
			clica( tela, "nav.btSalvar" );
		}
		fecha( tela );
		assertEquals( "S", valor( con, "SELECT TRIBUTAVEL FROM LFCSTREGRA WHERE CSTIBSCBS='992' AND TRIBUTO='IBS'" ), mensagens.toString() );
		assertEquals( "N", valor( con, "SELECT TRIBUTAVEL FROM LFCSTREGRA WHERE CSTIBSCBS='992' AND TRIBUTO='CBS'" ), mensagens.toString() );
	}

	@Test
	void classTrib() throws Exception {
		cadastro( EClassTrib::new, "LFCLASSTRIB", "CODIGO", "991001", "PERCREDIBS",
				new Object[] { "txtCodigo", "991001", "txtPercRedIBS", new BigDecimal( "60" ), "txtCstPadrao", "991", "txaDescricao", "REDUCAO DE TESTE" }, "txtPercRedIBS",
				new BigDecimal( "40" ), "991001", "40.00" );
	}

	@Test
	void ncmTrib() throws Exception {
		cadastro( ENCMTrib::new, "LFNCMTRIB", "NCM", "99999901", "PERCREDUCAO",
				new Object[] { "txtNCM", "99999901", "txtPercReducao", new BigDecimal( "60" ), "txtCodClassTrib", "991002", "txtCSTIBSCBS", "991" }, "txtPercReducao",
				new BigDecimal( "12.5" ), "99999901", "991002", "12.50" );
	}

	@Test
	void aliquotaIVA() throws Exception {
		// The start date is today, so the rate is in force on the day of the run.
		cadastro( EAliquotaIVA::new, "LFALIQUOTAIVA", "ID", 9901, "ALIQCBS",
				new Object[] { "txtId", "9901", "txtAliqCBS", new BigDecimal( "8.8" ), "txtDtInicio", new SimpleDateFormat( "dd/MM/yyyy" ).format( new java.util.Date() ), "txtUF", "SP",
						"txtCodMunic", "9999999", "txtAliqIbsUF", new BigDecimal( "0.1" ), "txtAliqIbsMun", new BigDecimal( "0.05" ) },
				"txtAliqCBS", new BigDecimal( "0.9" ), "SP   9999999", "0.90", "0.10" );
	}
}
