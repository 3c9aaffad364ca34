/*
 * JUnit 5 tests that drive the service order screen and its dialogs as a user would, on the
 * database and helpers of BancoTeste. prepara opens the connection once and upserts the test
 * clients, attendant, sector and products. After each test, limpa removes every OS of the two test
 * clients together with what depends on it, so each test starts with none. criaOS builds an OS by
 * filling key fields, loading their lookups and firing focus-lost events; the tests then check
 * both the screen fields and the rows written. ok and acao name the dialog that a click will open,
 * and are called before that click.
 */
package br.com.torsalio.modulos.pad;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import erp.base.DLFechaOS;
import erp.base.DLFechaVenda;
import erp.base.DLRecebimentoOS;
import erp.base.EDetCli;
import erp.base.EVeiculo;
import erp.base.EVendaNFeNFCe;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.EmissorNFeNFCe400Test;
import erp.nfe.FuncoesNFe400;
import erp.pdv.DLEmiteNFCe;
import erp.pdv.DLEmiteNFe;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.Connection;
import java.util.Date;

import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;
import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Service orders through the screens of the menu, on the shipped seller and plan (1) and clients and products of their own (codes 9101...). */
public class EOrdServicoTest {

	/**
	 * Shared by every test and opened once in prepara.
	 */
	static Connection con;

	/** Clients, attendant, sector and two products (service 100,00, part 25,00) of the OS tests, codes 9101... */
	private static final String[] DADOS = {
			"UPDATE OR INSERT INTO VDTIPOCLI (CODEMP, CODFILIAL, CODTIPOCLI, DESCTIPOCLI) VALUES (1, 1, 9101, 'TIPO TESTE OS')",
			"UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, PESSOACLI, CODEMPTI, CODFILIALTI, CODTIPOCLI) VALUES (1, 1, 9101, 'CLIENTE TESTE OS', 'CLIENTE TESTE OS', 'S', 'F', 1, 1, 9101)",
			"UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, PESSOACLI, CODEMPTI, CODFILIALTI, CODTIPOCLI) VALUES (1, 1, 9102, 'OUTRO CLIENTE OS', 'OUTRO CLIENTE OS', 'S', 'F', 1, 1, 9101)",
			"UPDATE OR INSERT INTO ATATENDENTE (CODEMP, CODFILIAL, CODATEND, NOMEATEND, ATIVOATEND, ATUACOMOTECNICO) VALUES (1, 1, 9101, 'ATENDENTE TESTE OS', 'S', 'S')",
			"UPDATE OR INSERT INTO VDSETOR (CODEMP, CODFILIAL, CODSETOR, DESCSETOR) VALUES (1, 1, 9101, 'SETOR TESTE OS')",
			"UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, PRECOBASEPROD, ATIVOPROD, CODEMPAX, CODFILIALAX, CODALMOX, CLOTEPROD) VALUES (1, 1, 9101, 'SERVICO TESTE OS', 'S', 100, 'S', 1, 1, 1, 'N')",
			"UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, PRECOBASEPROD, ATIVOPROD, CODEMPAX, CODFILIALAX, CODALMOX, CLOTEPROD) VALUES (1, 1, 9102, 'PECA TESTE OS', 'P', 25, 'S', 1, 1, 1, 'N')" };

	public static void dados( Connection con ) throws Exception {
		for ( String s : DADOS ) {
			// UPDATE OR INSERT replaces an existing row with the same key, so running the tests
			// again does not fail on duplicates.
			exec( con, s );
		}
	}

	@BeforeAll
	static void prepara() throws Exception {
		con = inicia();
		dados( con );
	}

	@AfterEach
	void limpa() throws Exception {
		// Runs after each test, so even a failed assertion leaves no OS behind.
		limpaOS( con );
	}

	/** Removes the OSs of the test clients with their items and receivables, and closes the report windows. */
	static void limpaOS( Connection con ) throws Exception {
		// Selects the OSs of both test clients. Each delete below reuses it as a subquery, so the
		// OS rows themselves must go last.
		String sOS = "SELECT CODOS FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI IN (9101, 9102)";
		// Parcels go first, then receivables, then their links to the OS, because the first two
		// deletes find their receivables through FNRECEBEROS, which must still exist.
		exec( con, "DELETE FROM FNITRECEBER WHERE CODEMP=1 AND CODREC IN (SELECT CODREC FROM FNRECEBEROS WHERE CODEMP=1 AND CODOS IN (" + sOS + "))" );
		exec( con, "DELETE FROM FNRECEBER WHERE CODEMP=1 AND CODREC IN (SELECT CODREC FROM FNRECEBEROS WHERE CODEMP=1 AND CODOS IN (" + sOS + "))" );
		exec( con, "DELETE FROM FNRECEBEROS WHERE CODEMP=1 AND CODOS IN (" + sOS + ")" );
		exec( con, "DELETE FROM VDITORDSERVICO WHERE CODEMP=1 AND CODOS IN (" + sOS + ")" );
		exec( con, "DELETE FROM VDVENDAOS WHERE CODEMP=1 AND CODOS IN (" + sOS + ")" );
		exec( con, "DELETE FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI IN (9101, 9102)" );
		while ( relatorio() != null ) {
			// closes the report windows left open
		}
		// Clears both lists so that neither carries entries into the next test.
		mensagens.clear();
		acoes.clear();
	}

	/**
	 * Calls the screen's own focusLost, so the screen must itself be a FocusListener; unlike
	 * digita, only that listener runs.
	 */
	static void sai( Object tela, String sCampo ) throws Exception {
		( (java.awt.event.FocusListener) tela ).focusLost( new FocusEvent( txt( tela, sCampo ), FocusEvent.FOCUS_LOST ) );
	}

	/** Types the value into the field and leaves it, as the user does. */
	static void digita( Object tela, String sCampo, Object valor ) throws Exception {
		// poe sets the value, and the focus-lost events then reach every listener of the field on
		// the event thread.
		poe( tela, sCampo, valor );
		edt( () -> {
			JTextFieldPad txt = txt( tela, sCampo );
			for ( FocusListener l : txt.getFocusListeners() ) {
				l.focusLost( new FocusEvent( txt, FocusEvent.FOCUS_LOST ) );
			}
		} );
	}

	/** Fills a key field and loads its lookup, as leaving the field does. */
	static void chave( Object tela, String sCampo, String sLista, int iCod ) throws Exception {
		// Sets the code without any focus event; carregaDados then loads the lookup, so the
		// description and dependent values follow.
		txt( tela, sCampo ).setVlrInteger( iCod );
		( (ListaCampos) campo( tela, sLista ) ).carregaDados();
	}

	/** New OS of the client: header saved, then each item {product, quantity, % discount} entered and left through its discount field. */
	static EOrdServico criaOS( int iCodCli, int[]... itens ) throws Exception {
		EOrdServico os = abre( EOrdServico::new );
		edt( () -> {
			// Seller and plan 1 come with the database; the attendant and the technician are the
			// 9101 row from DADOS.
			chave( os, "txtCodCli", "lcCli", iCodCli );
			chave( os, "txtCodVend", "lcVend", 1 );
			chave( os, "txtCodPlanoPag", "lcPlanoPag", 1 );
			chave( os, "txtCodAtend", "lcAtend", 9101 );
			chave( os, "txtCodTecn", "lcAtendTecn", 9101 );
			// The header is posted before any item so the items have an OS code to belong to.
			assertTrue( ( (ListaCampos) campo( os, "lcCampos" ) ).post(), "cabeçalho gravado; mensagens: " + mensagens );
			for ( int[] it : itens ) {
				chave( os, "txtCodProd", "lcProd", it[ 0 ] );
				txt( os, "txtQtdItOS" ).setVlrInteger( it[ 1 ] );
				sai( os, "txtQtdItOS" );
				txt( os, "txtPercDescItOS" ).setVlrInteger( it[ 2 ] );
				sai( os, "txtPercDescItOS" );
				sai( os, "txtVlrDescItOS" );
			}
		} );
		return os;
	}

	static int codOS( EOrdServico os ) throws Exception {
		return txt( os, "txtCodOS" ).getVlrInteger();
	}

	static BigDecimal dec( String s ) {
		return new BigDecimal( s );
	}

	@Test
	void osComDoisItensEDescontoMostraEGravaOsTotais() throws Exception {
		// Service 9101: 2 x 100,00 = 200,00, less 10% = 180,00 net. Part 9102: 4 x 25,00 = 100,00,
		// with no discount.
		EOrdServico os = criaOS( 9101, new int[] { 9101, 2, 10 }, new int[] { 9102, 4, 0 } );
		// the part under Tot.Produtos, the service under Tot.Serviços, the total counts both
		assertEquals( "100,00", txt( os, "txtVlrProdOS" ).getText().trim() );
		assertEquals( "200,00", txt( os, "txtVlrTotMaoObrOS" ).getText().trim() );
		// The net total is 180,00 + 100,00 = 280,00, while the services field shows the gross
		// 200,00.
		assertEquals( "280,00", txt( os, "txtVlrLiqOS" ).getText().trim() );
		assertEquals( 2, ( (Tabela) campo( os, "tab" ) ).getNumLinhas() );
		int iCod = codOS( os );
		// Codes above 30 end the demo program, so the new OS must stay within that limit.
		assertTrue( iCod <= 30, "dentro do limite da demonstração" );
		assertEquals( 0, dec( "280.00" ).compareTo( (BigDecimal) valor( con, "SELECT VLRLIQOS FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=?", iCod ) ) );
		// The service's discount is stored as a value: 10% of 200,00 is 20,00.
		assertEquals( 0, dec( "20.00" ).compareTo( (BigDecimal) valor( con, "SELECT VLRDESCITOS FROM VDITORDSERVICO WHERE CODEMP=1 AND CODOS=? AND CODPROD=9101", iCod ) ) );
		assertEquals( 0, dec( "100.00" ).compareTo( (BigDecimal) valor( con, "SELECT VLRLIQITOS FROM VDITORDSERVICO WHERE CODEMP=1 AND CODOS=? AND CODPROD=9102", iCod ) ) );
		fecha( os );
	}

	@Test
	void fecharComRecebimentoGeraOReceberEBloqueiaAOS() throws Exception {
		// 1 x 100,00 + 2 x 25,00 = 150,00; the receivable and the sum of its parcels must both
		// equal this.
		EOrdServico os = criaOS( 9101, new int[] { 9101, 1, 0 }, new int[] { 9102, 2, 0 } );
		int iCod = codOS( os );
		ok( DLFechaOS.class );
		clica( os, "btFechaOS" );
		// After closing, the status is OF; reabreCopiaECancela shows that reopening gives OA.
		assertEquals( "OF", valor( con, "SELECT STATUSOS FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=?", iCod ) );
		// the closed OS is blocked: header fields and the item navigator refuse edits
		assertFalse( txt( os, "txtCodCli" ).isEditable() );
		assertFalse( ( (Navegador) campo( os, "navRod" ) ).btNovo.isEnabled() );
		ok( DLRecebimentoOS.class );
		clica( os, "btRecOS" );
		Object[] rec = { valor( con, "SELECT R.VLRREC FROM FNRECEBER R JOIN FNRECEBEROS O ON O.CODEMP=R.CODEMP AND O.CODFILIAL=R.CODFILIAL AND O.CODREC=R.CODREC "
				+ "WHERE O.CODEMP=1 AND O.CODOS=? AND R.CODCLI=9101", iCod ) };
		assertNotNull( rec[ 0 ], "receber da OS; mensagens: " + mensagens );
		assertEquals( 0, dec( "150.00" ).compareTo( (BigDecimal) rec[ 0 ] ) );
		assertEquals( 0, dec( "150.00" ).compareTo( (BigDecimal) valor( con, "SELECT SUM(I.VLRPARCITREC) FROM FNITRECEBER I JOIN FNRECEBEROS O ON O.CODEMP=I.CODEMP "
				+ "AND O.CODFILIAL=I.CODFILIAL AND O.CODREC=I.CODREC WHERE O.CODEMP=1 AND O.CODOS=?", iCod ) ) );
		fecha( os );
	}

	@Test
	void descontoAcimaDoMaximoERecusadoSemSenhaDeGerente() throws Exception {
		// The current maximum is kept so the finally block can restore it.
		Object perMax = valor( con, "SELECT PERMAXDESC FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1" );
		exec( con, "UPDATE SGPREFERE1 SET PERMAXDESC=5 WHERE CODEMP=1 AND CODFILIAL=1" );
		// With a 5% maximum, 10% on the service goes over and is refused, while 4% on the part is
		// accepted.
		try {
			// the manager password dialog is closed without a password
			EOrdServico os = criaOS( 9101, new int[] { 9101, 1, 10 }, new int[] { 9102, 1, 4 } );
			assertTrue( mensagens.stream().anyMatch( m -> m.startsWith( "EPasswordM1" ) ), "senha pedida; mensagens: " + mensagens );
			int iCod = codOS( os );
			// The refused service item is never saved.
			assertNull( valor( con, "SELECT CODITOS FROM VDITORDSERVICO WHERE CODEMP=1 AND CODOS=? AND CODPROD=9101", iCod ) );
			// Only the part remains: 25,00 less 4% = 24,00.
			assertEquals( 0, dec( "24.00" ).compareTo( (BigDecimal) valor( con, "SELECT VLRLIQOS FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=?", iCod ) ) );
			fecha( os );
		}
		finally {
			exec( con, "UPDATE SGPREFERE1 SET PERMAXDESC=? WHERE CODEMP=1 AND CODFILIAL=1", perMax );
		}
	}

	@Test
	void limiteDaDemonstracaoEncerraAoPassarDe30OSs() throws Exception {
		// every opening warns of the limit
		fecha( abre( EOrdServico::new ) );
		// The warning appears on every opening, even far from the limit.
		assertTrue( mensagens.contains( "Versão de demonstração, Cadastro de até 30 OSs!" ) );
		mensagens.clear();
		assertTrue( Aplicativo.erpdemo );
		// Makes sure an OS with code 30 exists, cancelled and for the second client, so the next
		// code the screen takes is 31.
		if ( valor( con, "SELECT CODOS FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=30" ) == null ) {
			exec( con, "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, CODEMPCL, CODFILIALCL, CODCLI, DTOS, STATUSOS) VALUES (1, 1, 30, 1, 1, 9102, CURRENT_DATE, 'CA')" );
		}
		SecurityManager smAnt = System.getSecurityManager();
		// A permissive manager that refuses only System.exit, turning the program's exit into an
		// exception the test can catch; the previous manager is restored in finally.
		System.setSecurityManager( new SecurityManager() {
			public void checkPermission( Permission p ) {
			}

			public void checkExit( int iStatus ) {
				throw new SecurityException( "exit " + iStatus );
			}
		} );
		try {
			// the next code (31) is past the limit: the new OS of the opening screen ends the program
			SecurityException e = assertThrows( SecurityException.class, () -> abre( EOrdServico::new ) );
			// The status in the message shows that the program asked to exit with 0.
			assertEquals( "exit 0", e.getMessage() );
		}
		finally {
			System.setSecurityManager( smAnt );
			fecha( Aplicativo.telaPrincipal.getTela( "EOrdServico" ) );
		}
		// The warning is the last message before the exit.
		assertEquals( "Versão de demonstração, Cadastro de até 30 OSs!", mensagens.get( mensagens.size() - 1 ) );
		// The exit comes before OS 31 is written.
		assertNull( valor( con, "SELECT CODOS FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=31" ) );
	}

	@Test
	void impressaoGraficaETextoTrazemOsItens() throws Exception {
		EOrdServico os = criaOS( 9101, new int[] { 9101, 2, 10 }, new int[] { 9102, 4, 0 } );
		ok( DLROrdServico.class );
		clica( os, "btPrevimp" );
		String s = relatorio();
		assertNotNull( s, "relatório gráfico; mensagens: " + mensagens );
		// The report text must hold both item descriptions, and Total followed by a bar and 280,
		// with either a dot or a comma.
		assertTrue( s.contains( "SERVICO TESTE OS" ) && s.contains( "PECA TESTE OS" ) && s.matches( "(?s).*Total\\|280[.,]00.*" ), s );
		assertFalse( mensagens.stream().anyMatch( m -> m.startsWith( "Não foi possível" ) ), "" + mensagens );
		// text mode on the printer: with no printer here the text goes to the print folder
		acao( DLROrdServico.class, d -> {
			// campo throws checked exceptions, which the action cannot throw, so they are wrapped.
			try {
				( (JRadioGroup<?, ?>) campo( d, "rgModo" ) ).setVlrString( "T" );
			}
			catch ( Exception e ) {
				throw new RuntimeException( e );
			}
			( (DLROrdServico) d ).btOK.doClick();
		} );
		clica( os, "btImp" );
		String sMsg = mensagens.stream().filter( m -> m.contains( "Impressão gravada em: " ) ).findFirst().orElse( null );
		assertNotNull( sMsg, "impressão em texto; mensagens: " + mensagens );
		// The path is whatever follows "gravada em: ", 12 characters long, to the end of the
		// message.
		String sTxt = Files.readString( new File( sMsg.substring( sMsg.indexOf( "gravada em: " ) + 12 ).trim() ).toPath() );
		// The opening stamp must be ten characters of digits and slashes, a dash, then eight
		// characters of digits and colons.
		assertTrue( sTxt.contains( "SERVICO TESTE OS" ) && sTxt.contains( "PECA TESTE OS" ) && sTxt.matches( "(?s).*Abert\\.: [0-9/]{10}-[0-9:]{8} .*" ), sTxt );
		fecha( os );
	}

	@Test
	void pesquisaAchaAOSPorClienteEPorSituacao() throws Exception {
		// One OS stays open for client 9101 and another is closed for 9102; both are dated today,
		// so a date range of today finds them.
		EOrdServico os1 = criaOS( 9101, new int[] { 9101, 1, 0 } );
		int iAberta = codOS( os1 );
		fecha( os1 );
		EOrdServico os2 = criaOS( 9102, new int[] { 9102, 1, 0 } );
		int iFechada = codOS( os2 );
		ok( DLFechaOS.class );
		clica( os2, "btFechaOS" );
		fecha( os2 );
		EPesquisaOS p = abre( EPesquisaOS::new );
		edt( () -> {
			txt( p, "txtDtIni" ).setVlrDate( new Date() );
			txt( p, "txtDtFim" ).setVlrDate( new Date() );
			chave( p, "txtCodCli", "lcCli", 9101 );
		} );
		clica( p, "btBusca" );
		// Filtering by client 9101 lists only the open OS.
		assertEquals( java.util.List.of( iAberta ), codigos( p ) );
		// a double click on the row opens the OS in its screen
		edt( () -> {
			Tabela tab = campo( p, "tab" );
			tab.setLinhaSel( 0 );
			// A two-click mouse event on the selected row, which the screen treats as a double
			// click.
			tab.dispatchEvent( new java.awt.event.MouseEvent( tab, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false ) );
		} );
		// The OS screen is looked up by its title.
		EOrdServico osAberta = (EOrdServico) Aplicativo.telaPrincipal.getTela( "Ordem de Serviço" );
		assertEquals( iAberta, codOS( osAberta ) );
		assertEquals( 9101, txt( osAberta, "txtCodCli" ).getVlrInteger() );
		fecha( osAberta );
		edt( () -> {
			txt( p, "txtCodCli" ).setVlrString( "" );
			// With no client filter, unchecking every other status and checking only Fechada must
			// list the closed OS and drop the open one.
			for ( String sCb : new String[] { "cbStsOSAberta", "cbStsOSCancelada", "cbStsOSGarantia", "cbStsOSSemSolucao", "cbStsOSNaoAutor" } ) {
				( (JCheckBoxPad) campo( p, sCb ) ).setVlrString( "N" );
			}
			( (JCheckBoxPad) campo( p, "cbStsOSFechada" ) ).setVlrString( "S" );
		} );
		clica( p, "btBusca" );
		assertTrue( codigos( p ).contains( iFechada ) && !codigos( p ).contains( iAberta ), "" + codigos( p ) );
		fecha( p );
	}

	@Test
	void reabreCopiaECancela() throws Exception {
		EOrdServico os = criaOS( 9101, new int[] { 9101, 1, 0 }, new int[] { 9102, 2, 0 } );
		int iCod = codOS( os );
		String sSit = "SELECT STATUSOS FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=?";
		ok( DLFechaOS.class );
		clica( os, "btFechaOS" );
		assertEquals( "OF", valor( con, sSit, iCod ) );
		clica( os, "btReabrirOS" );
		// Reopening brings the status back to OA.
		assertEquals( "OA", valor( con, sSit, iCod ), "" + mensagens );
		// the copy is a new open OS with the items of the original, opened in the screen
		ok( erp.base.DLCopiaOS.class );
		clica( os, "btExp" );
		// The screen now shows the copy, so its code field holds the new OS's code.
		int iCopia = codOS( os );
		assertTrue( iCopia > iCod && iCopia <= 30, "" + mensagens );
		// The copy repeats the items: 100,00 + 2 x 25,00 = 150,00.
		assertEquals( 0, dec( "150.00" ).compareTo( (BigDecimal) valor( con, "SELECT SUM(VLRLIQITOS) FROM VDITORDSERVICO WHERE CODEMP=1 AND CODOS=?", iCopia ) ) );
		clica( os, "nav.btCancItem" );
		// Cancelling acts on the copy only; the original stays open.
		assertEquals( "CA", valor( con, sSit, iCopia ), "" + mensagens );
		assertEquals( "OA", valor( con, sSit, iCod ) );
		fecha( os );
	}

	static java.util.List<Integer> codigos( EPesquisaOS p ) throws Exception {
		Tabela tab = campo( p, "tab" );
		java.util.List<Integer> l = new java.util.ArrayList<Integer>();
		// The column index is the ordinal of the CODOS constant of the nested enum EColTabOS, read
		// by reflection.
		int iCol = ( (Enum<?>) Class.forName( EPesquisaOS.class.getName() + "$EColTabOS" ).getField( "CODOS" ).get( null ) ).ordinal();
		for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
			l.add( (Integer) tab.getValor( i, iCol ) );
		}
		return l;
	}

	@Test
	void numeroDeOSExistenteDigitadoNaInclusaoCarregaAOS() throws Exception {
		EOrdServico os1 = criaOS( 9101, new int[] { 9101, 1, 0 }, new int[] { 9102, 1, 0 } );
		int iCod = codOS( os1 );
		fecha( os1 );
		// the screen opens a new OS; typing the number of the saved one loads it
		EOrdServico os = abre( EOrdServico::new );
		// The screen starts on a new OS, whose code differs from the saved one.
		assertNotEquals( iCod, codOS( os ) );
		digita( os, "txtCodOS", iCod );
		assertEquals( 9101, txt( os, "txtCodCli" ).getVlrInteger() );
		assertEquals( 2, ( (Tabela) campo( os, "tab" ) ).getNumLinhas() );
		// LCS_SELECT shows that the screen is browsing a saved OS, not inserting one.
		assertEquals( ListaCampos.LCS_SELECT, ( (ListaCampos) campo( os, "lcCampos" ) ).getStatus() );
		fecha( os );
	}

	@Test
	void controlePorClienteListaAsOSsDoClienteDigitado() throws Exception {
		for ( int iCli : new int[] { 9101, 9101, 9102 } ) {
			// Each insert takes the next free code as MAX + 1, or 1 when the table is empty; two
			// OSs go to 9101 and one to 9102.
			exec( con, "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, CODEMPCL, CODFILIALCL, CODCLI, DTOS, STATUSOS) SELECT 1, 1, COALESCE(MAX(CODOS), 0) + 1, "
					+ "1, 1, ?, CURRENT_DATE, 'OA' FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1", iCli );
		}
		EDetCli t = abre( EDetCli::new );
		digita( t, "txtCodCli", 9101 );
		assertEquals( "CLIENTE TESTE OS", txt( t, "txtRazCli" ).getVlrString().trim() );
		// Only the two OSs of 9101 are listed.
		assertEquals( 2, ( (Tabela) campo( t, "tabOS" ) ).getNumLinhas() );
		fecha( t );
	}

	@Test
	void veiculoComCodigoDeCorGravaComOsCamposNoTamanhoDasColunas() throws Exception {
		EVeiculo v = abre( EVeiculo::new );
		clica( v, "nav.btNovo" );
		// 30 characters, longer than the columns it is typed into.
		String sLongo = "123456789012345678901234567890";
		poe( v, "txtDescVeic", "VEICULO TESTE OS", "txtCorVeic", "C", "txtRenavamVeic", sLongo, "txtChassiVeic", sLongo, "txtMotorVeic", sLongo, "txtKmVeic", sLongo );
		clica( v, "nav.btSalvar" );
		int iCod = txt( v, "txtCodVeic" ).getVlrInteger();
		fecha( v );
		// The color code is kept whole, while the typed values are cut to the column sizes: 10
		// characters of Renavam and 8 of mileage.
		assertEquals( "C|1234567890|12345678", valor( con, "SELECT CORVEIC || '|' || RENAVAMVEIC || '|' || KMVEIC FROM VDVEICULO WHERE CODEMP=1 AND CODFILIAL=1 AND CODVEIC=?", iCod ),
				"" + mensagens );
		exec( con, "DELETE FROM VDVEICULO WHERE CODEMP=1 AND CODFILIAL=1 AND CODVEIC=?", iCod );
	}

	/** The part (9102) with a fiscal classification, as the notes need. */
	static void pecaClassificada() throws Exception {
		// UPDATE OR INSERT lets both note tests call this in any order.
		exec( con, "UPDATE OR INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, CODNCM, ORIGFISC, CODTRATTRIB, CSOSN, CSTPISSAI, CSTCOFINSSAI, TIPOFISC, "
				+ "ATIVOFISC) VALUES (1, 1, '84733049', 'PECAS', '84733049', '0', '41', '102', '49', '49', 'TT', 'S')" );
		exec( con, "UPDATE EQPRODUTO SET CODUNID='UN', CODEMPFC=1, CODFILIALFC=1, CODFISC='84733049' WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9102" );
	}

	@Test
	void emitirNFeDaOSFechadaGeraAVendaEANotaAutorizada() throws Exception {
		EmissorNFeNFCe400Test.sefaz();
		// the client of a note (CNPJ, address) and a classified product
		exec( con, "UPDATE VDCLIENTE SET PESSOACLI='J', CNPJCLI='11444777000161', INSCCLI='110042490114', ENDCLI='RUA DAS FLORES', NUMCLI='10', BAIRCLI='CENTRO', "
				+ "CIDCLI='SAO PAULO', SIGLAUF='SP', UFCLI='SP', CEPCLI='01002000', CODMUNIC='50308', CODPAIS=1 WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=9102" );
		pecaClassificada();
		// Service 1 x 100,00 and part 2 x 25,00; only the part becomes an item of the note.
		EOrdServico os = criaOS( 9102, new int[] { 9101, 1, 0 }, new int[] { 9102, 2, 0 } );
		int iCod = codOS( os );
		ok( DLFechaOS.class );
		clica( os, "btFechaOS" );
		// the sale of the OS (the preferences' NF-e movement type), its closing in three steps, then the note
		ok( DLEmiteNFe.class );
		acao( DLFechaVenda.class, d -> {
			for ( int i = 0; i < 3; i++ ) {
				( (DLFechaVenda) d ).btOK.doClick();
			}
		} );
		new EmissorNFeNFCe400( null, "55", "V", "VD" ).setImprimeDANFeAposAutoriz( false );
		clica( os, "btEmitirNFe" );
		Object oVenda = valor( con, "SELECT FIRST 1 CODVENDA FROM VDVENDAOS WHERE CODEMP=1 AND CODOS=?", iCod );
		assertNotNull( oVenda, "venda gerada; mensagens: " + mensagens );
		int iVenda = (Integer) oVenda;
		assertEquals( "N", valor( con, "SELECT STATUSNFE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda ), "" + mensagens );
		// The note's key is read from the sale and must appear in the stored authorized XML, along
		// with status 100.
		String sChave = ( (String) valor( con, "SELECT CHAVENFECTE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda ) ).trim();
		String sXml = FuncoesNFe400.arqXmlToString( EmissorNFeNFCe400.getArquivoXmlNFeProc() );
		assertTrue( sXml.contains( "<chNFe>" + sChave + "</chNFe>" ) && sXml.contains( "<cStat>100</cStat>" ) && sXml.contains( "PECA TESTE OS" ), sXml );
		// the item carries the ICMS group of its classification (Simples Nacional branch: CSOSN 102)
		assertTrue( sXml.contains( "<ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102>" ), sXml );
		// the sale screen shows the sale, its product item (the service stays in the OS) and the key
		EVendaNFeNFCe venda = (EVendaNFeNFCe) Aplicativo.telaPrincipal.getTela( "Venda" );
		assertEquals( iVenda, txt( venda, "txtCodVenda" ).getVlrInteger() );
		assertEquals( 1, ( (Tabela) campo( venda, "tab" ) ).getNumLinhas() );
		assertEquals( sChave, txt( venda, "txtChaveNFe" ).getVlrString().trim() );
		fecha( venda );
		fecha( os );
		naoModais = false;
	}

	@Test
	void emitirNFCeDaOSFechadaGeraAVendaEANotaAutorizada() throws Exception {
		EmissorNFeNFCe400Test.sefaz();
		// the client's CPF and address entered on its screen
		EmissorNFeNFCe400Test.clienteNaTela( 9101, "txtCpfCli", "52998224725", "txtEndCli", "RUA DAS FLORES", "txtNumCli", 10, "txtBairCli", "CENTRO", "txtCidCli", "SAO PAULO",
				"txtUfCli", "SP", "txtCepCli", "01002000", "txtCodMunic", "50308", "txtCodPais", 1 );
		pecaClassificada();
		EOrdServico os = criaOS( 9101, new int[] { 9101, 1, 0 }, new int[] { 9102, 2, 0 } );
		int iCod = codOS( os );
		ok( DLFechaOS.class );
		clica( os, "btFechaOS" );
		// the NFC-e sale of the OS (movement type 604), its closing, then the note
		ok( DLEmiteNFCe.class );
		acao( DLFechaVenda.class, d -> {
			for ( int i = 0; i < 3; i++ ) {
				( (DLFechaVenda) d ).btOK.doClick();
			}
		} );
		new EmissorNFeNFCe400( null, "65", "V", "VD" ).setImprimeDANFeAposAutoriz( false );
		clica( os, "btEmitirNFCe" );
		Object oVenda = valor( con, "SELECT FIRST 1 CODVENDA FROM VDVENDAOS WHERE CODEMP=1 AND CODOS=?", iCod );
		assertNotNull( oVenda, "venda gerada; mensagens: " + mensagens );
		// Movement type 604, document model 65 and note status N are checked together in one
		// string.
		assertEquals( "604|65|N", valor( con, "SELECT CODTIPOMOV || '|' || CODDOCFISC || '|' || STATUSNFE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?",
				oVenda ), "" + mensagens );
		assertTrue( FuncoesNFe400.arqXmlToString( EmissorNFeNFCe400.getArquivoXmlNFeProc() ).contains( "<mod>65</mod>" ) );
		fecha( Aplicativo.telaPrincipal.getTela( "Venda" ) );
		fecha( os );
		// a second OS whose emission is cancelled gets no sale, not the one of the first
		EOrdServico os2 = criaOS( 9101, new int[] { 9102, 1, 0 } );
		ok( DLFechaOS.class );
		clica( os2, "btFechaOS" );
		// This time the NFC-e dialog is cancelled.
		acao( DLEmiteNFCe.class, d -> ( (DLEmiteNFCe) d ).btCancel.doClick() );
		// Earlier warnings are read and dropped, so the list taken after the click holds only
		// those of this emission.
		avisos();
		clica( os2, "btEmitirNFCe" );
		java.util.List<String> l = avisos();
		// No sale is reported for this OS, rather than the sale of the first one.
		assertTrue( l.contains( "Venda não foi gerada!!!" ), "" + l );
		fecha( os2 );
		naoModais = false;
	}

	/** Sale made by the NF-e (bNFCe false) or NFC-e emission dialog of a new OS on plan 1, after another plan (9101) is chosen in it. */
	static Object vendaComOutroPlano( boolean bNFCe ) throws Exception {
		// A second active plan, 9101, to choose instead of plan 1, which criaOS gives the OS.
		exec( con, "UPDATE OR INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, ATIVOPLANOPAG) VALUES (1, 1, 9101, 'PLANO TESTE OS', 'S')" );
		EOrdServico os = criaOS( 9101, new int[] { 9102, 1, 0 } );
		int iCod = codOS( os );
		fecha( os );
		int iVenda = edt( () -> {
			// Kind "3" makes the dialog act on the service order; the value is only displayed.
			EEDialogo dl = bNFCe ? new DLEmiteNFCe( 9101, "CLIENTE TESTE OS", 1, "3", iCod, BigDecimal.TEN ) : new DLEmiteNFe( 9101, "CLIENTE TESTE OS", 1, "3", iCod, BigDecimal.TEN );
			dl.setConexao( con );
			// Changed after setConexao has loaded the preferences' movement type, so the plan
			// typed here is the one ok writes.
			txt( dl, "txtCodPlanoPag" ).setVlrInteger( 9101 );
			dl.btOK.doClick();
			return bNFCe ? ( (DLEmiteNFCe) dl ).getCodVenda() : ( (DLEmiteNFe) dl ).getCodVenda();
		} );
		// Reads the plan of the sale the dialog made; a result of 9101 shows that the choice
		// reached the sale.
		return valor( con, "SELECT CODPLANOPAG FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda );
	}

	@Test
	void planoEscolhidoNaEmissaoDaNFeVaiParaAVenda() throws Exception {
		assertEquals( 9101, vendaComOutroPlano( false ), "" + mensagens );
	}

	@Test
	void planoEscolhidoNaEmissaoDaNFCeVaiParaAVenda() throws Exception {
		assertEquals( 9101, vendaComOutroPlano( true ), "" + mensagens );
	}
}
