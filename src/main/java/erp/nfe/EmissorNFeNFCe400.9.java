package erp.nfe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUf;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TVeiculo;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

public class EmissorNFeNFCe400 {
    public static Connection con = null;
    private static ResultSet rsDocto;
    private static ResultSet rsFrete;
    private static String tpNF = "";
    private static String CRT = "";
    private static String TipoMov = "";
    private static String CodDocFisc = "";
    private static String EspNF = "";
    private static String sIndFinal = "";
    private static String sIdDest = "";
    private static String sIndIEDest = "";
    private static double dVICMSDeson = 0;
    private static double dVTFCPUFDest = 0d;
    private static double dVTFCPUFRemet = 0d;
    private static double dVTFCPSTUFRemet = 0d;
    private static double dVTICMSUFDest = 0d;
    private static double dVTICMSUFRemet = 0d;
    private static double dVTFCPSTUF = 0d;

    private static TNFe.InfNFe.Total totaisDaNFe() {
        TNFe.InfNFe.Total total = new TNFe.InfNFe.Total();
        TNFe.InfNFe.Total.ICMSTot icmstot = new TNFe.InfNFe.Total.ICMSTot();
        try {
            // Totais dos ICMS
            icmstot.setVBC(Funcoes.transValor((rsDocto.getString("VLRBASEICMSDOCTO") != null ? rsDocto.getString("VLRBASEICMSDOCTO").trim() : "0.00"), 2, false));
            icmstot.setVICMS(Funcoes.transValor((rsDocto.getString("VLRICMSDOCTO") != null ? rsDocto.getString("VLRICMSDOCTO").trim() : "0.00"), 2, false));
            icmstot.setVBCST(Funcoes.transValor(rsDocto.getString("VLRBASEICMSSTDOCTO").trim(), 2, false));
            String vST = Funcoes.transValor((rsDocto.getString("VLRICMSSTDOCTO") != null ? rsDocto.getString("VLRICMSSTDOCTO").trim() : "0.00"), 2, false);
            icmstot.setVST(vST);
            String vProd = Funcoes.transValor(rsDocto.getString("VLRPRODDOCTO").trim(), 2, false);
            icmstot.setVProd(vProd);
            String vFrete = Funcoes.transValor((rsDocto.getString("VLRFRETEDOCTO") != null ? rsDocto.getString("VLRFRETEDOCTO").trim() : "0.00"), 2, false);
            icmstot.setVFrete(vFrete);
            icmstot.setVICMSDeson(Funcoes.transValor(String.valueOf(Funcoes.arredDouble(dVICMSDeson, 2)), 2, false));
            String vOutro = Funcoes.transValor((rsDocto.getString("VLRADICDOCTO") != null ? rsDocto.getString("VLRADICDOCTO").trim() : "0.00"), 2, false);
            icmstot.setVOutro(vOutro);
            String vIPI = Funcoes.transValor((rsDocto.getString("VLRIPIDOCTO") != null ? rsDocto.getString("VLRIPIDOCTO").trim() : "0.00"), 2, false);
            String vIPIDevol = vIPI;
            // In a return ("DV") the IPI amount moves from vIPI to vIPIDevol and vIPI becomes
            // zero; in any other movement vIPIDevol is zero. Both fields are always set, so
            // neither is left empty in the XML.
            if (TipoMov.equals("DV")) {
                vIPI = "0.00";
                icmstot.setVIPI(vIPI);
                icmstot.setVIPIDevol(vIPIDevol);
            } else {
                vIPIDevol = "0.00";
                icmstot.setVIPI(vIPI);
                icmstot.setVIPIDevol(vIPIDevol);
            }
            String vSeg = "0.00";
            icmstot.setVSeg(vSeg);
            // The discount stays an empty string when both VLRDESCDOCTO and VLRDESCITEM are null.
            // A positive document discount takes priority; a zero or negative one falls back to
            // the summed item discount.
            String vDesc = "";
            if (rsDocto.getString("VLRDESCDOCTO") != null) {
                // getFloat is used only as a sign test; the value written still comes from the
                // trimmed string, so no float rounding reaches the XML.
                if (rsDocto.getFloat("VLRDESCDOCTO") > 0) {
                    vDesc = Funcoes.transValor(rsDocto.getString("VLRDESCDOCTO").trim(), 2, false);
                } else {
                    if (rsDocto.getString("VLRDESCITEM") != null) {
                        vDesc = Funcoes.transValor(rsDocto.getString("VLRDESCITEM").trim(), 2, false);
                    }
                }
            } else {
                if (rsDocto.getString("VLRDESCITEM") != null) {
                    vDesc = Funcoes.transValor(rsDocto.getString("VLRDESCITEM").trim(), 2, false);
                }
            }
            icmstot.setVDesc(vDesc);
            // The import tax total is filled only when import handling is enabled and the document
            // is marked as imported; otherwise it is written as zero so the field is always
            // present.
            if (Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT") != null) {
                icmstot.setVII(Funcoes.transValor((rsDocto.getString("VLRIICOMPRA") != null ? rsDocto.getString("VLRIICOMPRA").trim() : "0.00"), 2, false));
            } else {
                icmstot.setVII("0.00");
            }
            icmstot.setVPIS(Funcoes.transValor((rsDocto.getString("VLRPISDOCTO") != null ? rsDocto.getString("VLRPISDOCTO").trim() : "0.00"), 2, false));
            icmstot.setVCOFINS(Funcoes.transValor((rsDocto.getString("VLRCOFINSDOCTO") != null ? rsDocto.getString("VLRCOFINSDOCTO").trim() : "0.00"), 2, false));

            //Valores do Fundo de Combate a Pobreza
            if (CRT.equals("1")) {
                icmstot.setVFCP("0.00");
            } else {
                if (dVTFCPUFRemet > 0) {
                    // The accumulated doubles are rounded to two places before formatting; for
                    // example 12.345 becomes 12.35 (or 12.34, depending on Funcoes.round) before
                    // it is converted to a string with "." as the decimal separator.
                    icmstot.setVFCP(Funcoes.transValor(String.valueOf(Funcoes.round(dVTFCPUFRemet, 2)), 2, false, "."));
                } else {
                    icmstot.setVFCP("0.00");
                }
            }
            // These totals are written unconditionally, so the static accumulators must already
            // hold this document's sums; values left over from a previous document would be
            // emitted as they are.
            icmstot.setVFCPST(Funcoes.transValor(String.valueOf(Funcoes.round(dVTFCPSTUF, 2)), 2, false, "."));
            icmstot.setVFCPSTRet(Funcoes.transValor(String.valueOf(Funcoes.round(dVTFCPSTUFRemet, 2)), 2, false, "."));


            String vServ = "0.00";
            //Totais de FCP e ICMS da UF de destino e do remetente (somatórios dos itens)
            icmstot.setVFCPUFDest(Funcoes.transValor(String.valueOf(Funcoes.round(dVTFCPUFDest, 2)), 2, false, "."));
            icmstot.setVICMSUFDest(Funcoes.transValor(String.valueOf(Funcoes.round(dVTICMSUFDest, 2)), 2, false, "."));
            icmstot.setVICMSUFRemet(Funcoes.transValor(String.valueOf(Funcoes.round(dVTICMSUFRemet, 2)), 2, false, "."));
            if (sIndFinal.equals("1") && sIndIEDest.equals("9")) {
                sIdDest.equals("2");
            }

            //Total da Nota
            icmstot.setVNF(Funcoes.transValor(rsDocto.getString("VLRLIQDOCTO").trim(), 2, false));
            total.setICMSTot(icmstot);
        } catch (Exception e) {
            if (NivelMensagens > 0) {
                if (CodDocFisc.equals("65")) {
                    Funcoes.mensagemTemp("Erro - Geração dos totais da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
                } else {
                    Funcoes.mensagemErro(emissor, "Erro - Geração dos totais da " + EspNF + "!\n" + e.toString(), true, con, e);
                }
            }
            e.printStackTrace();
        }
        // The IBS/CBS/IS totals run in their own try block, so a failure here leaves the ICMS
        // totals already set and is only logged to the console.
        try {
        // TOTAIS IBS/CBS/IS
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot ibsTot = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot();
        
        // A null is checked with getString first; a null column becomes BigDecimal.ZERO so the "+"
        // concatenation never produces the text "null".
        BigDecimal totBC = rsDocto.getString("VLRBASEIBSDOCTO") != null ? rsDocto.getBigDecimal("VLRBASEIBSDOCTO") : BigDecimal.ZERO;
        ibsTot.setVBCIBSCBS(Funcoes.transValor(totBC + "", 2, false));
        
        // IBS
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS gIbs = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS();
        BigDecimal totIBS = rsDocto.getString("VLRIBSDOCTO") != null ? rsDocto.getBigDecimal("VLRIBSDOCTO") : BigDecimal.ZERO;
        gIbs.setVIBS(Funcoes.transValor(totIBS + "", 2, false));
        gIbs.setVCredPres("0.00");
        gIbs.setVCredPresCondSus("0.00");
        
        // IBS UF
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS.GIBSUF gIbsUf = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS.GIBSUF();
        // The state IBS total repeats the full document IBS, and the municipal share is fixed at
        // zero, so all IBS is attributed to the state.
        gIbsUf.setVIBSUF(Funcoes.transValor(totIBS + "", 2, false));
        gIbsUf.setVDif("0.00");
        gIbsUf.setVDevTrib("0.00");
        gIbs.setGIBSUF(gIbsUf);
        
        // IBS Mun
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS.GIBSMun gIbsMun = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS.GIBSMun();
        gIbsMun.setVIBSMun("0.00");
        gIbsMun.setVDif("0.00");
        gIbsMun.setVDevTrib("0.00");
        gIbs.setGIBSMun(gIbsMun);
        
        ibsTot.setGIBS(gIbs);
        
        // CBS
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GCBS gCbs = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GCBS();
        BigDecimal totCBS = rsDocto.getString("VLRCBSDOCTO") != null ? rsDocto.getBigDecimal("VLRCBSDOCTO") : BigDecimal.ZERO;
        gCbs.setVCBS(Funcoes.transValor(totCBS + "", 2, false));
        gCbs.setVCredPres("0.00");
        gCbs.setVCredPresCondSus("0.00");
        gCbs.setVDif("0.00");
        gCbs.setVDevTrib("0.00");
        ibsTot.setGCBS(gCbs);
        
        // The IBS/CBS group is always attached, even when every amount is zero.
        total.setIBSCBSTot(ibsTot);
        
        // IS (se houver valor)
        BigDecimal totIS = rsDocto.getString("VLRISDOCTO") != null ? 
            rsDocto.getBigDecimal("VLRISDOCTO") : BigDecimal.ZERO;
        BigDecimal totBaseIS = rsDocto.getString("VLRBASEISDOCTO") != null ?
            rsDocto.getBigDecimal("VLRBASEISDOCTO") : BigDecimal.ZERO;
        
        // The IS group is added only for a strictly positive tax amount; zero, negative or null
        // leaves it out entirely. The base totBaseIS is read but never written.
        if (totIS.doubleValue() > 0) {
            br.com.swconsultoria.nfe.schema_4.enviNFe.TISTot isTot = new br.com.swconsultoria.nfe.schema_4.enviNFe.TISTot();
            isTot.setVIS(Funcoes.transValor(totIS + "", 2, false));
            total.setISTot(isTot);
        }
        
    } catch (Exception e) {
        e.printStackTrace();
        System.out.println("Erro ao gerar totais IBS/CBS: " + e.getMessage());
    }


        
        return total;
    }  
    
    
    private static TNFe.InfNFe.Transp dadosDoTransporte() {
        TNFe.InfNFe.Transp transp = new TNFe.InfNFe.Transp();
        try {
            String UF = "";
            String CPF = "";
            // "9" means no transport service; it is the default whenever bFrete is false or no
            // carrier is identified.
            String modFrete = "9";
            String sTipoFrete = "";
            // An NFC-e (model 65) carries transport data only when TIPOATENDIMENTO is "4"; every
            // other consumer sale returns here with modFrete "9" and no carrier, volume or vehicle
            // groups.
            if (CodDocFisc.equals("65") && !rsDocto.getString("TIPOATENDIMENTO").equals("4")) {
                transp.setModFrete(modFrete);
                return transp;
            }

            if (bFrete) {
                // For incoming notes (tpNF "0") the freight type comes from the document row,
                // where "C", "F" and "T" map to codes 0, 1 and 2 and anything else to 9. For
                // outgoing notes it comes from rsFrete.
                if (tpNF.equals("0")) {
                    sTipoFrete = rsDocto.getString("TIPOFRETEDOCTO");
                    if (sTipoFrete.equals("C")) {
                        modFrete = "0"; 
                    } else if (sTipoFrete.equals("F")) {
                        modFrete = "1";
                    } else if (sTipoFrete.equals("T")){
                        modFrete = "2";
                    } else {
                        modFrete = "9";
                    }
                } else { 
                    // For outgoing notes anything other than "C" is treated as code 1, and an
                    // own-transport flag overrides both with 9.
                    sTipoFrete = rsFrete.getString("TIPOFRETEVD");
                    if (sTipoFrete.equals("C")) {
                        modFrete = "0"; 
                    } else {
                        modFrete = "1";
                    }

                    if (rsFrete.getString("TRANSPOPROPRIO").trim().equals("S")) {
                        modFrete = "9";
                    }
                }                

                transp.setModFrete(modFrete);                

                //Apenas se tiver transportadora
                if (bFrete && !(modFrete.equals("9"))) {
                    transp.setModFrete(modFrete);
                    
                    TNFe.InfNFe.Transp.Transporta transporta = new TNFe.InfNFe.Transp.Transporta();
                    String xNome = "";
                    String IE = "";
                    String xEnder = "";
                    UF = "";
                    String xMun = "";
                    String CNPJ = "";

                    if (tpNF.equals("0")) {
                        if (rsFrete.getString("RAZTRAN") != null) {
                            xNome = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("RAZTRAN").trim()));
                        }
                        if (rsFrete.getString("INSCTRAN") != null) {
                            IE = Funcoes.tirarCaracEsp(rsFrete.getString("INSCTRAN").trim());
                        }
                        if (rsFrete.getString("ENDTRAN") != null) {
                            xEnder = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("ENDTRAN").trim()));
                        }
                        if (rsFrete.getString("UFTRAN") != null) {
                            UF = rsFrete.getString("UFTRAN").trim();
                        }
                        if (rsFrete.getString("CIDTRAN") != null) {
                            xMun = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("CIDTRAN").trim()));
                        }
                        // A CNPJ of fourteen zeros is treated as absent, so it is never sent.
                        if (rsFrete.getString("CNPJTRAN") != null && (!rsFrete.getString("CNPJTRAN").equals("")) && (!rsFrete.getString("CNPJTRAN").equals("00000000000000"))) {
                            CNPJ = rsFrete.getString("CNPJTRAN").trim();
                        }

                        if (rsFrete.getString("CPFTRAN") != null) {
                            CPF = rsFrete.getString("CPFTRAN").trim();
                        }

                    } else {
                        // For outgoing notes the carrier fields stay empty under own transport,
                        // and only the fields that pass campoValido are written.
                        if (!rsFrete.getString("TRANSPOPROPRIO").trim().equals("S")) {
                            if (rsFrete.getString("RAZTRAN") != null) {
                                xNome = Funcoes.tirarCaracEsp(rsFrete.getString("RAZTRAN").trim());
                            }
                            if (rsFrete.getString("INSCTRAN") != null) {
                                IE = Funcoes.tirarCaracEsp(rsFrete.getString("INSCTRAN").trim());
                            }
                            if (rsFrete.getString("ENDTRAN") != null) {
                                xEnder = Funcoes.tirarCaracEsp(rsFrete.getString("ENDTRAN").trim());
                            }
                            if (rsFrete.getString("UFTRAN") != null) {
                                UF = rsFrete.getString("UFTRAN").trim();
                            }
                            if (rsFrete.getString("CIDTRAN") != null) {
                                xMun = Funcoes.tirarCaracEsp(rsFrete.getString("CIDTRAN").trim());
                            }
                            if (rsFrete.getString("CNPJTRAN") != null && (!rsFrete.getString("CNPJTRAN").equals("")) && (!rsFrete.getString("CNPJTRAN").equals("00000000000000"))) {
                                CNPJ = rsFrete.getString("CNPJTRAN").trim();
                            }
                            if (rsFrete.getString("CPFTRAN") != null) {
                                CPF = rsFrete.getString("CPFTRAN").trim();
                            }
                        }
                    }

                    if (FuncoesNFe400.campoValido(CNPJ)) {
                        transporta.setCNPJ(CNPJ);                    
                    }
                    if (FuncoesNFe400.campoValido(CPF)) {                    
                        transporta.setCPF(CPF);                    
                    }
                    if (FuncoesNFe400.campoValido(xNome)) {                    
                        transporta.setXNome(xNome);
                    }

                    //IE apenas com dígitos, ou ISENTO
                    if (IE.equals("ISENTA") || IE.equals("ISETO") || IE.equals("INSENTO") || IE.equals("iseto") || IE.equals("insento") || IE.equals("isento")) {
                        IE = "ISENTO";
                    } else {
                        IE = IE.replaceAll("[^0-9]", "");
                    }
                    if (FuncoesNFe400.campoValido(IE)) {
                        transporta.setIE(IE);
                    }
                    if (FuncoesNFe400.campoValido(xEnder)) {
                        transporta.setXEnder(xEnder);
                    }
                    if (FuncoesNFe400.campoValido(xMun)) {
                        transporta.setXMun(xMun);
                    }
                    if (FuncoesNFe400.campoValido(UF)) {
                        // TUf.valueOf throws IllegalArgumentException for a code that is not a
                        // state constant, which drops the rest of the transport data into the
                        // catch block.
                        transporta.setUF(TUf.valueOf(UF));
                    }

                    transp.setTransporta(transporta);
                }

                int qVol = 0;
                String pesoB = "";
                String esp = "";
                String marca = "";
                String nVol = "";
                String pesoL = "";
                pesoB = "";
                String placa = "";
                String RNTC = "";                
                
                // Volume data for incoming notes comes from the document row, and for outgoing
                // notes from rsFrete. Weights use three decimal places.
                if (tpNF.equals("0")) {
                    //Entrada
                    if (rsDocto.getString("QTDFRETEDOCTO") != null) {
                        qVol = rsDocto.getInt("QTDFRETEDOCTO");
                    }
                    if (rsDocto.getString("ESPFRETEDOCTO") != null) {
                        esp = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("ESPFRETEDOCTO").trim()));
                    }
                    if (rsDocto.getString("MARCAFRETEDOCTO") != null) {
                        marca = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("MARCAFRETEDOCTO").trim()));
                    }
                    if (rsDocto.getString("PESOLIQDOCTO") != null) {
                        pesoL = Funcoes.transValor(rsDocto.getString("PESOLIQDOCTO").trim(), 3, false);
                    }
                    if (rsDocto.getString("PESOBRUTODOCTO") != null) {
                        pesoB = Funcoes.transValor(rsDocto.getString("PESOBRUTODOCTO").trim(), 3, false);
                    }
                    if (rsDocto.getString("PLACAVEICTRAN") != null) {                        
                        placa = FuncoesNFe400.trataCaracEsp(rsDocto.getString("PLACAVEICTRAN").trim());
                    }

                } else {
                    //Saída
                    if (bFrete) {
                        if (rsFrete.getString("QTDFRETEVD") != null) {                    
                            qVol = rsFrete.getInt("QTDFRETEVD");
                        }
                        if (rsFrete.getString("ESPFRETEVD") != null) {
                            esp = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("ESPFRETEVD").trim()));
                        }
                        if (rsFrete.getString("MARCAFRETEVD") != null) {
                            marca = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("MARCAFRETEVD").trim()));
                        }
                        if (rsFrete.getString("PESOLIQVD") != null) {
                            pesoL = Funcoes.transValor(rsFrete.getString("PESOLIQVD").trim(), 3, false);
                        }
                        if (rsFrete.getString("PESOBRUTVD") != null) {
                            pesoB = Funcoes.transValor(rsFrete.getString("PESOBRUTVD").trim(), 3, false);
                        }
                        if (rsFrete.getString("PLACAFRETEVD") != null) {                            
                            placa = Funcoes.tiraString(rsFrete.getString("PLACAFRETEVD").trim(),"-");
                        }                     
                    }
                }// se saída

                TNFe.InfNFe.Transp.Vol vol = new TNFe.InfNFe.Transp.Vol();
                // qVol is always a number, so its string passes through campoValido even when it
                // is "0"; the same check applies to the empty nVol, which is never filled.
                if (FuncoesNFe400.campoValido("" + qVol)) {
                    vol.setQVol("" + qVol);
                }
                if (FuncoesNFe400.campoValido(nVol)) {
                    vol.setNVol(nVol);
                }
                if (FuncoesNFe400.campoValido(esp)) {
                    vol.setEsp(esp);
                }
                if (FuncoesNFe400.campoValido(marca)) {
                    vol.setMarca(marca);
                }
                if (FuncoesNFe400.campoValido(pesoL)) {
                    vol.setPesoL(pesoL);
                }
                if (FuncoesNFe400.campoValido(pesoB)) {
                    vol.setPesoB(pesoB);
                }
                // A volume entry is always appended when bFrete is set, even if every field in it
                // is empty.
                transp.getVol().add(vol);

                TVeiculo tveiculo = new TVeiculo();
                if (FuncoesNFe400.campoValido(placa)) {
                    // Hyphens and special characters are removed from the plate before it is set,
                    // so "ABC-1234" becomes "ABC1234".
                    tveiculo.setPlaca(Funcoes.tirarCaracEsp(placa.replace("-", "")));
                }
                // The vehicle state reuses UF from the carrier, so it is empty when no carrier was
                // read.
                if (FuncoesNFe400.campoValido(UF)) {
                    tveiculo.setUF(TUf.valueOf(UF));
                }
                if (FuncoesNFe400.campoValido(RNTC)) {
                    tveiculo.setRNTC(RNTC);
                }
                FuncoesNFe400.campoValido(placa);

            } else {
                transp.setModFrete(modFrete);    
            }
        } catch (Exception e) {
            if (NivelMensagens > 0) {
                if (CodDocFisc.equals("65")) {
                    Funcoes.mensagemTemp("Erro - Geração das Informações do Transporte da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
                } else {
                    Funcoes.mensagemErro(emissor, "Erro - Geração das Informações do Transporte da " + EspNF + "!\n" + e.toString(), true, con, e);
                }
            }
            e.printStackTrace();
        }
        return transp;
    }
    /**
     * 0 suppresses every error message; only the stack trace is printed.
     */
    private static int NivelMensagens = 0;
    private static boolean bFrete = false;
    private static Component emissor = null ;
}
