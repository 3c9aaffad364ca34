/*
 * Asks an AI chat service for a fiscal classification of a product and returns the model's reply,
 * expected to be a JSON object, as a string. consultarTributacao builds a Portuguese prompt from
 * the product description, UF, regime description and an optional user note, escapes it for a JSON
 * string, and picks chamarOpenAI or chamarGemini by provider name. Both hand a request body built
 * by concatenation to dispararRequisicao, which posts it and passes a 200 body to the matching
 * text extractor. Failures along this path come back as a string of the form {"erro": ...} rather
 * than as exceptions, and several of them also call Funcoes.mensagemErro.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class AssistenteTribMultiIA {

    // Constantes dos provedores suportados
    public static final String PROVEDOR_OPENAI = "OPENAI";
    /**
     * Provider names are compared case-insensitively, so "gemini" also selects this provider.
     */
    public static final String PROVEDOR_GEMINI = "GEMINI";
    
    /**
     * The return value is either the extracted model text or an {"erro": ...} string; the model's
     * own output is not checked to be valid JSON.
     */
    public static String consultarTributacao(String provedor, String apiKey, String descricaoProduto, String uf, String sCRT, String obsAdicional) {
        
        // ---------------------------------------------------------------------
        // TRATAMENTO DE STRINGS (JSON Safe)
        // ---------------------------------------------------------------------
        
        // 1. Pega o Regime Tributário Legível
        String tipoEmpresa = Funcoes.getDescricaoCRT(sCRT);
        
        // 2. Pega o Ano Atual para evitar o erro do NCM antigo
        int anoAtual = Calendar.getInstance().get(Calendar.YEAR);
        
        // Double quotes are removed and newlines turned into spaces, so user text cannot close the
        // quoted segments of the prompt, e.g. Cabo "USB" on two lines becomes Cabo USB with a
        // space.
        String descLimpa = descricaoProduto != null ? descricaoProduto.replace("\"", "").replace("\n", " ") : "";
        String ufLimpa = uf != null ? uf.replace("\"", "").replace("\n", " ") : "";
        String tipoLimpo = tipoEmpresa != null ? tipoEmpresa.replace("\"", "").replace("\n", " ") : "";
        // A null or blank note adds nothing to the prompt; otherwise the note is wrapped in an
        // emphatic instruction.
        String obsLimpa = (obsAdicional != null && !obsAdicional.trim().isEmpty()) ? "ATENÇÃO - DICA/CONTEXTO EXTRA FORNECIDO PELO USUÁRIO: '" + obsAdicional.replace("\"", "").replace("\n", " ") + "'. OBRIGATÓRIO CONSIDERAR ESTA INFORMAÇÃO NA ANÁLISE! " : "";
        
        // 3. Monta o Prompt Universal
        String prompt = "Você é um Auditor Fiscal e Especialista Tributário brasileiro focado em parametrização de ERP. " +
                        "Sua tarefa é sugerir a melhor tributação e classificação fiscal para o produto: '" + descLimpa + "'. " +
                        "Empresa/Regime: '" + tipoLimpo + "'. " +
                        "UF da empresa: '" + ufLimpa + "'. " +
                        "Ano atual: " + anoAtual + ". " +
                        obsLimpa +
                        "REGRAS DE CLASSIFICAÇÃO FISCAL: " +
                        "1) NCM: Para evitar códigos extintos, você DEVE analisar a Tabela TIPI vigente em " + anoAtual + " passo a passo. " +
                        "Primeiro, preencha o campo 'raciocinio_ncm' descrevendo o Capítulo, Posição e Subposição exatos em que este produto se enquadra. " +
                        "SÓ DEPOIS preencha a chave 'ncm' com o código de 8 dígitos atualizado que corresponde a esse raciocínio. " +
                        "REGRAS DE IMPOSTOS E LEGISLAÇÃO: " +
                        "2) Alíquotas de ICMS: Considere a legislação de " + anoAtual + " para '" + ufLimpa + "'. " +
                        "Muitos estados alteraram alíquotas modais (Ex: Bahia 20.5%, Maranhão 20.5%). Verifique a correta. " +
                        "3) Se a empresa for SIMPLES NACIONAL, use CSOSN no campo 'cst_icms' (ex: 102, 500). Caso contrário use CST (ex: 00, 20). " +
                        "4) cfop_venda_dentro_estado: Assuma cenário padrão de REVENDA (Ex: 5102, 5405). " +
                        "5) Origem: Tente deduzir o código CST (0=Nacional, 1=Importação Direta, 2=Adquirida Internamente). " +
                        "REGRAS DE FORMATO: " +
                        "6) Alíquotas devem ser numéricas (ex: 20.50). tem_fcp é boolean (true/false). " +
                        "7) Responda APENAS com JSON válido, sem comentários em markdown fora do JSON. " +
                        "Formato OBRIGATÓRIO do JSON (converta as aspas simples para duplas na resposta): " +
                        "{ 'raciocinio_ncm':'', 'ncm':'', 'origem':'', 'cst_icms':'', 'cfop_venda_dentro_estado':'', 'aliq_icms_interna':0.00, " +
                        "'tem_fcp':false, 'aliq_fcp':0.00, 'cst_pis':'', 'cst_cofins':'', 'base_legal':'', 'confianca':'alta|media|baixa', 'observacoes':'' }";

        // Escapa (bypass) aspas duplas, quebras de linha e barras invertidas para colocar no corpo do JSON da requisição web
        String promptEscapado = prompt.replace("\\", "\\\\")
                                      .replace("\"", "\\\"")
                                      .replace("\n", " ")
                                      .replace("\r", " ")
                                      .replace("\t", " ");

        // ---------------------------------------------------------------------
        // CHAMA O MÉTODO APROPRIADO
        // ---------------------------------------------------------------------
        if (PROVEDOR_OPENAI.equalsIgnoreCase(provedor)) {
            // A null or unknown provider fails both equalsIgnoreCase tests and falls through to
            // the error branch.
            Funcoes.mensagemTemp("Executando requisição com a OpenAI...", "Sistema", 2);
            // promptEscapado doubles backslashes before it escapes quotes, so the backslashes
            // added for quotes are not doubled again; both callers insert it into the JSON body as
            // it is.
            return chamarOpenAI(apiKey, promptEscapado);
        } else if (PROVEDOR_GEMINI.equalsIgnoreCase(provedor)) {
            Funcoes.mensagemTemp("Executando requisição com o Gemini...", "Sistema", 2);
            return chamarGemini(apiKey, promptEscapado);
        } else {
            Funcoes.mensagemErro(null, "Provedor de IA não suportado ou não configurado.");
            // Returns the same {"erro": ...} shape as the other failure paths, so callers can test
            // one key.
            return "{\"erro\": \"Provedor de IA não suportado ou não configurado.\"}";
        }
    }

    // ---------------------------------------------------------------------
    // INTEGRAÇÃO COM A API OPENAI (Chat Completions)
    // ---------------------------------------------------------------------
    private static String chamarOpenAI(String apiKey, String promptJaEscapado) {
        try {
            // The model name is fixed here rather than read from configuration.
            String modeloOpenAI = "gpt-5"; 
            
            // The system message asks for double-quoted JSON, and response_format json_object asks
            // the API for a JSON object; temperature 0.1 keeps answers close to deterministic.
            String jsonInputString = "{\"model\": \"" + modeloOpenAI + "\"," +
                                     "\"response_format\": { \"type\": \"json_object\" }," +
                                     "\"messages\": [" +
                                     "  {\"role\": \"system\", \"content\": \"Você é um assistente JSON especializado em contabilidade brasileira. Só devolve JSON válido com aspas duplas.\"}," +
                                     "  {\"role\": \"user\", \"content\": \"" + promptJaEscapado + "\"}" +
                                     "]," +
                                     "\"temperature\": 0.1" +
                                     "}";

            // The OpenAI endpoint comes from Aplicativo.urlOpenAI, the key goes in a Bearer
            // header, and true selects the "content" extractor.
            return dispararRequisicao(Aplicativo.urlOpenAI, apiKey, jsonInputString, true);
            
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao executar a comunicação com a OpenAI (Modelo 5).\nERRO EXCEPTION: " + e.getMessage()); 
            e.printStackTrace();
            return "{\"erro\": \"Exception OpenAI: " + e.getMessage() + "\"}";
        }
    }

    // ---------------------------------------------------------------------
    // INTEGRAÇÃO COM A API GOOGLE (AI Studio / Gemini)
    // ---------------------------------------------------------------------
    private static String chamarGemini(String apiKey, String prompt) {
        try {
            String modelo = "gemini-2.5-flash"; 
            // The key is trimmed and sent as a query parameter instead of a header; a null apiKey
            // throws here and is caught below.
            String url = Aplicativo.urlGemini + modelo + ":generateContent?key=" + apiKey.trim();
            
            // The request holds one content entry with a single text part carrying the escaped
            // prompt.
            String jsonInputString = "{\"contents\": [{" +
                                     "  \"parts\": [{" +
                                     "    \"text\": \"" + prompt + "\"" +
                                     "  }]" +
                                     "}]," +
                                     "\"generationConfig\": {" +
                                     "  \"temperature\": 0.1" +
                                     "}" +
                                     "}";

            // A null bearer token means no Authorization header is sent, and false selects the
            // "text" extractor.
            return dispararRequisicao(url, null, jsonInputString, false);
            
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao executar a comunicação com a Google.\nERRO EXCEPTION: " + e.getMessage()); 
            e.printStackTrace();
            return "{\"erro\": \"Exception Gemini: " + e.getMessage() + "\"}";
        }
    }

    // ---------------------------------------------------------------------
    // MÉTODO AUXILIAR PARA DISPARAR A REQUISIÇÃO HTTP
    // ---------------------------------------------------------------------
    private static String dispararRequisicao(String urlStr, String bearerToken, String jsonBody, boolean isOpenAI) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
            conexao.setRequestMethod("POST");
            conexao.setRequestProperty("Content-Type", "application/json; utf-8");

            // Autenticação específica via cabeçalho (OpenAI usa Bearer token)
            if (bearerToken != null && !bearerToken.isEmpty()) {
                conexao.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }

            conexao.setDoOutput(true);

            // try-with-resources closes the output stream, which completes the request body before
            // the response code is read.
            try (OutputStream os = conexao.getOutputStream()) {
                byte[] input = jsonBody.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            int statusCode = conexao.getResponseCode();

            // Only exactly 200 counts as success; any other status goes to the error branch.
            if (statusCode == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getInputStream(), "utf-8"));
                StringBuilder response = new StringBuilder();
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    // Lines are trimmed and joined with no separator, so indentation disappears
                    // but the space in "key": "value" stays, and the extractors search for that
                    // exact spacing.
                    response.append(responseLine.trim());
                }
                
                if (isOpenAI) {
                    return extrairJsonOpenAI(response.toString());
                } else {
                    return extrairJsonGemini(response.toString());
                }
                
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getErrorStream(), "utf-8"));
                StringBuilder err = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) err.append(line.trim());
                // Double quotes in the error body become single quotes so the body fits inside the
                // erro string, e.g. a 401 gives {"erro": "HTTP 401 - " followed by the body}.
                return "{\"erro\": \"HTTP " + statusCode + " - " + err.toString().replace("\"", "'") + "\"}";
            }
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao executar a comunicação com a IA.\nERRO EXCEPTION: " + e.getMessage());
            // The exception message is placed in the erro string as it is, with no escaping.
            return "{\"erro\": \"" + e.getMessage() + "\"}";
        }
    }

    // ---------------------------------------------------------------------
    // PARSE ESPECÍFICO OPENAI
    // Extrai o texto do campo "content" da resposta.
    // ---------------------------------------------------------------------
    private static String extrairJsonOpenAI(String jsonBruto) {
        // Plain text search rather than JSON parsing: takes the first content value up to its
        // closing double quote, and unescapes only \n, \" and \\.
        String delimitador = "\"content\": \"";
        // Only the first "content" occurrence is used.
        int inicio = jsonBruto.indexOf(delimitador);
        
        if (inicio == -1) {
            // With no match the whole raw response is returned, so callers may receive the API
            // envelope instead of the model's JSON.
            return jsonBruto; // Fallback
        }
        
        inicio += delimitador.length();
        String resto = jsonBruto.substring(inicio);
        
        int fim = 0;
        while (fim < resto.length() && resto.charAt(fim) != '"') {
            // A backslash skips the character after it, so an escaped \" inside the value does not
            // end the scan; a value ending in a lone backslash can push fim one past the end,
            // which Math.min on the next line allows for.
            fim += resto.charAt(fim) == '\\' ? 2 : 1;
        }
        String jsonFinal = resto.substring(0, Math.min(fim, resto.length()));
        
        return jsonFinal.replace("\\n", "")
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\");
    }
    
    // ---------------------------------------------------------------------
    // PARSE ESPECÍFICO GEMINI
    // Extrai o campo "text" e remove as cercas de markdown, se houver.
    // ---------------------------------------------------------------------
    private static String extrairJsonGemini(String jsonBruto) {
        try {
            String delimitador = "\"text\": \"";
            // Uses the same scan as the OpenAI extractor, keyed on the first "text" field of the
            // Gemini response.
            int inicio = jsonBruto.indexOf(delimitador);
            
            if (inicio == -1) {
                return jsonBruto; // Fallback
            }
            
            inicio += delimitador.length();
            String resto = jsonBruto.substring(inicio);
            
            // Ends at the quote that closes the text value; without it, everything to the end is
            // kept.
            int fim = 0;
            while (fim < resto.length() && resto.charAt(fim) != '"') {
                fim += resto.charAt(fim) == '\\' ? 2 : 1;
            }
            
            String jsonFinal = resto.substring(0, Math.min(fim, resto.length()));
            
            jsonFinal = jsonFinal.replace("\\n", "")
                                .replace("\\\"", "\"")
                                .replace("\\\\", "\\");
            
            // Code fences are stripped because Gemini is not asked for a JSON response format and
            // may wrap its answer; removing the \n escapes first puts the fence right against the
            // content, e.g. ```json{...}``` becomes {...}.
            if (jsonFinal.startsWith("```json")) {
                jsonFinal = jsonFinal.substring(7);
            } else if (jsonFinal.startsWith("```")) {
                jsonFinal = jsonFinal.substring(3);
            }
            
            if (jsonFinal.endsWith("```")) {
                jsonFinal = jsonFinal.substring(0, jsonFinal.length() - 3);
            }
            
            return jsonFinal.trim();
            
        } catch (Exception e) {
            // Any exception during parsing gives a fixed error string without the exception
            // details or an error message call.
            return "{\"erro\": \"Falha ao fazer o parse da resposta do Gemini.\"}";
        }
    }

}
