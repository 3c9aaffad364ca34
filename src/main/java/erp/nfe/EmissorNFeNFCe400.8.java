package erp.nfe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.ObjectFactory;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TIS;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TIpi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TTribNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUf;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUfEmi;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Builds one NF-e or NFC-e item (det) from the current row of rsDocto. All state is held in static
 * fields, so every emission in the process shares the same flags, error buffer and running totals.
 * Those fields have to be reset between documents, and two documents must not be built at the same
 * time.
 */
public class EmissorNFeNFCe400{
	
	private static int NivelMensagens = 0;
	public static Connection con = null;
	private static ResultSet rsInfoEmp,rsDocto;
	private static ResultSet rsItLote;
	private static String tpNF = "";
	private static String CRT = "";
	private static String TipoMov = "";
	private static String CodDocFisc = "";
	private static String EspNF = "";
	private static boolean bMensTrabTrib60 = false;
	private static boolean bMensTrabTrib20 = false;
	private static boolean bMensTrabTrib30 = false;
	private static boolean bMensTrabTrib41 = false;	
	private static boolean bMensDescIt = false;
	private static String sMenDescItem = "";
	private static StringBuffer sErros = new StringBuffer();
	private static String CR = "\r\n";
	
	private static String sIndFinal = "";
	private static String sIdDest = "";
	private static String sIndIEDest = "";
	private static double dVICMSDeson = 0;
	private static double dVTFCPUFDest = 0;
	private static double dVTISSQN = 0;
	private static double dVTFCPUFRemet = 0;
	private static double dVTICMSUFDest = 0;
	private static double dVTICMSUFRemet = 0;
	private static String sPFCPUFDest = "2.00";

	private static Component emissor = null;

	private static int iCodVenda = 0;
	
	/**
	 * Reads only the row rsDocto is currently on, so the caller must position the cursor first.
	 * The caller must also set rsInfoEmp, con, iCodVenda, CodDocFisc, TipoMov, tpNF, the sInd*
	 * flags and NivelMensagens. Validation problems do not stop the item: they are appended to
	 * sErros and the item is still built. Any exception falls into the final catch and the det is
	 * returned partially filled. The method also adds to the static totals (dVICMSDeson, dVTISSQN,
	 * the FCP and ICMSUFDest totals), so calling it twice for the same row counts that row twice.
	 */
	private static br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det dadosDoProduto(){
	    
	    TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
	    
	    try{

	    	// The item number is the cursor row of rsDocto, so item numbering follows the order of
	    	// the query and starts at 1. It is not taken from CODITDOCTO.
	    	det.setNItem(String.valueOf(rsDocto.getRow()));

	    	TNFe.InfNFe.Det.Prod prod = new TNFe.InfNFe.Det.Prod();
	    	
	    	String vOutro = "";
	   	 
	    	String cProd = rsDocto.getString("CODPROD").trim();
	    	String cEAN = "";
	    	
	    	if(rsDocto.getString("CODBARPROD")!=null) 
	    		  cEAN = rsDocto.getString("CODBARPROD").trim();
	    	else cEAN = "";
	    	String GTINFinal = FuncoesNFe400.trataGTIN(cEAN);

	    	String xProd = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("DESCPROD").trim()));
	    	
	    	prod.setCProd(cProd);
	        prod.setCEAN(GTINFinal);
	        prod.setCEANTrib(GTINFinal);
	        // In NFC-e homologation the description of the item with CODITDOCTO 1 is replaced by
	        // the fixed notice. Other items keep their own description.
	        if(CodDocFisc.equals("65") && Aplicativo.AmbienteNFCe.equals("2") && rsDocto.getInt("CODITDOCTO")==1){
	            xProd = "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	        }
	        // The length check is skipped entirely when NivelMensagens is 0, so silent runs do not
	        // record this error.
	        if(xProd.length() > 120 && NivelMensagens>0){
	            Funcoes.mensagemTemp("Descrição do ítem inválida! Maior que 120 caracteres.",
	            		                                                  "Emissor"+EspNF, 4);
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: " +
	            		"Descrição do ítem inválida! Maior que 120 caracteres." + CR);
	        }
	        prod.setXProd(xProd);
	        
	        String NCM = "";
	        // NCM keeps digits only. For example "8471.30.12" becomes "84713012". A value of one
	        // character or less is treated as absent.
	        if(rsDocto.getString("CODFISC")!= null && rsDocto.getString("CODFISC").trim().length() > 1)
	            NCM = rsDocto.getString("CODFISC").trim().replaceAll("[^0-9]", "");
	    
	        prod.setNCM(NCM);
	        String CEST = "";
	        // CEST is read and sent only for tax treatments 10 and 60; other items never carry
	        // CEST.
	        if (rsDocto.getString("CODTRATTRIB").trim().equals("10") || rsDocto.getString("CODTRATTRIB").trim().equals("60")) {
	        	if(rsDocto.getString("CEST")!= null)
	                CEST = rsDocto.getString("CEST").trim().replaceAll("[^0-9]", "");
	        	prod.setCEST(CEST);
		        if ((CEST.equals("")) || (CEST == null)) {
		            Funcoes.mensagemTemp("CEST Inválido!\nCEST: " + CEST + "\nCód.Produto: " + cProd, "Emissor"+EspNF, 4);
		            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: CEST Inválido! - CEST: " + CEST + CR);
		        }
        	}
	        // For NFC-e a missing CEST on treatments 10 or 60 adds a second error entry, which
	        // also shows the NCM.
	        if(CodDocFisc.equals("65") && CEST.equals("") && (rsDocto.getString("CODTRATTRIB").trim().equals("10") ||
	        		                                                  rsDocto.getString("CODTRATTRIB").trim().equals("60"))){
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: CEST não " +
	            		"informado! - NCM: " + NCM + CR);
	        }
	        
	        if(rsDocto.getString("ATIVOFISC")!= null && rsDocto.getString("ATIVOFISC").trim().equals("N")){
	            Funcoes.mensagemTemp("NCM Inativo!\nNCM: " + NCM + "\nCód.Produto: " + cProd, "Emissor"+EspNF, 4);
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: " +
	            		"NCM Inativo! - NCM: " + NCM + CR);
	        }
	        
	        // After stripping, the NCM must be exactly 8 digits and not 99999999, or an error is
	        // recorded. The item is still built with that NCM.
	        if (NCM.equals("") || (NCM.equals("99999999")) || (NCM.length() != 8)) {
	            Funcoes.mensagemTemp("NCM Inválido!\nNCM: " + NCM + "\nCód.Produto: " + cProd, "Emissor"+EspNF, 4);
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: " +
	            		"NCM Inválido! - NCM: " + NCM + CR);
	        }
	        // A null, zero or negative item value is an error for every movement type except CO.
	        if ((rsDocto.getString("VLRPRODITDOCTO") == null || rsDocto.getDouble("VLRPRODITDOCTO")==0 || rsDocto.getDouble("VLRPRODITDOCTO")<0) && !TipoMov.equals("CO")){
	            if(NivelMensagens>0){
	            	if(CodDocFisc.equals("65")){
	            		Funcoes.mensagemTemp("Valor do ítem " + rsDocto.getString("CODITDOCTO").trim() + 
		                                                     " inválido!\nFavor Corrigir!!",
		                                                     "Emissor "+EspNF, 3);
	            	}
	            	else{
	            		Funcoes.mensagemErro(emissor, "Valor do ítem " + rsDocto.getString("CODITDOCTO").trim() + 
		                                                     " inválido!\nFavor Corrigir!!");
	            	}
	            }
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + 
	            		" - Erro: Valor do ítem inválido!" + CR);
	        }    
	                
	        // The CFOP is taken from CODNAT. The fuel and ISSQN branches below also key on this
	        // value.
	        prod.setCFOP(rsDocto.getString("CODNAT").trim());
	        
	        // CFOPs 5656 and 6656 get a fixed fuel group with a fixed ANP code, consumer UF BA and
	        // temperature quantity 1.
	        if (rsDocto.getString("CODNAT").trim().equals("5656") || rsDocto.getString("CODNAT").trim().equals("6656")) {
	        	TNFe.InfNFe.Det.Prod.Comb comb = new TNFe.InfNFe.Det.Prod.Comb();
	        	comb.setCProdANP("210203001");
	        	comb.setUFCons(TUf.valueOf("BA"));
	        	comb.setQTemp("1");
	        	prod.setComb(comb);
	        }
	
	        // CFOPs 5660-5662 and 6660-6662 get the same fixed UF and quantity, with a different
	        // fixed ANP code and description.
	        if (rsDocto.getString("CODNAT").trim().equals("5660") || rsDocto.getString("CODNAT").trim().equals("5661") || rsDocto.getString("CODNAT").trim().equals("5662") ||
	        	rsDocto.getString("CODNAT").trim().equals("6660") || rsDocto.getString("CODNAT").trim().equals("6661") || rsDocto.getString("CODNAT").trim().equals("6662")) {
	        	TNFe.InfNFe.Det.Prod.Comb comb = new TNFe.InfNFe.Det.Prod.Comb(); 
	        	comb.setCProdANP("620101001");
	        	comb.setDescANP("HIDRAULICO");
	        	comb.setUFCons(TUf.valueOf("BA"));
	        	comb.setQTemp("1");
	        	prod.setComb(comb);
	        }
	        
	        prod.setUCom(FuncoesNFe400.trataCaracEsp(rsDocto.getString("CODUNID").trim()));
	        // Quantity and unit price are sent with 4 decimals and the item total with 2. The
	        // taxable unit and quantity simply repeat the commercial ones.
	        prod.setQCom(String.valueOf(Funcoes.transValor(rsDocto.getString("QTDITDOCTO").trim(), 4, false)));
	        prod.setVUnCom(String.valueOf(Funcoes.transValor(rsDocto.getString("PRECOITDOCTO").trim(), 4, false)));
	        prod.setVProd(String.valueOf(Funcoes.transValor(rsDocto.getString("VLRPRODITDOCTO").trim(), 2, false)));
	        prod.setUTrib(FuncoesNFe400.trataCaracEsp(rsDocto.getString("CODUNID").trim()));
            prod.setQTrib(String.valueOf(Funcoes.transValor(rsDocto.getString("QTDITDOCTO").trim(), 4, false)));
            prod.setVUnTrib(String.valueOf(Funcoes.transValor(rsDocto.getString("PRECOITDOCTO").trim(), 4, false)));
            // Always 1, so every item enters the invoice total.
            prod.setIndTot("1");
            // The order item number is sent only together with a valid order number.
            if(FuncoesNFe400.campoValido(rsDocto.getString("NUMPEDIDOITDOCTO"))){
            	prod.setXPed(rsDocto.getString("NUMPEDIDOITDOCTO"));
                if(FuncoesNFe400.campoValido(rsDocto.getString("ITEMPEDIDOITDOCTO")))
                	prod.setNItemPed(rsDocto.getString("ITEMPEDIDOITDOCTO"));
            }
            
            // Calls next() once just to learn whether the item has any lot. beforeFirst then
            // rewinds so the loop sees the first lot too, which requires a scrollable ResultSet
            // from getRsItLote.
            rsItLote = FuncoesVendas.getRsItLote(iCodVenda, rsDocto.getInt("CODITDOCTO"));
            boolean bInfoItLote = rsItLote.next();
            if(bInfoItLote){
                java.util.Date dDtFab = null;
                String sDtFab = "";
                java.util.Date dDtVen = null;
                String sDtVen = "";
                rsItLote.beforeFirst();
                StringBuffer sMens = new StringBuffer();
                while(rsItLote.next()){
                    TNFe.InfNFe.Det.Prod.Rastro rastro = new TNFe.InfNFe.Det.Prod.Rastro();
                    rastro.setNLote(rsItLote.getString("NUMLOTEITDOCTO"));
                    sMens.append("{Lote:" + rsItLote.getString("NUMLOTEITDOCTO"));
                    // Lot quantity uses 3 decimals, unlike the item quantity, which uses 4.
                    rastro.setQLote(String.valueOf(Funcoes.transValor(rsItLote.getString("QTDLOTEITDOCTO").trim(), 3, false)));
                    sMens.append(" Qtd:" + Funcoes.transValor(rsItLote.getString("QTDLOTEITDOCTO").trim(), 3, false));
                    dDtFab = Funcoes.sqlDateToDate(rsItLote.getDate("DTFABLOTEITDOCTO"));
                    sDtFab = Funcoes.dataAAAAMMDDcomTraco(dDtFab);
                    rastro.setDFab(sDtFab);
                    sMens.append(" Dt.Fab:" + Funcoes.sqlDateToStrDate(rsItLote.getDate("DTFABLOTEITDOCTO")));
                    dDtVen = Funcoes.sqlDateToDate(rsItLote.getDate("DTVENLOTEITDOCTO"));
                    sDtVen = Funcoes.dataAAAAMMDDcomTraco(dDtVen);
                    sMens.append(" Dt.Ven:" + Funcoes.sqlDateToStrDate(rsItLote.getDate("DTVENLOTEITDOCTO")) + "}");
                    rastro.setDVal(sDtVen);
                    
                    if(FuncoesNFe400.campoValido(rsItLote.getString("CODAGRLOTEITDOCTO")))
                        rastro.setCAgreg(rsItLote.getString("CODAGRLOTEITDOCTO"));
                    prod.getRastro().add(rastro);
                }
                // Lot text goes into the static sMenDescItem, which is not cleared here. It
                // therefore accumulates across every item of the document and is saved as the sale
                // observation at the end of each call.
                sMenDescItem += sMens;
            }
            
            String vDesc = "";
            // Discount is sent only when strictly positive. The message text uses the percentage
            // when one is stored, otherwise the value.
            if((rsDocto.getString("VLRDESCITDOCTO") != null) && (rsDocto.getFloat("VLRDESCITDOCTO") > 0)){
                vDesc = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRDESCITDOCTO").trim(), 2, false));
                // The "Desconto nos itens:" prefix is used only when sMenDescItem is null.
                // Otherwise each discount is appended after " / ", following any earlier lot or
                // discount text.
                if(bMensDescIt){
                	if(sMenDescItem == null) sMenDescItem = "Desconto nos itens: ";
                	else sMenDescItem += " / ";
                	sMenDescItem += "Cód.:" + cProd + " Desc.:";
                    if(rsDocto.getFloat("PERCDESCITDOCTO") > 0){
                    	sMenDescItem += String.valueOf(Funcoes.transValor(rsDocto.getString("PERCDESCITDOCTO").trim(), 2, false)) + "%";
                    	// The discount note is appended to xProd after the 120-character check
                    	// above, so the final description can exceed 120 without an error entry.
                    	// It only reaches the XML through the setXProd below.
                    	xProd += " (Desc.:" + String.valueOf(Funcoes.transValor(rsDocto.getString("PERCDESCITDOCTO").trim(), 2, false)) + "%)";

                    }else{
                    	sMenDescItem += "RS " + String.valueOf(Funcoes.transValor(rsDocto.getString("VLRDESCITDOCTO").trim(), 2, false));
                    	xProd += " (Desc.:RS " + String.valueOf(Funcoes.transValor(rsDocto.getString("VLRDESCITDOCTO").trim(), 2, false)) + ")";
                    }
                }
            }
            if(FuncoesNFe400.campoValido(vDesc)){
            	prod.setVDesc(String.valueOf(vDesc));
            }

            String vFrete = "";
            // Freight and other charges are sent only when positive; zero or null leaves the tag
            // out.
            if(rsDocto.getString("VLRFRETEITDOCTO") != null){
                if(rsDocto.getDouble("VLRFRETEITDOCTO") > 0){
                    vFrete = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRFRETEITDOCTO").trim(), 2, false));
                }
            }
            if(FuncoesNFe400.campoValido(vFrete)){
            	prod.setVFrete(vFrete);
            }

            vOutro = "";
            if(rsDocto.getString("VLRADICITDOCTO") != null){
                if(rsDocto.getFloat("VLRADICITDOCTO") > 0){
                    vOutro = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRADICITDOCTO").trim(), 2, false));
                }
            }
            if(FuncoesNFe400.campoValido(vOutro)){
               prod.setVOutro(vOutro);
            }
            
            // Re-sets the description so that the discount note added above is included. This
            // applies only when the note is not empty by campoValido.
            if(FuncoesNFe400.campoValido(xProd)){
                prod.setXProd(xProd);
            }
	        // The import declaration is built only for entry notes (tpNF 0), with import enabled
	        // and a DOCIMPORT on the item.
	        if(tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S")){
	            if(rsDocto.getString("DOCIMPORT") != null){
	            	
	            	TNFe.InfNFe.Det.Prod.DI di = new TNFe.InfNFe.Det.Prod.DI();
	                
	                di.setNDI(rsDocto.getString("DOCIMPORT").trim());
	                
	                java.util.Date dDtReg = null;
	                dDtReg = Funcoes.sqlDateToDate(rsDocto.getDate("DTREGISTRO"));
	                String sDtReg = Funcoes.dataAAAAMMDDcomTraco(dDtReg);
	                di.setDDI(sDtReg);
	                
	                java.util.Date dDtDesemb = null;
	                dDtDesemb = Funcoes.sqlDateToDate(rsDocto.getDate("DTDESEMBARACO"));
	                String sDtDesemb = Funcoes.dataAAAAMMDDcomTraco(dDtDesemb);
	                di.setDDesemb(sDtDesemb);
	                
	                if(FuncoesNFe400.campoValido(rsDocto.getString("LOCALDESEMBAR"))){
	                    di.setXLocDesemb(rsDocto.getString("LOCALDESEMBAR").trim());
	                }
	                // The clearance UF must match a TUfEmi constant exactly; anything else throws
	                // and sends the item to the final catch.
	                di.setUFDesemb(TUfEmi.valueOf(rsDocto.getString("UFDESEMBARACO")));
	                di.setCExportador(rsDocto.getString("CODDEST"));
	                di.setTpIntermedio(rsDocto.getString("TIPOINTERMEDI"));
	                di.setTpViaTransp(rsDocto.getString("VIATRANSPORTE"));
	                // AFRMM defaults to 0.00 when not stored.
	                String vAFRMM = "0.00";
	                if(rsDocto.getString("VLRAFRMMITCOMPRA") != null){
	                    di.setVAFRMM(String.valueOf(Funcoes.transValor(rsDocto.getString("VLRAFRMMITCOMPRA").trim(), 2, false)));
	                }
	                else{
	                    di.setVAFRMM(vAFRMM);
	                }
	                
	                TNFe.InfNFe.Det.Prod.DI.Adi adi = new TNFe.InfNFe.Det.Prod.DI.Adi();
	                
	                // Each item always carries exactly one addition, numbered 1, sequence 1.
	                adi.setNAdicao("1");
	                adi.setNSeqAdic("1");
	                adi.setCFabricante(rsDocto.getString("CODFABESTRANG").trim());
	                if(rsDocto.getString("NUMATODRAWBACK") != null ){
	                	adi.setNDraw(rsDocto.getString("NUMATODRAWBACK").trim());
	                }
	                di.getAdi().add(adi);
	                prod.getDI().add(di);
	            }
	        }
	        det.setProd(prod);
	        
	        TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();
	        
	        // ISSQN (Nota de Serviço)
	        if (rsDocto.getString("CODNAT").trim().equals("5933") || rsDocto.getString("CODNAT").trim().equals("6933")) {
	            
	            TNFe.InfNFe.Det.Imposto.ISSQN issqn = new TNFe.InfNFe.Det.Imposto.ISSQN();
	            
	            // ISSQN always uses a fixed 5.00% rate and fixed service list item 04.03. For
	            // example a base of 200.00 gives 10.00.
	            String sPISSQN = "5.00";
	            String vVlrBaseISSQN = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRPRODITDOCTO").trim(), 2, false));
	            String vVlrISSQN = "0.00";
	            double dVlrISSQN = 0;
	            if (sPISSQN != "0.00") {
	                dVlrISSQN = Funcoes.round(Double.parseDouble(vVlrBaseISSQN)*(Double.parseDouble(sPISSQN)/100), 2);
	                vVlrISSQN = String.valueOf(Funcoes.transValor(dVlrISSQN+"", 2, false));
	            }
	            issqn.setVBC(vVlrBaseISSQN); // Base de calculo do ISSQN de NFS-e
	            issqn.setVAliq(sPISSQN); // Alíquota aplicada de ISSQN de NFS-e
	            issqn.setVISSQN(vVlrISSQN); // Valor do ISSQN da NFS-e
	            // The municipality code is the UF code followed by the municipal code of the
	            // company.
	            issqn.setCMun(rsInfoEmp.getString("CODUF").trim() + rsInfoEmp.getString("CODMUNIC").trim()); // Código do Munícipio de ocorrência do fato gerador do ISSQN da NFS-e
	            String CListServ = "04.03";
	            issqn.setCListServ(CListServ); // Item da Lista de Serviços da NFS-e
	            issqn.setIndISS("1"); // Valor fixo
	            issqn.setIndIncentivo("2"); // [1=Sim 2=Não] - Indicador de Incentivo Fiscal da NFS-e
	            // Added to the document total, so it must be reset per document.
	            dVTISSQN += dVlrISSQN; // Para preencher no total
	            
	            try {
	                imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoISSQN(issqn));
	            }
	            catch (Exception err) {
	        			
	            }
	        }
	        
	        // CRT is reread from the company row for each item and selects Simples Nacional (1) or
	        // normal regime below.
	        CRT = rsInfoEmp.getString("CRTFILIAL").trim();
	        // A missing origin defaults to 0.
	        String orig = (rsDocto.getString("ORIGFISC") != null ? rsDocto.getString("ORIGFISC").trim() : "0");
	        // Only CFOP 1603 uses BC mode 3; everything else uses 1.
	        String modBC = (rsDocto.getString("CODNAT").trim().equals("1603") ? "3" : "1");
	        String pRedBC = "";
	
	        String CST = "";
	        if (rsDocto.getString("CODTRATTRIB") != null) {       
	            CST = rsDocto.getString("CODTRATTRIB").trim();
	        }
	        else {
	            if(NivelMensagens>0){
	            	if(CodDocFisc.equals("65")){
	            		Funcoes.mensagemTemp("Produto: " + cProd + "-" + xProd +",\n" + "sem código de tributação " +
	                               "informado, favor corrigir!",
	                               "Emissor " +EspNF, 3);
	            	}
	            	else{
	            		Funcoes.mensagemErro(emissor, "Produto: " + cProd + "-" + xProd +",\n" + "sem código de tributação " +
		                               "informado, favor corrigir!");
	            	}
	            }
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + 
	            		" - Erro: sem Código do Tratamento Tributário!" + CR);
	        }
	        
	        // An empty reduction is later omitted by campoValido in the groups that check it. CST
	        // 20, 51 and 70 set it unconditionally.
	        if(rsDocto.getString("PERCREDICMSITDOCTO") != null) pRedBC = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCREDICMSITDOCTO").trim(), 2, false));
            else pRedBC = String.valueOf("");

            String vBC = "";
            if(rsDocto.getString("VLRBASEICMSITDOCTO") != null)
                vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEICMSITDOCTO").trim(), 2, false));

            String pICMS = "";
            if(rsDocto.getString("PERCICMSITDOCTO") != null)
                pICMS = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCICMSITDOCTO").trim(), 2, false));

            String vICMS = "";
            if(rsDocto.getString("VLRICMSITDOCTO") != null) 
                vICMS = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRICMSITDOCTO").trim(), 2, false));
            
            // The ST base mode is always 5.
            String modBCST = "5";
            String pMVAST = "";
            if(rsDocto.getString("MARGEMVLAGRITDOCTO") != null){
                pMVAST =  String.valueOf(Funcoes.transValor(rsDocto.getString("MARGEMVLAGRITDOCTO").trim(), 2, false));
            }
            // A zero MVA is blanked so the optional MVA tag is left out.
            if(pMVAST.equals("0.00")){
                pMVAST = "";
            }
            
            String pRedBCST = "";
            String vBCST = "";
            if(rsDocto.getString("VLRBASEICMSSTITDOCTO") != null) 
                vBCST = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEICMSSTITDOCTO").trim(), 2, false));

            String pICMSST = "";
            // The ST rate is read from the same column as the own ICMS rate.
            if(rsDocto.getString("PERCICMSITDOCTO") != null)
                pICMSST = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCICMSITDOCTO").trim(), 2, false));

            String vICMSST = "";
            if (rsDocto.getString("VLRICMSSTITDOCTO") != null)
                vICMSST = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRICMSSTITDOCTO").trim(), 2, false));
            
            // Retained ST values for CST 60 and CSOSN 500 are always sent as 0.00.
            String vBCSTRet = "0.00";
            String vICMSSTRet = "0.00";
            String vICMSSubstituto = "0.00";
        
            String pCredSN = "0.00";
            // Calculo do icms de crédito do simples nacional
            float fCredICMSSN = rsDocto.getFloat("VLRLIQITDOCTO") * rsInfoEmp.getFloat("PERCSIMPLESFILIAL") / 100;
            String vCredICMSSN = (String.valueOf(Funcoes.transValor(String.valueOf(fCredICMSSN), 2, false)));    
            
            // Grupo do ICMS do item
	    	TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();
	    	
	    	/*
	    	 * motDesICMS = Tabela
		     * 1 Taxi 
		     * 3 Produtor Agropecuario 
		     * 4 Frotista/Locadora 
		     * 5 Diplomatico/Consular 
		     * 6 Utilitarios e Motocicletas da Amazonia Ocidental e Areas de Livre Comercio (Resolucao 714/88 e 790/94-CONTRAN – suframa) 
		     * 7 SUFRAMA 
		     * 9 Outros
	        */
	    	String motDesICMS= "9";
	    	
	        /* 
	         * Incidência do FCP: padrão "S", substituída pela informação do documento e,
	         * quando diferente de "C", pela do produto.
	         */
	        String sIncideFCP = "S";
	        // The document value overrides the default S. The product value overrides both, unless
	        // it is "C".
	        if((rsDocto.getString("INCIDEFCP") != null)){
	        	sIncideFCP = rsDocto.getString("INCIDEFCP");
	        }
	        if((rsDocto.getString("INCIDEFCPPROD") != null)&&(!rsDocto.getString("INCIDEFCPPROD").equals("C"))){
	        	sIncideFCP = rsDocto.getString("INCIDEFCPPROD");
	        }
	        /* Percentual de FCP valor padrão */
	        String sPFCPUFRemet = "2.00";

	        /*  Remetente, início */
	        boolean bFCPRemet = Funcoes.getFCPUF(con, rsInfoEmp.getString("SIGLAUF").trim());
	        // The sender FCP is 2.00% only when the sender's UF has FCP and incidence is S;
	        // otherwise 0.00. It is not read from the item.
	        if((bFCPRemet)&&(sIncideFCP.equals("S"))){
	        	sPFCPUFRemet = "2.00";
	        }
	        else{
	        	sPFCPUFRemet = "0.00";
	        }
	        /* Remetente, fim */
	        
	        /*Destinatário atual, início */
	        sPFCPUFDest = "2.00";
	        boolean bFCPDest = Funcoes.getFCPUF(con,rsDocto.getString("SIGLAUF").trim());
	        if((bFCPDest)&&(sIncideFCP.equals("S"))){
	        	sPFCPUFDest = "2.00";
	        }
	        else{
	        	sPFCPUFDest = "0.00";
	        }
	        /*Destinatário atual, fim */
	        
	        String sPICMSPart = "0.00";
	        String sPICMSInterPart = "100.00";
	        
	        String vVlrVFCPUFRemet = "0.00";
	        double dVlrVFCPUFRemet = 0;
	        if(sPFCPUFRemet != "0.00"){
	            // vBC must be numeric here when FCP applies; an empty base makes parseDouble throw
	            // and the whole item falls to the final catch. For example a base of 100.00 at 2%
	            // gives 2.00.
	            dVlrVFCPUFRemet = Funcoes.round(Double.parseDouble(vBC)*(Double.parseDouble(sPFCPUFRemet)/100), 2);
	            vVlrVFCPUFRemet = String.valueOf(Funcoes.transValor(dVlrVFCPUFRemet+"", 2, false));
	        }
            // Added to the sender FCP total for every item, whatever its CST.
            dVTFCPUFRemet += dVlrVFCPUFRemet;
            
	        // CRT 1 chooses the ICMS group by CSOSN; every other CRT chooses it by CST. A code
	        // matching no branch leaves the ICMS group empty.
	        if(CRT.equals("1")){ // Simples Nacional            
	        	// With no branch percentage the credit rate stays 0.00, but vCredICMSSN is still
	        	// computed from the null column.
	        	if(rsInfoEmp.getString("PERCSIMPLESFILIAL") != null){
	        		pCredSN = rsInfoEmp.getString("PERCSIMPLESFILIAL");
	        	}
	        	else{
	        		if(NivelMensagens>0) Funcoes.mensagemTemp("Alíquota aplicável do Simples Nacional não informada no " +
	        				                                                "cadastro da Filial!","Emissor"+EspNF, 4);
	        	}
	    		String CSOSN = rsDocto.getString("CSOSNITDOCTO") != null ? rsDocto.getString("CSOSNITDOCTO").trim() : "";
	            	    	        
	            // 101 | Tributada pelo Simples Nacional com permissão de crédito 
	            if (CSOSN.equals("101")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 icmssn101 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101();    
	                icmssn101.setOrig(orig);
	                icmssn101.setCSOSN("101"); //  Código de Situação da Operação – Simples Nacional 101 Tributada pelo Simples Nacional com permissão de crédito
	                icmssn101.setPCredSN(pCredSN); // Alíquota aplicável de cálculo do crédito (Simples Nacional).
	                icmssn101.setVCredICMSSN(vCredICMSSN); // Valor crédito do ICMS que pode ser aproveitado nos termos do art. 23 da LC 123 (Simples Nacional)	                
	                icms.setICMSSN101(icmssn101);
	            }
	            
	            // 102 | Tributada pelo Simples Nacional sem permissão de crédito
	            // 103 | Isenção do ICMS no Simples Nacional para faixa de receita bruta
	            // 300 | Imune
	            // 400 | Não tributada pelo Simples Nacional
	            if (CSOSN.equals("102") || CSOSN.equals("103") || CSOSN.equals("300") || CSOSN.equals("400")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icmssn102 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
	                icmssn102.setOrig(orig);
	                icmssn102.setCSOSN(CSOSN);
	                icms.setICMSSN102(icmssn102);
	            }
	            
	            // 201 | Tributada pelo Simples Nacional com permissão de crédito e com cobrança do ICMS por Substituição Tributária 
	            if (CSOSN.equals("201")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icmssn201 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201();
	                icmssn201.setOrig(orig);
	                icmssn201.setCSOSN("201");
	                icmssn201.setModBCST(modBCST); // Tabela 0 Preço Tabelado Ou Máximo Sugerido 1 Lista Negativa (Valor) 2 Lista Positiva (Valor) 3 Lista Neutra (Valor) 4 Margem Valor Agregado (%) 5 Pauta (Valor)
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icmssn201.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icmssn201.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icmssn201.setVBCST(vBCST); // Valor da BC do ICMSST
	                icmssn201.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icmssn201.setVICMSST(vICMSST); // Valor do ICMS ST 
	                icmssn201.setPCredSN(pCredSN); // Alíquota aplicável de cálculo do crédito (Simples Nacional).
	                icmssn201.setVCredICMSSN(vCredICMSSN); // Valor crédito do ICMS que pode ser aproveitado nos termos do art. 23 da LC 123 (Simples Nacional)
	                icms.setICMSSN201(icmssn201);
	            }
	            
	            // 202 | Tributada pelo Simples Nacional sem permissão de crédito e com cobrança do ICMS por Substituição Tributária
	            // 203 | Isenção do ICMS nos Simples Nacional para faixa de receita bruta e com cobrança do ICMS por Substituição Tributária
	            if (CSOSN.equals("202") || CSOSN.equals("203")) {
	                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icmssn202 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202();
	                icmssn202.setOrig(orig);
	                icmssn202.setCSOSN("202");
	                icmssn202.setModBCST(modBCST); // Tabela -- 0 Preço Tabelado Ou Máximo Sugerido 1 Lista Negativa (Valor) 2 Lista Positiva (Valor) 3 Lista Neutra (Valor) 4 Margem Valor Agregado (%) 5 Pauta (Valor)
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icmssn202.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icmssn202.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icmssn202.setVBCST(vBCST); // Valor da BC do ICMSST
	                icmssn202.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icmssn202.setVICMSST(vICMSST); // Valor do ICMS ST
	                icms.setICMSSN202(icmssn202);
	            }    
	            
	            // 500 | ICMS cobrado anteriormente por substituição tributária (substituído) ou por antecipação
	            if (CSOSN.equals("500")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icmssn500 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500();
	                icmssn500.setOrig(orig);
	                icmssn500.setCSOSN("500");
	                icmssn500.setPST(pICMSST); // Alíquota suportada pelo Consumidor Final
	                icmssn500.setVBCSTRet(vBCSTRet); // Valor da BC do ICMS ST retido
	                icmssn500.setVICMSSTRet(vICMSSTRet); // Valor do ICMS ST retido
	                icmssn500.setVICMSSubstituto(vICMSSubstituto); // Valor do ICMS próprio do Substituto cobrado em operação anterior
	                // The FCP fields are sent only when the sender FCP is non-zero. The base is
	                // always the ICMS base, vBC. The same rule is applied in each normal-regime
	                // group below.
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icmssn500.setPFCPSTRet(sPFCPUFRemet);
	                	icmssn500.setVBCFCPSTRet(vBC);
	                	icmssn500.setVFCPSTRet(vVlrVFCPUFRemet);
	                }	                
	                icms.setICMSSN500(icmssn500);
	            }
	            
	            // 900 | Outros
	            if (CSOSN.equals("900")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900();
	                icmssn900.setOrig(orig);
	                icmssn900.setCSOSN("900");
	                icmssn900.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação.	
	                icmssn900.setVBC(vBC); // Valor da BC do ICMS
	                if(FuncoesNFe400.campoValido(pRedBC))
	                	icmssn900.setPRedBC(pRedBC); // % Redução de Base de Cálculo
	                icmssn900.setPICMS(pICMS); // Alíquota do imposto
	                icmssn900.setVICMS(vICMS); // Valor do ICMS
	                icmssn900.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icmssn900.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icmssn900.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icmssn900.setVBCST(vBCST); // Valor da BC do ICMSST	                
	                icmssn900.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icmssn900.setVICMSST(vICMSST); // Valor do ICMS ST
	                icmssn900.setPCredSN(pCredSN); // Alíquota aplicável de cálculo do crédito (Simples Nacional).
	                icmssn900.setVCredICMSSN(vCredICMSSN); // Valor crédito do ICMS que pode ser aproveitado nos termos do art. 23 da LC 123 (Simples Nacional)
	                icms.setICMSSN900(icmssn900);
	            }

	        }
	        else { // Normal
	        	// Tributada integralmente
	            if (CST.equals("00")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS00();
	            	icms00.setOrig(orig);
	            	icms00.setCST("00");
	            	icms00.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação.	                
	            	icms00.setVBC(vBC); // Valor da BC do ICMS	                
	            	icms00.setPICMS(pICMS); // Alíquota do imposto
	            	icms00.setVICMS(vICMS); // Valor do ICMS 
	            	if(!sPFCPUFRemet.equals("0.00")){
	            		icms00.setPFCP(sPFCPUFRemet); // % do Fundo de Combate à Pobreza 
	            		icms00.setVFCP(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza 
		            }
	            	icms.setICMS00(icms00);
	            }
	            
	            // Tributada e com cobrança do ICMS por substituição tributária
	            if (CST.equals("10")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS10();
	            	icms10.setOrig(orig);
	            	icms10.setCST("10");
	            	icms10.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação.	                
	            	icms10.setVBC(vBC); // Valor da BC do ICMS	                
	            	icms10.setPICMS(pICMS); // Alíquota do imposto
	            	icms10.setVICMS(vICMS); // Valor do ICMS

	            	icms10.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icms10.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icms10.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icms10.setVBCST(vBCST); // Valor da BC do ICMSST
	                icms10.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icms10.setVICMSST(vICMSST); // Valor do ICMS ST	                

	                if(!sPFCPUFRemet.equals("0.00")){
	            		icms10.setPFCP(sPFCPUFRemet); // % do Fundo de Combate à Pobreza 
	            		icms10.setVBCFCPST(vBC);
	            		icms10.setVFCP(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza 
		            }

	            	icms.setICMS10(icms10);
	            }
	            
	            // Tributação com BC reduzida do ICMS
	            if (CST.equals("20")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS20();
	            	
	            	/*Cálculo do valor desonerado*/
	            	double dVlrICMSNormal = rsDocto.getDouble("VLRLIQITDOCTO")*(rsDocto.getDouble("PERCICMSITDOCTO")/100);
	            	double dVlrICMSDeson = dVlrICMSNormal - rsDocto.getDouble("VLRICMSITDOCTO");
	            	if(dVlrICMSDeson < 0) dVlrICMSDeson = 0;
	            	String vICMSDes = String.valueOf(Funcoes.transValor(String.valueOf(dVlrICMSDeson), 2, false));
	            	
	            	icms20.setOrig(orig);
	            	icms20.setCST("20");
	            	icms20.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação.	               
	            	icms20.setPRedBC(pRedBC); // % Redução de Base de Cálculo
	            	icms20.setVBC(vBC); // Valor da BC do ICMS	                
	            	icms20.setPICMS(pICMS); // Alíquota do imposto
	            	icms20.setVICMS(vICMS); // Valor do ICMS
	            	
	            	if(FuncoesNFe400.campoValido(vICMSDes)){
		            	icms20.setVICMSDeson(vICMSDes); // Valor do ICMS desonerado	                
		            	icms20.setMotDesICMS(motDesICMS); // Motivo da desoneração do ICMS
	            	}
	            	
	            	if(!sPFCPUFRemet.equals("0.00")){
	                	icms20.setPFCP(sPFCPUFRemet);
	                	icms20.setVBCFCP(vBC);
	                	icms20.setVFCP(vVlrVFCPUFRemet);
	                }	                
	            	icms.setICMS20(icms20);
	            		// Exempted ICMS of CST 20, 30, 40, 41 and 50 is added to the document
	            		// total.
	            		dVICMSDeson += Double.parseDouble(vICMSDes); // Para preencher no total
	                    // The bMensTrabTrib* flags record which treatments occurred, and they stay
	                    // set for the rest of the document.
	                    bMensTrabTrib20 = true;
	            }
	            
	            // Isenta ou não tributada e com cobrança do ICMS por substituição tributária
	            if (CST.equals("30")) {  
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS30();
	            	/*Cálculo do valor desonerado*/
	            	String vICMSDes = FuncoesNFe400.getICMSDesonerado(rsDocto.getString("QTDITDOCTO").trim(), rsDocto.getString("PRECOITDOCTO").trim(), 
	            			                              vDesc,CST, vICMS);
	            	
	            	icms30.setOrig(orig);
	            	icms30.setCST("30");
	            	
	            	icms30.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icms30.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icms30.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icms30.setVBCST(vBCST); // Valor da BC do ICMSST
	                icms30.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icms30.setVICMSST(vICMSST); // Valor do ICMS ST	                

	                if(FuncoesNFe400.campoValido(vICMSDes)){
		                icms30.setVICMSDeson(vICMSDes); // Valor do ICMS Desonerado	                
		                icms30.setMotDesICMS(motDesICMS); // Motivo da desoneração do ICMS 
	                }	                

	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms30.setPFCPST(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms30.setVBCFCPST(vBC); // Valor da Base de Cálculo do FCP
	                	icms30.setVFCPST(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS30(icms30);
	                dVICMSDeson += Double.parseDouble(vICMSDes); // Para preencher no total
	                bMensTrabTrib30 = true;
	            }
	            
	            // Isenta não tributada, e  suspensão
	            // 40 Isenta
	            // 41 Não tributada
	            // 50 Suspensão
	            if (CST.equals("40") || CST.equals("41") || CST.equals("50")) {
	            	/*Cálculo do valor desonerado*/
	            	String vICMSDes = FuncoesNFe400.getICMSDesonerado(rsDocto.getString("QTDITDOCTO").trim(), rsDocto.getString("PRECOITDOCTO").trim(), 
                                                                        vDesc,CST, vICMS);
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS40();
	            	icms40.setOrig(orig);
	            	// The actual CST 40, 41 or 50 is sent in the same ICMS40 group.
	            	icms40.setCST(CST);
                    if(FuncoesNFe400.campoValido(vICMSDes)){
                    	// The reason code is always 9 (others).
                    	icms40.setMotDesICMS(motDesICMS);
                    	icms40.setVICMSDeson(vICMSDes);
                    }
                    icms.setICMS40(icms40);
	                dVICMSDeson += Double.parseDouble(vICMSDes); // Para preencher no total
	                bMensTrabTrib41 = true;
	            }
	            
	            // Diferimento 
	            if (CST.equals("51")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS51();
	            	icms51.setOrig(orig);
	            	icms51.setCST("51");
	            	icms51.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação
	            	icms51.setPRedBC(pRedBC); // % Redução de Base de Cálculo                
	            	icms51.setVBC(vBC); // Valor da BC do ICMS 	                
	            	icms51.setPICMS(pICMS); // Alíquota do imposto                
	            	icms51.setVICMS(vICMS); // Valor do ICMS ou ICMS Próprio
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms51.setPFCP(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms51.setVBCFCP(vBC); // Valor da Base de Cálculo do FCP
	                	icms51.setVFCP(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS51(icms51);
	            }
	            
	            // ICMS cobrado anteriormente por substituição tributária (substituído)
	            if (CST.equals("60")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS60();
	            	icms60.setOrig(orig);
	            	icms60.setCST("60");

	            	icms60.setPST(pICMSST); // Alíquota suportada pelo Consumidor Final
	                icms60.setVBCSTRet(vBCSTRet); // Valor da BC do ICMS ST retido                
	                icms60.setVICMSSTRet(vICMSSTRet); // Valor do ICMS ST retido
	                icms60.setVICMSSubstituto(vICMSSubstituto); // Valor do ICMS próprio do Substituto cobrado em operação anterior
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms60.setPFCPSTRet(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms60.setVBCFCPSTRet(vBC); // Valor da Base de Cálculo do FCP
	                	icms60.setVFCPSTRet(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS60(icms60);
	                bMensTrabTrib60 = true;
	            }
	            
	            // 70 Com redução de base de cálculo e cobrança do ICMS por substituição tributária
	            if (CST.equals("70")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS70();
	            	icms70.setOrig(orig);
	            	icms70.setCST("70");
	            	icms70.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%)
	                // 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação
	                icms70.setPRedBC(pRedBC); // % Redução de Base de Cálculo
	                icms70.setVBC(vBC); // Valor da BC do ICMS
	                icms70.setPICMS(pICMS); // Alíquota do imposto
	                icms70.setVICMS(vICMS); // Valor do ICMS                
	                icms70.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icms70.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icms70.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icms70.setVBCST(vBCST); // Valor da BC do ICMSST
	                icms70.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icms70.setVICMSST(vICMSST); // Valor do ICMS ST
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms70.setPFCPST(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms70.setVBCFCPST(vBC); // Valor da Base de Cálculo do FCP
	                	icms70.setVFCPST(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS70(icms70);
	            }
	            
	            if (CST.equals("90")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS90();
	            	icms90.setOrig(orig);
	            	icms90.setCST("90");
	            	icms90.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor)
	                // 2 Preço Tabelado Máximo (valor) 3 Valor da Operação
	                if(FuncoesNFe400.campoValido(pRedBC))
	                	icms90.setPRedBC(pRedBC); // % Redução de Base de Cálculo
	                icms90.setVBC(vBC); // Valor da BC do ICMS                
	                icms90.setPICMS(pICMS); // Alíquota do imposto
	                icms90.setVICMS(vICMS); // Valor do ICMS
	
	                icms90.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icms90.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icms90.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icms90.setVBCST(vBCST); // Valor da BC do ICMSST
	                icms90.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icms90.setVICMSST(vICMSST); // Valor do ICMS ST
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms90.setPFCPST(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms90.setVBCFCPST(vBC); // Valor da Base de Cálculo do FCP
	                	icms90.setVFCPST(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS90(icms90);
	            }
	        }
	        
	        try {
	            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));
	        }
	        catch (Exception err) {
        			
	        }

            String CSTIPI = "";
	        String clEnq = "";
	        String CNPJProd =  "";
	        String cSelo = "";
	        String qSelo = "";
	        String cEnq = "999"; // Tabela
	        String vIPI = "";
	        // vBC is reused from here as the IPI base, then the II base, and later the PIS, COFINS
	        // and ICMSUFDest bases. Each block must reset it before use.
	        vBC = "";
	        String pIPI = "";
	
	        /*************** IPI (CST 50 - Saída Tributada, CST 53 - Saída Não-Tributada)
	         ****** Cód. Tratamento/Situação tibutária (CST)
	         ** 00 – Entradas com Recuperação de Crédito
	         ** 49 - Outras Entradas
	         ** 50 - Saída Tributada
	         ** 99 - Outras Saídas
	         ** Cód. Enquadramento Legal do IPI serve para identificar a qual enquadramento estão enquadrados, como
	         * ** imunidades definidas na Constituição Federal e de isenção
	         * ** estabelecidas por Tratados e Convenções Internacionais.
	         */
        
			TNFe.InfNFe.Det.ImpostoDevol impostoDevol = new TNFe.InfNFe.Det.ImpostoDevol();
			TNFe.InfNFe.Det.ImpostoDevol.IPI ipiDevol = new TNFe.InfNFe.Det.ImpostoDevol.IPI();
			
			// Returns (DV) with positive IPI use CST 50 and fill the returned-IPI value. Without
			// positive IPI the CST is 53.
			if (TipoMov.equals("DV")) {
				if ((rsDocto.getString("VLRIPIITDOCTO") != null) && (rsDocto.getDouble("VLRIPIITDOCTO") > 0)) {
					if(rsDocto.getString("PERCIPIITDOCTO") != null) pIPI = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCIPIITDOCTO").trim(), 2, false));
					if(rsDocto.getString("VLRBASEIPIITDOCTO") != null) vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEIPIITDOCTO").trim(), 2, false));
		            vIPI = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRIPIITDOCTO").trim(), 2, false));                
		            CSTIPI = "50"; // Tabela TABELA 09 – Tabela da identificação do Tratamento Tributário do IPI
		            
		            ipiDevol.setVIPIDevol(vIPI);
				}
	            else CSTIPI = "53";
			}
			    	    		
			// A final consumer without IE in an interstate operation always gets IPI not taxed,
			// CST 53, enquadramento 999, and no II group.
			if (sIndFinal.equals("1") && sIndIEDest.equals("9") && sIdDest.equals("2")) {
				try {
					TIpi tipi = new TIpi();
			    	TIpi.IPINT ipint = new TIpi.IPINT();
			    	ipint.setCST("53"); // Identificação do CST do IPI para não incidência do IPI
			        tipi.setCEnq(cEnq); // Cod. enquadramento Legal IPI
	                tipi.setIPINT(ipint); // Saída não-tributavel utiliza CST 53
			        imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIPI(tipi));
				}
				catch (Exception err) {
            			
				}		    	
			}
			else {	    	
				// Quando o IPI tiver recuperação do crédito (CST 00)
	            if (tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S")) {
	                if (rsDocto.getString("DOCIMPORT") != null) {
	                	try {
	                		
	                		if ((rsDocto.getString("PERCIPIITDOCTO") != null)) pIPI = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCIPIITDOCTO").trim(), 2, false));
	                		if ((rsDocto.getString("VLRBASEIPIITDOCTO") != null)) vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEIPIITDOCTO").trim(), 2, false));
	                		if ((rsDocto.getString("VLRIPIITDOCTO") != null))   vIPI = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRIPIITDOCTO").trim(), 2, false));
	                		TIpi tipi = new TIpi();
	                		TIpi.IPITrib ipitrib = new TIpi.IPITrib();
	                		ipitrib.setCST("00"); // Tabela TABELA 09 – Tabela da identificação do Tratamento Tributário do IPI
	                        ipitrib.setPIPI( pIPI ); //   Aliquota do IPI
	                        ipitrib.setVBC ( vBC  ); //   Base de Calculo do IPI
	                        ipitrib.setVIPI( vIPI );
		                    
	                        
	                        tipi.setCEnq("999"); // Cod. enquadramento Legal IPI Tabela
	                        tipi.setIPITrib(ipitrib);
	                        imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIPI(tipi));
	                	}
	                	catch (Exception err) {
                			
	                	}
	                    
	                    String vII = "";
	                    String vIOF = "";
	                    String vDespAdu = "";
	                    vBC = "";
	                    
	                    try {
	                    	// IOF and customs expenses default to 0.00. II base and value stay
	                    	// empty when not stored.
	                    	if(rsDocto.getString("VLRIOFITCOMPRA") != null) vIOF = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRIOFITCOMPRA").trim(), 2, false));
		                    else vIOF = "0.00";
		                    if(rsDocto.getString("VLRBASEIIITCOMPRA") != null) vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEIIITCOMPRA").trim(), 2, false));
			                if(rsDocto.getString("VLRIIITCOMPRA") != null) vII = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRIIITCOMPRA").trim(), 2, false));
			                if(rsDocto.getString("VLRDESPADUANITCOMPRA") != null) vDespAdu = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRDESPADUANITCOMPRA").trim(), 2, false));
			                else vDespAdu = "0.00";
			                
	                    	TNFe.InfNFe.Det.Imposto.II ii = new TNFe.InfNFe.Det.Imposto.II();
	                    	ii.setVBC(vBC); // Base de Calculo do Imposto de Importação
			                ii.setVDespAdu(vDespAdu); // Valor da despesa aduaneira
			                ii.setVII(vII); // Valor do Imposto de Importação
			                ii.setVIOF(vIOF); // Valor do Imposto sobre Operação Financeira
			                
			                imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoII(ii));
	                    }
	                    catch (Exception err) {
                			
	                    }
	                }
	            }
			}
	        
			/*
	         * Relacao de CSTs aplicados a NFe.
	         * 01 Operacao tributavel (base de calculo = val-ns da operacao aliquota normal (cumulativo/nao cumulativo));
             * 02 Operacao tributavel (base de calculo = val-ns da operacao (diferenciada aliquota));
	         * 03 Operacao tributavel (base de calculo = val-ns da operacao (por unidade de medida de produto));
             * 04 Operacao tributavel (tributacao monofasica (sobre combustiveis)); 05 Operacao tributavel (substituicao tributaria);
	         * 06 Operacao tributavel (aliquota zero);
             * 07 Operacao isenta da contribuicao;
	         * 08 Operacao sem incidencia da contribuicao;
             * 09 Operacao com suspensao da contribuicao;
             * 49 Outras operacoes de saida;
	         * 50 Operacao com direito a credito vinculada exclusivamente a receita tributada no mercado interno;
             * 51 Operacao com direito a credito vinculada exclusivamente a receita nao tributada no
			 * mercado interno;
	         * 52 Operacao com direito a credito vinculada exclusivamente a receita de exportacao;
	         * 53 Operacao com direito a credito vinculada aos receitas tributadas e nao tributadas no (merc.int.);
             * 54 Operacao com direito a credito vinculada as receitas tributadas no merc.int. e de exportacao;
             * 55 Operacao com direito a credito vinculada as receitas nao tributadas no merc.int e de exportacao;
             * 56 Operacao com direito a credito vinculada as receitas tributadas e nao tributadas no mercado interno,
             * e de exportacao;
             * 60 Credito presumido - op. de aquisicao vinculada exclusivamente a receita tributada no merc.interno;
             * 61 Credito presumido - op. de aquisicao vinculada exclusivamente a receita nao tributada no merc.int;
             * 62 Credito presumido - op. de aquisicao vinculada exclusivamente a receita de exportacao; 63 Credito
             * presumido - op. de aquisicao vinculada as receitas tributadas e nao tributadas no mercado interno;
             * 64 Credito presumido - op. de aquisicao vinculada as receitas tributadas no merc. interno e de exportacao;
             * 65 Credito presumido - op. de aquisicao vinculada as receitas nao tributadas no merc. interno e de exportacao;
             * 66 Credito presumido - op. de aquisicao vinculada as receitas tributadas e nao tributadas no merc. interno, e de exportacao;
             * 70 Operacao de Aquisicao sem Direito a Credito; 71 Operacao de Aquisicao com Isencao;
             * 72 Operacao de Aquisicao com Suspensao; 73 Operacao de Aquisicao a Aliquota Zero;
             * 74 Operacao de Aquisicao sem Incidencia da Contribuicao; 75 Operacao de Aquisicao por Substituicao Tributaria;
             * 98 Outras Operacoes de Entrada; 99 Outras Operacoes.
			*/
	        CST = "";
	        vBC = ""; // Valor total da base de calculo 
	        String pPIS = ""; // Aliquota em porcentagem do PIS 
	        String vPIS = "";
	        String vQBCProd = "0.00"; // Valor da quantidade vendida
	        String vVAliqProd= "";
	        
	        // Relação da tabela de PIS NF-e
	        TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
	        
	        if (rsDocto.getString("CSTPIS") != null) {
	            CST = rsDocto.getString("CSTPIS").trim(); // Grupo do Código de Situacao Tributaria PIS.
	        }
	        if (rsDocto.getString("VLRBASEPISITDOCTO") != null) {
	            vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEPISITDOCTO").trim(), 2, false));
	        }
	        if (rsDocto.getString("ALIQPISITDOCTO") != null) {
	            pPIS = String.valueOf(Funcoes.transValor(rsDocto.getString("ALIQPISITDOCTO").trim(), 2, false));
	        }
	        if (rsDocto.getString("VLRPISITDOCTO") != null) {
	            vPIS = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRPISITDOCTO").trim(), 2, false));
	        }
	        if(rsDocto.getString("QTDITDOCTO") != null){
	            vQBCProd = String.valueOf(Funcoes.transValor(rsDocto.getString("QTDITDOCTO").trim(), 2, false));
	        }
	
	        // Tributado pela aliquota e Tributado pela aliquota total
	        if (CST.trim().equals("01") || CST.trim().equals("02") ||
	            CST.trim().equals("50") || CST.trim().equals("51") || CST.trim().equals("52")) {
	        	
	        	// PIS CST 50, 51 and 52 are sent as 01 in the PISAliq group.
	        	if (CST.trim().equals("50") || CST.trim().equals("51") || CST.trim().equals("52")) CST = "01";
	        	
	            TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisaliq = new TNFe.InfNFe.Det.Imposto.PIS.PISAliq();
	            pisaliq.setCST(CST); // -=[R]=- Tipo do Codigo de Situacao Tributaria do PIS Tabela
	            pisaliq.setPPIS(pPIS); // Aliquota do PIS em percentual
	            pisaliq.setVBC(vBC); // Base de calculo do PIS
	            pisaliq.setVPIS(vPIS); // Valor do PIS (Aliquota * BaseCalculo)
	            pis.setPISAliq(pisaliq);
	        }
	        // Tributada por quantidade
	        else if (CST.trim().equals("03")) {
	            TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisqtde = new TNFe.InfNFe.Det.Imposto.PIS.PISQtde();
	            pisqtde.setCST(CST); // Tipo do Codigo de Situacao Tributaria (CST) do PIS
	            // The PIS quantity base is QTDITDOCTO at 2 decimals. The per-unit rate is never
	            // filled here, so its tag is left out.
	            if(FuncoesNFe400.campoValido(vQBCProd))
	            	pisqtde.setQBCProd(vQBCProd); // Valor da quantidade vendida
	            if(FuncoesNFe400.campoValido(vVAliqProd))
	            	pisqtde.setVAliqProd(vVAliqProd); // Valor da aliquota do PIS (em reais)
	            pisqtde.setVPIS(vPIS); // Valor do PIS (Base de calculo * aliquota em reais)
	            pis.setPISQtde(pisqtde);
	        }
	        // Isencao ou nao-tributacao ou suspensao do pagamento
	        // 70 Operacao de aquisicao sem direito a credito,
	        // 71 Operacao de aquisicao com isencao, 72 Operacao de aquisicao com suspensao,
	        // 73 Operacao de aquisicao a aliquota zero, 74 Operacao de aquisicao sem incidencia da contribuicao
	        else if (CST.trim().equals("04") || CST.trim().equals("06") || CST.trim().equals("07") || CST.trim().equals("08") || CST.trim().equals("09")
	        		|| CST.trim().equals("70") || CST.trim().equals("71") || CST.trim().equals("72") || CST.trim().equals("73") || CST.trim().equals("74")) {
	        
	        	// PIS CST 70-74 are sent as 07 in the PISNT group.
	        	if (CST.equals("70") || CST.equals("71") || CST.equals("72") || CST.equals("73") || CST.equals("74")) CST = "07";

	        	TNFe.InfNFe.Det.Imposto.PIS.PISNT pisnt = new TNFe.InfNFe.Det.Imposto.PIS.PISNT();
	            pisnt.setCST(CST); // o codigo de situacao tributaria do PIS NaoTributado
	            pis.setPISNT(pisnt);
	        }
	        // Operacoes com aliquota
	        // Outras operacoes de saida, Outras operacoes
	        else if (CST.trim().equals("49") || CST.trim().equals("99") || CST.trim().equals("98")) {
	            TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisoutr = new TNFe.InfNFe.Det.Imposto.PIS.PISOutr();
	            pisoutr.setCST(CST); // Tipo do Codigo de Situacao Tributaria do PIS
	            // PISOutr requires a rate, so an empty one is sent as 0.00.
	            if (pPIS.equals("")) pPIS = "0.00";
	            pisoutr.setPPIS(pPIS); // Aliquota do PIS em percentual
	            pisoutr.setVPIS(vPIS); // Valor do PIS (Base de calculo * aliquota)
	            pisoutr.setVBC(vBC); // Valor total da base de calculo
	            pis.setPISOutr(pisoutr);
	        }
	        // Substituicao tributaria (75 informado como 05)
	        if (CST.trim().equals("05") || CST.trim().equals("75")) {
	        	if (CST.trim().equals("75")) CST = "05";
		        TNFe.InfNFe.Det.Imposto.PIS.PISNT pisnt = new TNFe.InfNFe.Det.Imposto.PIS.PISNT();
		        pisnt.setCST(CST); // Tipo do Codigo de Situacao Tributaria do PIS
		        pis.setPISNT(pisnt);
	        }
	           
	        TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();

	        CST = "";
	        vBC = ""; // Valor total da base de calculo
	        String pCOFINS = ""; // Aliquota em porcentagem do COFINS
	        String vCOFINS = "";
	        vVAliqProd= "";
	        
	        if (rsDocto.getString("CSTCOFINS") != null) {
	            CST = rsDocto.getString("CSTCOFINS").trim(); // Tipo do Codigo de Situacao Tributaria do COFINS
	        }
	        if (rsDocto.getString("VLRBASECOFINSITDOCTO") != null) {
	            vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASECOFINSITDOCTO").trim(), 2, false));
	        }
	        if (rsDocto.getString("ALIQCOFINSITDOCTO") != null) {
	            pCOFINS = String.valueOf(Funcoes.transValor(rsDocto.getString("ALIQCOFINSITDOCTO").trim(), 2, false));
	        }
	        if (rsDocto.getString("VLRCOFINSITDOCTO") != null) {
	            vCOFINS = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRCOFINSITDOCTO").trim(), 2, false));
	        }
	
	        // Tributado pela aliquota e Tributado pela aliquota total
	        if (CST.trim().equals("01") || CST.trim().equals("02") ||
	            CST.trim().equals("50") || CST.trim().equals("51") || CST.trim().equals("52")) {
	
	        	if (CST.trim().equals("50") || CST.trim().equals("51") || CST.trim().equals("52")) CST = "01";
	        	
	            TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsaliq = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq();
	            cofinsaliq.setCST(CST); // -=[R]=- Tipo do Codigo de Situacao Tributaria do COFINS
	            cofinsaliq.setPCOFINS(pCOFINS); // Aliquota do COFINS em percentual
	            cofinsaliq.setVBC(vBC); // Valor total da base de calculo
	            cofinsaliq.setVCOFINS(vCOFINS); // Valor do COFINS (Base de calculo * aliquota)
	            cofins.setCOFINSAliq(cofinsaliq);
	        } 
	        else if (CST.trim().equals("03")) { // Tributada por quantidade
	            TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsqtde = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde();
	            cofinsqtde.setCST(CST); // Tipo do Codigo de Situacao Tributaria do COFINS
	            if (FuncoesNFe400.campoValido(vQBCProd))
	            	cofinsqtde.setQBCProd(vQBCProd); // Valor da quantidade vendida
	            if (FuncoesNFe400.campoValido(vVAliqProd))
	            	cofinsqtde.setVAliqProd(vVAliqProd); // Valor da aliquota do COFINS (em reais)
	            cofinsqtde.setVCOFINS(vCOFINS); // Valor do COFINS (Base de calculo * aliquota em reais)
	            cofins.setCOFINSQtde(cofinsqtde);
	        }
	        // Isencao ou nao-tributacao ou suspensao do pagamento
	        // 70 Operacao de aquisicao sem direito a credito, 71 Operacao de aquisicao com isencao,
	        // 72 Operacao de aquisicao com suspensao, 73 Operacao de aquisicao a aliquota zero, 74 Operacao de aquisicao sem incidencia da contribuicao
	        else if (CST.trim().equals("04") || CST.trim().equals("06") || CST.trim().equals("07") || CST.trim().equals("08") || CST.trim().equals("09")
	        		|| CST.trim().equals("70") || CST.trim().equals("71") || CST.trim().equals("72") || CST.trim().equals("73") || CST.trim().equals("74")) {
	        	
	        	if (CST.equals("70") || CST.equals("71") || CST.equals("72") || CST.equals("73") || CST.equals("74")) CST = "07";
	        
	        	TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsnt = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT();
	            cofinsnt.setCST(CST); // o Codigo de Situacao Tributaria do COFINS NaoTributado
	            cofins.setCOFINSNT(cofinsnt);
	
	        }
	        // Operacoes com aliquota
	        // Outras operacoes de saida, Outras operacoes
	        else if (CST.trim().equals("49") || CST.trim().equals("99") || CST.trim().equals("98")) {
	        	
	            TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsoutr = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr();
	            cofinsoutr.setCST(CST); // Tipo do Codigo de Situacao Tributaria do COFINS
	            if (pCOFINS.equals("")) pCOFINS = "0.00";
	            cofinsoutr.setPCOFINS(pCOFINS); // Aliquota do COFINS em percentual
	            cofinsoutr.setVCOFINS(vCOFINS); // Valor do COFINS (Base de calculo * aliquota)
	            cofinsoutr.setVBC(vBC); // Valor total da base de calculo
	            if (FuncoesNFe400.campoValido(vVAliqProd))
	            	cofinsoutr.setVAliqProd(vVAliqProd); // Valor da aliquota do COFINS (em reais)
	            cofins.setCOFINSOutr(cofinsoutr);
	        }
	        // Substituicao tributaria (75 informado como 05)
	        if (CST.trim().equals("05") || CST.trim().equals("75")) {
	        	if (CST.trim().equals("75")) CST = "05";
		        TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsnt = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT();
		        cofinsnt.setCST(CST); // Tipo do Codigo de Situacao Tributaria do COFINS
		        cofins.setCOFINSNT(cofinsnt);
	        }
	            
	    	// IPI is declared as returned only for DV items with positive IPI, at a fixed 100.00%.
	    	if (TipoMov.equals("DV")) {
				try {
					if ((rsDocto.getString("VLRIPIITDOCTO") != null) && (rsDocto.getDouble("VLRIPIITDOCTO") > 0)) {
				    	impostoDevol.setIPI(ipiDevol);
			            impostoDevol.setPDevol("100.00"); // Total de Devolução do Imposto IPI
					}
				}
				catch (Exception err) {	
            			
				}
			}
	    	
	    	try {
	            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));
	        }
	        catch (Exception err) {
		        			
		    }
	        
	    	try {
	            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
	        }
	        catch (Exception err) {
		        			
		    }

	        String vVlrAproxImp = "0.00";
	        // Read but not placed in the item by this method.
	        if(rsDocto.getString("VLRAPROXIMPITDOCTO") != null){
	        	if(rsDocto.getDouble("VLRAPROXIMPITDOCTO") > 0){
		            vVlrAproxImp = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRAPROXIMPITDOCTO").trim(), 2, false));
	        	}
	        }

		    // Consumidor final não contribuinte em operação interestadual: partilha do ICMS
		    if(sIndFinal.equals("1") && sIndIEDest.equals("9") && sIdDest.equals("2")){
		    	// With a zero ICMS base, the net item value is used as the sharing base.
		    	if(rsDocto.getBigDecimal("VLRBASEICMSITDOCTO").doubleValue()==0 && rsDocto.getString("VLRLIQITDOCTO") != null) {
		    		vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRLIQITDOCTO").trim(), 2, false));    
		    	}
		    	String sPICMSInter = "12.00";		    	
		    	String sPICMSUFDest = String.valueOf(Funcoes.transValor(Funcoes.getPercICMSUF(con, rsDocto.getString("SIGLAUF").trim())+"",2,false));
		    	/*Cálculo do diferencial de alíquota de ICMS*/
		    	double dVlrICMSOrig = Funcoes.round(Double.parseDouble(vBC)*(Double.parseDouble(sPICMSInter)/100), 2);
		    	double dVlrICMSDest = Funcoes.round((Double.parseDouble(vBC)*(Double.parseDouble(sPICMSUFDest) / 100)) - dVlrICMSOrig, 2);
		    	
		    	double dVICMSUFDest = 0;

		    	String vVlrVFCPUFDest = "0.00";
		    	double dVlrVFCPUFDest = 0;
		        if(sPFCPUFDest != "0.00"){
                   // The destination FCP is 2% of the same base when the destination UF has FCP
                   // and incidence is S. For example 1000.00 gives 20.00.
                   dVlrVFCPUFDest = Funcoes.round(Double.parseDouble(vBC)*(Double.parseDouble(sPFCPUFDest)/100), 2);
		        }
		        vVlrVFCPUFDest = String.valueOf(Funcoes.transValor(dVlrVFCPUFDest+"", 2, false));
    	    
		    	dVICMSUFDest = Funcoes.round(dVlrICMSDest * (Double.parseDouble(sPICMSInterPart) / 100), 2);
		    	if(dVICMSUFDest < 0) dVICMSUFDest = 0;
		    	
        	    double dVICMSUFRemet = Funcoes.round(dVlrICMSDest * (Double.parseDouble(sPICMSPart) / 100), 2);
            	if(dVICMSUFRemet < 0) dVICMSUFRemet = 0;
            
		    	String vVICMSUFDest = String.valueOf(Funcoes.transValor(dVICMSUFDest+"",2,false));
		    	String vVICMSUFRemet = String.valueOf(Funcoes.transValor(dVICMSUFRemet+"",2,false));
		    	if (CRT.equals("1")) {
		    		TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsufdest = new TNFe.InfNFe.Det.Imposto.ICMSUFDest();
		    		icmsufdest.setPFCPUFDest(sPFCPUFDest);
		    		icmsufdest.setPICMSInter(sPICMSInter);
		    		icmsufdest.setPICMSInterPart(sPICMSInterPart);
		    		icmsufdest.setPICMSUFDest(sPICMSUFDest);
		    		icmsufdest.setVBCUFDest(vBC);
		    		icmsufdest.setVBCFCPUFDest(vBC);
		    		icmsufdest.setVFCPUFDest(vVlrVFCPUFDest);
		    		icmsufdest.setVICMSUFDest(vVICMSUFDest);
		    		icmsufdest.setVICMSUFRemet(vVICMSUFRemet);
		    	    try {
			            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMSUFDest(icmsufdest));
			        }
			        catch (Exception err) {
				        			
			        }		    		
		    	}
		    	else {
		    		TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsufdest = new TNFe.InfNFe.Det.Imposto.ICMSUFDest();
		    		icmsufdest.setPFCPUFDest(sPFCPUFDest);
		    		icmsufdest.setPICMSInter(sPICMSInter);
		    		icmsufdest.setPICMSInterPart(sPICMSInterPart);
		    		icmsufdest.setPICMSUFDest(sPICMSUFDest);
		    		icmsufdest.setVBCUFDest(vBC);
		    		icmsufdest.setVBCFCPUFDest(vBC);
		    		icmsufdest.setVFCPUFDest(vVlrVFCPUFDest);
		    		icmsufdest.setVICMSUFDest(vVICMSUFDest);
		    		icmsufdest.setVICMSUFRemet(vVICMSUFRemet);
		    	    try {
			            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMSUFDest(icmsufdest));
			        }
			        catch (Exception err) {
				        			
			        }		    			    			    		
		    	}
		    	/*Para preencher nos totais*/
		    	dVTFCPUFDest += dVlrVFCPUFDest;
		    	dVTICMSUFDest += dVICMSUFDest;
		    	dVTICMSUFRemet += dVICMSUFRemet;
		    }

		    /*Reforma Tributária (Grupo IBSCBS)*/
		    TTribNFe tTrib = new TTribNFe();
		    
		    // Decides by the application-wide Aplicativo.CRT, not by the per-item CRT read from
		    // rsInfoEmp above, so the two may disagree for a branch. Any value other than "3"
		    // always sends CST 410 with class 410999 and reads none of the item IBS/CBS columns.
		    if(!Aplicativo.CRT.equals("3")){
		    	/* Regime diferente do normal: CST 410 fixo */
		    	tTrib.setCST("410");
		    	tTrib.setCClassTrib("410999");
		        try {
		            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIBSCBS(tTrib));
		        }
		        catch (Exception err) {
		                    
		        }
		    }
		    else {
		    	String cstIbsCbs = rsDocto.getString("CSTIBSCBS");        
                if (cstIbsCbs != null) {
                    cstIbsCbs = cstIbsCbs.trim();
                    // Normalises the stored IBS/CBS CST to three digits. For example "1" and "01"
                    // become "000", "02" and "20" become "200", and "41" becomes "410". Any other
                    // two-character code gets a trailing zero, so "51" becomes "510". strZero then
                    // left-pads whatever is left to length 3. A null column skips the whole group.
                    if (cstIbsCbs.equals("01") || cstIbsCbs.equals("1")) cstIbsCbs = "000";
                    else if (cstIbsCbs.equals("20") || cstIbsCbs.equals("02")) cstIbsCbs = "200";
                    else if (cstIbsCbs.equals("41")) cstIbsCbs = "410";
                    if (cstIbsCbs.length() == 2) cstIbsCbs += "0";
                    cstIbsCbs = Funcoes.strZero(cstIbsCbs, 3);
                }
               
                if (cstIbsCbs != null && !cstIbsCbs.trim().equals("")) {

                    // A missing classification falls back to 000001. The IS group below uses the
                    // same column and the same fallback.
                    String cClassTrib = rsDocto.getString("CODCLASSTRIB") != null 
                        ? rsDocto.getString("CODCLASSTRIB").trim() : "000001";

                    java.math.BigDecimal vBcIbs = rsDocto.getBigDecimal("VLRBASEIBSITDOCTO");
                    java.math.BigDecimal pIbsTot = rsDocto.getBigDecimal("PERCIBSITDOCTO");
                    java.math.BigDecimal vIbsTot = rsDocto.getBigDecimal("VLRIBSITDOCTO");
                    java.math.BigDecimal vBcCbs = rsDocto.getBigDecimal("VLRBASECBSITDOCTO");
                    java.math.BigDecimal pCbs = rsDocto.getBigDecimal("PERCCBSITDOCTO");
                    java.math.BigDecimal vCbs = rsDocto.getBigDecimal("VLRCBSITDOCTO");

                    // The item's total IBS rate and value are sent entirely as IBS UF; nothing is
                    // split to the municipality.
                    java.math.BigDecimal pIbsUF = pIbsTot;
                    java.math.BigDecimal vIbsUF = vIbsTot;

                    // IBS municipal informado zerado
                    String pIbsMunStr = "0.0000";
                    // The municipal IBS is always sent as zero, and with reduction its effective
                    // rate is also fixed at zero.
                    String vIbsMunStr = "0.00";

                    boolean cstComReducao = (cstIbsCbs.equals("200"));

                    // CAMPOS NOMINAIS
                    java.math.BigDecimal aliqNominalCBS = new java.math.BigDecimal("0.9000");
                    String pCbsXml = "0.9000";   // Alíquota nominal padrão da CBS
                    String pIbsUfXml = "0.1000"; // Alíquota nominal padrão do IBS UF

                    // GRUPO DE REDUÇÃO
                    String pReducaoStr = "0.0000";    // percentual de redução aplicado
                    String pAliqEfetCBS = "0.0000";   // alíquota efetiva CBS após redução
                    String pAliqEfetIbsUF = "0.0000"; // alíquota efetiva IBS UF após redução

                    if (cstComReducao) {
                        
                        pCbsXml = "0.9000";
                        pIbsUfXml = "0.1000";
                        // Calcula o percentual real de redução (CST 200)
                        if (pCbs != null && aliqNominalCBS.compareTo(java.math.BigDecimal.ZERO) > 0) {
                            // Reduction percentage = (1 - pCbs / nominal) * 100, with the quotient
                            // rounded to 4 places. For example pCbs 0.3600 against nominal 0.9000
                            // gives 0.4000, so the reduction is 60.0000 and the effective CBS rate
                            // is 0.3600. The same reduction is applied to IBS UF and IBS Mun.
                            java.math.BigDecimal reducao = java.math.BigDecimal.ONE.subtract(pCbs.divide(aliqNominalCBS, 4, java.math.BigDecimal.ROUND_HALF_UP)).multiply(new java.math.BigDecimal(100));
                            pReducaoStr = Funcoes.transValor(reducao + "", 4, false);
                            pAliqEfetCBS = Funcoes.transValor(pCbs + "", 4, false);
                            pAliqEfetIbsUF = Funcoes.transValor(pIbsUF + "", 4, false);
                        } else {
                            // With no CBS rate on the item, a CST 200 item is reported as fully
                            // reduced, with effective rates of zero.
                            pReducaoStr = "100.0000";
                            pAliqEfetCBS = "0.0000";
                            pAliqEfetIbsUF = "0.0000";
                        }
                    } else {
                        // Sem redução: alíquotas informadas no item
                        if (pCbs != null) pCbsXml = Funcoes.transValor(pCbs + "", 4, false);
                        if (pIbsUF != null) pIbsUfXml = Funcoes.transValor(pIbsUF + "", 4, false);
                    }

                    // Grupo GCBS
                    br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GCBS gCbs = new br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GCBS();
                    gCbs.setPCBS(pCbsXml);
                    if (vCbs != null) {
                        gCbs.setVCBS(Funcoes.transValor(vCbs + "", 2, false));
                    }
                    if (cstComReducao) {
                        try {
                            br.com.swconsultoria.nfe.schema_4.enviNFe.TRed tRedCBS = new br.com.swconsultoria.nfe.schema_4.enviNFe.TRed();
                            tRedCBS.setPRedAliq(pReducaoStr);
                            tRedCBS.setPAliqEfet(pAliqEfetCBS);
                            gCbs.setGRed(tRedCBS);
                        } catch (Exception errRedCBS) {
                        }
                    }

                    // Grupo GIBSUF
                    br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GIBSUF gIbsUf = new br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GIBSUF();
                    gIbsUf.setPIBSUF(pIbsUfXml);
                    if (vIbsUF != null) {
                        gIbsUf.setVIBSUF(Funcoes.transValor(vIbsUF + "", 2, false));
                    }
                    if (cstComReducao) {
                        try {
                            br.com.swconsultoria.nfe.schema_4.enviNFe.TRed tRedUF = new br.com.swconsultoria.nfe.schema_4.enviNFe.TRed();
                            tRedUF.setPRedAliq(pReducaoStr);
                            tRedUF.setPAliqEfet(pAliqEfetIbsUF);
                            gIbsUf.setGRed(tRedUF);
                        } catch (Exception errRedUF) {
                        }
                    }

                    // Grupo GIBSMun
                    br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GIBSMun gIbsMun = new br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GIBSMun();
                    gIbsMun.setPIBSMun(pIbsMunStr);
                    gIbsMun.setVIBSMun(vIbsMunStr);
                    if (cstComReducao) {
                        try {
                            br.com.swconsultoria.nfe.schema_4.enviNFe.TRed tRedMun = new br.com.swconsultoria.nfe.schema_4.enviNFe.TRed();
                            tRedMun.setPRedAliq(pReducaoStr);
                            tRedMun.setPAliqEfet("0.0000");
                            gIbsMun.setGRed(tRedMun);
                        } catch (Exception errRedMun) {
                        }
                    }

                    // Grupo gIBSCBS
                    br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS gCalculo = new br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS();
                    
                    if (vBcIbs != null) {
                        gCalculo.setVBC(Funcoes.transValor(vBcIbs + "", 2, false));
                    } else {
                        // Sem base informada
                        gCalculo.setVBC("0.00");
                    }
                    
                    if (vIbsTot != null) {
                        gCalculo.setVIBS(Funcoes.transValor(vIbsTot + "", 2, false));
                    }
                    gCalculo.setGCBS(gCbs);
                    gCalculo.setGIBSUF(gIbsUf);
                    gCalculo.setGIBSMun(gIbsMun);

                    // Grupo IBSCBS para o item
                    tTrib.setCST(cstIbsCbs);
                    tTrib.setCClassTrib(cClassTrib);
                    
                    // Grupo gIBSCBS informado somente para os CSTs 000, 200, 510, 515 e 550
                    if (cstIbsCbs.equals("000") || cstIbsCbs.equals("200") || cstIbsCbs.equals("510") || cstIbsCbs.equals("515") || cstIbsCbs.equals("550")) {
                        tTrib.setGIBSCBS(gCalculo);
                    }

                    try {
                        imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIBSCBS(tTrib));
                    }
                    catch (Exception err) {
                        err.printStackTrace();
                    }
                }
		    }

		    /*Reforma Tributária (Grupo de IS)*/
		    String cstIs = rsDocto.getString("CSTIS");

		    if(cstIs != null && !cstIs.trim().equals("")) {
		    	
		    	// The stored IS code is converted by cstISOficial before being sent, so the column
		    	// may hold a code in a different form than the XML expects.
		    	cstIs = FuncoesProdutos.cstISOficial(cstIs);
		        	    	
		        TIS tIs = new TIS();
		        
		        String cClassTribIS = rsDocto.getString("CODCLASSTRIB");
        		
        		tIs.setCClassTribIS(cClassTribIS != null ? cClassTribIS.trim() : "000001");		        
		        
		        tIs.setCSTIS(cstIs.trim());		        
		        
		        // Base and rate are omitted when zero or null rather than sent as zero.
		        if (rsDocto.getBigDecimal("VLRBASEISITDOCTO") != null && rsDocto.getDouble("VLRBASEISITDOCTO") > 0) {
		            tIs.setVBCIS(Funcoes.transValor(rsDocto.getString("VLRBASEISITDOCTO"), 2, false));
		        }
		        if (rsDocto.getBigDecimal("PERCISITDOCTO") != null && rsDocto.getDouble("PERCISITDOCTO") > 0) {
		            tIs.setPIS(Funcoes.transValor(rsDocto.getString("PERCISITDOCTO"), 4, false));
		        }

		        if (rsDocto.getBigDecimal("VLRISITDOCTO") != null && rsDocto.getDouble("VLRISITDOCTO") > 0) {
		            tIs.setVIS(Funcoes.transValor(rsDocto.getString("VLRISITDOCTO"), 2, false));
		        }
		         
		        // The IS group is added to the tax only when its value is positive. A CST IS with
		        // zero or null value is prepared but dropped.
		        if (rsDocto.getBigDecimal("VLRISITDOCTO") != null && rsDocto.getDouble("VLRISITDOCTO") > 0) {
		            try {
		                imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIS(tIs));
		            } catch (Exception err) {
		                err.printStackTrace();
		            }	
		        }
		    }

	        det.setImposto(imposto);

	        // The devolution group is attached under the same condition that filled it above.
	        if (TipoMov.equals("DV") && rsDocto.getString("VLRIPIITDOCTO") != null && rsDocto.getDouble("VLRIPIITDOCTO") > 0) {
	        	det.setImpostoDevol(impostoDevol);
	        }
            
	        // Writes the accumulated sMenDescItem on every item. The last item's call leaves the
	        // full text of all items' lots and discounts.
	        FuncoesVendas.setObsVenda(con, iCodVenda, sMenDescItem);
	        
	        String sInfAdProd= "";
            if(rsDocto.getString("OBSITDOCTO")!=null && !rsDocto.getString("OBSITDOCTO").equals("")){
            	sInfAdProd = FuncoesNFe400.trataCaracEsp(rsDocto.getString("OBSITDOCTO"));
            }
            // The 500-character check is skipped when NivelMensagens is 0.
            if(sInfAdProd.length() > 500 && NivelMensagens>0){
                Funcoes.mensagemTemp("Informações adicionais do Produto inválida! Maior que 500 caracteres.",
                                                                      "Emissor"+EspNF, 4);
                sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: " +
                		      "Informações adicionais do Produto inválida! Maior que 500 caracteres." + CR);
            }
	        if(FuncoesNFe400.campoValido(sInfAdProd)){
	            det.setInfAdProd(sInfAdProd);
	        }	        
	    }
	    catch (Exception err) {
	        // NFC-e shows a temporary message; other models show an error dialog and pass the
	        // exception along.
	        if(NivelMensagens>0){
	        	if(CodDocFisc.equals("65")){
	        		Funcoes.mensagemTemp("Erro - Geração do Detalhamento de Produtos e Serviços da " + EspNF + "!\n"+ err.toString(), "Emissor "+EspNF, 3);
	        	}
	        	else{	        		
	        		Funcoes.mensagemErro(emissor, "Erro - Geração do Detalhamento de Produtos e Serviços da " + EspNF + "!\n" + err.toString(), true, con, err);
	        	}
	        }
	        err.printStackTrace();
	    }
	    
	    // Returned even after an exception, possibly without prod or imposto.
	    return det;
    }
}
