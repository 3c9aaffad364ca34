package erp.pessoal;

import static erp.BancoTeste.*;
import static erp.pessoal.CalculoFolhaTest.colab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cada relatório do pessoal, visualizado pela sua tela, traz as linhas do colaborador lançado. */
public class RelatoriosPessoalTest {

	private static final String NOME = "ANA RELATORIO TESTE";

	private static Connection con;

	@BeforeAll
	static void prepara() throws Exception {
		con = inicia();
		CalculoFolhaTest.folha2024();
		colab( 9201, NOME, "3500", "2021-03-01" );
		sql( "UPDATE OR INSERT INTO RHFUNCAO (CODEMP, CODFILIAL, CODFUNC, DESCFUNC) VALUES (1, 1, 9201, 'ANALISTA DE TESTE') MATCHING (CODEMP, CODFILIAL, CODFUNC)" );
		sql( "UPDATE OR INSERT INTO RHDEPTO (CODEMP, CODFILIAL, CODDEP, DESCDEP) VALUES (1, 1, 9201, 'DEPTO TESTE') MATCHING (CODEMP, CODFILIAL, CODDEP)" );
		sql( "UPDATE RHCOLABORADOR SET CODEMPFO=1, CODFILIALFO=1, CODFUNC=9201, CODEMPDP=1, CODFILIALDP=1, CODDEP=9201, CODEMPBO=1, CODFILIALBO=1, "
				+ "CODBANCO='001', AGENCIACOLAB='1234', CONTACOLAB='56789', DVCONTACOLAB='0', TIPOCONTACOLAB='C' WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=9201" );
		for ( String[] m : new String[][] { { "E1", "08:00:00" }, { "S1", "12:00:00" }, { "E2", "13:00:00" }, { "S2", "17:00:00" } } ) {
			sql( "INSERT INTO RHPONTO (CODEMP, CODFILIAL, MATCOLAB, DTPT, HRPT, STATUSPT) VALUES (1, 1, 9201, ?, ?, ?)", Date.valueOf( "2024-05-15" ),
					Time.valueOf( m[ 1 ] ), m[ 0 ] );
		}
		new CalculoFolha( con ).calcular( 1, 1, "052024", CalculoFolha.TIPO_MENSAL, false, 9201, "TESTE" );
	}

	@AfterEach
	void semAvisos() throws Exception {
		assertEquals( Collections.emptyList(), avisos() );
	}

	/** Visualiza o relatório da tela com os valores dados nos campos e devolve o seu texto. */
	private static String visualiza( erp.telas.EFilho tela, Object... campoValor ) throws Exception {
		tela.setConexao( con );
		poe( tela, campoValor );
		clica( tela, "btPrevimp" );
		return relatorio();
	}

	@Test
	void reciboDaFolha() throws Exception {
		String rel = visualiza( new ERFolha(), "txtPeriodo", "052024", "txtMatIni", "9201", "txtMatFim", "9201" );
		assertTrue( rel.contains( NOME ) && rel.contains( "VERBA TESTE SAL" ) && rel.contains( "ANALISTA DE TESTE" ), rel );
	}

	@Test
	void fichaFinanceira() throws Exception {
		String rel = visualiza( new ERFichaFin(), "txtAno", "2024", "txtCodColab", "9201", "cbAbertas", "S" );
		assertTrue( rel.contains( NOME ) && rel.contains( "VERBA TESTE SAL" ) && rel.contains( "LÍQUIDO" ), rel );
	}

	@Test
	void relacaoBancaria() throws Exception {
		String rel = visualiza( new ERRelBanc(), "txtPeriodo", "052024" );
		assertTrue( rel.contains( NOME ) && rel.contains( "001 - BANCO DO BRASIL" ) && rel.contains( "56789-0" ), rel );
	}

	@Test
	void cargosESalarios() throws Exception {
		assertTrue( visualiza( new ERRelAux(), "cbRel", RelAux.CARGOS_SALARIOS ).contains( "ANALISTA DE TESTE" ) );
	}

	@Test
	void cartaoDePonto() throws Exception {
		String rel = visualiza( new ERPonto(), "txtCodColab", "9201", "txtDataini", "13/05/2024", "txtDatafim", "17/05/2024" );
		assertTrue( rel.contains( NOME ) && rel.contains( "17:00" ) && rel.contains( "FALTA" ), rel );
	}

	@Test
	void relacaoResumidaDosColaboradores() throws Exception {
		String rel = visualiza( new EColaborador() );
		assertTrue( rel.contains( NOME ) && rel.contains( "DEPTO TESTE" ), rel );
	}
}
