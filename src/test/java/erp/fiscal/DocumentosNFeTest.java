/*
 * Covers screens and the emitter that act on sales made by ReemissaoTest.criaVenda, each under its
 * own sale code, on the connection ReemissaoTest.preparaNFe prepares once for the class. Screens
 * get their codes through carrega or poe, a button is clicked, and the resulting sale rows, XML
 * files and CPNFEDEST rows are read back with SQL. Tests that change global state, such as
 * Aplicativo's static fields or the branch and client CNPJs, restore it in finally blocks, because
 * every later test shares that state.
 */
package erp.fiscal;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.torsalio.modulos.pad.PSincronizaDBTest;
import erp.funcoes.FuncoesVendas;
import erp.nfe.EmissorNFeNFCe400;
import erp.telas.Aplicativo;

import java.io.File;
import java.sql.Connection;

import org.elsatia.componentes.ListaCampos;
import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The documents made from sales: the NF-e in place of an NFC-e, and the pending notes sent again to the SEFAZ stand-in. */
class DocumentosNFeTest {

	/**
	 * Shared by every test. It is set only in prepara, which JUnit runs before any test.
	 */
	static Connection con;

	@BeforeAll
	static void prepara() throws Exception {
		con = ReemissaoTest.preparaNFe();
	}

	/** Puts the code in the field and loads its lookup, as leaving the field does. */
	private static void carrega( Object tela, String sCampo, int iCod, String sLista ) throws Exception {
		poe( tela, sCampo, iCod );
		ListaCampos lc = campo( tela, sLista );
		// carregaDados runs through edt, the helper this file uses for work on screen components.
		edt( () -> lc.carregaDados() );
	}

	@Test
	void nfeEmSubstituicaoANFCe() throws Exception {
		// The access key stored on the source sale is expected to reappear in the new sale's
		// INFCOMPLINTCONTRIB.
		String sChave = "35200311222333000181650040009904031000000001";
		ReemissaoTest.criaVenda( 990403, "65" );
		exec( con, "UPDATE VDVENDA SET STATUSNFE='N', CHAVENFECTE=?, NPROTNFE='135200000009904' WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=990403", sChave );
		// The movement type's CODDOCFISC '55' and SERIE '4' are the values expected on the new
		// sale, along with the type code and client 990401.
		exec( con, "UPDATE OR INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, CODDOCFISC, SERIE, ESTIPOMOV) VALUES (1, 1, 990402, 'NFE SUBSTITUICAO',"
				+ " 'SU', '55', '4', 'S') MATCHING (CODEMP, CODFILIAL, CODTIPOMOV)" );
		EGeraNFeEmSubstNFCe tela = abre( EGeraNFeEmSubstNFCe::new );
		carrega( tela, "txtCodVenda", 990403, "lcVenda" );
		carrega( tela, "txtCodTipoMovTMS", 990402, "lcTipoMov" );
		carrega( tela, "txtCodCli", 990401, "lcCli" );
		// nao is assigned before btExecutar, since the screen's questions come up during that
		// click.
		nao = "Deseja carregar";
		clica( tela, "btExecutar" );
		// The screen writes the new sale's code into txtCodVendaDestino. A code of zero or less
		// means nothing was created.
		int iNova = txt( tela, "txtCodVendaDestino" ).getVlrInteger();
		assertTrue( iNova > 0, mensagens.toString() );
		// COALESCE turns a null STATUSNFE into '-'. The string comparison therefore requires the
		// new sale to have no NF-e status yet.
		assertEquals( "55|990402|4|990401|-", valor( con, "SELECT CODDOCFISC || '|' || CODTIPOMOV || '|' || TRIM(SERIE) || '|' || CODCLI || '|' || COALESCE(STATUSNFE, '-')"
				+ " FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iNova ) );
		assertTrue( String.valueOf( valor( con, "SELECT INFCOMPLINTCONTRIB FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iNova ) ).contains( sChave ) );
		assertEquals( 990403, valor( con, "SELECT CODVENDAREF FROM VDVENDAREF WHERE CODEMP=1 AND CODFILIAL=1 AND CODVENDA=?", iNova ) );
		// The new sale's items must total 200.
		assertEquals( 200, ( (Number) valor( con, "SELECT SUM(VLRLIQITVENDA) FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iNova ) ).intValue() );
	}

	@Test
	void reprocessaNFePendente() throws Exception {
		ReemissaoTest.criaVenda( 990402, "55" );
		EProcessaNFeNFCeCont tela = edt( EProcessaNFeNFCeCont::new );
		edt( () -> tela.setConexao( con ) );
		// A range of a single document limits the run to sale 990402.
		poe( tela, "rgNota", "N", "txtDocIni", 990402, "txtDocFim", 990402, "cbMudarCliParaConsumidor", "N" );
		clica( tela, "btExec" );
		assertEquals( "N", FuncoesVendas.getStatusNFe( con, 990402 ).trim(), mensagens.toString() + erp.telas.Aplicativo.ocorrencias );
		File proc = new File( EmissorNFeNFCe400.getArquivoXmlNFeProc() );
		// The processed XML named by EmissorNFeNFCe400.getArquivoXmlNFeProc() must be the sale's
		// key plus "-nfe.xml", and must exist as a file.
		assertTrue( proc.getName().equals( FuncoesVendas.getChaveVenda( con, 990402 ) + "-nfe.xml" ) && proc.isFile() );
		fecha( tela );
	}

	/** With the server copy turned on, the sale of a note sent again is copied to the server database. */
	@Test
	void reprocessaNFeECopiaAVendaParaOServidor() throws Exception {
		ReemissaoTest.criaVenda( 990406, "55" );
		// A separate Firebird file in the temp folder serves as the server database. Its path is
		// set in strBancoRede, and CopiarServidorNFCe turns the copy on.
		File fRede = new File( System.getProperty( "java.io.tmpdir" ), "erp_rede_nfe.fdb" );
		Aplicativo.strBancoRede = PSincronizaDBTest.criaBancoRede( fRede );
		Aplicativo.CopiarServidorNFCe = "S";
		try {
			EProcessaNFeNFCeCont tela = edt( EProcessaNFeNFCeCont::new );
			edt( () -> tela.setConexao( con ) );
			poe( tela, "rgNota", "N", "txtDocIni", 990406, "txtDocFim", 990406, "cbMudarCliParaConsumidor", "N" );
			clica( tela, "btExec" );
			fecha( tela );
			// conR must have been opened by the processing, and the sale must appear through it
			// with status 'N'.
			assertNotNull( Aplicativo.conR, mensagens.toString() );
			assertEquals( "N", valor( Aplicativo.conR, "SELECT STATUSNFE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=990406" ) );
		}
		finally {
			// conR is closed and both settings reset before the file is dropped, so later tests
			// see no server copy and the next run can create the database again.
			if ( Aplicativo.conR != null ) {
				Aplicativo.conR.close();
			}
			Aplicativo.conR = null;
			Aplicativo.strBancoRede = "";
			Aplicativo.CopiarServidorNFCe = "N";
			try ( FBManager fb = new FBManager() ) {
				fb.start();
				fb.dropDatabase( fRede.getPath(), "SYSDBA", "masterkey" );
			}
		}
	}

	/** An NF-e of a supplier addressed to the branch's CNPJ, found by the NSU query, acknowledged (210210) and downloaded. */
	@Test
	void consultaManifestaEBaixaNFeDeEntrada() throws Exception {
		ReemissaoTest.criaVenda( 990405, "55" );
		exec( con, "UPDATE VDCLIENTE SET CNPJCLI='11222333000181' WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=990401" );
		// During emission the branch and the client exchange CNPJs, so the note is issued under
		// the other CNPJ and addressed to the branch's usual one. finally swaps them back, and the
		// later query then meets the note as one received by the branch.
		exec( con, "UPDATE SGFILIAL SET CNPJFILIAL='11444777000161' WHERE CODEMP=1 AND CODFILIAL=1" );
		try {
			EmissorNFeNFCe400 emissor = new EmissorNFeNFCe400( null, "55", "V", "VD" );
			emissor.setParametrosOrc();
			emissor.setImprimeDANFeAposAutoriz( false );
			emissor.setRsdaVenda( 990405 );
			emissor.setNivelMensagens( 0 );
			assertTrue( emissor.processaNFeNFCe( false ), mensagens.toString() );
		}
		finally {
			exec( con, "UPDATE SGFILIAL SET CNPJFILIAL='11222333000181' WHERE CODEMP=1 AND CODFILIAL=1" );
			exec( con, "UPDATE VDCLIENTE SET CNPJCLI='11444777000161' WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=990401" );
		}
		String sChave = FuncoesVendas.getChaveVenda( con, 990405 );
		// Resetting the stored NSU to '0' makes the query start from the beginning, so it reaches
		// the note just issued.
		exec( con, "UPDATE SGPREFERE12 SET NSUNFECOMPRAS='0' WHERE CODEMP=1 AND CODFILIAL=1" );
		// Deleting any earlier row for the key ensures the row checked next was written by this
		// query.
		exec( con, "DELETE FROM CPNFEDEST WHERE CODEMP=1 AND CODFILIAL=1 AND CHAVENFE=?", sChave );
		EConsultaNFeSefaz tela = abre( EConsultaNFeSefaz::new );
		clica( tela, "btConsultar" );
		// Right after the query, the note is recorded with its issuer's CNPJ and with MANIFEST and
		// DOWNLOAD both still 'N'.
		assertEquals( "11444777000161|N|N", valor( con, "SELECT CNPJEMIT || '|' || MANIFEST || '|' || DOWNLOAD FROM CPNFEDEST WHERE CODEMP=1 AND CODFILIAL=1 AND CHAVENFE=?", sChave ),
				mensagens.toString() );
		org.elsatia.componentes.Tabela tab = campo( tela, "tab" );
		edt( () -> {
			for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
				// Column 0 is ticked only on the row whose column 6 holds the key, so btManifestar
				// acts on this note alone.
				tab.setValor( sChave.equals( tab.getValor( i, 6 ) ), i, 0 );
			}
		} );
		clica( tela, "btManifestar" );
		assertEquals( "S|S", valor( con, "SELECT MANIFEST || '|' || DOWNLOAD FROM CPNFEDEST WHERE CODEMP=1 AND CODFILIAL=1 AND CHAVENFE=?", sChave ), mensagens.toString() );
		// Downloaded notes are expected in a folder named after today's date in AAAAMMDD form
		// without hyphens, in a file named key plus "-nfe.xml".
		File xml = new File( erp.telas.Aplicativo.pastaSistema + "/nfe/recebidas/" + erp.funcoes.Funcoes.dataAAAAMMDD( new java.util.Date() ).replace( "-", "" ), sChave + "-nfe.xml" );
		String sXml = new String( java.nio.file.Files.readAllBytes( xml.toPath() ), "UTF-8" );
		assertTrue( sXml.contains( "<nfeProc" ) && sXml.contains( "<chNFe>" + sChave + "</chNFe>" ), sXml );
	}
}
