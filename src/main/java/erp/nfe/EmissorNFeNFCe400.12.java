package erp.nfe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.swing.JInternalFrame;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrintManager;

public class EmissorNFeNFCe400 {
	
	private static int NivelMensagens = 0;
	public static Connection con = null;	
	private static ResultSet rsDocto = null;
	private static ResultSet rsItLote = null;
	private static String chaveNFe="";
	private static String tpNF="";
	private static String TipoMov = ""; // Tipo de movimento: NF de saída ou de Venda(VD)
	private static String CodDocFisc = ""; // 55=NF-e; 65=NFC-e
	private static String EspNF = ""; 		
	public  static String arquivoXmlEnvNFeAssin = "";
	public  static String arquivoXmlNFeProc = "";
	public  static String arquivoXmlNFeRepos = "";
    public  static String nomeArqDANFe = "";
	private static String nomeQrCodeGerado = "qr_code"; 
	private static String formatoQrCodeGerado = "png";
	private static String sVlrRecebido = "";
	private static String sVlrTroco = "";
	private static Component emissor = null;	
	private static int iCodVenda = 0;
	
	// Mesmo método para emitir tanto DANFe(Definitiva) quanto Pre-DANFe(Provisoria)
	// Tem como finalidade visualizar antes de imprimir
	public boolean emitirDANFE(boolean bVisualizar, // true=Visualiza;false=Imprime 
			                   String sArqXml, // Caminho/Nome do Arquivo completo: nfeProc ou PreNFe
		                       String sStatus, // N=nfeproc (Definitiva);P=Pré-nfe(Provisoria)
		                       int iCodDocto,
		                       String sPastaDestino,  // Caminho Pasta/ onde será gravado a DANFE. null para a pasta padrão.   
		                       boolean bImprime) { // true=Imprime;false=Não imprime
		boolean bRetorno = false;
		String sDocto = "DANFe";
		String sArqXmlRepos = arquivoXmlNFeRepos;
		String sNomeQrCode = "";
		String sPastaDANFe = "";
			
		try {
			// sMesAno comes from the emission date and names the month subfolder, so every DANFe
			// of one month shares a folder.
			String sMesAno   = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));

		   if (sPastaDestino!=null) sPastaDANFe = sPastaDestino + "/";
		   else if ( CodDocFisc.equals("55") )   sPastaDANFe = Aplicativo.pastaXmlProc.replace("xml-proc","")		  + "danfe/" + sMesAno + "/";
		   else                                  sPastaDANFe = Aplicativo.pastaXmlProcNFCe.replace("xml-proc","") + "danfce/" + sMesAno + "/";
		  
		  File fPasta = new File(sPastaDANFe);
		  // mkdir() creates only the last level, so the month folder is created only when its
		  // parent danfe or danfce folder already exists.
		  if (!fPasta.exists() ) fPasta.mkdir();
		  if ( CodDocFisc.equals("65")) {
			  // Caminho da imagem do QR Code em sNomeQrCode
			  sNomeQrCode = Aplicativo.pastaDANFCe.replace("danfce","qrcode") + "/" + nomeQrCodeGerado + "V" + 
			                Funcoes.strZero(""+rsDocto.getInt("CODDOCTO"),8) +  "." + formatoQrCodeGerado;
			  if ( Aplicativo.OfflineNFCe.equals("S")) {
				  // Arquivo em xml-offline ao invés de xml-proc ou xml-repos 
				  sArqXml       = sArqXml.replace("xml-proc","xml-offline");
		          sArqXmlRepos  = sArqXmlRepos.replace("xml-repos","xml-offline");
			  }
		  }		  
		 
		  // Garante que xml-proc ou xml-offline exista, buscando no xml-repos quando faltar
		  File fArq1 = new File(sArqXml);
		  if (!fArq1.exists()) {
			  File fArq2 = new File(sArqXmlRepos);
			  if ( fArq2.exists()) {						  
      			Funcoes.mensagemTemp( "Buscando "+EspNF+" de distribuição no Repositório - Aguarde...",  "Emissor "+EspNF, 3);
      			// Reads arquivoXmlNFeRepos, not sArqXmlRepos, so the xml-offline substitution made
      			// above for offline NFC-e is not applied to the file actually read here.
      			String sXmlNFeProc = FuncoesNFe400.arqXmlToString( arquivoXmlNFeRepos);
      			Funcoes.gravaArq( sArqXml, sXmlNFeProc);
      			
      			gravaCopiasArquivos( sArqXml, sXmlNFeProc);
			  }
		  }			
		  			  
          // fArq1 is checked again after the repository copy, so a missing repository file ends
          // the emission here with an error and false.
          if (!fArq1.exists()) {
		      mensagem(emissor,"Erro - Arquivo XML: "+sArqXml+" não encontrado!","E",false);
		      return false;
          }      		  
		  
		  if ( CodDocFisc.equals("65")) FuncoesNFe400.garanteImagemQRCode( sArqXml, rsDocto.getInt("CODDOCTO"));  // Garante que exista imagem QR Code do caminho sNomeQrCode  
		  
		  // Detalhes de lotes dos itens

			rsItLote = FuncoesVendas.getRsItLote( iCodVenda, rsDocto.getInt("CODITDOCTO"));
			// next() is used only to test whether any lot exists; beforeFirst() then rewinds so
			// the loop below starts at the first row.
			boolean bInfoItLote = rsItLote.next();
			if ( bInfoItLote ) {				
				rsItLote.beforeFirst();
				StringBuffer sLotes = new StringBuffer();
				while (rsItLote.next()) {	
					
					sLotes.append("{Lote:"+rsItLote.getString("NUMLOTEITDOCTO")); 					
								
					sLotes.append( " Qtd:" +  Funcoes.transValor( rsItLote.getString("QTDLOTEITDOCTO").trim(), 3, false ) );
					
					java.util.Date dDtFab = Funcoes.sqlDateToDate( rsItLote.getDate("DTFABLOTEITDOCTO"));
					Funcoes.dataAAAAMMDDcomTraco( dDtFab);						
					sLotes.append( " Dt.Fab:"+ Funcoes.sqlDateToStrDate( rsItLote.getDate("DTFABLOTEITDOCTO")) );

					java.util.Date dDtVen = Funcoes.sqlDateToDate( rsItLote.getDate("DTVENLOTEITDOCTO"));
					Funcoes.dataAAAAMMDDcomTraco( dDtVen);
					sLotes.append( " Dt.Ven:"+ Funcoes.sqlDateToStrDate( rsItLote.getDate("DTVENLOTEITDOCTO")) );
					
					sLotes.append("}");
	           } // while	
			
				
			}
			
          // Caminho base das tags conforme o documento:
          //     Emissor:  /nfeProc/NFe/infNFe/det
          //     Pre-nfe   /enviNFe/NFe/infNFe/det					
			   
     	  String sBaseXml = "/nfeProc/NFe/infNFe/det";
					
		  // "P" selects the signed enviNFe layout and Pré-DANFe title; any other status uses the
		  // nfeProc root.
		  if (sStatus.equals("P")) { // Pre-NF-e provisoria
		    sBaseXml = "/enviNFe/NFe/infNFe/det"; 
			sDocto = "Pré-DANFe";
		  }
		  else {
			sBaseXml = "/nfeProc/NFe/infNFe/det"; 
		    sDocto = "DANFe";
		  }
		  
		  //--------------------------------------------
		  //        Emitir DANFe e PreDANFe	
		  //--------------------------------------------
		  
		  if ( NivelMensagens > 0) {
			  Funcoes.mensagemTemp(  "Emitindo "+sDocto+" - Aguarde...",  "Emissor "+EspNF,2);
			  Aplicativo.setOcorr("Emitindo "+sDocto+" da NFe ID: " + Aplicativo.IDarqXml);
		  }
			  
		  EPrinterJob dlGr = null;		 
		  HashMap<String, Object> hParam = new HashMap<String, Object>();		
		  hParam.put("XMLNFE",   sArqXml);					
		  hParam.put("BASEXML", sBaseXml);		
		  // Only tpNF "0" (entrada) skips these parameters; any other value, including the empty
		  // default, sends them.
		  if ( !tpNF.equals("0")) { // Não usa quando é entrada ou notas de entrada
		     // CODCAIXA defaults to "1" when null and is zero-padded to 3 digits, giving "001"; a
		     // code of 12 becomes "012".
		     hParam.put("CODCAIXA", Funcoes.strZero((rsDocto.getString("CODCAIXA")!=null ? rsDocto.getString("CODCAIXA"):"1"),3)); // cod.da caixa
		     hParam.put("VLRAPROXIMP", rsDocto.getString("VLRAPROXIMPDOCTO")!=null ? rsDocto.getString("VLRAPROXIMPDOCTO").trim():"0.00");			     
		  }			  			  			  
		  hParam.put("SITEDESEN", Aplicativo.sSiteDesen);		
		  if ( CodDocFisc.equals("55")) { // DANFe			  
			  hParam.put("SUBREPORT_DIR", "/erp/nfe/danfe/"+sMesAno+"/");
			  // Installments are printed only with EmitFatNFE "S", a payment plan other than 999
			  // and a FORMAPAG present and not "90"; otherwise INFPARCELAS is sent empty.
			  if ( Aplicativo.EmitFatNFE.equals("S")  && rsDocto.getInt("CODPLANOPAG")!=999 && 
			      rsDocto.getString("FORMAPAG")!=null && !rsDocto.getString("FORMAPAG").equals("90")) {
				  if ( tpNF.equals("0") ) { // Entrada
					    if ( Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null )
						 hParam.put("INFPARCELAS", rsDocto.getString("DESCPLANOPAG").trim());
					    else
						 hParam.put("INFPARCELAS", "Plano Pagto: "+rsDocto.getString("DESCPLANOPAG").trim()+" - "+FuncoesCompras.informacoesParcelas( rsDocto.getInt("CODDOCTO")));										  
				  }
				  else {
					hParam.put("INFPARCELAS", "Plano Pagto: "+rsDocto.getString("DESCPLANOPAG").trim()+" - "+FuncoesVendas.informacoesParcelas(rsDocto.getInt("CODDOCTO")));			          				      
				  }	
			  }
			  else {
				hParam.put("INFPARCELAS", "");
			  }			  						  
			  
			  if ( TipoMov.trim().equals("VD") ) {
			    hParam.put("SIF", Aplicativo.pastaSistema+"/erp/imagens/sif.jpg");
			  }
		  }	  		  
		  else { // DANFe C (Cupom)
			  hParam.put("SUBREPORT_DIR", "/erp/nfe/danfce/"+sMesAno+"/");
			  hParam.put("OFFLINE",  	  Aplicativo.OfflineNFCe); 
		      hParam.put("CHAVEACESSO",   chaveNFe);
			  hParam.put("qrCode",        sNomeQrCode);
			  // For NFC-e a missing received amount falls back to the net document value and a
			  // missing change to "0.00"; the static fields keep these values for later calls.
			  if (sVlrRecebido==null || sVlrRecebido.equals("")) sVlrRecebido = rsDocto.getString("VLRLIQDOCTO").trim();
			  if (sVlrTroco==null || sVlrTroco.equals("")) sVlrTroco = "0.00";
			  // Decimal commas become dots, so "10,50" is passed as "10.50".
			  hParam.put("VLRRECEBIDO",  sVlrRecebido.replace(",","."));  
		      hParam.put("VLRTROCO",     sVlrTroco.replace(",",".")); 
			  hParam.put("INFPARCELAS",  "Plano Pagto: "+rsDocto.getString("DESCPLANOPAG").trim()+" - "+FuncoesVendas.informacoesParcelas( rsDocto.getInt("CODDOCTO")));			  								  
			  hParam.put("ENDERLOGO",     Aplicativo.pastaSistema+"/erp/imagens/logonfce.jpg");
		  }
		  
		  hParam.put("CORPONOTA",   FuncoesVendas.getObsVenda(con, iCodVenda));
		  
		  String sLayout="";
		  String ArqPDF = "";
		  String ArqPedido = "";
		  String ArqCopia = Aplicativo.pastaSistema+"/pedidos/Pedido"+Aplicativo.IDarqXml+".pdf";
		  
		  if ( CodDocFisc.equals("55") ) { // NOTA FISCAL ELETRONICA (NF-e - modelo 55)
			 ArqPDF = sPastaDANFe + nomeArqDANFe;
			 // The order PDF name is derived from the DANFe name by replacing "DANFe", or "DANFCe"
			 // for NFC-e; a name without that text makes the order PDF overwrite the DANFe file.
			 ArqPedido = ArqPDF.replace("DANFe","Pedido");
		  }
		  else {
			 ArqPDF = sPastaDANFe + nomeArqDANFe;
			 ArqPedido = ArqPDF.replace("DANFCe","Pedido");
		  }		 
		  
		  String sTituloRel = "DANFE";
		  
		  if ( CodDocFisc.equals("55") ) {
			 if ( Aplicativo.FormatoDANFE.equals("2")) { // paisagem						         
			   if ( sStatus.equals("P")) sLayout = "/erp/nfe/danfe/predanfeP1V01.jasper";  // Provisoria
			   else                      sLayout = "/erp/nfe/danfe/danfeP1V01.jasper";     // Definitiva
			   sTituloRel =  sDocto + " - Paisagem";
			 }
			 else if (  Aplicativo.FormatoDANFE.equals("3")) { // 40 colunas
			   sLayout = "/erp/nfe/danfe/danfe40col.jasper";
			 }
			 else { // retrato
			   if ( sStatus.equals("P")) sLayout = "/erp/nfe/danfe/predanfeR1V01.jasper";  // Provisoria
			   else                      sLayout = "/erp/nfe/danfe/danfeR1V01.jasper";     // Definitiva
			   sTituloRel =  sDocto + " - Retrato";
			 }
		  }
		  else {
			 if (Aplicativo.VersaoDANFCe.equals("1")) sLayout = "/erp/nfe/danfce/danfeNFCeV1.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("2")) sLayout = "/erp/nfe/danfce/danfeNFCeV2.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("3")) sLayout = "/erp/nfe/danfce/danfeNFCeV3.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("4")) sLayout = "/erp/nfe/danfce/danfeNFCeV4.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("5")) sLayout = "/erp/nfe/danfce/danfeNFCeV5.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("6")) sLayout = "/erp/nfe/danfce/danfeNFCeV6.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("7")) sLayout = "/erp/nfe/danfce/danfeNFCeV7.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("8")) sLayout = "/erp/nfe/danfce/danfeNFCeV8.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("9")) sLayout = "/erp/nfe/danfce/danfeNFCeV9.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("A")) sLayout = "/erp/nfe/danfce/danfeNFCeV10.jasper";
 		     else if (Aplicativo.VersaoDANFCe.equals("B")) sLayout = "/erp/nfe/danfce/danfeNFCeV11.jasper";
		     else if (Aplicativo.VersaoDANFCe.equals("C")) sLayout = "/erp/nfe/danfce/danfeNFCeV12.jasper";
			 else sLayout = "/erp/nfe/danfce/danfeNFCeV1.jasper";
		   								   	 
		  }
		  String sFiltros = "";
		  dlGr = new EPrinterJob(sLayout, sTituloRel, sFiltros, (JInternalFrame) emissor, hParam, con);
										
		  if (bImprime) { // true=Imprime false=Nao Imprime
			  if (bVisualizar) { 
			      dlGr.setVisible(true);   
			  } else {  
			      Funcoes.imprimirJasper(emissor, dlGr.getRelatorio(), (CodDocFisc.equals("55") ? "NF":"NC"),true);
			  }				
		  } 
			  
		  // Atualiza Status para emitido
		  if ( sStatus.equals("N")) FuncoesNFe400.setStatusDANFe( iCodDocto, "E", tpNF);
			  
		  // The PDF is always written, whether or not printing or preview was requested.
		  byte[] pdf = JasperExportManager.exportReportToPdf(dlGr.getRelatorio());
		  FileOutputStream fos = new FileOutputStream(ArqPDF);
		  fos.write(pdf);		  
		  
		  // Grava também uma cópia na pasta de impressão automática, se confirmado
		  if (Aplicativo.sPastaImpressao!=null && !Aplicativo.sPastaImpressao.equals("") && 
			  Funcoes.mensagemConfirma(null, "Deseja encaminhar DANFe para a Pasta de Impressão automática?")==0) {
			  // The first stream is closed before reuse so the DANFe stays in its own folder and a
			  // second copy goes to the automatic print folder under the same name.
			  fos.close();
			  ArqPDF = Aplicativo.sPastaImpressao.trim()+"/"+ nomeArqDANFe;
			  fos = new FileOutputStream(ArqPDF);
			  fos.write(pdf);
		  }
		  
		  fos.close();
		  fos = null;
		  
		  // The order is printed only when the DANFe print was requested and bEmitirPedido is set.
		  if ( bImprime && Aplicativo.bEmitirPedido ) {
			  dlGr = null;
			  	
				hParam = Aplicativo.empresa.getAll();

				hParam.put("CODEMP", Aplicativo.iCodEmp);
				hParam.put("CODFILIAL", Aplicativo.iCodFilial);
				hParam.put("CODVENDA", rsDocto.getInt("CODDOCTO"));
				hParam.put("TIPOVENDA", "V");
			
				hParam.put("REPORT_CONNECTION", con);
				hParam.put("SUBREPORT_DIR","erp/layout/ven/");
				hParam.put("VLRRECEBIDO", sVlrRecebido.replace(",",".")); 
				hParam.put("VLRTROCO", sVlrTroco.replace(",",".")); 
				
				sLayout = "/erp/layout/ven/VENM19.jasper";
				
				String sImpressora = Funcoes.getImpressora("PD");
				
				
				dlGr = new EPrinterJob(sLayout, "PEDIDO", "", FuncoesVendas.getRsVenda(iCodVenda, "DESCPROD",false), hParam, (JInternalFrame) emissor);

				JasperPrintManager.printReport(dlGr.getRelatorio(), true);
			
				pdf = JasperExportManager.exportReportToPdf(dlGr.getRelatorio());
				fos = new FileOutputStream(ArqPedido);
				fos.write(pdf);
				fos.close();
				pdf = JasperExportManager.exportReportToPdf(dlGr.getRelatorio());
				// The copy in the pedidos folder is the one sent to the printer, so ArqPedido is
				// kept.
				fos = new FileOutputStream(ArqCopia);//Cria uma copia do caminho provisorio, para poder excluir após emitir.
				fos.write(pdf);				
				fos.close();
				fos = null;
				Funcoes.imprimePDF(ArqCopia.trim(),sImpressora.trim());//imprime o recibo no caminho provisorio para depois excluir.
		  }
		  
		} catch (Exception e) {
		  mensagem(emissor,"Erro - Emitindo "+sDocto+"!\n"+e.toString(),"E",true,e);
		  e.printStackTrace();
	      // Every failure is reported to the user and ends in false; nothing is rethrown to the
	      // caller.
	      return bRetorno;
		} finally {  
		  // Runs on success, error and early return alike, so the QR Code image created for NFC-e
		  // is always removed once the DANFCe has been built or has failed.
		  if ( CodDocFisc.equals("65") && sNomeQrCode!=null && sNomeQrCode.length()>0) {
			  File fQrCode = new File( sNomeQrCode);
			  fQrCode.delete(); // Apaga a imagem do QR Code
		  }	  
	   }
			
		// bRetorno is never set to true in this method, so callers receive false even after a
		// successful emission.
		return bRetorno;
	}
	
	// Emissão de DANFe a partir do arquivo XML processado
	public boolean emitirDANFeExt( ) {
		// Definitive DANFe built from the processed nfeProc XML for the current sale.
		boolean bRetorno = emitirDANFeExt( arquivoXmlNFeProc, "N", iCodVenda, null,true );
		return bRetorno;
	}
	
	// Emissão de Pre-DANFe a partir do arquivo XML assinado
	public boolean emitirPreDANFeExt( ) {
		// Provisional Pré-DANFe built from the signed XML before authorization.
		boolean bRetorno = emitirDANFeExt( arquivoXmlEnvNFeAssin, "P", iCodVenda, null,true);
		return bRetorno;		
	}	

}
