package erp.nfe;

import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEnvEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEvento;
import br.inf.portalfiscal.nfe.schema_4.procNFe.TNfeProc;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.io.File;
import java.sql.Connection;

public class EmissorNFeNFCe400 {
	
	/**
	 * This builds and saves the envEvento XML for cancellation (110111) or a recipient
	 * manifestation (2102xx). It returns the saved file path, or null on any failure. It works
	 * through static fields shared with the other generators, so two events must not be built at
	 * once.
	 */
	public String gerarXmlEnvEvento(int iCodDocto, String sCodEvento, String sTexto, String sChaveNFe, String tpNF, String sCodDocFisc, boolean bBuscaData) {
		
		String sRetorno = null;
		String arqNFeProc = "";
		String arqEnvEvento = "";
		
		try {
			// sMesAno selects the month folder. With bBuscaData it uses the note's emission month
			// instead of the current one, so the event is stored next to its note.
			String sMesAno = Funcoes.dataMMAAAA(new java.util.Date());
			if (bBuscaData) {
				if (tpNF.equals("0")) {
					sMesAno = Funcoes.dataMMAAAA(FuncoesCompras.getDtEmitCompra(con, iCodDocto));
				} else {
					sMesAno = Funcoes.dataMMAAAA(FuncoesVendas.getDtEmitVenda(con, iCodDocto));
				}
			}
			
			if (NivelMensagens>0) Funcoes.mensagemTemp("Gerando XML EnvEvento da "+EspNF+" - Aguarde...", "Emissor "+EspNF, 3);
						
			codEvento = sCodEvento;
			// Manifestation events (2102xx) refer to a note received from a third party. The key
			// comes from the caller and the CNPJ from the branch, and there is no NFeProc lookup
			// and no protocol.
			if (codEvento.equals("210200") || codEvento.equals("210210") || codEvento.equals("210220") || codEvento.equals("210240")) {
				emitCUF = "91"; // Código para eventos de manifestação
				emitCNPJ = Funcoes.getCNPJFilialSemForm(con);
				chaveNFe = sChaveNFe;
				nProt = "";

				if (sCodDocFisc.equals("65")) {
					arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEventoNFCe, sMesAno, "EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				} else {
					arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEvento, sMesAno, "EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				}
			} else {
				if (tpNF.equals("0")) {
					chaveNFe = FuncoesCompras.getChaveCompra(con, iCodDocto);
				} else {
					chaveNFe = FuncoesVendas.getChaveVenda(con, iCodDocto);
				}
				
				if (sCodDocFisc.equals("65")) {
					arqNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + sMesAno + "/" + chaveNFe + "-nfce.xml";
					arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEventoNFCe, sMesAno, "EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				} else {
					arqNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
					arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEvento, sMesAno, "EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				}
				
				File fArq1 = new File(arqNFeProc);

				// Se o arquivo NFeProc não existe no computador, Buscar no Repositório de XML
				if (!fArq1.exists()) {
					// This checks arquivoXmlNFeRepos and writes to arquivoXmlNFeProc, which are
					// static fields set elsewhere, not the arqNFeProc path built above. fArq1 is
					// still tested afterwards, so the copy only counts if both paths happen to
					// point at the same file.
					File fArq2 = new File(arquivoXmlNFeRepos);
					if (fArq2.exists()) {
						Funcoes.mensagemTemp("Buscando NF-e de distribuição no Repositório - Aguarde...", "Emissor "+EspNF, 3);
						String sXmlNFeProc = FuncoesNFe400.arqXmlToString(arquivoXmlNFeRepos);
						Funcoes.gravaArq(arquivoXmlNFeProc, sXmlNFeProc);
						
						// Gravando copias do Xml
						gravaCopiasArquivos(arquivoXmlNFeProc, sXmlNFeProc);		
					}
				}
				
				// exists() queries the disk again, so a file written by the repository copy above
				// is seen here.
				if (!fArq1.exists()) {
					// Não encontrou o XML da NF local nem no repositório. Então pegar os
					// dados direto do cadastro, se possível (os seguintes campos: chave, protocolo, emitCNPJ, emitCUF).
					if (!dadosEventoDoCadastro(iCodDocto, tpNF, true, arqNFeProc)) {
						return(null);
					}
				} else {
					// Encontrado XML da Nota. Ler conteúdo do NFeProc utilizando o JaxB
					TNfeProc nfeProc = FuncoesNFe400.xmlToTNfeProc400(arqNFeProc);
					// getProtNFe() is read before the null check, so an NFeProc without protNFe
					// throws and lands in the catch, which returns null.
					String chaveNFeProc = nfeProc.getProtNFe().getInfProt().getChNFe(); 
					
					// Atualiza Variáveis Globais com dados do NFeProc
					// ====================================================================================
					if (chaveNFeProc == null) {
						Funcoes.mensagemErro(emissor, "Chave de acesso inexistente no arquivo NfeProc!\n" + "Arquivo XML: " + arqNFeProc);
						return(null);						
					}
					// A key mismatch stops the cancellation before any event is written, so an
					// event is never signed against another note.
					if (!chaveNFe.equals(chaveNFeProc)) {
						Funcoes.mensagemErro(emissor, "Chave de acesso da Venda diverge da chave de acesso no arquivo NfeProc!\n" + "Chave da Venda: " + chaveNFe +"\nChave no arquivo NFeProc: "+nfeProc.getProtNFe().getInfProt().getChNFe());
						return(null); // Erro - Chave de acesso diverge da chave no arquivo NFeProc
					}
					
					emitCUF = nfeProc.getNFe().getInfNFe().getIde().getCUF();
					emitCNPJ = nfeProc.getNFe().getInfNFe().getEmit().getCNPJ();
					nProt = nfeProc.getProtNFe().getInfProt().getNProt();
				}
			}
			
			xJust = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(sTexto.trim()));
			
			// Atualizada descrição do Evento
			if (codEvento.equals("110111")) {
				DescEvento = "Cancelamento";
			} else if (codEvento.equals("210200")) {
				DescEvento = "Confirmacao da Operacao";
			} else if (codEvento.equals("210210")) {
				DescEvento = "Ciencia da Operacao";
			} else if (codEvento.equals("210220")) {
				DescEvento = "Desconhecimento da Operacao";
			} else if (codEvento.equals("210240")) {
				DescEvento = "Operacao nao Realizada";
			}
			
			// This overrides any cUF read from the NFeProc or the key, so every 2102xx event goes
			// to the national body code 91 even on the path that read the authorized note.
			if (codEvento.startsWith("2102")) emitCUF = "91"; // Eventos 210200, 210210, 210220 e 210240 - cUF para 91;
			
			String sVersaoEvento = "1.00";
			// ================================================================================================
			
			// Preenche o objeto Evento
			TEvento evento = new TEvento();
			evento.setVersao(sVersaoEvento);
			// informacoesRegistroEvento reads codEvento, chaveNFe, emitCUF, emitCNPJ and
			// DescEvento from the statics, so all of them must be assigned before this call.
			evento.setInfEvento(informacoesRegistroEvento());
			
			// Preenche o objeto Envio do Evento
			TEnvEvento envEvento = new TEnvEvento();
			envEvento.setVersao(sVersaoEvento);
			envEvento.setIdLote("1");
			envEvento.getEvento().add(evento);
			
			// Converte objeto Envio do evento em string
			String xmlEvento = FuncoesNFe400.TEnvEventoToString400(envEvento);

			// No cancelamento, nProt e xJust são inseridos manualmente dentro de detEvento
			if (codEvento.equals("110111")) {
				// The cancellation event is serialized without nProt and xJust, so the closing
				// tags are cut off here, the two fields are appended inside detEvento, and the
				// same closing tags are put back. This only works if the serializer emits exactly
				// this closing sequence with no whitespace; otherwise nothing is removed and the
				// fields land after the root element.
				xmlEvento = xmlEvento.replace("</detEvento></infEvento></evento></envEvento>","");

				StringBuilder xml = new StringBuilder();
				xml.append(xmlEvento);
				if (FuncoesNFe400.campoValido(nProt)) {
					xml.append("<nProt>" + nProt + "</nProt>");
				}
				if (FuncoesNFe400.campoValido(xJust)) {
					xml.append("<xJust>" + xJust + "</xJust>");
				}
				xml.append("</detEvento></infEvento></evento></envEvento>");
				
				if (Funcoes.gravaArq(arqEnvEvento, xml.toString())) {
					if (NivelMensagens > 1) {
						Funcoes.mensagemTemp("XML envEvento gerado com sucesso!", "Emissor " + EspNF, 4);
					}

					// Gravando copias do Xml
					gravaCopiasArquivos(arqEnvEvento, xml.toString());
					sRetorno = arqEnvEvento;
				} else {
					Funcoes.mensagemErro(emissor, "Xml processado, porem não foi possível grava-lo na pasta!");
				}
				
			} else {
				if (Funcoes.gravaArq(arqEnvEvento, xmlEvento)) {
					if (NivelMensagens > 1) {
						Funcoes.mensagemTemp("XML envEvento gerado com sucesso!", "Emissor " + EspNF, 4);
					}

					// Gravando copias do Xml
					gravaCopiasArquivos(arqEnvEvento, xmlEvento);
					sRetorno = arqEnvEvento;
				} else {
					Funcoes.mensagemErro(emissor, "Xml processado, porem não foi possível grava-lo na pasta!");
				}
			}
			// ================================================================================================
		} catch (Exception e) {
			mensagem(emissor, "Erro - Gerando XML envEvento:\n" + e.toString(), "E", true, e);
			e.printStackTrace();
		}
		
		return(sRetorno);
	}

	private static int NivelMensagens = 0;
	private static boolean bEmitirDANFe = true;
	private static boolean bVisualizarDANFe = false;
	private static boolean bImprimeDANFeAposAutoriz = true;
	public static  Connection con = null;
	private static String chaveNFe = "";
	private static String EspNF = "";
	public static  String codEvento = "";
	public static  String emitCUF = "";
	public static  String emitCNPJ = "";
	public static  String DescEvento = "";
	public static  String nProt = "";
	public static  String xJust = "";
	public static  String arquivoXmlEnvNFe = "";
	public static  String arquivoXmlEnvNFeAssin = "";
	public static  String arquivoXmlRetEnvNFe = "";
	public static  String arquivoXmlConsSitNFe = "";
	public static  String arquivoXmlConsResEnvNFe = "";
	public static  String arquivoXmlConsNFe = "";
	public static  String arquivoXmlNFeProc = "";
	public static  String arquivoXmlNFeRepos = "";
	public static  String arquivoXmlNFeProcNuvem = "";
	public static  String arquivoErrosGerac = "";
	public static  String arquivoErrosValid = "";
	public static  String nomeArqXmlNFeProc = "";
	public static  String nomeArqDANFe = "";
	public static  String driveServidor;
	public static  String driveServidor1;
	private static Component emissor = null;
	
	public void setEmitirDANFe(boolean opcao) {
		bEmitirDANFe = opcao;
	}

	public void setVisualizarDANFe(boolean opcao) {
		bVisualizarDANFe = opcao;
	}

	public void setImprimeDANFeAposAutoriz(boolean opcao) {
		bImprimeDANFeAposAutoriz = opcao;
	}

	public static String getArquivoXmlEnvNFe() {
		return arquivoXmlEnvNFe;
	}

	public static String getArquivoXmlEnvNFeAssin() {
		return arquivoXmlEnvNFeAssin;
	}

	public static String getArquivoXmlRetEnvNFe() {
		return arquivoXmlRetEnvNFe;
	}

	public static String getArquivoXmlConsSitNFe() {
		return arquivoXmlConsSitNFe;
	}

	public static String getArquivoXmlConsResEnvNFe() {
		return arquivoXmlConsResEnvNFe;
	}

	public static String getArquivoXmlConsNFe() {
		return arquivoXmlConsNFe;
	}

	public static String getArquivoXmlNFeProc() {
		return arquivoXmlNFeProc;
	}

	public static String getArquivoXmlNFeRepos() {
		return arquivoXmlNFeRepos;
	}

	public static String getArquivoXmlNFeProcNuvem() {
		return arquivoXmlNFeProcNuvem;
	}

	public static String getArquivoErrosGerac() {
		return arquivoErrosGerac;
	}

	public static String getArquivoErrosValid() {
		return arquivoErrosValid;
	}

	public static String getNomeArqXmlNFeProc() {
		return nomeArqXmlNFeProc;
	}

	public static String getNomeArqDANFe() {
		return nomeArqDANFe;
	}

	public static String getDriveServidor() {
		return driveServidor;
	}

	public static String getDriveServidor1() {
		return driveServidor1;
	}

	/**
	 * Exceptions are reported and swallowed here, so a partly filled InfEvento can still be
	 * returned to the caller.
	 */
	private TEvento.InfEvento informacoesRegistroEvento() {
		TEvento.InfEvento infEvento = new TEvento.InfEvento();
		try {
			// The Id is "ID" followed by the event type, the 44-digit key and the sequence. Here
			// the sequence is fixed at "01", matching nSeqEvento "1", so only a first event of
			// each type can be built this way.
			infEvento.setId("ID" + codEvento + chaveNFe + "01");
			infEvento.setCOrgao(emitCUF);
			infEvento.setTpAmb(Aplicativo.AmbienteNFe);
			boolean CNPJ = true;
			if (CNPJ) {
				infEvento.setCNPJ(emitCNPJ);
			} else {
				infEvento.setCPF("00000000000");
			}
			infEvento.setChNFe(chaveNFe);
			infEvento.setDhEvento(FuncoesNFe400.formatarDataEvento());
			infEvento.setTpEvento(codEvento);
			infEvento.setNSeqEvento("1");
			infEvento.setVerEvento("1.00"); // versão do leiaute específico
			infEvento.setDetEvento(dadosEvento());
		} catch (Exception e) {
			mensagem(emissor, "Erro - Gerando informações Registro Evento!\n"+e.toString(), "E", true, e);
			e.printStackTrace();
		}
		
		return infEvento;
	}

	private TEvento.InfEvento.DetEvento dadosEvento() {
		TEvento.InfEvento.DetEvento detEvento = new TEvento.InfEvento.DetEvento();
		detEvento.setVersao("1.00");
		detEvento.setDescEvento(DescEvento);
		return detEvento;
	}

	/**
	 * This is the fallback when no NFeProc XML is available. It fills emitCUF, emitCNPJ and nProt
	 * from the stored key and protocol, and returns false after showing the error.
	 */
	private boolean dadosEventoDoCadastro(int iCodDocto, String tpNF, boolean bExigeProtocolo, String arqNFeProc) {
		String sChave = chaveNFe == null ? "" : chaveNFe.trim();

		// The substrings below are only valid when the key has exactly 44 digits. Any other key,
		// including null or empty, fails here and no global is changed.
		if (sChave.matches("\\d{44}")) {
			String sProt = "0".equals(tpNF) ? FuncoesCompras.getNumProtNFe(con, iCodDocto)
					: FuncoesVendas.getNumProtNFe(con, iCodDocto);
			sProt = sProt == null ? "" : sProt.trim();
			// Cancellation requires the authorization protocol, but CCe calls this with
			// bExigeProtocolo false and accepts an empty nProt.
			if (bExigeProtocolo && sProt.length() == 0) {
				mensagem(emissor, "Erro - Arquivo XML: " + arqNFeProc + " não encontrado neste terminal e a nota não tem o protocolo de autorização gravado!"
						+ "\nConsulte a nota na SEFAZ para atualizar o protocolo ou use o terminal que a emitiu.","E", false);
				return false; // Arquivo XMl NFeProc não encontrado e nota sem protocolo gravado
			}

			// Popula as variáveis globais
			emitCUF = sChave.substring(0, 2); // Código de estado do UF IBGE
			// The access key has 44 digits. Its first two are the emitter's UF code and digits 6
			// to 19 are the emitter CNPJ. For example, a key beginning "35" gives emitCUF "35",
			// and substring(6, 20) gives the 14 CNPJ digits.
			emitCNPJ = sChave.substring(6, 20); // CNPJ
			nProt = sProt;
			return true;

		} else {
			mensagem(emissor, "Erro - Arquivo XML: " + arqNFeProc + " não encontrado e a chave de acesso gravada na nota é inválida!"
					+ "\nChave: " + sChave,"E", false);
			return false; // Arquivo XMl NFeProc não encontrado e chave de acesso inválida
		}
	}

	/**
	 * This builds the correction letter (CCe) event. It always uses the NF-e folders, not the
	 * NFC-e ones, and takes the lot id and sequence from the caller.
	 */
	public String gerarXmlEnvCCe(int iCodDocto, String sCodEvento, String sTexto, String sChaveNFe, String tpNF, String sIDLote, String sSeqEvento) {
		String sRetorno = null;
		String arqNFeProc = "";
		String arqNFeRepos = "";
		String arqEnvEvento = "";
		
		try {
			String sMesAno = Funcoes.dataMMAAAA(new java.util.Date());
			if (tpNF.equals("0")) {
				sMesAno = Funcoes.dataMMAAAA(FuncoesCompras.getDtEmitCompra(con, iCodDocto));
			} else {
				sMesAno = Funcoes.dataMMAAAA(FuncoesVendas.getDtEmitVenda(con, iCodDocto));
			}
			
			if (NivelMensagens>0) Funcoes.mensagemTemp("Gerando XML EnvEvento CCe da "+EspNF+" - Aguarde...", "Emissor CCe", 3);
						
			codEvento = sCodEvento;
			if (tpNF.equals("0")) {
				chaveNFe = FuncoesCompras.getChaveCompra(con, iCodDocto);
			} else {
				chaveNFe = FuncoesVendas.getChaveVenda(con, iCodDocto);
			}
			
			arqNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
			arqNFeRepos = Aplicativo.pastaXmlRepos + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
			arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEvento, sMesAno,"EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				
			File fArq1 = new File(arqNFeProc);

			// Se o arquivo xml da NF não existe no computador, e existe no repositório de xml, então buscar...
			if (!fArq1.exists()) {
				Funcoes.mensagemTemp("XML da " + EspNF + " não encontrada!", "Emissor CCe", 3);
				File fArq2 = new File(arqNFeRepos);
				if (fArq2.exists()) {
					Funcoes.mensagemTemp("Buscando NF-e de distribuição no Repositório - Aguarde...", "Emissor CCe", 3);
					String sXmlNFeProc = FuncoesNFe400.arqXmlToString(arqNFeRepos);
					Funcoes.gravaArq(arqNFeProc, sXmlNFeProc);
			}
		}
			
		if (!fArq1.exists()) {
				// Não encontrou o XML da NF local nem no repositório. Então pegar os
				// dados direto do cadastro, se possível (os seguintes campos: chave, protocolo, emitCNPJ, emitCUF).
				if (!dadosEventoDoCadastro(iCodDocto, tpNF, false, arqNFeProc)) {
					return (null);
				}
			} else {
				// Encontrado XML da Nota. Ler conteúdo do NFeProc utilizando o JaxB
				TNfeProc nfeProc = FuncoesNFe400.xmlToTNfeProc400(arqNFeProc);
				// Atualiza Variáveis Globais com dados do NFeProc
				// ====================================================================================
			if (!chaveNFe.equals(nfeProc.getProtNFe().getInfProt().getChNFe())) {
				mensagem(null, "Chave de acesso da Venda diverge da chave de acesso no arquivo NfeProc!\n" + "Chave da Venda: " + chaveNFe +"\nChave no arquivo NFeProc: "+nfeProc.getProtNFe().getInfProt().getChNFe(),"E", false);
				}
			
			emitCUF = nfeProc.getNFe().getInfNFe().getIde().getCUF();
			emitCNPJ = nfeProc.getNFe().getInfNFe().getEmit().getCNPJ();
			nProt = nfeProc.getProtNFe().getInfProt().getNProt();
		}
			
		// sTexto must not be null, because trim() would throw and the catch would return null.
		xJust = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(sTexto.trim()));
			
			// Atualizada descrição do Evento
			if (codEvento.equals("110110")) DescEvento = "Carta de Correcao";

		// Preenche o objeto Evento
			br.com.swconsultoria.nfe.schema.envcce.TEvento evento = new br.com.swconsultoria.nfe.schema.envcce.TEvento();
		evento.setVersao("1.00");
			evento.setInfEvento(informacoesRegistroCCe(sSeqEvento));
		
		// Preenche o objeto Envio do Evento
			br.com.swconsultoria.nfe.schema.envcce.TEnvEvento envEvento = new br.com.swconsultoria.nfe.schema.envcce.TEnvEvento();
		envEvento.setVersao("1.00");
			envEvento.setIdLote(sIDLote);
		envEvento.getEvento().add(evento);
			
			// Converte objeto Envio do evento em string
		String xmlEvento = FuncoesNFe400.TEnvEventoCCeToString(envEvento);

			StringBuilder xml = new StringBuilder();
			xml.append(xmlEvento);
			if (Funcoes.gravaArq(arqEnvEvento, xml.toString())) {
				if (NivelMensagens > 1) {
				Funcoes.mensagemTemp("XML envEvento CCe gerado com sucesso!", "Emissor "+EspNF, 4);
				}
				
				// Gravando copias do Xml
				gravaCopiasArquivos(arqEnvEvento, xml.toString());
				sRetorno = arqEnvEvento;
			} else {
				mensagem(emissor, "Xml processado, porem não foi possível grava-lo na pasta!","E", false);
			}
			
		} catch (Exception e) {
			mensagem(emissor, "Erro - Gerando XML envCCe:\n" + e.toString(), "E", true, e);
			e.printStackTrace();
		}
		
		return (sRetorno);
	}
	
	private br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento informacoesRegistroCCe(String sSeqEvento) {
		br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento infEvento = new br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento();
		try {
			// An empty sequence defaults to "01". strZero pads it to two digits in the Id, while
			// nSeqEvento keeps the value unpadded.
			if (sSeqEvento == null || sSeqEvento.equals("")) sSeqEvento = "01";
			
			String sIDEvento = "ID" + codEvento + chaveNFe + Funcoes.strZero(sSeqEvento, 2);
			
			infEvento.setId(sIDEvento);
			infEvento.setCOrgao(emitCUF);
			infEvento.setTpAmb(Aplicativo.AmbienteNFe);

			boolean CNPJ = true;
			if (CNPJ) {
				infEvento.setCNPJ(emitCNPJ);
			} else {
				infEvento.setCPF("00000000000");
			}
			infEvento.setChNFe(chaveNFe);
			infEvento.setDhEvento(FuncoesNFe400.formatarDataEvento());
			infEvento.setTpEvento(codEvento);
			infEvento.setNSeqEvento(sSeqEvento);
			infEvento.setVerEvento("1.00"); // versão do leiaute específico
			infEvento.setDetEvento(dadosCCe());
			
		} catch (Exception e) {
			mensagem(emissor, "Erro - Gerando informações Registro Evento CCe!\n"+e.toString(), "E", true, e);
			e.printStackTrace();
		}
		
		return infEvento;
	}

}
