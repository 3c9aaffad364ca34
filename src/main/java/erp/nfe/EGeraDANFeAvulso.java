/*
 * A small window to pick a NF-e or NFC-e XML file and turn it into a PDF. gerar reads the file and
 * chooses the layout and report parameters. It fills the Jasper report with one row per item
 * element of the XML, writes the PDF next to the XML, and shows it in a modal viewer. Errors are
 * reported through Funcoes.mensagemErro, and no file is written in that case.
 */
package erp.nfe;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;
import erp.telas.EPrinterJob;
import erp.telas.JRViewerPad;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.elsatia.componentes.JTextFieldPad;

/** Gera o DANFe (NF-e) ou DANFCe (NFC-e) em PDF a partir de um arquivo XML da nota, ao lado do próprio XML. */
public class EGeraDANFeAvulso extends EFilho {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtArqXml = new JTextFieldPad(JTextFieldPad.TP_STRING, 255, 0);

	private JButton btProcurar = new JButton("...");

	private JButton btGerar = new JButton("Gerar DANFe");

	public EGeraDANFeAvulso() {
		super(false);
		setTitulo("Gerar DANFe a partir de XML");
		setAtribos(50, 50, 520, 160);
		JPanel pin = new JPanel(null);
		pnCliente.add(pin);
		adic(pin, new JLabel("Arquivo XML da NF-e / NFC-e"), 7, 5, 300, 20);
		adic(pin, txtArqXml, 7, 25, 440, 20);
		adic(pin, btProcurar, 450, 25, 40, 20);
		adic(pin, btGerar, 7, 55, 150, 30);
		btProcurar.addActionListener(this);
		btGerar.addActionListener(this);
		adicBotaoSair();
	}

	/**
	 * The panel has no layout manager, so every component gets explicit bounds.
	 */
	private static void adic(JPanel pin, Component comp, int x, int y, int larg, int alt) {
		comp.setBounds(x, y, larg, alt);
		pin.add(comp);
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btProcurar) {
			// The chooser opens at the path already typed, or at the system folder when the field
			// is empty.
			JFileChooser fc = new JFileChooser(txtArqXml.getVlrString().isEmpty() ? Aplicativo.pastaSistema : txtArqXml.getVlrString());
			fc.setFileFilter(new FileNameExtensionFilter("XML da nota", "xml"));
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				txtArqXml.setVlrString(fc.getSelectedFile().getAbsolutePath());
			}
		} else if (evt.getSource() == btGerar) {
			gerar(txtArqXml.getVlrString().trim());
		}
	}

	/** Preenche o leiaute do DANFe com o XML, grava o PDF (mesmo nome do XML) e mostra a visualização. */
	private void gerar(String sArqXml) {
		try {
			if (!new File(sArqXml).isFile()) {
				Funcoes.mensagemErro(this, "Arquivo XML não encontrado!");
				return;
			}
			String xml = FuncoesNFe400.arqXmlToString(sArqXml);
			// Model 65 in the XML selects the NFC-e layout and QR Code handling.
			boolean nfce = xml.contains("<mod>65</mod>");
			// Root prefix for the data source: a processed file reads "/nfeProc/NFe/infNFe/det", a
			// batch file "/enviNFe/NFe/infNFe/det", and a bare note "/NFe/infNFe/det".
			String sRaiz = xml.contains("<nfeProc") ? "/nfeProc" : xml.contains("<enviNFe") ? "/enviNFe" : "";
			HashMap<String, Object> hParam = Aplicativo.empresa.getAll();
			hParam.put("SITEDESEN", Aplicativo.sSiteDesen);
			hParam.put("INFPARCELAS", "");
			String sLayout;
			if (nfce) {
				// Code 0 gives the image name qr_codeV00000000.png, the same one passed as qrCode
				// below.
				FuncoesNFe400.garanteImagemQRCode(sArqXml, 0);
				// Fills the static key that is read on the next line.
				FuncoesNFe400.obtemDadosNFe(xml);
				hParam.put("SUBREPORT_DIR", "/erp/nfe/danfce/");
				hParam.put("CHAVEACESSO", FuncoesNFe400.getchNFe());
				hParam.put("qrCode", Aplicativo.pastaDANFCe.replace("danfce", "qrcode") + "/qr_codeV" + Funcoes.strZero("0", 8) + ".png");
				hParam.put("ENDERLOGO", Aplicativo.pastaSistema + "/erp/imagens/logonfce.jpg");
				sLayout = "/erp/nfe/danfce/danfeNFCeV1.jasper";
			} else {
				hParam.put("SUBREPORT_DIR", "/erp/nfe/danfe/");
				// FormatoDANFE "2" selects the P1 layout; any other value selects R1.
				sLayout = "2".equals(Aplicativo.FormatoDANFE) ? "/erp/nfe/danfe/danfeP1V01.jasper" : "/erp/nfe/danfe/danfeR1V01.jasper";
			}
			JasperPrint relatorio = JasperFillManager.fillReport(EPrinterJob.class.getResourceAsStream(sLayout), hParam, new JRXmlDataSource(sArqXml, sRaiz + "/NFe/infNFe/det"));
			// Removes a final ".xml" in any case: "nota.XML" becomes "nota.pdf"; a name without
			// that ending just gets ".pdf" appended.
			String sArqPDF = sArqXml.replaceAll("(?i)\\.xml$", "") + ".pdf";
			JasperExportManager.exportReportToPdfFile(relatorio, sArqPDF);
			// The modal dialog blocks until the viewer is closed.
			JDialog dl = new JDialog(Aplicativo.telaPrincipal, "DANFe - " + sArqPDF, true);
			dl.getContentPane().add(new JRViewerPad(relatorio, Locale.getDefault()));
			dl.setSize(800, 600);
			dl.setLocationRelativeTo(this);
			dl.setVisible(true);
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro - Gerando o DANFe!\n" + e.toString(), true, con, e);
			e.printStackTrace();
		}
	}
}
