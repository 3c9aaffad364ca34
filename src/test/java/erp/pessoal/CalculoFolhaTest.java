package erp.pessoal;

import static erp.BancoTeste.sql;
import static erp.BancoTeste.valor;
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
		folha2024();
	}

	private static CalculoFolha.Resultado calcula( String periodo, String tipo, int mat ) throws Exception {
		return new CalculoFolha( BancoTeste.conecta() ).calcular( 1, 1, periodo, tipo, false, mat, "TESTE" );
	}

	private static BigDecimal coluna( String col, String periodo, String tipo, int mat ) throws Exception {
		return (BigDecimal) valor( String.format( COLAB, col ), periodo, tipo, mat );
	}

	private static void confere( String esperado, BigDecimal valor ) {
		assertEquals( 0, new BigDecimal( esperado ).compareTo( valor ), esperado + " <> " + valor );
	}

	/** Salário de 5.000,00 com dois dependentes: INSS pela tabela progressiva e IRRF com a dedução dos dependentes. */
	@Test
	void mensalComDependentes() throws Exception {
		colab( 9101, "COLABORADOR MENSAL TESTE", "5000", "2020-01-10" );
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
		colab( 9102, "COLABORADOR DECIMO TESTE", "4000", "2019-06-03" );
		calcula( "112024", CalculoFolha.TIPO_13_1, 9102 );
		confere( "2000.00", coluna( "TOTPROVFOLHA", "112024", "1P", 9102 ) );
		confere( "0.00", coluna( "TOTDESCFOLHA", "112024", "1P", 9102 ) );
		confere( "2000.00", coluna( "VLRLIQFOLHA", "112024", "1P", 9102 ) );
		confere( "160.00", coluna( "VLRFGTSFOLHA", "112024", "1P", 9102 ) );
	}

	/** Dispensa sem justa causa em 15/06/2024 com aviso indenizado: saldo, aviso, 13º e férias proporcionais, multa do FGTS. */
	@Test
	void rescisaoSemJustaCausa() throws Exception {
		colab( 9103, "COLABORADOR RESCISAO TESTE", "3000", "2023-02-01" );
		sql( "INSERT INTO RHRESCISAO (CODEMP, CODFILIAL, MATCOLAB, SEQRESC, DTRESC, TIPORESC, AVISORESC, DIASFERVENCRESC, SALDOFGTSRESC) "
				+ "VALUES (1, 1, 9103, 1, ?, 'SJC', 'I', 0, 5000)", Date.valueOf( "2024-06-15" ) );
		calcula( "062024", CalculoFolha.TIPO_RESCISAO, 9103 );
		// saldo 1500 + aviso 33 dias 3300 + 13º 7/12 1750 + férias 6/12 1500 + 1/3 500
		confere( "8550.00", coluna( "TOTPROVFOLHA", "062024", "RS", 9103 ) );
		// INSS em separado: saldo 113,82 + 13º 136,32; sem IRRF
		confere( "250.14", coluna( "VLRINSSFOLHA", "062024", "RS", 9103 ) );
		confere( "8299.86", coluna( "VLRLIQFOLHA", "062024", "RS", 9103 ) );
		confere( "2000.00", (BigDecimal) valor( "SELECT VLRMULTAFGTSRESC FROM RHRESCISAO WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=9103" ) );
	}

	/** Parâmetros, tabelas de INSS e IRRF de 2024 e as verbas de sistema usadas pelos cálculos. */
	public static void folha2024() throws Exception {
		Date vig = Date.valueOf( "2024-01-01" );
		sql( "UPDATE OR INSERT INTO RHPARAMFOLHA (CODEMP, CODFILIAL, DTVIGPARAM, SALMINIMO, DEDDEPIR, DEDSIMPLIFIRRF) VALUES (1, 1, ?, 1412, 189.59, 564.80) "
				+ "MATCHING (CODEMP, CODFILIAL, DTVIGPARAM)", vig );
		String[][] inss = { { "1412.00", "7.5" }, { "2666.68", "9" }, { "4000.03", "12" }, { "7786.02", "14" } };
		for ( int i = 0; i < inss.length; i++ ) {
			sql( "UPDATE OR INSERT INTO RHTABINSS (CODEMP, CODFILIAL, DTVIGINSS, SEQFAIXAINSS, TETOFAIXAINSS, ALIQFAIXAINSS) VALUES (1, 1, ?, ?, ?, ?) "
					+ "MATCHING (CODEMP, CODFILIAL, DTVIGINSS, SEQFAIXAINSS)", vig, i + 1, new BigDecimal( inss[ i ][ 0 ] ), new BigDecimal( inss[ i ][ 1 ] ) );
		}
		String[][] irrf = { { "2259.20", "0", "0" }, { "2826.65", "7.5", "169.44" }, { "3751.05", "15", "381.44" }, { "4664.68", "22.5", "662.77" },
				{ "999999999.99", "27.5", "896.00" } };
		for ( int i = 0; i < irrf.length; i++ ) {
			sql( "UPDATE OR INSERT INTO RHTABIRRF (CODEMP, CODFILIAL, DTVIGIRRF, SEQFAIXAIRRF, TETOFAIXAIRRF, ALIQFAIXAIRRF, DEDUCAOFAIXAIRRF) VALUES (1, 1, ?, ?, ?, ?, ?) "
					+ "MATCHING (CODEMP, CODFILIAL, DTVIGIRRF, SEQFAIXAIRRF)", vig, i + 1, new BigDecimal( irrf[ i ][ 0 ] ), new BigDecimal( irrf[ i ][ 1 ] ),
					new BigDecimal( irrf[ i ][ 2 ] ) );
		}
		String[] prov = { "SAL", "P13", "D13", "AVP", "FVE", "FPR", "TFRE" };
		String[] desc = { "INSS", "IRRF", "A13", "DAVP", "I13", "R13" };
		int cod = 901;
		for ( String[] lista : new String[][] { prov, desc } ) {
			String inc = lista == prov ? "S" : "N";
			for ( String k : lista ) {
				sql( "UPDATE OR INSERT INTO RHVERBA (CODEMP, CODFILIAL, CODVERBA, DESCVERBA, SISTVERBA, CARACTERISTICA, IR, INSS, FGTS) VALUES (1, 1, ?, ?, ?, '0', ?, ?, ?) "
						+ "MATCHING (CODEMP, CODFILIAL, CODVERBA)", cod++, "VERBA TESTE " + k, k, inc, inc, inc );
			}
		}
	}

	/** Colaborador mensalista (CLT, admitido) com o salário em vigor desde a admissão; apaga o que havia da matrícula. */
	public static void colab( int mat, String nome, String salario, String admissao ) throws Exception {
		for ( String t : new String[] { "RHFOLHAITEM", "RHFOLHACOLAB", "RHCOLABORADORDEP", "RHCOLABORADORSAL", "RHRESCISAO", "RHPONTO", "RHCOLABORADOR" } ) {
			sql( "DELETE FROM " + t + " WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=?", mat );
		}
		sql( "INSERT INTO RHCOLABORADOR (CODEMP, CODFILIAL, MATCOLAB, NOMECOLAB, DTADMISSAO, STATUSCOLAB, REGIMECOLAB, TIPOPAGCOLAB) VALUES (1, 1, ?, ?, ?, 'AD', 'CL', 'M')",
				mat, nome, Date.valueOf( admissao ) );
		sql( "INSERT INTO RHCOLABORADORSAL (CODEMP, CODFILIAL, MATCOLAB, SEQSAL, VALORSAL, DTVIGOR) VALUES (1, 1, ?, 1, ?, ?)", mat, new BigDecimal( salario ),
				Date.valueOf( admissao ) );
	}
}
