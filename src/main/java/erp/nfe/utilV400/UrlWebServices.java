/*
 * Picks the web service or portal address for each NF-e and NFC-e operation from two inputs: a
 * state code and an environment flag. Most methods read the branch's state through
 * Funcoes.getUFFilial and Funcoes.getCodUFIBGE on Aplicativo.con and switch on it. They pick the
 * homologation address when the flag equals "2" and the production address otherwise. Every method
 * stores its choice in the single static url field and returns that field. So a state with no
 * case, or a failed URL construction, returns whatever an earlier call of any method left there,
 * or null if nothing has been assigned yet. Failures inside the try blocks are reported through
 * Funcoes.mensagemErro instead of being thrown.
 */
package erp.nfe.utilV400;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.net.URL;

/** Classe para selecionar web service de acordo com o estado do vendedor, ou de acordo com parÃ¢metros
 * 
 */
public class UrlWebServices {

	/**
	 * The one result slot shared by all methods. Each method writes it inside its try block and
	 * returns it, and nothing resets it between calls. It starts as null, so the first lookup
	 * whose state matches no case, or whose URL construction throws, returns null. Later lookups
	 * in the same situation return the address from the last successful assignment, even if
	 * another method made it.
	 */
	private static URL url;

	/**
	 * Takes the state code from the caller instead of reading the branch's state, so it can
	 * address any listed state. Most branches return the NfeConsulta4 or NFeConsultaProtocolo4
	 * endpoints. Only Tocantins in production and both Bahia environments return a
	 * cadastro-consultation path. Unlike NFeConsultaProtocolo, there is no case 99, and an int
	 * parameter rules out a null state.
	 */
	public static URL NFeConsultaCadastro(int iCodEstado) {

		// Only the URL assignments sit inside the try. The URL constructor throws
		// MalformedURLException for a string it cannot parse, and a null AmbienteNFe throws
		// NullPointerException at equals. The catch at the end turns either one into an error
		// message rather than letting it reach the caller.
		try {
			// There is no default branch. A code outside the listed ones, 0 for example, skips
			// every assignment and falls through to the return with url unchanged.
			switch (iCodEstado) {

			// The environment test only checks for "2". AmbienteNFe "2" gives the SVRS
			// homologation host, and "1" or any other non-null value gives the SVRS production
			// host. For example, code 11 with "1" returns
			// nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx.
			case 11: // RO Rondonia
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			// Acre is one of twelve states in this method that use both SVRS NfeConsulta4
			// addresses: 11, 12, 14, 16, 24, 25, 27, 28, 32, 33, 42 and 53. Tocantins uses only
			// the SVRS homologation one.
			case 12: // AC Acre
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			// Amazonas has its own sefaz.am.gov.br host with a services2 path and no .asmx suffix.
			// The two environments differ only in the homnfe and nfe host prefixes.
			case 13: // AM Amazonas
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homnfe.sefaz.am.gov.br/services2/services/NfeConsulta4");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.am.gov.br/services2/services/NfeConsulta4");
				break;
			// The braces around this branch only form a block. The if/else inside behaves exactly
			// as in the unbraced cases, and break still follows the block.
			case 14: // RR Roraima
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					
				}
				break;
			
			case 15: // PA Para
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hom.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
				else
					// 1-Producao
					url = new URL(
							"\thttps://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
				break;
			case 16: // AP Amapa
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			// Tocantins is the only state here whose two environments point at different services.
			// Homologation uses the SVRS NfeConsulta4 path like its neighbours, while production
			// uses the cadconsultacadastro4 path on the cad.svrs host.
			case 17: // TO Tocantins
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else{
					// 1-Producao
					url = new URL(
							"https://cad.svrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx");
				}
				break;
			case 21: // MA Maranhao
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hom.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
				else
					// 1-Producao
					url = new URL(
							"\thttps://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
				break;
			case 22: // PI Piaui
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
				   url = new URL(
						"https://hom.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
				else
				   url = new URL(
						"https://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
			    break; 
			// Ceará's addresses carry a WSDL query: upper case for homologation and lower case for
			// production. The query part stays in the returned URL exactly as written.
			case 23: // CE Ceara
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeConsultaProtocolo4?WSDL");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.ce.gov.br/nfe4/services/NFeConsultaProtocolo4?wsdl");
				break;
			case 24: // RN Rio Grande do Norte
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				}
				break;
			case 25: // PB	Paraiba
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			// Pernambuco's nfe-service paths carry neither a suffix nor a query. Homologation runs
			// on the nfehomolog host and production on the nfe host.
			case 26: // PE Pernambuco
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4");
				break;
			case 27: // AL Alagoas
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			case 28: // SE Sergipe
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			// Bahia is the only state in this method whose path names the CadConsultaCadastro4
			// service in both environments, on the hnfe host for homologation and the nfe host for
			// production.
			case 29: // BA Bahia
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hnfe.sefaz.ba.gov.br/webservices/CadConsultaCadastro4/CadConsultaCadastro4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.ba.gov.br/webservices/CadConsultaCadastro4/CadConsultaCadastro4.asmx");
				break;
			// Minas Gerais serves from an nfe2/services path. The hnfe host is for homologation
			// and the nfe host is for production.
			case 31: // MG Minas Gerais
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4");
				break;
			case 32: // ES EspÃ­ritoSanto
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			case 33: // RJ Rio de Janeiro
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			// São Paulo's paths are lower case and end in .asmx. Only the host changes between the
			// homologacao.nfe and nfe hosts.
			case 35: // SP SÃ£o Paulo
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeconsultaprotocolo4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.fazenda.sp.gov.br/ws/nfeconsultaprotocolo4.asmx");
				break;
			// Paraná, Mato Grosso (51) and Goiás (52) put a lower-case wsdl query after the
			// service path. Like Ceará's, the query stays part of the returned URL.
			case 41: // PR ParanÃ¡
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl");
				break;
			case 42: // SC Santa Catarina
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			// Rio Grande do Sul uses the sefazrs.rs.gov.br host, not the svrs.rs.gov.br host of
			// the SVRS states, even though the path ws/NfeConsulta/NfeConsulta4.asmx is the same.
			case 43: // RS Rio Grande do Sul
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;
			// Mato Grosso do Sul's production address fits on one line. The homologation host only
			// adds the hom. prefix to nfe.sefaz.ms.gov.br.
			case 50: // MS Mato Grosso do Sul
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hom.nfe.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4");
				else
					// 1-Producao
					url = new URL("https://nfe.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4");
				break;
			case 51: // MT Mato Grosso
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl");
				break;
			case 52: // GO Goias
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homolog.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl");
				break;
			// Distrito Federal is the last listed code. Any higher code, 99 included, reaches no
			// case in this method.
			case 53: // DF Distrito Federal
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				}
				break;

			}// fim do switch
		} catch (Exception e) {
			// Reports the failure by appending the exception text after a newline, and passes
			// Aplicativo.con and the exception itself to Funcoes.mensagemErro. The method then
			// returns url, which still holds its earlier value because the failing assignment
			// never completed.
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		// Returns the shared field rather than a local value. A caller that needs to know whether
		// this call succeeded cannot tell from the result alone.
		return url;
	}

	/**
	 * Returns the protocol-query endpoint for the given state, or for the branch's state when
	 * iCodEstado is null. tpEmis "1" selects the per-state switch. Any other non-null string
	 * selects the contingency branch, which ignores the state. A null tpEmis throws at equals
	 * inside the try, is reported, and leaves url unchanged.
	 */
	public static URL NFeConsultaProtocolo(String tpEmis, Integer iCodEstado) {

		// The default is resolved before the try. Any exception thrown by Funcoes.getUFFilial or
		// Funcoes.getCodUFIBGE here is not caught by this method and reaches the caller.
		if (iCodEstado == null)
			iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {

			// Compares with "1" exactly. For example, "01" or " 1" does not match and goes to the
			// contingency branch.
			if (tpEmis.equals("1")) {
				// Unboxes iCodEstado, which the default above has made non-null. Compared with
				// NFeConsultaCadastro, Tocantins production here uses the SVRS NfeConsulta4 path,
				// Bahia uses NFeConsultaProtocolo4, and there is an extra case 99.
				switch (iCodEstado) {
				// Example trace: tpEmis "1", iCodEstado null, branch in state 11 and AmbienteNFe
				// "2". The default sets 11, this case matches, and the SVRS homologation
				// NfeConsulta4 address is returned.
				case 11:// RO Rondonia
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				case 12:// AC Acre
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				case 13:// AM Amazonas
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homnfe.sefaz.am.gov.br/services2/services/NfeConsulta4");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.am.gov.br/services2/services/NfeConsulta4");
					break;
				case 14: // RR Roraima
					{
						if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
						else
							// 1-Producao
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					}
					break;
				case 15: // PA Para
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
					else
						// 1-Producao
						url = new URL(
								"\thttps://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
					break;
				case 16: // AP Amapa
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				// Both environments use the SVRS NfeConsulta4 path here, unlike the cadastro path
				// NFeConsultaCadastro returns for Tocantins production.
				case 17: // TO Tocantins
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					{						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					}
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				case 21: // MA Maranhao
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
					else
						// 1-Producao
						url = new URL(
								"\thttps://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
					break;

				case 22: // PI Piaui
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
					break;

				case 23: // CE Ceara
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeConsultaProtocolo4?WSDL");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.ce.gov.br/nfe4/services/NFeConsultaProtocolo4?wsdl");
					break;
				case 24: // RN Rio Grande do Norte
					{
						if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
						else
							// 1-Producao
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					}
					break;
				case 25: // PB	Paraiba
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				case 26: // PE Pernambuco
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4");
					break;
				case 27: // AL Alagoas
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				case 28: // SE Sergipe
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				// Bahia uses its own host with a NFeConsultaProtocolo4 webservices path. For
				// example, state 29 with AmbienteNFe "2" returns the hnfe.sefaz.ba.gov.br address.
				case 29: // BA Bahia
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hnfe.sefaz.ba.gov.br/webservices/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.ba.gov.br/webservices/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx");
					break;
				case 31: // MG Minas Gerais
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4");
					break;
				case 32: // ES EspÃ­ritoSanto
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				case 33: // RJ Rio de Janeiro
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				case 35: // SP SÃ£o Paulo
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeconsultaprotocolo4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.fazenda.sp.gov.br/ws/nfeconsultaprotocolo4.asmx");
					break;
				case 41: // PR ParanÃ¡
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl");
					break;
				case 42: // SC Santa Catarina
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				case 43: // RS Rio Grande do Sul
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				case 50: // MS Mato Grosso do Sul
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.nfe.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4");
					else
						// 1-Producao
						url = new URL("https://nfe.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4");
					break;
				case 51: // MT Mato Grosso
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl");
					break;
				case 52: // GO Goias
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homolog.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl");
					break;
				case 53: // DF Distrito Federal
					{
						if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
						else
							// 1-Producao
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					}
					break;

				// Code 99 is accepted only by this method and maps to the same SVRS addresses the
				// SVRS states use. Passing 99 to NFeConsultaCadastro leaves url unchanged.
				case 99: // SVRS
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
					break;
				}// fim do switch
			} else { // 'contingencia'
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL("");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
			}

		} catch (Exception e) {
			// Reached by a NullPointerException from tpEmis or AmbienteNFe as well as by a
			// malformed address. In each case url keeps its value from the last successful
			// assignment.
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		// With tpEmis "1" and a state that has no case, for example 0, the caller receives
		// whatever address the previous lookup stored.
		return url;
	}

	/**
	 * Reads the state from the branch and takes no tpEmis argument, so only Bahia's production
	 * branch reacts to the emission type, through Aplicativo.TipoEmissaoNFe. Pará, Maranhão and
	 * Piauí are sent to the SVRS status service here, whereas the other NF-e lookups send them to
	 * sefazvirtual.
	 */
	public static URL NFeStatusServico() {
		// Computed outside the try, so an exception from either Funcoes lookup is not reported by
		// the catch below and reaches the caller.
		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));
		try {
			// Sixteen codes map to the SVRS NfeStatusServico4 addresses: 11, 12, 14, 15, 16, 17,
			// 21, 22, 24, 25, 27, 28, 32, 33, 42 and 53. Eleven have their own hosts. Any other
			// code leaves url unchanged.
			switch (iCodEstado) {
			case 11: // RO Rondonia
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			case 12: // AC Acre
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			case 13: // AM Amazonas
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homnfe.sefaz.am.gov.br/services2/services/NfeStatusServico4");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico4");
				break;
			case 14: // RR	Roraima
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				}
				break;
			
			// Pará shares the SVRS status addresses here. For example, state 15 with AmbienteNFe
			// "1" returns nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx, not a
			// sefazvirtual address.
			case 15: // PA	Para
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;

			case 16: // AP	Amapa
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			case 17: // TO	Tocantins
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;

			case 21: // MA	Maranhao
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			case 22: // PI	Piaui
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			case 23: // CE Ceara
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeStatusServico4?WSDL");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.ce.gov.br/nfe4/services/NFeStatusServico4?wsdl");
				break;
			case 24: // RN Rio Grande do Norte
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				}
				break;

			case 25:// PB	Paraiba
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			case 26: // PE	Pernambuco
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4");

				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4");
				break;
			case 27:// AL	Alagoas
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			case 28: // SE	Sergipe
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;

			// Homologation always uses Bahia's hnfe host whatever the emission type. Only the
			// production side looks any further.
			case 29: // BA	Bahia
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hnfe.sefaz.ba.gov.br/webservices/NFeStatusServico4/NFeStatusServico4.asmx");
				else {
					if (Aplicativo.TipoEmissaoNFe.equals("1")) // 'Normal'
						url = new URL(
								"https://nfe.sefaz.ba.gov.br/webservices/NFeStatusServico4/NFeStatusServico4.asmx");
					else
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx");
				}

				break;
			case 31: // MG	Minas Gerais
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4");
				break;
			case 32: // ES	Espirito Santo
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			case 33: // RJ	Rio de Janeiro
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			// São Paulo's status paths are lower case, like its consultation ones, with only the
			// homologacao.nfe and nfe hosts differing.
			case 35: // SP	Sao Paulo
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homologacao.nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx");
				break;
			case 41: // PR ParanÃ¡
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeStatusServico4?wsdl");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefa.pr.gov.br/nfe/NFeStatusServico4?wsdl");
				break;
			case 42:// SC	SantaCatarina
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			// Rio Grande do Sul again uses the sefazrs host rather than svrs, with the
			// NfeStatusServico/NfeStatusServico4.asmx path.
			case 43: // RS Rio Grande do Sul
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;
			case 50:// MS	Mato Grosso do Sul
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hom.nfe.sefaz.ms.gov.br/ws/NFeStatusServico4");
				else
					// 1-Producao
					url = new URL("https://nfe.sefaz.ms.gov.br/ws/NFeStatusServico4");
				break;
			case 51:// MT	Mato Grosso
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico4?wsdl");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico4?wsdl");
				break;
			case 52:// GO	Goias
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homolog.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl");
				break;
			case 53: // DF	Distrito Federal
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				}
				break;
			}// fim do switch
		} catch (Exception e) {
			// A failure here leaves url as it was. For example, after NFeAutorizacao succeeded, a
			// failing status lookup would return that authorization address.
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		// Callers get the shared field. For a state with no case, the value comes from whichever
		// lookup last assigned it.
		return url;
	}

	/**
	 * Chooses the authorization endpoint. tpEmis "1" routes by the branch's state, and any other
	 * non-null value uses fixed contingency addresses. The state is read before the try, so it is
	 * computed even when the contingency branch ignores it.
	 */
	public static URL NFeAutorizacao(String tpEmis) {
		// Outside the try, so exceptions from these Funcoes calls reach the caller unreported.
		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));
		try {

			// A null tpEmis throws NullPointerException here, inside the try. It is reported, and
			// url keeps its previous value.
			if (tpEmis.equals("1")) {
				// Thirteen codes use the SVRS NFeAutorizacao4 addresses: 11, 12, 14, 16, 17, 24,
				// 25, 27, 28, 32, 33, 42 and 53. Pará, Maranhão and Piauí use sefazvirtual, and
				// eleven states have their own hosts. There is no case 99.
				switch (iCodEstado) {
				case 11: // RO Rondonia
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				case 12: // AC Acre
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				case 13: // AM Amazonas
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homnfe.sefaz.am.gov.br/services2/services/NfeAutorizacao4");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.am.gov.br/services2/services/NfeAutorizacao4");
					break;
				case 14: // RR Roraima
					{
						if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
						else
							// 1-Producao
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					}
					break;
				case 15: // PA Para
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeAutorizacao4/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeAutorizacao4/NFeAutorizacao4.asmx");
					break;
				case 16: // AP Amapa
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				case 17: // TO Tocantins
					// The braces wrap only the homologation assignment. The following else still
					// pairs with this if, so production behaves as in the unbraced cases.
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					{						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					}
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				case 21: // MA Maranhao
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeAutorizacao4/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeAutorizacao4/NFeAutorizacao4.asmx");
					break;

				case 22: // PI Piaui
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeAutorizacao4/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeAutorizacao4/NFeAutorizacao4.asmx");
					break;

				case 23: // CE Ceara
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeAutorizacao4?WSDL");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.ce.gov.br/nfe4/services/NFeAutorizacao4?wsdl");
					break;
				case 24: // RN Rio Grande do Norte
					{
						if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
						else
							// 1-Producao
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					}
					break;
				case 25: // PB	Paraiba
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				case 26: // PE Pernambuco
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeAutorizacao4");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeAutorizacao4");
					break;
				case 27: // AL Alagoas
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				case 28: // SE Sergipe
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				// Bahia authorizes on its own host under webservices/NFeAutorizacao4. The hnfe
				// prefix is for homologation and the nfe prefix is for production.
				case 29: // BA Bahia
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hnfe.sefaz.ba.gov.br/webservices/NFeAutorizacao4/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.ba.gov.br/webservices/NFeAutorizacao4/NFeAutorizacao4.asmx");
					break;
				case 31: // MG Minas Gerais
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeAutorizacao4");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.fazenda.mg.gov.br/nfe2/services/NFeAutorizacao4");
					break;
				case 32: // ES EspÃ­ritoSanto
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				case 33: // RJ Rio de Janeiro
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				case 35: // SP SÃ£o Paulo
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeautorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.fazenda.sp.gov.br/ws/nfeautorizacao4.asmx");
					break;
				case 41: // PR ParanÃ¡
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeAutorizacao4?wsdl");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefa.pr.gov.br/nfe/NFeAutorizacao4?wsdl");
					break;
				case 42: // SC Santa Catarina
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				case 43: // RS Rio Grande do Sul
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					break;
				// Mato Grosso do Sul's two addresses differ only in the hom. host prefix. The path
				// ws/NFeAutorizacao4 has no suffix.
				case 50: // MS Mato Grosso do Sul
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL("https://hom.nfe.sefaz.ms.gov.br/ws/NFeAutorizacao4");
					else
						// 1-Producao
						url = new URL("https://nfe.sefaz.ms.gov.br/ws/NFeAutorizacao4");
					break;
				case 51: // MT Mato Grosso
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeAutorizacao4?wsdl");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeAutorizacao4?wsdl");
					break;
				case 52: // GO Goias
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homolog.sefaz.go.gov.br/nfe/services/NFeAutorizacao4?wsdl");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.go.gov.br/nfe/services/NFeAutorizacao4?wsdl");
					break;
				case 53: // DF Distrito Federal
					{
						if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
						else
							// 1-Producao
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
					}
					break;
				}// fim do switch
			} else { // contingencia
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hom.svc.fazenda.gov.br/NfeAutorizacao/NfeAutorizacao.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
			}

		} catch (Exception e) {
			// Same reporting as the other lookups. The message text is the same across methods, so
			// the exception text appended to it is what tells one failure from another.
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		// For tpEmis "1" with an unlisted state, the returned address is whatever the last
		// assignment to url stored.
		return url;
	}

	/**
	 * Mirrors NFeAutorizacao. For tpEmis "1" each state maps to the same host family it gets
	 * there, with RetAutorizacao in place of Autorizacao in the path. For example, state 35 in
	 * production returns nfe.fazenda.sp.gov.br/ws/nferetautorizacao4.asmx.
	 */
	public static URL NFeRetAutorizacao(String tpEmis) {
		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {

			// As in NFeAutorizacao, only the exact string "1" selects the per-state switch, and a
			// null tpEmis is caught and reported below.
			if (tpEmis.equals("1")) {
				// The state comes from the branch, read before the try. Codes without a case, such
				// as 99, leave url as the previous lookup set it.
				switch (iCodEstado) {
				case 11:// RO Rondonia
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 12:// AC Acre
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 13:// AM	Amazonas
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homnfe.sefaz.am.gov.br/services2/services/NfeRetAutorizacao4");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.am.gov.br/services2/services/NfeRetAutorizacao4");
					break;
				case 14:// RR Roraima
					{
						if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
						else
							// 1-Producao
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					}
					break;
				// Pará, like Maranhão and Piauí, reaches the sefazvirtual NFeRetAutorizacao4
				// service.
				case 15:// PA Para
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx");
					break;
				case 16:// AP Amapa
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 17:// TO Tocantins
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					{						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					}
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 21:// MA Maranhao
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx");
					break;
				case 22: // PI Piaui
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx");
					break;

				case 23: // CE Ceara
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeRetAutorizacao4?WSDL");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.ce.gov.br/nfe4/services/NFeRetAutorizacao4?wsdl");
					break;
				case 24:// RN Rio Grande do Norte
					{
						if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
						else
							// 1-Producao
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					}
					break;
				case 25:// PB Paraiba
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 26:// PE Pernambuco
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeRetAutorizacao4");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeRetAutorizacao4");
					break;
				case 27: // AL Alagoas
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 28: // SE Sergipe
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				// Bahia keeps its own hnfe and nfe hosts under webservices/NFeRetAutorizacao4.
				case 29://BA Bahia
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hnfe.sefaz.ba.gov.br/webservices/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.ba.gov.br/webservices/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx");
					break;
				case 31:// MG Minas Gerais
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeRetAutorizacao4");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.fazenda.mg.gov.br/nfe2/services/NFeRetAutorizacao4");
					break;
				case 32:// ES EspÃ­ritoSanto
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 33:// RJ Rio de Janeiro
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 35: // SP SÃ£o Paulo
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homologacao.nfe.fazenda.sp.gov.br/ws/nferetautorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.fazenda.sp.gov.br/ws/nferetautorizacao4.asmx");
					break;
				case 41: // PR ParanÃ¡
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeRetAutorizacao4?wsdl");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefa.pr.gov.br/nfe/NFeRetAutorizacao4?wsdl");
					break;
				case 42: // SC Santa Catarina
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 43: // RS Rio Grande do Sul
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					break;
				case 50: // MS Mato Grosso do Sul
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL("https://hom.nfe.sefaz.ms.gov.br/ws/NFeRetAutorizacao4");
					else
						// 1-Producao
						url = new URL("https://nfe.sefaz.ms.gov.br/ws/NFeRetAutorizacao4");
					break;
				case 51: // MT Mato Grosso
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeRetAutorizacao4?wsdl");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeRetAutorizacao4?wsdl");
					break;
				case 52: // GO Goias
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://homolog.sefaz.go.gov.br/nfe/services/NFeRetAutorizacao4?wsdl");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.sefaz.go.gov.br/nfe/services/NFeRetAutorizacao4?wsdl");
					break;
				case 53: // DF Distrito Federal
					{
						if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
						else
							// 1-Producao
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
					}
					break;
				}// fim do switch
			} else { // contingencia
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL("");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
			}
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		// Returns the shared field. After a caught exception, that is the last successfully stored
		// address, or null if there is none.
		return url;
	}

	/**
	 * Routes the NFeInutilizacao4 service by the branch's state with no tpEmis split, so the
	 * emission type never changes the address. The same state groups as in NFeAutorizacao apply,
	 * with lower-case nfeinutilizacao paths on the SVRS hosts.
	 */
	public static URL NFeInutilizacao() {
		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));
		try {
			// Twenty-seven state codes are listed, and a code outside them leaves url unchanged
			// because there is no default.
			switch (iCodEstado) {
			case 11:// RO Rondonia
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			case 12:// AC Acre
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			// Amazonas' production address fits on one line. The homologation host adds only the
			// homnfe prefix.
			case 13:// AM Amazonas
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homnfe.sefaz.am.gov.br/services2/services/NfeInutilizacao4");
				else
					// 1-Producao
					url = new URL("https://nfe.sefaz.am.gov.br/services2/services/NfeInutilizacao4");
				break;
			case 14: // RR Roraima
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				}
				break;
			case 15:// PA Para
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hom.sefazvirtual.fazenda.gov.br/NFeInutilizacao4/NFeInutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://www.sefazvirtual.fazenda.gov.br/NFeInutilizacao4/NFeInutilizacao4.asmx");
				break;
			case 16:// AP Amapa
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			case 17:// TO Tocantins
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
				{					
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				}
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			case 21:// MA Maranhao
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hom.sefazvirtual.fazenda.gov.br/NFeInutilizacao4/NFeInutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://www.sefazvirtual.fazenda.gov.br/NFeInutilizacao4/NFeInutilizacao4.asmx");
				break;
			case 22: // PI Piaui
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hom.sefazvirtual.fazenda.gov.br/NFeInutilizacao4/NFeInutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://www.sefazvirtual.fazenda.gov.br/NFeInutilizacao4/NFeInutilizacao4.asmx");
				break;

			case 23: // CE Ceara
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeInutilizacao4?WSDL");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.ce.gov.br/nfe4/services/NFeInutilizacao4?wsdl");
				break;
			case 24:// RN Rio Grande do Norte
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				}
				break;
			case 25:// PB Paraiba
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			case 26: // PE Pernambuco
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeInutilizacao4");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeInutilizacao4");
				break;
			case 27:// AL Alagoas
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			case 28:// SE Sergipe
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			case 29:  // BA Bahia
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hnfe.sefaz.ba.gov.br/webservices/NFeInutilizacao4/NFeInutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.ba.gov.br/webservices/NFeInutilizacao4/NFeInutilizacao4.asmx");
				break;
			// The production branch follows the same rule as the others: any AmbienteNFe other
			// than "2" selects the nfe.fazenda.mg.gov.br address.
			case 31: // MG
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeInutilizacao4");
				else
					url = new URL(
							"https://nfe.fazenda.mg.gov.br/nfe2/services/NFeInutilizacao4");
				break;

			case 32:// ES Espirito Santo
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			case 33:// RJ Rio de Janeiro
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			case 35: // SP SÃ£o Paulo
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.fazenda.sp.gov.br/ws/nfeinutilizacao4.asmx");
				break;
			case 41: // PR ParanÃ¡
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeInutilizacao4?wsdl");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefa.pr.gov.br/nfe/NFeInutilizacao4?wsdl");
				break;
			case 42:// SC Santa Catarina
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			// Rio Grande do Sul again uses the sefazrs host with the lower-case nfeinutilizacao
			// path.
			case 43:  // RS Rio Grande do Sul
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfe-homologacao.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;
			case 50:// MS Mato Grosso do Sul
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL("https://hom.nfe.sefaz.ms.gov.br/ws/NFeInutilizacao4");
				else
					// 1-Producao
					url = new URL("https://nfe.sefaz.ms.gov.br/ws/NFeInutilizacao4");
				break;
			case 51:// MT Mato Grosso
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeInutilizacao4?wsdl");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeInutilizacao4?wsdl");
				break;
			case 52:// GO Goias
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://homolog.sefaz.go.gov.br/nfe/services/NFeInutilizacao4?wsdl");
				else
					// 1-Producao
					url = new URL(
							"https://nfe.sefaz.go.gov.br/nfe/services/NFeInutilizacao4?wsdl");
				break;
			case 53: // DF Distrito Federal
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
					else
						// 1-Producao
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				}
				break;
			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		// As in every method here, the result is the shared field, not a value local to this call.
		return url;
	}

	public static URL NFeRecepcaoEvento(String uf) {

		// Read before the try, so it is always computed, even when uf "91" leads to an address
		// that does not depend on it.
		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));
		try {
			// Twenty-seven codes, with no case 99 and no default. For an unlisted branch state,
			// even uf "91" leaves url unchanged, because no branch runs.
			switch (iCodEstado) {
			case 11:// RO Rondonia
				// The nested if/else statements bind as written. Each inner else belongs to its uf
				// test, and the outer else belongs to the AmbienteNFe test, because the inner
				// if/else forms one complete statement.
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;

			case 12:// AC Acre
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			// Amazonas' own event service is RecepcaoEvento4 under services2. A uf of "91" still
			// overrides it with the national address.
			case 13://AM Amazonas
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://homnfe.sefaz.am.gov.br/services2/services/RecepcaoEvento4");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.sefaz.am.gov.br/services2/services/RecepcaoEvento4");
				break;
			case 14: // RR Roraima
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			// Pará, Maranhão and Piauí use sefazvirtual's NFeRecepcaoEvento4 unless uf is "91".
			case 15:// PA	Para
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
				break;
			case 16:// AP Amapa
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			case 17: // TO
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			case 21:// MA Maranhao
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
				break;
			case 22: // PI
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://hom.sefazvirtual.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://www.sefazvirtual.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
				break;
			case 23://CE Ceara
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeRecepcaoEvento4?WSDL");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.sefaz.ce.gov.br/nfe4/services/NFeRecepcaoEvento4?wsdl");
				break;

			case 24: // RN
				{
					if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
						if (uf.equals("91"))
							url = new URL(
									"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
						else
							url = new URL(
									"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
					else
						// 1-Producao
						if (uf.equals("91"))
							url = new URL(
									"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
						else
							url = new URL(
									"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				}
				break;
			case 25: // PB
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;

			case 26://PE Pernambuco
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeRecepcaoEvento4");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeRecepcaoEvento4");
				break;
			case 27: // AL Alagoas
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			case 28: // SE
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			case 29://BA Bahia
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://hnfe.sefaz.ba.gov.br/webservices/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.sefaz.ba.gov.br/webservices/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
				break;
			case 31: // MG Minas Gerais
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx");
					else
						url = new URL(
								"https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeRecepcaoEvento4");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.fazenda.mg.gov.br/nfe2/services/NFeRecepcaoEvento4");
				break;
			case 32: // ES	EspÃ­rito Santo
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			case 33: // RJ	Rio de Janeiro
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			case 35: // SP SÃ£o Paulo
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://homologacao.nfe.fazenda.sp.gov.br/ws/nferecepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.fazenda.sp.gov.br/ws/nferecepcaoevento4.asmx");
				break;
			case 41: // PR ParanÃ¡
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeRecepcaoEvento4?wsdl");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.sefa.pr.gov.br/nfe/NFeRecepcaoEvento4?wsdl");
				break;
			case 42: // SC Santa Catarina
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			// For Rio Grande do Sul, uf other than "91" gives the sefazrs recepcaoevento4 address
			// in the chosen environment.
			case 43: // RS Rio Grande do Sul
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe-homologacao.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			case 50:// MS Mato Grosso do Sul
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://hom.nfe.sefaz.ms.gov.br/ws/NFeRecepcaoEvento4");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL("https://nfe.sefaz.ms.gov.br/ws/NFeRecepcaoEvento4");
				break;
			case 51://MT Mato Grosso
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://homologacao.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento4?wsdl");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento4?wsdl");
				break;
			case 52://GO Goias
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://homolog.sefaz.go.gov.br/nfe/services/NFeRecepcaoEvento4?wsdl");
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.sefaz.go.gov.br/nfe/services/NFeRecepcaoEvento4?wsdl");
				break;
			// The braces around the homologation else only form a block, and the production else
			// still pairs with the AmbienteNFe test.
			case 53:// DF Distrito Federal
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					if (uf.equals("91"))
						url = new URL(
								"https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else{
						url = new URL(
								"https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
					}
				else
					// 1-Producao
					if (uf.equals("91"))
						url = new URL(
								"https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
					else
						url = new URL(
								"https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;
			}// fim do switch

		} catch (Exception e) {
			// Catches NullPointerException from uf or AmbienteNFe as well as a malformed URL. It
			// reports the failure and leaves url as it was.
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		// Returns the shared field, which a later lookup of any method will overwrite.
		return url;
	}

	/**
	 * Unlike the switch-only lookups, it assigns the national NFeConsultaDest address before the
	 * switch, so every state, listed or not, gets a fresh value. Only Bahia (29) overrides it with
	 * its own NfeConsulta.asmx service.
	 */
	public static URL consultaNFe() {

		// Read outside the try. A failure in these Funcoes calls reaches the caller before any
		// address is chosen.
		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			// This default runs first. Removing it would make unlisted states return the previous
			// lookup's address, as in the other methods.
			if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
				url = new URL(
						"https://hom.nfe.fazenda.gov.br/NFeConsultaDest/NFeConsultaDest.asmx");
			else
				url = new URL(
						"https://www.nfe.fazenda.gov.br/NFeConsultaDest/NFeConsultaDest.asmx");

			switch (iCodEstado) {
			case 29: // BA
				if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://hnfe.sefaz.ba.gov.br/webservices/NfeConsulta/NfeConsulta.asmx");
				else
					url = new URL(
							"https://nfe.sefaz.ba.gov.br/webservices/NfeConsulta/NfeConsulta.asmx");
				break;
			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		// Because of the default, url is replaced on every successful call here, whatever the
		// state.
		return url;
	}

	public static URL downloadXml() {

		try {
			if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
				url = new URL(
						"https://hom.nfe.fazenda.gov.br/NfeDownloadNF/NfeDownloadNF.asmx");
			else
				url = new URL(
						"https://www.nfe.fazenda.gov.br/NfeDownloadNF/NfeDownloadNF.asmx");
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		// The only way to get a stale value here is a caught exception, such as a null
		// AmbienteNFe.
		return url;
	}

	/**
	 * Built the same way as downloadXml, but production uses the www1 host prefix while
	 * homologation uses the hom. prefix.
	 */
	public static URL distribuicaoDFe() {
		try {
			if (Aplicativo.AmbienteNFe.equals("2")) // 2-Homologacao
				url = new URL(
						"https://hom.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx");
			else
				url = new URL(
						"https://www1.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx");
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		return url;
	}

	// ==================NFCe=========================

	public static URL consultaQrCode() {
		// The NFC-e lookups read Aplicativo.AmbienteNFCe, a setting separate from AmbienteNFe, so
		// NF-e and NFC-e can point at different environments. Only 15, 17, 29, 35 and 52 have a page
		// here. Any other state leaves url untouched and returns the previous value.
		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			switch (iCodEstado) {
			// Pará's homologation and production pages share the appnfc.sefa.pa.gov.br host. They
			// differ only in the portal-homologacao and portal path segments.
			case 15:// PA Para

				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://appnfc.sefa.pa.gov.br/portal-homologacao/view/consultas/nfce/nfceForm.seam");
				else
					url = new URL(
							"https://appnfc.sefa.pa.gov.br/portal/view/consultas/nfce/nfceForm.seam");
				break;
			// Tocantins returns the same danfeNFCe pages on the sefaz.go.gov.br hosts as Goiás
			// (52), over plain http in both environments.
			case 17: // TO
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"http://homolog.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe");
				else
					url = new URL(
							"http://nfe.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe");
				break;
			// Bahia's qrcode.aspx page is on the hnfe host for homologation and the nfe host for
			// production, both over http.
			case 29:
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"http://hnfe.sefaz.ba.gov.br/servicos/nfce/qrcode.aspx");
				else
					url = new URL(
							"http://nfe.sefaz.ba.gov.br/servicos/nfce/qrcode.aspx");
				break;
			case 35: // SP Sao Paulo
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://www.homologacao.nfce.fazenda.sp.gov.br/qrcode");
				else
					url = new URL(
							"https://www.nfce.fazenda.sp.gov.br/qrcode");
				break;
			case 52://GO Goias
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"http://homolog.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe");
				else
					url = new URL(
							"http://nfe.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe");
				break;
			}
		}

		catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
			// Besides reporting through mensagemErro, this method and getUrlChave also print the
			// stack trace to standard error. The other lookups do not.
			e.printStackTrace();
		}// fim do try

		return url;

	}

	/**
	 * Covers the same five states as consultaQrCode. Pará, Tocantins and Goiás return the same
	 * pages there and here. Only Bahia and São Paulo differ, pointing to their consulta page instead
	 * of the qrcode page.
	 */
	public static URL getUrlChave() {
		// Read before the try, as in consultaQrCode. Codes other than 15, 17, 29, 35 and 52 return
		// url unchanged.
		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			switch (iCodEstado) {
			case 15:
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://appnfc.sefa.pa.gov.br/portal-homologacao/view/consultas/nfce/nfceForm.seam");
				else
					url = new URL(
							"https://appnfc.sefa.pa.gov.br/portal/view/consultas/nfce/nfceForm.seam");
				break;
			case 17: // TO
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"http://homolog.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe");
				else
					url = new URL(
							"http://nfe.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe");
				break;
			case 29:
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"http://hinternet.sefaz.ba.gov.br/nfce/consulta");
				else
					url = new URL("http://www.sefaz.ba.gov.br/nfce/consulta");
				break;
			case 35: // SP Sao Paulo
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://www.homologacao.nfce.fazenda.sp.gov.br/consulta");
				else
					url = new URL("https://www.nfce.fazenda.sp.gov.br/consulta");
				break;
				case 52://GO Goias
					if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
						url = new URL(
								"http://homolog.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe");
					else
						url = new URL(
								"http://nfe.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe");
					break;
			}
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
			e.printStackTrace();
		}// fim do try

		return url;
	}

	/**
	 * Assigns the SVRS NFC-e address before the switch, based on AmbienteNFCe, and the Bahia case
	 * assigns the very same strings. As a result, every state gets the SVRS nfce host. For
	 * example, state 35 with AmbienteNFCe "1" returns
	 * nfce.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx.
	 */
	public static URL NFCeAutorizacao() {
		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			// The default comes first so that unlisted states never fall back on an earlier
			// lookup's address. A state only needs its own case where its address differs from
			// this one.
			if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
				url = new URL(
						"https://nfce-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
			else
				url = new URL(
						"https://nfce.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");

			// A new state case can override the default. Without a matching case, the SVRS address
			// above stays.
			switch (iCodEstado) {
			case 29: // BA
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfce-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
				else
					url = new URL(
							"https://nfce.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx");
				break;

			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		return url;
	}

	/**
	 * Same structure as NFCeAutorizacao: the SVRS NFC-e NFeRetAutorizacao4 address is assigned
	 * first, and Bahia's case repeats it, so the result depends only on AmbienteNFCe.
	 */
	public static URL NFCeRetAutorizacao() {

		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
				url = new URL(
						"https://nfce-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
			else
				url = new URL(
						"https://nfce.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");

			switch (iCodEstado) {
			case 29: // BA
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfce-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
				else
					url = new URL(
							"https://nfce.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx");
				break;

			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		return url;

	}

	/**
	 * The SVRS nfeinutilizacao4 address for NFC-e is set before the switch, and the Bahia case
	 * assigns the identical strings, so every state resolves to the nfce or nfce-homologacao SVRS
	 * host.
	 */
	public static URL NFCeInutilizacao() {

		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
				url = new URL(
						"https://nfce-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
			else
				url = new URL(
						"https://nfce.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");

			switch (iCodEstado) {
			case 29: // BA
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfce-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				else
					url = new URL(
							"https://nfce.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx");
				break;

			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		return url;
	}

	/**
	 * The default is the SVRS NfeConsulta4 address on the nfce hosts. Code 29 reassigns the same
	 * values, so state 35 and state 29 get identical results for the same AmbienteNFCe.
	 */
	public static URL NFCeConsultaProtocolo() {

		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
				url = new URL(
						"https://nfce-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
			else
				url = new URL(
						"https://nfce.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");

			switch (iCodEstado) {
			case 29: // BA
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfce-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				else
					url = new URL(
							"https://nfce.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx");
				break;

			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		return url;
	}

	/**
	 * Sets the SVRS NfeStatusServico4 address on the nfce hosts first. The Bahia case sets the
	 * same strings, and any other state keeps the default.
	 */
	public static URL NFCeStatusServico() {

		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
				url = new URL(
						"https://nfce-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
			else
				url = new URL(
						"https://nfce.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");

			switch (iCodEstado) {
			case 29: // BA
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfce-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				else
					url = new URL(
							"https://nfce.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx");
				break;

			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		return url;
	}

	/**
	 * Homologation goes to the nfce-homologacao.sefazrs.rs.gov.br recepcaoevento4 address and
	 * production to the nfce.svrs.rs.gov.br one. Bahia's case repeats both, so only AmbienteNFCe
	 * changes the result.
	 */
	public static URL NFCeRecepcaoEvento() {

		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
				url = new URL(
						"https://nfce-homologacao.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
			else
				url = new URL(
						"https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");

			switch (iCodEstado) {
			case 29: // BA
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL(
							"https://nfce-homologacao.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				else
					url = new URL(
							"https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx");
				break;

			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		return url;
	}

	public static URL NFCeConsultaDest() {

		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
				url = new URL("");
			else
				url = new URL("");

			switch (iCodEstado) {
			case 29: // BA

				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL("");
				else
					url = new URL("");
				break;

			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		return url;
	}

	public static URL NFCeDownload() {

		int iCodEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));

		try {
			if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
				url = new URL("");
			else
				url = new URL("");

			switch (iCodEstado) {
			case 29: // BA
				if (Aplicativo.AmbienteNFCe.equals("2")) // 2-Homologacao
					url = new URL("");
				else
					url = new URL("");
				break;

			}// fim do switch
		} catch (Exception e) {
			Funcoes.mensagemErro(null,
					"Erro ao pegar Url WebService!\n" + e.toString(), true,
					Aplicativo.con, e);
		}// fim do try

		return url;
	}

}
