package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tela de atualizacao das classificacoes tributarias (cClassTrib) a partir dos dados
 * abertos da Receita Federal (Calculadora de Consumo).
 *
 * Consulta as classificacoes (situacoes tributarias, detalhes, fundamentos legais e
 * percentuais de reducao) e atualiza a tabela local LFCLASSTRIB (Classificacao Tributaria):
 *
 *   - Lista oficial cadastrada    -> atualiza CST padrao e percentuais de reducao
 *     (IBS / CBS) quando houver divergencia e preenche o fundamento se estiver vazio.
 *   - Classificacao nova          -> inclui o registro na LFCLASSTRIB.
 *   - Cadastro sem os zeros a esquerda (ex.: 1 em vez de 000001) -> corrige o codigo
 *     (roda um UPDATE na LFCLASSTRIB) e propaga a troca para LFNCMTRIB e EQTIPOMOV;
 *     as referencias em VDITVENDA e CPITCOMPRA sao apenas contadas e relatadas.
 *   - Classificacao cadastrada que nao consta na lista oficial -> apenas relatada;
 *     o cadastro local nunca e excluido automaticamente.
 *
 * A consulta da Receita e feita por HttpURLConnection e as gravacoes sao JDBC
 * parametrizado. A descricao cadastrada nunca e alterada.
 */
public class EAtualizacaoClassTrib extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad painel = new JPanelPad(700, 490);
	private JButton btProcessar = new JButton( "Atualizar cClassTrib", Icone.novo( "btGerar.gif" ) );

	private JLabelPad lbInfo1 = new JLabelPad( "Consulta a Calculadora de Consumo da Receita Federal (dados abertos)," );
	private JLabelPad lbInfo2 = new JLabelPad( "inclui as classificacoes novas e acerta os percentuais de reducao e o CST." );
	private JLabelPad lbInfo3 = new JLabelPad( "Nada e excluido, os textos cadastrados nao sao trocados e codigos sem zero sao corrigidos." );
	private JLabelPad lbStatus = new JLabelPad();

    // --- URLs e caminhos ---
    private static final String URL_BASE = Aplicativo.urlDadosAbertos;
    private static final String CAMINHO_ARQUIVO_JSON = Aplicativo.pastaSistema + "/downloads/classtrib.json";
    private static final String DATA_INICIO_VIGENCIA = "2027-01-01";

	// --- Tamanhos maximos dos textos gravados no cadastro ---
	private static final int TAM_DESCRICAO  = 800; // LFCLASSTRIB.DESCRICAO
	private static final int TAM_FUNDAMENTO = 1000; // LFCLASSTRIB.FUNDAMENTO

	private final String CR = "\r\n";
	StringBuilder sObsProc = new StringBuilder();

	// Acumuladores de resultado
	private int iTotalLido = 0;
	private int iIncluido = 0;
	private int iAlterado = 0;
	private int iIgual = 0;
	private int iIgnorado = 0;
	private int iForaLista = 0;
	private int iSemZero = 0;
	private int iCorrigido = 0;

	private Date dtInicio;
	private Date dtFim;

	// Registro do cadastro local (LFCLASSTRIB)
	private static class Cadastro {
		String codigo;
		BigDecimal percIbs;
		BigDecimal percCbs;
		String cstPadrao;
		String fundamento;
	}

	// Registro montado a partir da Receita (situacao + classificacao + detalhe + fundamento)
	private static class Oficial {
		String codigo;
		String cst;
		String descricao;
		JSONObject detalhe;	 // pode ser null
		String fundamento;
	}

	public EAtualizacaoClassTrib() {

		setTitulo( "Atualizacao do cClassTrib - Receita Federal" );
		setAtribos( 50, 50, 480, 255 );

		btProcessar.setToolTipText( "Clique para atualizar a tabela de classificacao tributaria (cClassTrib)" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		adicBotaoSair();

		c.add( painel, BorderLayout.CENTER );

		painel.adic( lbInfo1, 10, 10, 440, 20 );
		painel.adic( lbInfo2, 10, 30, 440, 20 );
		painel.adic( lbInfo3, 10, 50, 440, 20 );

		painel.adic( btProcessar, 10, 120, 200, 30 );
		painel.adic( lbStatus, 7, 160, 680, 20 );

		lbStatus.setForeground( Color.BLUE );
		lbStatus.setText( "Aguardando..." );

		btProcessar.addActionListener( this );

	}

	public void iniciarProcesso() {

		int iResp = Funcoes.mensagemConfirma( this, "Deseja atualizar a tabela de classificacao tributaria (cClassTrib) a partir da Receita Federal?" + "\n"
				+ "Serao incluidas as classificacoes novas, acertados os percentuais de reducao e o CST padrao" + "\n"
				+ "e corrigidos os codigos cadastrados sem os zeros a esquerda (ex.: 1 passa a 000001)." );
		if (iResp != JOptionPane.YES_OPTION) {
			return;
		}

		// Counters and the report buffer are reset on every run, because the same dialog can run
		// the process several times.
		dtInicio = new Date();
	    iTotalLido = 0;
	    iIncluido = 0;
	    iAlterado = 0;
	    iIgual = 0;
	    iIgnorado = 0;
	    iForaLista = 0;
	    iSemZero = 0;
	    iCorrigido = 0;
	    sObsProc.delete( 0, sObsProc.length() );

		sObsProc.append("RELATORIO DE ATUALIZACAO DE cClassTrib").append(CR).append(CR);
		sObsProc.append("Data/Hora Inicio: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dtInicio)).append(CR);

		btProcessar.setEnabled(false);
		lbStatus.setText("Atualizando cClassTrib... Aguarde...");

		// The download and the database work run on a separate thread so the dialog does not
		// freeze. The button stays disabled until the finally block runs.
		Thread th1 = new Thread(()->{
			try {
				atualizarClassTrib();
				dtFim = new Date();
				gerarRelatorioFinal();
				lbStatus.setText("Atualizacao concluida!");
			} catch (Throwable t) {
				// um Error (nao so Exception) tambem precisa ser mostrado ao usuario
				final Exception e = t instanceof Exception ? (Exception) t : new Exception(t.toString(), t);
				lbStatus.setText("Erro na atualizacao!");
				// The message comes from the exception, which carries the network diagnostics
				// built in baixarJSON.
				Funcoes.mensagemErro(this, "Erro ao atualizar cClassTrib: " + (e.getMessage()!=null?e.getMessage():e.toString()), true, con, e);
				t.printStackTrace();
			} finally {
			    btProcessar.setEnabled(true);
			}
		});

		try {
			th1.start();
		} catch (Exception err) {
			btProcessar.setEnabled(true);
			Funcoes.mensagemInforma(this, "Nao foi possivel criar o processo!" + "\n" + err.getMessage());
			err.printStackTrace();
		}

	}

	/** Baixa da Receita as tres referencias (situacoes, classificacoes e fundamentos), monta
      a lista oficial e atualiza a tabela LFCLASSTRIB. */
    private void atualizarClassTrib() throws Exception {

        final String sData = getDataConsulta();

		lbStatus.setText("Baixando as classificacoes da Receita Federal...");

        final String sSituacoes = baixarJSON( URL_BASE + "/situacoes-tributarias/cbs-ibs?data=" + sData );
        final String sClassifs = baixarJSON( URL_BASE + "/classificacoes-tributarias/cbs-ibs?data=" + sData );
        final String sFundamentos = baixarJSON( URL_BASE + "/fundamentacoes-legais?data=" + sData );

		// guarda uma copia das classificacoes na pasta downloads
        salvarJSONArquivo( sClassifs );

		// --- Cabecalho ---
		sObsProc.append( "Fonte: Calculadora de Consumo da Receita Federal (dados abertos)" ).append( CR );
        sObsProc.append( "Data de vigencia consultada: " ).append( sData ).append( CR );
		sObsProc.append( getVersaoBaseReceita() ).append( CR ).append( CR );

        final Map<String, Oficial> oficiais = montaOficiais( new JSONArray( sSituacoes ), new JSONArray( sClassifs ), new JSONArray( sFundamentos ) );
		// An empty list stops the process before the transaction starts, so nothing is compared or
		// reported as outside the list.
		if (oficiais.isEmpty()) {
            throw new Exception( "A Receita Federal retornou uma lista de classificacoes vazia." );
		}

        // All changes, including the code corrections, run in a single transaction. Any failure
        // rolls back everything. The original auto-commit setting is restored in every case.
        final boolean bAutoCommit = con.getAutoCommit();
		try {
			con.setAutoCommit(false);

            processarLista( oficiais );

			con.commit();

        } catch (Exception e) {
			try {
				con.rollback();
			} catch (Exception er) {
				er.printStackTrace();
			}
            // The original exception is rethrown after the rollback so the thread shows it to the
            // user. A failure during the rollback is only printed.
            throw e;
		} finally {
			con.setAutoCommit(bAutoCommit);
		}

	}

	/** Data de vigencia consultada: a maior entre hoje e a data inicial da vigencia
	 *  do IBS/CBS (01/01/2027). */
	private String getDataConsulta() {
		String sHoje = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Both strings are yyyy-MM-dd, so comparing them as text gives the same order as comparing
		// the dates. Before 2027-01-01 the query always uses the start date of the IBS/CBS
		// validity.
		return sHoje.compareTo(DATA_INICIO_VIGENCIA) > 0 ? sHoje : DATA_INICIO_VIGENCIA;
	}

	/** Baixa o JSON de uma URL da Receita Federal. */
    private String baixarJSON( String urlString ) throws Exception {

        final String sHost = new URL( urlString ).getHost();
		try {
			return baixarJSONDireto( urlString );
        } catch (SSLException e) {
			// diagnostico mais explicito do que o generico "Erro na atualizacao"
            throw new Exception( "Nao foi possivel validar o certificado do site da Receita Federal (" + sHost + ")." + "\n"
					+ "O Java (JRE) desta maquina pode estar desatualizado." + "\n"
                    + "(" + e.toString() + ")", e );
        } catch (IOException e) {
            throw new Exception( "Nao foi possivel acessar o site da Receita Federal (" + sHost + ")." + "\n"
					+ "Verifique a internet, o firewall ou o proxy desta maquina." + "\n"
                    + "(" + e.toString() + ")", e );
		}
	}

	/** Conexao unica via HttpURLConnection (JDK puro). */
	private String baixarJSONDireto( String urlString ) throws Exception {

        final HttpURLConnection cn = (HttpURLConnection) new URL( urlString ).openConnection();
		cn.setRequestMethod("GET");
		// Timeouts are in milliseconds: 15 s to connect and 60 s between reads. Without them a
		// stalled server would keep the thread and the disabled button waiting indefinitely.
		cn.setConnectTimeout(15000);
		cn.setReadTimeout(60000);
		cn.setRequestProperty("Accept", "application/json");
		cn.setRequestProperty("Accept-Charset", "UTF-8");

        final int iStatus = cn.getResponseCode();
		// Anything other than 200, including redirects, stops the whole update before any database
		// change.
		if (iStatus != 200) {
            throw new Exception( "A Receita Federal respondeu com o codigo HTTP " + iStatus + "." );
		}

        final BufferedReader reader = new BufferedReader( new InputStreamReader( cn.getInputStream(), "UTF-8" ) );
        final StringBuilder resposta = new StringBuilder();
		try {
			String linha;
			while ((linha = reader.readLine())!=null) {
				// readLine drops the line breaks. That is harmless for JSON, but the joined text
				// has no newlines.
				resposta.append(linha);
			}
		} finally {
			reader.close();
		}
		return resposta.toString();

	}

	/** Devolve a versao informativa da base disponibilizada pela Receita (endpoint /versao). */
	private String getVersaoBaseReceita() {
		// A failure on the version endpoint never stops the update. Only the report line changes.
		try {
            final JSONObject json = new JSONObject( baixarJSON( URL_BASE + "/versao" ) );
            return "Versao da base da Receita: " + json.optString( "versaoDb", "?" ) + " de " + json.optString( "dataVersaoDb", "?" );
        } catch (Exception e) {
            return "Versao da base da Receita: nao informada";
        }
	}

	/** Salva o JSON na pasta downloads (nome fixo), substituindo o anterior. */
    private void salvarJSONArquivo( String jsonData ) throws Exception {
        File arquivo = new File( CAMINHO_ARQUIVO_JSON );
		File diretorio = arquivo.getParentFile();
		// The downloads folder is created when it is missing. The fixed file name means each run
		// overwrites the previous copy.
		if (!diretorio.exists()) {
			diretorio.mkdirs();
		}
        FileWriter writer = new FileWriter( arquivo );
		try {
			writer.write(jsonData);
		} finally {
			writer.close();
		}
	}

	/** Cruza as tres listas e monta a lista oficial, chaveada pelo codigo da classificacao. */
	private Map<String, Oficial> montaOficiais( JSONArray situacoes, JSONArray detalhes, JSONArray fundamentos ) {

		// detalhes por codigo (traz os percentuais de reducao)
        Map<String, JSONObject> mapDetalhe = new HashMap<String, JSONObject>();
		for (int i = 0; i < detalhes.length(); i++) {
			JSONObject o = detalhes.getJSONObject(i);
			// Codes are trimmed before they are used as keys, so they line up with the trimmed
			// codes read from the situations. A missing code ends up under the empty key.
			mapDetalhe.put(o.optString("codigo", "").trim(), o);
		}

		// fundamentos por codigo
        Map<String, String> mapFund = new HashMap<String, String>();
		for (int i = 0; i < fundamentos.length(); i++) {
			JSONObject o = fundamentos.getJSONObject(i);
			mapFund.put(o.optString("codigoClassificacaoTributaria", "").trim(), o.optString("texto", ""));
		}

		// percorre as situacoes (=CST) e suas classificacoes
        Map<String, Oficial> ret = new LinkedHashMap<String, Oficial>();
		for (int i = 0; i < situacoes.length(); i++) {
			JSONObject sit = situacoes.getJSONObject(i);
			JSONArray cls = sit.optJSONArray("classificacoesTributarias");
			if (cls==null) {
				continue;
			}
			for (int j = 0; j < cls.length(); j++) {
				JSONObject c = cls.getJSONObject(j);
				Oficial of = new Oficial();
				of.codigo = c.optString("codigo", "").trim();
				of.cst = sit.optString("codigo", "").trim();
				of.descricao = c.optString("descricao", "");
				of.detalhe = mapDetalhe.get(of.codigo);
				of.fundamento = mapFund.get(of.codigo);
				// The map is keyed by classification code. If the same code appears under two
				// situations, the later situation's CST and description replace the earlier ones,
				// but the entry keeps its first position in the iteration order.
				ret.put(of.codigo, of);
			}
		}
		return ret;

	}

	/** Processa a lista oficial contra o cadastro local. */
	private void processarLista( Map<String, Oficial> oficiais ) throws Exception {

        Map<String, Cadastro> porCodigo = new LinkedHashMap<String, Cadastro>();
        Map<Integer, Cadastro> porValor = new HashMap<Integer, Cadastro>();

        // Corrige os codigos cadastrados sem os zeros a esquerda (1 -> 000001) ANTES de carregar o cadastro
        corrigeCodigosSemZero();

		carregaCadastro( porCodigo, porValor );

		// CSTs que ja existem localmente (valida o CSTPADRAO vindo da Receita)
        Set<String> cstExistentes = carregaCstExistentes();

        // Chaves do cadastro que receberam um registro oficial (para relatar as que ficaram fora)
        Set<String> codigosCadastroUsados = new HashSet<String>();

        for (Oficial of : oficiais.values()) {
			iTotalLido++;

            // Only codes with exactly six digits and a non-empty CST are processed. Anything else
            // is counted as ignored and never compared with the local records.
            if (!of.codigo.matches( "\\d{6}" ) || of.cst.length()==0) {
                iIgnorado++;
                sObsProc.append( "Classificacao invalida/ignorada: '" ).append( of.codigo ).append( "'" ).append( CR );
                continue;
            }

			// casa pelo codigo exato; senao, pelo valor numerico (cadastro sem os zeros a esquerda)
            Cadastro cad = porCodigo.get( of.codigo );
			if (cad==null) {
                // This cannot throw NumberFormatException because the code already matched exactly
                // six digits above. For example, 000001 looks up the key 1, which finds a record
                // stored as "1" or "01".
                cad = porValor.get( Integer.valueOf( of.codigo ) );
			}

			if (cad==null) {
				// classificacao nova -> inclui
                if (!cstExistentes.contains( of.cst )) {
                    iIgnorado++;
                    sObsProc.append( "Classificacao " ).append( of.codigo ).append( " ignorada: o CST " ).append( of.cst ).append( " nao existe no cadastro (atualize antes os CST IBS/CBS)" ).append( CR );
                    continue;
                }
				lbStatus.setText("Incluindo cClassTrib " + of.codigo);
				inserirClassificacao(of);
				iIncluido++;
                sObsProc.append( "cClassTrib " ).append( of.codigo ).append( " - INCLUIDO (CST " ).append( of.cst ).append( "): " ).append( limpa( of.descricao, 90 ) ).append( CR );
                continue;
			}

			// The local code is recorded, not the official one. relataForaDaLista compares against
			// the keys of porCodigo, which are local codes.
			codigosCadastroUsados.add(cad.codigo);
			if (!cad.codigo.equals(of.codigo)) {
				// This counts matches made through the numeric value, meaning a local code without
				// leading zeros that still refers to a six-digit official code.
				iSemZero++;
			}

            String sAlteracoes = atualizarClassificacao( cad, of, cstExistentes );
			if (sAlteracoes == null) {
				iIgual++;
			} else {
				iAlterado++;
                sObsProc.append( "cClassTrib " ).append( cad.codigo ).append( " - ALTERADO: " ).append( sAlteracoes ).append( CR );
			}
		}

		// Classificacoes cadastradas que nao existem mais na lista oficial (so relata)
		relataForaDaLista(porCodigo, codigosCadastroUsados);

		// Codigos sem os zeros a esquerda que a Receita traz com 6 digitos (so relata)
		relataSemZero(porCodigo, oficiais);

	}

	/** Corrige os codigos cadastrados sem os zeros a esquerda (ex.: 1 -> 000001) antes da
	 *  atualizacao. Roda um UPDATE na LFCLASSTRIB e propaga a troca para LFNCMTRIB e
	 *  EQTIPOMOV; as referencias em VDITVENDA e CPITCOMPRA sao apenas contadas.
	 *  Nunca altera descricao/fundamento. Se o codigo novo ja existir, nao corrige. */
	private void corrigeCodigosSemZero() throws Exception {

		// 1) coleta os codigos antigos (menores que 6 e numericos)
        List<String> antigos = new ArrayList<String>();
        PreparedStatement ps = con.prepareStatement( "SELECT CODIGO FROM LFCLASSTRIB" );
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String s = rs.getString(1).trim();
			// Only short, all-digit codes are candidates, for example "1" or "0001". Codes that
			// are already six digits or contain other characters are left alone.
			if (s.length() < 6 && s.matches("\\d+")) {
				antigos.add(s);
			}
		}
		rs.close();
		ps.close();
		if (antigos.isEmpty()) {
			return;
		}

		sObsProc.append("Correcao de codigos cadastrados sem os zeros a esquerda:").append(CR);

		for (String sOld : antigos) {
			String sNew = Funcoes.strZero(sOld, 6);
			lbStatus.setText("Corrigindo o codigo " + sOld + " para " + sNew);

			// nao corrige se o codigo novo ja existir em outra classificacao
			if (existeClassificacao(sNew)) {
				sObsProc.append("   ").append(sOld).append(" -> ").append(sNew)
						.append(": NAO corrigido, o codigo ").append(sNew).append(" ja existe").append(CR);
				continue;
			}

			// atualiza as tabelas envolvidas
			executaTroca( "UPDATE LFCLASSTRIB SET CODIGO=? WHERE TRIM(CODIGO)=?", sNew, sOld );
			// TRIM in the WHERE clause also matches references stored with surrounding spaces.
			int iNcm = executaTroca( "UPDATE LFNCMTRIB SET CODCLASSTRIB=? WHERE TRIM(CODCLASSTRIB)=?", sNew, sOld );
			int iMov = executaTroca( "UPDATE EQTIPOMOV SET CODCLASSTRIBFIXO=? WHERE TRIM(CODCLASSTRIBFIXO)=?", sNew, sOld );

			// referencias nas vendas/compras: nunca sao alteradas; so avisa.
			int iVenda = contaReferencias("VDITVENDA", sOld);
			int iCompra = contaReferencias("CPITCOMPRA", sOld);

			iCorrigido++;
			sObsProc.append("   ").append(sOld).append(" -> ").append(sNew).append(": CORRIGIDO")
					.append(" (NCM: ").append(iNcm).append(", tipos de movimento: ").append(iMov).append(")");
			if (iVenda > 0 || iCompra > 0) {
				sObsProc.append(" - itens que ainda usam o codigo antigo, nao alterados: vendas ")
						.append(iVenda).append(", compras ").append(iCompra);
			}
			sObsProc.append(CR);
		}
		sObsProc.append(CR);
	}

	/** Retorna true se ja existe uma classificacao tributaria com este codigo. */
    private boolean existeClassificacao( String sCodigo ) throws Exception {
        PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM LFCLASSTRIB WHERE TRIM(CODIGO)=?" );
		ps.setString(1, sCodigo);
		ResultSet rs = ps.executeQuery();
        boolean b = rs.next();
		rs.close();
		ps.close();
		return b;
	}

	/** Executa um UPDATE de troca de codigo e devolve a quantidade de linhas afetadas. */
    private int executaTroca( String sSQL, String sNovo, String sAntigo ) throws Exception {
        PreparedStatement ps = con.prepareStatement( sSQL );
		ps.setString(1, sNovo);
		ps.setString(2, sAntigo);
        int i = ps.executeUpdate();
		ps.close();
		return i;
	}

	/** Conta quantas linhas de uma tabela de vendas/compras referenciam o codigo antigo
	 *  (so para alertar; essas tabelas nao sao alteradas). */
    private int contaReferencias( String sTabela, String sCodigo ) throws Exception {
        // The table name is concatenated into the SQL. It only ever receives the fixed names
        // VDITVENDA and CPITCOMPRA from corrigeCodigosSemZero.
        PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + sTabela + " WHERE TRIM(CODCLASSTRIB)=?" );
		ps.setString(1, sCodigo);
		ResultSet rs = ps.executeQuery();
		rs.next();
        int i = rs.getInt( 1 );
		rs.close();
		ps.close();
		return i;
	}

	/** Carrega o cadastro local: indexa por codigo e por valor numerico
	 *  (para casar classificacoes cadastradas sem os zeros a esquerda). */
	private void carregaCadastro(Map<String, Cadastro> porCodigo, Map<Integer, Cadastro> porValor) throws Exception {
        PreparedStatement ps = con
				.prepareStatement("SELECT CODIGO, PERCREDIBS, PERCREDCBS, CSTPADRAO, FUNDAMENTO FROM LFCLASSTRIB ORDER BY CODIGO");
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Cadastro c = new Cadastro();
			c.codigo = rs.getString(1).trim();
			c.percIbs = rs.getBigDecimal(2);
			c.percCbs = rs.getBigDecimal(3);
			c.cstPadrao = rs.getString(4)!=null ? rs.getString(4).trim() : "";
			c.fundamento = rs.getString(5)!=null ? rs.getString(5).trim() : "";
			porCodigo.put(c.codigo, c);
            // Only the first record for each numeric value is kept. Because of ORDER BY CODIGO, if
            // both "01" and "1" exist, "01" is used for the match and "1" is reported as outside
            // the list.
            if (c.codigo.matches( "\\d+" ) && !porValor.containsKey( Integer.valueOf( c.codigo ) )) {
                porValor.put( Integer.valueOf( c.codigo ), c );
			}
		}
		rs.close();
		ps.close();
	}

	/** Carrega a lista de CST IBS/CBS existentes localmente. */
    private Set<String> carregaCstExistentes() throws Exception {
        Set<String> ret = new HashSet<String>();
        PreparedStatement ps = con.prepareStatement( "SELECT CODIGO FROM LFCSTIBSCBS" );
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			ret.add(rs.getString(1).trim());
		}
		rs.close();
		ps.close();
		return ret;
	}

	private BigDecimal percentual(JSONObject detalhe, String campo) {
		if (detalhe==null) {
            // A classification with no detail is inserted with a 0.0000 reduction. When updating,
            // atualizarClassificacao only reads the percentages if a detail exists, so a missing
            // detail never zeroes an existing value.
            return new BigDecimal( "0.0000" );
		}
        // The value is read as a double and rounded to four decimals, half up. For example, 60
        // becomes 60.0000 and 12.34567 becomes 12.3457. A missing field counts as 0.
        return BigDecimal.valueOf( detalhe.optDouble( campo, 0.0 ) ).setScale( 4, RoundingMode.HALF_UP );
	}

	/** Inclui uma classificacao nova na LFCLASSTRIB. Preenche descricao, CST padrao,
	 *  fundamento e os percentuais de reducao. */
	private void inserirClassificacao( Oficial of ) throws Exception {
        PreparedStatement ps = con.prepareStatement(
				"INSERT INTO LFCLASSTRIB (CODIGO, DESCRICAO, FUNDAMENTO, PERCREDIBS, PERCREDCBS, CSTPADRAO) VALUES (?, ?, ?, ?, ?, ?)");
			ps.setString(1, of.codigo);
		// limpa e trunca os textos vindos da Receita no tamanho das colunas
		ps.setString(2, limpa(of.descricao, TAM_DESCRICAO));
		String sFund = limpa(of.fundamento, TAM_FUNDAMENTO);
			if (sFund.length()>0) {
				ps.setString(3, sFund);
			} else {
			    ps.setNull(3, java.sql.Types.VARCHAR);
			}
			ps.setBigDecimal(4, percentual(of.detalhe, "percentualReducaoIbsUf"));
			ps.setBigDecimal(5, percentual(of.detalhe, "percentualReducaoCbs"));
			ps.setString(6, of.cst);
		ps.executeUpdate();
		ps.close();
	}

	/** Atualiza no cadastro local apenas os campos que divergem da lista oficial.
	 *  Retorna uma descricao das alteracoes ou null se nada mudou.
	 *  Nunca altera descricao/fundamento ja existentes. */
    private String atualizarClassificacao( Cadastro cad, Oficial of, Set<String> cstExistentes ) throws Exception {

        StringBuilder sSet = new StringBuilder();
        StringBuilder sDesc = new StringBuilder();
        List<Object> params = new ArrayList<Object>();

		// percentuais de reducao: atualiza se divergirem da lista oficial
		if (of.detalhe != null) {
            BigDecimal ibs = percentual( of.detalhe, "percentualReducaoIbsUf" );
            BigDecimal cbs = percentual( of.detalhe, "percentualReducaoCbs" );

            // compareTo ignores scale, so a stored 60.00 counts as equal to 60.0000 and does not
            // trigger an UPDATE. A null column is always treated as different and gets filled in.
            if (cad.percIbs == null || cad.percIbs.compareTo( ibs ) != 0) {
                sSet.append( sSet.length() > 0 ? ", " : "" ).append( "PERCREDIBS=?" );
				params.add(ibs);
                sDesc.append( sDesc.length() > 0 ? "; " : "" ).append( "% red. IBS " ).append( cad.percIbs == null ? "vazio" : cad.percIbs.toPlainString() ).append( " -> " ).append( ibs.toPlainString() );
            }
            if (cad.percCbs == null || cad.percCbs.compareTo( cbs ) != 0) {
                sSet.append( sSet.length() > 0 ? ", " : "" ).append( "PERCREDCBS=?" );
				params.add(cbs);
                sDesc.append( sDesc.length() > 0 ? "; " : "" ).append( "% red. CBS " ).append( cad.percCbs == null ? "vazio" : cad.percCbs.toPlainString() ).append( " -> " ).append( cbs.toPlainString() );
			}
		}

		// CST padrao: atualiza se divergir e o CST existir localmente
        if (of.cst.length() > 0 && !of.cst.equals( cad.cstPadrao ) && cstExistentes.contains( of.cst )) {
            sSet.append( sSet.length() > 0 ? ", " : "" ).append( "CSTPADRAO=?" );
			params.add(of.cst);
            sDesc.append( sDesc.length() > 0 ? "; " : "" ).append( "CST " ).append( cad.cstPadrao.length() > 0 ? cad.cstPadrao : "vazio" ).append( " -> " ).append( of.cst );
		}

		// fundamento: preenche apenas se estiver vazio localmente (nao sobrescreve existente)
        if (cad.fundamento.length() == 0) {
            String sFund = limpa( of.fundamento, TAM_FUNDAMENTO );
            if (sFund.length() > 0) {
                sSet.append( sSet.length() > 0 ? ", " : "" ).append( "FUNDAMENTO=?" );
                params.add( sFund );
                sDesc.append( sDesc.length() > 0 ? "; " : "" ).append( "fundamento preenchido" );
            }
		}

		if (sSet.length()==0) {
			return null;
		}

		lbStatus.setText("Atualizando cClassTrib " + cad.codigo);

        // The SET clause is built only from the columns that differ. The parameters are bound in
        // the same order they were added to params.
        PreparedStatement ps = con.prepareStatement( "UPDATE LFCLASSTRIB SET " + sSet + " WHERE CODIGO=?" );
        int i = 1;
		for (Object p : params) {
			if (p instanceof BigDecimal) {
				ps.setBigDecimal(i++, (BigDecimal) p);
			} else {
				ps.setString(i++, (String) p);
			}
		}
		// The code in the WHERE clause is always the last parameter, placed after all the SET
		// values.
		ps.setString(i, cad.codigo);
		ps.executeUpdate();
		ps.close();

		return sDesc.toString();
	}

	/** Classificacoes do cadastro local que nao constam na lista oficial da Receita. */
    private void relataForaDaLista( Map<String, Cadastro> porCodigo, Set<String> usados ) {
        List<String> fora = new ArrayList<String>();
        for (Cadastro c : porCodigo.values()) {
            if (!usados.contains( c.codigo )) {
                fora.add( c.codigo );
            }
		}
		// porCodigo was loaded after the correction, so corrected records are compared under their
		// new six-digit codes.
		iForaLista = fora.size();
		if (iForaLista > 0) {
			sObsProc.append(CR).append("Classificacoes do cadastro que nao constam na lista oficial (mantidas sem alteracao):")
					.append(CR);
			for (String s : fora) {
				sObsProc.append("   ").append(s).append(CR);
			}
		}
	}

	/** Codigos de 6 digitos vindos da Receita que o cadastro local traz sem os zeros a esquerda
	 *  (ex.: oficial 000001 e cadastrado como 1). Apenas relata - o cadastro nao e alterado. */
	private void relataSemZero( Map<String, Cadastro> porCodigo, Map<String, Oficial> oficiais ) {
        List<String> lista = new ArrayList<String>();
        for (Cadastro c : porCodigo.values()) {
            // curto, numerico e com o equivalente de 6 digitos na lista oficial
            if (c.codigo.length() < 6 && c.codigo.matches( "\\d+" ) && oficiais.containsKey( Funcoes.strZero( c.codigo, 6 ) ))
                lista.add( c.codigo + " = " + Funcoes.strZero( c.codigo, 6 ) );
		}
		if (lista.size() > 0) {
			sObsProc.append(CR)
					.append("Codigos cadastrados sem os zeros a esquerda (mantidos; o oficial tem 6 digitos):")
					.append(CR);
			for (String s : lista) {
				sObsProc.append("   ").append(s).append(CR);
			}
		}
	}

	/** Prepara o texto para gravar na LFCLASSTRIB: troca caracteres especiais por ASCII,
	 *  remove o que nao for ASCII imprimivel (quebras, acentos, etc.) e trunca no tamanho
	 *  informado. */
	private String limpa( String texto, int limite ) {
		// nulo vira texto vazio
		if (texto == null) {
			return "";
		}
		String s = texto;
		// troca os caracteres especiais que o catalogo da Receita traz, por ASCII
		s = s.replace("\\n", " ").replace("\u00a7", "par.").replace("\u00ba", "o").replace("\u00aa", "a")
				.replace("\u2013", "-").replace("\u2014", "-").replace("\u201c", "\"").replace("\u201d", "\"")
				.replace("\u2019", "'");
		// remove os acentos restantes
		s = Funcoes.tiraAcentos(s);
		// junta quebras e tabs com espaco e remove o resto nao-ASCII
		s = s.replaceAll("[\\r\\n\\t]+", " ").replaceAll("[^\\x20-\\x7E]", "").replaceAll(" +", " ").trim();
		// trunca no tamanho da coluna
		if (s.length() > limite)
			s = s.substring(0, limite);
		return s;
	}

	private void gerarRelatorioFinal() {

		sObsProc.append(CR).append("----------------------------------------").append(CR);
		sObsProc.append("Data/Hora Final: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dtFim)).append(CR);
		sObsProc.append("Total Lidos....: ").append(iTotalLido).append(CR);
		sObsProc.append("Incluidos......: ").append(iIncluido).append(CR);
		sObsProc.append("Alterados......: ").append(iAlterado).append(CR);
		sObsProc.append("Sem alteracao..: ").append(iIgual).append(CR);
		sObsProc.append("Ignorados......: ").append(iIgnorado).append(CR);
		sObsProc.append("Fora da lista..: ").append(iForaLista).append(CR);
		sObsProc.append("Cod. corrigidos: ").append(iCorrigido).append(CR);
		sObsProc.append("Sem zero esq...: ").append(iSemZero).append(CR);
		sObsProc.append("----------------------------------------").append(CR);
		sObsProc.append("Processamento finalizado com sucesso!").append(CR);

		Escreve(sObsProc.toString());

	}

	public static void Escreve(String cont) {

		try {

			String arquivo = Aplicativo.pastaSistema + "/AtualizacaoClassTrib.txt";

			// The message is shown before the file is written. A failure while writing or showing
			// the report is only printed and does not undo the update.
			Funcoes.mensagemInforma(null, "O Relatorio foi gravado no arquivo:" + "\n" + arquivo + " e sera visualizado a seguir.");

			Funcoes.gravaArq(arquivo, cont);
			Funcoes.mostraArq(arquivo, "Relatorio de Atualizacao cClassTrib");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btProcessar) {
			iniciarProcesso();
		}
	}

	/**
	 * This only hands the connection to the base dialog. Every query here uses that connection
	 * through con.
	 */
	public void setcon( Connection cn ) {
		super.setConexao(cn);
	}

}
