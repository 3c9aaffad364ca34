/*
 * Imports sales orders from a JSON file into the order tables, one order per transaction, and
 * builds a per-order report. importar checks the file header and passes each entry of "pedidos" to
 * processaPedido. processaPedido collects every validation error for dates, seller, payment plan,
 * items and customer before any INSERT, and only a clean order inserts its header and items and
 * commits. The customer is resolved by document, then by exact name, then by the operator
 * callback, and finally by falling back to the Cliente Consumidor; decisions are memorized per
 * file in a map passed down through the calls. The returned Resumo feeds gravaRetorno and
 * getTextoResumo, while verificaOrigem is a separate pre-check of the issuing company's CNPJ.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.elsatia.componentes.ListaCampos;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; all state of one import lives in the Resumo and the decision map that
 * importar creates for that call.
 */
public class ImportaPedidoJSON {

	public static final String LAYOUT = "newgrid-pedido-importacao";
	/**
	 * Must equal the file's versao_layout after trimming, and is also written into the return
	 * file.
	 */
	public static final String VERSAO = "1.0";

	// status possiveis para cada pedido (devolvidos para o NewGrid):
	public static final String ST_IMPORTADO = "importado";
	public static final String ST_REJEITADO = "rejeitado";
	/**
	 * Set only when id_externo already exists in VDPEDIDO and the operator does not choose to
	 * import it again; codPed then holds the existing order.
	 */
	public static final String ST_DUPLICADO = "duplicado";

	// em caso de duvida na identificacao do cliente, o pedido eh vinculado ao
	// Cliente Consumidor e uma observacao eh gravada no pedido, indicando que
	// o cliente do arquivo deve ser conferido/corrigido.
	private static final int COD_CLI_CONSUMIDOR = 1;

	// resultado da importacao de um pedido (vai para o arquivo de retorno)
	public static class ResultadoPedido {
		public String idExterno = "";
		/**
		 * A new result counts as rejected until processaPedido explicitly promotes it to importado
		 * or duplicado.
		 */
		public String status = ST_REJEITADO;
		public Integer codPed = null;  // null = nao gravado
		public String clienteArquivo = "";
		/**
		 * Any entry here forces status rejeitado at the end of processaPedido, so errors and
		 * status never disagree.
		 */
		public List<String> erros = new ArrayList<String>();
		public List<String> avisos = new ArrayList<String>();

		/**
		 * Errors come first, then warnings, in a new list, so callers can't change the result's
		 * own lists through it.
		 */
		public List<String> getMensagens() {
			List<String> msgs = new ArrayList<String>(erros);
			msgs.addAll(avisos);
			return msgs;
		}
	}

	/**
	 * Outcome of one import: file-level warnings plus one ResultadoPedido per entry of the pedidos
	 * array, in file order, including entries that were not objects.
	 */
	public static class Resumo {
		public List<String> avisosGerais = new ArrayList<String>();
		public List<ResultadoPedido> pedidos = new ArrayList<ResultadoPedido>();

		/**
		 * Linear count over all results; getTextoResumo uses it for the three totals.
		 */
		public int getQtd(String status) {
			int qtd = 0;
			for (ResultadoPedido p : pedidos) {
				if (p.status.equals(status)) {
					qtd++;
				}
			}
			return qtd;
		}

		/**
		 * Returns the code of the first imported order in file order, or null when none was
		 * imported; duplicates are skipped even though they carry a codPed.
		 */
		public Integer getPrimeiroImportado() {
			for (ResultadoPedido p : pedidos) {
				if (ST_IMPORTADO.equals(p.status)) {
					return p.codPed;
				}
			}
			return null;
		}
	}

	// --- cliente nao identificado: candidatos sugeridos ao operador / decisao tomada ---

	public static class ClienteSugerido {
		public int codCli;
		public String descricao = "";  // "código - razão social - documento"
	}

	/**
	 * Operator answer for an unidentified customer; codCli matters only for EXISTENTE, and
	 * naoIdentificado checks it against active customers before using it.
	 */
	public static class Decisao {

		public static final int CONSUMIDOR = 0;
		public static final int EXISTENTE = 1;
		public static final int CADASTRAR = 2;
		public static final int NAO_IMPORTAR = 3;

		public int tipo = CONSUMIDOR;
		public int codCli = 0;

		public Decisao(int tipo, int codCli) {
			this.tipo = tipo;
			this.codCli = codCli;
		}
	}

	// callback chamado quando o cliente nao pode ser identificado de forma segura.
	// Sem callback (null), a politica padrao eh: vincular o Cliente Consumidor e
	// gravar uma observacao no pedido para conferencia.
	public interface EscolheCliente {

		/**
		 * faltantes lists what prevents registering the customer, and sugestoes holds up to ten
		 * candidates ordered by getSugestoes. Returning null means no decision: the caller's
		 * default applies and nothing is memorized, so the same customer is asked about again in
		 * the next order.
		 */
		Decisao escolher(String idExterno, String clienteNome, String clienteDocumento,
				String motivo, List<String> faltantes, List<ClienteSugerido> sugestoes);

		// chamado quando o id_externo JA FOI IMPORTADO. Permite sobrescrever o padrao
		// (nao importar duplicado). pedidosExistentes traz um resumo de cada pedido ja
		// importado com esse id_externo, para o operador conferir.
		default boolean importarDuplicado(String idExterno, String pedidoArquivo,
				List<String> pedidosExistentes) {
			// The default keeps duplicates out; returning true makes processaPedido go on and
			// insert another order with the same id_externo.
			return false;
		}

	}

	// --- cliente candidato do banco (interno) ---

	private static class Candidato {

		int codCli;
		String raz = "";
		String nome = "";
		String doc = "";
		/**
		 * False only when ATIVOCLI is exactly N, so a null flag counts as active.
		 */
		boolean ativo = true;
		boolean exato = false; // razao social ou nome == descricao do arquivo (normalizados)
		/**
		 * Word-set similarity from 0 to 1 against the better of razao social and nome; 0.40 or
		 * more makes the candidate a suggestion.
		 */
		double sim = 0.0;

	}

	// --- produto / item ja resolvidos ---

	private static class ProdutoImp {

		int codProd;
		String descProd = "";
		String codUnid = "";
		/**
		 * True only when ATIVOPROD is S.
		 */
		boolean ativo;
		String codBarProd;
		String refProd;
		/**
		 * May be null; used as the unit price when the item has no preco_unitario.
		 */
		BigDecimal precoBase;
		Integer codAlmox; // null = nao definido

	}

	/**
	 * A validated item ready for gravaItens: montaItem returns one only with a positive quantity
	 * and a non-null, non-negative price.
	 */
	private static class ItemImp {

		ProdutoImp prod;
		BigDecimal qtd;
		BigDecimal preco;
		/**
		 * Built from lot, dates and item observation, prefixed with the product description; when
		 * empty, OBSITPED is written as NULL.
		 */
		String obs = "";

	}

	// resultado da deteccao do cliente do pedido
	private static class ClienteImp {
		int codCli = COD_CLI_CONSUMIDOR;            // cliente efetivo do pedido
		boolean cadastrar = false;          // cliente nao existe mas sera cadastrado
		boolean consumidor = false;         // cliente nao identificado -> usou o Consumidor
		boolean naoImportar = false;        // pedido pulado por decisao do operador
		String chave = null;                // documento normalizado ou "N"+nome
		String aviso = null;
	}

	/**
	 * Shared formatter for the dd/MM/yyyy dates shown in messages and item observations; dates
	 * stored in the database go through java.sql.Date instead.
	 */
	private static final SimpleDateFormat FMT_DATA = new SimpleDateFormat("dd/MM/yyyy");


	// =================================================================
	//  ANALISE DE ORIGEM (bloqueia importar arquivo de outra empresa)
	// =================================================================

	private static JSONObject lerArquivo(File arq) throws Exception {
		// Reads the whole file as UTF-8 and drops a leading byte-order mark, which JSONObject
		// would otherwise reject as the first character.
		String sTexto = new String(java.nio.file.Files.readAllBytes(arq.toPath()), StandardCharsets.UTF_8);
		if (sTexto.length() > 0 && sTexto.charAt(0) == '\uFEFF') {
			sTexto = sTexto.substring(1);
		}
		return new JSONObject(sTexto);
	}

	/*
	 * Compara o CNPJ da origem do arquivo com o CNPJ desta filial.
	 * Devolve MENSAGEM DE ERRO quando o arquivo eh de outra empresa (nao importa),
	 * ou NULL quando ok (ou arquivo invalido — esse erro aparece na importar()).
	 */
	public static String verificaOrigem(Connection con, File arq) {

		try {

			JSONObject raiz = lerArquivo(arq);

			JSONObject origem = raiz.optJSONObject("origem");

			// Files without an origem block pass, so the check blocks only when both CNPJs are
			// known and differ.
			if (origem == null) {
				return null;
			}

			// Only digits are compared, so a formatted and an unformatted CNPJ of the same company
			// match.
			String sCnpjArq = soDigitos(origem.optString("cnpj", ""));

			String sCnpjFil = soDigitos(Funcoes.getCNPJFilialSemForm(con));

			if (sCnpjArq.length() <= 0 || sCnpjFil.length() <= 0) {
				return null;
			}

			if (!sCnpjArq.equals(sCnpjFil)) {
				return "O arquivo é da empresa " + origem.optString("empresa", "") + " (CNPJ " + sCnpjArq + "),\n"
						+ "diferente do CNPJ desta filial (" + sCnpjFil + ").";
			}

		} catch (Exception err) {
			// arquivo invalido: deixa escapar para a importar() tratar
		}

		return null;

	}

	// =================================================================
	//  IMPORTACAO
	// =================================================================

	public static Resumo importar(Connection con, File arq) throws Exception {
		// Without a callback, every unidentified customer follows the default policy and
		// duplicates are never imported again.
		return importar(con, arq, null);
	}

	public static Resumo importar(Connection con, File arq, EscolheCliente escolha) throws Exception {

		// decisoes sobre clientes nao identificados, memorizadas por arquivo:
		// se o mesmo cliente nao identificado aparecer em mais de um pedido do arquivo,
		// o operador eh questionado apenas uma vez
		Map<String, Decisao> decisoes = new HashMap<String, Decisao>();

		Resumo resumo = new Resumo();

		JSONObject raiz = null;
		try {
			raiz = lerArquivo(arq);
		} catch (Exception err) {
			throw new Exception("O arquivo não é um JSON válido: " + err.getMessage());
		}

		// The value is trimmed before the comparison, so " 1.0 " is accepted while "1.00" is not.
		if (!VERSAO.equals(raiz.optString("versao_layout", "").trim())) {
			throw new Exception("Versão do layout não suportada: \"" + raiz.optString("versao_layout", "")
					+ "\" (esperado " + VERSAO + ").");
		}

		JSONArray aPedidos = raiz.optJSONArray("pedidos");

		if (aPedidos == null || aPedidos.length() == 0) {
			throw new Exception("O arquivo não tem nenhum pedido na lista \"pedidos\".");
		}

		// A count that disagrees with the list only adds a general warning; every entry of the
		// list is still processed.
		if (raiz.has("total_pedidos") && raiz.optInt("total_pedidos", -1) != aPedidos.length()) {
			resumo.avisosGerais
					.add("O arquivo informa " + raiz.optInt("total_pedidos", -1) + " pedido(s), mas a lista tem "
							+ aPedidos.length() + ".");
		}

		// Stops the whole import before any order is touched, because duplicate detection depends
		// on IDEXTERNOPED.
		verificaColuna(con);

		// preferencia: pode gravar item com preco zero (produto sem preco no cadastro)
		boolean bUsaPrecoZero = getUsaPrecoZero(con);

		String sOrigem = raiz.optJSONObject("origem") != null
				? raiz.optJSONObject("origem").optString("empresa", "")
				: "";

		// cada pedido eh gravado em transacao manual; o modo original eh restaurado no fim
		boolean bAutoCommit = con.getAutoCommit();
		// From here on nothing is persisted until processaPedido commits; the lookup helpers
		// commit right after each read, which ends those short read transactions.
		con.setAutoCommit(false);

		try {

			for (int i = 0; i < aPedidos.length(); i++) {

				JSONObject ped = aPedidos.optJSONObject(i);

				// A non-object entry becomes a rejected result with a positional id, so the report
				// keeps one line per entry.
				if (ped == null) {
					ResultadoPedido r = new ResultadoPedido();
					r.idExterno = "(pedido " + (i + 1) + " da lista)";
					r.erros.add("Pedido inválido na lista.");
					resumo.pedidos.add(r);
					continue;
				}

				// processaPedido catches its own exceptions, so a failing order does not stop the
				// loop.
				resumo.pedidos.add(processaPedido(con, ped, sOrigem, bUsaPrecoZero, escolha, decisoes));

			}

			return resumo;

		} finally {
			// Runs even when an exception escapes, so the caller's connection gets its original
			// auto-commit mode back.
			con.setAutoCommit(bAutoCommit);
		}

	}

	/**
	 * Probes for IDEXTERNOPED with a query that can return no rows (WHERE 1=0). Any failure of the
	 * probe is reported with the missing-column message.
	 */
	private static void verificaColuna(Connection con) throws Exception {
		try {
			PreparedStatement ps = con.prepareStatement("SELECT FIRST 1 IDEXTERNOPED FROM VDPEDIDO WHERE 1=0");
			ps.executeQuery().close();
			ps.close();
		} catch (Exception err) {
			try {
				// The rollback ends the failed statement's transaction; a rollback failure is
				// ignored, so the caller receives the column message.
				con.rollback();
			} catch (Exception ignore) {
			}
			throw new Exception("O banco de dados não tem a coluna VDPEDIDO.IDEXTERNOPED.\n"
					+ "Aplique o script Script_ImportaPedidoJSON.sql antes de importar.");
		}

	}

	/**
	 * Reads USAPRECOZERO for the current company and the master branch of SGPREFERE1. Only S
	 * enables zero prices; any failure is logged and returns false, and items without a price are
	 * then rejected.
	 */
	private static boolean getUsaPrecoZero(Connection con) {
		boolean bRet = false;
		try {
			PreparedStatement ps = con
					.prepareStatement("SELECT USAPRECOZERO FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				bRet = "S".equals(rs.getString(1));
			}
			rs.close();
			ps.close();
			con.commit();
		} catch (Exception err) {
			err.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Validates one order and, only if no error was collected, inserts it in one transaction;
	 * problems go into the returned result instead of exceptions. decisoes is shared by all orders
	 * of the file and can gain an entry here after a customer is registered.
	 */
	private static ResultadoPedido processaPedido(Connection con, JSONObject ped, String sOrigem,
			boolean bUsaPrecoZero, EscolheCliente escolha, Map<String, Decisao> decisoes) {

		ResultadoPedido r = new ResultadoPedido();
		// Read before the try, so even a failed order reports its id, cut to 60 characters.
		r.idExterno = texto(ped, "id_externo", 60);

		try {

			// An empty id is rejected before any lookup, since duplicates are detected by it.
			if (r.idExterno.length() == 0) {
				r.erros.add("id_externo não informado.");
				return r;
			}

			// duplicado: apenas consulta (nao reserva codigo de pedido)
			Integer codPedExist = getCodPedPorIdExterno(con, r.idExterno);
			if (codPedExist != null) {

				r.clienteArquivo = texto(ped.optJSONObject("cliente"), "nome_razao_social", 100);

				// The operator sees a summary of every order already saved with this id; only if
				// the callback returns true does the flow continue and insert another one.
				List<String> existentes = getResumoPedidosPorIdExterno(con, r.idExterno);

				if (escolha != null
						&& escolha.importarDuplicado(r.idExterno, getResumoPedidoArquivo(ped, r.clienteArquivo), existentes)) {
					// Example: with two existing orders the warning reads "Já existia o Pedido N
					// (e mais 1)", where N is the code getCodPedPorIdExterno found.
					r.avisos.add("Já existia o Pedido " + codPedExist
							+ (existentes.size() > 1 ? " (e mais " + (existentes.size() - 1) + ")" : "")
							+ " com o mesmo id; importado mesmo assim por decisão do operador.");
				} else {
					// The existing code goes into the report, so the return file links the id to
					// the order already saved.
					r.status = ST_DUPLICADO;
					r.codPed = codPedExist;
					r.avisos.add("Pedido já importado anteriormente (pedido " + codPedExist + ").");
					return r;
				}

			}

			// --- data do pedido e data de entrega (ainda nao consome codigo de pedido) ---
			Date dtPed = data(ped, "data_pedido", true, r);
			Date dtEnt = data(ped, "data_entrega", false, r);

			// An earlier delivery date only warns; the order is still imported.
			if (dtPed != null && dtEnt != null && dtEnt.before(dtPed)) {
				r.avisos.add("A data de entrega (" + FMT_DATA.format(dtEnt)
						+ ") é anterior à data do pedido (" + FMT_DATA.format(dtPed) + ").");
			}

			// --- vendedor (se informado, tem que existir; senao usa o do cliente) ---
			Integer codVend = null;
			// A present but null codigo_vendedor counts as absent, and the customer's seller is
			// used later; a non-numeric value reads as 0 through optInt and is looked up as 0.
			if (ped.has("codigo_vendedor") && !ped.isNull("codigo_vendedor")) {
				codVend = ped.optInt("codigo_vendedor", 0);
				// existe binds the company itself because the SQL contains CODEMP=?, so the branch
				// is the first explicit parameter.
				if (!existe(con, "SELECT 1 FROM VDVENDEDOR WHERE CODEMP=? AND CODFILIAL=? AND CODVEND=?",
						ListaCampos.getMasterFilial("VDVENDEDOR"), codVend)) {
					r.erros.add("Vendedor não encontrado: codigo_vendedor " + codVend + ".");
				}
			}

			// --- plano de pagamento (se informado, tem que existir) ---
			Integer codPlano = null;
			if (ped.has("codigo_plano_pagamento") && !ped.isNull("codigo_plano_pagamento")) {
				codPlano = ped.optInt("codigo_plano_pagamento", 0);
				if (!existe(con, "SELECT 1 FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=?",
						ListaCampos.getMasterFilial("FNPLANOPAG"), codPlano)) {
					r.erros.add("Plano de pagamento não encontrado: codigo_plano_pagamento " + codPlano + ".");
				}
			}

			// --- itens ---
			List<ItemImp> itens = new ArrayList<ItemImp>();
			JSONArray aItens = ped.optJSONArray("itens");
			// A missing or empty item list is an error, but the remaining checks still run so the
			// report shows every problem at once.
			if (aItens == null || aItens.length() == 0) {
				r.erros.add("O pedido não tem itens.");
			}
			else {
				for (int i = 0; i < aItens.length(); i++) {
					JSONObject it = aItens.optJSONObject(i);
					if (it == null) {
						r.erros.add("Item " + (i + 1) + " inválido.");
						continue;
					}
					// montaItem records its own errors and returns null for an unusable item; the
					// item is left out, and its errors reject the whole order below.
					ItemImp item = montaItem(con, it, i + 1, bUsaPrecoZero, r);
					if (item != null) {
						itens.add(item);
					}
				}
			}

			// --- cliente ---
			JSONObject jCli = ped.optJSONObject("cliente");
			ClienteImp cli = null;
			// Customer resolution runs even when earlier checks already failed, so the operator
			// callback can be asked about an order that will be rejected.
			if (jCli == null) {
				r.erros.add("Os dados do cliente não foram informados.");
			}
			else {
				r.clienteArquivo = texto(jCli, "nome_razao_social", 100);
				cli = resolveCliente(con, jCli, r.idExterno, escolha, decisoes);
				if (cli.aviso != null) {
					r.avisos.add(cli.aviso);
				}
				// NAO_IMPORTAR becomes an error, so the skipped order follows the same rejection
				// path as an invalid one.
				if (cli.naoImportar) {
					r.erros.add(
							"Pedido não importado: o cliente não foi identificado e o operador optou por não importar.");
				}
			}

			// se houve erro, rejeita inteiro sem gravar nada
			if (r.erros.size() > 0) {
				// Nothing has been inserted yet; the rollback ends whatever the lookups left open.
				con.rollback();
				return r;
			}

			// --- a partir daqui o pedido eh gravado (INSERT) --- //

			if (cli.cadastrar) {
				// The new customer is inserted in the same transaction as the order, so a later
				// failure rolls back both.
				cli.codCli = cadastraCliente(con, jCli, r);
			}

			// Defaults come from the effective customer, which is why they are read only after a
			// possible registration.
			if (codVend == null) {
				codVend = getCodVendPadrao(con, cli.codCli);
			}
			if (codPlano == null) {
				codPlano = getCodPlanoPadrao(con, cli.codCli);
			}

			// --- observacao ---
			StringBuilder sObs = new StringBuilder();
			// Observation lines are joined with newlines in this order: the customer's order
			// number, the route, the free text, then the consumer warning.
			String sNumCli = texto(ped, "numero_pedido_cliente", 30);
			if (sNumCli.length() > 0) {
				acrescentaLinha(sObs, "Pedido do cliente: " + sNumCli);
			}
			String sRota = texto(ped, "rota", 60);
			if (sRota.length() > 0) {
				acrescentaLinha(sObs, "Rota: " + sRota);
			}
			String sObsPed = texto(ped, "observacao", 4000);
			if (sObsPed.length() > 0) {
				acrescentaLinha(sObs, sObsPed);
			}
			if (cli.consumidor) {
				// pedido vinculado ao Cliente Consumidor: a observacao avisa que o
				// cliente deve ser conferido/corrigido
				acrescentaLinha(sObs, "ATENÇÃO: cliente do arquivo não identificado (" + r.clienteArquivo
						+ "). Informe o cliente correto neste pedido.");
			}

			// --- cabecalho do pedido (e so agora reserva o CODPED, logo antes do INSERT) ---
			int iCodPed = FuncoesPedidos.getProxCodPed(con);
			// The header is written with STATUSPED and STATUSFIN both set to A, and with the id
			// that later runs use to detect duplicates.
			gravaCabecalho(con, iCodPed, cli.codCli, codVend, codPlano, dtPed, dtEnt, sObs.toString(), r.idExterno);

			// --- itens ---
			gravaItens(con, iCodPed, itens);

			// Single commit for customer, header and items; any exception before it reaches the
			// catch and rolls all of them back.
			con.commit();

			// Memorizes the new customer as EXISTENTE under its key, so later orders in the same
			// file for the same customer reuse it instead of registering it again.
			if (cli.cadastrar && cli.chave != null) {
				decisoes.put(cli.chave, new Decisao(Decisao.EXISTENTE, cli.codCli));
			}

			r.status = ST_IMPORTADO;
			r.codPed = iCodPed;

		}
		catch (Exception err) {
			err.printStackTrace();
			try {
				// Rollback failures are only logged; the order is reported as rejected either way.
				con.rollback();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// erro ao gravar: o pedido NAO foi salvo, entao nao ha codigo associado
			r.status = ST_REJEITADO;
			r.codPed = null;
			// getMensagemErro strips stack lines and the numbered driver prefix before the message
			// reaches the report and the return file.
			r.erros.add("Erro ao gravar o pedido: " + getMensagemErro(err));
		}

		// qualquer erro registrado no pedido deixa o status coerente
		if (r.erros.size() > 0) {
			r.status = ST_REJEITADO;
		}

		return r;

	}

	/**
	 * Adds a newline only between lines, never before the first; adding A and then B gives "A\nB".
	 */
	private static void acrescentaLinha(StringBuilder s, String linha) {
		if (s.length() > 0) {
			s.append("\n");
		}
		s.append(linha);
	}

	// mensagem limpa: sem as linhas que comecam com "At " nem o prefixo
	// generico "GDS Exception. <numero>. "
	private static String getMensagemErro(Exception err) {

		// Falls back to toString when the exception has no message, so the report never shows
		// "null".
		String sMsg = err.getMessage() != null ? err.getMessage() : err.toString();

		StringBuilder s = new StringBuilder();

		// Example: "GDS Exception. 123. lock conflict" followed by a line "At trigger X" becomes
		// "lock conflict"; several remaining lines are joined with " - ".
		for (String linha : sMsg.split("\\r?\\n")) {
			String l = linha.trim();
			if (l.length() == 0 || l.startsWith("At ")) {
				continue;
			}
			s.append((s.length() > 0 ? " - " : "") + l.replaceFirst("^GDS Exception\\. \\d+\\. ", ""));
		}

		return s.toString();

	}

	/**
	 * Returns the CODPED of the first row found for the id in this company and master branch, or
	 * null. Several rows can exist after operator-approved re-imports; the commit closes the read.
	 */
	private static Integer getCodPedPorIdExterno(Connection con, String sIdExterno) throws Exception {
		Integer iRet = null;
		PreparedStatement ps = con.prepareStatement(
				"SELECT CODPED FROM VDPEDIDO WHERE CODEMP=? AND CODFILIAL=? AND IDEXTERNOPED=?");
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("VDPEDIDO"));
		ps.setString(3, sIdExterno);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			iRet = rs.getInt(1);
		}
		rs.close();
		ps.close();
		con.commit();
		return iRet;
	}

	// resumo de cada pedido ja importado com o mesmo id_externo (mostrado ao operador
	// quando o arquivo traz ids ja importados)
	private static List<String> getResumoPedidosPorIdExterno(Connection con, String sIdExterno) throws Exception {

		List<String> lista = new ArrayList<String>();

		StringBuilder sSQL = new StringBuilder();
		sSQL.append("SELECT P.CODPED, P.DTEMITPED, P.STATUSPED, P.VLRLIQPED, C.RAZCLI FROM VDPEDIDO P ");
		sSQL.append("LEFT JOIN VDCLIENTE C ON C.CODEMP=P.CODEMPCL AND C.CODFILIAL=P.CODFILIALCL AND C.CODCLI=P.CODCLI ");
		sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.IDEXTERNOPED=? ORDER BY P.CODPED");

		PreparedStatement ps = con.prepareStatement(sSQL.toString());
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("VDPEDIDO"));
		ps.setString(3, sIdExterno);

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {

			// Status letters A, F and C are spelled out, and any other value is shown as stored.
			String sStatus = rs.getString("STATUSPED") != null ? rs.getString("STATUSPED").trim() : "";
			if (sStatus.equals("A")) {
				sStatus = "Aberto";
			} else if (sStatus.equals("F")) {
				sStatus = "Fechado";
			} else if (sStatus.equals("C")) {
				sStatus = "Cancelado";
			}

			BigDecimal bdVlr = rs.getBigDecimal("VLRLIQPED");

			// Each line reads like "Pedido N - dd/MM/yyyy - razão social - Aberto - R$ 1.234,50".
			// The value is left out when VLRLIQPED is null, and the LEFT JOIN yields "cliente não
			// encontrado" when the customer row is missing.
			lista.add("Pedido " + rs.getInt("CODPED") + " - "
					+ (rs.getDate("DTEMITPED") != null ? FMT_DATA.format(rs.getDate("DTEMITPED")) : "sem data") + " - "
					+ (rs.getString("RAZCLI") != null ? rs.getString("RAZCLI").trim() : "cliente não encontrado")
					+ " - " + sStatus
					+ (bdVlr != null ? " - R$ " + String.format(new Locale("pt", "BR"), "%,.2f", bdVlr) : ""));

		}

		rs.close();
		ps.close();
		con.commit();

		return lista;

	}

	/**
	 * One-line description of the incoming order for the duplicate prompt: customer or a
	 * placeholder, the raw data_pedido text, and the item count, which is 0 when itens is missing.
	 */
	private static String getResumoPedidoArquivo(JSONObject ped, String sCliente) {
		JSONArray aItens = ped.optJSONArray("itens");
		return (sCliente.length() > 0 ? sCliente : "cliente não informado") + " - data do pedido "
				+ texto(ped, "data_pedido", 20) + " - " + (aItens != null ? aItens.length() : 0) + " item(ns)";
	}

	/**
	 * Inserts the order header. Each foreign key is written as the company Aplicativo.iCodEmp, the
	 * master branch of its own table and the code. Seller and plan arrive as ints, so
	 * processaPedido must have filled its defaults before calling.
	 */
	private static void gravaCabecalho(Connection con, int iCodPed, int iCodCli, int iCodVend, int iCodPlano,
			Date dtPed, Date dtEnt, String sObs, String sIdExterno) throws Exception {

		StringBuilder sSQL = new StringBuilder();
		sSQL.append("INSERT INTO VDPEDIDO ( CODEMP, CODFILIAL, CODPED, CODEMPVD, CODFILIALVD, CODVEND, ");
		sSQL.append("CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, DTEMITPED, ");
		sSQL.append("DTENTREGAPED, OBSPED, STATUSPED, STATUSFIN, IDEXTERNOPED ) ");
		sSQL.append("VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'A', 'A', ? )");

		PreparedStatement ps = con.prepareStatement(sSQL.toString());

		int iParam = 1;
		ps.setInt(iParam++, Aplicativo.iCodEmp);
		ps.setInt(iParam++, ListaCampos.getMasterFilial("VDPEDIDO"));
		ps.setInt(iParam++, iCodPed);
		ps.setInt(iParam++, Aplicativo.iCodEmp);
		ps.setInt(iParam++, ListaCampos.getMasterFilial("VDVENDEDOR"));
		ps.setInt(iParam++, iCodVend);
		ps.setInt(iParam++, Aplicativo.iCodEmp);
		ps.setInt(iParam++, ListaCampos.getMasterFilial("VDCLIENTE"));
		ps.setInt(iParam++, iCodCli);
		ps.setInt(iParam++, Aplicativo.iCodEmp);
		ps.setInt(iParam++, ListaCampos.getMasterFilial("FNPLANOPAG"));
		ps.setInt(iParam++, iCodPlano);
		ps.setDate(iParam++, dtPed);
		// A missing delivery date is stored as SQL NULL.
		if (dtEnt != null) {
			ps.setDate(iParam++, dtEnt);
		}
		else {
			ps.setNull(iParam++, Types.DATE);
		}
		ps.setString(iParam++, sObs);
		ps.setString(iParam++, sIdExterno);

		ps.executeUpdate();
		ps.close();

	}

	/**
	 * Inserts the items, numbering CODITPED from 1 in list order, with one prepared statement per
	 * item.
	 */
	private static void gravaItens(Connection con, int iCodPed, List<ItemImp> itens) throws Exception {

		int iCodItPed = 1;

		for (ItemImp it : itens) {

			// The line value is price times quantity rounded half-up to the financial decimal
			// places; with two places, 2.345 × 3 = 7.035 becomes 7.04. The same value is written
			// as gross and net, since no discount is applied here.
			BigDecimal bdVlrProd = it.preco.multiply(it.qtd).setScale(Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP);

			StringBuilder sSQL = new StringBuilder();

			sSQL.append("INSERT INTO VDITPEDIDO ( CODEMP, CODFILIAL, CODPED, CODITPED, CODEMPPD, CODFILIALPD, ");
			sSQL.append("CODPROD, CODBARPROD, REFPROD, QTDITPED, PRECOITPED, VLRPRODITPED, VLRLIQITPED, ");
			sSQL.append("OBSITPED, CODEMPAX, CODFILIALAX, CODALMOX ) ");
			sSQL.append("VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

			PreparedStatement ps = con.prepareStatement(sSQL.toString());

			int iParam = 1;
			ps.setInt(iParam++, Aplicativo.iCodEmp);
			ps.setInt(iParam++, ListaCampos.getMasterFilial("VDITPEDIDO"));
			ps.setInt(iParam++, iCodPed);
			ps.setInt(iParam++, iCodItPed++);
			ps.setInt(iParam++, Aplicativo.iCodEmp);
			ps.setInt(iParam++, ListaCampos.getMasterFilial("EQPRODUTO"));
			ps.setInt(iParam++, it.prod.codProd);
			// Barcode and reference come from the product record, not from the file.
			ps.setString(iParam++, it.prod.codBarProd);
			ps.setString(iParam++, it.prod.refProd);
			ps.setBigDecimal(iParam++, it.qtd);
			ps.setBigDecimal(iParam++, it.preco);
			ps.setBigDecimal(iParam++, bdVlrProd);
			ps.setBigDecimal(iParam++, bdVlrProd);
			if (it.obs.length() > 0) {
				ps.setString(iParam++, it.obs);
			}
			else {
				ps.setNull(iParam++, Types.VARCHAR);
			}
			// The warehouse triple is set only when the product has a warehouse; otherwise all
			// three columns are NULL.
			if (it.prod.codAlmox != null) {
				ps.setInt(iParam++, Aplicativo.iCodEmp);
				ps.setInt(iParam++, ListaCampos.getMasterFilial("EQALMOX"));
				ps.setInt(iParam++, it.prod.codAlmox);
			}
			else {
				ps.setNull(iParam++, Types.INTEGER);
				ps.setNull(iParam++, Types.INTEGER);
				ps.setNull(iParam++, Types.INTEGER);
			}

			ps.executeUpdate();
			ps.close();

		}

	}

	// =================================================================
	//  PRODUTOS E ITENS
	// =================================================================

	private static ItemImp montaItem(Connection con, JSONObject it, int iSeq, boolean bUsaPrecoZero,
			ResultadoPedido r) throws Exception {

		// Resolves and validates one item, adding errors and warnings to r, and returns null when
		// the item can't be used. Recoverable problems set bErro so one pass reports as many as
		// possible, while an unresolvable product returns at once.
		String sDesc = texto(it, "descricao", 100);
		// Label used in every message, e.g. "Item 2 (Arroz): ", or "Item 2: " when the file has no
		// description.
		String sRotulo = "Item " + iSeq + (sDesc.length() > 0 ? " (" + sDesc + ")" : "") + ": ";

		boolean bErro = false;

		BigDecimal bdQtd = it.optBigDecimal("quantidade", null);
		// A missing, zero or negative quantity is an error, but the product checks still run.
		if (bdQtd == null || bdQtd.signum() <= 0) {
			r.erros.add(sRotulo + "quantidade inválida ou não informada.");
			bErro = true;
		}

		// --- produto: codigo_produto -> codigo_barras -> referencia ---
		ProdutoImp prod = null;
		StringBuilder sTentativas = new StringBuilder();

		// A missing or non-numeric codigo_produto reads as 0 and skips the code lookup.
		int iCodProd = it.optInt("codigo_produto", 0);
		String sCodBar = texto(it, "codigo_barras", 19);
		String sRef = texto(it, "referencia", 20);

		if (iCodProd <= 0 && sCodBar.length() == 0 && sRef.length() == 0) {
			r.erros.add(sRotulo + "informe codigo_produto, codigo_barras ou referencia.");
			return null;
		}

		// A code that matches no single product falls through to the barcode and then the
		// reference; only those two report ambiguity.
		if (iCodProd > 0) {
			List<ProdutoImp> lista = buscaProdutos(con, "CODPROD=?", String.valueOf(iCodProd), true);
			// sTentativas records each key tried, e.g. "codigo_produto 15, referencia AB-1", for
			// the not-found message.
			sTentativas.append("codigo_produto " + iCodProd);
			if (lista.size() == 1) {
				prod = lista.get(0);
			}
		}

		if (prod == null && sCodBar.length() > 0) {
			List<ProdutoImp> lista = buscaProdutos(con, "CODBARPROD=?", sCodBar, false);
			sTentativas.append((sTentativas.length() > 0 ? ", " : "") + "codigo_barras " + sCodBar);
			if (lista.size() == 1) {
				prod = lista.get(0);
			} else if (lista.size() > 1) {
				r.erros.add(sRotulo + "o codigo_barras " + sCodBar + " existe em mais de um produto.");
				return null;
			}
		}

		if (prod == null && sRef.length() > 0) {
			List<ProdutoImp> lista = buscaProdutos(con, "REFPROD=?", sRef, false);
			sTentativas.append((sTentativas.length() > 0 ? ", " : "") + "referencia " + sRef);
			if (lista.size() == 1) {
				prod = lista.get(0);
			} else if (lista.size() > 1) {
				r.erros.add(sRotulo + "a referencia " + sRef + " existe em mais de um produto.");
				return null;
			}
		}

		if (prod == null) {
			r.erros.add(sRotulo + "produto não encontrado (" + sTentativas + ").");
			return null;
		}

		// An inactive product is an error, but processing continues so the remaining warnings are
		// still collected.
		if (!prod.ativo) {
			r.erros.add(sRotulo + "produto " + prod.codProd + " - " + prod.descProd + " está inativo.");
			bErro = true;
		}

		// conferencias secundarias (avisam, nao impedem)
		if (sDesc.length() > 0 && !descricaoParecida(sDesc, prod.descProd)) {
			// Descriptions that share less than 40% of their words raise this warning; see
			// similaridade.
			r.avisos.add(sRotulo + "a descrição do arquivo difere do cadastro do produto " + prod.codProd + " ("
					+ prod.descProd + "). Confira o código.");
		}

		String sUn = texto(it, "unidade", 10);
		if (sUn.length() > 0 && prod.codUnid.length() > 0
				&& !normaliza(sUn).equals(normaliza(prod.codUnid))) {
			// Units are compared after normaliza, so "cx" and "CX." count as equal; the quantity
			// is never converted.
			r.avisos.add(sRotulo + "a unidade do arquivo (" + sUn + ") difere da unidade do cadastro ("
					+ prod.codUnid + "). A quantidade foi gravada como veio.");
		}

		// --- preco ---
		BigDecimal bdPreco = it.optBigDecimal("preco_unitario", null);
		// A negative price is an error; an absent price falls back to the product's base price.
		if (bdPreco != null && bdPreco.signum() < 0) {
			r.erros.add(sRotulo + "preco_unitario negativo.");
			bErro = true;
		}
		if (bdPreco == null) {
			bdPreco = prod.precoBase;
		}
		// A zero or missing price is accepted only with the USAPRECOZERO preference, and an
		// explicit zero in the file follows the same rule.
		if (bdPreco == null || bdPreco.signum() == 0) {
			if (bUsaPrecoZero) {
				bdPreco = BigDecimal.ZERO;
				r.avisos.add(sRotulo + "produto sem preço; gravado com preço zero.");
			} else {
				r.erros.add(sRotulo + "produto sem preço no cadastro e sem preco_unitario no arquivo.");
				bErro = true;
			}
		}

		// --- lote / fabricacao / validade vao parar na observacao do item ---
		String sLote = texto(it, "lote", 20);
		// Bad dates add errors without setting bErro, so the item is still built, but the order is
		// rejected because r.erros is not empty.
		Date dtFab = dataItem(it, "fabricacao", sRotulo, r);
		Date dtVal = dataItem(it, "validade", sRotulo, r);

		StringBuilder sObs = new StringBuilder();
		// Example: lot L1 with only a validity date gives "Lote L1 - Val.: dd/MM/yyyy"; dates
		// without a lot still start with "Lote".
		if (sLote.length() > 0 || dtFab != null || dtVal != null) {
			sObs.append("Lote" + (sLote.length() > 0 ? " " + sLote : ""));
			if (dtFab != null) {
				sObs.append(" - Fab.: " + FMT_DATA.format(dtFab));
			}
			if (dtVal != null) {
				sObs.append(" - Val.: " + FMT_DATA.format(dtVal));
			}
		}
		String sObsIt = texto(it, "observacao", 500);
		if (sObsIt.length() > 0) {
			sObs.append((sObs.length() > 0 ? " - " : "") + sObsIt);
		}
		// The product description is prefixed only when there is something to add, e.g. "ARROZ 5KG
		// - Lote L1".
		if (sObs.length() > 0) {
			sObs.insert(0, prod.descProd + " - ");
		}

		if (bErro) {
			return null;
		}

		ItemImp item = new ItemImp();
		item.prod = prod;
		item.qtd = bdQtd;
		item.preco = bdPreco;
		item.obs = sObs.toString();

		return item;

	}

	/**
	 * Lists the products of the company's master branch that match one condition. montaItem passes
	 * only the three fixed column tests, and the value is bound as parameter 3, as an int when
	 * bNumerico is set.
	 */
	private static List<ProdutoImp> buscaProdutos(Connection con, String sCondicao, String sValor,
			boolean bNumerico) throws Exception {

		List<ProdutoImp> lista = new ArrayList<ProdutoImp>();

		StringBuilder sSQL = new StringBuilder();
		sSQL.append("SELECT CODPROD, DESCPROD, CODUNID, ATIVOPROD, CODBARPROD, REFPROD, ");
		sSQL.append("PRECOBASEPROD, CODALMOX ");
		sSQL.append("FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND " + sCondicao);

		PreparedStatement ps = con.prepareStatement(sSQL.toString());
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("EQPRODUTO"));
		if (bNumerico) {
			ps.setInt(3, Integer.parseInt(sValor));
		} else {
			ps.setString(3, sValor);
		}

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			ProdutoImp p = new ProdutoImp();
			p.codProd = rs.getInt("CODPROD");
			p.descProd = rs.getString("DESCPROD") != null ? rs.getString("DESCPROD").trim() : "";
			p.codUnid = rs.getString("CODUNID") != null ? rs.getString("CODUNID").trim() : "";
			p.ativo = "S".equals(rs.getString("ATIVOPROD"));
			p.codBarProd = rs.getString("CODBARPROD");
			p.refProd = rs.getString("REFPROD");
			p.precoBase = rs.getBigDecimal("PRECOBASEPROD");
			int iAlmox = rs.getInt("CODALMOX");
			// wasNull tells a NULL column from 0; both, and negative codes, mean no warehouse.
			p.codAlmox = rs.wasNull() || iAlmox <= 0 ? null : iAlmox;
			lista.add(p);
		}

		rs.close();
		ps.close();
		con.commit();

		return lista;

	}

	// =================================================================
	//  CLIENTE
	// =================================================================

	private static ClienteImp resolveCliente(Connection con, JSONObject jCli, String sIdExterno,
			EscolheCliente escolha, Map<String, Decisao> decisoes) throws Exception {

		// Decides which customer the order gets. A valid registered document wins. Without a valid
		// document, only a single active exact-name match is accepted. Every other case goes
		// through naoIdentificado with a default that depends on the case.
		ClienteImp cli = new ClienteImp();

		// Only digits are kept, so punctuation in a CPF or CNPJ is ignored.
		String sDoc = soDigitos(jCli.optString("documento", ""));
		String sNome = texto(jCli, "nome_razao_social", 100);
		String sQuem = "\"" + sNome + "\"" + (sDoc.length() > 0 ? " (documento " + sDoc + ")" : " (sem documento)");

		String sAvisoDoc = null;
		boolean bDocValido = false;
		if (sDoc.length() > 0) {
			// Validity needs both the right length and matching check digits: 11 digits for a CPF,
			// 14 for a CNPJ. An invalid document only adds a warning, and the customer is then
			// treated as having no document.
			bDocValido = (sDoc.length() == 11 && cpfValido(sDoc)) || (sDoc.length() == 14 && cnpjValido(sDoc));
			if (!bDocValido) {
				sAvisoDoc = "Documento do cliente inválido: " + sDoc + ".";
			}
		}

		// chave para memorizar a decisao do operador sobre este cliente
		String sChave = bDocValido ? sDoc : "N" + normaliza(sNome);

		// 1) documento valido ja cadastrado -> usa o cliente existente
		if (bDocValido) {
			// getCodCliPorDocumento prefers rows with ATIVOCLI S but can return an inactive
			// customer, which is then used as well.
			int iCod = getCodCliPorDocumento(con, sDoc);
			if (iCod > 0) {
				cli.codCli = iCod;
				return cli;
			}
		}

		// 2) candidatos por nome + se os dados do arquivo permitem cadastrar
		List<String> faltas = faltasCadastro(con, jCli);

		// Candidates are searched only when there is a name; they feed both the exact-match lists
		// and the operator suggestions.
		List<Candidato> candidatos = sNome.length() > 0 ? buscaCandidatos(con, sNome)
				: new ArrayList<Candidato>();

		List<Candidato> exatosAtivos = new ArrayList<Candidato>();
		List<Candidato> exatosInativos = new ArrayList<Candidato>();
		for (Candidato c : candidatos) {
			if (c.exato) {
				(c.ativo ? exatosAtivos : exatosInativos).add(c);
			}
		}

		List<ClienteSugerido> sugestoes = getSugestoes(candidatos);

		// sem documento valido: se existe UM unico cliente ATIVO com esse nome, usa ele;
		// em qualquer outro caso trata como nao identificado
		if (!bDocValido) {
			// Example: two active customers with exactly this name after normalization give the
			// reason "more than one active"; one active match plus inactive ones still counts as
			// identified.
			if (exatosAtivos.size() == 1) {
				cli.codCli = exatosAtivos.get(0).codCli;
				cli.aviso = "Cliente " + sQuem + " identificado pelo nome exato: cliente " + cli.codCli
						+ ". Confira se é o cliente correto.";
				return cli;
			}
			String sMotivo;
			if (sNome.length() == 0) {
				sMotivo = "O arquivo não informou o cliente.";
			} else if (exatosAtivos.size() > 1) {
				sMotivo = "Há mais de um cliente ativo com esse nome.";
			} else if (!exatosInativos.isEmpty()) {
				sMotivo = "Há cliente com esse nome, mas inativo (cliente " + exatosInativos.get(0).codCli + ").";
			} else {
				sMotivo = "Nenhum cliente cadastrado com esse nome.";
			}
			// The invalid-document warning is prefixed to the reason, and the default for this
			// case is the consumer.
			return naoIdentificado(con, cli, sIdExterno, sNome, sDoc, sQuem, sChave,
					(sAvisoDoc != null ? sAvisoDoc + " " : "") + sMotivo, faltas, sugestoes, escolha, decisoes,
					new Decisao(Decisao.CONSUMIDOR, 0));
		}

		// 3) documento valido nao cadastrado, dados completos e nome livre -> cadastra
		if (faltas.isEmpty() && exatosAtivos.isEmpty()) {
			cli.cadastrar = true;
			cli.chave = sChave;
			cli.aviso = "Cliente " + sQuem + " não estava cadastrado e foi cadastrado agora; confira o cadastro.";
			return cli;
		}

		// 4) documento valido nao cadastrado, mas da para cadastrar e JA EXISTE cliente
		//    com o mesmo nome: por padrao registra como cliente novo, mas questiona o operador
		if (faltas.isEmpty() && !exatosAtivos.isEmpty()) {
			return naoIdentificado(con, cli, sIdExterno, sNome, sDoc, sQuem, sChave,
					"O documento " + sDoc + " não está cadastrado, mas já existe cliente com o mesmo nome (cliente "
							+ exatosAtivos.get(0).codCli + ").",
					faltas, sugestoes, escolha, decisoes, new Decisao(Decisao.CADASTRAR, 0));
		}

		// 5) documento valido nao cadastrado e faltam dados para cadastrar
		return naoIdentificado(con, cli, sIdExterno, sNome, sDoc, sQuem, sChave,
				"O documento " + sDoc + " não está cadastrado e não dá para cadastrá-lo (faltou: "
						+ join(faltas) + ").",
				faltas, sugestoes, escolha, decisoes, new Decisao(Decisao.CONSUMIDOR, 0));

	}

	/**
	 * Applies the memorized, asked or default decision. The callback is asked only when nothing is
	 * memorized for the key, and only non-null answers are memorized; the default is never stored.
	 */
	private static ClienteImp naoIdentificado(Connection con, ClienteImp cli, String sIdExterno,
			String sNome, String sDoc, String sQuem, String sChave, String sMotivo,
			List<String> faltas, List<ClienteSugerido> sugestoes, EscolheCliente escolha,
			Map<String, Decisao> decisoes, Decisao padrao) throws Exception {

		Decisao d = decisoes.get(sChave);

		if (d == null) {
			if (escolha != null) {
				d = escolha.escolher(sIdExterno, sNome, sDoc, sMotivo, faltas, sugestoes);
				if (d != null) {
					decisoes.put(sChave, d);
				}
			}
			if (d == null) {
				d = padrao;
			}
		}

		// The key is kept even for consumer or skipped orders; processaPedido uses it only when
		// cadastrar is set.
		cli.chave = sChave;

		if (d.tipo == Decisao.NAO_IMPORTAR) {
			cli.naoImportar = true;
			return cli;
		}

		// cliente existente escolhido pelo operador
		if (d.tipo == Decisao.EXISTENTE && existe(con,
				"SELECT 1 FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? AND COALESCE(ATIVOCLI,'S')<>'N'",
				ListaCampos.getMasterFilial("VDCLIENTE"), d.codCli)) {
			// Reached only for an active customer; an EXISTENTE choice that points to an unknown
			// or inactive code falls through to the consumer default below.
			cli.codCli = d.codCli;
			cli.aviso = "Cliente " + sQuem + " não identificado automaticamente (" + sMotivo + ") "
					+ "O operador escolheu o cliente " + d.codCli + ".";
			return cli;
		}

		// cadastrar a partir dos dados do arquivo (escolhido pelo operador ou padrao)
		if (d.tipo == Decisao.CADASTRAR && faltas.isEmpty()) {
			// CADASTRAR with missing data also falls through to the consumer, so registration
			// never starts with incomplete data.
			cli.cadastrar = true;
			cli.aviso = "Cliente " + sQuem + " cadastrado agora (" + sMotivo + ") Confira o cadastro.";
			return cli;
		}

		// padrao: Cliente Consumidor + observacao no pedido para conferencia
		cli.consumidor = true;
		cli.aviso = "Cliente " + sQuem + " não identificado (" + sMotivo + ") "
				+ "Foi informado o Cliente Consumidor; informe o cliente correto no pedido"
				+ " e, se necessário, cadastre-o.";
		return cli;

	}

	/**
	 * Looks the document up in CPFCLI for 11 digits and in CNPJCLI otherwise, comparing it with
	 * the digits-only string; returns 0 when no row matches.
	 */
	private static int getCodCliPorDocumento(Connection con, String sDoc) throws Exception {

		int iRet = 0;

		String sCampo = sDoc.length() == 11 ? "CPFCLI" : "CNPJCLI";

		PreparedStatement ps = con.prepareStatement(
				"SELECT FIRST 1 CODCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND " + sCampo
				+ "=? ORDER BY ATIVOCLI DESC, CODCLI");
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("VDCLIENTE"));
		ps.setString(3, sDoc);

		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			iRet = rs.getInt(1);
		}
		rs.close();
		ps.close();
		con.commit();

		return iRet;

	}

	// busca os clientes mais parecidos com o nome do arquivo (inclusive inativos):
	// pelas palavras mais significativas (3/4 letras de cada), com tolerancia a erros de
	// digitacao via similaridade, e marca quem tem a razao social/nome IGUAL (normalizado)
	private static List<Candidato> buscaCandidatos(Connection con, String sNome) throws Exception {

		List<Candidato> lista = new ArrayList<Candidato>();

		String sNormNome = normaliza(sNome);

		// palavras significativas, das mais longas para as mais curtas
		List<String> palavras = new ArrayList<String>();
		// Example: "Mercado São José" gives MERCADO, SAO and JOSE; words shorter than three
		// letters are dropped.
		String sSemAcento = java.text.Normalizer.normalize(sNome, java.text.Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "").toUpperCase();
		for (String t : sSemAcento.split("[^A-Z0-9]+")) {
			if (t.length() >= 3) {
				palavras.add(t);
			}
		}
		// Longest first; Collections.sort is stable, so words of equal length keep their original
		// order.
		java.util.Collections.sort(palavras, new Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		// A name with no word of three or more characters gets no candidates.
		if (palavras.isEmpty()) {
			return lista;
		}

		// usa as (ate) 2 palavras mais significativas e aceita o PREFIXO delas: ja pega
		// os erros de digitacao mais comuns no fim da palavra. Nunca exige a palavra
		// inteira: senao um unico erro no FIM ja derrubava o candidato correto
		int iQtd = Math.min(2, palavras.size());
		for (int i = 0; i < iQtd; i++) {
			String p = palavras.get(i);
			// Continuing the example: MERCADO becomes MERC and JOSE becomes JOS, and only these
			// two go into the query.
			palavras.set(i, p.substring(0, p.length() >= 6 ? 4 : 3));
		}

		StringBuilder sSQL = new StringBuilder();
		sSQL.append("SELECT FIRST 1000 CODCLI, RAZCLI, NOMECLI, ATIVOCLI, CNPJCLI, CPFCLI ");
		// The consumer customer is excluded, and at most 1000 rows are read.
		sSQL.append("FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI<>? ");
		for (int i = 0; i < iQtd; i++) {
			// Each prefix must appear in the razao social or the name, and every prefix must
			// match.
			sSQL.append("AND ( UPPER(RAZCLI) CONTAINING ? OR UPPER(NOMECLI) CONTAINING ? ) ");
		}

		PreparedStatement ps = con.prepareStatement(sSQL.toString());
		int iParam = 1;
		ps.setInt(iParam++, Aplicativo.iCodEmp);
		ps.setInt(iParam++, ListaCampos.getMasterFilial("VDCLIENTE"));
		ps.setInt(iParam++, COD_CLI_CONSUMIDOR);
		for (int i = 0; i < iQtd; i++) {
			ps.setString(iParam++, palavras.get(i));
			ps.setString(iParam++, palavras.get(i));
		}

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			Candidato c = new Candidato();
			c.codCli = rs.getInt("CODCLI");
			c.raz = rs.getString("RAZCLI") != null ? rs.getString("RAZCLI").trim() : "";
			c.nome = rs.getString("NOMECLI") != null ? rs.getString("NOMECLI").trim() : "";
			c.ativo = !"N".equals(rs.getString("ATIVOCLI"));
			String sCnpj = rs.getString("CNPJCLI");
			String sCpf = rs.getString("CPFCLI");
			c.doc = sCnpj != null && sCnpj.trim().length() > 0 ? sCnpj.trim()
					: (sCpf != null ? sCpf.trim() : "");
			// "Exact" means equal after normaliza, which ignores accents, case, spaces and
			// punctuation.
			c.exato = normaliza(c.raz).equals(sNormNome) || normaliza(c.nome).equals(sNormNome);
			c.sim = Math.max(similaridade(sNome, c.raz), similaridade(sNome, c.nome));
			lista.add(c);
		}

		rs.close();
		ps.close();
		con.commit();

		return lista;

	}

	// ordena: nome idêntico primeiro, depois ativos, depois com mais similaridade
	// (no maximo 10 sugestoes)
	private static List<ClienteSugerido> getSugestoes(List<Candidato> candidatos) {

		List<Candidato> ordenados = new ArrayList<Candidato>();
		for (Candidato c : candidatos) {
			// Only exact matches, or candidates with similarity of at least 0.40, become
			// suggestions.
			if (c.exato || c.sim >= 0.40) {
				ordenados.add(c);
			}
		}
		java.util.Collections.sort(ordenados, new Comparator<Candidato>() {
			public int compare(Candidato a, Candidato b) {
				if (a.exato != b.exato) {
					return a.exato ? -1 : 1;
				}
				if (a.ativo != b.ativo) {
					return a.ativo ? -1 : 1;
				}
				return Double.compare(b.sim, a.sim);
			}
		});

		List<ClienteSugerido> lista = new ArrayList<ClienteSugerido>();
		for (Candidato c : ordenados) {
			// Stops at ten suggestions, after sorting, so the best ones are kept.
			if (lista.size() >= 10) {
				break;
			}
			ClienteSugerido cs = new ClienteSugerido();
			cs.codCli = c.codCli;
			// Example: "42 - COMERCIO XYZ LTDA - <documento> (INATIVO)"; the document part is left
			// out when neither CNPJ nor CPF is stored.
			cs.descricao = c.codCli + " - " + c.raz + (c.doc.length() > 0 ? " - " + c.doc : "")
					+ (c.ativo ? "" : " (INATIVO)");
			lista.add(cs);
		}

		return lista;

	}

	/**
	 * Lists what prevents registering the customer from the file; an empty list means
	 * cadastraCliente has every value it reads as mandatory.
	 */
	private static List<String> faltasCadastro(Connection con, JSONObject jCli) throws Exception {

		List<String> faltas = new ArrayList<String>();

		if (texto(jCli, "nome_razao_social", 100).length() == 0) {
			faltas.add("nome_razao_social");
		}

		String sInd = texto(jCli, "indicador_ie", 20);
		// indicador_ie must be one of the three literal values, and contribuinte also needs
		// inscricao_estadual.
		if (!sInd.equals("contribuinte") && !sInd.equals("isento") && !sInd.equals("nao_contribuinte")) {
			faltas.add("indicador_ie");
		} else if (sInd.equals("contribuinte") && texto(jCli, "inscricao_estadual", 20).length() == 0) {
			faltas.add("inscricao_estadual");
		}

		JSONObject end = jCli.optJSONObject("endereco");
		if (end == null) {
			faltas.add("endereco");
		} else {
			if (texto(end, "logradouro", 60).length() == 0) {
				faltas.add("endereco.logradouro");
			}
			if (texto(end, "bairro", 40).length() == 0) {
				faltas.add("endereco.bairro");
			}
			if (texto(end, "cidade", 30).length() == 0) {
				faltas.add("endereco.cidade");
			}
			String sUF = texto(end, "uf", 2);
			if (sUF.length() != 2) {
				faltas.add("endereco.uf");
			}
			// CEP needs exactly 8 digits once punctuation is removed.
			if (soDigitos(end.optString("cep", "")).length() != 8) {
				faltas.add("endereco.cep");
			}
			String sIbge = soDigitos(end.optString("codigo_municipio_ibge", ""));
			// The IBGE code must have 7 digits; its last five are looked up as CODMUNIC for the
			// given UF in country 1, so abcdefg is searched as cdefg.
			if (sIbge.length() != 7) {
				faltas.add("endereco.codigo_municipio_ibge");
			} else if (sUF.length() == 2 && !existe(con,
					"SELECT 1 FROM SGMUNICIPIO WHERE CODPAIS=? AND SIGLAUF=? AND CODMUNIC=?",
					1, sUF.toUpperCase(), sIbge.substring(2))) {
				faltas.add("endereco.codigo_municipio_ibge (município " + sIbge + " não existe no cadastro)");
			}
		}

		// o cadastro usa o Cliente Consumidor como modelo
		if (!existe(con, "SELECT 1 FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?",
				ListaCampos.getMasterFilial("VDCLIENTE"), COD_CLI_CONSUMIDOR)) {
			faltas.add("Cliente Consumidor (código " + COD_CLI_CONSUMIDOR + ") não cadastrado, usado como modelo");
		}

		return faltas;

	}

	// cadastra o cliente usando o Cliente Consumidor (codigo 1) como modelo, para herdar
	// os vinculos (tipo, classe e classificacao fiscal)
	private static int cadastraCliente(Connection con, JSONObject jCli, ResultadoPedido r) throws Exception {

		// Registers the file's customer and returns its new code. It is called only when
		// faltasCadastro returned an empty list, so endereco is present and UF, CEP and IBGE code
		// have their expected lengths.
		String sDoc = soDigitos(jCli.optString("documento", ""));
		// Fourteen digits means a legal entity (J); anything else is stored as a person (F), with
		// the digits in CPFCLI.
		boolean bPJ = sDoc.length() == 14;

		String sInd = texto(jCli, "indicador_ie", 20);
		JSONObject end = jCli.optJSONObject("endereco");
		JSONObject cont = jCli.optJSONObject("contato");

		String sNome = texto(jCli, "nome_razao_social", 100);
		String sFant = texto(jCli, "nome_fantasia", 100);
		String sUF = texto(end, "uf", 2).toUpperCase();
		String sIbge = soDigitos(end.optString("codigo_municipio_ibge", ""));

		// A missing street number is stored as S/N.
		String sNum = texto(end, "numero", 8);
		if (sNum.length() == 0) {
			sNum = "S/N";
		}

		// The state registration is set only for legal entities: the file value for contribuinte,
		// ISENTO for isento, and NULL otherwise.
		String sInsc = null;
		if (bPJ) {
			if (sInd.equals("contribuinte")) {
				sInsc = texto(jCli, "inscricao_estadual", 20);
			} else {
				sInsc = sInd.equals("isento") ? "ISENTO" : null;
			}
		}

		// Anyone who is not contribuinte is marked S both as non-contributor and as final
		// consumer.
		String sNaoContrib = sInd.equals("contribuinte") ? "N" : "S";

		String sTel = cont != null ? soDigitos(cont.optString("telefone", "")) : "";
		String sCel = cont != null ? soDigitos(cont.optString("celular", "")) : "";
		String sEmail = cont != null ? texto(cont, "email", 60) : "";

		// The code is taken right before the insert, inside the order's open transaction.
		int iCodCli = FuncoesClientes.getCodProxCli(con);

		StringBuilder sSQL = new StringBuilder();
		sSQL.append("INSERT INTO VDCLIENTE ( CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ");
		sSQL.append("CODEMPTI, CODFILIALTI, CODTIPOCLI, CODEMPCC, CODFILIALCC, CODCLASCLI, ");
		sSQL.append("CODEMPFC, CODFILIALFC, CODFISCCLI, DATACLI, ATIVOCLI, PESSOACLI, ");
		sSQL.append("CNPJCLI, CPFCLI, INSCCLI, NAOCONTRIB, CONSUMFINAL, ");
		sSQL.append("ENDCLI, NUMCLI, COMPLCLI, BAIRCLI, CIDCLI, SIGLAUF, CEPCLI, ");
		sSQL.append("CODPAIS, CODMUNIC, DDDCLI, FONECLI, DDDCELCLI, CELCLI, EMAILCLI ) ");
		// INSERT ... SELECT copies company, branch, type, class and fiscal classification from the
		// consumer row; every other value is a parameter, except CODPAIS, fixed at 1, and the
		// registration date, taken from CURRENT_DATE.
		sSQL.append("SELECT C.CODEMP, C.CODFILIAL, ?, ?, ?, ");
		sSQL.append("C.CODEMPTI, C.CODFILIALTI, C.CODTIPOCLI, C.CODEMPCC, C.CODFILIALCC, ");
		sSQL.append("C.CODCLASCLI, C.CODEMPFC, C.CODFILIALFC, C.CODFISCCLI, CURRENT_DATE, 'S', ?, ");
		sSQL.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ");
		sSQL.append("?, ?, ?, ?, ? ");
		sSQL.append("FROM VDCLIENTE C WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODCLI=?");

		PreparedStatement ps = con.prepareStatement(sSQL.toString());

		int iParam = 1;
		ps.setInt(iParam++, iCodCli);
		ps.setString(iParam++, sNome);
		ps.setString(iParam++, sFant.length() > 0 ? sFant : sNome);
		ps.setString(iParam++, bPJ ? "J" : "F");
		setStr(ps, iParam++, bPJ ? sDoc : null);
		setStr(ps, iParam++, bPJ ? null : sDoc);
		setStr(ps, iParam++, sInsc);
		ps.setString(iParam++, sNaoContrib);
		ps.setString(iParam++, sNaoContrib);
		ps.setString(iParam++, texto(end, "logradouro", 60));
		ps.setString(iParam++, sNum);
		setStr(ps, iParam++, texto(end, "complemento", 80));
		ps.setString(iParam++, texto(end, "bairro", 40));
		ps.setString(iParam++, texto(end, "cidade", 30));
		ps.setString(iParam++, sUF);
		ps.setString(iParam++, soDigitos(end.optString("cep", "")));
		ps.setString(iParam++, sIbge.substring(2));
		// Phones need at least 10 digits: the first two become the area code and the rest is cut
		// to 15 characters (12 for the cell phone); shorter numbers are stored as NULL.
		setStr(ps, iParam++, sTel.length() >= 10 ? sTel.substring(0, 2) : null);
		setStr(ps, iParam++, sTel.length() >= 10 ? limita(sTel.substring(2), 15) : null);
		setStr(ps, iParam++, sCel.length() >= 10 ? sCel.substring(0, 2) : null);
		setStr(ps, iParam++, sCel.length() >= 10 ? limita(sCel.substring(2), 12) : null);
		// setStr turns an empty email into NULL.
		setStr(ps, iParam++, sEmail);
		ps.setInt(iParam++, Aplicativo.iCodEmp);
		ps.setInt(iParam++, ListaCampos.getMasterFilial("VDCLIENTE"));
		ps.setInt(iParam++, COD_CLI_CONSUMIDOR);

		ps.executeUpdate();
		ps.close();
		// quem chama (importar) ja abre a transacao manual (setAutoCommit(false)):
		// aqui nao ha commit. Se houver erro, o rollback geral desfaz tudo

		r.avisos.add("Cliente cadastrado com o código " + iCodCli + ".");

		return iCodCli;

	}

	/**
	 * Seller for an order whose file has none: the customer's CODVEND, else the session seller,
	 * else 1. No commit here, so the read joins the order's open transaction.
	 */
	private static int getCodVendPadrao(Connection con, int iCodCli) throws Exception {

		int iCodVend = 0;

		PreparedStatement ps = con.prepareStatement(
				"SELECT CODVEND FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?");
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("VDCLIENTE"));
		ps.setInt(3, iCodCli);

		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			iCodVend = rs.getInt(1);
		}
		rs.close();
		ps.close();

		if (iCodVend <= 0) {
			iCodVend = Aplicativo.iCodVend > 0 ? Aplicativo.iCodVend : 1;
		}

		return iCodVend;

	}

	/**
	 * Payment plan for an order whose file has none: the customer's plan, or 1 when the customer
	 * has none.
	 */
	private static int getCodPlanoPadrao(Connection con, int iCodCli) throws Exception {

		int iCodPlano = 0;

		PreparedStatement ps = con.prepareStatement(
				"SELECT CODPLANOPAG FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?");
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("VDCLIENTE"));
		ps.setInt(3, iCodCli);

		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			iCodPlano = rs.getInt(1);
		}
		rs.close();
		ps.close();

		return iCodPlano > 0 ? iCodPlano : 1;

	}

	// =================================================================
	//  RETORNO
	// =================================================================

	public static File gravaRetorno(File arq, Resumo resumo) throws Exception {

		// Builds the return document with one entry per result, carrying id_externo, status, the
		// order number (JSON null when nothing was saved) and the messages, errors first.
		JSONObject raiz = new JSONObject();
		raiz.put("layout", "newgrid-pedido-retorno");
		raiz.put("versao_layout", VERSAO);
		// Processing time in ISO 8601 with the zone offset.
		raiz.put("processado_em", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new java.util.Date()));

		JSONArray aRes = new JSONArray();

		for (ResultadoPedido p : resumo.pedidos) {
			JSONObject o = new JSONObject();
			o.put("id_externo", p.idExterno);
			o.put("status", p.status);
			o.put("numero_pedido_erp", p.codPed != null ? p.codPed : JSONObject.NULL);
			o.put("mensagens", new JSONArray(p.getMensagens()));
			aRes.put(o);
		}

		raiz.put("resultados", aRes);

		String sNome = arq.getName();
		// Example: pedidos.JSON becomes pedidos.retorno.json, and a name without .json simply gets
		// .retorno.json appended.
		int iPonto = sNome.toLowerCase().lastIndexOf(".json");
		if (iPonto > 0) {
			sNome = sNome.substring(0, iPonto);
		}

		File fRet = new File(arq.getParentFile(), sNome + ".retorno.json");
		// Written pretty-printed with a two-space indent in UTF-8, replacing any earlier return
		// file of the same name.
		java.nio.file.Files.write(fRet.toPath(), raiz.toString(2).getBytes(StandardCharsets.UTF_8));

		return fRet;

	}

	/**
	 * Builds the plain-text report for the operator with CRLF line ends: totals, general warnings,
	 * then one block per order with its errors and warnings indented.
	 */
	public static String getTextoResumo(Resumo resumo) {

		StringBuilder s = new StringBuilder();

		s.append("Importação de pedidos (JSON)\r\n\r\n");
		s.append("Importados: " + resumo.getQtd(ST_IMPORTADO) + "   Duplicados (ignorados): "
				+ resumo.getQtd(ST_DUPLICADO) + "   Rejeitados: " + resumo.getQtd(ST_REJEITADO) + "\r\n");

		for (String a : resumo.avisosGerais) {
			s.append("\r\nAviso: " + a);
		}

		s.append("\r\n");

		for (ResultadoPedido p : resumo.pedidos) {
			s.append("\r\n");
			if (ST_IMPORTADO.equals(p.status)) {
				s.append("IMPORTADO  - id " + p.idExterno + " -> Pedido " + p.codPed);
			} else if (ST_DUPLICADO.equals(p.status)) {
				s.append("DUPLICADO  - id " + p.idExterno + " (já existe o Pedido " + p.codPed + ")");
			} else {
				s.append("REJEITADO  - id " + p.idExterno + " (não gravado)");
			}
			if (p.clienteArquivo.length() > 0) {
				s.append(" - " + p.clienteArquivo);
			}
			s.append("\r\n");
			for (String e : p.erros) {
				s.append("     ERRO:  " + e + "\r\n");
			}
			for (String a : p.avisos) {
				s.append("     Aviso: " + a + "\r\n");
			}
		}

		return s.toString();

	}

	// =================================================================
	//  UTILITARIOS
	// =================================================================

	private static String texto(JSONObject o, String sChave, int iMax) {
		// Returns the trimmed value cut to iMax characters; a null object, a missing key and JSON
		// null all give an empty string, and numbers come back as their text.
		if (o == null || !o.has(sChave) || o.isNull(sChave)) {
			return "";
		}
		String s = o.optString(sChave, "").trim();
		return s.length() > iMax ? s.substring(0, iMax) : s;
	}

	private static String soDigitos(String s) {
		// Keeps only 0-9, and null gives an empty string.
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	private static String limita(String s, int iMax) {
		return s.length() > iMax ? s.substring(0, iMax) : s;
	}

	/**
	 * Comma-separated, e.g. the list a, b gives "a, b".
	 */
	private static String join(List<String> lista) {
		StringBuilder s = new StringBuilder();
		for (String i : lista) {
			s.append((s.length() > 0 ? ", " : "") + i);
		}
		return s.toString();
	}

	private static void setStr(PreparedStatement ps, int iPos, String s) throws Exception {
		// Null and empty strings both become SQL NULL of type VARCHAR.
		if (s == null || s.length() == 0) {
			ps.setNull(iPos, Types.VARCHAR);
		} else {
			ps.setString(iPos, s);
		}
	}

	/**
	 * Runs an existence query and commits. When the SQL contains CODEMP=?, the company is bound
	 * first; the params then follow in order, integers through setInt and everything else as text.
	 */
	private static boolean existe(Connection con, String sSQL, Object... params) throws Exception {
		boolean bRet = false;
		PreparedStatement ps = con.prepareStatement(sSQL);
		int iParam = 1;
		// The test is textual, so callers list every parameter after the company in SQL order.
		if (sSQL.contains("CODEMP=?")) {
			ps.setInt(iParam++, Aplicativo.iCodEmp);
		}
		for (Object p : params) {
			if (p instanceof Integer) {
				ps.setInt(iParam++, (Integer) p);
			} else {
				ps.setString(iParam++, String.valueOf(p));
			}
		}
		ResultSet rs = ps.executeQuery();
		bRet = rs.next();
		rs.close();
		ps.close();
		con.commit();
		return bRet;
	}

	/**
	 * Parses yyyy-mm-dd with java.sql.Date.valueOf after cutting the text to 10 characters, so
	 * "yyyy-mm-ddThh:mm" is read as its date part; a mandatory empty value records an error.
	 */
	private static Date data(JSONObject o, String sChave, boolean bObrig, ResultadoPedido r) {
		String s = texto(o, sChave, 10);
		if (s.length() == 0) {
			if (bObrig) {
				r.erros.add(sChave + " não informada.");
			}
			return null;
		}
		try {
			return Date.valueOf(s);
		} catch (Exception err) {
			r.erros.add(sChave + " inválida (" + s + "); use AAAA-MM-DD.");
			return null;
		}
	}

	/**
	 * Same parsing as data for optional item dates, with the item label in front of the error.
	 */
	private static Date dataItem(JSONObject o, String sChave, String sRotulo, ResultadoPedido r) {
		String s = texto(o, sChave, 10);
		if (s.length() == 0) {
			return null;
		}
		try {
			return Date.valueOf(s);
		} catch (Exception err) {
			r.erros.add(sRotulo + sChave + " inválida (" + s + "); use AAAA-MM-DD.");
			return null;
		}
	}

	/**
	 * Strips accents through NFD decomposition and removal of the marks, uppercases, and keeps
	 * only A-Z and 0-9; e.g. "São-José 2" becomes SAOJOSE2.
	 */
	private static String normaliza(String s) {
		String sN = java.text.Normalizer.normalize(s == null ? "" : s, java.text.Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "");
		return sN.toUpperCase().replaceAll("[^A-Z0-9]", "");
	}

	private static boolean descricaoParecida(String sArq, String sCad) {
		// An empty side counts as similar, so no warning is raised when either description is
		// blank after normalization.
		if (normaliza(sArq).length() == 0 || normaliza(sCad).length() == 0) {
			return true;
		}
		return similaridade(sArq, sCad) >= 0.40;
	}

	/**
	 * Jaccard index of the two word sets: CASA DO PAO against CASA PAO DOCE shares 2 of 4 distinct
	 * words, giving 0.5.
	 */
	private static double similaridade(String sA, String sB) {
		Set<String> pa = palavras(sA);
		Set<String> pb = palavras(sB);
		if (pa.isEmpty() || pb.isEmpty()) {
			return 0.0;
		}
		Set<String> inter = new HashSet<String>(pa);
		inter.retainAll(pb);
		Set<String> uniao = new HashSet<String>(pa);
		uniao.addAll(pb);
		return (double) inter.size() / (double) uniao.size();
	}

	private static Set<String> palavras(String s) {
		Set<String> p = new HashSet<String>();
		String sN = java.text.Normalizer.normalize(s == null ? "" : s, java.text.Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "").toUpperCase().replaceAll("[^A-Z0-9 ]", " ");
		for (String t : sN.split("\\s+")) {
			// One-letter tokens are ignored, while digits count as words.
			if (t.length() > 1) {
				p.add(t);
			}
		}
		return p;
	}

	/**
	 * Rejects eleven equal digits, which would otherwise pass both check digits, then checks the
	 * two digits in turn.
	 */
	private static boolean cpfValido(String s) {
		if (s.length() != 11 || s.matches("(\\d)\\1{10}")) {
			return false;
		}
		return digito(s, 9, 10) == s.charAt(9) - '0' && digito(s, 10, 11) == s.charAt(10) - '0';
	}

	/**
	 * Weighted sum of the first iQtd digits with weights from iPeso downward. For example, a sum
	 * of 295 gives 2950 % 11 = 2; a result of 10 becomes 0.
	 */
	private static int digito(String s, int iQtd, int iPeso) {
		int iSoma = 0;
		for (int i = 0; i < iQtd; i++) {
			iSoma += (s.charAt(i) - '0') * (iPeso - i);
		}
		int iResto = (iSoma * 10) % 11;
		return iResto == 10 ? 0 : iResto;
	}

	/**
	 * The first check digit uses weights 5..2 then 9..2 over 12 digits; the second uses 6..2 then
	 * 9..2 over 13 digits.
	 */
	private static boolean cnpjValido(String s) {
		if (s.length() != 14 || s.matches("(\\d)\\1{13}")) {
			return false;
		}
		int[] p1 = {5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
		int[] p2 = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
		return dvCnpj(s, p1) == s.charAt(12) - '0' && dvCnpj(s, p2) == s.charAt(13) - '0';
	}

	private static int dvCnpj(String s, int[] pesos) {
		int iSoma = 0;
		for (int i = 0; i < pesos.length; i++) {
			iSoma += (s.charAt(i) - '0') * pesos[i];
		}
		// A remainder of 0 or 1 gives 0, otherwise 11 minus the remainder; a sum of 105 leaves 6,
		// so the digit is 5.
		int iResto = iSoma % 11;
		return iResto < 2 ? 0 : 11 - iResto;
	}

}
