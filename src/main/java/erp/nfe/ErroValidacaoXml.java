/*
 * Turns the schema-validation messages for an NF-e XML into a numbered report written for the end
 * user. traduzir first hands the messages to interpretar. It reads each cvc code and its quoted
 * arguments into Problema records, merges a facet error with the cvc-type.3.1.3 message that
 * follows it, and drops duplicates by key. It then parses the XML file, when one can be read, into
 * a DOM. For each problem, descrever finds the element with achar, climbs its ancestors with
 * local, and takes friendly names and hints from the static CAMPOS and GRUPOS tables. The raw
 * messages always close the report.
 */
package erp.nfe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Traduz as mensagens de erro da validacao do XML (schema) para a linguagem do usuario, indicando
 * onde esta o problema (qual item ou cadastro) e como resolver.
 *
 * Os elementos sao localizados no arquivo pelo nome da tag e, quando possivel, pelo valor
 * rejeitado: daqui obtem-se tanto a explicacao quanto a indicacao do que corrigir.
 */
public class ErroValidacaoXml {

    /**
     * Captures the first token that starts with "cvc-" and runs through letters, digits, dots and
     * hyphens, so "cvc-complex-type.2.4.a: ..." yields "cvc-complex-type.2.4.a" and the colon ends
     * it; only the first match is used.
     */
    private static final Pattern PAT_CODIGO = Pattern.compile("(cvc-[A-Za-z0-9.\\-]+)");
    /**
     * Yields each single-quoted piece in order, without the quotes; interpretar reads these
     * positionally, where index 0 is usually the rejected value or element and the later indexes
     * hold lengths, limits or expected lists.
     */
    private static final Pattern PAT_ASPAS  = Pattern.compile("'([^']*)'");

    /** Glossario de campos da NF-e. {nome amigavel, dica de correcao}. */
    private static final Map<String, String[]> CAMPOS = new HashMap<String, String[]>();
    /** Grupos/elementos-pai que agrupam campos e indicam onde esta o erro. {nome, onde corrigir}. */
    private static final Map<String, String[]> GRUPOS = new HashMap<String, String[]>();

    static {
        // Group tags are matched against element names while local climbs the tree, and against
        // missing-element names in nomeCampo; pag/detPag and total/ICMSTot share the same texts,
        // so either parent gives the same message.
        grupo("ide",        "Dados gerais da nota",          "na própria venda (data, tipo de movimento, série/número)");
        grupo("emit",       "Empresa (emitente)",            "no cadastro da empresa/filial");
        grupo("enderEmit",  "Endereço da empresa",           "no cadastro da empresa/filial");
        grupo("dest",       "Cliente (destinatário)",        "no cadastro do cliente");
        grupo("enderDest",  "Endereço do cliente",           "no cadastro do cliente");
        grupo("retirada",   "Local de retirada",             "nos dados da venda");
        grupo("entrega",    "Local de entrega",              "nos dados da venda");
        grupo("transp",     "Transporte",                    "nos dados de transporte da venda");
        grupo("transporta", "Transportadora",                "no cadastro da transportadora");
        grupo("veicTransp", "Veículo do transporte",         "nos dados de transporte da venda");
        grupo("vol",        "Volumes do transporte",         "nos dados de transporte da venda");
        grupo("pag",        "Pagamento",                     "no plano de pagamento e nos valores recebidos da venda");
        grupo("detPag",     "Pagamento",                     "no plano de pagamento e nos valores recebidos da venda");
        grupo("cobr",       "Cobrança",                      "no plano de pagamento da venda");
        grupo("dup",        "Parcelas (duplicatas)",         "no plano de pagamento da venda");
        grupo("total",      "Totais da nota",                "na venda (use o botão de recalcular tributos)");
        grupo("ICMSTot",    "Totais da nota",                "na venda (use o botão de recalcular tributos)");
        grupo("infAdic",    "Informações complementares",    "nas informações complementares da venda");
        grupo("NFref",      "Documento referenciado",        "nos dados da venda (nota de origem)");
        grupo("imposto",    "Impostos do item",              "na classificação fiscal do produto");
        grupo("prod",       "Dados do produto",              "no cadastro do produto");

        // An empty hint makes descrever fall back to "Confira o conteúdo do campo."; nomeCampo
        // looks here before GRUPOS, so a tag in both maps would show the field name.
        campo("cUF",            "Código da UF (estado)",            "Confira o estado da empresa.");
        campo("natOp",          "Natureza da operação",             "Informe a natureza da operação (tipo de movimento) sem caracteres especiais.");
        campo("serie",          "Série",                            "A série deve ser número de 0 a 999.");
        campo("nNF",            "Número da nota",                   "O número da nota deve ter de 1 a 9 dígitos.");
        campo("dhEmi",          "Data/hora de emissão",             "Confira a data e a hora da venda.");
        campo("dhSaiEnt",       "Data/hora de saída",               "Confira a data e a hora de saída da venda.");
        campo("tpNF",           "Tipo de operação (entrada/saída)", "");
        campo("idDest",         "Destino da operação",              "");
        campo("cMunFG",         "Município de emissão (IBGE)",      "Confira o município no cadastro da empresa/filial.");
        campo("finNFe",         "Finalidade da emissão",            "");
        campo("indFinal",       "Indicador de consumidor final",    "");
        campo("indPres",        "Indicador de presença do comprador", "");
        campo("refNFe",         "Chave de acesso da nota referenciada", "A chave deve ter 44 números.");
        campo("CNPJ",           "CNPJ",                             "O CNPJ deve ter 14 números, sem pontos, barra ou traço.");
        campo("CPF",            "CPF",                              "O CPF deve ter 11 números, sem pontos ou traço.");
        campo("xNome",          "Razão social / nome",              "Tem no máximo 60 caracteres; retire caracteres especiais e espaços sobrando.");
        campo("xFant",          "Nome fantasia",                     "Tem no máximo 60 caracteres; retire caracteres especiais.");
        campo("IE",             "Inscrição Estadual (IE)",           "Informe somente números, ou ISENTO quando for o caso.");
        campo("IM",             "Inscrição Municipal",               "Informe somente números e letras.");
        campo("CRT",            "Regime tributário da empresa",     "");
        campo("indIEDest",      "Indicador de IE do cliente",       "Marque o cliente como contribuinte, isento ou não contribuinte.");
        campo("email",          "E-mail",                           "Confira se o e-mail está completo (com @ e domínio).");
        campo("xLgr",           "Rua / logradouro",                 "Informe a rua (2 a 60 caracteres) sem caracteres especiais.");
        campo("nro",            "Número do endereço",               "Informe o número ou S/N.");
        campo("xCpl",           "Complemento do endereço",          "Tem no máximo 60 caracteres.");
        campo("xBairro",        "Bairro",                           "Informe o bairro (2 a 60 caracteres).");
        campo("cMun",           "Código do município (IBGE)",       "O código IBGE do município tem 7 números; confira o município e o estado no cadastro.");
        campo("xMun",           "Município",                        "Informe o nome do município (2 a 60 caracteres).");
        campo("UF",             "UF (estado)",                      "Informe a sigla do estado com 2 letras.");
        campo("CEP",            "CEP",                              "O CEP deve ter 8 números, sem traço.");
        campo("cPais",          "Código do país",                   "");
        campo("xPais",          "País",                             "");
        campo("fone",           "Telefone",                         "Informe somente números, com DDD (6 a 14 dígitos).");
        campo("cProd",          "Código do produto",                "Informe o código do produto (até 60 caracteres).");
        campo("cEAN",           "Código de barras (GTIN)",          "Informe um código válido de 8, 12, 13 ou 14 números, ou SEM GTIN se o produto não tem código de barras.");
        campo("cEANTrib",       "Código de barras tributável (GTIN)", "Informe um código válido de 8, 12, 13 ou 14 números, ou SEM GTIN se o produto não tem código de barras.");
        campo("xProd",          "Descrição do produto",             "A descrição tem de 1 a 120 caracteres; retire caracteres especiais e espaços sobrando.");
        campo("NCM",            "NCM",                              "O NCM deve ter 8 números.");
        campo("CEST",           "CEST",                             "O CEST deve ter 7 números.");
        campo("CFOP",           "CFOP",                             "O CFOP deve ter 4 números.");
        campo("uCom",           "Unidade do produto",               "Informe a unidade (por exemplo UN, KG, CX).");
        campo("uTrib",          "Unidade tributável",               "Informe a unidade (por exemplo UN, KG, CX).");
        campo("qCom",           "Quantidade",                       "A quantidade deve ser maior que zero, com no máximo 4 casas decimais.");
        campo("qTrib",          "Quantidade tributável",            "A quantidade deve ser maior que zero, com no máximo 4 casas decimais.");
        campo("vUnCom",         "Valor unitário",                   "O valor deve ser maior que zero, com no máximo 10 casas decimais.");
        campo("vUnTrib",        "Valor unitário tributável",        "O valor deve ser maior que zero, com no máximo 10 casas decimais.");
        campo("vProd",          "Valor total do item",              "O valor deve ter no máximo 2 casas decimais.");
        campo("vFrete",         "Valor do frete",                   "");
        campo("vDesc",          "Valor do desconto",                "");
        campo("vOutro",         "Outras despesas",                  "");
        campo("indTot",         "Indicador de composição do total", "");
        campo("orig",           "Origem da mercadoria",             "Informe a origem (0 a 8) na classificação fiscal do produto.");
        campo("CST",            "Situação tributária (CST)",        "Confira o CST na classificação fiscal do produto.");
        campo("CSOSN",          "Situação tributária (CSOSN)",      "Confira o CSOSN na classificação fiscal do produto.");
        campo("modBC",          "Modalidade da base de cálculo",    "");
        campo("vBC",            "Base de cálculo",                  "Use o botão de recalcular tributos.");
        campo("pICMS",          "Alíquota do ICMS",                 "Confira a alíquota na classificação fiscal do produto.");
        campo("vICMS",          "Valor do ICMS",                    "Use o botão de recalcular tributos.");
        campo("pRedBC",         "Percentual de redução da base",    "Confira na classificação fiscal do produto.");
        campo("pCredSN",        "Percentual de crédito do Simples Nacional", "Confira na classificação fiscal do produto.");
        campo("vCredICMSSN",    "Valor do crédito do Simples Nacional", "Use o botão de recalcular tributos.");
        campo("pPIS",           "Alíquota do PIS",                  "Confira na classificação fiscal do produto.");
        campo("vPIS",           "Valor do PIS",                     "Use o botão de recalcular tributos.");
        campo("pCOFINS",        "Alíquota da COFINS",               "Confira na classificação fiscal do produto.");
        campo("vCOFINS",        "Valor da COFINS",                  "Use o botão de recalcular tributos.");
        campo("cClassTrib",     "Classificação tributária (IBS/CBS)", "Confira na classificação fiscal do produto (6 números).");
        campo("vNF",            "Valor total da nota",              "Use o botão de recalcular tributos e confira desconto e frete.");
        campo("modFrete",       "Modalidade do frete",              "");
        campo("placa",          "Placa do veículo",                 "A placa tem 7 caracteres, sem hífen.");
        campo("tPag",           "Meio de pagamento",                "Confira o meio de pagamento no plano de pagamento.");
        campo("vPag",           "Valor do pagamento",               "Confira os valores recebidos da venda.");
        campo("vTroco",         "Valor do troco",                   "");
        campo("infCpl",         "Informações complementares",       "Retire caracteres especiais; o texto tem no máximo 5000 caracteres.");
        campo("infAdFisco",     "Informações adicionais de interesse do fisco", "Retire caracteres especiais.");
        campo("Signature",      "Assinatura digital da nota",       "");
        campo("infNFeSupl",     "QR Code da NFC-e",                 "");
    }

    /**
     * put replaces any earlier entry with the same tag, so a repeated registration keeps only the
     * last texts.
     */
    private static void campo(String tag, String nome, String dica) {
        CAMPOS.put(tag, new String[] {nome, dica});
    }

    /**
     * Same overwrite rule as campo; index 0 is the display name and index 1 is the "where to fix"
     * phrase that descrever appends after "Corrija".
     */
    private static void grupo(String tag, String nome, String onde) {
        GRUPOS.put(tag, new String[] {nome, onde});
    }

    /** Um problema localizado e agregado (varios erros de uma mesma causa viram um so). */
    private static class Problema {
        /**
         * tipo picks the branch in descrever; every field starts as an empty string so chave and
         * descrever never meet null.
         */
        String tipo = "";      // formato | maximo | minimo | enumeracao | tipo | invalido | incompleto | falta | inesperado | outro
        String tag = "";       // elemento (sem namespace) ligado ao problema
        String valor = "";     // conteudo invalido, quando aplicavel
        String detalhe = "";   // maximo/minimo, lista de enumeracao ou faltantes
        String bruto = "";     // mensagem original do validador

        /**
         * bruto is left out of the key, so two messages that parse to the same type, tag, value
         * and detail count as one problem even if their wording differs.
         */
        String chave() { return tipo + "|" + tag + "|" + valor + "|" + detalhe; }
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private ErroValidacaoXml() {
    }

    /**
     * erros must not be null; arquivoXml may be null or point to a missing file, in which case no
     * "Onde" lines can be derived. Every line ends with CRLF.
     */
    public static String traduzir(List<String> erros, String arquivoXml) {

        List<Problema> lista = interpretar(erros);
        // doc may be null; achar then returns null, and local returns two empty strings, so only
        // the location text is lost.
        Document doc = lerXml(arquivoXml);

        StringBuilder sb = new StringBuilder();

        // Every message yields at least one Problema, either directly or as the pending record
        // flushed later, so this list is empty only when erros is empty.
        if (lista.size() != 0) {

            // The count is taken after duplicates are merged, so it can be smaller than
            // erros.size().
            sb.append("ENCONTRAMOS ").append(lista.size()).append(" PROBLEMA(S) NO PREENCHIMENTO DA NOTA\r\n");
            sb.append("Corrija o que está indicado abaixo e emita a nota novamente.\r\n\r\n");

            int n = 0;

            for (Problema p : lista) {
                // Incremented before use, so numbering starts at 1.
                n++;
                sb.append(descrever(n, p, doc));
            }

        } else {

            sb.append("O arquivo da nota tem problemas de preenchimento, mas não foi possível identificar o campo.\r\n");
            sb.append("Veja o detalhe técnico abaixo ou chame o suporte.\r\n");
        }

        sb.append("\r\n----- Detalhe técnico (para o suporte) -----\r\n");

        // Raw messages are copied unchanged, duplicates included, so support sees exactly what the
        // validator produced.
        for (String e : erros) {
            sb.append(e).append("\r\n");
        }

        return sb.toString();
    }

    /** interpreta as mensagens do validador, sem repetir o mesmo problema */
    private static List<Problema> interpretar(List<String> erros) {

        // LinkedHashMap keyed by chave keeps first-seen order, so the report follows the order of
        // the validator's messages.
        Map<String, Problema> mapa = new LinkedHashMap<String, Problema>();
        // Holds a facet error whose element name is still unknown; the cvc-type.3.1.3 branch may
        // complete it, and any other branch flushes it as is.
        Problema pend = null;

        for (String e : erros) {

            Matcher mc = PAT_CODIGO.matcher(e);
            // Messages without a cvc code get an empty code and fall through to the "outro"
            // branch.
            String cod = mc.find() ? mc.group(1) : "";
            List<String> q = aspas(e);

            if (cod.equals("cvc-pattern-valid") || cod.equals("cvc-maxLength-valid")
                    || cod.equals("cvc-minLength-valid") || cod.equals("cvc-enumeration-valid")
                    || cod.equals("cvc-datatype-valid.1.2.1")
                    || cod.equals("cvc-length-valid") || cod.equals("cvc-totalDigits-valid")
                    || cod.equals("cvc-fractionDigits-valid") || cod.equals("cvc-maxInclusive-valid")
                    || cod.equals("cvc-minInclusive-valid")) {

                // Flushes the previous pending record before replacing it, so two facet errors in
                // a row are both kept; the first one keeps an empty tag.
                adicionar(mapa, pend);
                pend = new Problema();
                pend.bruto = e;
                // For all these codes the rejected value is the first quoted argument.
                pend.valor = pega(q, 0);

                if (cod.equals("cvc-pattern-valid"))
                    pend.tipo = "formato";
                else if (cod.equals("cvc-maxLength-valid")) {
                    pend.tipo = "maximo";
                    // Stores "length/limit". For example, quotes 'ABC...', '65', '60' give detalhe
                    // "65/60", which descrever later splits back at "/".
                    pend.detalhe = pega(q, 1) + "/" + pega(q, 2);
                } else if (cod.equals("cvc-minLength-valid")) {
                    pend.tipo = "minimo";
                    // Same "length/limit" layout as maximo, though descrever only reports that the
                    // field is empty or too short.
                    pend.detalhe = pega(q, 1) + "/" + pega(q, 2);
                } else if (cod.equals("cvc-enumeration-valid")) {
                    pend.tipo = "enumeracao";
                    // Second quoted argument, kept in detalhe so it takes part in the duplicate
                    // key.
                    pend.detalhe = pega(q, 1);
                } else if (cod.equals("cvc-datatype-valid.1.2.1")) {
                    pend.tipo = "tipo";
                    pend.detalhe = pega(q, 1);
                } else {
                    // length, totalDigits, fractionDigits, maxInclusive and minInclusive all end
                    // up here as a generic format problem.
                    pend.tipo = "formato";
                }

            } else if (cod.equals("cvc-type.3.1.3")) {

                // o elemento vem logo depois do valor; se o valor for o do problema pendente,
                // os dois erros contam como um problema so
                String valor = pega(q, 0);
                // The second quoted argument is the element name, reduced to its local part.
                String tag = semNamespace(pega(q, 1));

                // Values are compared exactly. On a match, the facet error keeps its type, gains
                // the tag and is stored. Otherwise the pending record is flushed without a tag,
                // and this message becomes its own "invalido" problem.
                if (pend != null && pend.valor.equals(valor)) {
                    pend.tag = tag;
                    adicionar(mapa, pend);
                    pend = null;
                } else {
                    adicionar(mapa, pend);
                    pend = null;
                    Problema p = new Problema();
                    p.tipo = "invalido";
                    p.valor = valor;
                    p.tag = tag;
                    p.bruto = e;
                    adicionar(mapa, p);
                }

            } else if (cod.equals("cvc-complex-type.2.4.a") || cod.equals("cvc-complex-type.2.4.b")) {

                adicionar(mapa, pend);
                pend = null;
                Problema p = new Problema();
                // ".a" becomes "falta" and ".b" becomes "incompleto"; tag is the element where the
                // message was raised, and detalhe is the quoted list of expected elements that
                // nomes later splits.
                p.tipo = cod.endsWith(".a") ? "falta" : "incompleto";
                p.tag = semNamespace(pega(q, 0));
                p.detalhe = pega(q, 1);
                p.bruto = e;
                adicionar(mapa, p);

            } else if (cod.equals("cvc-complex-type.2.4.d") || cod.equals("cvc-complex-type.2.4.c")) {

                adicionar(mapa, pend);
                pend = null;
                Problema p = new Problema();
                // Both ".c" and ".d" are reported as an element that does not belong where it is;
                // no value is kept, so descrever uses the first element with this tag.
                p.tipo = "inesperado";
                p.tag = semNamespace(pega(q, 0));
                p.bruto = e;
                adicionar(mapa, p);

            } else {

                adicionar(mapa, pend);
                pend = null;
                Problema p = new Problema();
                p.tipo = "outro";
                p.bruto = e;
                // The whole message goes into detalhe, so distinct unrecognised messages get
                // distinct keys and each is printed.
                p.detalhe = e;
                adicionar(mapa, p);
            }
        }

        // Flushes a facet error left pending at the end of the list; adicionar ignores null.
        adicionar(mapa, pend);
        return new ArrayList<Problema>(mapa.values());
    }

    private static void adicionar(Map<String, Problema> mapa, Problema p) {
        if (p == null)
            return;
        // The first problem with a given key wins, and later duplicates are dropped.
        if (!mapa.containsKey(p.chave()))
            mapa.put(p.chave(), p);
    }

    /**
     * Returns an empty list when the message has no quotes; pega then yields "" for every index.
     */
    private static List<String> aspas(String s) {
        List<String> l = new ArrayList<String>();
        Matcher m = PAT_ASPAS.matcher(s);
        while (m.find())
            l.add(m.group(1));
        return l;
    }

    private static String pega(List<String> l, int i) {
        // An index past the end yields "" instead of throwing, so messages with fewer arguments
        // than expected still parse.
        return i < l.size() ? l.get(i) : "";
    }

    /**
     * Reduces a qualified name to its local part. For example, "{\"ns\":CPF}" loses its quotes to
     * become {ns:CPF}, then its trailing brace, and the text after the last ':' gives CPF; a plain
     * name comes back trimmed.
     */
    private static String semNamespace(String s) {
        if (s == null)
            return "";
        String r = s.trim().replace("\"", "");
        if (r.endsWith("}"))
            r = r.substring(0, r.length() - 1);
        // Uses whichever separator comes last, '}' or ':'; if there is neither, the whole string
        // is kept.
        int i = Math.max(r.lastIndexOf('}'), r.lastIndexOf(':'));
        if (i >= 0)
            r = r.substring(i + 1);
        return r.trim();
    }

    /** converte a lista de elementos faltantes em nomes sem namespace, sem repeticao */
    private static List<String> nomes(String lista) {
        List<String> l = new ArrayList<String>();
        // Braces are removed before splitting on commas, so each part is one "ns":name entry; a
        // null list gives an empty result.
        String s = lista == null ? "" : lista.replace("{", "").replace("}", "");
        for (String parte : s.split(",")) {
            String n = semNamespace(parte);
            // Empty names are skipped and repeats are kept once, in first-seen order.
            if (n.length() > 0 && !l.contains(n))
                l.add(n);
        }
        return l;
    }

    /**
     * Falls back to the raw tag when neither table knows it; descrever compares this result with
     * the tag to decide whether to print the tag in parentheses.
     */
    private static String nomeCampo(String tag) {
        String[] c = CAMPOS.get(tag);
        if (c != null)
            return c[0];
        String[] g = GRUPOS.get(tag);
        if (g != null)
            return g[0];
        return tag;
    }

    /**
     * Returns null when the path is null or missing, or when parsing fails for any reason, so the
     * report is still produced without locations.
     */
    private static Document lerXml(String arquivo) {
        try {
            if (arquivo == null || !new File(arquivo).exists())
                return null;
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getNodeName and getElementsByTagName work on the names
            // as written in the file, which is what the plain tags from semNamespace are compared
            // against.
            f.setNamespaceAware(false);
            f.setValidating(false);
            // sem DOCTYPE nem entidades externas
            try {
                // This Apache parser feature rejects any DOCTYPE; if the factory does not support
                // it, entity references are at least not expanded.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignorada) {
                f.setExpandEntityReferences(false);
            }
            return f.newDocumentBuilder().parse(new File(arquivo));
        } catch (Exception e) {
            // Any exception, including I/O and parse errors, is swallowed here and only disables
            // locating.
            return null;
        }
    }

    /** localiza o elemento de um problema no XML; conteudo informado = casamento exato */
    private static Element achar(Document doc, String tag, String valor) {

        // Problems with no tag, such as "outro", never locate an element.
        if (doc == null || tag.length() == 0)
            return null;

        // Matches elements at any depth, in document order.
        NodeList nl = doc.getElementsByTagName(tag);
        Element primeiro = null;

        for (int i = 0; i < nl.getLength(); i++) {

            Element e = (Element) nl.item(i);

            if (primeiro == null)
                primeiro = e;

            // Both sides are trimmed before comparing. When a value is given, only an exact text
            // match is returned, and with no match the result is null rather than the first
            // element.
            if (valor != null && e.getTextContent() != null
                    && e.getTextContent().trim().equals(valor.trim()))
                return e;
        }

        // A null value means "any occurrence", so the first element with the tag in document order
        // is returned.
        return valor == null ? primeiro : null;
    }

    /** retorna { onde o problema ocorre, o que fazer } subindo a arvore do elemento */
    private static String[] local(Element e) {

        // Two empty strings tell descrever to omit both the "Onde" line and the "Corrija" suffix.
        if (e == null)
            return new String[] {"", ""};

        String item = "", grupoNome = "", onde = "";
        boolean primeiroGrupo = true;

        // Walks from the element itself up to the root element; the Document node is not an
        // element node, so the loop stops there.
        for (Node n = e; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {

            String nome = n.getNodeName();

            // A det ancestor gives the item label from its nItem attribute and the first xProd
            // inside it, for example "Item 3 (PARAFUSO)"; without an xProd only "Item 3" is used.
            if (nome.equals("det")) {
                String nItem = ((Element) n).getAttribute("nItem");
                String desc = "";
                NodeList xp = ((Element) n).getElementsByTagName("xProd");
                if (xp.getLength() > 0)
                    desc = xp.item(0).getTextContent().trim();
                item = "Item " + nItem + (desc.length() > 0 ? " (" + desc + ")" : "");
            }

            String[] g = GRUPOS.get(nome);
            // Only the nearest group counts. For example, CEP under enderDest inside dest reports
            // "Endereço do cliente", not "Cliente (destinatário)".
            if (g != null && primeiroGrupo) {
                grupoNome = g[0];
                onde = g[1];
                primeiroGrupo = false;
            }
        }

        // With an item, the group is appended unless it is "Dados do produto", which would repeat
        // the item, giving e.g. "Item 2 (CANETA) - Impostos do item"; without an item only the
        // group name is used.
        String descricao = item.length() > 0 ? item
                + (grupoNome.length() > 0 && !grupoNome.equals("Dados do produto") ? " - " + grupoNome : "")
                : grupoNome;

        return new String[] {descricao, onde};
    }

    private static String descrever(int n, Problema p, Document doc) {

        StringBuilder sb = new StringBuilder();
        String tag = p.tag;

        // erros de estrutura ou de "campo nao esperado" nao trazem valor a casar:
        // usa o primeiro elemento com o nome da tag
        Element el;
        // For falta/incompleto the tag is the parent whose content is wrong, so the location
        // points at that parent element.
        if (p.tipo.equals("falta") || p.tipo.equals("incompleto") || p.tipo.equals("inesperado")
                || p.tag.length() == 0) {
            el = achar(doc, tag, null);
        } else {
            // Tries the element holding the rejected value first. If no text matches exactly, it
            // falls back to the first element with the tag, which may belong to a different item.
            el = achar(doc, tag, p.valor);
            if (el == null)
                el = achar(doc, tag, null);
        }
        String[] loc = local(el);
        // Only field tags have a correction hint; group tags give null here and get the generic
        // text.
        String[] campo = CAMPOS.get(tag);

        if (p.tipo.equals("falta") || p.tipo.equals("incompleto")) {

            List<String> faltam = nomes(p.detalhe);
            StringBuilder fl = new StringBuilder();

            // Lists at most four names joined by " ou ", then " ..." if there are more; six
            // expected elements print four names and " ...".
            for (int i = 0; i < faltam.size() && i < 4; i++)
                fl.append(i > 0 ? " ou " : "").append(nomeCampo(faltam.get(i)));
            if (faltam.size() > 4)
                fl.append(" ...");

            String onde = loc[0];
            // For incompleto the tag is itself a group, so the group's own name and "where to fix"
            // phrase replace the climbed location when GRUPOS knows it; loc is a fresh array from
            // local, so changing it in place is local to this call.
            if (p.tipo.equals("incompleto")) {
                String[] g = GRUPOS.get(tag);
                onde = g != null ? g[0] : onde;
                loc[1] = g != null ? g[1] : loc[1];
            }

            // Both falta and incompleto are reported as missing content.
            sb.append(n).append(") Falta preencher: ").append(fl).append("\r\n");
            if (onde.length() > 0)
                sb.append("   Onde: ").append(onde).append("\r\n");
            sb.append("   Como corrigir: preencha a informação que falta")
                    .append(loc[1].length() > 0 ? " " + loc[1] : "").append(" e emita novamente.\r\n\r\n");

        } else if (p.tipo.equals("inesperado")) {

            sb.append(n).append(") Campo fora do lugar: ").append(nomeCampo(tag)).append("\r\n");
            sb.append("   Como corrigir: chame o suporte e informe esta mensagem.\r\n\r\n");

        } else if (p.tipo.equals("outro")) {

            sb.append(n).append(") Problema não identificado\r\n");
            sb.append("   ").append(p.detalhe).append("\r\n");
            sb.append("   Como corrigir: chame o suporte e informe esta mensagem.\r\n\r\n");

        } else {

            // The raw tag is shown in parentheses only when nomeCampo found a friendly name, so
            // unknown tags are not printed twice.
            sb.append(n).append(") Campo: ").append(nomeCampo(tag))
                    .append(tag.length() > 0 && !tag.equals(nomeCampo(tag)) ? " (" + tag + ")" : "").append("\r\n");

            if (loc[0].length() > 0)
                sb.append("   Onde: ").append(loc[0]).append("\r\n");

            String v = p.valor == null ? "" : p.valor;
            String problema;

            if (p.tipo.equals("maximo")) {
                // Splits "65/60" into the current length and the limit; missing parts print as
                // empty.
                String[] d = p.detalhe.split("/");
                problema = "o texto tem " + (d.length > 0 ? d[0] : "") + " caracteres e o máximo permitido é "
                        + (d.length > 1 ? d[1] : "") + ". Valor: \"" + v + "\"";
            } else if (p.tipo.equals("minimo") || v.trim().length() == 0) {
                // This test comes before enumeracao and tipo, so a blank value of any of those
                // types is reported as empty rather than as a rejected value.
                problema = "o campo está vazio ou curto demais.";
            } else if (p.tipo.equals("enumeracao")) {
                problema = "o valor \"" + v + "\" não é aceito para este campo.";
            } else if (p.tipo.equals("tipo")) {
                problema = "o valor \"" + v + "\" não é um número/data válido.";
            } else {
                // Covers "formato" and "invalido" problems that have a non-blank value.
                problema = "o valor \"" + v + "\" está fora do formato aceito (caracteres inválidos, tamanho errado ou espaços sobrando).";
            }

            sb.append("   O que está errado: ").append(problema).append("\r\n");

            // Uses the field's hint when it has one, otherwise a generic sentence; the group's
            // "where to fix" phrase is appended when a location was found.
            String como = campo != null && campo[1].length() > 0 ? campo[1] : "Confira o conteúdo do campo.";
            sb.append("   Como corrigir: ").append(como)
                    .append(loc[1].length() > 0 ? " Corrija " + loc[1] + "." : "").append("\r\n\r\n");
        }

        return sb.toString();
    }
}
