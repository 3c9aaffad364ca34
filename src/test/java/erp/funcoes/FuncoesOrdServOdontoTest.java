package erp.funcoes;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

/** XML of an odontological service order read from the database: issuer, client and items under their own tags. */
class FuncoesOrdServOdontoTest {

	@Test
	void xmlDaOSTrazEmitenteClienteEItens() throws Exception {
		Connection con = inicia();
		// Client and product 9101 come from EOrdServicoTest's data; the client's name is checked
		// in the XML.
		br.com.torsalio.modulos.pad.EOrdServicoTest.dados( con );
		// Items are removed before the order they belong to, here and in the cleanup.
		exec( con, "DELETE FROM ATITORDSERVODONTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=9101" );
		exec( con, "DELETE FROM ATORDSERVODONTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=9101" );
		exec( con, "INSERT INTO ATORDSERVODONTO (CODEMP, CODFILIAL, CODOS, TIPOOS, DTOS, CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, "
				+ "CODEMPVD, CODFILIALVD, CODVEND, VLRPRODOS, VLRLIQOS) VALUES (1, 1, 9101, 'O', CURRENT_DATE, 1, 1, 9101, 1, 1, 1, 1, 1, 1, 100, 100)" );
		exec( con, "INSERT INTO ATITORDSERVODONTO (CODEMP, CODFILIAL, CODOS, CODITOS, TIPOOS, CODEMPPD, CODFILIALPD, CODPROD, QTDITOS, PRECOITOS, VLRPRODITOS, "
				+ "VLRLIQITOS, NUMDENTE) VALUES (1, 1, 9101, 1, 'O', 1, 1, 9101, 1, 100, 100, 100, 11)" );
		try {
			File f = File.createTempFile( "osodonto", ".xml" );
			FuncoesOrdServOdonto.gerarXMLOrdServico( FuncoesOrdServOdonto.getOrdemServico( 9101 ), f.getPath() );
			String sXml = Files.readString( f.toPath() );
			String sCnpj = (String) valor( con, "SELECT CNPJFILIAL FROM SGFILIAL WHERE CODEMP=1 AND CODFILIAL=1" );
			// The Id is the filial's CNPJ followed by the order code padded to 8 digits: 9101
			// gives "00009101".
			assertTrue( sXml.contains( "<OrdemServico versao=\"1.00\" Id=\"" + sCnpj + "00009101\">" ), sXml );
			assertTrue( sXml.contains( "<razCli>CLIENTE TESTE OS</razCli>" ) && sXml.contains( "<Item>" ) && sXml.contains( "<numDente>11</numDente>" ), sXml );
			f.delete();
		}
		finally {
			// Runs even when an assertion fails, so order 9101 does not remain for other tests.
			exec( con, "DELETE FROM ATITORDSERVODONTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=9101" );
			exec( con, "DELETE FROM ATORDSERVODONTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=9101" );
		}
	}
}
