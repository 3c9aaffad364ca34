/*
 * Exercises the screens that move associate data between the local Firebird database and the
 * MySQL-dialect database reached through ESincroniza.conexaoMySQL. Each test first deletes the
 * rows under its own fixed codes on both sides, so a rerun starts from the same state. It then
 * seeds rows, drives a screen through the BancoTeste helpers and checks what was stored with
 * direct SQL. The only state the tests share is the two databases. The synchronisation test runs
 * the sync twice, to check what a repeated run changes and what it leaves alone.
 */
package erp.associados;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.swing.JLabel;

import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** The associates' cloud database (MariaDB named by strBancoNuvem): boletos sent to it, associates and their boletos brought from it. */
public class AssociadosNuvemTest {

	/**
	 * The codes keep each test's rows apart from the others. ASSOC_BOL serves at once as client
	 * code, receivable code and document number. IDCOBRA_SINC has the same value as ASSOC_SINC but
	 * is matched against cobranca's IDCOBRA and FNITRECEBER's IDCOBRA, not against a client.
	 */
	private static final int ASSOC_BOL = 99501, ASSOC_SINC = 99502, IDCOBRA_SINC = 99502, ASSOC_EDT = 99503;

	@Test
	void boletosDoPeriodoVaoParaANuvem() throws Exception {
		Connection con = inicia();
		// Installments go before their receivable, the child-first order a reference from
		// FNITRECEBER to FNRECEBER by CODREC would need.
		exec( con, "DELETE FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", ASSOC_BOL );
		exec( con, "DELETE FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", ASSOC_BOL );
		// UPDATE OR INSERT ... MATCHING overwrites the client whatever an earlier run left, so the
		// name and CPF checked in the cloud row are always these.
		exec( con, "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CPFCLI, RGCLI, ENDCLI, NUMCLI, BAIRCLI, CIDCLI, UFCLI, CEPCLI, "
				+ "ATIVOCLI) VALUES (1, 1, ?, 'ASSOCIADO DO BOLETO', 'ASSOCIADO DO BOLETO', 'F', '52998224725', '1234567', 'RUA A', '5', 'CENTRO', 'SAO PAULO', 'SP', "
				+ "'01001000', 'S') MATCHING (CODEMP, CODFILIAL, CODCLI)", ASSOC_BOL );
		// The test never sets a period on the screen, so this installment, dated today and due ten
		// days later, has to fall inside whatever period the screen opens with.
		exec( con, "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODCLI, CODEMPCL, CODFILIALCL, DATAREC, STATUSREC, VLRREC, VLRPARCREC, VLRAPAGREC, DOCREC, NROPARCREC) "
				+ "VALUES (1, 1, ?, ?, 1, 1, CURRENT_DATE, 'R1', 120, 120, 120, ?, 1)", ASSOC_BOL, ASSOC_BOL, ASSOC_BOL );
		// NUMBOLETOITREC '0099501' and OBSITREC 'ANUIDADE' are the values expected back in
		// cobranca's NUMBOLETOITREC and OBSERVACAO.
		exec( con, "INSERT INTO FNITRECEBER (CODEMP, CODFILIAL, CODREC, NPARCITREC, VLRITREC, VLRPARCITREC, VLRAPAGITREC, VLRDESCITREC, VLRJUROSITREC, VLRMULTAITREC, "
				+ "DTITREC, DTVENCITREC, STATUSITREC, CODBANCO, CODEMPBO, CODFILIALBO, CODCARTCOB, CODEMPCB, CODFILIALCB, NUMBOLETOITREC, DOCBOLETO, LINHADIGBOLETO, OBSITREC) "
				+ "VALUES (1, 1, ?, 1, 120, 120, 120, 0, 0, 0, CURRENT_DATE, CURRENT_DATE + 10, 'R1', '001', 1, 1, '17', 1, 1, '0099501', '99501/1', '99590000000000', "
				+ "'ANUIDADE')", ASSOC_BOL );
		// Removing the cloud row first means the later rs.next() can only succeed if btGerar wrote
		// it.
		try ( Connection nuvem = ESincroniza.conexaoMySQL() ) {
			exec( nuvem, "DELETE FROM cobranca WHERE CODREC=?", ASSOC_BOL );
		}

		EEnviarBoletosNuvem tela = abre( EEnviarBoletosNuvem::new );
		poe( tela, "txtCodModBol", 1 );
		clica( tela, "btGerar" );

		try ( Connection nuvem = ESincroniza.conexaoMySQL();
				PreparedStatement ps = nuvem.prepareStatement( "SELECT * FROM cobranca WHERE CODREC=? AND NPARCITREC=1" ) ) {
			ps.setInt( 1, ASSOC_BOL );
			ResultSet rs = ps.executeQuery();
			assertTrue( rs.next(), "boleto não enviado; mensagens: " + mensagens );
			assertEquals( ASSOC_BOL, rs.getInt( "SACADOID" ) );
			assertEquals( "ASSOCIADO DO BOLETO", rs.getString( "RAZ_SOCIAL" ) );
			assertEquals( "52998224725", rs.getString( "CNPJ_CPF" ) );
			assertEquals( "0099501", rs.getString( "NUMBOLETOITREC" ) );
			// compareTo ignores scale, so a stored 120.00 still matches 120, which equals would
			// reject.
			assertEquals( 0, new BigDecimal( "120" ).compareTo( rs.getBigDecimal( "VALORTOT" ) ) );
			assertEquals( "ANUIDADE", rs.getString( "OBSERVACAO" ) );
			assertTrue( rs.getDate( "VENCIMENTO" ) != null && rs.getTimestamp( "CNSCADMOM" ) != null );
			// DESCRICAO and REFERENCIA are derived from the stored due date. For example, month 7
			// of a year ending in 05 gives "Anuidade" plus the full year, and "07/05": the month
			// and year % 100, each padded to two digits.
			java.time.LocalDate venc = rs.getDate( "VENCIMENTO" ).toLocalDate();
			assertEquals( "Anuidade " + venc.getYear(), rs.getString( "DESCRICAO" ) );
			assertEquals( String.format( "%02d/%02d", venc.getMonthValue(), venc.getYear() % 100 ), rs.getString( "REFERENCIA" ) );
		}
		fecha( tela );
	}

	@Test
	void sincronizacaoTrazAssociadoEBoletoDaNuvem() throws Exception {
		// Deletes run installments by IDCOBRA first, then receivables and the client, so no row
		// from an earlier sync survives to satisfy the assertions.
		Connection con = inicia();
		exec( con, "DELETE FROM FNITRECEBER WHERE IDCOBRA=?", IDCOBRA_SINC );
		exec( con, "DELETE FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=?", ASSOC_SINC );
		exec( con, "DELETE FROM VDCLIENTE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=?", ASSOC_SINC );
		// MERGE ... WHEN NOT MATCHED only inserts, leaving an existing plan 2 untouched. Plan 2 is
		// the CODPLANOPAG expected on the receivable the sync creates.
		exec( con, "MERGE INTO FNPLANOPAG T USING RDB$DATABASE ON T.CODEMP=1 AND T.CODFILIAL=1 AND T.CODPLANOPAG=2 WHEN NOT MATCHED THEN "
				+ "INSERT (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, ATIVOPLANOPAG) VALUES (1, 1, 2, 'ANUIDADE', 'S')" );
		// One timestamp stamps both cloud rows' CNSCADMOM. The later update sets CNSALTMOM to a
		// fresh time, so it is newer than the local record.
		Timestamp agora = new Timestamp( System.currentTimeMillis() );
		try ( Connection nuvem = ESincroniza.conexaoMySQL() ) {
			exec( nuvem, "DELETE FROM wusuario WHERE IDUSUARIO=?", ASSOC_SINC );
			exec( nuvem, "DELETE FROM cobranca WHERE IDCOBRA=?", IDCOBRA_SINC );
			// The phone and CEP are given with punctuation here. The assertions below expect them
			// split and stripped of it.
			exec( nuvem, "INSERT INTO wusuario (IDUSUARIO, USERNAME, SENHA, FNAME, LNAME, EMAIL, CPF, RG, FONE, ENDERECO, BAIRRO, CIDADE, ESTADO, CEP, HABVOTAR, "
					+ "CNSCADMOM) VALUES (?, 'maria', 'segredo', 'Maria', 'Souza', 'maria@associados.local', '39053344705', '7654321', '(11) 3333-4444', 'RUA B', "
					+ "'CENTRO', 'SAO PAULO', 'SP', '01002-000', 'S', ?)", ASSOC_SINC, agora );
			exec( nuvem, "INSERT INTO cobranca (IDCOBRA, SACADOID, SEQUENCIA, DOCUMENTO, DESCRICAO, VENCIMENTO, VALOR, DESCONTO, JUROS, MULTA, VALORTOT, COMISSAO, "
					+ "RAZ_SOCIAL, LINHADIGBOLETO, CNSCADMOM) VALUES (?, ?, 7, '99502', 'Anuidade', CURDATE() + INTERVAL 15 DAY, 80, 0, 0, 0, 80, 0, 'Maria Souza', "
					+ "'00190.00009 01234.567890', ?)", IDCOBRA_SINC, ASSOC_SINC, agora );
		}

		// The dialog gets the test's own connection, so its writes are visible to the queries on
		// con before any commit.
		ESincroniza dl = edt( ESincroniza::new );
		dl.setConexao( con );
		sincroniza( dl );
		// LEFT JOINs still return the client row when no boleto came over. A missing client then
		// fails the first assertion, and a missing boleto fails the VLRPARCITREC assertion with
		// its own message.
		try ( PreparedStatement ps = con.prepareStatement( "SELECT C.RAZCLI, C.CPFCLI, C.DDDCLI, C.FONECLI, C.CEPCLI, C.ATIVOCLI, I.VLRPARCITREC, I.STATUSITREC, "
				+ "I.LINHADIGBOLETO, R.CODPLANOPAG FROM VDCLIENTE C LEFT JOIN FNRECEBER R ON R.CODEMP=C.CODEMP AND R.CODFILIAL=C.CODFILIAL AND R.CODCLI=C.CODCLI "
				+ "LEFT JOIN FNITRECEBER I ON I.CODEMP=R.CODEMP AND I.CODFILIAL=R.CODFILIAL AND I.CODREC=R.CODREC WHERE C.CODEMP=1 AND C.CODFILIAL=1 AND C.CODCLI=?" ) ) {
			ps.setInt( 1, ASSOC_SINC );
			ResultSet rs = ps.executeQuery();
			assertTrue( rs.next(), "associado não trazido; mensagens: " + mensagens );
			// RAZCLI is expected as the cloud's first and last name joined by a space and
			// upper-cased.
			assertEquals( "MARIA SOUZA", rs.getString( "RAZCLI" ).trim() );
			assertEquals( "39053344705", rs.getString( "CPFCLI" ) );
			// The phone is expected as a two-digit DDD "11" plus the remaining digits "33334444";
			// the CEP is expected without its hyphen.
			assertEquals( "11", rs.getString( "DDDCLI" ).trim() );
			assertEquals( "33334444", rs.getString( "FONECLI" ).trim() );
			assertEquals( "01002000", rs.getString( "CEPCLI" ).trim() );
			assertEquals( "S", rs.getString( "ATIVOCLI" ) );
			assertEquals( 0, new BigDecimal( "80" ).compareTo( rs.getBigDecimal( "VLRPARCITREC" ) ), "boleto da nuvem não trazido; mensagens: " + mensagens );
			assertEquals( "R1", rs.getString( "STATUSITREC" ) );
			// The stored digitable line keeps only the digits of the cloud's dotted and spaced
			// value.
			assertEquals( "001900000901234567890", rs.getString( "LINHADIGBOLETO" ).trim() );
			assertEquals( 2, rs.getInt( "CODPLANOPAG" ) );
			// A second row would mean the one cobranca became two receivables or installments.
			assertTrue( !rs.next(), "um só boleto" );
		}
		// The first run's rows are committed before the second run, so the duplicate count below
		// is taken against rows already made durable.
		con.commit();
		// the associate altered in the cloud after the local record: his vote comes again, the boleto is not brought twice
		try ( Connection nuvem = ESincroniza.conexaoMySQL() ) {
			exec( nuvem, "UPDATE wusuario SET VOTOU='S', CNSALTMOM=? WHERE IDUSUARIO=?", new Timestamp( System.currentTimeMillis() ), ASSOC_SINC );
		}
		sincroniza( dl );
		// The vote set in the cloud reaches VDCLIENTE, while the count of 1 proves the second run
		// did not insert the boleto again.
		assertEquals( "S", valor( "SELECT VOTOU FROM VDCLIENTE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=?", ASSOC_SINC ) );
		assertEquals( 1, ( (Number) valor( "SELECT COUNT(*) FROM FNITRECEBER WHERE IDCOBRA=?", IDCOBRA_SINC ) ).intValue() );
		fecha( dl );
	}

	@Test
	void associadoSemNumeroESalvoNaGrade() throws Exception {
		Connection con = inicia();
		exec( con, "DELETE FROM VDCLIENTE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=?", ASSOC_EDT );
		// The insert gives no NUMCLI, which is the missing number the test name refers to.
		exec( con, "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CPFCLI, ENDCLI, BAIRCLI, CIDCLI, UFCLI, CEPCLI, ATIVOCLI, CODTIPOCLI, "
				+ "CODCLASCLI) VALUES (1, 1, ?, 'ASSOCIADO SEM NUMERO', 'ASSOCIADO SEM NUMERO', 'F', '52998224725', 'RUA C', 'CENTRO', 'SAO PAULO', 'SP', '01003000', 'S', 1, 1)",
				ASSOC_EDT );

		EEdtAssociado tela = abre( EEdtAssociado::new );
		poe( tela, "txtRazCli", "ASSOCIADO SEM NUMERO" );
		clica( tela, "btCarregaGridManut" );
		Tabela tab = campo( tela, "tabManut" );
		// Exactly one row, so row 0 is the seeded client.
		assertEquals( 1, tab.getNumLinhas(), "" + mensagens );
		edt( () -> {
			// Column 25 takes the new phone, which the query later reads as FONECLI. Column 0 is
			// set TRUE on the same row. The test ties itself to the grid's column order, so a
			// layout change must update these indexes.
			tab.setValor( "33335555", 0, 25 );
			tab.setValor( Boolean.TRUE, 0, 0 );
		} );
		clica( tela, "btSalvar" );
		assertEquals( "33335555", valor( con, "SELECT FONECLI FROM VDCLIENTE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=?", ASSOC_EDT ), "" + mensagens );
		fecha( tela );
	}

	/** Runs the synchronisation as its button does (confirmed) and waits for its end. */
	private static void sincroniza( ESincroniza dl ) throws Exception {
		JLabel lbStatus = campo( dl, "lbStatus" );
		// The dialog's state is reset through edt before the click, the same helper the file uses
		// for all its work on the screen.
		edt( () -> dl.state( "" ) );
		clica( dl, "btProcessar" );
		// espera waits for any text containing "finalizada". The exact comparison after it then
		// tells a successful end apart from any other ending that also contains that word.
		espera( () -> lbStatus.getText().contains( "finalizada" ), "sincronização não terminada" );
		assertEquals( "Atualização finalizada com sucesso!", lbStatus.getText(), "mensagens: " + mensagens );
	}
}
