/*
 * Asks the OpenAI endpoint in Aplicativo.urlOpenAI to suggest fiscal classification and taxation
 * for a product, and returns the model's JSON text. consultarTributacao builds a Portuguese prompt
 * from the product description, the state and the tax regime, wraps it in a hand-built JSON
 * request and posts it. On HTTP 200 it passes the whole body to extrairConteudoDaResposta, which
 * cuts out the content field. Failures never throw: they show an error dialog and return strings
 * starting with "ERRO HTTP" or "ERRO EXCEPTION", so callers must test for those prefixes before
 * parsing.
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

public class AssistenteTribOpenAI {
	
	    private static final String API_KEY = "YOUR_OPENAI_API_KEY"; 
	    /**
	     * Copied once when the class loads, so a later change to Aplicativo.urlOpenAI does not
	     * affect requests.
	     */
	    private static final String URL_OPENAI = Aplicativo.urlOpenAI;
	    
	    /**
	     * Takes the product description, the state code and a CRT code that
	     * Funcoes.getDescricaoCRT turns into a regime name; a null description or state becomes an
	     * empty string.
	     */
	    public static String consultarTributacao(String descricaoProduto, String uf, String sCRT, String obsAdicional) {
	        try {
	            URL url = new URL(URL_OPENAI);
	            HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
	            conexao.setRequestMethod("POST");
	            conexao.setRequestProperty("Authorization", "Bearer " + API_KEY);
	            conexao.setRequestProperty("Content-Type", "application/json; utf-8");
	            conexao.setDoOutput(true);

	            // TRADUZ O CÓDIGO DE CRT PARA UM NOME LEGÍVEL
	            String tipoEmpresa = Funcoes.getDescricaoCRT(sCRT);

	            // FORÇA A IA A ENTENDER QUE ESTAMOS NO ANO DE REFERÊNCIA ATUAL
	            int anoAtual = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
	            // Double quotes and newlines are stripped so each value stays on one line inside
	            // the single-quoted fields of the prompt; for example, Abridor "inox" becomes
	            // Abridor inox.
	            String descLimpa = descricaoProduto != null ? descricaoProduto.replace("\"", "").replace("\n", " ") : "";
	            String ufLimpa = uf != null ? uf.replace("\"", "").replace("\n", " ") : "";
	            String tipoLimpo = tipoEmpresa != null ? tipoEmpresa.replace("\"", "").replace("\n", " ") : "";
	            
	            // The required reply is written with single quotes, so the prompt needs no inner
	            // double quotes, and the model is told to switch them. The current year is
	            // inserted three times so the NCM and ICMS rules refer to it.
	            String promptCompleto = new StringBuilder()
	                .append("Você é um Auditor Fiscal e Especialista Tributário brasileiro focado em parametrização de ERP. ")
	                .append("Sua tarefa é sugerir a melhor tributação e classificação fiscal para o produto: '").append(descLimpa).append("'. ")
	                .append("Empresa/Regime: '").append(tipoLimpo).append("'. UF da empresa: '").append(ufLimpa).append("'. Ano atual: ").append(anoAtual).append(". ")
	                
	                .append("REGRAS DE CLASSIFICAÇÃO: ")
	                .append("1) NCM: Use as Regras Gerais de Interpretação. (Ex: Abridores de lata são ferramentas de metal 8205). ")
	                .append("Verifique a validade! Não sugira NCMs extintos antes de ").append(anoAtual).append(". ")
	                
	                .append("REGRAS DE IMPOSTOS E LEGISLAÇÃO: ")
	                .append("2) Alíquotas de ICMS: Considere a legislação de ").append(anoAtual).append(" para '").append(ufLimpa).append("'. ")
	                .append("Muitos estados alteraram alíquotas modais (Ex: Bahia 20.5%, Maranhão 20.5%). Verifique a correta. ")
	                .append("3) Se a empresa for SIMPLES NACIONAL, use CSOSN no campo 'cst_icms' (ex: 102, 500). Caso contrário use CST (ex: 00, 20). ")
	                .append("4) cfop_venda_dentro_estado: Assuma cenário padrão de REVENDA (Ex: 5102, 5405). ")
	                .append("5) Origem: Tente deduzir o código CST (0=Nacional, 1=Importação Direta, 2=Adquirida Internamente). ")
	                
	                .append("REGRAS DE FORMATO: ")
	                .append("6) Alíquotas devem ser numéricas (ex: 20.50). tem_fcp é boolean (true/false). ")
	                .append("7) Responda APENAS com JSON válido. ")
	                
	                .append("Formato OBRIGATÓRIO do JSON (converta as aspas simples para duplas na sua resposta): ")
	                .append("{ 'ncm':'', 'origem':'', 'cst_icms':'', 'cfop_venda_dentro_estado':'', 'aliq_icms_interna':0.00, ")
	                .append("'tem_fcp':false, 'aliq_fcp':0.00, 'cst_pis':'', 'cst_cofins':'', 'base_legal':'', 'confianca':'alta|media|baixa', 'observacoes':'' }")
	                .toString();
	            
	            // Escapa o prompt para ser inserido como string dentro do corpo JSON
	            String promptEscapado = promptCompleto.replace("\\", "\\\\")
	                                                  .replace("\"", "\\\"")
	                                                  .replace("\n", " ")
	                                                  .replace("\r", " ")
	                                                  .replace("\t", " ");

	            // Estruturando o corpo da requisição para usar a funcionalidade JSON nativa da OpenAI
	            String jsonInputString = new StringBuilder()
	                .append("{")
	                .append("\"model\": \"gpt-4o-mini\",")
	                .append("\"response_format\": { \"type\": \"json_object\" },") // Solicita a saída em formato JSON
	                .append("\"messages\": [{\"role\": \"user\", \"content\": \"")
	                .append(promptEscapado)
	                .append("\"}],")
	                .append("\"temperature\": 0.1")
	                .append("}")
	                .toString();

	            // The prompt was escaped backslashes first, so the backslashes added before quotes
	            // are not doubled again. The body is sent as UTF-8 bytes to match the declared
	            // charset.
	            try (OutputStream os = conexao.getOutputStream()) {
	                byte[] input = jsonInputString.getBytes("utf-8");
	                os.write(input, 0, input.length);			
	            }

	            // getResponseCode completes the request and blocks until the status arrives; only
	            // 200 counts as success, and any other code goes to the error branch.
	            int statusCode = conexao.getResponseCode();
	            
	            if (statusCode == 200) {
	           
	                BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getInputStream(), "utf-8"));
	                StringBuilder response = new StringBuilder();
	                String responseLine = null;
	                while ((responseLine = br.readLine()) != null) {
	                    // Lines are trimmed and joined with no separator, so the delimiter
	                    // searched for in extrairConteudoDaResposta must still match within a
	                    // single line.
	                    response.append(responseLine.trim());
	                }
	                // Isola a string JSON da tag "content"
	                return extrairConteudoDaResposta(response.toString());
	            } else {
	                
	                // Lê a string completa do corpo de erro (erro da OpenAI)
	                BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getErrorStream(), "utf-8"));
	                StringBuilder errorResponse = new StringBuilder();
	                String responseLine = null;
	                while ((responseLine = br.readLine()) != null) {
	                    errorResponse.append(responseLine.trim());
	                }

	                // The user sees a dialog and the same text is returned, so the caller gets an
	                // ERRO HTTP string instead of JSON.
	                Funcoes.mensagemErro(null, "Erro ao executar a comunicação com a IA.\n" + "ERRO HTTP " + statusCode + ": " + errorResponse.toString());

	                return "ERRO HTTP " + statusCode + ": " + errorResponse.toString(); // Retorna a mensagem de erro
	            }
	            
	        } catch (Exception e) {
	            // Covers a bad URL, network failures and anything thrown while reading; a null
	            // exception message gives ERRO EXCEPTION: null.
	            Funcoes.mensagemErro(null, "Erro ao executar a comunicação com a IA.\n" + "ERRO EXCEPTION: " + e.getMessage());
	            e.printStackTrace();
	            return "ERRO EXCEPTION: " + e.getMessage();
	        }
	    }

	    // Método focado em isolar o conteúdo gerado pela inteligência artificial, desconsiderando a resposta padrão da OpenAI
	    private static String extrairConteudoDaResposta(String jsonOpenAI) {
	        String delimitador = "\"content\": \"";
	        
	        int inicio = jsonOpenAI.indexOf(delimitador);
	        // When no content field is found, the whole response body is returned unchanged, so
	        // the caller may receive the full OpenAI envelope.
	        if (inicio == -1) {
	            return jsonOpenAI;
	        }
	        
	        inicio += delimitador.length();
	        String resto = jsonOpenAI.substring(inicio);
	        
	        int fim = 0;
	        // Scans to the first unescaped double quote, stepping two characters past each
	        // backslash so an escaped quote does not end the value. For resto {\"ncm\":\"8205\"}",
	        // each \" pair is skipped and fim stops at the quote after the closing brace.
	        while (fim < resto.length() && resto.charAt(fim) != '"') {
	            fim += resto.charAt(fim) == '\\' ? 2 : 1;
	        }
	        // If the text ends on a backslash, fim can pass the end by one, and Math.min keeps
	        // substring in range.
	        String jsonFinal = resto.substring(0, Math.min(fim, resto.length()));
	        
	        // Remove caracteres de escape que a OpenAI manda para converter o JSON em string
	        jsonFinal = jsonFinal.replace("\\n", "").replace("\\\"", "\"");
	        
	        return jsonFinal;
	    }	    
	}
