/*
 * Drives the boleto, receipt and mass e-mail screens over receivables created by
 * PagamentoParcelaTest.titulo. It checks the stored bar code and digitable line, the text returned
 * by relatorio(), the PDFs written under Aplicativo.pastaSistema, and mail captured by an SMTP
 * server inside the test. Every generation screen follows the same order: model code in
 * txtCodModBol, lcModBol.carregaDados() to load that model, the date range, then btGerar. The
 * e-mail test points Aplicativo's static SMTP settings at the local server and puts them back in a
 * finally block.
 */
package erp.financeiro;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.base.DLImpBoletoRec;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sf.jasperreports.engine.JRPrintText;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Banco do Brasil boleto of the shipped model 1 (convênio of 7 digits, carteira 17) of a made-up title of 250.00 due 15/08/2031: bar code, digitable line and beneficiary; a receipt. */
public class BoletoTest {

	@Test
	void linhaDigitavelDoBoleto() throws Exception {
		Connection con = inicia();
		// The titulo arguments, as their uses across this file show, are: receivable and client
		// code, CPF, number of installments, value, first due date, bank and wallet. The client's
		// name comes out as "CLIENTE TESTE" followed by the code.
		PagamentoParcelaTest.titulo( 9171, "52998224725", 1, "250.00", "2031-08-15", "001", "17" );

		EGeraBoletos tela = new EGeraBoletos();
		tela.setConexao( con );
		// Setting the value alone does not bring in the model. carregaDados() loads it the way
		// leaving the field would.
		txt( tela, "txtCodModBol" ).setVlrInteger( 1 );
		( (ListaCampos) campo( tela, "lcModBol" ) ).carregaDados();
		// A one-day range on the due date selects only this installment.
		poe( tela, "txtDataini", "15/08/2031", "txtDatafim", "15/08/2031" );
		clica( tela, "btGerar" );

		// The expected digitable line and bar code are fixed strings compared whole. Any change to
		// the model's account, wallet or convênio data, or to the title's value or due date,
		// changes them.
		String sLinha = "00190.00009 01234.567004 00917.101172 9 33650000025000";
		assertEquals( sLinha, valor( "SELECT LINHADIGBOLETO FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9171 AND NPARCITREC=1" ) );
		assertEquals( "00199336500000250000000001234567000091710117",
				valor( "SELECT CODBARBOLETO FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9171 AND NPARCITREC=1" ) );
		String sRel = relatorio();
		assertTrue( sRel.contains( sLinha ) && sRel.contains( "CLIENTE TESTE 9171" ) && sRel.contains( "|EMPRESA PADRAO LTDA - CNPJ 11.222.333/0001-81|" ), sRel );
		// the bar code goes as an image (Interleaved 2 of 5) into the PDF
		File pdf = new File( Aplicativo.pastaSistema, "boletos/BoletoE001F001AssociadosAtivos.pdf" );
		// Decoding as ISO-8859-1 maps every byte to one character, so the binary PDF can be
		// searched for "/Image" without decoding errors.
		assertTrue( new String( Files.readAllBytes( pdf.toPath() ), StandardCharsets.ISO_8859_1 ).contains( "/Image" ) );
		List<String> l = avisos();
		// Any warning collected during generation that begins with "Erro" fails the test, with the
		// full list shown.
		assertTrue( l.stream().noneMatch( s -> s.startsWith( "Erro" ) ), String.valueOf( l ) );
	}

	/** Itaú wallet numbering its boletos in sequence (last number 41): two installments generated in one run get 42 and 43, and the wallet ends at 43. */
	@Test
	void boletosItauEmSequencia() throws Exception {
		Connection con = inicia();
		// UPDATE OR INSERT resets the account, the wallet and the wallet's counter CONTRSEQBOLETO
		// to 41 on each run, so the expected numbers 42 and 43 hold on reruns. ATIVCONTRSEQBOL 'S'
		// is set on the wallet together with that counter.
		sql( "UPDATE OR INSERT INTO FNCONTA (CODEMP, CODFILIAL, NUMCONTA, DESCCONTA, CODBANCO, AGENCIACONTA, ATIVACONTA, CODEMPMA, CODFILIALMA, CODMOEDA) "
				+ "VALUES (1, 1, '34191-7', 'ITAU SEQUENCIA', '341', '1234', 'S', 1, 1, '9') MATCHING (CODEMP, CODFILIAL, NUMCONTA)" );
		sql( "UPDATE OR INSERT INTO FNCARTCOB (CODEMP, CODFILIAL, CODCARTCOB, DESCCARTCOB, CODBANCO, CODEMPBO, CODFILIALBO, CONTRSEQBOLETO, ATIVCONTRSEQBOL) "
				+ "VALUES (1, 1, '19', 'CARTEIRA ITAU SEQUENCIA', '341', 1, 1, 41, 'S') MATCHING (CODEMP, CODFILIAL, CODCARTCOB)" );
		sql( "UPDATE OR INSERT INTO FNMODBOLETO (CODEMP, CODFILIAL, CODMODBOL, DESCMODBOL, NUMCONTA, CODEMPCC, CODFILIALCC, MDECOB, CLASSMODBOL) "
				+ "VALUES (1, 1, 9174, 'BOLETO ITAU SEQUENCIA', '34191-7', 1, 1, '1', 'BOLETO.jasper') MATCHING (CODEMP, CODFILIAL, CODMODBOL)" );
		// FNITMODBOLETO ties model 9174 to bank 341 and wallet 19, the same pair given to titulo
		// below.
		sql( "UPDATE OR INSERT INTO FNITMODBOLETO (CODEMP, CODFILIAL, CODMODBOL, CODBANCO, CODCARTCOB, CODEMPBO, CODFILIALBO, CODEMPCB, CODFILIALCB, CONVCOB) "
				+ "VALUES (1, 1, 9174, '341', '19', 1, 1, 1, 1, '12345') MATCHING (CODEMP, CODFILIAL, CODMODBOL, CODBANCO, CODCARTCOB)" );
		PagamentoParcelaTest.titulo( 9174, "52998224725", 2, "70.00", "2031-10-15", "341", "19" );
		// Clearing NUMBOLETOITREC leaves both installments without a number before generation.
		sql( "UPDATE FNITRECEBER SET NUMBOLETOITREC=NULL WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9174" );

		EGeraBoletos tela = new EGeraBoletos();
		tela.setConexao( con );
		txt( tela, "txtCodModBol" ).setVlrInteger( 9174 );
		( (ListaCampos) campo( tela, "lcModBol" ) ).carregaDados();
		// The range spans both installments' due dates, so one run numbers both of them.
		poe( tela, "txtDataini", "15/10/2031", "txtDatafim", "15/11/2031" );
		clica( tela, "btGerar" );
		relatorio();

		// Installment 1 gets the number after 41 and installment 2 the next. The wallet counter
		// ending at 43 shows each number was drawn once.
		assertEquals( "00000042-4", valor( "SELECT NUMBOLETOITREC FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9174 AND NPARCITREC=1" ) );
		assertEquals( "00000043-2", valor( "SELECT NUMBOLETOITREC FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9174 AND NPARCITREC=2" ) );
		assertEquals( 43, valor( "SELECT CONTRSEQBOLETO FROM FNCARTCOB WHERE CODEMP=1 AND CODFILIAL=1 AND CODCARTCOB='19'" ) );
	}

	/** A receivable of 90.00 entered on Recebimentos with the boleto charge type, bank 001 and wallet 17: "Imprimir boleto" prints its installment with nosso número, digitable line and bar code. */
	@Test
	void boletoDaParcelaDeRecebimentos() throws Exception {
		inicia();
		sql( "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, ATIVOCLI) VALUES (1, 1, 9173, 'CLIENTE BOLETO', "
				+ "'CLIENTE BOLETO', 'F', 'S') MATCHING (CODEMP, CODFILIAL, CODCLI)" );
		ERecebimento tela = abre( ERecebimento::new );
		clica( tela, "nav.btNovo" );
		// Charge type 11 with bank 001 and wallet 17 is the boleto set-up this test enters.
		// txtDocRec reuses the client code.
		poe( tela, "txtCodCli", 9173, "txtCodPlanoPag", 1, "txtCodTipoCob", 11, "txtCodBanco", "001", "txtCodCartCob", "17", "txtVlrRec", new BigDecimal( "90.00" ), "txtDocRec", 9173 );
		clica( tela, "nav.btSalvar" );
		// The first installment row is selected before btImpBol, so that installment is the one
		// printed.
		edt( () -> ( (Tabela) campo( tela, "tabItRec" ) ).setLinhaSel( 0 ) );
		// The handler for DLImpBoletoRec is registered before btImpBol, because the dialog opens
		// during that click. campo's checked exception is wrapped, since the lambda cannot throw
		// it.
		acao( DLImpBoletoRec.class, d -> {
			try {
				( (JCheckBoxPad) campo( d, "cbVisualizar" ) ).setVlrString( "S" );
			}
			catch ( Exception e ) {
				throw new IllegalStateException( e );
			}
			( (DLImpBoletoRec) d ).btOK.doClick();
		} );
		clica( tela, "btImpBol" );
		String sRel = relatorio();
		// The receivable code is read before fecha closes the screen.
		int iCodRec = txt( tela, "txtCodRec" ).getVlrInteger();
		fecha( tela );
		// Expected nosso número is "1234567", the code zero-padded to eight digits, then "01". For
		// example, code 512 gives "12345670000051201".
		String sNN = "1234567" + String.format( "%08d01", iCodRec );
		String sCodBar = (String) valor( "SELECT CODBARBOLETO FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=? AND NPARCITREC=1", iCodRec );
		String sLinha = (String) valor( "SELECT LINHADIGBOLETO FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=? AND NPARCITREC=1", iCodRec );
		// \d{5} leaves five positions open. The value, nosso número and wallet must match exactly.
		assertTrue( sCodBar.matches( "0019\\d{5}0000009000000000" + sNN + "17" ) && sLinha.startsWith( "00190.00009 01234.567004 " ), sCodBar + " " + sLinha );
		assertTrue( sRel.contains( "|" + sLinha + "|" ) && sRel.contains( "|" + sNN + "|" ) && sRel.contains( "|" + sCodBar + "|" ), sRel );
	}

	/** Gerar Recibos with the receipt model (RecMod.jasper): the client's installment of 80.00 due 15/09/2031 is written as a receipt PDF, not e-mailed. */
	@Test
	void reciboDaParcela() throws Exception {
		inicia();
		PagamentoParcelaTest.titulo( 9172, "52998224725", 1, "80.00", "2031-09-15", "001", "17" );
		EGeraRecibos tela = abre( EGeraRecibos::new );
		// Model 2 is the receipt model named in the class comment. carregaDados() loads it, as in
		// the boleto tests.
		txt( tela, "txtCodModBol" ).setVlrInteger( 2 );
		( (ListaCampos) campo( tela, "lcModBol" ) ).carregaDados();
		poe( tela, "txtDataini", "15/09/2031", "txtDatafim", "15/09/2031" );
		nao = "por Email";
		clica( tela, "btGerar" );
		fecha( tela );
		// File.length() returns 0 for a missing file, so this check fails both when the PDF is
		// absent and when it is empty.
		assertTrue( new File( Aplicativo.pastaSistema, "recibos/092031/Recibo - 092031 - Cliente 9172 - CLIENTE TESTE 9172.pdf" ).length() > 0, "recibo; mensagens: " + mensagens );
		// the receipt filled (the screen keeps its report window hidden)
		EPrinterJob rec = (EPrinterJob) Arrays.stream( Window.getWindows() ).filter( w -> w instanceof EPrinterJob ).reduce( ( a, b ) -> b ).get();
		assertTrue( rec.getRelatorio().getPages().get( 0 ).getElements().stream().anyMatch( e -> e instanceof JRPrintText
				&& ( (JRPrintText) e ).getFullText().startsWith( "Recebemos de CLIENTE TESTE 9172 (CPF 52998224725) a importância de R$ 80,00" ) ) );
	}

	/** Enviar Boletos for a range with the parcels of two clients: each client gets one e-mail, at its own address, with a PDF of its own boleto only. */
	@Test
	void envioDeBoletosPorCliente() throws Exception {
		Connection con = inicia();
		PagamentoParcelaTest.titulo( 9175, "52998224725", 1, "60.00", "2031-12-10", "001", "17" );
		PagamentoParcelaTest.titulo( 9176, "52998224725", 1, "65.00", "2031-12-11", "001", "17" );
		sql( "UPDATE VDCLIENTE SET EMAILCLI='cliente9176@teste.local' WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=9176" );
		// The three static settings that smtp() overwrites are saved here, so the finally block
		// can restore them even if generation throws.
		String[] antes = { Aplicativo.smtpEMail, Aplicativo.portaEmail, Aplicativo.usuarioEMail };
		List<byte[]> correio = smtp();
		try {
			EEnvioBoletoEmMassa tela = new EEnvioBoletoEmMassa();
			tela.setConexao( con );
			txt( tela, "txtCodModBol" ).setVlrInteger( 1 );
			( (ListaCampos) campo( tela, "lcModBol" ) ).carregaDados();
			poe( tela, "txtDataini", "10/12/2031", "txtDatafim", "11/12/2031" );
			clica( tela, "btGerar" );
		}
		finally {
			Aplicativo.smtpEMail = antes[ 0 ];
			Aplicativo.portaEmail = antes[ 1 ];
			Aplicativo.usuarioEMail = antes[ 2 ];
		}
		List<String> l = new ArrayList<String>();
		for ( byte[] b : correio ) {
			MimeMessage m = new MimeMessage( null, new ByteArrayInputStream( b ) );
			// Body part 1 is read as the PDF attachment. The recipient and the client names found
			// in its text make up one entry per message.
			PdfReader pdf = new PdfReader( ( (MimeMultipart) m.getContent() ).getBodyPart( 1 ).getInputStream() );
			String sPdf = "";
			for ( int i = 1; i <= pdf.getNumberOfPages(); i++ ) {
				sPdf += new PdfTextExtractor( pdf ).getTextFromPage( i );
			}
			l.add( m.getAllRecipients()[ 0 ] + ( sPdf.contains( "CLIENTE TESTE 9175" ) ? " 9175" : "" ) + ( sPdf.contains( "CLIENTE TESTE 9176" ) ? " 9176" : "" ) );
		}
		// Sorting makes the comparison independent of the order in which the messages were sent.
		// The expected list shows each address received one PDF naming only its own client.
		Collections.sort( l );
		assertEquals( List.of( "cliente9176@teste.local 9176", "cliente@teste.local 9175" ), l );
	}

	/** A local SMTP server that the program's e-mail settings are pointed at; the messages it gets, as sent. */
	private static List<byte[]> smtp() throws Exception {
		// The list is synchronized because the server thread adds to it while the test thread
		// reads it.
		List<byte[]> msgs = Collections.synchronizedList( new ArrayList<byte[]>() );
		// Port 0 lets the system choose a free port, which is then written into
		// Aplicativo.portaEmail.
		ServerSocket ss = new ServerSocket( 0 );
		Thread t = new Thread( () -> {
			// Serves one connection at a time, for as long as accept succeeds. Any exception ends
			// the thread.
			while ( true ) {
				try ( Socket s = ss.accept() ) {
					BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), StandardCharsets.ISO_8859_1 ) );
					PrintWriter out = new PrintWriter( s.getOutputStream(), true );
					out.print( "220 teste\r\n" );
					out.flush();
					// Every command gets "250 ok". DATA first gets "354 ok", and its 250 comes
					// only after the lone "." that ends the message. QUIT leaves the loop and gets
					// "221 ok".
					for ( String sLin; ( sLin = in.readLine() ) != null && !sLin.equals( "QUIT" ); out.flush() ) {
						if ( sLin.equals( "DATA" ) ) {
							out.print( "354 ok\r\n" );
							out.flush();
							StringBuilder sb = new StringBuilder();
							for ( String sDado; !( sDado = in.readLine() ).equals( "." ); ) {
								// SMTP dot-stuffing is undone: a line starting ".." loses one dot,
								// so "..abc" is stored as ".abc".
								sb.append( sDado.startsWith( ".." ) ? sDado.substring( 1 ) : sDado ).append( "\r\n" );
							}
							// Re-encoding in ISO-8859-1 gives back exactly the bytes read with
							// that charset, so MimeMessage parses the message as sent.
							msgs.add( sb.toString().getBytes( StandardCharsets.ISO_8859_1 ) );
						}
						out.print( "250 ok\r\n" );
					}
					out.print( "221 ok\r\n" );
					out.flush();
				}
				catch ( Exception e ) {
					return;
				}
			}
		} );
		// As a daemon thread, the server does not keep the JVM alive after the tests end.
		t.setDaemon( true );
		t.start();
		Aplicativo.smtpEMail = "localhost";
		Aplicativo.portaEmail = String.valueOf( ss.getLocalPort() );
		Aplicativo.usuarioEMail = "cobranca@teste.local";
		return msgs;
	}
}
