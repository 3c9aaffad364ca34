package erp.pessoal;

import static erp.pessoal.ApoioTeste.sql;
import static erp.pessoal.ApoioTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.BancoTeste;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cálculo da folha de um colaborador inventado, com as tabelas de 2024. */
public class CalculoFolhaTest {

	private static final String COLAB = "SELECT %s FROM RHFOLHACOLAB WHERE CODEMP=1 AND CODFILIAL=1 AND PERIODO=? AND TIPOFOLHA=? AND MATCOLAB=?";

	@BeforeAll
	static void prepara() throws Exception {
		ApoioTeste.folha2024();
	}

	private static CalculoFolha.Resultado calcula( String periodo, String tipo, int mat ) throws Exception {
		return new CalculoFolha( BancoTeste.conecta() ).calcular( 1, 1, periodo, tipo, false, mat, "TESTE" );
	}

	private static BigDecimal coluna( String col, String periodo, String tipo, int mat ) throws Exception {
		return valor( String.format( COLAB, col ), periodo, tipo, mat );
	}

	private static void confere( String esperado, BigDecimal valor ) {
		assertEquals( 0, new BigDecimal( esperado ).compareTo( valor ), esperado + " <> " + valor );
	}

	/** Salário de 5.000,00 com dois dependentes: INSS pela tabela progressiva e IRRF com a dedução dos dependentes. */
	@Test
	void mensalComDependentes() throws Exception {
		ApoioTeste.colab( 9101, "COLABORADOR MENSAL TESTE", "5000", "2020-01-10" );
		for ( int d = 1; d <= 2; d++ ) {
			sql( "INSERT INTO RHCOLABORADORDEP (CODEMP, CODFILIAL, MATCOLAB, SEQDEP, NOMEDEP, DTNASCDEP, DEPIRDEP, DEPSALFAMDEP) VALUES (1, 1, 9101, ?, ?, ?, 'S', 'N')",
					d, "DEPENDENTE " + d, Date.valueOf( "2010-03-0" + d ) );
		}
		assertEquals( 1, calcula( "052024", CalculoFolha.TIPO_MENSAL, 9101 ).colaboradores );
		// 1412 x 7,5% + 1254,68 x 9% + 1333,35 x 12% + 999,97 x 14% = 518,82
		confere( "518.82", coluna( "VLRINSSFOLHA", "052024", "MS", 9101 ) );
		// base 5000 - 518,82 - 2 x 189,59 = 4102,00; 22,5% - 662,77 = 260,18
		confere( "4102.00", coluna( "BASEIRRFFOLHA", "052024", "MS", 9101 ) );
		confere( "260.18", coluna( "VLRIRRFFOLHA", "052024", "MS", 9101 ) );
		confere( "4221.00", coluna( "VLRLIQFOLHA", "052024", "MS", 9101 ) );
	}

	/** 1ª parcela do 13º: metade do salário pelos 12 avos, sem INSS nem IRRF, com FGTS. */
	@Test
	void decimoTerceiroPrimeiraParcela() throws Exception {
		ApoioTeste.colab( 9102, "COLABORADOR DECIMO TESTE", "4000", "2019-06-03" );
		calcula( "112024", CalculoFolha.TIPO_13_1, 9102 );
		confere( "2000.00", coluna( "TOTPROVFOLHA", "112024", "1P", 9102 ) );
		confere( "0.00", coluna( "TOTDESCFOLHA", "112024", "1P", 9102 ) );
		confere( "2000.00", coluna( "VLRLIQFOLHA", "112024", "1P", 9102 ) );
		confere( "160.00", coluna( "VLRFGTSFOLHA", "112024", "1P", 9102 ) );
	}

	/** Dispensa sem justa causa em 15/06/2024 com aviso indenizado: saldo, aviso, 13º e férias proporcionais, multa do FGTS. */
	@Test
	void rescisaoSemJustaCausa() throws Exception {
		ApoioTeste.colab( 9103, "COLABORADOR RESCISAO TESTE", "3000", "2023-02-01" );
		sql( "INSERT INTO RHRESCISAO (CODEMP, CODFILIAL, MATCOLAB, SEQRESC, DTRESC, TIPORESC, AVISORESC, DIASFERVENCRESC, SALDOFGTSRESC) "
				+ "VALUES (1, 1, 9103, 1, ?, 'SJC', 'I', 0, 5000)", Date.valueOf( "2024-06-15" ) );
		calcula( "062024", CalculoFolha.TIPO_RESCISAO, 9103 );
		// saldo 1500 + aviso 33 dias 3300 + 13º 7/12 1750 + férias 6/12 1500 + 1/3 500
		confere( "8550.00", coluna( "TOTPROVFOLHA", "062024", "RS", 9103 ) );
		// INSS em separado: saldo 113,82 + 13º 136,32; sem IRRF
		confere( "250.14", coluna( "VLRINSSFOLHA", "062024", "RS", 9103 ) );
		confere( "8299.86", coluna( "VLRLIQFOLHA", "062024", "RS", 9103 ) );
		confere( "2000.00", valor( "SELECT VLRMULTAFGTSRESC FROM RHRESCISAO WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=9103" ) );
	}
}
