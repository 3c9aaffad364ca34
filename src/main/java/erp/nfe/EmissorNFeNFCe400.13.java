package erp.nfe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesVendas;
import erp.nfe.objetosV400.ConsultarCadastro;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import org.elsatia.componentes.SendMail;

public class EmissorNFeNFCe400  {
	
	private static int NivelMensagens = 0;    // Nível de exibição de mensagens (0: sem informações)

	private static boolean bImprimeDANFeAposAutoriz = true;  // Imprime DANFe após autorização na SEFAZ.
	
	public static Connection con = null;      // Conexão
	private static ResultSet rsDocto = null;  // ResultSet pras vendas
	
	private static String chaveNFe = "";
	private static String tpNF = "";
	private static String CodDocFisc = "";
	private static String EspNF = "";   // Espécie da NFe para exibição
	public static String arquivoXmlEnvNFeAssin = "";  // Arquivo da NFe XML: Enviada e Assinada
	public static String arquivoXmlNFeProc = "";      // Arquivo da NFe XML: Protocolada
	public static String arquivoXmlNFeRepos = "";     // Arquivo da NFe XML: Cópia do XML da Venda Reposto
	public static String nomeArqDANFe = "";           // Nome do arquivo PDF - DANFe
	
	private static String nomeQrCodeGerado = "qr_code";
	private static String formatoQrCodeGerado = "png";
	
	private static String sVlrRecebido = "";
	private static String sVlrTroco = "";
	
	private static Component emissor = null;

	private static int iCodVenda = 0;
	
	public boolean emitirDANFeExt(String sArqXml, String sStatus, int iCodDocto, String sPastaDestino, boolean bImprime) {
		
		boolean bRetorno = false;
		String sQrApagar = "";
		
		try {
			
			String sMesAno = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));
			File fArq1 = new File(sArqXml);
			// When the given XML is missing, an NFCe (model 65) falls back to the same name under
			// the offline folder, and any other model falls back to the reposted copy of the sale
			// XML.
			if (!fArq1.exists()) {
				if (CodDocFisc.equals("65")) {
					sArqXml = sArqXml.replace("xml-proc", "xml-offline");
				}
				else {
					sArqXml = arquivoXmlNFeRepos;	
				}
			}
			// An offline NFCe is always read from the offline folder, even when the protocol file
			// exists.
			if ((CodDocFisc.equals("65")) && (Aplicativo.OfflineNFCe.equals("S"))) {
				sArqXml = sArqXml.replace("xml-proc", "xml-offline");
			}
			
			// Example: CODDOCTO 123 gives "qr_codeV00000123.png" in the DANFCe folder with
			// "danfce" replaced by "qrcode".
			String sNomeQrCode = Aplicativo.pastaDANFCe.replace("danfce", "qrcode") + "/" + nomeQrCodeGerado + "V"+ Funcoes.strZero(rsDocto.getInt("CODDOCTO")+"",8) + "." + formatoQrCodeGerado;
			if (CodDocFisc.equals("65")) {
				sQrApagar = sNomeQrCode;
				// The QR code image has to exist before the report is filled, because the "qrCode"
				// parameter points at this file; the finally block deletes it again.
				FuncoesNFe400.garanteImagemQRCode(sArqXml, rsDocto.getInt("CODDOCTO"));
			}
			EPrinterJob dlGr = null;
		    HashMap<String, Object> hParam = Aplicativo.empresa.getAll();
			// tpNF "0" does not receive the cash register or approximate tax parameters.
			if (!tpNF.equals("0")) {
			    hParam.put("CODCAIXA", Funcoes.strZero(rsDocto.getString("CODCAIXA"),3));
			    hParam.put("VLRAPROXIMP", rsDocto.getString("VLRAPROXIMPDOCTO") != null ? rsDocto.getString("VLRAPROXIMPDOCTO").trim() : "0.00");
			}
			hParam.put("SITEDESEN", Aplicativo.sSiteDesen);
		    hParam.put("INFPARCELAS", "");
		   
		    if (CodDocFisc.equals("55")) {
		    	hParam.put("SUBREPORT_DIR", "/erp/nfe/danfe/" + sMesAno + "/");
		    	// Installment text is filled only when invoicing is enabled, the plan is not 999,
		    	// and the payment form is present and not "90". Otherwise it stays empty.
		    	if (	(Aplicativo.EmitFatNFE.equals("S")) 
			    	&& (rsDocto.getInt("CODPLANOPAG") != 999) 
			    	&& (rsDocto.getString("FORMAPAG")!=null)
			    	&& (!rsDocto.getString("FORMAPAG").equals("90"))) {
				    // tpNF "0" takes installments from purchases, and any other value takes them
				    // from sales. An imported document shows only the plan description.
				    if (tpNF.equals("0")) {
				    	if ((Aplicativo.ImportacaoNFe.equals("S")) && (rsDocto.getString("DOCIMPORT")!=null)) {
				    		hParam.put("INFPARCELAS", rsDocto.getString("DESCPLANOPAG").trim());
				    	}
				    	else {
						    hParam.put("INFPARCELAS", "Plano Pagto: " + rsDocto.getString("DESCPLANOPAG").trim() + " - " + FuncoesCompras.informacoesParcelas(rsDocto.getInt("CODDOCTO")));
				    	}
				    }
				    else {
					    hParam.put("INFPARCELAS", "Plano Pagto: " + rsDocto.getString("DESCPLANOPAG").trim() + " - " + FuncoesVendas.informacoesParcelas(rsDocto.getInt("CODDOCTO")));
				}
			    }
			    else {
				    hParam.put("INFPARCELAS", "");				    	
				}
		    }
		    else {
				hParam.put("SUBREPORT_DIR", "/erp/nfe/danfce/" + sMesAno + "/");				
				hParam.put("OFFLINE", Aplicativo.OfflineNFCe);
				hParam.put("CHAVEACESSO", chaveNFe);
				hParam.put("qrCode", sNomeQrCode);	
				// Both values are static, so a value set earlier is kept for later calls. When
				// empty, the amount received defaults to the net total and the change defaults to
				// 0.00.
				if ((sVlrRecebido == null) || (sVlrRecebido.equals(""))) {
					sVlrRecebido = rsDocto.getString("VLRLIQDOCTO").trim();
				}
				if ((sVlrTroco == null) || (sVlrTroco.equals(""))) {
					sVlrTroco = "0.00";
				}
				// Commas become dots so the report gets a decimal point, for example "10,50"
				// becomes "10.50".
				hParam.put("VLRRECEBIDO", sVlrRecebido.replace(",","."));
				hParam.put("VLRTROCO", sVlrTroco.replace(",","."));
			    hParam.put("INFPARCELAS", "Plano Pagto: " + rsDocto.getString("DESCPLANOPAG").trim() + " - " + FuncoesVendas.informacoesParcelas(rsDocto.getInt("CODDOCTO")));

				hParam.put("ENDERLOGO", Aplicativo.pastaSistema + "/erp/imagens/logonfce.jpg");
		    }
		    hParam.put("CORPONOTA", FuncoesVendas.getObsVenda(con, iCodDocto));
		    // 1. Tratativas para a Impressão do DANFe
		    String sBaseXml = "/nfeProc/NFe/infNFe/det";
		    // Status "P" means the note has no protocol yet, so items are read under the enviNFe
		    // root. Any other status reads them under nfeProc.
		    if (sStatus.equals("P")) {
		    	sBaseXml = "/enviNFe/NFe/infNFe/det";
		    }
			else {
				sBaseXml = "/nfeProc/NFe/infNFe/det";
			}
			
	        String sLayout = "";
	        String ArqPDF = "";
	        String ArqPedido = "";
	        String ArqCopia = Aplicativo.pastaSistema + "/pedidos/Pedido" + Aplicativo.IDarqXml + ".pdf";
	        
	        if (CodDocFisc.equals("55")) {
	        	// Salva o arquivo (full path) do PDF - DANFe
		        ArqPDF = Aplicativo.pastaXmlProc.replace("xml-proc", "") + "danfe/" + sMesAno + "/" + nomeArqDANFe.replace("/", "");
				// The order PDF sits next to the DANFe. It depends on "DANFe" appearing in the
				// path, and if it does not, the order overwrites the DANFe file.
				ArqPedido = ArqPDF.replace("DANFe","Pedido");
		    }
		    else {
		        ArqPDF = Aplicativo.pastaXmlProcNFCe.replace("xml-proc", "") + "danfce/" + sMesAno + "/" + nomeArqDANFe.replace("/", "");
				// Same rule for NFCe, which relies on "DANFCe" appearing in the file name.
				ArqPedido = ArqPDF.replace("DANFCe","Pedido");
		    }

	        if (CodDocFisc.equals("55")) {
			    if (Aplicativo.FormatoDANFE.equals("2")) {
		    		if (sStatus.equals("P")) {
		    			sLayout = "/erp/nfe/danfe/predanfeP1V01.jasper";
		    		}
		    		else {
			            sLayout = "/erp/nfe/danfe/danfeP1V01.jasper";
		    		}
			    }
			    else if (Aplicativo.FormatoDANFE.equals("3")) {
		            sLayout = "/erp/nfe/danfe/danfe40col.jasper";
			    }
		    	else {
		    		if (sStatus.equals("P")) {
			            sLayout = "/erp/nfe/danfe/predanfeR1V01.jasper";
		    		}
		    		else {
			            sLayout = "/erp/nfe/danfe/danfeR1V01.jasper";
		    		}
			    }
		    }
		    else {
			    // Codes "A" to "C" map to layouts 10 to 12, and any unknown code falls back to
			    // layout 1.
			    if (Aplicativo.VersaoDANFCe.equals("1")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV1.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("2")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV2.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("3")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV3.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("4")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV4.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("5")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV5.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("6")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV6.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("7")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV7.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("8")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV8.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("9")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV9.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("A")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV10.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("B")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV11.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("C")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV12.jasper";
			    }
			    else {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV1.jasper";
			    }
		            
		    }
		    // With externo false, the layout is always loaded from the classpath next to
		    // EPrinterJob.
		    boolean externo = false;
		    JRXmlDataSource xml = new JRXmlDataSource(sArqXml, sBaseXml);
		    JasperPrint relJasper = JasperFillManager.fillReport(externo ? new FileInputStream( sLayout ) : EPrinterJob.class.getResourceAsStream( sLayout ), hParam, xml);

	    	// This flag also controls printing of the order below.
	    	if (bImprimeDANFeAposAutoriz) {
		        JasperPrintManager.printReport( relJasper, false );  // Envia para a impressora sem diálogo
	    	}
		
		    // 2. Tratativas para a Geração do Arquivo PDF da Nota Fiscal Eletrônica
			byte[] pdf = JasperExportManager.exportReportToPdf(relJasper);
		    FileOutputStream fos = new FileOutputStream( ArqPDF );
		    fos.write( pdf );
		    fos.close();
		    fos = null;
			// Success is set once the DANFe PDF is written. A later failure while emitting the
			// order goes to the catch block but still returns true.
			bRetorno = true;
			FuncoesNFe400.setStatusDANFe(rsDocto.getInt("CODDOCTO"),"E",tpNF);

			if (Aplicativo.bEmitirPedido) {
				// Tratativas genéricas para emitir o Pedido 
			    hParam = Aplicativo.empresa.getAll();
			    hParam.put("CODEMP", Aplicativo.iCodEmp);
			    hParam.put("CODFILIAL",Aplicativo.iCodFilial);
			    hParam.put("CODVENDA", rsDocto.getInt("CODDOCTO"));
			    hParam.put("TIPOVENDA", "V");
			    // The order report and its subreports query the database through this connection.
			    hParam.put("REPORT_CONNECTION", con);
			    hParam.put("SUBREPORT_DIR", "erp/layout/ven/");
				hParam.put("VLRRECEBIDO", sVlrRecebido.replace(",","."));
				hParam.put("VLRTROCO", sVlrTroco.replace(",","."));

			    sLayout = "/erp/layout/ven/VENM19.jasper";
			    String sImpressora = Funcoes.getImpressora("PD");  // Retorno a impressora correta
			    JRResultSetDataSource jrRS = new JRResultSetDataSource(FuncoesVendas.getRsVenda(iCodVenda,"DESCPROD",false));			    
			    relJasper = JasperFillManager.fillReport(EPrinterJob.class.getResourceAsStream(sLayout), hParam, jrRS);
		    	if (bImprimeDANFeAposAutoriz) {
			        JasperPrintManager.printReport( relJasper, false );  // Envia para a impressora sem diálogo
		    	}
			    pdf = JasperExportManager.exportReportToPdf(relJasper);
			    fos = new FileOutputStream( ArqPedido );
			    fos.write( pdf );
			    fos.close();
				pdf = JasperExportManager.exportReportToPdf(relJasper);
			    fos = new FileOutputStream( ArqCopia );
			    fos.write( pdf );
			    fos.close();
			    fos = null;
			    
				// The copy is printed on the printer configured for "PD".
				Funcoes.imprimePDF(ArqCopia.trim(), sImpressora.trim());
			}
		} 
		catch (Exception e) {
			// The error is logged and written to an "erro-" file in the DANFe or DANFCe folder,
			// and the method returns the current value of bRetorno.
			Aplicativo.setOcorr("Erro - Emitindo DANFe ID: "+Aplicativo.IDarqXml);
			if (CodDocFisc.equals("55")) {
	        	Funcoes.gravaArq(Aplicativo.pastaXmlProc.replace("xml-proc", "") + "danfe/" + "erro-"+Aplicativo.IDarqXml, "Erro - Emitindo DANFe da NFe ID: "+Aplicativo.IDarqXml+" - Erro: "+e.getMessage());
			}
			else {
	        	Funcoes.gravaArq(Aplicativo.pastaXmlProcNFCe.replace("xml-proc", "") + "danfce/" + "erro-"+Aplicativo.IDarqXml, "Erro - Emitindo DANFe da NFCe ID: "+Aplicativo.IDarqXml+" - Erro: "+e.getMessage());
			}
			e.printStackTrace();
		}
		finally {
			// Apaga imagem do QrCode gerado na Impressão
			if (sQrApagar.length()>0) {
				new File(sQrApagar).delete();
			}
		}
		return bRetorno;
	}

	public boolean consultarCadastro() {
		
		boolean bRetorno = false;
		
		try {

			if (NivelMensagens > 0) {
				Funcoes.mensagemTemp("Consultando Cadastro do Destinatário - Aguarde...","Emissor " + EspNF,2);
			}

			ConsultarCadastro consultarCad = new ConsultarCadastro();
			// The SEFAZ query needs the IBGE code of the state as well as its abbreviation.
			String xmlRetorno = consultarCad.consultar(""+Funcoes.getCodUFIBGE(rsDocto.getString("SIGLAUF").trim()),rsDocto.getString("SIGLAUF").trim(),rsDocto.getString("CNPJDEST").trim());

			// Obter dados do retorno
			FuncoesNFe400.obtemRetorno(xmlRetorno);

			Funcoes.mensagemInforma(null,"Retorno SEFAZ:\nCódigo: " + FuncoesNFe400.getcStat() + "\nMotivo: " + FuncoesNFe400.getMotivo());
			// Salva o XML de retorno da consulta na pasta do mês
			Funcoes.gravaArq(Funcoes.arquivoMes(Aplicativo.pastaXmlCons, null, "xml-RetConsultaCad"+rsDocto.getString("CNPJDEST").trim()+".xml"), xmlRetorno);
			bRetorno = true;
		} 
		catch (Exception e) {
			mensagem(emissor,"Erro - Consultando Cadastro do Destinatário da " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(),"E",true, e);
			e.printStackTrace();
		}
		return bRetorno;		
	}
	
	public boolean enviarEmails (String sPessoa, String sNome, String sEmail, int iCodDocto, int iDocto, String ArqXmlNFeProc) {
		
		boolean bRetorno = false;
		
		try {
			
			// Without a recipient or SMTP server, port and user, nothing is sent and false is
			// returned without a message.
			if ((sEmail == null) || (sEmail.equals("")) || 
				(Aplicativo.smtpEMail == null) || (Aplicativo.smtpEMail.equals("")) || 
				(Aplicativo.portaEmail == null) || (Aplicativo.portaEmail.equals("")) || 
				(Aplicativo.usuarioEMail == null) || (Aplicativo.usuarioEMail.equals(""))) {
				return false;
			}

			// The address is lower-cased before sending.
			sEmail = sEmail.toLowerCase();

			if (NivelMensagens > 0) {
				Funcoes.mensagemTemp("Enviar Email:\nSMTP: " + Aplicativo.smtpEMail + " Porta: " + Aplicativo.portaEmail + "\nUsuário: " + Aplicativo.usuarioEMail,"Emissor " + EspNF,5);
			}

			// An empty argument falls back to the protocol XML of the current note.
			if ((ArqXmlNFeProc == null) || (ArqXmlNFeProc.equals(""))) {
				ArqXmlNFeProc = arquivoXmlNFeProc;
			}
			File arquivoXml = new File(ArqXmlNFeProc);
			if (!arquivoXml.exists()) {
				Funcoes.mensagemErro(null,"Arquivo XML não encontrado: "+ArqXmlNFeProc,false,con,null);
				return false;
			}
			String sNomeArquivoXml = new File(ArqXmlNFeProc).getName();
			String sCaminhoPastaXml = new File(ArqXmlNFeProc).getParent();

			String sMesAno = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));
			String sPastaDANFe = Aplicativo.pastaSistema + "/nfe/danfe/" + sMesAno;

			String sAssunto = EspNF  + " Nº:" + Funcoes.strZero(iDocto+"",9) + " com Chave de Acesso: " + chaveNFe + " Emitida por: " + Funcoes.getNomeFilial(con);
			
			// "F" selects a personal greeting, and any other value addresses the company's
			// purchasing department.
			String sTexto = (sPessoa.equals("F") ? "Sr.(ª): " : "Ao Setor de Compras da empresa ") + sNome
					+ " Segue em anexo o XML da " + EspNF + " e o DANFe da mesma, referência sua compra em nossa empresa. Agradecemos a preferência.";
			
			SendMail sm = new SendMail(Aplicativo.smtpEMail, Aplicativo.portaEmail, Aplicativo.smtpAutMail, Aplicativo.smtpSSLMail, con);
			// The attachments are the XML from its own folder and the DANFe PDF from the system
			// folder for the issue month.
			boolean bEmailEnv = sm.sendMail(Aplicativo.usuarioEMail, sEmail, sAssunto, sTexto, sNomeArquivoXml, Aplicativo.senhaEmail, sCaminhoPastaXml, nomeArqDANFe, sPastaDANFe, "");
			// The sent flag is saved only when delivery succeeded, but the method still returns
			// true when sendMail reports failure.
			if (bEmailEnv) {
				FuncoesNFe400.setEnvXmlToDest(iCodDocto, "S", tpNF);
			}
			bRetorno = true;

			if (NivelMensagens > 1) {
				Funcoes.mensagemTemp("Email enviado para:\n" + sNome + "\n" + sEmail,"Emissor " + EspNF,4);
			}
		}
		catch (Exception e) {
			Aplicativo.setOcorr("Erro - Enviando Email da " + EspNF + " para o Cliente da NFe ID: " + Aplicativo.IDarqXml);
			mensagem(emissor,"Erro - Enviando Email da NFe para o Cliente!\n"+e.toString(),"E",true, e);
			e.printStackTrace();
		}
		return bRetorno;
	}

}
