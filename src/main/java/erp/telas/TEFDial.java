/*
 * Talks to a card-payment manager in two ways. The first writes request files of "code = value"
 * lines and reads response files. A request builder (sale, confirmation, non-confirmation,
 * cancellation, administrative or activity test) assembles lines with geraLinha, which drops null
 * values, and geraArquivo writes them out. confirmaSolicitacaoTEF then polls the response file
 * until its 001-000 identification matches, after which getInfoCampo and its numeric and
 * multi-line variants pull out fields. The second way drives one shared JCliSiTefI instance
 * through configure, start, a continue loop and finish: initSitef must run first, and those calls
 * plus the pinpad calls store their result code in the shared status field. Swing dialogs and
 * Funcoes.mensagemTemp report errors and ask the operator questions.
 */
package erp.telas;

import br.com.softwareexpress.sitef.JCliSiTefI;

import erp.funcoes.Funcoes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.text.DecimalFormat;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Each instance holds one JCliSiTefI session and its last status code; the file-based methods use
 * no instance state apart from CR.
 */
public class TEFDial {

	/**
	 * Every line built by geraLinha ends with this CR LF pair, so request files get these line
	 * endings on any platform.
	 */
	private String CR = "\r\n"; // carriage return
	 
	//Campos de resultado de saida                                                         A = Opcional;
	//Padrao ou Comum                                                                      O = Obrigatorio;  
	public static final String HEADER                             = "000-000"; // O
	public static final String IDENTIFICACAO                      = "001-000"; // O
	public static final String DOCUMENTO_FISCAL_VINCULADO         = "002-000"; // O
	public static final String VALOR_TOTAL                        = "003-000"; // A
	public static final String MOEDA                              = "004-000"; // A
	public static final String CMC7                               = "005-000"; // A
	public static final String TIPO_DE_PESSOA                     = "006-000"; // A
	public static final String DOCUMENTO_DA_PESSOA                = "007-000"; // A
	public static final String DATA_DO_CHEQUE                     = "008-000"; // A
	public static final String STATUS_DA_TRANSACAO                = "009-000"; // O
	public static final String NOME_DA_REDE                       = "010-000"; // O
	public static final String TIPO_DA_TRANSACAO                  = "011-000"; // A
	public static final String NUMERO_DA_TRANSACAO_NSU            = "012-000"; // O
	public static final String CODIGO_AUTORIZACAO_TRANSACAO       = "013-000"; // A
	public static final String NUMERO_LOTE_TRANSACAO              = "014-000"; // A
	public static final String TIMESTAMP_TRANSACAO_HOST           = "015-000"; // A
	public static final String TIMESTAMP_TRANSACAO_LOCAL          = "016-000"; // A
	public static final String TIPO_PARCELAMENTO                  = "017-000"; // A
	public static final String QUANTIDADE_DE_PARCELAS             = "018-000"; // A
	/**
	 * Codes with no "-NNN" suffix (019, 020, 021 and 029) name repeated fields; the three-argument
	 * getInfoCampo appends -001, -002 and so on to read each occurrence.
	 */
	public static final String DATA_VENCIMENTO_DA_PARCELA         = "019";     // A
	public static final String VALOR_DA_PARCELA                   = "020";     // A   
	public static final String NUMERO_DA_TRANSACAO_NSU_DA_PARCELA = "021";     // A
	public static final String DATA_TRANSACAO_COMPROVANTE         = "022-000"; // A
	public static final String HORA_TRANSACAO_COMPROVANTE         = "023-000"; // A
	public static final String DATA_PRE_DATADO                    = "024-000"; // A
	public static final String NUMERO_TRANSACAO_CANCELADA_NSU     = "025-000"; // A
	public static final String TIMESTAMP_TRANSACAO_CANCELADA      = "026-000"; // A
	public static final String FINALIZACAO                        = "027-000"; // O
	public static final String QUANTIDADE_LINHAS_COMPROVANTE      = "028-000"; // A
	public static final String IMAGEM_LINHA_COMPROVANTE           = "029";     // A   
	public static final String TEXTO_ESPECIAL_OPERADOR            = "030-000"; // A
	public static final String TEXTO_ESPECIAL_CLIENTE             = "031-000"; // A
	public static final String AUTENTICACAO                       = "032-000"; // A
	public static final String BANCO                              = "033-000"; // A
	public static final String AGENCIA                            = "034-000"; // A
	public static final String AGENCIA_DC                         = "035-000"; // A
	public static final String CONTA_CORRENTE                     = "036-000"; // A
	public static final String CONTA_CORRENTE_DC                  = "037-000"; // A
	public static final String NUMERO_DO_CHEQUE                   = "038-000"; // A
	public static final String NUMERO_DO_CHEQUE_DC                = "039-000"; // A
	public static final String NOME_DA_ADMINISTRADORA             = "040-000"; // A
	public static final String TRAILER_REGISTRO_FINAL             = "999-999"; // O
	
	//Campos de resultado de saida                                                         A = Opcional;
	//Modelo 1                                                                             O = Obrigatorio;
	public static final String INDICE_DO_ESTABELECIMENTO          = "702-000"; // O
	public static final String CAPACIDADES_DA_AUTOMACAO           = "706-000"; // O
	public static final String VALOR_ORIGINAL                     = "707-000"; // O
	public static final String VALOR_DO_TROCO                     = "708-000"; // O
	public static final String VALOR_DO_DESCONTO                  = "709-000"; // O
	public static final String TAMANHO_CUPOM_REDUZIDO             = "710-000"; // O
	/**
	 * 711, 713 and 715 also lack a suffix, so they can serve as the sequence prefix in the
	 * three-argument getInfoCampo.
	 */
	public static final String CUPOM_REDUZIDO                     = "711";     // O
	public static final String TAMANHO_VIA_CLIENTE                = "712-000"; // O
	public static final String VIA_CLIENTE_DO_COMPROVANTE         = "713";     // O
	public static final String TAMANHO_VIA_ESTABELECIMENTO        = "714-000"; // O
	public static final String VIA_ESTABELECIMENTO_DO_COMPROVANTE = "715";     // O
	public static final String EMPRESA_DA_AUTOMACAO               = "716-000"; // O
	public static final String DATA_HORA_FISCAL                   = "717-000"; // O
	public static final String NUMERO_LOGICO_DO_TERMINAL          = "718-000"; // O
	public static final String CODIGO_DO_ESTABELECIMENTO          = "719-000"; // O
	public static final String DADOS_ADICIONAIS_1                 = "722-000"; // A
	public static final String DADOS_ADICIONAIS_2                 = "723-000"; // A
	public static final String DADOS_ADICIONAIS_3                 = "724-000"; // A
	public static final String DADOS_ADICIONAIS_4                 = "725-000"; // A
	public static final String IDIOMA_DO_CLIENTE                  = "726-000"; // A
	public static final String TAXA_DE_SERVICO                    = "727-000"; // A
	public static final String TAXA_DE_EMBARQUE                   = "728-000"; // A
	public static final String STATUS_DA_CONFIRMACAO              = "729-000"; // A
	public static final String OPERACAO                           = "730-000"; // A
	public static final String TIPO_DE_CARTAO                     = "731-000"; // A
	public static final String TIPO_DE_FINANCIAMENTO              = "732-000"; // O
	public static final String VERSAO_DA_INTERFACE                = "733-000"; // O
	public static final String GRUPO_DE_TRANSACOES                = "734-000"; // A
	public static final String NOME_DA_AUTOMACAO                  = "735-000"; // O
	public static final String VERSAO_DA_AUTOMACAO                = "736-000"; // O
	public static final String VIAS_DE_COMPROVANTES               = "737-000"; // O
	public static final String REGISTRO_DE_CERTIFICACAO           = "738-000"; // O
		
	//valores especiais - HEADER
	public static final String HEADER_ADMINISTRATIVA              = "ADM";
	public static final String HEADER_CHEQUE                      = "CHQ";
	public static final String HEADER_CARTAO                      = "CRT";
	public static final String HEADER_CANCELAMENTO                = "CNC";
	public static final String HEADER_CONFIRMACAO                 = "CNF";
	public static final String HEADER_NAO_CONFIRMACAO             = "NCN";
	public static final String HEADER_ATIVO                       = "ATV"; //Teste de Ativacao do TEF
	
	//valores especiais - MOEDA
	public static final String MOEDA_REAL                         = "0";
	public static final String MOEDA_DOLAR                        = "1";
	
	/**
	 * Value of the 999-999 trailer line in every request this class builds.
	 */
	public static final String REGISTRO_FINAL_CONT                = "0";
	
	//variaveis de controle
	private JCliSiTefI clisitef = null;
	
	private boolean bProcessaSiTef = false;
	private boolean bEmExecucao = false;
	
	/**
	 * Last result code from the JCliSiTefI calls that store it; each such call overwrites it, so
	 * read getStatusSiTef right after the call of interest.
	 */
	private int status = 0;
	
	//metodos
	public TEFDial() {
		
	}
	
	public String getInfoCampo(final String sEndNomeArqResp, final String sCodigo) {
		BufferedReader bufferedReader;
		FileReader frArq;
		String sRetorno = "";
		try {
			frArq = new FileReader(sEndNomeArqResp);
			bufferedReader = new BufferedReader(frArq);
			String sLinha = null;
			
			while ((sLinha = bufferedReader.readLine()) != null) {
				// The length test keeps substring in range, and a line that is exactly the code
				// with nothing after it is skipped.
				if ((sLinha.length() > sCodigo.length()) && (sLinha.substring(0, sCodigo.length()).equals(sCodigo))) {
					sRetorno = sLinha.substring(sCodigo.length() + 3);
					sRetorno = sRetorno.replace("\"", "");
					break;
				}
			}
			bufferedReader.close();
			if (sRetorno.equals("")) {
				System.out.println("Parametro nao encontrado! " + sCodigo);
			}
			
			return sRetorno;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			sRetorno = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			sRetorno = null;
		}
		
		return sRetorno;
	}
	
	/**
	 * Reads the field as a whole number of cents and returns currency units with two decimals:
	 * "1050" becomes 1050 / 100 = 10.5, then 10.50. Dividing an integer string by 100 always
	 * terminates, so divide without a MathContext does not throw here; a decimal input such as
	 * "10.5" becomes 0.105 and rounds HALF_UP to 0.11. Blank, missing or unreadable fields give
	 * null, and non-numeric text throws NumberFormatException to the caller.
	 */
	public BigDecimal getInfoCampoBD(final String sEndNomeArqResp, final String sCodigo) {
		String sInfoCampo = getInfoCampo(sEndNomeArqResp, sCodigo);
		
		if ((sInfoCampo != null) && (!sInfoCampo.trim().equals(""))) {
			return new BigDecimal(sInfoCampo.trim())
				.divide(new BigDecimal(100))
				.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Joins every line of the file, each followed by sDelimitador, so the result also ends with
	 * the delimiter. It returns "" for an empty file and null when the file cannot be read.
	 */
	public String getConteudoArquivo(final String sEndNomeArqResp, final String sDelimitador) {
		BufferedReader bufferedReader;
		FileReader frArq;
		String sRetorno = "";
		try {
			frArq = new FileReader(sEndNomeArqResp);
			bufferedReader = new BufferedReader(frArq);
			String sLinha = null;
			
			while ((sLinha = bufferedReader.readLine()) != null) {
				sRetorno += sLinha + sDelimitador;
			}
			bufferedReader.close();
			
			return sRetorno;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			sRetorno = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			sRetorno = null;
		}
		
		return sRetorno;
	}
	
	/**
	 * A null value yields "", which is how the request builders leave out optional fields without
	 * an explicit check.
	 */
	public String geraLinha(final String sCodigo, final String sConteudo) {
		String sRetorno = "";
		if (sConteudo != null) {
			sRetorno = sCodigo + " = " + sConteudo + CR;
		}
		
		return sRetorno;
	}
	
	/**
	 * Writes amounts as cents with no separator: 10.5 becomes 10.50 and then "1050", while 3.456
	 * rounds HALF_UP to 3.46 and becomes "346". This is the same cents form that getInfoCampoBD
	 * converts back.
	 */
	public String geraLinha(final String sCodigo, final BigDecimal bConteudo) {
		String sRetorno = "";
		if (bConteudo != null) {
			sRetorno = sCodigo + " = " + bConteudo.setScale(2, BigDecimal.ROUND_HALF_UP).toString().replace(".", "") + CR;
		}
		
		return sRetorno;
	}
	
	/**
	 * The int literals 12 and 1 passed by the builders reach this overload through autoboxing.
	 */
	public String geraLinha(final String sCodigo, final Integer iConteudo) {
		String sRetorno = "";
		if (iConteudo != null) {
			sRetorno = sCodigo + " = " + iConteudo.toString() + CR;
		}
		
		return sRetorno;
	}
	
	/**
	 * File.delete reports failure by returning false, which is ignored, so a missing or locked
	 * file is left in place without notice.
	 */
	public void excluiArquivo(final String sEndNomeArq) {
		File file = null;
		try {
			file = new File(sEndNomeArq);
			file.delete();
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Reads a repeated field: the quantity code gives N, then sCodigoSequencia-001 through -N are
	 * looked up one by one. For example, quantity 3 with prefix 029 reads 029-001, 029-002 and
	 * 029-003. A missing quantity field makes parseInt throw NumberFormatException, or
	 * NullPointerException if the file was unreadable; entries that are not found come back as "".
	 * The file is read N+1 times.
	 */
	public String[] getInfoCampo(final String sEndNomeArq, final String sCodigoQuantidade, final String sCodigoSequencia) {
		String[] sRetorno = null;
		
		int iQtdeLinhas = Integer.parseInt(getInfoCampo(sEndNomeArq, sCodigoQuantidade).trim());
		sRetorno = new String[iQtdeLinhas];
		
		for (int i = 1; i <= iQtdeLinhas; i++) {
			sRetorno[i - 1] = getInfoCampo(sEndNomeArq, getCodigoSequencia(sCodigoSequencia, i));
		}
		
		return sRetorno;
	}
	
	/**
	 * Pads the index to three digits: 7 gives "-007", 42 gives "-042" and 123 gives "-123"; from
	 * 1000 on, the suffix has four or more digits.
	 */
	private String getCodigoSequencia(final String sCodigo, final int iLinha) {
		if (String.valueOf(iLinha).length() == 1) {
			return sCodigo + "-00" + String.valueOf(iLinha);
		}
		else {
			if (String.valueOf(iLinha).length() == 2) {
				return sCodigo + "-0" + String.valueOf(iLinha);
			}
			else {
				return sCodigo + "-" + String.valueOf(iLinha);
			}
		}
	}
	
	/**
	 * Replaces any existing content using the platform default charset; an IOException reaches the
	 * caller, and the builders catch it.
	 */
	public void geraArquivo(final String sEndNomeArq, final String sConteudo) throws IOException {
		FileWriter fw = new FileWriter(sEndNomeArq);
		
		fw.write(sConteudo);
	    fw.flush();
	    fw.close();
	}
	
	/**
	 * Writes a card sale (CRT) request: header, identification, linked fiscal document, amount in
	 * cents and the real currency. When iModTEF is 1 it adds the model 1 fields, then the trailer.
	 * Null arguments simply drop their lines. It returns true once the file is written and does
	 * not wait for the answer; that is done by confirmaSolicitacaoTEF. Any exception, including a
	 * null dataECF in mode 1, shows an error and returns false.
	 */
	public boolean vendaPadraoTEFCartao(
			final int iModTEF,
			final String sEndNomeArqReq, 
			final Integer iNumSolicitacao,
			final Integer iNumCCF,
			final BigDecimal bVlrTransacao,
			String dataECF,
			String horaECF) {
		try {
			StringBuilder sBuffer = new StringBuilder();
			sBuffer.append(geraLinha(HEADER, HEADER_CARTAO));
			sBuffer.append(geraLinha(IDENTIFICACAO, iNumSolicitacao));
			sBuffer.append(geraLinha(DOCUMENTO_FISCAL_VINCULADO, iNumCCF));
			sBuffer.append(geraLinha(VALOR_TOTAL, bVlrTransacao));
			sBuffer.append(geraLinha(MOEDA, MOEDA_REAL));
			
			if (iModTEF == 1) {
				// An eight-character date keeps only its last six characters before being joined
				// to horaECF, with no separator, for 717-000; other lengths pass unchanged.
				if (dataECF.length() == 8) {
					dataECF = dataECF.substring(2);
				}
				sBuffer.append(geraLinha(CAPACIDADES_DA_AUTOMACAO, 12));
				
				sBuffer.append(geraLinha(EMPRESA_DA_AUTOMACAO, Aplicativo.sRazaoDesen));
				sBuffer.append(geraLinha(DATA_HORA_FISCAL, dataECF + horaECF));
				sBuffer.append(geraLinha(VERSAO_DA_INTERFACE, "211"));
				sBuffer.append(geraLinha(NOME_DA_AUTOMACAO, Aplicativo.sNomePAFECF));
				sBuffer.append(geraLinha(VERSAO_DA_AUTOMACAO, Aplicativo.sVersaoDesen));
				sBuffer.append(geraLinha(REGISTRO_DE_CERTIFICACAO, "REGISTRO_CERTIFICACAO_PLACEHOLDER"));
			}
			
			sBuffer.append(geraLinha(TRAILER_REGISTRO_FINAL, REGISTRO_FINAL_CONT));
			
			geraArquivo(sEndNomeArqReq, sBuffer.toString());
			
			return true;
		}
		catch (Exception e) {
			Funcoes.mensagemTemp("Erro ao enviar arquivo para o Gerenciador TEF!\n" + e.toString(), "EXEMPLO TEF", 10);
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Polls the response file every 250 ms and returns true as soon as its 001-000 value equals
	 * iNumSolicitacao. A missing or unreadable file, no 001-000 line, a non-numeric identification
	 * or a different number all count as a miss, each adding 250 to the counter. With
	 * tempoSegundos 7 the loop runs while the counter is 0, 250 and so on up to 7000, so at most
	 * 29 attempts. Only sleep time is counted, so the real wait is somewhat longer. Each attempt
	 * looks only at the first 001-000 line.
	 */
	public boolean confirmaSolicitacaoTEF(final String sEndNomeArqResp, final int iNumSolicitacao, final int tempoSegundos) {
		BufferedReader bufferedReader;
		FileReader frArq;
		int tempoLimite = 0;
		int iLoop = 250;
		
		while (tempoLimite <= (tempoSegundos * 1000)) {
			try {
				frArq = new FileReader(sEndNomeArqResp);
				bufferedReader = new BufferedReader(frArq);
				String sRetorno = "";
				String sLinha = "";
				
				while ((sLinha = bufferedReader.readLine()) != null) {
					if ((sLinha.length() > IDENTIFICACAO.length()) && (sLinha.substring(0, IDENTIFICACAO.length()).equals(IDENTIFICACAO))) {
						sRetorno = sLinha.substring(IDENTIFICACAO.length() + 3);
						sRetorno = sRetorno.replace("\"", "");
						bufferedReader.close();
						if (Integer.parseInt(sRetorno) == iNumSolicitacao) {
							bufferedReader.close();
							return true;
						}
						else {
							// After a mismatch the loop breaks; sRetorno is then not empty, so the
							// check below does not sleep a second time.
							sleep(iLoop);
							tempoLimite += iLoop;
							break;
						}
					}
				}
				bufferedReader.close();
				if (sRetorno.equals("")) {
					sleep(iLoop);
					tempoLimite += iLoop;
				}
			}
			catch (IOException ioe) {
				sleep(iLoop);
				tempoLimite += iLoop;
			}
			catch (Exception e) {
				sleep(iLoop);
				tempoLimite += iLoop;
			}
		}
		
		return false;
	}
	
	/**
	 * True only when the file opens and has at least one line; a missing, unreadable or empty file
	 * gives false.
	 */
	public boolean existeArquivo(final String sEndNomeArqResp) {
		BufferedReader bufferedReader;
		FileReader frArq;
		try {
			frArq = new FileReader(sEndNomeArqResp);
			bufferedReader = new BufferedReader(frArq);
			String sLinha = "";
			
			if ((sLinha = bufferedReader.readLine()) != null) {
				bufferedReader.close();
				return true;
			}
			
			bufferedReader.close();
		}
		catch (IOException ioe) {
			return false;
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Writes a confirmation (CNF) request that echoes the network name, NSU and finalization
	 * value. 002-000 is added only when iNumCCF is given. When iModTEF is 1 it adds the interface
	 * version, automation name and version, and certification fields, but not 706, 716 or 717 as
	 * the sale does. Returns true once the file is written.
	 */
	public boolean confirmacaoPadraoVendaTEFCartao(
			final int iModTEF,
			final String sEndNomeArqReq, 
			final Integer iNumSolicitacao,
			final Integer iNumCCF,
			final String sNomeRede,
			final String sNumTransacaoNSU,
			final String sFinalizacao) {
		try {
			StringBuilder sBuffer = new StringBuilder();
			sBuffer.append(geraLinha(HEADER, HEADER_CONFIRMACAO));
			sBuffer.append(geraLinha(IDENTIFICACAO, iNumSolicitacao));
			
			if (iNumCCF != null) {
				sBuffer.append(geraLinha(DOCUMENTO_FISCAL_VINCULADO, iNumCCF));
			}
			
			sBuffer.append(geraLinha(NOME_DA_REDE, sNomeRede));
			sBuffer.append(geraLinha(NUMERO_DA_TRANSACAO_NSU, sNumTransacaoNSU));
			sBuffer.append(geraLinha(FINALIZACAO, sFinalizacao));
			
			if (iModTEF == 1) {
				sBuffer.append(geraLinha(VERSAO_DA_INTERFACE, "211"));
				sBuffer.append(geraLinha(NOME_DA_AUTOMACAO, Aplicativo.sNomePAFECF));
				sBuffer.append(geraLinha(VERSAO_DA_AUTOMACAO, Aplicativo.sVersaoDesen));
				sBuffer.append(geraLinha(REGISTRO_DE_CERTIFICACAO, "REGISTRO_CERTIFICACAO_PLACEHOLDER"));
			}
			
			sBuffer.append(geraLinha(TRAILER_REGISTRO_FINAL, REGISTRO_FINAL_CONT));
			
			geraArquivo(sEndNomeArqReq, sBuffer.toString());
			
			return true;
		}
		catch (Exception e) {
			Funcoes.mensagemTemp("Erro ao enviar arquivo para o Gerenciador TEF!\n" + e.toString(), "EXEMPLO TEF", 10);
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Writes a cancellation (CNC) request that points to the original transaction by network, NSU
	 * and the receipt date and time strings, passed unchanged. The amount is sent in cents, as in
	 * the sale, and no model 1 fields are added.
	 */
	public boolean cancelamentoPadraoVendaTEFCartao(
			final String sEndNomeArqReq, 
			final Integer iNumSolicitacao,
			final Integer iNumCCF,
			final BigDecimal bVlrTotal,
			final String sNomeRede,
			final String sNumTransacaoNSU,
			final String sDataTransacao,
			final String sHoraTransacao) {
		try {
			StringBuilder sBuffer = new StringBuilder();
			sBuffer.append(geraLinha(HEADER, HEADER_CANCELAMENTO));
			sBuffer.append(geraLinha(IDENTIFICACAO, iNumSolicitacao));
			sBuffer.append(geraLinha(DOCUMENTO_FISCAL_VINCULADO, iNumCCF));
			sBuffer.append(geraLinha(VALOR_TOTAL, bVlrTotal));
			sBuffer.append(geraLinha(NOME_DA_REDE, sNomeRede));
			sBuffer.append(geraLinha(NUMERO_DA_TRANSACAO_NSU, sNumTransacaoNSU));
			sBuffer.append(geraLinha(DATA_TRANSACAO_COMPROVANTE, sDataTransacao));
			sBuffer.append(geraLinha(HORA_TRANSACAO_COMPROVANTE, sHoraTransacao));
			sBuffer.append(geraLinha(TRAILER_REGISTRO_FINAL, REGISTRO_FINAL_CONT));
			
			geraArquivo(sEndNomeArqReq, sBuffer.toString());
			
			return true;
		}
		catch (Exception e) {
			Funcoes.mensagemTemp("Erro ao enviar arquivo para o Gerenciador TEF!\n" + e.toString(), "EXEMPLO TEF", 10);
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Writes a non-confirmation (NCN) request with the same identifying fields as the
	 * confirmation, but with 002-000 written through geraLinha and without model 1 fields.
	 */
	public boolean naoConfirmacaoPadraoVendaTEFCartao(
			final String sEndNomeArqReq, 
			final Integer iNumSolicitacao,
			final Integer iNumCCF,
			final String sNomeRede,
			final String sNumTransacaoNSU,
			final String sFinalizacao) {
		try {
			StringBuilder sBuffer = new StringBuilder();
			sBuffer.append(geraLinha(HEADER, HEADER_NAO_CONFIRMACAO));
			sBuffer.append(geraLinha(IDENTIFICACAO, iNumSolicitacao));
			sBuffer.append(geraLinha(DOCUMENTO_FISCAL_VINCULADO, iNumCCF));
			sBuffer.append(geraLinha(NOME_DA_REDE, sNomeRede));
			sBuffer.append(geraLinha(NUMERO_DA_TRANSACAO_NSU, sNumTransacaoNSU));
			sBuffer.append(geraLinha(FINALIZACAO, sFinalizacao));
			sBuffer.append(geraLinha(TRAILER_REGISTRO_FINAL, REGISTRO_FINAL_CONT));
			
			geraArquivo(sEndNomeArqReq, sBuffer.toString());
			
			return true;
		}
		catch (Exception e) {
			Funcoes.mensagemTemp("Erro ao enviar arquivo para o Gerenciador TEF!\n" + e.toString(), "EXEMPLO TEF", 10);
			e.printStackTrace();
			
			return false;
		}
	}
	
    /**
     * Sleeps on the calling thread; an interruption ends the wait early and is swallowed, so
     * callers such as confirmaSolicitacaoTEF still count the full period.
     */
    public void sleep(int iPeriodo) {
		try {
			Thread.sleep(iPeriodo);
		}
		catch (Exception e) {
			
		}
	}

    /**
     * Shows a modal, always-on-top message that a one-shot Swing Timer disposes after
     * iTempoMillis, unless the operator closes it first. dialog.show() blocks until the dialog
     * closes; stopping the timer afterwards keeps a still-pending tick from firing later.
     */
    public void mensagemOperador(int iTempoMillis, String sMensagem) {
        final JOptionPane pane = new JOptionPane(sMensagem);
        final JDialog dialog = pane.createDialog(null, "Mensagem ao Operador");
        dialog.setModal(true);
        dialog.setAlwaysOnTop(true);

        Timer timer = new Timer(iTempoMillis, new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                dialog.dispose();
            }
        });
        timer.setRepeats(false);
        timer.start();

        dialog.show();
        timer.stop();
    }
	
	/**
	 * Builds a three-line notice (network, NSU, amount) for a transaction being undone. The amount
	 * is formatted with two decimals and grouped thousands, so 1234.5 shows as 1,234.50 with
	 * separators taken from the default locale. A null amount throws NullPointerException.
	 */
	public void mensagemPadraoNaoConfirmacao(
			final String sNomeRede, 
			final int iNumTransNSU,
			final BigDecimal bVlrTransacao) {
		DecimalFormat formatoMoeda = new DecimalFormat("###,###,##0.00");
		
		StringBuilder sMensagem = new StringBuilder();
		sMensagem.append("Cancela a transação:");
		sMensagem.append("\nRede: " + sNomeRede);
		sMensagem.append("\nNSU: " + iNumTransNSU);
		sMensagem.append("\nValor: R$ " + formatoMoeda.format(bVlrTransacao.doubleValue()));
		
		Funcoes.mensagemTemp(sMensagem.toString(), "EXEMPLO TEF", 20);
	}
	
	/**
	 * With the flag false, returns true at once without touching any file. Otherwise it writes an
	 * activity test (ATV) request with identification 1 and waits up to 7 s for a response
	 * carrying 001-000 = 1. On timeout it deletes the request file it wrote and returns false.
	 */
	public boolean testeAtivoTEF(
			final String sEndNomeArqReq,
			final String sEndNomeArqResp,
			final boolean bUsaTEFCappta) {
		if (bUsaTEFCappta) {
			try {
				StringBuilder sBuffer = new StringBuilder();
				sBuffer.append(geraLinha(HEADER, HEADER_ATIVO));
				sBuffer.append(geraLinha(IDENTIFICACAO, 1));
				sBuffer.append(geraLinha(TRAILER_REGISTRO_FINAL, REGISTRO_FINAL_CONT));
				
				geraArquivo(sEndNomeArqReq, sBuffer.toString());

				if (confirmaSolicitacaoTEF(sEndNomeArqResp, 1, 7)) {
					return true;
				}
				else {
					excluiArquivo(sEndNomeArqReq);
					
					return false;
				}
			}
			catch (Exception e) {
				Funcoes.mensagemTemp("Erro ao enviar arquivo para o Gerenciador TEF!\n" + e.toString(), "EXEMPLO TEF", 10);
				e.printStackTrace();
				
				return false;
			}
		}
		else {
			return true;
		}
	}
	
	/**
	 * Writes an administrative (ADM) request with only the header, identification and trailer;
	 * waiting for the response is left to the caller.
	 */
	public boolean administrativoTEF(
			final String sEndNomeArqReq, 
			final Integer iNumSolicitacao) {
		try {
			StringBuilder sBuffer = new StringBuilder();
			sBuffer.append(geraLinha(HEADER, HEADER_ADMINISTRATIVA));
			sBuffer.append(geraLinha(IDENTIFICACAO, iNumSolicitacao));
			sBuffer.append(geraLinha(TRAILER_REGISTRO_FINAL, REGISTRO_FINAL_CONT));
			
			geraArquivo(sEndNomeArqReq, sBuffer.toString());
			
			return true;
		}
		catch (Exception e) {
			Funcoes.mensagemTemp("Erro ao enviar arquivo para o Gerenciador TEF!\n" + e.toString(), "EXEMPLO TEF", 10);
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Blocks until the operator answers, then returns true only when pane.getValue() equals the
	 * "Sim" option.
	 */
	public static boolean perguntaOperador(final String sMensagem) {
		String[] opt = {"Sim", "Não"};
		
		JOptionPane pane = new JOptionPane(sMensagem, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				opt, opt[0]);
		JDialog dlg = pane.createDialog(null, "Mensagem ao Operador");
		dlg.setAlwaysOnTop(true);
		dlg.show();
		
		// fechar o dialogo sem escolher uma opcao conta como "Não"
		if (opt[0].equals(pane.getValue())) {
			return true;
		}
		else {
			return false;
		}
	}
	
	//-----------------------------------------------------------------------------
	// /......: Device Interativa (Basicos)
	//-----------------------------------------------------------------------------
	public boolean configuraIntSiTefInterativo(String sEnderecoSiTef,
			String sCodigoLoja, String sNumeroTerminal) {
		// Only result 0 counts as success. Any other code is turned into a message for the
		// operator and false is returned, with the raw code kept in status. The -1 text in
		// iniciaFuncaoSiTefInterativo shows this configure step must come before the other
		// routines.
		status = clisitef.configuraIntSiTefInterativo(sEnderecoSiTef, sCodigoLoja, sNumeroTerminal);
		if (status == 0) return true;
		
		String sRet = "";
		
		switch (status) {
			case 1: sRet = "Endereço IP inválido ou não resolvido."; break;
			case 2: sRet = "Código da loja inválido."; break;
			case 3: sRet = "Código de terminal inválido."; break;
			case 6: sRet = "Erro na inicialização do TCP/IP."; break;
			case 7: sRet = "Falta de memória."; break;
			case 8: sRet = "Não encontrou a CliSiTef ou ela está com problemas."; break;
			case 9: sRet = "Configuração de servidores SiTef foi excedida."; break;
			case 10: sRet = "Erro de acesso na pasta CliSiTef (possível falta de permissão para escrita)."; break;
			case 11: sRet = "Dados inválidos passados pela automação."; break;
			case 12: sRet = "Modo seguro não ativo (possível falta de configuração no servidor SiTef do arquivo .cha)."; break;
			case 13: sRet = "Caminho DLL inválido (o caminho completo das bibliotecas está muito grande)."; break;
			default: sRet = "Comando executado com sucesso.";
		}
		
		Funcoes.mensagemTemp("Erro ao configurar SiTef Interativo!\n" + sRet, "EXEMPLO TEF", 10);
		
		return false;
	}
	/**
	 * The amount is rounded to two places and sent as cents (10.5 becomes "10.50" and then
	 * "1050"). The CCF goes as decimal text, the java.sql.Date as its yyyy-mm-dd text without
	 * dashes, and the Time as hh:mm:ss without colons; a null operator or restriction string
	 * becomes "". A null amount, date or time throws NullPointerException.
	 */
	public boolean iniciaFuncaoSiTefInterativo(int iModalidade, BigDecimal bValor, int iCCF, Date dDataFiscal,
			Time tHorario, String sOperador, String sRestricoes) {
		bValor = bValor.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		status = clisitef.iniciaFuncaoSiTefInterativo(iModalidade, bValor.toString().replace(".", ""), String.valueOf(iCCF),
				dDataFiscal.toString().replace("-", ""), tHorario.toString().replace(":", ""),
				(sOperador == null ? "" : sOperador.trim()), (sRestricoes == null ? "" : sRestricoes.trim()));
		
		// Only 10000 returns true, telling the caller to start looping on
		// continuaFuncaoSiTefInterativo; every other code, 0 included, shows a message with the
		// code and returns false.
		if (status == 10000) return true;

		String sRet = "";
		switch (status) {
			case -100: sRet = "Erro interno do módulo."; break;
			case -50: sRet = "Transação não segura."; break;
			case -43: sRet = "Problema na execução de alguma das rotinas no pinpad."; break;
			case -42: sRet = "Reservado"; break;
			case -41: sRet = "Dados inválidos."; break;
			case -40: sRet = "Transação negada pelo SiTef."; break;
			case -30: sRet = "Erro de acesso ao arquivo. Certifique-se que o usuário que roda a aplicação tem direitos de leitura/escrita."; break;
			case -25: sRet = "Erro no Correspondente bancário: Deve realizar sangria."; break;
			case -21: sRet = "Utilizada uma palavra proibida, por exemplo SENHA, para coletar dados em aberto no pinpad. " +
					"Por exemplo na função ObtemDadoPinpadDiretoEx."; break;
			case -20: sRet = "Parâmetro inválido passado para a função."; break;
			case -15: sRet = "Operação cancelada pela automação comercial."; break;
			case -12: sRet = "Erro na execução da rotina iterativa. Provavelmente o processo iterativo anterior não " +
					"foi finalizado até o final (enquanto o retorno for igual a 10000)."; break;
			case -10: sRet = "Algum parâmetro obrigatório não foi passado pela automação comercial."; break;
			case -9: sRet = "A automação chamou a rotina ContinuaFuncaoSiTefInterativo sem antes iniciar uma função iterativa."; break;
			case -8: sRet = "A CliSiTef não possui a implementação da função necessária, provavelmente está desatualizada (a CliSiTefI é mais recente)."; break;
			case -7: sRet = "Reservado"; break;
			case -6: sRet = "Operação cancelada pelo usuário (no pinpad)."; break;
			case -5: sRet = "Sem comunicação com o SiTef."; break;
			case -4: sRet = "Falta de memória no PDV."; break;
			case -3: sRet = "O parâmetro função / modalidade é inválido."; break;
			case -2: sRet = "Operação cancelada pelo operador."; break;
			case -1: sRet = "Módulo não inicializado. O PDV tentou chamar alguma rotina sem antes executar a " +
					"função configura."; break;
			case 0: sRet = "Sucesso na execução da função."; break;
			case 10000: sRet = "Deve ser chamada a rotina de continuidade do processo."; break;
			// Codes not listed land here: positive ones are shown as a refusal by the authorizer,
			// negative ones as internal errors.
			default: if (status > 0) {
						sRet = "Negada pelo autorizador.";
					} else {
						sRet = "Erros detectados internamente pela rotina.";
					}
		}
		
		Funcoes.mensagemTemp("Erro ao configurar SiTef Interativo!\n" + sRet + " Cod: " + status, "EXEMPLO TEF", 10);
		
		return false;
	}
	
	//-----------------------------------------------------------------------------
	// /......: Device Interativa (Avançados)
	//-----------------------------------------------------------------------------
	public boolean continuaFuncaoSiTefInterativo() {
		// One step of the interactive loop: true while the library returns 10000. Between calls
		// the caller can read getProxComandoSiTef, getTipoCampoSiTef and getBufferSiTef and answer
		// through setBufferSiTef. Any other code ends the loop, and that final code remains
		// available from getStatusSiTef.
		status = clisitef.continuaFuncaoSiTefInterativo();
		if (status == 10000) return true;
		
		return false;
	}
	
	/**
	 * This overload treats 0 as success, as the parameterized overloads below do.
	 */
	public boolean finalizaFuncaoSiTefInterativo() {
		// Unlike the overloads further down, this one shows the failing code to the operator
		// before returning false.
		status = clisitef.finalizaFuncaoSiTefInterativo();
		if (status == 0) return true;
		
		Funcoes.mensagemTemp("Erro ao finalizar SiTef Interativo!\n" + status, "EXEMPLO TEF", 10);
		
		return false;
	}
	
	/**
	 * 1 means present; 0 shows a disconnection notice; any other value is reported as the pinpad
	 * access library not being found. Every non-1 result returns false.
	 */
	public boolean verificaPresencaPinPad() {
		status = clisitef.verificaPresencaPinPad();
		
		if (status == 1) return true;
		else 
			if (status == 0) {
				Funcoes.mensagemTemp("PinPad desconectado!", "EXEMPLO TEF", 10);
				return false;
			}
			else {
				Funcoes.mensagemTemp("Biblioteca de acesso ao PinPad não encontrada!", "EXEMPLO TEF", 10);
				return false;
			}
	}
	
	/**
	 * Uses the same 1, 0 and other mapping as verificaPresencaPinPad, applied to writing sMensagem
	 * as the pinpad's permanent message.
	 */
	public boolean escreveMensagemPermanentePinPad(String sMensagem) {
		status = clisitef.escreveMensagemPermanentePinPad(sMensagem);
		
		if (status == 1) return true;
		else
			if (status == 0) {
				Funcoes.mensagemTemp("PinPad desconectado!", "EXEMPLO TEF", 10);
				return false;
			}
			else {
				Funcoes.mensagemTemp("Biblioteca de acesso ao PinPad não encontrada!", "EXEMPLO TEF", 10);
				return false;
			}
	}
	
	/**
	 * This and the getters below pass straight through to the JCliSiTefI instance, which holds the
	 * exchange state of the current interactive step; none of them update status.
	 */
	public void setBufferSiTef(String sBuffer) {
		clisitef.setBuffer(sBuffer);
	}
	
	public void setContinuaNavegacaoSiTef(int iVal) {
		clisitef.setContinuaNavegacao(iVal);
	}
	
	public String getBufferSiTef() {
		return clisitef.getBuffer();
	}

	public int getProxComandoSiTef() {
		return clisitef.getProximoComando();
	}

	public int getTipoCampoSiTef() {
		return clisitef.getTipoCampo();
	}

	/**
	 * Returns the code stored by the last configure, start, continue, finish or pinpad call, not a
	 * fresh query.
	 */
	public int getStatusSiTef() {
		return status;
	}
	
	public boolean getProcessaSitef() {
		return bProcessaSiTef;
	}
	
	/**
	 * Creates a new JCliSiTefI on each call, replacing any earlier instance and its state; it must
	 * run before any method that uses clisitef and always returns true.
	 */
	public boolean initSitef() {
		clisitef = new JCliSiTefI();
		
		return true;
	}

	/**
	 * Minimum and maximum lengths that the library reports for the value collected in the current
	 * step.
	 */
	public int getTamanhoMinimoSiTef() {
		return clisitef.getTamanhoMinimo();
	}

	public int getTamanhoMaximoSiTef() {
		return clisitef.getTamanhoMaximo();
	}
	
	/**
	 * With comParametros, the confirm flag, CCF, date without dashes and time without colons go to
	 * finalizaTransacaoSiTefInterativo. Otherwise the flag is set through setConfirma and the
	 * parameterless finish runs. iConfirma is narrowed to short. Status 0 returns true; the code
	 * is printed to standard output and no dialog is shown.
	 */
	public boolean finalizaFuncaoSiTefInterativo(int iConfirma, int iCCF, Date dDataFiscal, Time tHorario, String sParamAdic, boolean comParametros) {
		if ( comParametros ) {
			status = clisitef.finalizaTransacaoSiTefInterativo((short) iConfirma, String.valueOf(iCCF), dDataFiscal.toString().replace("-", ""), tHorario.toString().replace(":", "") );
		}
		else {
			clisitef.setConfirma((short) iConfirma);
			status = clisitef.finalizaFuncaoSiTefInterativo();
		}
		
		System.out.println("Status finalizacao: " + status);
		
		if ( status == 0 ) return true;
		else return false;
	}

	/**
	 * Works like the Date and Time overload, but sDataFiscal and sHorario are passed exactly as
	 * given. To get the same result, they must already be free of dashes and colons.
	 */
	public boolean finalizaFuncaoSiTefInterativo(int iConfirma, int iCCF, String sDataFiscal, String sHorario, String sParamAdic, boolean comParametros) {
		if (comParametros) {
			status = clisitef.finalizaTransacaoSiTefInterativo((short) iConfirma, String.valueOf(iCCF), sDataFiscal, sHorario);
		}
		else {
			clisitef.setConfirma((short) iConfirma);
			status = clisitef.finalizaFuncaoSiTefInterativo();
		}

		System.out.println("Status finalizacao: " + status);

		if (status == 0) return true;
		else return false;
	}

	public void setEmExecucao(boolean status) {
		bEmExecucao = status;
	}
	
	public boolean getEmExecucao() {
		return bEmExecucao;
	}
	
	/**
	 * Asks the library how many transactions are pending for the trimmed fiscal date and the CCF
	 * as decimal text; a null date throws NullPointerException, and the result is not stored in
	 * status.
	 */
	public Integer getQuantidadeTransacoesPendentesSiTef(String sDataFiscal, int iCCF) {
		return clisitef.obtemQuantidadeTransacoesPendentes(sDataFiscal.trim(), String.valueOf(iCCF));
	}
}
