/*
 * Checks the AI tax assistants against a local HTTP server from IAStandIn, to which both the
 * OpenAI and Gemini URLs are pointed. After seeding NCM 99999903 and removing its classification,
 * the test reads fields from the JSON of the OpenAI and multi-provider calls. It then loads the
 * Gemini answer into EAnaliseTributaria, confirms it, and checks the LFCLFISCAL row with its rate
 * and codes. The server is stopped in finally, even when an assertion fails.
 */
package erp.fiscal;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ia.IAStandIn;

/** The AI tax assistant: the suggestion of the AI service (stand-in) reviewed on EAnaliseTributaria and saved as fiscal classification. */
class AnaliseTributariaTest {

	@Test
	void sugestaoDaIAViraClassificacaoFiscal() throws Exception {
		Connection con = inicia();
		HttpServer ia = IAStandIn.inicia( 0 );
		try {
			String sUrl = "http://localhost:" + ia.getAddress().getPort();
			Aplicativo.urlOpenAI = sUrl + "/v1/chat/completions";
			Aplicativo.urlGemini = sUrl + "/v1beta/models/";
			exec( con, "UPDATE OR INSERT INTO LFNCM (CODNCM, DESCNCM, ATIVA) VALUES ('99999903', 'PARAFUSOS DE TESTE', 'S') MATCHING (CODNCM)" );
			// The confirm must create this classification anew, so any earlier row is removed.
			exec( con, "DELETE FROM LFCLFISCAL WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC='99999903'" );
			String sProduto = "Parafuso de teste";
			assertEquals( "99999903", Funcoes.extrairValorJson( AssistenteTribOpenAI.consultarTributacao( sProduto + " 9999.99.03", "RJ", "1", "" ), "ncm" ) );
			assertEquals( "102", Funcoes.extrairValorJson( AssistenteTribMultiIA.consultarTributacao( AssistenteTribMultiIA.PROVEDOR_OPENAI, "chave", sProduto, "RJ", "1", "9999.99.03" ), "cst_icms" ) );
			String sJson = AssistenteTribMultiIA.consultarTributacao( AssistenteTribMultiIA.PROVEDOR_GEMINI, "chave", sProduto, "SP", "3", "NCM 9999.99.03" );
			EAnaliseTributaria tela = abre( EAnaliseTributaria::new );
			edt( () -> tela.iniciarAnaliseJSON( sJson, null, con ) );
			assertEquals( "PARAFUSOS DE TESTE", tela.getDescFisc() );
			clica( tela, "btConfirmar" );
			// The collected messages become the failure text, showing why the save did not happen.
			assertEquals( 0, new BigDecimal( "18" ).compareTo( (BigDecimal) valor( con,
					"SELECT ALIQFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC='99999903' AND CODTRATTRIB='00' AND CODREGRA='TRIB' AND CSTPISSAI='01' AND CSTPISENT='50'" ) ),
					mensagens.toString() );
		}
		finally {
			ia.stop( 0 );
		}
	}
}
