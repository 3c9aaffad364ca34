/*
 * Prints a RelacaoBancaria.Resultado as 80-column text through a FolhaTexto.Saida. imprime builds
 * the page header once into cab, then walks the rows. When the group changes it closes the
 * previous block with a subtotal and opens a new one with a blank line, the group description and
 * a column heading; the report ends with bank, cash and overall totals. lin, limite, cab and
 * grupoAtual are shared by all methods: garante compares lin with limite and calls novaPagina,
 * which reprints the header and the open group's title. Blocks are contiguous only because carrega
 * sorts the rows by group.
 */
package erp.pessoal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Impressao da relacao bancaria em 80 colunas: cabecalho repetido por pagina,
 * um bloco por banco (e o do caixa) com subtotal, e totais gerais ao fim.
 */
public class RelacaoBancariaTexto {

    private FolhaTexto.Saida s;
    /**
     * Next row to write on the current page; novaPagina resets it to 0.
     */
    private int lin;
    /**
     * Last usable row count for the page: the page length minus three rows of bottom margin.
     */
    private int limite;
    private String[] cab;
    /**
     * Title of the open group, repeated with the column heading after a page break; null means no
     * group is repeated.
     */
    private String grupoAtual;
    private boolean primeiraPagina = true;

    /**
     * Sets normal pitch at the row before writing the text at the same row, then moves to the next
     * row.
     */
    private void linha(String t) {
        s.say(lin, 0, s.normal());
        s.say(lin, 0, t);
        lin++;
    }

    /**
     * The first call only prints the header, because nothing has been printed yet and no page
     * needs to be ejected.
     */
    private void novaPagina() {
        if (!primeiraPagina) s.novaPagina();
        primeiraPagina = false;
        lin = 0;
        for (String c : cab) linha(c);
        if (grupoAtual != null) { linha(""); linha(PontoTexto.semAcento(grupoAtual)); linha(colunas()); }
    }

    private static String colunas() {
        return FolhaTexto.esq("Matr.", 5) + " " + FolhaTexto.esq("Nome", 30)
            + " " + FolhaTexto.esq("Agenc.", 7) + " " + FolhaTexto.esq("Conta", 12)
            + " " + FolhaTexto.esq("Tp", 2) + " " + FolhaTexto.dir("Liquido", 14);
    }

    /** Garante espaco para 'necessarias' linhas; nova pagina se nao ha. */
    private void garante(int necessarias) {
        // For example, with limite 63 and lin 60, garante(6) gives 66 > 63, so a new page starts
        // before the block.
        if (lin + necessarias > limite) novaPagina();
    }

    public int imprime(FolhaTexto.Saida saida, RelacaoBancaria.Resultado r,
                       String razaoEmpresa, String cnpj, String competencia,
                       String tipoDesc, String situacao) {
        this.s = saida;
        limite = s.linhasPorPagina() - 3;

        List<String> c = new ArrayList<String>();
        c.add("+" + FolhaTexto.rep('-', 78) + "+");
        // The widths add up to 80: 2 for "| ", 53 for the company name, 23 for the CNPJ and 2 for
        // " |".
        c.add("| " + FolhaTexto.esq(razaoEmpresa, 53)
            + FolhaTexto.dir(cnpj != null && cnpj.length() != 0 ? "CNPJ " + cnpj : "", 23) + " |");
        c.add("| " + FolhaTexto.esq("RELACAO BANCARIA", 30)
            + FolhaTexto.dir("Compet. " + competencia + "  Folha " + tipoDesc, 46) + " |");
        if (situacao != null && situacao.length() > 0) {
            c.add("| " + FolhaTexto.esq("*** " + situacao + " ***", 76) + " |");
        }
        c.add("+" + FolhaTexto.rep('-', 78) + "+");
        cab = c.toArray(new String[c.size()]);
        novaPagina();

        String grupo = null;
        BigDecimal subtotal = BigDecimal.ZERO;
        int qtd = 0;
        for (RelacaoBancaria.Linha l : r.linhas) {
            // fechou o grupo (banco ou caixa)? subtotal + novo bloco
            if (grupo != null && !grupo.equals(l.grupo)) {
                subtotal(subtotal, qtd);
                subtotal = BigDecimal.ZERO;
                qtd = 0;
            }
            if (!l.grupo.equals(grupo)) {
                grupoAtual = null; // nova pagina aqui nao repete o grupo anterior
                garante(6);        // titulo do grupo junto das primeiras linhas
                grupo = l.grupo;
                grupoAtual = l.grupoDesc;
                linha(""); linha(PontoTexto.semAcento(l.grupoDesc)); linha(colunas());
            }
            garante(1);
            linha(FolhaTexto.esq(String.valueOf(l.mat), 5) + " "
                + FolhaTexto.esq(PontoTexto.semAcento(l.nome), 30) + " "
                + FolhaTexto.esq(l.agencia, 7) + " " + FolhaTexto.esq(l.conta, 12)
                + " " + FolhaTexto.esq(l.tipoConta, 2) + " "
                + FolhaTexto.dir(FolhaTexto.dinheiro(l.liquido), 14));
            subtotal = subtotal.add(l.liquido);
            qtd++;
        }
        // With no rows nothing was opened, so no subtotal is printed. The totals still print, with
        // zeros.
        if (grupo != null) subtotal(subtotal, qtd);

        // totais gerais juntos na mesma pagina
        garante(8);
        linha(""); linha(FolhaTexto.rep('=', 78));
        linha(FolhaTexto.esq("Com conta bancaria: " + r.qtdBanco + " colaborador(es)", 50)
            + FolhaTexto.dir(FolhaTexto.dinheiro(r.totalBanco), 14));
        linha(FolhaTexto.esq("Em caixa (sem conta): " + r.qtdCaixa + " colaborador(es)", 50)
            + FolhaTexto.dir(FolhaTexto.dinheiro(r.totalCaixa), 14));
        linha(FolhaTexto.esq("TOTAL GERAL: " + (r.qtdBanco + r.qtdCaixa) + " colaborador(es)", 50)
            + FolhaTexto.dir(FolhaTexto.dinheiro(r.total), 14));
        linha(FolhaTexto.rep('=', 78));
        // Counts employee rows only, not headers, subtotals or totals.
        return r.linhas.size();
    }

    private void subtotal(BigDecimal valor, int qtd) {
        // Keeps the dash line and the subtotal line on the same page.
        garante(2);
        linha(FolhaTexto.rep('-', 78));
        linha(FolhaTexto.esq("Subtotal: " + qtd + " colaborador(es)", 63)
            + FolhaTexto.dir(FolhaTexto.dinheiro(valor), 14));
    }
}
