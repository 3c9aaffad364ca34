package erp.pessoal;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Ficha Financeira anual em texto: cada colaborador comeca em uma nova pagina, com duas
 * sub-tabelas - meses jan..jun + "Total sem." no topo, jul..dez + "13." + "Total ano"
 * embaixo. Na tabela de cima, as linhas de verba ou base sem nenhum valor em jan..jun
 * ficam de fora; o "Total sem." totaliza so jan..jun. O "Total ano" embaixo totaliza
 * todas as colunas (jan..dez + 13o).
 */
public class FichaFinanceiraTexto {

    private static final int LARG_DESC = 28;
    private static final int LARG_COL = 12;

    private static String valor(BigDecimal v) {
        return v == null ? FolhaTexto.rep(' ', LARG_COL)
                         : FolhaTexto.dir(FolhaTexto.dinheiro(v), LARG_COL);
    }

    // soma as colunas [de..ate] de uma linha; null = a linha nao tem nenhum valor
    // naquele trecho (usado para omitir linhas sem valor no 1o semestre)
    private static BigDecimal soma(FichaFinanceira.Linha l, int de, int ate) {
        BigDecimal t = null;
        for (int c = de; c <= ate; c++)
            if (l.v[c] != null) t = (t == null ? l.v[c] : t.add(l.v[c]));
        return t;
    }

    private static String linha(FichaFinanceira.Linha l, int[] colunas, int totalDe, int totalAte) {
        String desc = (l.codigo.length() > 0 ? l.codigo + " " : "") + PontoTexto.semAcento(l.descricao);
        StringBuilder sb = new StringBuilder(FolhaTexto.esq(desc, LARG_DESC));
        if ("H".equals(l.tipo)) return sb.toString();          // linha de secao so tem descricao
        for (int c : colunas) sb.append(valor(l.v[c]));
        sb.append(valor(soma(l, totalDe, totalAte)));
        return sb.toString();
    }

    private static String cabecalho(int[] colunas, String ultimo) {
        StringBuilder sb = new StringBuilder(FolhaTexto.esq("Verba", LARG_DESC));
        for (int c : colunas) sb.append(FolhaTexto.dir(PontoTexto.semAcento(FichaFinanceira.NOMES_COL[c]), LARG_COL));
        sb.append(FolhaTexto.dir(ultimo, LARG_COL));
        return sb.toString();
    }

    /** Escreve a ficha financeira de cada colaborador, uma pagina (ou mais) por ficha. */
    public int imprime(FolhaTexto.Saida saida, List<FichaFinanceira.Ficha> fichas,
                       String razaoEmpresa, String cnpj, int ano) {
        SimpleDateFormat dma = new SimpleDateFormat("dd/MM/yyyy");
        int n = 0;
        int[] sem1 = {0,1,2,3,4,5};                            // jan..jun
        int[] sem2 = {6,7,8,9,10,11,12};                      // jul..dez + 13o

        for (FichaFinanceira.Ficha f : fichas) {
            // Every ficha after the first starts on a new page.
            if (n > 0) saida.novaPagina();
            n++;
            List<String> linhasTexto = new ArrayList<>();
            // The width is the description plus eight value columns, which is seven months and 13o
            // plus the total. The top table uses only seven columns.
            int largura = LARG_DESC + LARG_COL * 8;
            linhasTexto.add(FolhaTexto.rep('-', largura));
            linhasTexto.add(FolhaTexto.esq(razaoEmpresa, largura - 24) + FolhaTexto.dir(cnpj == null || cnpj.length() == 0 ? "" : "CNPJ " + cnpj, 24));
            linhasTexto.add(FolhaTexto.esq("FICHA FINANCEIRA - ANO " + ano, 40));
            linhasTexto.add(FolhaTexto.rep('-', largura));
            linhasTexto.add(  FolhaTexto.esq("Matr.: " + String.format("%05d", f.mat) + "  Nome: " + PontoTexto.semAcento(f.nome), 70)
                            + FolhaTexto.esq("Funcao: " + PontoTexto.semAcento(f.funcao), 40)
                            + (f.admissao == null ? "" : "Admissao: " + dma.format(f.admissao)));
            linhasTexto.add(FolhaTexto.esq("Depto.: " + PontoTexto.semAcento(f.depto), 70));
            linhasTexto.add("");
            linhasTexto.add(cabecalho(sem1, "Total sem."));
            linhasTexto.add(FolhaTexto.rep('-', LARG_DESC + LARG_COL*7));
            for (FichaFinanceira.Linha l : f.linhas) {
                boolean dados = "P".equals(l.tipo) || "D".equals(l.tipo) || "B".equals(l.tipo);
                // Only verba and base lines without any value in jan..jun are dropped from the top
                // table. Headers and totals always appear there.
                if (dados && soma(l, 0, 5) == null) continue;     // sem valor no 1o semestre
                linhasTexto.add(linha(l, sem1, 0, 5));
            }
            linhasTexto.add("");
            linhasTexto.add(cabecalho(sem2, "Total ano"));
            linhasTexto.add(FolhaTexto.rep('-', largura));
            // The bottom table keeps every line, even when it is empty in jul..dez. Its total
            // covers columns 0..12, meaning the whole year plus the 13o.
            for (FichaFinanceira.Linha l : f.linhas) linhasTexto.add(linha(l, sem2, 0, 12));
            linhasTexto.add(FolhaTexto.rep('-', largura));

            // quebra automatica se a ficha nao cabe em uma pagina
            int lin = 0;
            for (String t : linhasTexto) {
                // One line of each page is held back, so a new page starts when lin reaches
                // linhasPorPagina minus 1. The lin counter restarts at 0 on each new page.
                if (lin >= saida.linhasPorPagina() - 1) { saida.novaPagina(); lin = 0; }
                // The compressed-mode code is written at the start of every line, before the text,
                // at the same position.
                saida.say(lin, 0, saida.comprimido());
                saida.say(lin, 0, t);
                lin++;
            }
        }
        // The return value is the number of fichas printed, not the number of pages.
        return n;
    }
}
