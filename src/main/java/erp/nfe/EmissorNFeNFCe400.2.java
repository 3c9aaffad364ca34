package erp.nfe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesClientes;
import erp.funcoes.FuncoesDiagnosticoFiscal;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

public class EmissorNFeNFCe400 {

	private static int iCodEmp = 0;
	private static int NivelMensagens = 0;
	private static boolean bChaveGerada;
	private static boolean bGerada;
	private static boolean bAssinada;
	private static boolean bValidada;
	private static boolean bAutPrim;
	private static boolean bAutorizada;
	private static boolean bNaoAutorizada;
	private static boolean bDANFEEmit;
	private static boolean bEnviada;
	private static boolean bProcessada;
	private static boolean bEmProcessamento;
	private static boolean bGeradaNFeProc;
	private static boolean bEmailEnviado;
	private static boolean bPag;
	private static boolean bEmitFat;
	public static Connection con = null;
	private static ResultSet rsInfoEmp=null;
	private static ResultSet rsDocto=null;
	private static ResultSet rsRec=null;
	private static ResultSet rsInfoAdic=null;
	private static ResultSet rsFrete=null;
	private static ResultSet rsMeiosPag=null;
	private static ResultSet rsDoctoVendaRef=null;
	private static ResultSet rsDoctoCompraRef=null;
	private static boolean bFrete=false;
	private static boolean bRec=false;
	private static String chaveNFe = "";
	private static String tpNF = "";
	private static String usarfretenfe = "";
	private static String TipoMov = "";
	private static String CodDocFisc = "";
	private static String EspNF = "";
	private static Component emissor=null;
	private static int iCodCompra=0;
	private static int iCodVenda=0;

	/**
	 * A false argument, no internet connection or offline NFC-e mode ("S") all return false
	 * without querying. The chain of states is reset before the query so that only a fresh
	 * authorization makes this return true.
	 */
	public boolean verificaAutorizacao(boolean bverificaAutorizacao) {
		boolean bRetorno=false;
		if (bverificaAutorizacao) {
			if (Aplicativo.conexaointernet) {
				if (!Aplicativo.OfflineNFCe.equals("S")) {
					try {
						chaveNFe = "";
						geraNomesArquivos();
						bAutPrim=false; bAutorizada=false;
						// rsDocto must already be positioned on a row, for example by
						// setRsdaVenda.
						bProcessada=consultarSitNFe(rsDocto.getInt("CODDOCTO"));
						if (bAutorizada) {
							bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
						}
						bRetorno=bAutorizada;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}     
			}
		} 
		return bRetorno;		
	}
	
	public boolean processaNFCeOffLine() {
		boolean bRetorno=false;
		try {
			// The status "O" is written before and after DANFE emission, so the record ends up as
			// "O" even if generation changes the status in between.
			FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "O", tpNF);
			if (bGerada) {
				bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
			}
			if (bGeradaNFeProc) {
				bDANFEEmit=emitirDANFeExt(); // Emissão gráfica da NFe no formato DANFE 
			}
			FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "O", tpNF); 
			bRetorno=bGeradaNFeProc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	private static String sVlrRecebido = "";
	private static String sVlrTroco = "";
	
	/**
	 * The vector must hold, in order, tpNF, the freight preference string, and two Booleans for
	 * freight and receivables. A missing element or a wrong type ends in the catch block and
	 * returns false.
	 */
	public boolean setParametros(Vector <Object> vParamNFe) {
		boolean bRetorno=false;
		try {
			tpNF=vParamNFe.elementAt(0).toString(); // tpNF = 0=Compra/1=Venda
			usarfretenfe=vParamNFe.elementAt(1).toString();
			bFrete=(Boolean) vParamNFe.elementAt(2);
			bRec=(Boolean) vParamNFe.elementAt(3);
			setParametrosAplic();
			bRetorno=true;			
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	public boolean setParametrosOrc() {
		boolean bRetorno=false;
		try {
			tpNF="1"; // tpNF = 0=Compra/1=Venda
			getPreferenciasNFe();
			setParametrosAplic();
			bRetorno=true;			
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	/**
	 * Resets every step flag so that a new purchase emission does not inherit state from the
	 * previous document. All state is static and shared by every instance.
	 */
	public boolean setParametrosNFeCompra() {
		boolean bRetorno=false;
		try {
			tpNF="0"; // tpNF = 0=Compra/1=Venda
			chaveNFe="";
			bChaveGerada = false;
			bGerada = false;
			bAssinada = false;
			bValidada = false;
			bAutPrim = false;
			bAutorizada = false;
			bNaoAutorizada = false;
			bDANFEEmit = false;
			bEnviada = false;
			bProcessada = false;
			bEmProcessamento = false;
			bGeradaNFeProc = false;
			bEmailEnviado = false;
			bFrete = false;
			bRec = false;
			bPag = false;
			bEmitFat = false;
			setParametrosAplic();
			bRetorno=true;
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	/**
	 * This reset leaves bPag unchanged, unlike setParametrosNFeCompra.
	 */
	public boolean setParametrosNFCe() {
		boolean bRetorno=false;
		try {
			tpNF="1"; // tpNF = 0=Compra/1=Venda
			chaveNFe="";
			bChaveGerada = false;
			bGerada = false;
			bAssinada = false;
			bValidada = false;
			bAutPrim = false;
			bAutorizada = false;
			bNaoAutorizada = false;
			bDANFEEmit = false;
			bEnviada = false;
			bProcessada = false;
			bEmProcessamento = false;
			bGeradaNFeProc = false;
			bEmailEnviado = false;
			bFrete = false;
			bRec = false;
			bEmitFat = false;
			getPreferenciasNFe();
			setParametrosAplic();
			bRetorno=true;
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	private static int iCodFilial=0;
	/**
	 * Writes through this into static fields, so the connection, company and branch apply to every
	 * instance.
	 */
	public void setParametrosAplic() {
		try {
			con = Aplicativo.con;
			this.iCodEmp = Aplicativo.iCodEmp;
			this.iCodFilial = Aplicativo.iCodFilial;
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
	}
	
	public void setNivelMensagens(int nivel) {
		this.NivelMensagens = nivel;
	}
	
	
	/**
	 * The array must have at least two elements, the received amount and the change, in that
	 * order.
	 */
	public void setValores(String [] sValores) {
		sVlrRecebido = sValores[0];
		sVlrTroco = sValores[1];		
	}
	
	public void setCodCompra(int iCod) {
		this.iCodCompra = iCod;
	}
	
	public int getCodCompra() {
		return iCodCompra;
	}
	
	public void setCodVenda(int iCod) {
		this.iCodVenda = iCod;
	}
	
	public int getCodVenda() {
		return iCodVenda;
	}
	
	public void setCodDocFisc(String sCodDocFisc) {
		CodDocFisc = sCodDocFisc;
	}
	
	public void setCon(Connection cn) {
		this.con = cn;
	}
	
	public void setTpNF(String sTpNF) {
		this.tpNF = sTpNF;
	}
	
	@SuppressWarnings("unused")
	public boolean setRsdaVenda(int iCodVenda) {
		boolean bRetorno=false;
		try {
			boolean bErroInfCli=false, bErroInfFil=false, bErroInfPais=false;
			StringBuffer sCamposErroCli = new StringBuffer(), sCamposErroFil = new StringBuffer(), sCamposErroPais = new StringBuffer();
        	rsInfoEmp = Funcoes.getRsInfoEmp();
			rsDocto = FuncoesVendas.getRsVendaNF(iCodVenda);
			rsInfoAdic = FuncoesVendas.getRsInfoAdic(iCodVenda);
			rsFrete = FuncoesVendas.getRsFrete(iCodVenda);
			rsRec = FuncoesVendas.getRsRec(iCodVenda);
			rsMeiosPag = FuncoesVendas.getRsMeiosPag(iCodVenda);
			rsDoctoVendaRef = FuncoesVendas.getRsVendaRef(iCodVenda);
			rsDoctoCompraRef = FuncoesVendas.getRsCompraRef(iCodVenda);
			setCodVenda(iCodVenda); // Setando o Cod.Venda para o EmissorNFe
			// Each result set is advanced once so that its first row can be read. The booleans
			// record whether a row exists, and bRec and bFrete are overwritten here, replacing the
			// values passed to setParametros.
			boolean bInfoEmp=rsInfoEmp.next();
			bRec=rsRec.next();
			rsInfoAdic.next();
			bFrete=rsFrete.next();
			boolean bVenda=rsDocto.next();
			if (!bInfoEmp) {
				mensagem(null,"Não houve resultado da pesquisa da Empresa(rsInfoEmp)!\n"+"Contacte a assistencia!","I",false);
			}
			if (!bVenda) {
				mensagem(null,"Não houve resultado da pesquisa da Venda(rsDocto)!\n"+"Contacte a assistencia!","I",false);
			}
			// When the preferences request freight on the NF-e and the first query found none, a
			// second query is tried.
			if (usarfretenfe.equals("S") && !bFrete) {
				rsFrete = FuncoesVendas.getRsFrete1(iCodVenda);
				bFrete=rsFrete.next();
				if (!bFrete && !CodDocFisc.equals("65")) {
				}				
			}

			// These checks read rsInfoEmp even when bInfoEmp is false. In that case the reads
			// throw, and the catch block reports the error.
			if (!(rsInfoEmp.getString("CNPJFILIAL")!=null && !rsInfoEmp.getString("CNPJFILIAL").trim().equals(""))) {
				sCamposErroFil.append("CNPJ,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("NOMEFILIAL")!=null && !rsInfoEmp.getString("NOMEFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Nome Fantasia,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("INSCFILIAL")!=null && !rsInfoEmp.getString("INSCFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Insc.Estadual,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("ENDFILIAL")!=null && !rsInfoEmp.getString("ENDFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Endereço,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("NUMFILIAL")!=null)) {
				sCamposErroFil.append("Número,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("BAIRFILIAL")!=null && !rsInfoEmp.getString("BAIRFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Bairro,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("CODMUNIC")!=null && !rsInfoEmp.getString("CODMUNIC").trim().equals(""))) {
				sCamposErroFil.append("Cód.Município,"); bErroInfFil = true;
			}
			// The UF column is read by position, so the column order of getRsInfoEmp must stay
			// stable.
			if (!(rsInfoEmp.getString(15)!=null)) {
				sCamposErroFil.append("UF,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("CEPFILIAL")!=null && !rsInfoEmp.getString("CEPFILIAL").trim().equals(""))) {
				sCamposErroFil.append("CEP,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("FONEFILIAL")!=null && !rsInfoEmp.getString("FONEFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Telefone,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("CRTFILIAL")!=null)) {
				sCamposErroFil.append("CRT-Código de Regime Tributário"); bErroInfFil = true;
			}
			// Missing company data only produces a message and an occurrence here. bRetorno stays
			// false because every path that sets it to true requires bErroInfFil to be false.
			if (bErroInfFil) {
				mensagem(null,"Atenção: Faltando informações importantes da Empresa/Filial!\nObs: Preencher os campos: \n"+sCamposErroFil.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!","I",false);
				Aplicativo.setOcorr("Atenção: Faltando informações importantes da Empresa/Filial!\nObs: Preencher os campos: \n"+sCamposErroFil.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!");
			}
			if (!(rsInfoEmp.getString("CODBACENPAIS")!=null)) {
				sCamposErroPais.append("Código BACEN(Brasil=1058)"); bErroInfPais = true;
			}
			if (bErroInfPais) {
				mensagem(null,"Atenção: Faltando informações importantes do País!\nObs: Preencher os campos: \n"+sCamposErroPais.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!","I",false);
				Aplicativo.setOcorr("Atenção: Faltando informações importantes do País!\nObs: Preencher os campos: \n"+sCamposErroPais.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!");
			}
			// Recipient data is validated for model 55, and for model 65 only when the recipient
			// code is above 1 and TIPOATENDIMENTO is "4". Any other NFC-e skips the client checks
			// and needs only company and country data.
			if (CodDocFisc.equals("55") || (rsDocto.getInt("CODDEST") > 1 && CodDocFisc.equals("65") && rsDocto.getString("TIPOATENDIMENTO").equals("4"))) {
				if (rsDocto.getString("PESSOADEST").trim().equals("F")) {
					// The all-zero CPF is rejected explicitly in addition to the digit check.
					if ((rsDocto.getString("CPFDEST") != null && rsDocto.getString("CPFDEST").equals("00000000000")) || !Funcoes.ValidaCPF(rsDocto.getString("CPFDEST"))) {
						sCamposErroCli.append("CPF,"); bErroInfCli = true;
					}
					// This changes the client record as a side effect. It still flags an error, so
					// this emission attempt is aborted and must be repeated.
					if (!FuncoesClientes.getConsFinal(con, rsDocto.getInt("CODDEST")) && rsDocto.getInt("CODDEST") > 1) {
						FuncoesClientes.setConsFinal(con, rsDocto.getInt("CODDEST"));
						sCamposErroCli.append("O Cliente não estava configurado como Consumidor final, mas já corrigimos, só pedir a emissão novamente,"); bErroInfCli = true;
					}
					
				} else {
					if (!Funcoes.ValidaCNPJ(rsDocto.getString("CNPJDEST"))) {
						sCamposErroCli.append("CNPJ,"); bErroInfCli = true;
					}
					if (!(rsDocto.getString("INSCDEST")!=null && !rsDocto.getString("INSCDEST").equals(""))) {
						sCamposErroCli.append("Insc.Estadual,"); bErroInfCli = true;
					}	
				}
				if (!(rsDocto.getString("ENDDEST")!=null)) {
					sCamposErroCli.append("Endereço,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("BAIRDEST")!=null && !rsDocto.getString("BAIRDEST").equals(""))) {
					sCamposErroCli.append("Bairro,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("CODMUNIC")!=null && !rsDocto.getString("CODMUNIC").equals(""))) {
					sCamposErroCli.append("Cód.Município,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("UFDEST")!=null)) {
					sCamposErroCli.append("UF,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("CEPDEST")!=null)) {
					sCamposErroCli.append("CEP,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("CODPAIS")!=null)) {
					sCamposErroCli.append("Cód.País,"); bErroInfCli = true;
				}
				// A model 65 sale with a net value above 500, for a client code above 1, needs a
				// CPF/CNPJ in CPFNFCE.
				if (CodDocFisc.equals("65") && rsDocto.getDouble("VLRLIQVENDA") > 500 && rsDocto.getInt("CODCLI") > 1 && (rsDocto.getString("CPFNFCE")==null || rsDocto.getString("CPFNFCE").trim().equals(""))) {
					sCamposErroCli.append("CPF/CPNJ não informado!!!"); bErroInfCli = true;
				}
				if (bErroInfCli) {
					mensagem(null,"Atenção: Inválidas ou Faltando informações importantes do Cliente!\nObs: Preencher os campos: \n"+sCamposErroCli.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!","I",false);
				}
				if (!(bErroInfCli || bErroInfFil || bErroInfPais)) {
					// Only models 55 and 65 go through item validation, and an "AJ" movement type
					// skips it even for those models. Because && binds tighter than ||, this reads
					// as (not 55 and not 65) or AJ.
					if (!CodDocFisc.equals("55") && !CodDocFisc.equals("65") || TipoMov.trim().equals("AJ")) {
						bRetorno = true;
					} else {
						// Validação de NCM/CEST antes de gerar o XML
						boolean bItensValidos = validarItens(iCodVenda);
						// validarItens consumed and replaced rsDocto, so it is rewound and
						// advanced again. Without this the emission code would read past the last
						// row.
						rsDocto.beforeFirst();
						bVenda = rsDocto.next();
						if (bItensValidos) {
							bRetorno = true;
						} else {
							bRetorno = false;
							Aplicativo.setOcorr("Geração da nota abortada por inconsistência no NCM/CEST dos produtos.");
						}
					}
				}
			} else {
				if (!(bErroInfFil || bErroInfPais)) {
					bRetorno = true;
				}
			}
		} catch (Exception e) {
			mensagem(emissor,"Erro - setando RS da Venda!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}

	/**
	 * Valida NCM e CEST de cada item da venda antes da geração do XML.
	 * Se houver inconsistência, abre a tela de atualização para o analista corrigir.
	 * @return true se todos os itens estão válidos ou se a verificação foi ignorada, false se houve problema e não conseguiu corrigir.
	 */
	private boolean validarItens(int iCodVenda) throws Exception {
		boolean bTodosValidos = true;
		boolean bReinicia = true;
		
		while (bReinicia) {
			bReinicia = false;
			bTodosValidos = true;
			
			// rsDocto is replaced here and is the same shared static cursor that setRsdaVenda and
			// the emission steps read. The caller must reposition it afterwards, which is why it
			// calls beforeFirst and next after this method returns.
			rsDocto = FuncoesVendas.getRsVendaNF(iCodVenda);
			while (rsDocto.next()) {
				int iCodItDocto = rsDocto.getInt("CODITDOCTO");
				int iCodProd = rsDocto.getInt("CODPROD");
				String sDescProd = rsDocto.getString("DESCPROD") != null ? rsDocto.getString("DESCPROD").trim() : "Produto " + iCodProd;
				String sCodFisc = rsDocto.getString("CODFISC") != null ? rsDocto.getString("CODFISC").trim() : "";
				String sCodRegra = rsDocto.getString("CODREGRA") != null ? rsDocto.getString("CODREGRA").trim() : "";
				String sCest = rsDocto.getString("CEST") != null ? rsDocto.getString("CEST").trim() : "";
				String sCst = rsDocto.getString("CODTRATTRIB") != null ? rsDocto.getString("CODTRATTRIB").trim() : "";
				String sCsosn = rsDocto.getString("CSOSNITVENDA") != null ? rsDocto.getString("CSOSNITVENDA").trim() : "";
				
				String sMotivo = FuncoesDiagnosticoFiscal.validarNcmCestItem(sCodFisc, sCest, sCst, sCsosn);
				
				if (sMotivo != null) {
					// Once set, this stays false for the rest of the pass even if the user closes
					// the dialog without updating. In that case the remaining items are still
					// checked and the method returns false at the end.
					bTodosValidos = false;
					mensagem(emissor, "Inconsistencia no item "+Funcoes.strZero(""+iCodItDocto, 3)+":\n"+sDescProd+"\nMotivo: "+sMotivo,"I", false);
					
					Funcoes.pesquisarNCM(sDescProd);
					
					DLAtualizaNCMCEST tela = new DLAtualizaNCMCEST(emissor, con, iCodVenda, iCodProd, sDescProd, sCodFisc, sCest, sCodRegra);
					tela.setVisible(true);
					
					// Choosing to ignore the check in the dialog returns true right away. The
					// remaining items are not validated, and rsDocto is left on the current row
					// instead of being rewound.
					if (tela.isIgnorarVerificacao()) {
						return true;
					}
					
					if (tela.isAtualizou()) {
						bReinicia = true;
						break;
					}
				}
			}
		}
		
		// Leaves the cursor before the first row, so callers must call next() before reading any
		// column.
		rsDocto.beforeFirst();
		return bTodosValidos;
	}
}
