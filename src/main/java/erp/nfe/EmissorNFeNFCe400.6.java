package erp.nfe;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnderEmi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUfEmi;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Builds the ide and emit blocks of an NF-e (model 55) or NFC-e (model 65) from shared static
 * state: rsInfoEmp, rsDocto, the reference result sets and the flags must be set before these
 * methods run, so calls are not independent per instance.
 */
public class EmissorNFeNFCe400 {
	private static int NivelMensagens = 0;

	public static Connection con = null;

	private static ResultSet rsInfoEmp;

	private static ResultSet rsDocto;

	private static ResultSet rsDoctoVendaRef = null;

	private static ResultSet rsDoctoCompraRef = null;

	private static String codigoNFe = "";

	private static String tpNF = "";
	private static String CDV = "";
	private static String TipoMov = "";
	private static String CodDocFisc = "";
	private static String EspNF = "";
	private static String sIndFinal = "";
	private static String sIdDest = "";
	private static Component emissor = null;
	/**
	 * <p>
	 * <b>TAG: Identificação da NF-e </b>
	 * </p>
	 * 
	 * <p>
	 * <b>ID: B01 </b>
	 * </p>
	 */
	private TNFe.InfNFe.Ide dadosDeIdentificacao() {

		// Always returned even when a read fails; the catch only reports, so the caller can
		// receive a partially filled ide.
		TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();

		try {

			ide.setCUF(rsInfoEmp.getString("CODUF").trim()); // ID no XML

			ide.setCNF(codigoNFe); // ID no XML

			String sDescCFOP = Funcoes.getDescCFOP(con, rsDocto.getString("CODNAT").trim());
			sDescCFOP = sDescCFOP.replace("-", " ");
			sDescCFOP = sDescCFOP.replace(",", " ");
			// Hyphens and commas become spaces, then the text is padded to 59 chars; trim() below
			// drops that padding when DESCNATOPER is null, and DESCNATOPER wins when present.
			sDescCFOP = Funcoes.adicionaEspacos(FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(sDescCFOP)), 59);
			ide.setNatOp(rsDocto.getString("DESCNATOPER") != null ? rsDocto.getString("DESCNATOPER") : sDescCFOP.trim()); // ID no XML
					
			ide.setMod(CodDocFisc); // ID no XML

			ide.setSerie(rsDocto.getString("SERIE").trim()); // ID no XML

			ide.setNNF(rsDocto.getString("DOCDOCTO").trim()); // ID no XML

			// Null times become "" so formatarDataNFe310 always receives a string.
			String hrEmit = rsDocto.getString("HREMITDOCTO") != null ? rsDocto.getString("HREMITDOCTO") : "";
			String hrSaida = rsDocto.getString("HRSAIDADOCTO") != null ? rsDocto.getString("HRSAIDADOCTO") : "";
			
			java.util.Date dDtEmis = Funcoes.sqlDateToDate(rsDocto.getDate("DTEMISSAO"));
			ide.setDhEmi(FuncoesNFe400.formatarDataNFe310(dDtEmis, hrEmit)); // ID no XML

			// The exit/entry date is only sent for model 55; an NFC-e never gets dhSaiEnt even
			// with DTSAIDA filled.
			if ((rsDocto.getString("DTSAIDA") != null) && (!rsDocto.getString("DTSAIDA").equals(""))) {
				java.util.Date dDtSaiEnt = Funcoes.sqlDateToDate(rsDocto.getDate("DTSAIDA"));
				if (CodDocFisc.equals("55")) {
					ide.setDhSaiEnt(FuncoesNFe400.formatarDataNFe310(dDtSaiEnt, hrSaida)); // ID no XML
				}
			}
			
			ide.setTpNF(tpNF); // ID no XML

			// Municipality code is UF code followed by CODMUNIC, the same concatenation used for
			// the emitter address.
			ide.setCMunFG(rsInfoEmp.getString("CODUF").trim() + rsInfoEmp.getString("CODMUNIC").trim());
			
			ide.setTpImp(CodDocFisc.equals("55") ? Aplicativo.FormatoDANFE : Aplicativo.FormatoDANFCe); // ID no XML
			
			String tpEmis = CodDocFisc.equals("55") ? Aplicativo.TipoEmissaoNFe : Aplicativo.TipoEmissaoNFCe;
			ide.setTpEmis(tpEmis); // ID no XML

			ide.setCDV(CDV); // ID no XML

			ide.setTpAmb(CodDocFisc.equals("55") ? Aplicativo.AmbienteNFe : Aplicativo.AmbienteNFCe); // ID no XML

			// This "3" for ES is overwritten below: ES falls in the first branch and ends as "1".
			if (TipoMov.trim().equals("ES")) {
				ide.setFinNFe("3");
			}

			// The inner CO test can never be true here since CO is excluded by the outer
			// condition; every other movement type gets finNFe "1".
			if ((!TipoMov.trim().equals("RE")) && (!TipoMov.trim().equals("DV")) && (!TipoMov.trim().equals("SU")) && (!TipoMov.trim().equals("CO"))) {
				if (TipoMov.trim().equals("CO")) {
					ide.setFinNFe("2");
				} else {
					ide.setFinNFe("1");
				}
			} else {
				if (TipoMov.trim().equals("RE")) {
					ide.setFinNFe("3");
				} else if (TipoMov.trim().equals("DV")) {
					ide.setFinNFe("4");
				} else if (TipoMov.trim().equals("CO")) {
					ide.setFinNFe("2");
				} else {
					ide.setFinNFe("1");
				}
			
				// tpNF "0" takes all references from sale documents whatever the movement type;
				// otherwise DV takes purchase keys and CO/SU take sale keys.
				if (tpNF.equals("0")) {
								
					if (rsDoctoVendaRef != null) {
						// beforeFirst rewinds so a result set already walked still yields every
						// reference; this needs a scrollable result set.
						rsDoctoVendaRef.beforeFirst();
						while (rsDoctoVendaRef.next()) {
							TNFe.InfNFe.Ide.NFref novaRef = new TNFe.InfNFe.Ide.NFref();
							novaRef.setRefNFe(FuncoesVendas.getChaveVenda(con, rsDoctoVendaRef.getInt("CODVENDAREF")));
							ide.getNFref().add(novaRef);
						}
						
					} else {
						// A missing reference set only shows a message; the note is still built
						// without NFref.
						mensagem(emissor, EspNF + " Complementar.\nCódigo da Venda Referenciada não informado, favor corrigir!", "E", false);
					}
				} else {										
					if (TipoMov.trim().equals("RE")) {												
						ide.setFinNFe("3");					
					} else if (TipoMov.trim().equals("DV")) {
						ide.setFinNFe("4");
						if (rsDoctoCompraRef != null) {
							rsDoctoCompraRef.beforeFirst();
							while (rsDoctoCompraRef.next()) {
								TNFe.InfNFe.Ide.NFref novaRef = new TNFe.InfNFe.Ide.NFref();
								novaRef.setRefNFe(FuncoesCompras.getChaveCompra(con, rsDoctoCompraRef.getInt("CODCOMPRA")));
								ide.getNFref().add(novaRef);
							}
						} else {
							mensagem(emissor, EspNF + " de Devolução.\nCódigo da Compra Referenciada não informado, favor corrigir!", "E", false);
						}
					} else if (TipoMov.trim().equals("CO")) {
						ide.setFinNFe("2");
						if (rsDoctoVendaRef != null) {
							rsDoctoVendaRef.beforeFirst();
							while (rsDoctoVendaRef.next()) {
								TNFe.InfNFe.Ide.NFref novaRef = new TNFe.InfNFe.Ide.NFref();
								novaRef.setRefNFe(FuncoesVendas.getChaveVenda(con, rsDoctoVendaRef.getInt("CODVENDAREF")));
								ide.getNFref().add(novaRef);
							}
						} else {
							mensagem(emissor, EspNF + " Complementar.\nCódigo da Venda Referenciada não informado, favor corrigir!", "E", false);
						}
					} else if (TipoMov.trim().equals("SU")) {
						if (rsDoctoVendaRef != null) {
							rsDoctoVendaRef.beforeFirst();
							while (rsDoctoVendaRef.next()) {
								TNFe.InfNFe.Ide.NFref novaRef = new TNFe.InfNFe.Ide.NFref();
								novaRef.setRefNFe(FuncoesVendas.getChaveVenda(con, rsDoctoVendaRef.getInt("CODVENDAREF")));
								ide.getNFref().add(novaRef);
							}
						} else {
							mensagem(emissor, EspNF + " Complementar.\nCódigo da Venda Referenciada não informado, favor corrigir!", "E", false);
						}
					} else {
						ide.setFinNFe("1");
					}
				}
			}

			// CODNAT 1603 forces finNFe "3" over any value chosen above.
			if (rsDocto.getString("CODNAT").trim().equals("1603")) {
				ide.setFinNFe("3");
			}
			
			ide.setProcEmi("0"); // ID no XML

			ide.setVerProc(CodDocFisc.equals("55") ? Aplicativo.VerProcNFE : Aplicativo.VerProcNFCe); // ID no XML

			// idDest: "1" when the recipient UF equals the branch UF, "3" only for an entry with
			// import enabled and DOCIMPORT set, otherwise "2". The value is kept in the static
			// sIdDest for later blocks.
			if (rsDocto.getString("SIGLAUF").trim().equals(Funcoes.getUFFilial(Aplicativo.con))) {
				sIdDest = "1";
			} else {
				if ((tpNF.equals("0")) && (Aplicativo.ImportacaoNFe.equals("S") && (rsDocto.getString("DOCIMPORT") != null))) {
					sIdDest = "3";
				} else {
					sIdDest = "2";
				}
			}
			
			ide.setIdDest(sIdDest);
			
			// A null CONSUMFINAL counts as "N"; model 65 always marks final consumer, so sIndFinal
			// is "1" for every NFC-e.
			String sConsumFinal = rsDocto.getString("CONSUMFINAL")!=null ? rsDocto.getString("CONSUMFINAL") : "N";			
			if (sConsumFinal.equals("S") || CodDocFisc.equals("65")) {
				sIndFinal = "1";				
			} else {
				sIndFinal = "0";	
			}
		
			ide.setIndFinal(sIndFinal);
			
			// A null TIPOATENDIMENTO defaults indPres to "9".
			ide.setIndPres(rsDocto.getString("TIPOATENDIMENTO")!=null ? rsDocto.getString("TIPOATENDIMENTO") : "9");			
		} catch (Exception e) {
			// Dialogs appear only when NivelMensagens is above 0; NFC-e uses a timed message, NF-e
			// a modal error. The stack trace is always printed.
			if (NivelMensagens > 0) {
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro - Geração da Identificação da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor, "Erro - Geração da Identificação da " + EspNF + "!\n" + e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
		}
		
		return ide;
	}

	/**
	 * <p>
	 * <b>TAG: Dados do Emitente </b>
	 * </p>
	 */
	private TNFe.InfNFe.Emit dadosDoEmitente() {

		// Like the ide block, this is returned even after an error, possibly incomplete.
		TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();

		try {

			emit.setCNPJ(rsInfoEmp.getString("CNPJFILIAL").trim()); // ID no XML

			String xNome = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("RAZFILIAL").trim()));
			emit.setXNome(xNome); // ID no XML

			String xFant = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("NOMEFILIAL").trim()));
			emit.setXFant(xFant);

			TEnderEmi enderEmit = new TEnderEmi();

			String xLgr = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("ENDFILIAL").trim()));
			enderEmit.setXLgr(xLgr); // ID no XML
			enderEmit.setNro(rsInfoEmp.getString("NUMFILIAL").trim()); // ID no XML
			enderEmit.setXBairro(FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("BAIRFILIAL").trim()))); // ID no XML
			enderEmit.setCMun(rsInfoEmp.getString("CODUF").trim() + rsInfoEmp.getString("CODMUNIC").trim()); // ID no XML
			enderEmit.setXMun(FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("CIDFILIAL").trim()))); // ID no XML
			// UF is read by column position 16, so the query column order of rsInfoEmp must keep
			// that column there; valueOf throws for a value outside TUfEmi.
			enderEmit.setUF(TUfEmi.valueOf(rsInfoEmp.getString(16).trim())); // ID no XML
			enderEmit.setCEP((rsInfoEmp.getString("CEPFILIAL").trim())); // ID no XML
			enderEmit.setCPais(rsInfoEmp.getString("CODBACENPAIS").trim()); // ID no XML
			enderEmit.setXPais(rsInfoEmp.getString("NOMEPAIS").trim()); // ID no XML
			enderEmit.setFone(Funcoes.tirarCaracEsp(rsInfoEmp.getString("FONEFILIAL").trim()));

			emit.setEnderEmit(enderEmit); // ID no XML

			// Keeps digits only, so "123.456.789" becomes "123456789".
			emit.setIE(rsInfoEmp.getString("INSCFILIAL").trim().replaceAll("[^0-9]", "")); // ID no XML

			// IM is omitted unless campoValido accepts INSCMUNFILIAL.
			if (FuncoesNFe400.campoValido(rsInfoEmp.getString("INSCMUNFILIAL"))) {
				emit.setIM(Funcoes.limpaString(rsInfoEmp.getString("INSCMUNFILIAL").trim()));
			}

			emit.setCRT(rsInfoEmp.getString("CRTFILIAL").trim()); // ID no XML
			
		} catch (Exception e) {
			if (NivelMensagens > 0) {
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro - Geração Identificação do Emitente da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor, "Erro - Geração Identificação do Emitente da " + EspNF + "!\n" + e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
		}
		return emit;
	}
	

}
