package erp.nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.BancoTeste;
import erp.telas.Aplicativo;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test support for the fiscal documents: the SEFAZ stand-in on a free port (setting urlSefaz), a test certificate made with
 * keytool, the XML folders in a temporary folder, and the messages recorded (modal ones closed).
 */
public class FiscalTeste {

	/** Texts of the messages shown during the tests. */
	public static final List<String> mensagens = Collections.synchronizedList(new ArrayList<String>());

	public static File pasta;

	/** Messages are recorded, and modal ones closed, only while a fiscal test runs (see encerra). */
	private static volatile boolean bAtivo = false;

	public static Connection prepara() throws Exception {
		Connection con = BancoTeste.conecta();
		if (pasta == null) {
			Aplicativo.carregaSessao();
			int porta;
			try (ServerSocket s = new ServerSocket(0)) {
				porta = s.getLocalPort();
			}
			sefaz.SefazStandIn.main(new String[] { "" + porta });
			System.clearProperty("erp.urlSefaz");
			Aplicativo.urlSefaz = "http://localhost:" + porta;
			pasta = Files.createTempDirectory("fiscal").toFile();
			Aplicativo.pastaSistema = pasta.getPath();
			String[] pastas = { "pastaXmlEnv", "nfe/xml-env", "pastaXmlProc", "nfe/xml-proc", "pastaXmlCons", "nfe/xml-cons", "pastaXmlEvento", "nfe/xml-evento",
					"pastaXmlInut", "nfe/xml-inut", "pastaXmlRepos", "nfe/xml-repos", "pastaXmlProcNuvem", "nfe/xml-proc-nuvem", "pastaXmlEnvNFCe", "nfce/xml-env",
					"pastaXmlProcNFCe", "nfce/xml-proc", "pastaXmlConsNFCe", "nfce/xml-cons", "pastaXmlEventoNFCe", "nfce/xml-evento", "pastaXmlReposNFCe",
					"nfce/xml-repos", "pastaXmlProcNuvemNFCe", "nfce/xml-proc-nuvem", "pastaDANFCe", "nfce/danfce", "pastaXmlEnvMDFe", "mdfe/xml-env", "pastaXmlProcMDFe",
					"mdfe/xml-proc", "pastaXmlConsMDFe", "mdfe/xml-cons", "pastaXmlEventoMDFe", "mdfe/xml-evento", "pastaXmlReposMDFe", "mdfe/xml-repos", "pastaDAMDFe",
					"mdfe/damdfe" };
			for (int i = 0; i < pastas.length; i += 2) {
				Aplicativo.class.getField(pastas[i]).set(null, pasta.getPath() + "/" + pastas[i + 1]);
			}
			File cert = new File(pasta, "teste.pfx");
			Process pr = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "teste", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "30", "-dname", "CN=EMPRESA PADRAO LTDA:11222333000181", "-storetype", "PKCS12", "-keystore", cert.getPath(), "-storepass", "teste123",
					"-keypass", "teste123").inheritIO().start();
			assertEquals(0, pr.waitFor());
			Aplicativo.CertDigEmUso = Aplicativo.CertDigEmUsoMDFe = "A1";
			Aplicativo.caminhoDoCertificado = Aplicativo.caminhoDoCertificadoMDFe = cert.getPath();
			Aplicativo.senhaDoCertificado = Aplicativo.senhaDoCertificadoMDFe = "teste123";
			Aplicativo.AmbienteNFe = Aplicativo.AmbienteMDFe = "2";
			Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
				if (bAtivo && e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
					JDialog dl = (JDialog) e.getSource();
					mensagens.add(textos(dl.getContentPane()));
					if (dl.isModal()) {
						dl.dispose();
					}
				}
			}, AWTEvent.WINDOW_EVENT_MASK);
			for (String s : new String[] { "UPDATE OR INSERT INTO SGPAIS (CODPAIS, NOMEPAIS, CODBACENPAIS) VALUES (1058, 'BRASIL', 1058) MATCHING (CODPAIS)",
					"UPDATE OR INSERT INTO SGUF (SIGLAUF, NOMEUF, CODPAIS, CODUF) VALUES ('SP', 'SAO PAULO', 1058, 35) MATCHING (SIGLAUF)" }) {
				executa(s);
			}
		}
		mensagens.clear();
		bAtivo = true;
		return con;
	}

	/** Stops recording and closing messages, for the tests that follow. */
	public static void encerra() {
		bAtivo = false;
	}

	/** The messages shown so far, once the window events queued are handled. */
	public static List<String> mensagens() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
		});
		return mensagens;
	}

	/** Runs a statement with its parameters and commits. */
	public static void executa(String sSQL, Object... valores) throws Exception {
		try (PreparedStatement ps = Aplicativo.con.prepareStatement(sSQL)) {
			for (int i = 0; i < valores.length; i++) {
				ps.setObject(i + 1, valores[i]);
			}
			ps.executeUpdate();
		}
		Aplicativo.con.commit();
	}

	private static String textos(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component f : c.getComponents()) {
			if (f instanceof JOptionPane) {
				sb.append(((JOptionPane) f).getMessage());
			} else if (f instanceof Container) {
				sb.append(textos((Container) f));
			}
		}
		return sb.toString();
	}
}
