package erp.funcoes;

import erp.telas.Aplicativo;
import erp.telas.LoginPD;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;

import lombok.SneakyThrows;

public class RegistraAcesso {

    private static final String CHAVE_PRODUTO = "ERP_DESKTOP";
    
    private static final String DATA_INICIO_BLOQUEIO_AUTOMATICO = "2026-09-29";
    
    private static final int DIAS_AVISO_VENCIMENTO = 15;
    private static final String DATA_INICIO_AVISO_VENCIMENTO = "2026-09-30";
    
    /** Reads erp.ini and connects through the login, as the programs do, and then registers the copy. */
    public static void main(String[] args) {
        try {
            LoginPD dl = new LoginPD("login1.jpg", "Registro de Acesso");
            dl.setVisible(true);
            // Registra runs only when the login dialog reports OK.
            if (dl.OK) {
                Registra();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SneakyThrows
    public static void Registra() {
        String sCNPJFilial = Funcoes.getCNPJFilialSemForm(Aplicativo.con);
        String sTokenLicenca = getControleEmp(Aplicativo.con);
        String sHardwareId = getHardwareId();
        
        // --- Coleta dados cadastrais da filial ---
        String[] dadosFilial = getDadosFilial(Aplicativo.con);

        // --- Data de início de operação do ERP --- regras: ver calcularDataInicioOperacaoParaEnviar().
        String sDataInicioOperacao = calcularDataInicioOperacaoParaEnviar(Aplicativo.con);

        // Token vazio: envia uma string padrão
        if(sTokenLicenca == null || sTokenLicenca.trim().isEmpty()) {
            // Guarantees token_licenca is never sent empty.
            sTokenLicenca = "PENDENTE_MIGRACAO";
        }

        // Monta o JSON manualmente
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"cnpj\": \"").append(escapeJson(sCNPJFilial)).append("\", ");
        json.append("\"chave_produto\": \"").append(escapeJson(CHAVE_PRODUTO)).append("\", ");
        // Omitido quando não há data disponível.
        if (sDataInicioOperacao != null) {
            json.append("\"data_inicio_operacao\": \"").append(escapeJson(sDataInicioOperacao)).append("\", ");
        }
        json.append("\"hardware_id\": \"").append(escapeJson(sHardwareId)).append("\", ");
        json.append("\"token_licenca\": \"").append(escapeJson(sTokenLicenca)).append("\", ");
        // Código da empresa e da filial
        json.append("\"codigo_empresa\": ").append(Aplicativo.iCodEmp).append(", ");
        json.append("\"codigo_filial\": ").append(Aplicativo.iCodFilial).append(", ");
        // Dados cadastrais do SGFILIAL
        json.append("\"razao_social\": \"").append(escapeJson(dadosFilial[0])).append("\", ");
        json.append("\"nome_fantasia\": \"").append(escapeJson(dadosFilial[1])).append("\", ");
        json.append("\"inscricao_estadual\": \"").append(escapeJson(dadosFilial[2])).append("\", ");
        json.append("\"endereco\": \"").append(escapeJson(dadosFilial[3])).append("\", ");
        json.append("\"bairro\": \"").append(escapeJson(dadosFilial[4])).append("\", ");
        json.append("\"cidade\": \"").append(escapeJson(dadosFilial[5])).append("\", ");
        json.append("\"uf\": \"").append(escapeJson(dadosFilial[6])).append("\", ");
        json.append("\"cep\": \"").append(escapeJson(dadosFilial[7])).append("\", ");
        json.append("\"telefone\": \"").append(escapeJson(dadosFilial[8])).append("\", ");
        json.append("\"email\": \"").append(escapeJson(dadosFilial[9])).append("\"");
        json.append("}");

        String jsonPayload = json.toString();
        
        // Exibe o JSON enviado, com o token da licença mascarado
        System.out.println("NLM: payload enviado: " + jsonPayload.replace(
                "\"token_licenca\": \"" + escapeJson(sTokenLicenca) + "\"", "\"token_licenca\": \"***\""));

        try {
            URL url = new URL(Aplicativo.urlApiAcesso);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // The body is encoded as UTF-8, matching this header.
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            // Connect and read each allow 5 s, so an unreachable server can delay login about 10 s
            // before reaching the catch.
            conn.setConnectTimeout(5000); // 5 segundos para bater no servidor
            conn.setReadTimeout(5000);

            // Envia o JSON no corpo da requisição
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // This call is what sends the request and waits for the reply status.
            int statusCode = conn.getResponseCode();

            // --- CAMINHO FELIZ (API responde 200 ou 201) ---
            if (statusCode == 200 || statusCode == 201) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }

                String dataVencimento = Funcoes.extrairValorJson(response.toString(), "data_vencimento");
                String statusLicenca = Funcoes.extrairValorJson(response.toString(), "status_licenca");
                
                // --- Lê a data de início devolvida pelo backend ---
                String dataInicioOperacaoResp = Funcoes.extrairValorJson(response.toString(), "data_inicio_operacao");
                String dataPrimeiroAcessoSugerida = Funcoes.extrairValorJson(response.toString(), "data_primeiro_acesso_sugerida");
                // The start-date state is updated before the license cache and the warning, so a
                // failure in those does not lose it.
                atualizarCacheDataInicioOperacao(dataInicioOperacaoResp, dataPrimeiroAcessoSugerida);
                
                // A null vencimento is written as "hash|null". Reading it back later fails to
                // parse and counts as no cache.
                salvarCacheOffline(dataVencimento);

                System.out.println("NLM: Licença validada. Vencimento: " + dataVencimento);
                avisarVencimentoProximo(dataVencimento, statusLicenca);
                return; // Acesso liberado!
            }

            // --- CAMINHO DE BLOQUEIO (demais respostas abaixo de 500) ---
            else if (statusCode < 500) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }

                String msgErro = Funcoes.extrairValorJson(response.toString(), "mensagem");
                boolean bloqueioAdministrativo =
                        "true".equalsIgnoreCase(Funcoes.extrairValorJson(response.toString(), "bloqueio_administrativo"));

                // An administrative block closes the system even inside the observation window.
                // Only other refusals are softened by the window.
                if (bloqueioAdministrativo) {
                    // Bloqueio administrativo: bloqueia imediatamente, em qualquer janela.
                    bloquearAcesso(msgErro);
                    return;
                } else if (dentroJanelaObservacao()) {
                    // Dentro da janela de observação: registra o motivo, mas libera o acesso.
                    System.err.println("NLM [JANELA DE OBSERVAÇÃO]: o sistema seria bloqueado pelo motivo: " + msgErro);
                    return;
                } else {
                    bloquearAcesso(msgErro);
                    return;
                }
            }

            // --- ERRO NA API (5xx) ---
            else {
                System.err.println("NLM: Erro interno da API (HTTP " + statusCode + "). Verificando cache offline...");
                if (!verificarCacheOffline()) {
                    System.err.println("NLM: Cache offline expirou ou não existe -- acesso liberado mesmo assim (falha não é do cliente).");
                } else {
                    System.out.println("NLM: Acesso validado via cache offline provisório.");
                }
                return;
            }

        } catch (Exception ex) {
            // --- CAMINHO DE FALHA DE CONEXÃO ---
            System.err.println("NLM: Sem conexão com a API. Verificando cache offline...");
            if (!verificarCacheOffline()) {
                System.err.println("NLM: O cache expirou ou não existe -- acesso liberado mesmo assim (falha não é do cliente).");
            } else {
                System.out.println("NLM: Acesso validado via cache offline provisório.");
            }
        }
    }
    
    // --- MÉTODOS UTILITÁRIOS PRIVADOS ---

    private static String escapeJson(String valor) {
        // Null becomes an empty string, so every text field stays a quoted JSON string. Line
        // breaks and tabs become spaces rather than escapes.
        if (valor == null) return "";
        return valor.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", " ")
                    .replace("\r", " ")
                    .replace("\t", " ");
    }

    private static String vazioSeNulo(String s) {
        return (s == null) ? "" : s.trim();
    }

    /**
     * Coleta os dados cadastrais da filial no SGFILIAL para enviar à API junto com o payload.
     * Ordem dos índices: [0]RAZFILIAL, [1]NOMEFILIAL, [2]INSCFILIAL, [3]ENDFILIAL(+número),
     * [4]BAIRFILIAL, [5]CIDFILIAL, [6]SIGLAUF, [7]CEPFILIAL, [8]FONEFILIAL, [9]EMAILFILIAL.
     * Em caso de falha, retorna um array do mesmo tamanho com strings vazias (não derruba o envio).
     */
    private static String[] getDadosFilial(Connection con) {
        // Prefilled so that a missing row or an SQL error still yields ten empty strings. The JSON
        // builder reads indexes 0 to 9 unconditionally.
        String[] dados = new String[10];
        for (int i = 0; i < dados.length; i++) {
            dados[i] = "";
        }
        StringBuilder sSQL = new StringBuilder();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            sSQL.append("SELECT F.RAZFILIAL, F.NOMEFILIAL, F.INSCFILIAL, F.ENDFILIAL, F.NUMFILIAL, F.BAIRFILIAL, ");
            sSQL.append("F.CIDFILIAL, F.SIGLAUF, F.CEPFILIAL, F.FONEFILIAL, F.EMAILFILIAL ");
            sSQL.append("FROM SGFILIAL F WHERE F.CODEMP=? AND F.CODFILIAL=? ");

            ps = con.prepareStatement(sSQL.toString());
            ps.setInt( 1, Aplicativo.iCodEmp);
            ps.setInt( 2, Aplicativo.iCodFilial);
            rs = ps.executeQuery();
            if (rs.next()) {
                // Junta o endereço com o número, separados por vírgula, se o número estiver preenchido.
                String sEndereco = vazioSeNulo(rs.getString("ENDFILIAL"));
                String sNumero = vazioSeNulo(rs.getString("NUMFILIAL"));
                if (!sNumero.isEmpty()) {
                    // Example: "Rua A" and "10" give "Rua A, 10". An empty street with number "10"
                    // gives just "10".
                    sEndereco = (sEndereco.isEmpty() ? "" : sEndereco + ", ") + sNumero;
                }

                dados[0] = vazioSeNulo(rs.getString("RAZFILIAL"));
                dados[1] = vazioSeNulo(rs.getString("NOMEFILIAL"));
                dados[2] = vazioSeNulo(rs.getString("INSCFILIAL"));
                dados[3] = sEndereco;
                dados[4] = vazioSeNulo(rs.getString("BAIRFILIAL"));
                dados[5] = vazioSeNulo(rs.getString("CIDFILIAL"));
                dados[6] = vazioSeNulo(rs.getString("SIGLAUF"));
                dados[7] = vazioSeNulo(rs.getString("CEPFILIAL"));
                dados[8] = vazioSeNulo(rs.getString("FONEFILIAL"));
                dados[9] = vazioSeNulo(rs.getString("EMAILFILIAL"));
            }
            rs.close();
            ps.close();
            // Ends the read transaction when the connection is not in autocommit.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        }
        catch (SQLException err) {
            err.printStackTrace();
        }
        return dados;
    }
    
    /**
     * Before the block start date, non-administrative refusals are only logged. A parse failure
     * also means observe.
     */
    private static boolean dentroJanelaObservacao() {
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            java.util.Date dataLimite = sdf.parse(DATA_INICIO_BLOQUEIO_AUTOMATICO);
            return new java.util.Date().before(dataLimite);
        } catch (Exception e) {
            // Em caso de erro ao ler a data limite, faz fallback para o comportamento seguro (observar em vez de bloquear).
            return true;
        }
    }

    private static void avisarVencimentoProximo(String dataIso, String statusLicenca) {
        try {
            if (dataIso == null || dataIso.trim().isEmpty()) {
                return;
            }

            if (dentroJanelaSilenciosaAviso()) {
                return;
            }

            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            java.util.Date dataVencimento = sdf.parse(dataIso.trim());
            // Whole days are computed by integer division, which truncates toward zero, and the
            // parsed date is midnight. If the due date is tomorrow and it is now 10:00, 14h gives
            // 0, so the message says "vence em 0 dia(s)". On the due day itself, -10h also gives
            // 0. Only from one full day past the date is the result -1, which shows "venceu".
            long diasRestantes = (dataVencimento.getTime() - new java.util.Date().getTime()) / (1000L * 60 * 60 * 24);
            
            // Warns only inside the last 15 days. With 16 days left nothing is shown; with 15 the
            // dialog appears.
            if (diasRestantes > DIAS_AVISO_VENCIMENTO) {
                return;
            }

            // AVALIACAO is matched case-insensitively; any other status, or null, gets the generic
            // label.
            String rotulo = "AVALIACAO".equalsIgnoreCase(statusLicenca) ? "Sua licença de avaliação" : "Sua licença";
            String msg;
            if (diasRestantes >= 0) {
                msg = rotulo + " vence em " + diasRestantes + " dia(s) (" + dataIso + "). " +
                      "Entre em contato com o suporte Acme para renovação.";
            } else {
                msg = rotulo + " venceu em " + dataIso + ". " +
                      "Entre em contato com o suporte Acme o quanto antes.";
            }
            JOptionPane.showMessageDialog(
                null, 
                msg, 
                "Aviso - Licença Acme", 
                JOptionPane.WARNING_MESSAGE
            );
        } catch (Exception e) {
            // Não derruba o NLM se o parse/exibição do aviso falhar.
        }
    }

    /**
     * Before the warning start date no expiry dialog is shown. A parse failure also means stay
     * silent.
     */
    private static boolean dentroJanelaSilenciosaAviso() {
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            java.util.Date dataLimite = sdf.parse(DATA_INICIO_AVISO_VENCIMENTO);
            return new java.util.Date().before(dataLimite);
        } catch (Exception e) {
            // Em caso de erro ao ler a data limite, faz fallback para o comportamento seguro (silêncio em vez de aviso).
            return true;
        }
    }

    private static String getHardwareId() {
        try {
            InetAddress ip = InetAddress.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            byte[] mac = network.getHardwareAddress();
            
            // Without a MAC the host name is used instead, prefixed by "HW_".
            if (mac == null) {
                return "HW_" + ip.getHostName();
            }
            
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // Each byte becomes two uppercase hex digits with no separator. A 6-byte MAC gives
                // 12 characters.
                sb.append(String.format("%02X", mac[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including no interface for the local address, returns this fixed id.
            return "UNKNOWN_HW_ID";
        }
    }

    private static String md5DeTexto(String texto) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            byte[] md5sum = digest.digest(texto.getBytes(StandardCharsets.UTF_8));
            // BigInteger.toString(16) drops leading zeros, so the hex text can be shorter than 32
            // characters.
            return new java.math.BigInteger(1, md5sum).toString(16);
        } catch (Exception e) {
            return "SECRET";
        }
    }

    private static void salvarCacheOffline(String dataIso) {
        try {
            java.io.File cacheFile = new java.io.File(Aplicativo.pastaSistema, ".nlm_cache");
            java.io.File pasta = cacheFile.getParentFile();
            if (pasta != null && !pasta.exists()) {
                pasta.mkdirs();
            }
            
            java.io.FileWriter writer = new java.io.FileWriter(cacheFile);
            // Cache line format is "hash|yyyy-MM-dd". verificarCacheOffline reads only the part
            // after the bar.
            String obfuscated = md5DeTexto("CACHE_SECRET_PLACEHOLDER") + "|" + dataIso;
            writer.write(obfuscated);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * LARGURA_MSG is a compile-time constant, so it already holds 66 when this static initializer
     * runs, even though it is declared below.
     */
    private static final String MSG_LICENCA_BLOQUEADA = construirMsgLicencaBloqueada();
    private static final int LARGURA_MSG = 66;

    private static String construirMsgLicencaBloqueada() {
        StringBuilder sb = new StringBuilder();
        sb.append("LICENÇA SUSPENSA / VENCIDA\n\n");
        sb.append("ORIENTAÇÕES AO USUÁRIO:\n\n");
        sb.append("1º) PRAZO DE VALIDADE DO APLICATIVO:\n");
        sb.append(quebraLinha("O prazo de validade deste Aplicativo expirou. A Acme tem uma política comercial de, periodicamente, realizar atualizações nas cópias dos aplicativos desenvolvidos, tendo assim o controle dos prazos de validade em conformidade com o contrato firmado junto aos seus Clientes.", LARGURA_MSG)).append("\n");
        sb.append(quebraLinha("Se o seu Aplicativo expirou e o seu contrato está atualizado, pedimos desculpas pelo inconveniente e solicitamos que entre em contato com o nosso Setor Técnico para realizar a devida atualização.", LARGURA_MSG)).append("\n\n");
        sb.append("2º) PENDÊNCIAS FINANCEIRAS:\n");
        sb.append(quebraLinha("Se o Aplicativo expirou devido a alguma pendência financeira, entre em contato com o nosso Setor Financeiro para regularização. Assim que resolvido, atualizaremos o seu acesso o mais breve possível.", LARGURA_MSG)).append("\n\n");
        sb.append("3º) INFORMAÇÕES PARA CONTATO:\n");
        sb.append("   Acme Sistemas S.A.\n");
        sb.append("   Site: www.acmesistemas.example\n");
        sb.append("   E-mail: contato@acmesistemas.example\n");
        sb.append("   WhatsApp/Tel: (00) 00000-0000\n\n");
        sb.append("   Gratos pela atenção!");
        return sb.toString();
    }

    private static String quebraLinha(String texto, int largura) {
        StringBuilder sb = new StringBuilder();
        StringBuilder linha = new StringBuilder();
        for (String palavra : texto.split(" ")) {
            // A new line starts when the next word plus a space would exceed the width. A word
            // longer than the width is never split and sits alone on its line.
            if (linha.length() > 0 && linha.length() + 1 + palavra.length() > largura) {
                sb.append(linha).append("\n");
                linha = new StringBuilder();
            }
            if (linha.length() > 0) {
                linha.append(' ');
            }
            linha.append(palavra);
        }
        if (linha.length() > 0) {
            sb.append(linha);
        }
        return sb.toString();
    }

    private static boolean ehMotivoForaDoEscopoDaMsgCompleta(String motivo) {
        if (motivo == null) {
            return false;
        }
        String m = motivo.toLowerCase();
        return m.contains("limite de máquinas")
            || m.contains("dispositivo bloqueado")
            || m.contains("hardware")
            || m.contains("não encontrado")
            || m.contains("não autorizado")
            || m.contains("inválida");
    }

    private static void bloquearAcesso(String motivo) {
        System.err.println("NLM: Bloqueio de acesso. Motivo original da API: " + motivo);

        String textoExibido;
        // Reasons containing one of these phrases, compared in lowercase, are shown as the API
        // sent them. Any other reason, including null, gets the standard suspended-license text.
        if (ehMotivoForaDoEscopoDaMsgCompleta(motivo)) {
            textoExibido = motivo;
        } else {
            textoExibido = MSG_LICENCA_BLOQUEADA;
        }

        // Acesso Negado à loja ou ao sistema
        JOptionPane.showMessageDialog(
            null, 
            textoExibido, 
            "Atenção - Controle de Licença Acme", 
            JOptionPane.ERROR_MESSAGE
        );
        // Runs after the modal dialog is closed and ends the whole JVM with status 0.
        System.exit(0); // Mata o sistema imediatamente!
    }

    private static boolean verificarCacheOffline() {
        try {
            java.io.File cacheFile = new java.io.File(Aplicativo.pastaSistema, ".nlm_cache");
            
            if (!cacheFile.exists()) {
                return false;
            }

            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(cacheFile));
            String linha = reader.readLine();
            reader.close();

            if (linha == null || !linha.contains("|")) {
                return false;
            }

            String[] partes = linha.split("\\|");
            // Only the date after the first bar is used.
            String dataIso = partes[1];

            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            java.util.Date dataVencimento = sdf.parse(dataIso);
            java.util.Date dataHoje = new java.util.Date();

            // Considera o cache válido até o fim do dia de vencimento
            dataVencimento.setHours(23);
            dataVencimento.setMinutes(59);
            
            if (dataHoje.before(dataVencimento) || dataHoje.equals(dataVencimento)) {
                return true; // O cache offline está dentro do prazo! Acesso salvo.
            }
            return false; 
        } catch (Exception e) {
            return false; // Arquivo ilegível: tratado como cache inexistente
        }
    }
    
    
    // =================================================================
    // --- Envio da data de início de operação do ERP ---
    // =================================================================
    private static final String ARQ_CACHE_DATA_INICIO = ".nlm_data_inicio";

    /** Datas herdadas do banco modelo, que não contam como data real de início de operação. */
    private static final String[] DATAS_BASE_MODELO = {"2016-12-06", "2017-05-10", "2018-01-30", "2018-04-06"};

    /**
     * Decide o valor de data_inicio_operacao a enviar à API a cada login, conforme o estado
     * salvo no cache local do NLM (.nlm_data_inicio).
     * <p>
     * Regras:
     * <ul>
     *   <li>CONFIRMADO com data real (não base-modelo): envia null.</li>
     *   <li>Caso contrário, envia a menor data de documento local, se houver.</li>
     *   <li>Sem documentos locais: envia a data SUGERIDA pela API, se houver.</li>
     * </ul>
     * </p>
     *
     * @param con Connection do ERP, usada na consulta da menor data de documento.
     * @return data em "yyyy-MM-dd" para preencher o campo, ou null para omitir do JSON.
     */
    private static String calcularDataInicioOperacaoParaEnviar(Connection con) {
        try {
            // Lê o estado atual salvo pelo próprio NLM (vazio na primeira execução)
            String[] estado = lerEstadoDataInicioOperacao();

            // Já confirmado com data REAL (não base-modelo): não mexe.
            if (estado != null && "CONFIRMADO".equals(estado[0]) && !ehDataBaseModelo(estado[1])) {
                return null;
            }

            String dataLocal = calcularMenorDataDocumentoLocal(con);
            if (dataLocal != null) {
                // Não salvar ainda: primeiro enviamos para descobrir se o backend confirma.
                return dataLocal;
            }

            // ERP vazio (sem documentos): usa a sugestão do backend, se houver
            if (estado != null && "SUGERIDA".equals(estado[0])) {
                return estado[1];
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Indica se a data é uma data herdada do banco modelo (decorativa). */
    private static boolean ehDataBaseModelo(String data) {
        // Matches by exact text after trimming. Null is never a model date.
        if (data == null) return false;
        for (String d : DATAS_BASE_MODELO) {
            if (d.equals(data.trim())) return true;
        }
        return false;
    }

    /**
     * Menor data real de documento da filial/empresa atual, ou null se o ERP está vazio.
     * Considera datas entre 2000-01-01 e hoje; exclui apenas as datas exatas do modelo
     * (mesmo (CODIGO,data) fixo).
     */
    private static String calcularMenorDataDocumentoLocal(Connection con) {
        StringBuilder sSQL = new StringBuilder();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            sSQL.append("SELECT MIN(D) MENORDATA FROM ( ");
            // Orçamento vendas (exclui os orçamentos 1 a 3 do modelo)
            sSQL.append("  SELECT MIN(DTORC) D FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? ");
            // Model rows are excluded only when both the code and the date match. A real order
            // that reuses code 1 with another date still counts.
            sSQL.append("  AND NOT ( ( CODORC=1 AND DTORC='2017-05-10' ) OR ( CODORC=2 AND DTORC='2018-01-30' ) OR ( CODORC=3 AND DTORC='2018-04-06' ) ) ");
            sSQL.append("  UNION ALL ");
            // Pedido vendas
            sSQL.append("  SELECT MIN(DTEMITPED) D FROM VDPEDIDO WHERE CODEMP=? AND CODFILIAL=? ");
            sSQL.append("  UNION ALL ");
            // Ordem de serviço (exclui as 1 e 2 do modelo)
            sSQL.append("  SELECT MIN(DTOS) D FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? ");
            // Same pairing rule: OS 1 or 2 is skipped only with the model date.
            sSQL.append("  AND NOT ( CODOS IN (1,2) AND DTOS='2016-12-06' ) ");
            sSQL.append("  UNION ALL ");
            // Vendas
            sSQL.append("  SELECT MIN(DTEMITVENDA) D FROM VDVENDA WHERE CODEMP=? AND CODFILIAL=? ");
            sSQL.append("  UNION ALL ");
            // Lançamentos financeiros
            sSQL.append("  SELECT MIN(DATALANCA) D FROM FNLANCA WHERE CODEMP=? AND CODFILIAL=? ");
            sSQL.append(") T ");
            // Filtro de intervalo válido: descarta datas fora de 2000-01-01 até hoje
            sSQL.append("WHERE T.D BETWEEN '2000-01-01' AND CURRENT_DATE ");

            ps = con.prepareStatement(sSQL.toString());
            int p = 1;
            // Each of the five subqueries takes CODEMP then CODFILIAL, so 10 parameters in all.
            // Adding or removing a UNION branch requires changing this count.
            for (int i = 0; i < 5; i++) {
                ps.setInt(p++, Aplicativo.iCodEmp);
                ps.setInt(p++, Aplicativo.iCodFilial);
            }
            rs = ps.executeQuery();
            String retorno = null;
            if (rs.next() && rs.getDate("MENORDATA") != null) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
                retorno = sdf.format(rs.getDate("MENORDATA"));
            }
            rs.close();
            ps.close();
            if (!con.getAutoCommit()) con.commit();
            return retorno;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Atualiza o estado local (.nlm_data_inicio) conforme a resposta da API:
     * se veio data_inicio_operacao real, salva como CONFIRMADO; se veio só data_primeiro_acesso_sugerida,
     * salva como SUGERIDA (para uso futuro no fallback de ERP vazio). Se as duas vierem vazias, não grava
     * nada: evita criar estado inconsistente (ex.: CONFIRMADO sem data real) e permite tentar de novo
     * na próxima abertura.
     */
    private static void atualizarCacheDataInicioOperacao(String dataConfirmada, String dataSugerida) {
        try {
            // A confirmed date wins over a suggestion. When both are present, only CONFIRMADO is
            // written.
            if (valorJsonPreenchido(dataConfirmada)) {
                salvarEstadoDataInicioOperacao("CONFIRMADO", dataConfirmada.trim());
            } else if (valorJsonPreenchido(dataSugerida)) {
                salvarEstadoDataInicioOperacao("SUGERIDA", dataSugerida.trim());
            }
            // Ambas vazias/null: não grava estado — evita salvar data vazia ou CONFIRMADO inconsistente.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean valorJsonPreenchido(String v) {
        // The literal text "null", in any case, is treated as empty, the same as blank or missing.
        return v != null && !v.trim().isEmpty() && !"null".equalsIgnoreCase(v.trim());
    }

    /** Lê o estado salvo: retorna [tipo, data] ou null se não houver estado salvo. */
    private static String[] lerEstadoDataInicioOperacao() {
        try {
            java.io.File cacheFile = new java.io.File(Aplicativo.pastaSistema, ARQ_CACHE_DATA_INICIO);
            if (!cacheFile.exists()) return null;

            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(cacheFile));
            String tipo = reader.readLine();
            String valorData = reader.readLine();
            reader.close();
            // The file must hold two lines, type then date. A one-line file reads as no state.
            if (tipo == null || valorData == null) return null;
            return new String[] { tipo.trim(), valorData.trim() };
        } catch (Exception e) {
            return null;
        }
    }

    /** Salva o estado: "TIPO\nYYYY-MM-DD" em .nlm_data_inicio na pasta do sistema (mesmo padrão do .nlm_cache). */
    private static void salvarEstadoDataInicioOperacao(String tipo, String valorData) {
        try {
            java.io.File cacheFile = new java.io.File(Aplicativo.pastaSistema, ARQ_CACHE_DATA_INICIO);
            java.io.File pasta = cacheFile.getParentFile();
            if (pasta != null && !pasta.exists()) {
                pasta.mkdirs();
            }
            java.io.FileWriter writer = new java.io.FileWriter(cacheFile);
            // Written as exactly two lines so that lerEstadoDataInicioOperacao reads type on the
            // first and date on the second.
            writer.write(tipo + "\n" + valorData);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String getControleEmp(Connection con) {
        StringBuilder sSQL = new StringBuilder();
        ResultSet rs = null;
        PreparedStatement ps = null;
        String retorno = "";
        try {
            sSQL.append("SELECT F.CONTROLE FROM SGFILIAL F ");
            sSQL.append("WHERE F.CODEMP=? AND F.CODFILIAL=? ");

            ps = con.prepareStatement(sSQL.toString());
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, Aplicativo.iCodFilial);
            rs = ps.executeQuery();
            if (rs.next()) {
            	retorno = rs.getString("CONTROLE");
            }
            rs.close();
            ps.close();

            if (!con.getAutoCommit()) {
                con.commit();
            }
        }
        catch (SQLException err) {
        	err.printStackTrace();
        }
        // A missing row or a NULL CONTROLE column both return "".
        return ((retorno==null)?"":retorno.trim());
    }

}
