package erp.financeiro;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.telas.Aplicativo;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import org.elsatia.componentes.ListaCampos;
import org.junit.jupiter.api.Test;

/** Banco do Brasil boleto of the shipped model 1 (convênio of 7 digits, carteira 17) of a made-up title of 250.00 due 15/08/2031: bar code and digitable line. */
public class BoletoTest {

	@Test
	void linhaDigitavelDoBoleto() throws Exception {
		Connection con = inicia();
		PagamentoParcelaTest.titulo( 9171, "52998224725", 1, "250.00", "2031-08-15", "001", "17" );

		EGeraBoletos tela = new EGeraBoletos();
		tela.setConexao( con );
		txt( tela, "txtCodModBol" ).setVlrInteger( 1 );
		( (ListaCampos) campo( tela, "lcModBol" ) ).carregaDados();
		poe( tela, "txtDataini", "15/08/2031", "txtDatafim", "15/08/2031" );
		clica( tela, "btGerar" );

		String sLinha = "00190.00009 01234.567004 00917.101172 9 33650000025000";
		assertEquals( sLinha, valor( "SELECT LINHADIGBOLETO FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9171 AND NPARCITREC=1" ) );
		assertEquals( "00199336500000250000000001234567000091710117",
				valor( "SELECT CODBARBOLETO FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9171 AND NPARCITREC=1" ) );
		String sRel = relatorio();
		assertTrue( sRel.contains( sLinha ) && sRel.contains( "CLIENTE TESTE 9171" ), sRel );
		assertTrue( new File( Aplicativo.pastaSistema, "boletos/BoletoE001F001AssociadosAtivos.pdf" ).length() > 0 );
		List<String> l = avisos();
		assertTrue( l.stream().noneMatch( s -> s.startsWith( "Erro" ) ), String.valueOf( l ) );
	}
}
