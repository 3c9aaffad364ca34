package erp.nfe;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TEndereco;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUf;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesClientes;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;

public class EmissorNFeNFCe400 {
		
    private static int NivelMensagens = 0;

	public static Connection con = null; 
    private static ResultSet rsDocto = null; 
    private static String tpNF = "";
    private static String CodDocFisc = "";
    private static String EspNF ="";
    private static String sIndIEDest = "";	    
    private static Component emissor = null;

	private static TNFe.InfNFe.Dest dadosDoDestinatario(){
        
		TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
		int iCodDest = 1;
		try {

            iCodDest = rsDocto.getInt("CODDEST");
            // The recipient group is only filled for model 55, or for model 65 when CODDEST is
            // above 1; otherwise an empty Dest is returned.
            if (CodDocFisc.equals("55") || (CodDocFisc.equals("65") && iCodDest > 1)) {
	            String IE = "" ;

	            if(rsDocto.getString("INSCDEST")!=null) {
	                IE = Funcoes.limpaString(rsDocto.getString("INSCDEST").trim());
	            }
	            else {
	                IE = "";
	            }

	            if(rsDocto.getString("PESSOADEST").equals("J")) {
	                // Misspelled variants of "exempt" and a blank IE all collapse to "ISENTO" for
	                // legal entities; the "IE == null" test is reached only after IE has already
	                // been dereferenced.
	                if (IE.trim().toUpperCase().equals("ISENTA")  || IE.trim().toUpperCase().equals("ISETA") ||
	                    IE.trim().toUpperCase().equals("INSENTA") || IE.trim().toUpperCase().equals("ISETO") ||
	                    IE.trim().toUpperCase().equals("INSENTO") || IE.trim().equals("") ||
	                    IE == null || IE.trim().equals("")) {
	                    IE = "ISENTO";
	                    // For any tpNF other than "0" this writes back to the customer record: the
	                    // IE becomes "ISENTO", and the customer is flagged as final consumer when
	                    // not already and CODDEST is above 1.
	                    if (!tpNF.equals("0")) {
		                    FuncoesClientes.setInscEstadual(con,rsDocto.getInt("CODDEST"),IE);
	                    	if(!FuncoesClientes.getConsFinal(con,rsDocto.getInt("CODDEST"))) {
	                    		if (rsDocto.getInt("CODDEST")>1) {
	        	                    FuncoesClientes.setConsFinal(con,rsDocto.getInt("CODDEST"));
	                    		}
	                    	}	                    	
	                    }
	                }
	                else {
	                    // A non-exempt IE keeps only its digits before it is validated below.
	                    IE = IE.replaceAll("[^0-9]","");
	                }
	            }
	            // Documents imported while tpNF is "0" carry INSCDEST as a foreign id instead of a
	            // CNPJ or CPF.
	            if (tpNF.equals("0") && 
	            	Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null) {
	    			dest.setIdEstrangeiro(rsDocto.getString("INSCDEST").trim());            	
	            }
	            else {
		            if(rsDocto.getString("PESSOADEST").equals("J")) {
		                if(FuncoesNFe400.campoValido(rsDocto.getString("CNPJDEST"))) {
		                    dest.setCNPJ(rsDocto.getString("CNPJDEST").trim());
		                }
		            } else {
		                if(FuncoesNFe400.campoValido(rsDocto.getString("CPFDEST"))) {
		                    dest.setCPF(rsDocto.getString("CPFDEST").trim());
		                }
		            }
	            }
	            if(rsDocto.getString("PESSOADEST").equals("J")) {

					// After this fixed date a legal-entity recipient on model 65 aborts the whole
					// group with null instead of an empty one, so callers must handle a null
					// result.
					LocalDate dataLimite = LocalDate.of(2025, 11, 2);
					LocalDate hoje = LocalDate.now();

					if (CodDocFisc.equals("65")) {
						if (hoje.isAfter(dataLimite)) {
							Funcoes.mensagemErro(emissor, "NFC-e não pode ser mais emitida para Destinatário Pessoa Juridica!!!");
							return null;
						}
					}

	                if(IE.equals("ISENTO")) {
	                    sIndIEDest = "9";
	                } else if (IE.equals("")) {
	                    sIndIEDest = "9";
	                } else if (FuncoesNFe400.campoValido(IE)) {
	                    sIndIEDest = "1";
	        		    if (tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null) {
	        		    	// imported documents carry no IE
	        		    }
	        		    else {
	        		    	dest.setIE(IE);
	        		    }
	                }
	                else {
		                // An invalid IE leaves sIndIEDest at its previous static value and sets no
		                // IE; the only effect is a message, and only when NivelMensagens is above
		                // 0.
		                if (NivelMensagens>0) {
		                	if (CodDocFisc.equals("65")) {		                    		
			                    Funcoes.mensagemTemp("Atenção:\nInscrição Estadual do destinatário inválida!\n"+
			                            "Corrija a informação e tente novamente.","Emissor "+EspNF,3);
		                	}
		                	else {
			                    Funcoes.mensagemErro(emissor,"Atenção:\nInscrição Estadual do destinatário inválida!\n"+
			                            "Corrija a informação e tente novamente.");
		                	}
		                }
	                }	

	            } else {
	                sIndIEDest = "9";
	                if (rsDocto.getString("NAOCONTRIB")!=null) {
		                if (rsDocto.getString("NAOCONTRIB").equals("N")) {
		                    sIndIEDest = "2";
		                }	                	
	                }	                
	                if (FuncoesNFe400.campoValido(IE)) {
	                    dest.setIE(IE);
	                }
	            }
	            // NAOCONTRIB "S" overrides every earlier indicator with "9", and so does an
	            // imported document below; the order of these checks decides the final value.
	            if (rsDocto.getString("NAOCONTRIB") != null) {
					if (rsDocto.getString("NAOCONTRIB").equals("S")) {
						sIndIEDest = "9";
					}
				}
	    		if (tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null) {
	    			sIndIEDest = "9";
	    		}
	            dest.setIndIEDest(sIndIEDest);

	            String xNome = "";
		    	// Outside environment "1" the real name is replaced by the fixed test-environment
		    	// text.
		    	if (Aplicativo.AmbienteNFe.equals("1"))
		    		xNome = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("RAZDEST").trim())) ;
		    	else
		    		xNome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			    
	            dest.setXNome(xNome);

		        TEndereco enderDest = new TEndereco();
		        
		        String xLgr = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("ENDDEST").trim().toUpperCase()));        
		        enderDest.setXLgr(xLgr);
		        
		        if(FuncoesNFe400.campoValido(rsDocto.getString("NUMDEST"))) {
		            enderDest.setNro(rsDocto.getString("NUMDEST").trim());
		        } else {
		            enderDest.setNro("SN");
		        }

				String xBairro = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("BAIRDEST")!=null ? rsDocto.getString("BAIRDEST").trim().toUpperCase() : ""));

		        enderDest.setXBairro(xBairro);

		        // The municipality code is the state code followed by CODMUNIC, both trimmed.
		        enderDest.setCMun(rsDocto.getString("CODUFDEST").trim()+rsDocto.getString("CODMUNIC").trim());
		        enderDest.setXMun(FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("CIDDEST").trim().toUpperCase())));

		        enderDest.setUF(TUf.valueOf(rsDocto.getString("UFDEST").trim()));

		        String CEP = rsDocto.getString("CEPDEST");
		        // A missing CEP becomes eight zeros; a 7- or 6-character CEP is right-padded with
		        // "0" or "00", so 1234567 gives 12345670. The padding is applied to the untrimmed
		        // value.
		        if (CEP==null) { 
		        	CEP = "00000000";
		        }
		        else {
		        	if (CEP.trim().length()==7) {
		        		CEP = CEP+"0";
		        	}
		        	else if (CEP.trim().length()==6) {
		        		CEP = CEP+"00";
		        	}
		        }
	    		if (tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null) {
	    			// imported documents carry no CEP
	    		}
	    		else {
			        enderDest.setCEP(CEP);
	    		}

	            // CODPAIS 1 maps to country code 1058 and the name Brasil; any other value uses
	            // the stored BACEN code and name.
	            enderDest.setCPais(rsDocto.getInt("CODPAIS") == 1 ? "1058" : rsDocto.getString("CODBACENPAIS").trim());        

		        enderDest.setXPais(rsDocto.getInt("CODPAIS")==1 ? "Brasil" : rsDocto.getString("NOMEPAIS").trim());

		        // DDD is zero-filled to 2 and the phone to 8 before they are joined; non-digits
		        // are stripped only after the validity check.
		        String ddd = Funcoes.strZero(rsDocto.getString("DDDDEST")!=null ? rsDocto.getString("DDDDEST").trim() : "",2);
		        String fonecli = Funcoes.strZero(rsDocto.getString("FONEDEST")!=null ? rsDocto.getString("FONEDEST").trim() : "",8);				
		        String fone = ddd.trim() + fonecli.trim();
	            if(FuncoesNFe400.campoValido(fone)) {
		            enderDest.setFone(fone.replaceAll("[^0-9]",""));
		        }	            

		        dest.setEnderDest(enderDest);
		        
		        String Email = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("EMAILDEST")!=null ? rsDocto.getString("EMAILDEST").trim() : ""));

		        if (FuncoesNFe400.campoValido(Email)) {
		            dest.setEmail(Email);
		        }
            }
	        return dest;

		}
		catch (Exception e) {
              // Any failure returns the partly filled Dest; the dialog is shown only when messages
              // are enabled and the same recipient condition as above holds.
              if (NivelMensagens>0 && 
            	 (CodDocFisc.equals("55") || (CodDocFisc.equals("65") && iCodDest > 1))) {
            	  Funcoes.mensagemErro(emissor,"Erro - Geração da Identificação do Destinatário da "+EspNF+"!\n"+e.toString(),true,con,e);
              }
              e.printStackTrace();			
		}
        return dest;
    }		
	  
	/**
	 * Builds a minimal recipient for NFC-e from CPFNFCE alone; an invalid or empty value gives an
	 * empty Dest.
	 */
	private static TNFe.InfNFe.Dest CPFCNPJnaNFCe(){
        
		TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
		try {
	        if (FuncoesNFe400.campoValido(rsDocto.getString("CPFNFCE"))) {
		        String sDocDest = rsDocto.getString("CPFNFCE").trim();
		        // A 14-character value is treated as CNPJ and anything else as CPF, with no
		        // further length check.
		        if (sDocDest.length()==14) {
		            dest.setCNPJ(sDocDest);
		        }
		        else {
		            dest.setCPF(sDocDest);
		        }
                // Such a recipient is always a non-contributor, indicator "9"; this also
                // overwrites the shared static field.
                sIndIEDest = "9";
                dest.setIndIEDest(sIndIEDest);
            }
            
		}
		catch (Exception e) {
            if (NivelMensagens>0) {
                // Model 65 errors use a timed message instead of a blocking error dialog.
                if (CodDocFisc.equals("65")) {
                	Funcoes.mensagemTemp("Erro - Geração da Identificação do CPF/CNPJ do Destinatário da "+EspNF+"!\n"+e.toString(),"Emissor "+EspNF,3);
                }
                else {
                	Funcoes.mensagemErro(emissor,"Erro - Geração da Identificação do CPF/CNPJ do Destinatário da "+EspNF+"!\n"+e.toString(),true,con,e);
                }
            }
            e.printStackTrace();			
		}
        return dest;
    }		
	  
}
