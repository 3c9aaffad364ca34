/*
 * Identifies a supplier from an imported record's name, CPF and CNPJ by matching against an
 * in-memory list of registrations. The list is either read from CPFORNECED for the current company
 * and branch or passed in. Each registration's names are normalized once when the object is built,
 * and localiza then tries these steps in order: document, exact and unambiguous name, exact but
 * ambiguous name, and similar name. It returns an Achado holding either the code found and how it
 * was found, or a reason and suggestions. When several registrations compete, an active one breaks
 * the tie.
 */
package erp.producao;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elsatia.componentes.ListaCampos;

public class LocalizaFornecedor {

    /**
     * Wildcard accepted on either side of a comparison. norm also turns the Unicode replacement
     * character into it, so a letter lost to a bad encoding matches any single letter.
     */
    private static final char CORINGA = '?';

    // palavras de ligação ignoradas na comparação de nomes
    private static final Set<String> LIGACAO =
        new HashSet<String>(Arrays.asList("DE", "DA", "DO", "DAS", "DOS", "E", "EM"));

    /**
     * One supplier registration. Text is trimmed and documents keep only digits, so they can be
     * compared directly with the digits taken from the file.
     */
    public static class Cad {

        public int codFor;
        public String raz = "";
        public String nome = "";
        public boolean ativo = true;
        public String cnpj = "";
        public String cpf = "";

        /**
         * Filled by prepara and read by every name comparison. igual calls length() on them, so
         * they must be set before localiza runs; both constructors do this.
         */
        String normRaz;
        String normNome;

        public Cad() {
        }

        public Cad(int pCodFor, String pRaz, String pNome, boolean pAtivo, String pCnpj, String pCpf) {

            this.codFor = pCodFor;
            this.raz = pRaz == null ? "" : pRaz.trim();
            this.nome = pNome == null ? "" : pNome.trim();
            this.ativo = pAtivo;
            this.cnpj = soDigitos( pCnpj );
            this.cpf = soDigitos( pCpf );
        }

        void prepara() {
            normRaz = norm( raz );
            normNome = norm( nome );
        }
        public String getDescricao() {
            return codFor + " - " + raz;
        }
    }

    /**
     * Result of localiza. codFor stays 0 and como stays empty when nothing was identified, and
     * motivo explains why.
     */
    public static class Achado {

        public int codFor;
        public String descricao = "";
        public String como = "";		// documento | nome | nome parecido
        public String motivo = "";		// preenchido quando não identificou
        public List<String> sugestoes = new ArrayList<String>();
    }

    private List<Cad> cadastro = new ArrayList<Cad>();

    private boolean aceitaParecido = false;

    /**
     * Loads every supplier of company Aplicativo.iCodEmp for the master branch of CPFORNECED,
     * ordered by code. The ordering means list-order fallbacks later pick the lowest code.
     */
    public LocalizaFornecedor(Connection con, boolean pAceitaParecido) throws Exception {

        this.aceitaParecido = pAceitaParecido;

        PreparedStatement ps = con.prepareStatement(
            "SELECT CODFOR, RAZFOR, NOMEFOR, ATIVOFOR, CNPJFOR, CPFFOR "
                + "FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? ORDER BY CODFOR" );
        ps.setInt( 1, Aplicativo.iCodEmp );
        ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
        ResultSet rs = ps.executeQuery();
        while ( rs.next() ) {
            // Only the value "N" marks a registration as inactive; null or any other value counts
            // as active.
            cadastro.add( new Cad(
                rs.getInt( "CODFOR" ),
                rs.getString( "RAZFOR" ),
                rs.getString( "NOMEFOR" ),
                !"N".equals( rs.getString( "ATIVOFOR" ) ),
                rs.getString( "CNPJFOR" ),
                rs.getString( "CPFFOR" ) ) );
        }
        rs.close();
        ps.close();
        // Ends the read transaction opened by the SELECT when the connection does not auto-commit.
        if ( !con.getAutoCommit() ) {
            con.commit();
        }

        for ( Cad c : cadastro ) {
            c.prepara();
        }
    }

    /** Construtor direto a partir de uma lista. */
    public LocalizaFornecedor(List<Cad> pCadastro, boolean pAceitaParecido) {

        // The given list is used as is and its entries are prepared in place.
        this.cadastro = pCadastro;
        this.aceitaParecido = pAceitaParecido;
        for ( Cad c : cadastro ) {
            c.prepara();
        }
    }

    public int getQtdCadastro() {
        return cadastro.size();
    }

    /**
     * Each step returns as soon as it settles the result, so a document match always wins over any
     * name match.
     */
    public Achado localiza(String pRazaoArquivo, String pCpfArquivo, String pCnpjArquivo) {

        Achado achado = new Achado();

        String sRazao = pRazaoArquivo == null ? "" : pRazaoArquivo;

        List<String> docs = new ArrayList<String>();

        // Punctuation is discarded, so "12.345.678/0001-90" becomes 14 digits. CNPJ is tried
        // before CPF.
        String sCnpj = soDigitos( pCnpjArquivo );
        String sCpf = soDigitos( pCpfArquivo );

        if ( sCnpj.length() > 0 ) {
            docs.add( sCnpj );
        }
        if ( sCpf.length() > 0 ) {
            docs.add( sCpf );
        }

        // chave PIX após a razão: se os dígitos dela têm tamanho de CPF/CNPJ, entram como documento
        int iPix = sRazao.toUpperCase().indexOf( "PIX" );
        // Example: "JOAO SILVA PIX 123.456.789-09" gives 11 digits, which are added as a document,
        // and the name becomes "JOAO SILVA ". Digits of any other length are ignored, but the text
        // from "PIX" onward is still cut from the name.
        if ( iPix >= 0 ) {
            String sDocPix = soDigitos( sRazao.substring( iPix ) );
            if ( ( sDocPix.length() == 11 || sDocPix.length() == 14 ) && !docs.contains( sDocPix ) ) {
                docs.add( sDocPix );
            }
            // o trecho da chave PIX não faz parte do nome
            sRazao = sRazao.substring( 0, iPix );
        }

        // 1) documento é a chave principal e prevalece sobre o nome
        for ( String sDoc : docs ) {
            // Documents are tried in the order CNPJ, CPF, PIX, and the first one that finds a
            // registration decides the result.
            Cad c = porDocumento( sDoc );
            if ( c != null ) {
                achado.codFor = c.codFor;
                achado.descricao = c.getDescricao();
                achado.como = "documento";
                return achado;
            }
        }

        // 2) se o documento não localizou, tenta o nome (com variantes entre parênteses)
        List<String> nomes = separaNomes( sRazao );
        if ( nomes.isEmpty() ) {
            achado.motivo = docs.isEmpty()
                ? "Pulado (Sem documento e sem nome no JSON)."
                : "Não localizado no banco (documento " + docs.get( 0 ) + ").";
            return achado;
        }

        // 3) nome exato e inequívoco
        List<Cad> exatos = new ArrayList<Cad>();
        for ( Cad c : cadastro ) {
            for ( String n : nomes ) {
                // Names shorter than 3 characters never match exactly. igual needs equal lengths
                // and treats '?' as a wildcard. A registration matching both name variants is
                // added only once.
                if ( n.length() >= 3 && ( igual( n, c.normRaz ) || igual( n, c.normNome ) ) ) {
                    if ( !exatos.contains( c ) ) {
                        exatos.add( c );
                    }
                }
            }
        }
        // Accepts a single exact match, or several matches of which exactly one is active.
        Cad unico = escolheUnico( exatos );
        if ( unico != null ) {
            achado.codFor = unico.codFor;
            achado.descricao = unico.getDescricao();
            achado.como = "nome";
            return achado;
        }

        String sOnde = docs.isEmpty()
            ? "sem documento no JSON"
            : "documento " + docs.get( 0 ) + " não cadastrado";

        // 4) nome exato, mas ambíguo: vários cadastros com o mesmo nome
        if ( exatos.size() > 1 ) {
            achado.motivo = "Nome encontrado em mais de um cadastro ("
                + sOnde + "); informe o CPF/CNPJ no cadastro ou no arquivo.";
            for ( Cad c : exatos ) {
                achado.sugestoes.add( c.getDescricao() + ( c.ativo ? "" : " (INATIVO)" ) );
            }
            return achado;
        }

        // 5) nome parecido: as palavras úteis do menor nome aparecem todas no maior
        List<Cad> parecidos = new ArrayList<Cad>();
        for ( Cad c : cadastro ) {
            for ( String n : nomes ) {
                // A registration counts as similar when the useful words of the shorter name all
                // appear in the longer one, checked against both its razão and its nome.
                if ( ( parecido( n, c.normRaz ) || parecido( n, c.normNome ) ) && !parecidos.contains( c ) ) {
                    parecidos.add( c );
                }
            }
        }

        // A similar name is used only when the caller allowed it, and only under the same
        // uniqueness rule as exact names.
        if ( aceitaParecido ) {
            Cad p = escolheUnico( parecidos );
            if ( p != null ) {
                achado.codFor = p.codFor;
                achado.descricao = p.getDescricao();
                achado.como = "nome parecido";
                return achado;
            }
        }

        // sugere até 3: os parecidos de fato; se não houver, os que têm mais palavras em comum
        for ( Cad c : parecidos ) {
            if ( achado.sugestoes.size() < 3 ) {
                achado.sugestoes.add( c.getDescricao() + ( c.ativo ? "" : " (INATIVO)" ) );
            }
        }
        // Falls back to registrations sharing at least 2 useful words, best first.
        if ( achado.sugestoes.isEmpty() ) {
            for ( Cad c : maisPalavrasEmComum( nomes ) ) {
                achado.sugestoes.add( c.getDescricao() + ( c.ativo ? "" : " (INATIVO)" ) );
            }
        }

        // With several similar names the reason is ambiguity. With exactly one, the reason says it
        // could be accepted. With none, or one already refused by escolheUnico because it was
        // inactive, it is simply not found.
        if ( parecidos.size() > 1 ) {
            achado.motivo = "Nome parecido com mais de um cadastro (" + sOnde + ").";
        }
        else if ( parecidos.size() == 1 && !aceitaParecido ) {
            achado.motivo = "Não localizado pelo nome exato (" + sOnde
                + "); há um cadastro parecido (marque \"Aceitar nome parecido\" para usá-lo).";
        }
        else {
            achado.motivo = "Não localizado no banco (" + sOnde + ").";
        }

        return achado;
    }

    /**
     * Matches the document against either the CNPJ or the CPF field. Returns the first active
     * match in list order, otherwise the first match even if inactive, and null when nothing
     * matches.
     */
    private Cad porDocumento(String pDoc) {

        List<Cad> achados = new ArrayList<Cad>();
        for ( Cad c : cadastro ) {
            if ( pDoc.equals( c.cnpj ) || pDoc.equals( c.cpf ) ) {
                achados.add( c );
            }
        }
        // entre vários cadastros com o mesmo documento, prevalece o ativo
        for ( Cad c : achados ) {
            if ( c.ativo ) {
                return c;
            }
        }
        return achados.isEmpty() ? null : achados.get( 0 );
    }

    /**
     * A single element is returned even when inactive. An empty list or one with zero or several
     * active entries gives null.
     */
    private Cad escolheUnico(List<Cad> pLista) {

        if ( pLista.size() == 1 ) {
            return pLista.get( 0 );
        }
        Cad ativo = null;
        int iAtivos = 0;
        for ( Cad c : pLista ) {
            if ( c.ativo ) {
                ativo = c;
                iAtivos++;
            }
        }
        return iAtivos == 1 ? ativo : null;
    }

    /** Separa o nome fora e o nome dentro dos parênteses. Devolve os nomes limpos. */
    private List<String> separaNomes(String pRazao) {

        List<String> nomes = new ArrayList<String>();
        // Only the first parenthesis is considered. Example: "ACME LTDA (MERCADO CENTRAL) ME"
        // gives "ACME LTDA" and "MERCADO CENTRAL", and the text after ')' is dropped. Without a
        // ')' everything after '(' counts as the inner name.
        int iAbre = pRazao.indexOf( '(' );
        String sFora = iAbre >= 0 ? pRazao.substring( 0, iAbre ) : pRazao;
        String sDentro = "";
        if ( iAbre >= 0 ) {
            int iFecha = pRazao.indexOf( ')', iAbre );
            sDentro = iFecha > iAbre
                ? pRazao.substring( iAbre + 1, iFecha )
                : pRazao.substring( iAbre + 1 );
        }
        String nFora = norm( sFora );
        String nDentro = norm( sDentro );
        if ( nFora.length() > 0 ) {
            nomes.add( nFora );
        }
        if ( nDentro.length() > 0 && !nomes.contains( nDentro ) ) {
            nomes.add( nDentro );
        }
        return nomes;
    }

    /** Os cadastros com mais palavras em comum com o nome lido, no máximo 3. */
    private List<Cad> maisPalavrasEmComum(List<String> pNomes) {

        // Insertion keeps pontos in descending order. Because the scan skips past equal scores,
        // ties keep registration order. The result may be a subList view of melhores.
        List<Cad> melhores = new ArrayList<Cad>();
        List<Integer> pontos = new ArrayList<Integer>();
        for ( Cad c : cadastro ) {
            int iMax = 0;
            for ( String n : pNomes ) {
                iMax = Math.max( iMax, Math.max( emComum( n, c.normRaz ), emComum( n, c.normNome ) ) );
            }
            if ( iMax >= 2 ) {
                int i = 0;
                while ( i < pontos.size() && pontos.get( i ) >= iMax ) {
                    i++;
                }
                melhores.add( i, c );
                pontos.add( i, iMax );
            }
        }
        return melhores.size() > 3 ? melhores.subList( 0, 3 ) : melhores;
    }

    // ------------------------------------------------------------------
    // normalização: caixa alta, sem acento, '?' passa como coringa
    // ------------------------------------------------------------------

    static String norm(String pTexto) {

        if ( pTexto == null ) {
            return "";
        }
        // NFD splits an accented letter into its base letter plus a combining mark, which the loop
        // drops, so "São" becomes "SAO".
        String sN = java.text.Normalizer.normalize( pTexto.replace( '\uFFFD', CORINGA ),
            java.text.Normalizer.Form.NFD );
        StringBuilder sb = new StringBuilder();
        boolean bEspaco = true;
        for ( int i = 0; i < sN.length(); i++ ) {
            char ch = sN.charAt( i );
            if ( Character.getType( ch ) == Character.NON_SPACING_MARK ) {
                continue;
            }
            char up = Character.toUpperCase( ch );
            // Letters, digits and '?' are kept. Any run of other characters becomes a single
            // space, bEspaco starting true avoids a leading space, and trim removes a trailing
            // one. Example: "Cia. & Filhos" becomes "CIA FILHOS".
            if ( ( up >= 'A' && up <= 'Z' ) || ( up >= '0' && up <= '9' ) || up == CORINGA ) {
                sb.append( up );
                bEspaco = false;
            }
            else if ( !bEspaco ) {
                sb.append( ' ' );
                bEspaco = true;
            }
        }
        return sb.toString().trim();
    }

    /** Compara dois tokens, tratando o '?' em qualquer dos lados como coringa. */
    static boolean igual(String a, String b) {

        // '?' stands for exactly one character, so "JO?O" equals "JOAO" but not "JOO".
        if ( a.length() != b.length() ) {
            return false;
        }
        for ( int i = 0; i < a.length(); i++ ) {
            char x = a.charAt( i );
            char y = b.charAt( i );
            if ( x != y && x != CORINGA && y != CORINGA ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Input is already normalized, so words are separated by single spaces. Single-character words
     * and the connectives in LIGACAO are dropped, and an empty input yields an empty list.
     */
    private static List<String> palavrasUteis(String pNorm) {

        List<String> l = new ArrayList<String>();
        for ( String p : pNorm.split( " " ) ) {
            if ( p.length() < 2 ) {
                continue;
            }
            if ( LIGACAO.contains( p ) ) {
                continue;
            }
            l.add( p );
        }
        return l;
    }

    /** Toda palavra do menor nome aparece no maior. */
    private static boolean contem(List<String> pPequeno, List<String> pGrande) {

        // Each small word needs a wildcard-aware match in the big list. Repeated small words may
        // match the same big word.
        for ( String p : pPequeno ) {
            boolean bAchou = false;
            for ( String g : pGrande ) {
                if ( igual( p, g ) ) {
                    bAchou = true;
                    break;
                }
            }
            if ( !bAchou ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the useful words of pA that have a match in pB. A word repeated in pA is counted each
     * time it appears.
     */
    private static int emComum(String pA, String pB) {

        List<String> pb = palavrasUteis( pB );
        int iQtd = 0;
        for ( String p : palavrasUteis( pA ) ) {
            for ( String g : pb ) {
                if ( igual( p, g ) ) {
                    iQtd++;
                    break;
                }
            }
        }
        return iQtd;
    }

    /** Um nome contem o outro, com ao menos 2 palavras úteis de cada lado. */
    private static boolean parecido(String pNomeArq, String pNomeCad) {

        // Example: "COMERCIAL SANTOS" against "COMERCIAL DE ALIMENTOS SANTOS" gives [COMERCIAL,
        // SANTOS] and [COMERCIAL, ALIMENTOS, SANTOS]. Both lists have at least 2 words and the
        // shorter is contained in the longer, so the names are similar.
        List<String> pa = palavrasUteis( pNomeArq );
        List<String> pc = palavrasUteis( pNomeCad );
        if ( pa.size() < 2 || pc.size() < 2 ) {
            return false;
        }
        return pa.size() <= pc.size() ? contem( pa, pc ) : contem( pc, pa );
    }

    /**
     * Returns an empty string for null. Character.isDigit also accepts non-ASCII Unicode digits.
     */
    static String soDigitos(String pTexto) {

        StringBuilder sb = new StringBuilder();
        if ( pTexto != null ) {
            for ( int i = 0; i < pTexto.length(); i++ ) {
                if ( Character.isDigit( pTexto.charAt( i ) ) ) {
                    sb.append( pTexto.charAt( i ) );
                }
            }
        }
        return sb.toString();
    }
}
