package erp.financeiro;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.funcoes.Funcoes;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;

import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Itaú CNAB 400 return file: a liquidation of installment 1 of title 9151 settles it; installment 2 stays open; a line for an unknown title is refused. A Banco do Brasil one settles into the bank's account. */
public class RetornoBancarioTest {

	private static Connection con;

	private static EImpRetBancario tela;

	private static Tabela tab;

	@BeforeAll
	static void importa() throws Exception {
		con = inicia();
		PagamentoParcelaTest.titulo( 9151, "52998224725", 2, "80.00", "2031-06-10", "341", "09" );
		File arq = new File( "target/retorno-itau-teste.ret" ).getAbsoluteFile();
		Files.write( arq.toPath(), Arrays.asList( header( "341BANCO ITAU SA  " ), detalhe( "9151/1", "06", "8000", 1 ), detalhe( "99999/9", "06", "5000", 2 ) ) );
		tela = new EImpRetBancario();
		tela.setConexao( con );
		RemessaCNABTest.salvaComo( arq );
		( (JButton) campo( tela, "btCarregar" ) ).doClick();
		tab = campo( tela, "tabManut" );
		avisos();
	}

	/** Header of the return of the bank (code and name). */
	private static String header( String sBanco ) {
		return Funcoes.adicionaEspacos( "02RETORNO01COBRANCA       123400123456        " + Funcoes.adicionaEspacos( "EMPRESA PADRAO LTDA", 30 ) + sBanco + "150631", 394 )
				+ "000001";
	}

	/** Detail record of the return (Itaú positions, the others' fields at the same places; their values zero): document, occurrence, paid value in cents. */
	private static String detalhe( String sDoc, String sOcorr, String sPago, int iSeq ) {
		StringBuilder sb = new StringBuilder( Funcoes.replicate( " ", 400 ) );
		sb.replace( 0, 37, "10211222333000181123400123456        " );
		sb.replace( 37, 62, Funcoes.adicionaEspacos( sDoc, 25 ) );
		sb.replace( 82, 94, "00900091410" + "1" );
		sb.replace( 107, 126, "I" + sOcorr + "150631" + Funcoes.adicionaEspacos( sDoc, 10 ) );
		sb.replace( 146, 175, "100631" + "0000000008000" + "341" + "00000" + "01" );
		sb.replace( 175, 292, Funcoes.replicate( "0", 117 ) );
		sb.replace( 253, 266, Funcoes.strZero( sPago, 13 ) );
		sb.replace( 295, 301, "160631" );
		sb.replace( 394, 400, Funcoes.strZero( String.valueOf( iSeq + 1 ), 6 ) );
		return sb.toString();
	}

	/** Loads a return file of the given lines in a new screen and settles its first row. */
	private static void baixaPrimeiraLinha( String sArq, String... linhas ) throws Exception {
		File arq = new File( "target/" + sArq ).getAbsoluteFile();
		Files.write( arq.toPath(), Arrays.asList( linhas ) );
		EImpRetBancario t = new EImpRetBancario();
		t.setConexao( con );
		RemessaCNABTest.salvaComo( arq );
		( (JButton) campo( t, "btCarregar" ) ).doClick();
		( (Tabela) campo( t, "tabManut" ) ).setLinhaSel( 0 );
		( (JButton) campo( t, "btBaixaManut" ) ).doClick();
	}

	@Test
	void liquidacaoBaixaSoOTituloNomeado() throws Exception {
		assertEquals( "341", ( (org.elsatia.componentes.JTextFieldFK) campo( tela, "txtCodBanco" ) ).getVlrString() );
		assertEquals( 9151, tab.getValor( 0, 35 ) );
		assertEquals( 1, tab.getValor( 0, 36 ) );
		tab.setLinhaSel( 0 );
		( (JButton) campo( tela, "btBaixaManut" ) ).doClick();
		assertEquals( "RP", valor( "SELECT STATUSITREC FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9151 AND NPARCITREC=1" ) );
		assertEquals( 0, new BigDecimal( "80.00" ).compareTo( (BigDecimal) valor( "SELECT VLRPAGOITREC FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9151 AND NPARCITREC=1" ) ) );
		assertEquals( java.sql.Date.valueOf( "2031-06-15" ), valor( "SELECT DTPAGOITREC FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9151 AND NPARCITREC=1" ) );
		assertEquals( "R1", valor( "SELECT STATUSITREC FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9151 AND NPARCITREC=2" ) );
		assertEquals( 0, BigDecimal.ZERO.compareTo( (BigDecimal) valor( "SELECT VLRPAGOITREC FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9151 AND NPARCITREC=2" ) ) );
		assertEquals( List.of( "Confirma a baixa do Título selecionado?" ), avisos() );
	}

	/** A Banco do Brasil return settles the installment into the account of the bank's boleto model and posts its entry there. */
	@Test
	void retornoBBBaixaNaContaDoBanco() throws Exception {
		PagamentoParcelaTest.titulo( 9152, "52998224725", 1, "80.00", "2031-06-10", "001", "17" );
		baixaPrimeiraLinha( "retorno-bb-teste.ret", header( "001BANCO DO BRASIL" ), detalhe( "9152/1", "06", "8000", 1 ) );
		assertEquals( "RP", valor( "SELECT STATUSITREC FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9152 AND NPARCITREC=1" ) );
		assertEquals( "54321-0", valor( "SELECT NUMCONTA FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9152 AND NPARCITREC=1" ) );
		assertEquals( 0, new BigDecimal( "80.00" ).compareTo( PagamentoParcelaTest.entrada( 9152, 1, "1000000000002" ) ) );
		avisos();
	}

	/** A title whose payment plan carries a cost centre of 2031 is settled with that cost centre and its year. */
	@Test
	void baixaComOAnoDoCentroDeCusto() throws Exception {
		PagamentoParcelaTest.titulo( 9153, "52998224725", 1, "80.00", "2031-06-10", "341", "09" );
		sql( "UPDATE OR INSERT INTO FNCC (CODEMP, CODFILIAL, CODCC, ANOCC, DESCCC) VALUES (1, 1, '9.01', 2031, 'CURSOS')" );
		sql( "UPDATE OR INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, CODEMPPN, CODFILIALPN, CODPLAN, CODEMPCC, CODFILIALCC, CODCC, ANOCC) "
				+ "VALUES (1, 1, 9153, 'CURSOS', 1, 1, '3000000000001', 1, 1, '9.01', 2031)" );
		sql( "UPDATE FNRECEBER SET CODPLANOPAG=9153 WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9153" );
		baixaPrimeiraLinha( "retorno-itau-cc-teste.ret", header( "341BANCO ITAU SA  " ), detalhe( "9153/1", "06", "8000", 1 ) );
		assertEquals( "RP 9.01 2031", valor( "SELECT STATUSITREC || ' ' || CODCC || ' ' || ANOCC FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9153 AND NPARCITREC=1" ) );
		avisos();
	}

	@Test
	void linhaDeTituloDesconhecidoNaoBaixa() throws Exception {
		assertEquals( "", String.valueOf( tab.getValor( 1, 35 ) ).trim().replace( "null", "" ) );
		tab.setLinhaSel( 1 );
		( (JButton) campo( tela, "btBaixaManut" ) ).doClick();
		List<String> l = avisos();
		assertTrue( l.contains( "Título não foi identificado!" ), String.valueOf( l ) );
		assertEquals( 0, ( (Number) valor( "SELECT COUNT(*) FROM FNITRECEBER WHERE DOCBOLETO='99999/9'" ) ).intValue() );
	}
}
