/*
 * Drives the remittance screen ERemessaCNAB end to end and checks the file it writes. The test
 * seeds an account, a wallet "09", boleto model 9141 and its item, and a one-installment title of
 * 120.00. It then sets the model, wallet and client codes, loading each lookup, answers the save
 * dialog with a file under target, and clicks generate. Once the progress label reads "Pronto.",
 * it checks three 400-character records at fixed column offsets, the installment's INSTREMESSA and
 * the warnings raised.
 */
package erp.financeiro;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.funcoes.Funcoes;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.elsatia.componentes.ListaCampos;
import org.junit.jupiter.api.Test;

/** Itaú CNAB 400 remittance of one installment of 120.00: header, detail and trailer in the bank's positions. */
public class RemessaCNABTest {

	@Test
	void remessaItau400() throws Exception {
		Connection con = inicia();
		// UPDATE OR INSERT … MATCHING updates the row keyed by the MATCHING columns when it
		// exists, so the seeding can run again without failing on a duplicate key.
		sql( "UPDATE OR INSERT INTO FNCONTA (CODEMP, CODFILIAL, NUMCONTA, DESCCONTA, CODBANCO, AGENCIACONTA, ATIVACONTA) VALUES (1, 1, '12345-6', 'ITAU TESTE', '341', '1234', 'S') "
				+ "MATCHING (CODEMP, CODFILIAL, NUMCONTA)" );
		sql( "UPDATE OR INSERT INTO FNCARTCOB (CODEMP, CODFILIAL, CODCARTCOB, DESCCARTCOB, CODBANCO, CODEMPBO, CODFILIALBO, CONTRSEQREMESSA) "
				+ "VALUES (1, 1, '09', 'CARTEIRA ITAU', '341', 1, 1, 0) MATCHING (CODEMP, CODFILIAL, CODCARTCOB)" );
		sql( "UPDATE OR INSERT INTO FNMODBOLETO (CODEMP, CODFILIAL, CODMODBOL, DESCMODBOL, NUMCONTA, MDECOB) VALUES (1, 1, 9141, 'BOLETO ITAU TESTE', '12345-6', '1') "
				+ "MATCHING (CODEMP, CODFILIAL, CODMODBOL)" );
		sql( "UPDATE OR INSERT INTO FNITMODBOLETO (CODEMP, CODFILIAL, CODMODBOL, CODBANCO, CODCARTCOB, CODEMPBO, CODFILIALBO, CODEMPCB, CODFILIALCB, CONVCOB) "
				+ "VALUES (1, 1, 9141, '341', '09', 1, 1, 1, 1, '12345') MATCHING (CODEMP, CODFILIAL, CODMODBOL, CODBANCO, CODCARTCOB)" );
		PagamentoParcelaTest.titulo( 9141, "52998224725", 1, "120.00", "2031-05-20", "341", "09" );

		ERemessaCNAB tela = new ERemessaCNAB();
		tela.setConexao( con );
		tela.txtCodModBol.setVlrInteger( 9141 );
		( (ListaCampos) campo( tela, "lcModBol" ) ).carregaDados();
		txt( tela, "txtCodCartCob" ).setVlrString( "09" );
		( (ListaCampos) campo( tela, "lcCartCob" ) ).carregaDados();
		txt( tela, "txtCodCli" ).setVlrInteger( 9141 );
		( (ListaCampos) campo( tela, "lcCli" ) ).carregaDados();
		// salvaComo splits the path into directory and name, so it must be absolute. Deleting the
		// previous run's file ensures the lines read below come from this run.
		File arq = new File( "target/CB-itau-teste.rem" ).getAbsoluteFile();
		arq.delete();
		// The dialog is answered from a polling thread, so it must be started before the click
		// that opens it.
		salvaComo( arq );
		( (JButton) campo( tela, "btGerar" ) ).doClick();
		JLabel lbAnd = campo( tela, "lbAnd" );
		// Reading the file before the label reads "Pronto." could find it missing or incomplete.
		espera( () -> "Pronto.".equals( lbAnd.getText() ), "remessa não gerada" );
		List<String> l = Files.readAllLines( arq.toPath() );
		assertEquals( 3, l.size(), String.valueOf( l ) );
		for ( String s : l ) {
			assertEquals( 400, s.length(), s );
		}
		String h = l.get( 0 ), d = l.get( 1 );
		// The header carries the generation date in DDMMAA form, so it is compared with today's
		// date at run time.
		String hoje = Funcoes.dataDDMMAA( new Date() );
		// "123400123456" is the seeded agency "1234", then "00", then account "12345-6" without
		// its dash.
		assertEquals( "01REMESSA01COBRANCA       123400123456", h.substring( 0, 38 ) );
		assertEquals( "341BANCO ITAU SA  " + hoje, h.substring( 76, 100 ) );
		// The last six columns of each record number it in order: header 000001, detail 000002,
		// trailer 000003.
		assertEquals( "000001", h.substring( 394 ) );
		assertEquals( "10211222333000181123400123456", d.substring( 0, 29 ) );
		assertEquals( "9141/1", d.substring( 37, 62 ).trim() );
		assertEquals( "00091410", d.substring( 62, 70 ) );
		assertEquals( "009", d.substring( 83, 86 ) );
		assertEquals( "I01", d.substring( 107, 110 ) );
		// Document "9141/1" padded to 10, due date 2031-05-20 as 200531, 120.00 as 13 digits of
		// cents (0000000012000), then 341.
		assertEquals( "9141/1    2005310000000012000341", d.substring( 110, 142 ) );
		// "01" precedes the CPF 52998224725, zero-filled to 14 digits.
		assertEquals( "0100052998224725CLIENTE TESTE 9141", d.substring( 218, 252 ) );
		assertEquals( "RUA DAS FLORES, 10", d.substring( 274, 314 ).trim() );
		assertEquals( "CENTRO      01001000SAO PAULO      SP", d.substring( 314, 351 ) );
		assertEquals( "000002", d.substring( 394 ) );
		assertEquals( "9", l.get( 2 ).substring( 0, 1 ) );
		assertEquals( "000003", l.get( 2 ).substring( 394 ) );
		assertEquals( "01", valor( "SELECT INSTREMESSA FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9141 AND NPARCITREC=1" ) );
		// Only warnings starting "Arquivo de remessa" are tolerated.
		assertEquals( Collections.emptyList(), avisos().stream().filter( s -> !s.startsWith( "Arquivo de remessa" ) ).toList() );
	}

	/** Answers the screen's save dialog with the given file, as a user choosing it would. */
	static void salvaComo( File arq ) {
		// Polls up to 200 times, 50 ms apart (about 10 s), for a showing FileDialog. It fills in
		// the directory with a trailing separator and the file name, then hides the dialog, which
		// returns control to the code that showed it.
		Thread t = new Thread( () -> {
			for ( int i = 0; i < 200; i++ ) {
				for ( Window w : Window.getWindows() ) {
					if ( w instanceof FileDialog && w.isShowing() ) {
						FileDialog fd = (FileDialog) w;
						fd.setDirectory( arq.getParent() + File.separator );
						fd.setFile( arq.getName() );
						fd.setVisible( false );
						return;
					}
				}
				try {
					Thread.sleep( 50 );
				}
				catch ( InterruptedException e ) {
					return;
				}
			}
		} );
		// As a daemon, a thread that never finds a dialog cannot keep the JVM alive. After the
		// last try it ends without reporting anything.
		t.setDaemon( true );
		t.start();
	}
}
