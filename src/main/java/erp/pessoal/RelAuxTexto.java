package erp.pessoal;

import java.util.ArrayList;
import java.util.List;

/**
 * Impressao posicional generica de listagens tabulares do Pessoal.
 *
 * Recebe uma {@link RelAux.Tabela} (com sua {@link RelAux.Especificacao}) e
 * imprime a grade na {@link FolhaTexto.Saida}, em modo comprimido quando a
 * largura passa de 80 colunas, com quebra automatica de pagina e repeticao
 * do cabecalho (e do grupo corrente) em cada pagina.
 */
public class RelAuxTexto {

    private FolhaTexto.Saida s;
    private boolean comprimido;
    private int lin;
    private int limite;
    private String[] cab;
    private String grupoAtual;
    private boolean primeiraPagina = true;

    /**
     * Each line first re-sends the pitch code (condensed or normal) for its row, then the text at
     * the same position, so every line carries its own mode.
     */
    private void linha(String t) {
        s.say(lin, 0, comprimido ? s.comprimido() : s.normal());
        s.say(lin, 0, t);
        lin++;
    }

    private void novaPagina() {
        // The first call only resets the counter; a page break is emitted only from the second
        // page on, so the report never starts with a blank page.
        if (!primeiraPagina) s.novaPagina();
        primeiraPagina = false;
        lin = 0;
        for (String c : cab) linha(c);
        // After a page break the current group title is repeated under the header; grupoAtual is
        // cleared before a group change so the previous group's title is not repeated.
        if (grupoAtual != null && grupoAtual.length() > 0) linha(grupoAtual);
    }

    private void garante(int necessarias) {
        // For example, with limite 63, lin 62 and 3 lines needed, 62+3 > 63 and the block moves to
        // the next page.
        if (lin + necessarias > limite) novaPagina();
    }

    // -------- layout posicional de uma linha: "|" + celulas + "|" --------

    private static String celula(String v, int larg, char alin) {
        String t = PontoTexto.semAcento(v == null ? "" : v);
        if (alin == 'D') return FolhaTexto.dir(t, larg);
        if (alin == 'C') return FolhaTexto.centro(t, larg);
        return FolhaTexto.esq(t, larg);
    }

    private static String linhaCelulas(String[] c, int[] larg, char[] alin) {
        StringBuilder sb = new StringBuilder("|");
        for (int i = 0; i < larg.length; i++) {
            // Rows with fewer cells than columns are padded with empty cells, so every line keeps
            // the full width.
            sb.append(celula(i < c.length ? c[i] : "", larg[i], alin[i])).append('|');
        }
        return sb.toString();
    }

    /**
     * Total width is one border plus each column and its closing "|": widths 10 and 20 give
     * 1+11+21 = 33.
     */
    public static int largura(RelAux.Especificacao e) {
        int t = 1;
        for (int l : e.larg) t += l + 1;
        return t;
    }

    // -------- impressao --------

    /**
     * Imprime a tabela na {@link FolhaTexto.Saida}. Devolve a quantidade de
     * linhas de dados impressas (linhas de total nao entram na contagem).
     */
    public int imprime(FolhaTexto.Saida saida, RelAux.Tabela t,
                       String razaoEmpresa, String cnpj) {
        this.s = saida;
        RelAux.Especificacao e = t.esp;
        int larg = largura(e);
        // Above 80 columns the whole report uses condensed print.
        comprimido = larg > 80;
        // Three lines at the foot of each page are always kept free.
        limite = s.linhasPorPagina() - 3;

        String sepCampos = "+";
        for (int l : e.larg) sepCampos += FolhaTexto.rep('-', l) + "+";

        // cabecalho repetido em cada pagina
        int interno = larg - 2;
        List<String> c = new ArrayList<String>();
        c.add("+" + FolhaTexto.rep('-', interno) + "+");
        // The company name gets the inner width minus 25: 23 for the CNPJ and 2 for the spaces at
        // the edges.
        c.add("| " + FolhaTexto.esq(PontoTexto.semAcento(razaoEmpresa),
                interno - 25)
                + FolhaTexto.dir(cnpj != null && cnpj.length() != 0
                    ? "CNPJ " + cnpj : "", 23) + " |");
        c.add("| " + FolhaTexto.esq(PontoTexto.semAcento(e.titulo),
                interno - 2) + " |");
        if (t.subtitulo != null && t.subtitulo.length() > 0) {
            String sub = PontoTexto.semAcento(t.subtitulo);
            // A long subtitle is split into as many header lines as it needs; trim drops the
            // spaces at the start of each continuation.
            while (sub.length() > 0) {
                int corte = Math.min(sub.length(), interno - 2);
                c.add("| " + FolhaTexto.esq(sub.substring(0, corte),
                        interno - 2) + " |");
                sub = sub.substring(corte).trim();
            }
        }
        c.add(sepCampos);
        c.add(linhaCelulas(e.cab, e.larg, centros(e.larg.length)));
        c.add(sepCampos);
        cab = c.toArray(new String[c.size()]);

        novaPagina();
        int n = 0;
        String grupo = null;
        for (RelAux.Linha l : t.linhas) {
            // An empty group means no grouping; the title is printed only when the non-empty group
            // changes.
            if (l.grupo.length() > 0 && !l.grupo.equals(grupo)) {
                grupoAtual = null;
                // Cleared before garante, so a page break caused here does not repeat the old
                // group's title.
                garante(3); // titulo do grupo + primeiras linhas
                grupo = l.grupo;
                grupoAtual = "|" + FolhaTexto.esq("  " + PontoTexto
                    .semAcento(l.grupo).toUpperCase(), larg - 2) + "|";
                linha(grupoAtual);
            }
            // Total rows ("T") get a separator above them and do not count in n.
            if ("T".equals(l.tipo)) {
                garante(3); // separador + linha de totais
                linha(sepCampos);
            } else {
                garante(1);
                n++;
            }
            linha(linhaCelulas(l.c, e.larg, e.alin));
        }
        // Closes the grid even when there are no rows.
        linha(sepCampos);
        return n;
    }

    private static char[] centros(int n) {
        char[] a = new char[n];
        for (int i = 0; i < n; i++) a[i] = 'C';
        return a;
    }
}
