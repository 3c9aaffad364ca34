package erp.funcoes;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.elsatia.componentes.ListaCampos;

public class FuncoesUsuarios {
	

	/**
	 * Clona um usuário, copiando todos os seus dados de SGUSUARIO para um novo ID.
	 * Se o usuário de origem não for encontrado ou for igual ao de destino, a operação é cancelada.
	 * 
	 * @param con A conexão com o banco de dados.
	 * @param sIdUsuOrigem O ID do usuário que será copiado.
	 * @param sIdUsuNovo O novo ID para o usuário clonado.
	 * @param sNomeNovo O nome completo do usuário clonado.
	 * @return true se a clonagem foi bem-sucedida, false caso contrário.
	 */
	public static boolean clonarUsuario(final Connection con, final String sIdUsuOrigem, final String sIdUsuNovo, final String sNomeNovo) {
	    // Blank values are checked after trim(), so a value of only spaces is refused as well.
	    if (sIdUsuOrigem == null || sIdUsuNovo == null || sNomeNovo == null || sIdUsuOrigem.trim().isEmpty() || sIdUsuNovo.trim().isEmpty() || sNomeNovo.trim().isEmpty()) {
	        Funcoes.mensagemErro(null, "IDs de usuário e nome não podem ser nulos ou vazios.");
	        return false;
	    }

		// The comparison ignores case, so "ana" and "ANA" are treated as the same user.
		if (sIdUsuOrigem.equalsIgnoreCase(sIdUsuNovo)) {
	        Funcoes.mensagemErro(null, "O usuário de origem e o de destino não podem ser os mesmos.");
	        return false;
	    }

	    boolean bSucesso = false;
	    MakerSQL sSelect = null;
	    MakerSQL sGravador = null;
		
		try {

			// The name split is done before any database access; it can't fail here because blank
			// names were already refused.
			String[] arrNomes = extrairPrimeiroEUltimoNome(sNomeNovo);
			String sPnomeNovo = arrNomes[0];
			String sUnomeNovo = arrNomes[1];
		
	        sSelect = new MakerSQL(con, 9, "SGUSUARIO");
	        sSelect.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
	        sSelect.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("SGUSUARIO"));
	        sSelect.addCampoWhere("IDUSU", sIdUsuOrigem);
	        sSelect.montaStatement();
	        sSelect.executaStatement();

	        if (sSelect.getRS().next()) {
	            // The update or insert is matched on CODEMP, CODFILIAL and IDUSU, so an existing
	            // target row with those keys receives the source's data and is not inserted a
	            // second time.
	            sGravador = new MakerSQL(con, 8, "SGUSUARIO");
	            sGravador.addCampo("CODEMP", Aplicativo.iCodEmp);
	            sGravador.addCampo("CODFILIAL", ListaCampos.getMasterFilial("SGUSUARIO"));
	            sGravador.addCampo("IDUSU", sIdUsuNovo);
	            // NOMEUSU and the split first and last names come from the new name; every other
	            // column is copied from the source row as it is.
	            sGravador.addCampo("NOMEUSU", sNomeNovo);
	            sGravador.addCampo("CODEMPIG", sSelect.getInt("CODEMPIG", null));
	            sGravador.addCampo("CODFILIALIG", sSelect.getInt("CODFILIALIG", null));
	            sGravador.addCampo("IDGRPUSU", sSelect.getString("IDGRPUSU", null));
	            sGravador.addCampo("CODEMPCC", sSelect.getInt("CODEMPCC",null));
	            sGravador.addCampo("CODFILIALCC", sSelect.getInt("CODFILIALCC",null));
	            sGravador.addCampo("ANOCC", sSelect.getInt("ANOCC",null));
	            sGravador.addCampo("CODCC", sSelect.getString("CODCC",null));
	            sGravador.addCampo("PNOMEUSU", sPnomeNovo );
	            sGravador.addCampo("UNOMEUSU", sUnomeNovo );
	            sGravador.addCampo("COMENTUSU", sSelect.getString("COMENTUSU",null));	     
	            sGravador.addCampo("BAIXOCUSTOUSU", sSelect.getString("BAIXOCUSTOUSU",null));
	            sGravador.addCampo("CODALMOX", sSelect.getInt("CODALMOX",null));	     
	            sGravador.addCampo("CODEMPAM", sSelect.getInt("CODEMPAM",null));	     
	            sGravador.addCampo("CODFILIALAM", sSelect.getInt("CODFILIALAM",null));
	            sGravador.addCampo("ABREGAVETAUSU", sSelect.getString("ABREGAVETAUSU",null));
	            sGravador.addCampo("APROVCPSOLICITACAOUSU", sSelect.getString("APROVCPSOLICITACAOUSU",null));	     
	            sGravador.addCampo("ALMOXARIFEUSU", sSelect.getString("ALMOXARIFEUSU",null));
	            sGravador.addCampo("CODEMPAE", sSelect.getInt("CODEMPAE",null));
	            sGravador.addCampo("CODFILIALAE", sSelect.getInt("CODFILIALAE",null));
	            sGravador.addCampo("TIPOAGE", sSelect.getString("TIPOAGE",null));
	            sGravador.addCampo("CODAGE", sSelect.getInt("CODAGE",null));
	            sGravador.addCampo("APROVRMAUSU", sSelect.getString("APROVRMAUSU",null));
	            sGravador.addCampo("COMPRASUSU", sSelect.getString("COMPRASUSU",null));
	            sGravador.addCampo("ALTPARCVENDA", sSelect.getString("ALTPARCVENDA",null));
	            sGravador.addCampo("APROVRECEITA", sSelect.getString("APROVRECEITA",null));
	            sGravador.addCampo("ATIVCLI", sSelect.getString("ATIVCLI",null));
	            sGravador.addCampo("LIBERACREDUSU", sSelect.getString("LIBERACREDUSU",null));	     
	            sGravador.addCampo("CORAGENDA", sSelect.getInt("CORAGENDA",null));
	            sGravador.addCampo("CODEMPCE", sSelect.getInt("CODEMPCE",null));
	            sGravador.addCampo("CODFILIALCE", sSelect.getInt("CODFILIALCE",null));
	            sGravador.addCampo("CODCONFEMAIL", sSelect.getInt("CODCONFEMAIL",null));
	            sGravador.addCampo("CANCELAOP", sSelect.getString("CANCELAOP",null));
	            sGravador.addCampo("VENDAPATRIMUSU", sSelect.getString("VENDAPATRIMUSU",null));
	            sGravador.addCampo("RMAOUTCC", sSelect.getString("RMAOUTCC",null));
	            sGravador.addCampo("ATIVOUSU", sSelect.getString("ATIVOUSU",null));
	            sGravador.addCampo("VISLUCROVENDA", sSelect.getString("VISLUCROVENDA",null));
	            sGravador.addCampo("CODVEND", sSelect.getInt("CODVEND",null));	     
	            sGravador.addCampo("CODEMPVD", sSelect.getInt("CODEMPVD",null));	     
	            sGravador.addCampo("CODFILIALVD", sSelect.getInt("CODFILIALVD",null));	     
	            sGravador.addCampo("CODFILIALSEL", sSelect.getInt("CODFILIALSEL",null));
	            sGravador.addCampo("CODEMPHO", sSelect.getInt("CODEMPHO",null));	     
	            sGravador.addCampo("CODFILIALHO", sSelect.getInt("CODFILIALHO",null));
	            sGravador.addCampo("CODHOR", sSelect.getInt("CODHOR",null));
	            sGravador.addCampo("FECHAOS", sSelect.getString("FECHAOS",null));
	            sGravador.addCampo("REABREOS", sSelect.getString("REABREOS",null));	     
	            sGravador.addCampo("REABREFINOS", sSelect.getString("REABREFINOS",null));
	            sGravador.addCampo("PAGAOS", sSelect.getString("PAGAOS",null));	     
	            sGravador.addCampo("EXCLUEOS", sSelect.getString("EXCLUEOS",null));
	            sGravador.addCampo("CANCELAOS", sSelect.getString("CANCELAOS",null));	     
	            sGravador.addCampo("FECHAPED", sSelect.getString("FECHAPED",null));
	            sGravador.addCampo("REABREPED", sSelect.getString("REABREPED",null));	     
	            sGravador.addCampo("REABREFINPED", sSelect.getString("REABREFINPED",null));
	            sGravador.addCampo("PAGAPED", sSelect.getString("PAGAPED",null));
	            sGravador.addCampo("EXCLUEPED", sSelect.getString("EXCLUEPED",null));	     
	            sGravador.addCampo("CANCELAPED", sSelect.getString("CANCELAPED",null));	     
	            sGravador.addCampo("FECHAVEN", sSelect.getString("FECHAVEN",null));	     
	            sGravador.addCampo("REABREVEN", sSelect.getString("REABREVEN",null));	     
	            sGravador.addCampo("PAGAVEN", sSelect.getString("PAGAVEN",null));	     
	            sGravador.addCampo("EXCLUEVEN", sSelect.getString("EXCLUEVEN",null));
	            sGravador.addCampo("CANCELAVEN", sSelect.getString("CANCELAVEN",null));	     
	            sGravador.addCampo("BAIXAREC", sSelect.getString("BAIXAREC",null));
	            sGravador.addCampo("EXCLUEREC", sSelect.getString("EXCLUEREC",null));	     
	            sGravador.addCampo("CANCELAREC", sSelect.getString("CANCELAREC",null));
	            sGravador.addCampo("TELACONSULREC", sSelect.getString("TELACONSULREC",null));	     
	            sGravador.addCampo("TELAMANUTREC", sSelect.getString("TELAMANUTREC",null));
	            sGravador.addCampo("MODTELAFECCAIXA", sSelect.getString("MODTELAFECCAIXA",null));	     
	            sGravador.addCampo("AREAODONTO", sSelect.getString("AREAODONTO",null));
	            sGravador.addCampo("AREAPSICO", sSelect.getString("AREAPSICO",null));	     
	            sGravador.addCampo("AREAFISIO", sSelect.getString("AREAFISIO",null));
	            sGravador.addCampo("AREAMEDIC", sSelect.getString("AREAMEDIC", null));
	            sGravador.addCampo("GERENTE", sSelect.getString("GERENTE", null));
	            
	            sGravador.addCampo("ARQCERTDIGA1", sSelect.getString("ARQCERTDIGA1", null));
	            sGravador.addCampo("SENHACERTDIGA1", sSelect.getString("SENHACERTDIGA1", null));
	            sGravador.addCampo("ATIVO", sSelect.getString("ATIVO", null));
	            sGravador.addCampo("PERCMAXDESC", sSelect.getBigDecimal("PERCMAXDESC", null));
	            sGravador.addCampo("SENHAPERMIS", sSelect.getString("SENHAPERMIS", null));
	            sGravador.addCampo("PERMALTCLI", sSelect.getString("PERMALTCLI", null));
	            sGravador.addCampo("PERMCADCLI", sSelect.getString("PERMCADCLI", null));
	            sGravador.addCampo("PERMCADPROD", sSelect.getString("PERMCADPROD", null));
	            sGravador.addCampo("PERMALTPROD", sSelect.getString("PERMALTPROD", null));
	            sGravador.addCampo("PERMEMITDOCFISC", sSelect.getString("PERMEMITDOCFISC", null));
	            
	            sGravador.addCampoMatching("CODEMP");
	            sGravador.addCampoMatching("CODFILIAL");
	            sGravador.addCampoMatching("IDUSU");	            

	            
	            sGravador.montaStatement();
	            sGravador.executaStatement();
	            
	            bSucesso = true;
	        } else {
	            Funcoes.mensagemErro(null, "O usuário de origem '" + sIdUsuOrigem + "' não foi encontrado.");
	        }

	    } catch (Exception e) {
	        // Any failure, the insert included, is reported here and the method returns false;
	        // this method never sets or changes the transaction mode.
	        Funcoes.mensagemErro(null, "Erro ao clonar usuário '" + sIdUsuOrigem + "'.", true, con, e);
	        e.printStackTrace();
	        bSucesso = false;
	    } finally {
	        // Fechar os recursos do MakerSQL em um bloco try-catch próprio
	        try {
	            if (sSelect != null) {
	                sSelect.encerraStatement();
	            }
	            if (sGravador != null) {
	                sGravador.encerraStatement();
	            }
	        } catch (SQLException ex) {
				Funcoes.mensagemErro(null, "Erro ao fechar recursos do MakerSQL.", true, con, ex);
	            ex.printStackTrace();
	        }
	    }

	    return bSucesso;
	}	
	

	/**
	 * Returns {first, rest}: the first word, then everything after the first space trimmed. E.g. "
	 * Ana Maria Souza " gives "Ana" and "Maria Souza"; "Ana" gives "Ana" and "".
	 */
	private static String[] extrairPrimeiroEUltimoNome( String sNomeCompleto) {
	    String sPnome = "";
	    String sUnome = "";

	    if (sNomeCompleto == null || sNomeCompleto.trim().isEmpty()) {
	        // Retorna um array com strings vazias se o input for inválido
	        return new String[]{sPnome, sUnome};
	    }

	    // Remove espaços em branco do início e do fim
	    sNomeCompleto = sNomeCompleto.trim(); 

	    // Encontra o índice do primeiro espaço
	    int iPrimeiroEspaco = sNomeCompleto.indexOf(' ');

	    if (iPrimeiroEspaco == -1) {
	        // Se não há espaço, existe apenas um nome.
	        // Ele será o primeiro nome, e o último nome ficará vazio.
	        sPnome = sNomeCompleto;
	        sUnome = "";
	    } else {
	        // O primeiro nome é tudo que vem antes do primeiro espaço.
	        sPnome = sNomeCompleto.substring(0, iPrimeiroEspaco);

	        // O último nome é tudo que vem depois do primeiro espaço.
	        sUnome = sNomeCompleto.substring(iPrimeiroEspaco + 1).trim();
	    }

	    return new String[]{sPnome, sUnome};
	}	



    /**
     * Clona todos os acessos de filiais (SGACESSOEU) e de menu (SGACESSOMU) de um usuário
     * de origem para um usuário de destino, de forma transacional.
     *
     * O método primeiro apaga os acessos existentes do usuário de destino e depois
     * insere os acessos copiados da origem. Todas as operações são executadas em uma
     * única transação JDBC para garantir a atomicidade. Se qualquer etapa falhar,
     * todas as alterações são revertidas (ROLLBACK).
     *
     * @param con A conexão com o banco de dados. A transação será gerenciada
     * internamente pelo método.
     * @param sIdUsuOrigem O ID do usuário cujas permissões serão copiadas.
     * @param sIdUsuNovo O ID do usuário de destino que receberá as permissões.
     * @return true se a clonagem foi concluída com sucesso e a transação foi
     * confirmada (COMMIT), false se ocorreu qualquer erro e a transação foi
     * revertida (ROLLBACK).
     */
    public static boolean clonarPermissoesUsuario(final Connection con, final String sIdUsuOrigem, final String sIdUsuNovo) {
        boolean bSucesso = false;
        
        // Auto-commit is switched off so that the deletes and inserts of both steps are committed
        // or rolled back together; the finally block always turns it back on.
        try {
            // Inicia a transação
            con.setAutoCommit(false);

            // Etapa 1: Clonar as filiais acessadas.
            boolean bAcessoEU = clonarAcessoFiliais(con, sIdUsuOrigem, sIdUsuNovo);
            // The helper methods only return true or throw, so these early rollbacks are reached
            // only if a helper later starts returning false.
            if (!bAcessoEU) {
                con.rollback();
                return false;
            }

            // Etapa 2: Clonar os acessos dos menus.
            boolean bAcessoMU = clonarAcessoMenuUsuario(con, sIdUsuOrigem, sIdUsuNovo);
            if (!bAcessoMU) {
                con.rollback();
                return false;
            }
            
            // Se tudo deu certo, confirma as alterações
            con.commit();
            bSucesso = true;

        } catch (SQLException e) {
			Funcoes.mensagemErro(null, "Erro crítico ao clonar permissões. A transação foi revertida.", true, con, e);
            e.printStackTrace();
            try {
                con.rollback();
            } catch (SQLException ex) {
				Funcoes.mensagemErro(null, "Falha crítica ao tentar reverter a transação de permissões.", true, con, ex);
				ex.printStackTrace();
            }
        } finally {
            try {
                // Restaura o autocommit para o padrão
                con.setAutoCommit(true);
            } catch (SQLException e) {
				Funcoes.mensagemErro(null, "Não foi possível restaurar o auto-commit da conexão.", true, con, e);
                e.printStackTrace();
            }
        }

        return bSucesso;
    }

    /**
     * Remove os acessos a filiais existentes do usuário de destino e copia os do usuário de origem.
     */
    private static boolean clonarAcessoFiliais(final Connection con, final String sIdUsuOrigem, final String sIdUsuNovo) throws SQLException {
        MakerSQL sDeletador = null;
        MakerSQL sSeletor = null;
        MakerSQL sGravador = null;

        // 1. DELETAR permissões de filiais existentes do usuário de destino.
        sDeletador = new MakerSQL(con, 10, "SGACESSOEU");
        // The delete runs before the copy, so running the clone again replaces the target's
        // existing accesses instead of adding duplicates.
        sDeletador.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
        // The branch filter uses the master branch of SGUSUARIO, not of SGACESSOEU, so rows are
        // matched on the user table's branch.
        sDeletador.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("SGUSUARIO"));
        sDeletador.addCampoWhere("IDUSU", sIdUsuNovo);
        sDeletador.montaStatement();
        sDeletador.executaStatement();
        sDeletador.encerraStatement();

        // 2. SELECIONAR as permissões de filiais do usuário de origem.
        sSeletor = new MakerSQL(con, 9, "SGACESSOEU");
        sSeletor.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
        sSeletor.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("SGUSUARIO"));
        sSeletor.addCampoWhere("IDUSU", sIdUsuOrigem);
        sSeletor.montaStatement();
        sSeletor.executaStatement();

        // 3. INSERIR as permissões para o novo usuário.
        while (sSeletor.getRS().next()) {
            // Each row gets its own statement, which is closed straight after running; an
            // exception leaves the current statement and the reader unclosed.
            sGravador = new MakerSQL(con, 6, "SGACESSOEU");
            // CODEMP and CODFILIAL are copied from the source row rather than the filter values,
            // which keeps every other key column of the copied row as it was.
            sGravador.addCampo("CODEMP", sSeletor.getInt("CODEMP", null));
            sGravador.addCampo("CODFILIAL", sSeletor.getInt("CODFILIAL", null));
            sGravador.addCampo("IDUSU", sIdUsuNovo); // ID do novo usuário
            sGravador.addCampo("CODEMPFL", sSeletor.getInt("CODEMPFL", null));
            sGravador.addCampo("CODFILIALFL", sSeletor.getInt("CODFILIALFL", null));
            sGravador.montaStatement();
            sGravador.executaStatement();
            sGravador.encerraStatement();
        }
        
        sSeletor.encerraStatement();
        return true;
    }

    /**
     * Remove os acessos a menus existentes do usuário de destino e copia os do usuário de origem.
     */
    private static boolean clonarAcessoMenuUsuario(final Connection con, final String sIdUsuOrigem, final String sIdUsuNovo) throws SQLException {
        MakerSQL sDeletador = null;
        MakerSQL sSeletor = null;
        MakerSQL sGravador = null;

        // 1. DELETAR permissões de menu existentes do usuário de destino.
        sDeletador = new MakerSQL(con, 10, "SGACESSOMU");
        sDeletador.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
        // As with the branch accesses, the branch filter here is taken from SGUSUARIO.
        sDeletador.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("SGUSUARIO"));
        sDeletador.addCampoWhere("IDUSU", sIdUsuNovo);
        sDeletador.montaStatement();
        sDeletador.executaStatement();
        sDeletador.encerraStatement();

        // 2. SELECIONAR as permissões de menu do usuário de origem.
        sSeletor = new MakerSQL(con, 9, "SGACESSOMU");
        sSeletor.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
        sSeletor.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("SGUSUARIO"));
        sSeletor.addCampoWhere("IDUSU", sIdUsuOrigem);
        sSeletor.montaStatement();
        sSeletor.executaStatement();
        
        // 3. INSERIR as permissões para o novo usuário.
        while (sSeletor.getRS().next()) {
            sGravador = new MakerSQL(con, 6, "SGACESSOMU");
            sGravador.addCampo("CODEMP", sSeletor.getInt("CODEMP", null));
            sGravador.addCampo("CODFILIAL", sSeletor.getInt("CODFILIAL", null));
            sGravador.addCampo("IDUSU", sIdUsuNovo); // ID do novo usuário
            sGravador.addCampo("CODSIS", sSeletor.getInt("CODSIS", null));
            sGravador.addCampo("CODMODU", sSeletor.getInt("CODMODU", null));
            sGravador.addCampo("CODMENU", sSeletor.getInt("CODMENU", null));
            sGravador.addCampo("TPACESSOMU", sSeletor.getString("TPACESSOMU", null));
            sGravador.addCampo("PLANOMU", sSeletor.getString("PLANOMU", null));
            sGravador.montaStatement();
            sGravador.executaStatement();
            sGravador.encerraStatement();
        }
        
        sSeletor.encerraStatement();
        return true;
    }    
    
    /**
     * Gera automaticamente e concede ao usuário de banco de dados informado todos os
     * privilégios necessários para operar no sistema.
     * Os comandos GRANT são gerados com base nos metadados do banco e executados
     * em uma única transação.
     */
    public static boolean concederTodosOsPrivilegios(final Connection con, final String sNomeUsuario) {
		
		// --- Validação de Entrada ---
		if (sNomeUsuario == null || sNomeUsuario.trim().isEmpty()) {
			Funcoes.mensagemErro(null, "Erro: O nome do usuário do banco de dados não pode ser nulo ou vazio.");
			return false;
		}
		String sUsuarioDestino = sNomeUsuario.toUpperCase();

		List<String> lstComandosGrant = new ArrayList<>();
		// The buffer is never cleared, so it only ever holds the text of the single failing
		// command shown just before the exception is rethrown.
		StringBuffer sErros = new StringBuffer();

		try {
			// 1. Gera a lista de comandos GRANT a partir do banco de dados
			lstComandosGrant.addAll(gerarGrantsParaTabelasEVistas(con));
			lstComandosGrant.addAll(gerarGrantsParaProceduresEFunctions(con));
			lstComandosGrant.addAll(gerarGrantsParaGenerators(con));
			
			// 2. Inicia a transação para executar os comandos
			con.setAutoCommit(false);
			// The GRANT list is built before auto-commit is turned off, so a failure while reading
			// metadata leaves no transaction open; the finally block still turns auto-commit back
			// on.
			try (Statement stmt = con.createStatement()) {
				Funcoes.mensagemTemp("Iniciando a concessão de privilégios para o usuário: " + sUsuarioDestino, "Sistema", 2);
				int iAvisos = 0;
				String sComandoFinal = "";
				for (String sComandoBase : lstComandosGrant) {
				    // Constrói o comando final para cada iteração (aspas duplas do identificador escapadas)
				    sComandoFinal = sComandoBase + " TO \"" + sUsuarioDestino.replace("\"", "\"\"") + "\"";
				    try {
				        stmt.execute(sComandoFinal);
				    } catch (SQLException excecao) {
				        // Verifica se é a mensagem de erro específica que queremos ignorar
				        String mensagemCompletaDoErro = getMensagemCompletaDaExcecao(excecao);
				        // Only failures whose message chain holds both phrases are counted as
				        // skipped objects; any other SQL error stops the loop and rolls back every
				        // GRANT already run for this user.
				        if (mensagemCompletaDoErro.contains("unsuccessful metadata update")
				                && mensagemCompletaDoErro.contains("failed in grant")) {
				            System.out.println("AVISO: Ignorando objeto que não aceita GRANT: " + sComandoBase);
				            iAvisos++;
				        } else {
							sErros.append("=======================================================================\n");
							sErros.append("FALHA AO EXECUTAR O SEGUINTE COMANDO SQL:\n");
							sErros.append(sComandoFinal);
							sErros.append("\n=======================================================================\n");

							Funcoes.mostraTexto(sErros.toString(), "Erro:");
				            throw excecao;
				        }
				    }
				}
				// The granted count is the list size minus the skipped ones, e.g. 250 commands
				// with 4 skipped reports 246 granted and 4 ignored.
				Funcoes.mensagemTemp((lstComandosGrant.size() - iAvisos) + " privilégios concedidos. " + iAvisos + " objetos ignorados.", "Sistema", 3);
			}
			con.commit();
			Funcoes.mensagemInforma(null, "Privilégios concedidos com sucesso!");
		} catch (SQLException e) {
			Funcoes.mensagemErro(null, "ERRO CRÍTICO ao conceder privilégios. A transação será revertida.", true, con, e);
			e.printStackTrace();
			try {
				con.rollback();
			} catch (SQLException excecao) {}
			return false;
		} finally {
			try {
				con.setAutoCommit(true);
			} catch (SQLException e) {}
		}
		return true;
	}
    
    /**
     * Percorre a cadeia de exceções (causas) de um Throwable e concatena todas as mensagens encontradas em uma única String.
     *
     * @param throwable A exceção inicial a ser analisada.
     * @return Uma string longa com todas as mensagens da cadeia de exceção.
     */
    private static String getMensagemCompletaDaExcecao(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        Throwable causa = throwable;

        // Continua enquanto houver uma causa para analisar
        while (causa != null) {
            if (causa.getMessage() != null) {
                // Usa um separador para garantir que a concatenação seja legível
                sb.append(causa.getMessage()).append(" | ");
            }
            // Pula para a próxima exceção na cadeia
            causa = causa.getCause();
        }
        return sb.toString();
    }    

    /**
     * Consulta o dicionário de dados (metadados) para encontrar todas as tabelas
     * e views do usuário e gera os comandos GRANT.
     */
    private static List<String> gerarGrantsParaTabelasEVistas(Connection con) throws SQLException {
        List<String> lstComandos = new ArrayList<>();
        // Relations whose system flag is 0 or null are taken, which covers both tables and views.
        String sSQL = "SELECT RDB$RELATION_NAME FROM RDB$RELATIONS WHERE RDB$SYSTEM_FLAG = 0 OR RDB$SYSTEM_FLAG IS NULL";
        
		try (MakerSQL sSeletor = new MakerSQL(con, sSQL, 9)) {
			sSeletor.montaStatement();
			sSeletor.executaStatement();

			
			while (sSeletor.getRS().next()) {
				String sNomeObjeto = sSeletor.getRS().getString(1);
				if (sNomeObjeto != null && !sNomeObjeto.trim().isEmpty()) {
					// Names are trimmed because the metadata columns come back padded with blanks;
					// they are quoted so they are matched exactly as stored.
					lstComandos.add("GRANT ALL ON \"" + sNomeObjeto.trim() + "\"");
				}
			}
			
			
        } catch (Exception e) {
            throw new SQLException("Falha ao listar tabelas e views.", e);
        }
        
        return lstComandos;
    }


    /**
     * Consulta o dicionário de dados para encontrar todas as Stored Procedures
     * e Funções (UDFs) do banco e gera os comandos GRANT EXECUTE, ignorando
     * as funções da lista de exclusão.
     */
    private static List<String> gerarGrantsParaProceduresEFunctions(Connection con) throws SQLException {
        List<String> lstComandos = new ArrayList<>();

        // 1. Processa as Stored Procedures
        String sSQLProcedures = "SELECT RDB$PROCEDURE_NAME FROM RDB$PROCEDURES "
                + "WHERE (RDB$SYSTEM_FLAG = 0 OR RDB$SYSTEM_FLAG IS NULL) "
                + "AND RDB$PROCEDURE_TYPE IN (1, 2)";

        try (MakerSQL sSeletorProc = new MakerSQL(con, sSQLProcedures, 9)) {
			sSeletorProc.montaStatement();
			sSeletorProc.executaStatement();

			while (sSeletorProc.getRS().next()) {
				String sNomeObjeto = sSeletorProc.getRS().getString(1);
				if (sNomeObjeto != null && !sNomeObjeto.trim().isEmpty()) {
					lstComandos.add("GRANT EXECUTE ON PROCEDURE \"" + sNomeObjeto.trim() + "\"");
				}
			}
        } catch (Exception e) {
        	 throw new SQLException("Falha ao listar Stored Procedures.", e);
        }
        
        // 2. Processa as Funções (UDFs) de forma segura
        String sSQLFunctions =
                "SELECT RDB$FUNCTION_NAME " +
                "FROM RDB$FUNCTIONS " +
                "WHERE (RDB$SYSTEM_FLAG = 0 OR RDB$SYSTEM_FLAG IS NULL) " +
                "AND RDB$FUNCTION_NAME NOT IN ( " +
                    "    'ABS', 'ACOS', 'ASIN', 'ATAN', 'ATAN2', 'CEIL', 'CEILING', 'COS', " +
                    "    'COSH', 'COT', 'DIV', 'EXP', 'FLOOR', 'LN', 'LOG', 'LOG10', 'MOD', 'PI', 'POWER', " +
                    "    'RAND', 'ROUND', 'SIGN', 'SIN', 'SINH', 'SQRT', 'TAN', 'TANH', 'TRUNC', 'TRUNCATE', " +
                    "    'ASCII_CHAR', 'ASCII_VAL', 'BIT_LENGTH', 'CHAR_LENGTH', 'CHARACTER_LENGTH', " +
                    "    'HASH', 'LEFT', 'LOWER', 'LPAD', 'OCTET_LENGTH', 'POSITION', 'REPLACE', " +
                    "    'REVERSE', 'RIGHT', 'RPAD', 'SUBSTRING', 'TRIM', 'UPPER', " +
                    "    'ADDDAY', 'ADDHOUR', 'ADDMILLISECOND', 'ADDMINUTE', 'ADDMONTH', 'ADDSECOND', " +
                    "    'ADDWEEK', 'ADDYEAR', 'DATEADD', 'DATEDIFF', 'EXTRACT', 'DOW', 'DOY', 'SDOW', 'MONTH', 'YEAR', 'WEEK', " +
                    "    'GETWEEK', 'GETYEAR', 'WEEKDAY', " +
                    "    'CAST', 'COALESCE', 'DECODE', 'IIF', 'MAXVALUE', 'MINVALUE', 'NULLIF', " +
                    "    'BIN_AND', 'BIN_OR', 'BIN_XOR', 'BIN_NOT', 'BIN_SHL', 'BIN_SHR', " +
                    "    'SLEFT', 'SRIGHT', 'STRLEN', 'DNULLIF', 'INULLIF', 'I64NULLIF', " +
                    "    'DNVL', 'INVL', 'I64NVL', 'DPOWER', 'DLOG', 'DSQRT', 'DEXP', 'DSIN', 'DCOS', 'DTAN', " +
                    "    'DASIN', 'DACOS', 'DATAN', 'DATAN2', 'DSINH', 'DCOSH', 'DTANH', " +
                    "    'SUBSTR', 'SUBSTRLEN', 'LTRIM', 'RTRIM', " +
                    "    'GEN_UUID', 'GEN_ID', 'RDB$GET_CONTEXT', 'RDB$SET_CONTEXT' " +
                    ")";

        try (MakerSQL sSeletorFunc = new MakerSQL(con, sSQLFunctions, 9)) {

			sSeletorFunc.montaStatement();
			sSeletorFunc.executaStatement();

			while (sSeletorFunc.getRS().next()) {
				String sNomeObjeto = sSeletorFunc.getRS().getString(1);
				if (sNomeObjeto != null && !sNomeObjeto.trim().isEmpty()) {
					// Functions get the "ON FUNCTION" form; the NOT IN
					// list keeps the listed names out of the result.
					lstComandos.add("GRANT EXECUTE ON FUNCTION \"" + sNomeObjeto.trim() + "\"");
				}
			}
		} catch (Exception e) {
			// A failure while listing functions is only printed; the procedure GRANTs gathered
			// above are still returned and used.
			System.err.println("Aviso: Ocorreu um erro inesperado ao listar UDFs. " + e.getMessage());
		}

        return lstComandos;
    }        

    private static List<String> gerarGrantsParaProceduresEFunctions01(Connection con) throws SQLException {
        List<String> lstComandos = new ArrayList<>();

        // 1. Processa as Stored Procedures
        String sSQLProcedures = "SELECT RDB$PROCEDURE_NAME FROM RDB$PROCEDURES "
                + "WHERE (RDB$SYSTEM_FLAG = 0 OR RDB$SYSTEM_FLAG IS NULL) "
                + "AND RDB$PROCEDURE_TYPE IN (1, 2)";
        
		try (MakerSQL sSeletorProc = new MakerSQL(con, sSQLProcedures, 9)) {
			sSeletorProc.montaStatement();
			sSeletorProc.executaStatement();

			while (sSeletorProc.getRS().next()) {
				String sNomeObjeto = sSeletorProc.getRS().getString(1);
				if (sNomeObjeto != null && !sNomeObjeto.trim().isEmpty()) {
					lstComandos.add("GRANT EXECUTE ON PROCEDURE \"" + sNomeObjeto.trim() + "\"");
				}
			}
		} catch (Exception e) {
			throw new SQLException("Falha ao listar Stored Procedures.", e);
		}

        // 2. Processa as Funções (UDFs) cujo tipo não seja 1
        String sSQLFunctions = "SELECT RDB$FUNCTION_NAME FROM RDB$FUNCTIONS "
                + "WHERE (RDB$SYSTEM_FLAG = 0 OR RDB$SYSTEM_FLAG IS NULL) "
                + "AND (RDB$FUNCTION_TYPE IS NULL OR RDB$FUNCTION_TYPE <> 1)";

        try (MakerSQL sSeletorFunc = new MakerSQL(con, sSQLFunctions, 9)) {
			sSeletorFunc.montaStatement();
			sSeletorFunc.executaStatement();

			while (sSeletorFunc.getRS().next()) {
				String sNomeObjeto = sSeletorFunc.getRS().getString(1);
				if (sNomeObjeto != null && !sNomeObjeto.trim().isEmpty()) {
					lstComandos.add("GRANT EXECUTE ON PROCEDURE \"" + sNomeObjeto.trim() + "\"");
				}
			}
		} catch (Exception e) {
			System.err.println("Aviso: Ocorreu um erro inesperado ao listar UDFs. " + e.getMessage());
		}

        return lstComandos;
	}	
	
	private static boolean isFirebird3Plus(Connection con) {
	    try {
	        DatabaseMetaData md = con.getMetaData();
	        String version = md.getDatabaseProductVersion(); 
	        // Normaliza a versão
	        if (version == null) return false;
	        version = version.trim();

	        // Tenta obter a parte major (antes do primeiro ponto)
	        String[] parts = version.replaceFirst("^\\D+", "").split("\\.");
	        String majorStr = parts[0]; // ex: "3"

	        int major = Integer.parseInt(majorStr);
	        return major >= 3;
	    } catch (Exception e) {
	        // Em caso de erro, assume versão anterior à 3.0
	        return false;
	    }
	}	
	
    /**
     * Consulta o dicionário de dados (metadados) do Firebird para encontrar todos os
     * GENERATORS (sequências) do usuário e gera os comandos GRANT USAGE ON SEQUENCE.
     */
    private static List<String> gerarGrantsParaGenerators(Connection con) throws SQLException {
        List<String> lstComandos = new ArrayList<>();
		
		// On servers below major version 3, or when the version cannot be read, no sequence GRANTs
		// are produced at all.
		if (!isFirebird3Plus(con)) {
			// Não concede nada em versões < 3.0
			return lstComandos;
		}		

        // ATENÇÃO: Estamos consultando a tabela RDB$GENERATORS aqui
        String sSQL = "SELECT RDB$GENERATOR_NAME FROM RDB$GENERATORS WHERE RDB$SYSTEM_FLAG = 0 OR RDB$SYSTEM_FLAG IS NULL";
        
        try (MakerSQL sSeletor = new MakerSQL(con, sSQL, 9)) {
			
			sSeletor.montaStatement();
			sSeletor.executaStatement();

			while (sSeletor.getRS().next()) {
				String sNomeObjeto = sSeletor.getRS().getString(1);

				if (sNomeObjeto != null && !sNomeObjeto.trim().isEmpty()) {
					String nome = sNomeObjeto.trim();
					// Usar sintaxe padrão compatível: GRANT USAGE ON SEQUENCE
					lstComandos.add("GRANT USAGE ON SEQUENCE \"" + nome + "\"");
				}
			}
        } catch (Exception e) {
            throw new SQLException("Falha ao listar generators/sequences.", e);
        }
        
        return lstComandos;
    }    
    
    /**
     * Método Mestre: Percorre todos os usuários ATIVOS do sistema (SGUSUARIO)
     * e garante que cada um deles tenha todos os privilégios necessários (utilizando o esquema
     * de concederTodosOsPrivilegios())...
     * Ele pode ser executado com segurança a qualquer momento para:
     * - Sincronizar privilégios após a criação de novas tabelas, views, sequences ou functions.
     * - Aplicar todos os privilégios a um novo usuário ativo.
     */
	public static boolean sincronizarPrivilegiosDeTodosUsuariosAtivos(final Connection con) {
		List<String> usuariosComErro = new ArrayList<>();
		MakerSQL sSeletor = null;

		StringBuffer sProcesso = new StringBuffer();
		sProcesso.append("--- INICIANDO ROTINA DE CONCESSÃO GERAL DE PRIVILÉGIOS ---");

		try {
			// 1. Monta e executa a consulta para buscar APENAS os usuários ativos.
			//    DISTINCT evita duplicatas.
			sSeletor = new MakerSQL(con, 9, "SGUSUARIO");
			sSeletor.addCampoWhere("ATIVOUSU", "S");
			// Usar o setSQL para garantir o DISTINCT e a ordem.
			sSeletor.setSQL(new StringBuilder(
					"SELECT DISTINCT IDUSU FROM SGUSUARIO WHERE ATIVOUSU = ? ORDER BY IDUSU"
				));
			sSeletor.montaStatement();
			sSeletor.executaStatement();

			// 2. Itera sobre o resultado, buscando o campo 'IDUSU'.
			//    IDUSU é o identificador de login usado no GRANT.
			List<String> lstUsuarios = new ArrayList<>();
			while (sSeletor.getRS().next()) {
				// getString returns null for a null IDUSU, and trim() would then throw, ending the
				// whole loop through the catch below.
				lstUsuarios.add(sSeletor.getRS().getString("IDUSU").trim());
			}
			for (String sIdUsu : lstUsuarios) {
				sProcesso.append("\nProcessando usuário: " + sIdUsu + "...");

				// Chama o método que executa os GRANTS no banco de dados
				boolean bSucessoUsuario = concederTodosOsPrivilegios(con, sIdUsu);

				if (bSucessoUsuario) {
					sProcesso.append(" -> Privilégios para '" + sIdUsu + "' concedidos/atualizados com sucesso.");
				} else {
					sProcesso.append(" -> FALHA ao conceder privilégios para o usuário: " + sIdUsu);
					usuariosComErro.add(sIdUsu);
				}
			}

		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro crítico durante a leitura da lista de usuários.", true, con, e);
			e.printStackTrace();
			// A failure while reading the user list returns false straight away, with no report
			// shown, even if some users were already processed.
			return false;
		} finally {
			try {
				if (sSeletor != null) {
					sSeletor.encerraStatement();
				}
			} catch (Exception ex) {
				Funcoes.mensagemErro(null, "Erro ao fechar o recurso do MakerSQL.", true, con, ex);
				ex.printStackTrace();
			}
		}

		// 3. Apresenta o resultado final do processo
		if (usuariosComErro.isEmpty()) {
			sProcesso.append("\n--- ROTINA FINALIZADA COM SUCESSO ---");
			sProcesso.append("Todos os usuários ativos foram processados sem erros.");
			
			Funcoes.mostraTexto(sProcesso.toString(), "Relatório do processo.");
			return true;
		} else {
			sProcesso.append("\n--- ROTINA FINALIZADA COM ERROS ---");
			sProcesso.append("Falha ao conceder privilégios para os seguintes usuários:");
			for (String usuario : usuariosComErro) {
				sProcesso.append("  - " + usuario);
			}

			Funcoes.mostraTexto(sProcesso.toString(), "Relatório do processo.");
			return false;
		}
		
		
	}    
    
	// --- Métodos para retornar a quantidade de usuários por filial
	
	public static int getQtdTotalUsuarios( Connection con ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		int iRetorno = 0; 

		try {

			ps = con.prepareStatement( "SELECT COUNT(*) FROM SGUSUARIO "
					+ "WHERE CODEMP=? AND CODFILIAL=?" );

			ps.setInt( 1, Aplicativo.iCodEmp);
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGUSUARIO" ) );

			rs = ps.executeQuery();

			// Stays 0 when no row comes back or on an SQL error; in that error case the statement
			// is not closed.
			if( rs.next() ) {
				iRetorno = rs.getInt( 1 );
			}

			rs.close();
			ps.close();

		}
		catch (SQLException err) {
			err.printStackTrace();
		}

		return iRetorno;

	}
	
	public static int getQtdUsuariosAtivos( Connection con ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		int iRetorno = 0;

		

		try {

			ps = con.prepareStatement( "SELECT COUNT(*) FROM SGUSUARIO "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND COALESCE(ATIVO,'S')='S' AND COALESCE(ATIVOUSU,'S')='S'" );

			ps.setInt( 1, Aplicativo.iCodEmp);
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGUSUARIO" ) );

			rs = ps.executeQuery();

			if( rs.next() ) {
				iRetorno = rs.getInt( 1 );
			}

			rs.close();
			ps.close();

		}
		catch (SQLException err) {
			err.printStackTrace();
		}

		return iRetorno;


	}	
}
