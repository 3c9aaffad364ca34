package erp.pessoal;

import static erp.BancoTeste.abre;
import static erp.BancoTeste.clica;
import static erp.BancoTeste.fecha;
import static erp.BancoTeste.mensagens;
import static erp.BancoTeste.poe;
import static erp.BancoTeste.sql;
import static erp.BancoTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.BancoTeste;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.jupiter.api.Test;

/** Cálculo da folha de um colaborador inventado, com os parâmetros, as tabelas de 2026 e as verbas de sistema do banco criado. */
public class CalculoFolhaTest {

	/**
	 * Template for one payroll column of a collaborator: %s is the column, and the parameters are
	 * period, payroll type and registration number. Company and branch are always 1.
	 */
	private static final String COLAB = "SELECT %s FROM RHFOLHACOLAB WHERE CODEMP=1 AND CODFILIAL=1 AND PERIODO=? AND TIPOFOLHA=? AND MATCOLAB=?";

	private static CalculoFolha.Resultado calcula( String periodo, String tipo, int mat ) throws Exception {
		// Each calculation opens its own connection and covers only the given registration number.
		return new CalculoFolha( BancoTeste.conecta() ).calcular( 1, 1, periodo, tipo, false, mat, "TESTE" );
	}

	private static BigDecimal coluna( String col, String periodo, String tipo, int mat ) throws Exception {
		return (BigDecimal) valor( String.format( COLAB, col ), periodo, tipo, mat );
	}

	private static void confere( String esperado, BigDecimal valor ) {
		// compareTo ignores scale, so 641.51 and 641.510 count as equal where equals would fail.
		assertEquals( 0, new BigDecimal( esperado ).compareTo( valor ), esperado + " <> " + valor );
	}

	/** Salário de 6.000,00 com dois dependentes: INSS pela tabela progressiva e IRRF com a dedução dos dependentes e o redutor de 2026. */
	@Test
	void mensalComDependentes() throws Exception {
		colab( 9101, "COLABORADOR MENSAL TESTE", "6000", "2020-01-10" );
		for ( int d = 1; d <= 2; d++ ) {
			sql( "INSERT INTO RHCOLABORADORDEP (CODEMP, CODFILIAL, MATCOLAB, SEQDEP, NOMEDEP, DTNASCDEP, DEPIRDEP, DEPSALFAMDEP) VALUES (1, 1, 9101, ?, ?, ?, 'S', 'N')",
					d, "DEPENDENTE " + d, Date.valueOf( "2010-03-0" + d ) );
		}
		// A count of 1 shows that the collaborator created above was picked up by the calculation.
		assertEquals( 1, calcula( "052026", CalculoFolha.TIPO_MENSAL, 9101 ).colaboradores );
		// 1621 x 7,5% + 1281,84 x 9% + 1451,43 x 12% + 1645,73 x 14% = 641,51
		confere( "641.51", coluna( "VLRINSSFOLHA", "052026", "MS", 9101 ) );
		// base 6000 - 641,51 - 2 x 189,59 = 4979,31; 27,5% - 908,73 = 460,58, menos o redutor 978,62 - 0,133145 x 6000 = 179,75
		confere( "4979.31", coluna( "BASEIRRFFOLHA", "052026", "MS", 9101 ) );
		// IRRF 460.58 - 179.75 = 280.83.
		confere( "280.83", coluna( "VLRIRRFFOLHA", "052026", "MS", 9101 ) );
		// Net pay 6000 - 641.51 - 280.83 = 5077.66.
		confere( "5077.66", coluna( "VLRLIQFOLHA", "052026", "MS", 9101 ) );
	}

	/** 1ª parcela do 13º: metade do salário pelos 12 avos, sem INSS nem IRRF, com FGTS. */
	@Test
	void decimoTerceiroPrimeiraParcela() throws Exception {
		colab( 9102, "COLABORADOR DECIMO TESTE", "4000", "2019-06-03" );
		calcula( "112026", CalculoFolha.TIPO_13_1, 9102 );
		// Half of 4000 is 2000, with the full 12 avos because admission was in 2019.
		confere( "2000.00", coluna( "TOTPROVFOLHA", "112026", "1P", 9102 ) );
		confere( "0.00", coluna( "TOTDESCFOLHA", "112026", "1P", 9102 ) );
		confere( "2000.00", coluna( "VLRLIQFOLHA", "112026", "1P", 9102 ) );
		// FGTS at 8% of 2000 = 160.
		confere( "160.00", coluna( "VLRFGTSFOLHA", "112026", "1P", 9102 ) );
	}

	/** Dispensa sem justa causa em 15/06/2026 com aviso indenizado: saldo, aviso, 13º e férias proporcionais, multa do FGTS. */
	@Test
	void rescisaoSemJustaCausa() throws Exception {
		colab( 9103, "COLABORADOR RESCISAO TESTE", "3000", "2025-02-01" );
		sql( "INSERT INTO RHRESCISAO (CODEMP, CODFILIAL, MATCOLAB, SEQRESC, DTRESC, TIPORESC, AVISORESC, DIASFERVENCRESC, SALDOFGTSRESC) "
				+ "VALUES (1, 1, 9103, 1, ?, 'SJC', 'I', 0, 5000)", Date.valueOf( "2026-06-15" ) );
		// The period 062026 must be the month of the dismissal date.
		calcula( "062026", CalculoFolha.TIPO_RESCISAO, 9103 );
		// saldo 1500 + aviso 33 dias 3300 + 13º 7/12 1750 + férias 6/12 1500 + 1/3 500
		confere( "8550.00", coluna( "TOTPROVFOLHA", "062026", "RS", 9103 ) );
		// INSS em separado: saldo 112,50 + 13º 133,19; sem IRRF
		confere( "245.69", coluna( "VLRINSSFOLHA", "062026", "RS", 9103 ) );
		// 8550 - 245.69 = 8304.31.
		confere( "8304.31", coluna( "VLRLIQFOLHA", "062026", "RS", 9103 ) );
		// Fine of 40% on the FGTS balance of 5000 = 2000.
		confere( "2000.00", (BigDecimal) valor( "SELECT VLRMULTAFGTSRESC FROM RHRESCISAO WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=9103" ) );
	}

	/** Colaborador cadastrado na tela (turno, função e departamento 1 do banco criado) com salário de 4.000,00: folha de 06/2026 pelos parâmetros de 2026. */
	@Test
	void colaboradorCadastradoNaTela() throws Exception {
		BancoTeste.inicia();
		// The screen inserts the collaborator itself, so only the old rows are removed here, not
		// recreated by colab.
		apaga( 9104 );
		EColaborador tela = abre( EColaborador::new );
		clica( tela, "nav.btNovo" );
		poe( tela, "txtCod", 9104, "txtDesc", "COLABORADOR TELA TESTE", "txtDtAdmissao", Date.valueOf( "2026-03-10" ), "txtApelido", "TELA", "cbSexo", "F",
				"txtCodTurno", 1, "txtCodFuncao", 1, "txtCodDepto", 1, "cbStatus", "AD" );
		clica( tela, "nav.btSalvar" );
		clica( tela, "navSal.btNovo" );
		poe( tela, "txtVlrSalario", new BigDecimal( "4000" ), "txtDtVigor", Date.valueOf( "2026-03-10" ) );
		clica( tela, "navSal.btSalvar" );
		fecha( tela );
		assertEquals( 1, calcula( "062026", CalculoFolha.TIPO_MENSAL, 9104 ).colaboradores, "mensagens: " + mensagens );
		// 1621 x 7,5% + 1281,84 x 9% + 1097,16 x 12% = 368,60
		confere( "368.60", coluna( "VLRINSSFOLHA", "062026", "MS", 9104 ) );
		// bruto até 5.000,00: isento de IRRF
		confere( "0.00", coluna( "VLRIRRFFOLHA", "062026", "MS", 9104 ) );
		// 4000 - 368.60 = 3631.40.
		confere( "3631.40", coluna( "VLRLIQFOLHA", "062026", "MS", 9104 ) );
	}

	/** Apaga o colaborador da matrícula e o que é dele. */
	private static void apaga( int mat ) throws Exception {
		// RHCOLABORADOR comes last, after every row that carries its registration number.
		for ( String t : new String[] { "RHFOLHAITEM", "RHFOLHACOLAB", "RHCOLABORADORDEP", "RHCOLABORADORSAL", "RHRESCISAO", "RHPONTO", "RHCOLABORADOR" } ) {
			sql( "DELETE FROM " + t + " WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=?", mat );
		}
	}

	/** Colaborador mensalista (CLT, admitido) com o salário em vigor desde a admissão; apaga o que havia da matrícula. */
	public static void colab( int mat, String nome, String salario, String admissao ) throws Exception {
		// Clearing first lets the same registration number be reused on reruns against the same
		// database.
		apaga( mat );
		sql( "INSERT INTO RHCOLABORADOR (CODEMP, CODFILIAL, MATCOLAB, NOMECOLAB, DTADMISSAO, STATUSCOLAB, REGIMECOLAB, TIPOPAGCOLAB) VALUES (1, 1, ?, ?, ?, 'AD', 'CL', 'M')",
				mat, nome, Date.valueOf( admissao ) );
		// The salary is in force from admission, so every period after that finds one.
		sql( "INSERT INTO RHCOLABORADORSAL (CODEMP, CODFILIAL, MATCOLAB, SEQSAL, VALORSAL, DTVIGOR) VALUES (1, 1, ?, 1, ?, ?)", mat, new BigDecimal( salario ),
				Date.valueOf( admissao ) );
	}
}
