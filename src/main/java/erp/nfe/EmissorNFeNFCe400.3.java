package erp.nfe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.elsatia.componentes.ListaCampos;

public class EmissorNFeNFCe400 {
	
	private static int NivelMensagens = 0;

	private static boolean bPag;

	private static boolean  bFrete;
	
	public static Connection con = null;
	private static ResultSet rsInfoEmp; // Rs da Filial/Empresa
	private static ResultSet rsDocto; // Rs do documento fiscal
	private static ResultSet rsPag;
	private static ResultSet rsFrete;

	private static String chaveNFe = "";

	private static String codigoNFe = "";

	private static String tpNF = "";
	private static String CDV = "";

	private static String usarfretenfe = "";

	private static String CodDocFisc = "";

	private static String EspNF = "";

	private static Component emissor = null;

	
	public boolean setRsdaCompra(int iCodCompra) {
		boolean bRetorno = false;
		try {
			boolean bInfoEmp = false;
			boolean bCompra = false;
			boolean bErroInfFor = false;
			boolean bErroInfFil = false;

			StringBuffer sCamposErroFor = new StringBuffer();
			StringBuffer sCamposErroFil = new StringBuffer();
			// Pega os dados da Empresa e Filial
			rsInfoEmp = Funcoes.getRsInfoEmp();
			// Pega os dados da Compra/NF
			rsDocto = FuncoesCompras.getRsCompraNF(iCodCompra);

			rsFrete = FuncoesCompras.getRsTransp(iCodCompra);
			
			rsPag = FuncoesCompras.getRsPag(iCodCompra);

			setCodCompra(iCodCompra);

			// Vai pro primeiro registro
			bInfoEmp = rsInfoEmp.next();

			// next() is called on every result set before any check, so each of them is positioned
			// on its first row; bPag and bFrete record whether a row exists.
			bPag = rsPag.next();
			
			bFrete = rsFrete.next();

			bCompra = rsDocto.next();

			if (!bInfoEmp) {
				Funcoes
						.mensagemInforma(
								null,
								"Não houve resultado da pesquisa da Empresa(rsInfoEmp)!\nContacte a assistencia!");
				return false;
			}

			if (!bCompra) {
				Funcoes
						.mensagemInforma(
								null,
								"Não houve resultado da pesquisa da Compra(rs)!\nContacte a assistencia!");
				return false;
			}

			// A carrier row with neither a usable CNPJ nor a usable CPF only shows a warning; it
			// does not set an error flag, so the method can still return true.
			if (bFrete && (rsFrete.getString("CNPJTRAN")==null || rsFrete.getString("CNPJTRAN").equals("00000000000000")) && (rsFrete.getString("CPFTRAN")==null || rsFrete.getString("CPFTRAN").equals("00000000000")))  {

				Funcoes
				.mensagemInforma(
						null,
						"O CNPJ/CPF do Transportador é inválido ou nulo!\nCorrija o problema, e gere a NF-e novamente!");
			}
			// Dados da Empresa
			if (rsInfoEmp.getString("NOMEFILIAL") == null) {
				sCamposErroFil.append("Nome Fantasia,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("CNPJFILIAL") == null) {
				sCamposErroFil.append("CNPJ,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("INSCFILIAL") == null) {
				sCamposErroFil.append("Insc.Estadual,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("ENDFILIAL") == null) {
				sCamposErroFil.append("Endereço,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("NUMFILIAL") == null) {
				sCamposErroFil.append("Número,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("BAIRFILIAL") == null) {
				sCamposErroFil.append("Bairro,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("CODMUNIC") == null) {
				sCamposErroFil.append("Cód.Município,");
				bErroInfFil = true;
			}
			// UF da filial (coluna 15)
			if (rsInfoEmp.getString(15) == null) {
				sCamposErroFil.append("UF,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("CEPFILIAL") == null) {
				sCamposErroFil.append("CEP,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("FONEFILIAL") == null) {
				// The last field in the list has no trailing comma, unlike the others.
				sCamposErroFil.append("Telefone");
				bErroInfFil = true;
			}
			if (bErroInfFil) {
				Funcoes
						.mensagemInforma(
								null,
								"Atenção: Faltando informações importantes da Empresa/Filial!\nObs: Preencher os campos: \n"
										+ sCamposErroFil.toString()
										+ " no cadastro.\nExportação abortada!");
				bRetorno = false;
			}
			// dados do fornecedor
			if (rsDocto.getString("PESSOADEST").trim().equals("F")) { // Pessoa física

				// For individuals, a CPF of all zeros or one that fails ValidaCPF is rejected.
				if ((rsDocto.getString("CPFDEST") != null && rsDocto.getString(
						"CPFDEST").equals("00000000000"))
						|| (!Funcoes.ValidaCPF(rsDocto.getString("CPFDEST")))) {
					sCamposErroFor.append("CPF,");
					bErroInfFor = true;
				}
			} else {
				// When NF-e import is enabled and the document has a DOCIMPORT value, the CNPJ,
				// state registration, CEP and phone checks are skipped.
				if(Aplicativo.ImportacaoNFe.equals("S") && (rsDocto.getString("DOCIMPORT") != null)) {
				} else {
					if (!Funcoes.ValidaCNPJ(rsDocto.getString("CNPJDEST"))) {
						sCamposErroFor.append("CNPJ,");
						bErroInfFor = true;
					}
					if (rsDocto.getString("INSCDEST") == null
							|| rsDocto.getString("INSCDEST").equals("")) {
						sCamposErroFor.append("Insc.Estadual,");
						bErroInfFor = true;
					}
					if (rsDocto.getString("CEPDEST") == null) {
						sCamposErroFor.append("CEP,");
						bErroInfFor = true;
					}
					if (rsDocto.getString("FONEDEST") == null) {
						sCamposErroFor.append("Telefone,");
						bErroInfFor = true;
					}
					
				}
			}
			// These address checks apply to both individuals and companies.
			if (rsDocto.getString("ENDDEST") == null) {
				sCamposErroFor.append("Endereço,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("BAIRDEST") == null) {
				sCamposErroFor.append("Bairro,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("CODMUNIC") == null) {
				sCamposErroFor.append("Cód.Município,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("UFDEST") == null) {
				sCamposErroFor.append("UF,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("CODPAIS") == null) {
				sCamposErroFor.append("Cód.País,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("DDDDEST") == null) {
				sCamposErroFor.append("DDD,");
				bErroInfFor = true;
			}
			if (bErroInfFor) {
				Funcoes
						.mensagemInforma(
								null,
								"Atenção: Faltando informações importantes do Fornecedor!\nObs: Preencher os campos: \n"
										+ sCamposErroFor.toString()
										+ " no cadastro.\nExportação abortada!");
				bRetorno = false;
			}

			// The method returns true only when both the branch check and the supplier check pass;
			// any exception leaves it false.
			if (!bErroInfFor && !bErroInfFil)
				bRetorno = true;

		} catch (Exception e) {
			// Errors are shown to the user only when NivelMensagens is above zero; they are always
			// printed to the stack trace.
			if (NivelMensagens > 0) {
				Funcoes.mensagemErro(emissor,
						"Erro - setando RS da Compra!\n" + e.toString(), true,
						con, e);
			}
			e.printStackTrace();
		}
		return bRetorno;
	}

	private void getPreferenciasNFe() {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL =  new StringBuffer();
		try {
			/**
			* SGPREFERE1: busca a tabela de frete.
			*/
			sSQL.append("SELECT P.TABFRETEVD ");
			sSQL.append("FROM SGPREFERE1 P WHERE P.CODEMP=? AND P.CODFILIAL=? ");
			
			ps = Aplicativo.con.prepareStatement(sSQL.toString());
			
			ps.setInt(1, Aplicativo.iCodEmp);
			// The branch comes from the master branch of SGPREFERE1, not from the current branch.
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));

			rs = ps.executeQuery();
			if (rs.next()) {
				// If no preferences row exists, usarfretenfe keeps its previous value.
				usarfretenfe = (rs.getString("TABFRETEVD") != null) ? rs
						.getString("TABFRETEVD").trim() : "";
			}

			rs.close();
			ps.close();
			rs = null;
			ps = null;
			sSQL = null;
		} catch (SQLException e) {
			if (NivelMensagens > 0) {
				// Model "65" (NFC-e) shows a timed message instead of the error dialog.
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro de SQL ao buscar Preferências!\n"
							+ e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor,
							"Erro de SQL ao buscar Preferências!\n"
									+ e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
			rs = null;
			ps = null;
			sSQL = null;
		} catch (Exception e) {
			if (NivelMensagens > 0) {
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro ao buscar Preferências!\n"
							+ e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor,
							"Erro ao buscar Preferências!\n" + e.toString(),
							true, con, e);
				}
			}
			e.printStackTrace();
			rs = null;
			ps = null;
			sSQL =  null;
		} finally {
			// These assignments only drop the references; if an exception occurs before the close
			// calls, the statement and result set are never closed.
			rs = null;
			ps = null;
			sSQL = null;
		}

	}
	
	private boolean ChaveAcessoNFe() {
		boolean bRetorno = false;
		try {

			chaveNFe = "";
			boolean bGeraChave = true;
			String serie = rsDocto.getString("SERIE").trim();
			String nNF = rsDocto.getString("DOCDOCTO").trim();
			String sDtEmis = Funcoes.sqlDateToStrDate(rsDocto
					.getDate("DTEMISSAO"));
			// Assumes sqlDateToStrDate returns a date laid out as dd/mm/yyyy: for "05/03/2024" the
			// month is "03", the year "24" and dataAAMM is "2403".
			String sMes = sDtEmis.toString().substring(3, 5);
			String sAno = sDtEmis.toString().substring(8, 10);
			String dataAAMM = sAno + sMes;
			String sChave = "";
			
			// tpNF "0" routes the key lookup and storage to purchases; any other value goes to
			// sales.
			if (tpNF.equals("0")) {
				sChave = FuncoesCompras.getChaveCompra(con, rsDocto.getInt("CODDOCTO"));
			} else {
				sChave = FuncoesVendas.getChaveVenda(con, rsDocto.getInt("CODDOCTO"));
			}
			// An existing key is kept only when it is exactly 44 characters and passes
			// validaChaveNFe against the branch CNPJ, series, number and year/month; otherwise a
			// new key is built.
			if ((sChave != null) && !sChave.trim().equals("")
					&& (sChave.trim().length() == 44)) {

				bGeraChave = false;
				if (!Funcoes.validaChaveNFe(rsInfoEmp
						.getString("CNPJFILIAL"), serie, Integer
						.parseInt(nNF), sChave, dataAAMM, false)) {
					bGeraChave = true;
					sChave = null;
				}
			}
			if ((sChave == null) || sChave.trim().equals("")
					|| (sChave.trim().length() < 44)) {
				bGeraChave = true;
			}

			if (!bGeraChave) {
				// The reused key is read from CHAVENFECTE on the document row, not from the value
				// returned by getChaveCompra/getChaveVenda above, so both must hold the same key.
				chaveNFe = rsDocto.getString("CHAVENFECTE").trim();
				// The stored key splits into 35 leading digits, the 8-digit random code at 35..42
				// and the single check digit at 43; this relies on the key being exactly 44
				// characters.
				CDV = chaveNFe.substring(43);
				codigoNFe = chaveNFe.substring(35,43);
				if (NivelMensagens > 0) {
					Funcoes.mensagemTemp("Chave de Acesso já gerada anteriormente!","Emissor " + EspNF,2);
				}

			} else {
				String cUF = rsInfoEmp.getString("CODUF").trim();
				String cnpjCpf = rsInfoEmp.getString("CNPJFILIAL").trim(); // CNPJ
				// ou
				// CPF do
				// emitente
				String tpEmis = CodDocFisc.equals("55") ? Aplicativo.TipoEmissaoNFe
						: Aplicativo.TipoEmissaoNFCe; // Tipo de emissão

				String cNF = aleatorioChaveNFe();
				StringBuilder chave = new StringBuilder();
				// Key layout, 43 digits before the check digit: cUF(2) + AAMM(4) + CNPJ/CPF(14) +
				// model(2) + series(3) + number(9) + tpEmis(1) + cNF(8).
				chave.append(FuncoesNFe400.lpadTo(cUF, 2, '0'));
				chave.append(FuncoesNFe400.lpadTo(dataAAMM, 4, '0'));
				// Non-digits are stripped, so a formatted CNPJ such as "12.345.678/0001-90"
				// becomes "12345678000190".
				chave.append(FuncoesNFe400.lpadTo(cnpjCpf.replaceAll("\\D", ""), 14, '0'));
				chave.append(FuncoesNFe400.lpadTo(CodDocFisc, 2, '0'));
				chave.append(FuncoesNFe400.lpadTo(serie, 3, '0'));
				chave.append(FuncoesNFe400.lpadTo(String.valueOf(nNF), 9, '0')); // 9
				// dígitos
				chave.append(FuncoesNFe400.lpadTo(tpEmis, 1, '0'));
				chave.append(FuncoesNFe400.lpadTo(cNF, 8, '0'));
				// The check digit is computed over the 43 digits built so far and then appended,
				// giving the 44-digit key.
				CDV = FuncoesNFe400.modulo11(chave.toString()) + "";
				chave.append(CDV);
				// codigoNFe and CDV are static and shared with the rest of the emitter, so they
				// must be set before geraNomesArquivos runs.
				codigoNFe = cNF;
				chaveNFe = chave.toString();
				bRetorno = true;
				if(tpNF.equals("0")) {
					FuncoesCompras.setChaveNFe(con,rsDocto.getInt("CODDOCTO"),chaveNFe);
				} else {
					FuncoesVendas.setChaveNFe(con,rsDocto.getInt("CODDOCTO"),chaveNFe);
				}
			}
			geraNomesArquivos();

			// Reached on both the reuse and the new-key paths, so the method returns true whenever
			// no exception occurs.
			bRetorno = true;
		} catch (Exception e) {
			if (NivelMensagens > 0) {
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro - Gerando a chave de acesso da NF-e!\n"
							+ e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor,
							"Erro - Gerando a chave de acesso da NF-e!\n"
									+ e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
		}
		return bRetorno;
	}

	/**
	 * Unlike ChaveAcessoNFe, this always builds a new key with a new random code and overwrites
	 * any key already stored for the document.
	 */
	private boolean ChaveAcessoNFeExp() {
		boolean bRetorno = false;
		try {
			chaveNFe = "";
			String serie = rsDocto.getString("SERIE").trim();
			String nNF = rsDocto.getString("DOCDOCTO").trim();
			String sDtEmis = Funcoes.sqlDateToStrDate(rsDocto.getDate("DTEMISSAO"));
			String sMes = sDtEmis.toString().substring(3,5);
			String sAno = sDtEmis.toString().substring(8,10);
			String dataAAMM = sAno+sMes;
			String sChave="";

			String cUF = rsInfoEmp.getString("CODUF").trim();
			String cnpjCpf = rsInfoEmp.getString("CNPJFILIAL").trim(); // CNPJ ou CPF do emitente 
			String tpEmis = CodDocFisc.equals("55") ? Aplicativo.TipoEmissaoNFe : Aplicativo.TipoEmissaoNFCe; // Tipo de emissão
			String cNF = aleatorioChaveNFe();
			StringBuilder chave = new StringBuilder();
			chave.append(FuncoesNFe400.lpadTo(cUF, 2, '0'));
			chave.append(FuncoesNFe400.lpadTo(dataAAMM, 4, '0'));
			chave.append(FuncoesNFe400.lpadTo(cnpjCpf.replaceAll("\\D",""), 14, '0'));
			chave.append(FuncoesNFe400.lpadTo(CodDocFisc, 2, '0'));
			chave.append(FuncoesNFe400.lpadTo(serie, 3, '0'));
			chave.append(FuncoesNFe400.lpadTo(String.valueOf(nNF), 9, '0')); // 9 dígitos
			chave.append(FuncoesNFe400.lpadTo(tpEmis, 1, '0'));
			chave.append(FuncoesNFe400.lpadTo(cNF, 8, '0'));
			CDV = FuncoesNFe400.modulo11(chave.toString()) + "";
			chave.append(CDV);
			codigoNFe = cNF;
			chaveNFe = chave.toString(); 
			if(tpNF.equals("0")) {
				FuncoesCompras.setChaveNFe(con,rsDocto.getInt("CODDOCTO"),chaveNFe);
			} else {
				FuncoesVendas.setChaveNFe(con,rsDocto.getInt("CODDOCTO"),chaveNFe);
			}
			geraNomesArquivos();
			bRetorno = true;
		} catch(Exception e) {
			if(NivelMensagens>0) {
				if(CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro - Gerando a chave de acesso da NF-e!\n" + e.toString(),"Emissor " +EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor, "Erro - Gerando a chave de acesso da NF-e!\n" + e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
		}
		return bRetorno;
	}

	
}
