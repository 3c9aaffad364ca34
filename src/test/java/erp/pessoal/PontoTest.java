/*
 * Checks the punch clock against the test database. registrar refuses a wrong password and records
 * the day's first punch as E1. PontoCalc reads one day of inserted punches and computes worked,
 * overtime and lateness minutes plus absences.
 */
package erp.pessoal;

import static erp.BancoTeste.sql;
import static erp.BancoTeste.valor;
import static erp.pessoal.CalculoFolhaTest.colab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.BancoTeste;

import java.sql.Date;
import java.sql.Time;

import org.junit.jupiter.api.Test;

/** Ponto: a marcação pelo Bate Ponto e a apuração de um dia com intervalo. */
public class PontoTest {

	@Test
	void registraPrimeiraMarcacaoDoDia() throws Exception {
		// colab deletes the earlier RHPONTO rows of 9111, so the count at the end sees only this
		// run's punch.
		colab( 9111, "COLABORADOR PONTO TESTE", "2000", "2023-01-02" );
		sql( "UPDATE RHCOLABORADOR SET SENHAPONTO='4321' WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=9111" );
		assertEquals( "Senha incorreta!", PontoRegistro.registrar( BancoTeste.conecta(), 1, 1, 9111, "1111" ).mensagem );
		PontoRegistro.Resultado r = PontoRegistro.registrar( BancoTeste.conecta(), 1, 1, 9111, "4321" );
		assertTrue( r.ok, r.mensagem );
		assertEquals( "E1", r.status );
		// The filter uses CURRENT_DATE because registrar stamps the punch with the day the test
		// runs.
		assertEquals( 1, ( (Number) valor( "SELECT COUNT(*) FROM RHPONTO WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=9111 AND DTPT=CURRENT_DATE AND STATUSPT='E1'" ) ).intValue() );
	}

	/** Quarta-feira das 08:00 às 17:30 com almoço das 12:00 às 13:00: 8h30 trabalhadas, 30 min de extra a 50%. */
	@Test
	void diaComIntervalo() throws Exception {
		// Resetting 9112 through colab leaves exactly the four punches below for that day.
		colab( 9112, "COLABORADOR INTERVALO TESTE", "2000", "2023-01-02" );
		Date dia = Date.valueOf( "2024-05-15" );
		String[][] marcas = { { "E1", "08:00:00" }, { "S1", "12:00:00" }, { "E2", "13:00:00" }, { "S2", "17:30:00" } };
		for ( String[] m : marcas ) {
			sql( "INSERT INTO RHPONTO (CODEMP, CODFILIAL, MATCOLAB, DTPT, HRPT, STATUSPT) VALUES (1, 1, 9112, ?, ?, ?)", dia, Time.valueOf( m[ 1 ] ), m[ 0 ] );
		}
		// Worked time is 08:00–12:00 = 240 plus 13:00–17:30 = 270, which makes the 510 minutes
		// asserted below. The lunch hour between S1 and E2 is not counted.
		PontoCalc.Resumo r = PontoCalc.calcula( PontoCalc.lerMarcas( BancoTeste.conecta(), 1, 1, 9112, dia, dia ), dia, dia, new PontoCalc.Param() );
		PontoCalc.Dia d = r.dias.get( 0 );
		assertEquals( 510, d.trabalhadoMin );
		assertEquals( 30, d.extra50Min );
		assertEquals( 0, d.atrasoMin );
		assertEquals( 0, r.faltas );
	}
}
