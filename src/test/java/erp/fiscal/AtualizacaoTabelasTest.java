/*
 * Checks the screens that update the NCM, CEST, CFOP, CST and tax classification tables. Two HTTP
 * servers from TabelasOficiaisStandIn serve target/tabelas, which tests fill through publica, and
 * the shipped stubs/tabelas/dados folder; Aplicativo's URLs are pointed at them. Each test seeds
 * or removes rows, publishes its input, runs one screen through atualiza and checks the report
 * text and the rows. The CEST test instead reads a CSV from a Downloads folder under a temporary
 * user.home.
 */
package erp.fiscal;

import static erp.BancoTeste.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import erp.base.ECLFiscal;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elsatia.componentes.ListaCampos;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import tabelas.TabelasOficiaisStandIn;

/** The updates of the fiscal tables from the official tables, published by the stand-in or saved in Downloads. */
class AtualizacaoTabelasTest {

	static Connection con;

	static HttpServer servidor;

	/**
	 * Files written here by publica are served by the server started on this folder.
	 */
	static File pub = new File( "target/tabelas" );

	/** The folder that ships with the stand-in, published by a second instance. */
	static File dados = new File( "stubs/tabelas/dados" );

	static HttpServer oficiais;

	@BeforeAll
	static void prepara() throws Exception {
		con = inicia();
		new File( pub, "situacoes-tributarias" ).mkdirs();
		// Port 0 lets the system pick a free port for each server; the real ports are read back
		// for the URLs.
		servidor = TabelasOficiaisStandIn.inicia( 0, pub );
		oficiais = TabelasOficiaisStandIn.inicia( 0, dados );
		String sUrl = "http://localhost:" + servidor.getAddress().getPort();
		// Only the NCM download goes to the server on the shipped folder; the CFOP and open-data
		// URLs go to the one on pub.
		Aplicativo.urlNCM = "http://localhost:" + oficiais.getAddress().getPort() + "/classif/api/publico/nomenclatura/download/json";
		Aplicativo.urlTabelaCFOP = sUrl + "/portal/listaConteudo.aspx?tipoConteudo=x";
		Aplicativo.urlDadosAbertos = sUrl + "/servico/calculadora-consumo/api/calculadora/dados-abertos";
	}

	@AfterAll
	static void para() {
		servidor.stop( 0 );
		oficiais.stop( 0 );
	}

	private static void publica( String sArq, String sConteudo ) throws Exception {
		File f = new File( pub, sArq );
		f.getParentFile().mkdirs();
		Files.write( f.toPath(), sConteudo.getBytes( UTF_8 ) );
	}

	/** Clicks the button of the update as the user does and waits for its report. */
	private static String atualiza( Callable<EDialogo> cria, String sBotao, String sRelatorio ) throws Exception {
		// Deleting the report first means espera passes only once this run has written it.
		File rel = new File( Aplicativo.pastaSistema, sRelatorio );
		rel.delete();
		EDialogo tela = edt( cria );
		tela.setConexao( con );
		clica( tela, sBotao );
		espera( rel::exists, "relatório " + sRelatorio + " não gerado" );
		fecha( tela );
		return new String( Files.readAllBytes( rel.toPath() ), UTF_8 );
	}

	/** A new installation fills LFNCM from the folder the stand-in ships and then enters a classification with one of its NCMs. */
	@Test
	void ncmsDaPastaPublicada() throws Exception {
		exec( con, "DELETE FROM LFNCM WHERE CODNCM='2202.10.00'" );
		exec( con, "UPDATE OR INSERT INTO LFNCM (CODNCM, DESCNCM, ATIVA) VALUES ('9999.99.02', 'EXTINTO', 'S') MATCHING (CODNCM)" );
		exec( con, "UPDATE OR INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, CODNCM) VALUES (1, 1, '22011000', 'AGUA MINERAL', NULL) MATCHING (CODEMP, CODFILIAL, CODFISC)" );
		exec( con, "DELETE FROM LFCLFISCAL WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC='22021000'" );
		// a code stored without dots is updated as well
		exec( con, "DELETE FROM LFNCM WHERE CODNCM='1905.31.00'" );
		exec( con, "UPDATE OR INSERT INTO LFNCM (CODNCM, DESCNCM, ATIVA) VALUES ('19053100', 'ANTIGA', 'S') MATCHING (CODNCM)" );
		// Before the update, 2202.10.00 is missing, 9999.99.02 is active and not in the file, and
		// 1905.31.00 exists only as 19053100.
		String sRel = atualiza( EAtualizacaoNCMs::new, "btProcessar", "AtualizacaoNCMs.txt" );
		assertTrue( sRel.contains( "NCM 2202.10.00 - INCLUIDO" ) && sRel.contains( "NCM invalido/ignorado: 22.02" ), sRel );
		// Counts the file's codes that are 8 digits long without dots. "2202.10.00" counts;
		// "22.02" does not and shows up in the report as ignored.
		int iCodigos = 0;
		for ( Object o : new JSONObject( Files.readString( new File( dados, "ncm.json" ).toPath() ) ).getJSONArray( "Nomenclaturas" ) ) {
			iCodigos += ( (JSONObject) o ).getString( "Codigo" ).replace( ".", "" ).length() == 8 ? 1 : 0;
		}
		// the codes of the folder are active and the rest (9999.99.02) deactivated
		assertEquals( iCodigos, ( (Number) valor( con, "SELECT COUNT(*) FROM LFNCM WHERE ATIVA='S'" ) ).intValue() );
		assertEquals( "N", valor( con, "SELECT ATIVA FROM LFNCM WHERE CODNCM='9999.99.02'" ) );
		// The undotted 19053100 keeps its code and takes the file's description.
		assertEquals( "-- Bolachas e biscoitos, adicionados de edulcorante", valor( con, "SELECT DESCNCM FROM LFNCM WHERE CODNCM='19053100'" ) );
		assertTrue( ECLFiscal.buscaDescricaoNCM( con, "22021000" ).startsWith( "- Águas, incluindo as águas minerais" ) );
		// The classification seeded with a NULL NCM got one from its code: 22011000 becomes
		// 2201.10.00.
		assertEquals( "2201.10.00", valor( con, "SELECT CODNCM FROM LFCLFISCAL WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC='22011000'" ) );
		ECLFiscal cl = abre( ECLFiscal::new );
		clica( cl, "nav.btNovo" );
		poe( cl, "txtCodFisc", "22021000", "txtDescFisc", "REFRIGERANTES", "txtCodNCM", "2202.10.00", "txtOrigFisc", "0", "txtCodTratTrib", "00" );
		clica( cl, "nav.btSalvar" );
		fecha( cl );
		// The join passes only if the saved NCM exists in LFNCM.
		assertEquals( "2202.10.00", valor( con, "SELECT F.CODNCM FROM LFCLFISCAL F JOIN LFNCM N ON N.CODNCM=F.CODNCM WHERE F.CODEMP=1 AND F.CODFILIAL=1 AND F.CODFISC='22021000'" ),
				mensagens.toString() );
		// a classification saved by the tax analysis holds the NCM without dots: it opens with the NCM's description and saves again
		exec( con, "UPDATE OR INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, CODNCM) VALUES (1, 1, '22021001', 'REFRESCOS', '22021000') MATCHING (CODEMP, CODFILIAL, CODFISC)" );
		ECLFiscal cl2 = abre( ECLFiscal::new );
		poe( cl2, "txtCodFisc", "22021001" );
		// Loading runs through edt, like the screen's other actions, and reads the record for the
		// typed code.
		edt( () -> ( (ListaCampos) campo( cl2, "lcCampos" ) ).carregaDados() );
		assertTrue( txt( cl2, "txtDescNCM" ).getVlrString().startsWith( "- Águas" ), txt( cl2, "txtDescNCM" ).getVlrString() );
		clica( cl2, "nav.btEditar" );
		poe( cl2, "txtDescFisc", "REFRESCOS DE FRUTA" );
		clica( cl2, "nav.btSalvar" );
		fecha( cl2 );
		assertEquals( "REFRESCOS DE FRUTA", valor( con, "SELECT DESCFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC='22021001'" ), mensagens.toString() );
	}

	@Test
	void cestDoArquivoBaixado() throws Exception {
		StringBuilder sCsv = new StringBuilder( "CEST,NCM/SH,Segmento,Item,Descricao\n" );
		// Lists every stored CEST outside the 99 prefix, so the only stored code missing from the
		// file is the seeded 99.902.00, which must turn inactive.
		try ( ResultSet rs = con.createStatement().executeQuery( "SELECT CEST FROM LFCEST WHERE CEST NOT STARTING WITH '99'" ) ) {
			while ( rs.next() ) {
				sCsv.append( rs.getString( 1 ) ).append( ",0000,Segmento,1,Existente\n" );
			}
		}
		con.commit();
		sCsv.append( "99.901.00,99999901,Teste,1,Produto de teste\n" );
		// A quoted field with commas checks that the description is kept whole.
		sCsv.append( "99.903.00,99999903,Teste,1,\"Parafusos, porcas e arruelas\"\n" );
		File home = new File( "target/home" );
		new File( home, "Downloads" ).mkdirs();
		Files.write( new File( home, "Downloads/Tabela_Cest.csv" ).toPath(), sCsv.toString().getBytes( UTF_8 ) );
		exec( con, "DELETE FROM LFCEST WHERE CEST IN ('99.901.00', '99.903.00')" );
		exec( con, "UPDATE OR INSERT INTO LFCEST (CEST, DESCCEST, ATIVO) VALUES ('99.902.00', 'EXTINTO', 'S') MATCHING (CEST)" );
		String sHome = System.getProperty( "user.home" );
		// The screen looks for Downloads/Tabela_Cest.csv under user.home, so the property is
		// pointed at target/home and restored in finally.
		System.setProperty( "user.home", home.getAbsolutePath() );
		try {
			atualiza( EAtualizacaoCEST::new, "btProcessar", "AtualizacaoCEST.txt" );
		}
		finally {
			System.setProperty( "user.home", sHome );
		}
		assertEquals( "Produto de teste", valor( con, "SELECT DESCCEST FROM LFCEST WHERE CEST='99.901.00' AND ATIVO='S' AND NCMSVINC='99999901'" ) );
		assertEquals( "N", valor( con, "SELECT ATIVO FROM LFCEST WHERE CEST='99.902.00'" ) );
		assertEquals( "Parafusos, porcas e arruelas", valor( con, "SELECT DESCCEST FROM LFCEST WHERE CEST='99.903.00'" ) );
	}

	@Test
	void cfopDoPortal() throws Exception {
		File xlsx = new File( pub, "Tabela CFOP.xlsx" );
		// Builds a minimal xlsx: a zip with one worksheet whose cells are inline strings, columns
		// A, B and C from 'A' + i.
		try ( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( xlsx ) ) ) {
			zip.putNextEntry( new ZipEntry( "xl/worksheets/sheet1.xml" ) );
			StringBuilder sb = new StringBuilder( "<worksheet><sheetData>" );
			// After the header row, "8991" is valid and "89" is too short, so the report lists it
			// as ignored.
			String[][] linhas = { { "CFOP", "Título do CFOP", "Descrição" }, { "8991", "Venda de teste.", "Classificam-se neste código os testes" }, { "89", "Grupo", "" } };
			for ( String[] l : linhas ) {
				sb.append( "<row>" );
				for ( int i = 0; i < l.length; i++ ) {
					sb.append( "<c r=\"" ).append( (char) ( 'A' + i ) ).append( "1\" t=\"inlineStr\"><is><t>" ).append( l[ i ] ).append( "</t></is></c>" );
				}
				sb.append( "</row>" );
			}
			zip.write( sb.append( "</sheetData></worksheet>" ).toString().getBytes( UTF_8 ) );
		}
		exec( con, "DELETE FROM LFNATOPER WHERE CODEMP=1 AND CODFILIAL=1 AND CODNAT='8991'" );
		String sRel = atualiza( EAtualizacaoCFOP::new, "btProcessar", "AtualizacaoCFOP.txt" );
		assertTrue( sRel.contains( "CFOP 8991 - INCLUIDO" ) && sRel.contains( "CFOP invalido/ignorado: '89'" ), sRel );
		// The title "Venda de teste." is stored without its final period.
		assertEquals( "Venda de teste", valor( con, "SELECT DESCNAT FROM LFNATOPER WHERE CODEMP=1 AND CODFILIAL=1 AND CODNAT='8991'" ) );
	}

	@Test
	void cstIbsCbsDaReceita() throws Exception {
		// 981 is new, 982 changes from "Antiga", and "9" is too short, giving one ignored entry.
		publica( "situacoes-tributarias/cbs-ibs.json", "[{\"codigo\":\"981\",\"descricao\":\"Tributação de teste\"},{\"codigo\":\"982\",\"descricao\":\"Nova descrição\"},{\"codigo\":\"9\",\"descricao\":\"x\"}]" );
		exec( con, "DELETE FROM LFCSTIBSCBS WHERE CODIGO='981'" );
		exec( con, "UPDATE OR INSERT INTO LFCSTIBSCBS (CODIGO, DESCRICAO) VALUES ('982', 'Antiga') MATCHING (CODIGO)" );
		String sRel = atualiza( EAtualizacaoCSTIBSCBS::new, "btProcessar", "AtualizacaoCSTIBSCBS.txt" );
		assertTrue( sRel.contains( "CST 982 - ALTERADO" ) && sRel.contains( "Ignorados......: 1" ), sRel );
		assertEquals( "Tributação de teste", valor( con, "SELECT DESCRICAO FROM LFCSTIBSCBS WHERE CODIGO='981'" ) );
		assertEquals( "Nova descrição", valor( con, "SELECT DESCRICAO FROM LFCSTIBSCBS WHERE CODIGO='982'" ) );
	}

	@Test
	void cstIsDaReceita() throws Exception {
		publica( "situacoes-tributarias/imposto-seletivo.json", "[{\"codigo\":\"981\",\"descricao\":\"Imposto seletivo de teste\"}]" );
		exec( con, "DELETE FROM LFCSTIS WHERE CODIGO='981'" );
		atualiza( EAtualizacaoCSTIS::new, "btProcessar", "AtualizacaoCSTIS.txt" );
		assertEquals( "Imposto seletivo de teste", valor( con, "SELECT DESCRICAO FROM LFCSTIS WHERE CODIGO='981'" ) );
	}

	@Test
	void classTribDaReceita() throws Exception {
		exec( con, "UPDATE OR INSERT INTO LFCSTIBSCBS (CODIGO, DESCRICAO) VALUES ('983', 'CST de teste') MATCHING (CODIGO)" );
		exec( con, "DELETE FROM LFCLASSTRIB WHERE CODIGO IN ('983001', '983002')" );
		exec( con, "INSERT INTO LFCLASSTRIB (CODIGO, CSTPADRAO, DESCRICAO, PERCREDIBS, PERCREDCBS) VALUES ('983002', '983', 'Existente', 0, 0)" );
		// The classifications come from the CST file and their reductions from a second file.
		// 983001 is new with 60, and the existing 983002 goes from 0 to 30.
		publica( "situacoes-tributarias/cbs-ibs.json", "[{\"codigo\":\"983\",\"descricao\":\"CST de teste\",\"classificacoesTributarias\":["
				+ "{\"codigo\":\"983001\",\"descricao\":\"Redução de 60%\"},{\"codigo\":\"983002\",\"descricao\":\"Existente\"}]}]" );
		publica( "classificacoes-tributarias/cbs-ibs.json", "[{\"codigo\":\"983001\",\"percentualReducaoIbsUf\":60,\"percentualReducaoCbs\":60},"
				+ "{\"codigo\":\"983002\",\"percentualReducaoIbsUf\":30,\"percentualReducaoCbs\":30}]" );
		publica( "fundamentacoes-legais.json", "[{\"codigoClassificacaoTributaria\":\"983001\",\"texto\":\"Art. 1 da lei de teste\"}]" );
		atualiza( EAtualizacaoClassTrib::new, "btProcessar", "AtualizacaoClassTrib.txt" );
		assertEquals( 0, new BigDecimal( "60" ).compareTo( (BigDecimal) valor( con, "SELECT PERCREDIBS FROM LFCLASSTRIB WHERE CODIGO='983001' AND CSTPADRAO='983'" ) ) );
		assertEquals( 0, new BigDecimal( "30" ).compareTo( (BigDecimal) valor( con, "SELECT PERCREDCBS FROM LFCLASSTRIB WHERE CODIGO='983002'" ) ) );
	}
}
