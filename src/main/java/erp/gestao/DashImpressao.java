package erp.gestao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Impressão do dash em formato paisagem, com paginação: as linhas de cada tabela nunca
 * são cortadas entre páginas — os demais blocos vão inteiros; tabelas longas são divididas
 * em blocos que repetem o cabeçalho. Cada página traz uma faixa (título + informações +
 * data da impressão) e rodapé com o número da página. Reaproveita os próprios componentes
 * do dash.
 */
public class DashImpressao implements Printable {

    private static final double MARGEM = 22;   // margem da área imprimível (pontos)
    private static final int ALTURA_FAIXA = 46;
    private static final int ALTURA_FAIXA_3 = 56; // faixa com três linhas de informação
    private static final int ALTURA_RODAPE = 14;
    private static final int GAP = 10;         // respiro entre blocos
    private static final double ESCALA_MAX = 1.25;

    private final JComponent corpo;
    private final String titulo;
    private final String[] info;
    private final Color corIni;
    private final Color corFim;
    private final Color fundo;
    private final int alturaFaixa;
    /**
     * The print date is fixed when the object is created, so every page shows the same timestamp.
     */
    private final String sImpresso = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());

    private List<List<Item>> paginas = null;
    private double escala = 1;
    private double larguraUsada = -1;
    private double alturaUsada = -1;

    // uma unidade paginável: um bloco inteiro, o cabeçalho de uma tabela (com ou sem título)
    // ou uma linha qualquer de uma tabela.
    private interface Item {
        int altura();

        /** Espaço antes do item quando ele não é o primeiro da página. */
        int gap();

        void desenha(Graphics2D g);
    }

    // bloco de componentes sem tabela (labels seguidos do componente que acompanham)
    private static class ItemBloco implements Item {
        private final List<Component> comps;
        ItemBloco(List<Component> comps) {
            this.comps = comps;
        }
        @Override
        public int altura() {
            return DashImpressao.altura(comps);
        }
        @Override
        public int gap() {
            return GAP;
        }
        @Override
        public void desenha(Graphics2D g) {
            // Positions are relative to the first component of the block, so the block is drawn
            // from the item's origin no matter where it sits in the body.
            int iTopo = comps.get(0).getY();
            for (Component c : comps) {
                Graphics2D gb = (Graphics2D) g.create();
                gb.translate(c.getX(), c.getY() - iTopo);
                // clip com folga à direita da largura do componente
                gb.setClip(0, 0, c.getWidth() + 24, c.getHeight());
                c.printAll(gb);
                gb.dispose();
            }
        }
    }

    // uma tabela: linha = -1 imprime só o cabeçalho (no topo de cada bloco de linhas)
    private static class ItemTabela implements Item {
        // folga à direita nas células da última coluna durante a impressão
        private static final int FOLGA_COLUNA = 10;
        private final JTable tabela;
        private final Component cartao; // componente do bloco que contém a tabela
        private final JLabel titulo;
        private final int linha;
        private final boolean comTitulo; // o título só entra no primeiro cabeçalho da tabela (não repete)

        ItemTabela(JTable tabela, Component cartao, JLabel titulo, int linha, boolean comTitulo) {
            this.tabela = tabela;
            this.cartao = cartao;
            this.titulo = titulo;
            this.linha = linha;
            this.comTitulo = comTitulo;
        }
        private int alturaTitulo() {
            return comTitulo && titulo != null ? 28 : 6;
        }
        @Override
        public int altura() {
            // Header height = title area (28 with title, 6 without) + the table header height; a
            // data row uses that row's own height.
            return linha < 0 ? alturaTitulo() + tabela.getTableHeader().getHeight() : tabela.getRowHeight(linha);
        }
        @Override
        public int gap() {
            // linhas de dados consecutivas ficam coladas; cabeçalho tem respiro.
            return linha < 0 ? GAP : 0;
        }
        @Override
        public void desenha(Graphics2D gPai) {
            Graphics2D g = (Graphics2D) gPai.create();
            g.translate(cartao.getX(), 0);
            int iAlt = altura();
            // imita o cartão: fundo branco e barra lateral de destaque
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, cartao.getWidth(), iAlt);
            g.setColor(new Color(33, 99, 214));
            g.fillRect(0, 0, 5, iAlt);
            int iX = SwingUtilities.convertPoint(tabela, 0, 0, cartao).x; // origem da tabela no cartão
            TableColumn ultima = tabela.getColumnModel().getColumn(tabela.getColumnCount() - 1);
            TableCellRenderer rendOriginal = ultima.getCellRenderer();
            // With no renderer set on the column, use the table's default renderer for the
            // column's class, so the wrapper preserves the usual formatting.
            TableCellRenderer base = rendOriginal != null ? rendOriginal
                    : tabela.getDefaultRenderer(tabela.getColumnClass(tabela.getColumnCount() - 1));
            ultima.setCellRenderer(new TableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable t, Object valor, boolean sel,
                                                               boolean foco, int lin, int col) {
                    Component comp = base.getTableCellRendererComponent(t, valor, sel, foco, lin, col);
                    if (comp instanceof JComponent)
                        ((JComponent) comp).setBorder(
                                BorderFactory.createEmptyBorder(1, 1, 1, FOLGA_COLUNA));
                    return comp;
                }
            });
            try {
            if (linha < 0) {
                if (comTitulo && titulo != null) {
                    g.setFont(titulo.getFont());
                    g.setColor(titulo.getForeground());
                    g.drawString(titulo.getText(), iX, 19);
                }
                // cabeçalho: clip na faixa do cabeçalho
                Graphics2D gh = (Graphics2D) g.create();
                gh.translate(iX, alturaTitulo());
                gh.setClip(0, 0, tabela.getWidth(), tabela.getTableHeader().getHeight());
                tabela.getTableHeader().printAll(gh);
                gh.dispose();
            } else {
                // linha: desloca a tabela para a posição da linha e recorta só ela
                int iY = tabela.getCellRect(linha, 0, true).y;
                Graphics2D gl = (Graphics2D) g.create();
                // Shifts the whole table up by the row's y and clips only that row's band:
                // printAll draws the full table, but only the row lands on the item's area.
                gl.translate(iX, -iY);
                gl.setClip(0, iY, tabela.getWidth(), tabela.getRowHeight(linha));
                tabela.printAll(gl);
                gl.dispose();
            }
            } finally {
                // The last column's renderer is swapped only while this item is drawn and restored
                // even on an exception, so the on-screen dash does not keep the extra right
                // padding.
                ultima.setCellRenderer(rendOriginal); // restaura o renderer original
            }
            g.dispose();
        }
    }

    private DashImpressao(JComponent corpo, String titulo, String[] info,
                          Color corIni, Color corFim, Color fundo) {
        this.corpo = corpo;
        this.titulo = titulo;
        this.info = info;
        this.corIni = corIni;
        this.corFim = corFim;
        this.fundo = fundo;
        // Counts only non-null, non-blank entries, capped at 3; three lines of info need the
        // taller band (56 instead of 46).
        alturaFaixa = contaInfo(info) > 2 ? ALTURA_FAIXA_3 : ALTURA_FAIXA; // exclui nulos/vazios
    }

    private static int contaInfo(String[] info) {
        int n = 0;
        for (int i = 0; info != null && i < info.length; i++)
            if (info[i] != null && info[i].trim().length() > 0) n++;
        // Math.min keeps the count at no more than the three lines desenhaFaixa actually draws.
        return Math.min(n, 3);
    }

    /**
     * Diálogo de impressão (paisagem) + envio à impressora, com mensagem de erro amarrada
     * à tela que pediu (dono) e double-buffering restaurado em qualquer desfecho.
     * corIni/corFim definem o gradiente da faixa de cada página e fundo, a cor da página.
     */
    public static void imprimir(Component dono, JComponent corpo, String titulo, String[] info,
                                Color corIni, Color corFim, Color fundo) {
        // A body with no size (not yet laid out) cannot be measured for scale or pagination, so
        // printing is skipped with a notice.
        if (corpo == null || corpo.getWidth() <= 0 || corpo.getHeight() <= 0) {
            Funcoes.mensagemInforma(dono, "O dashboard ainda não foi carregado.");
            return;
        }
        RepaintManager rm = RepaintManager.currentManager(corpo);
        boolean bDb = rm.isDoubleBufferingEnabled();
        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setJobName(titulo);
            PageFormat pf = job.defaultPage();
            pf.setOrientation(PageFormat.LANDSCAPE);
            Paper p = pf.getPaper();
            p.setImageableArea(MARGEM, MARGEM, p.getWidth() - 2 * MARGEM, p.getHeight() - 2 * MARGEM);
            pf.setPaper(p);
            // validatePage may adjust the requested margins to what the printer supports;
            // pagination uses the sizes of the PageFormat received in print.
            pf = job.validatePage(pf);
            job.setPrintable(new DashImpressao(corpo, titulo, info, corIni, corFim, fundo), pf);
            if (job.printDialog()) {
                // desliga o double-buffering durante a impressão (restaurado no finally)
                rm.setDoubleBufferingEnabled(false);
                job.print();
            }
        } catch (PrinterException err) {
            Funcoes.mensagemErro(dono, "Erro ao imprimir o dashboard!\n" + err.getMessage());
            err.printStackTrace();
        } finally {
            rm.setDoubleBufferingEnabled(bDb);
        }
    }

    /** Sequência de itens paginável: blocos sem tabela viram um item só, cada tabela
     *  vira itens por linha (cabeçalho sempre no topo dos blocos de linhas). */
    private List<Item> getItens() {
        List<Item> itens = new ArrayList<Item>();
        List<Component> atual = null; // bloco corrente (espaçadores fecham o bloco)
        for (Component c : corpo.getComponents()) {
            if (!c.isVisible() || c.getHeight() <= 0) continue;
            // A container with no children, at most 16 tall and not a label, counts as a spacer:
            // it closes the current block and is dropped, since on paper the spacing is the fixed
            // GAP.
            boolean bEspaco = c instanceof Container && ((Container) c).getComponentCount() == 0
                    && c.getHeight() <= 16 && !(c instanceof JLabel);
            if (bEspaco) {
                // espaçador do dash: no papel o respiro entre blocos é o fixo GAP
                if (atual != null) { adicionaBloco(itens, atual); atual = null; }
                continue;
            }
            if (atual == null) atual = new ArrayList<Component>();
            atual.add(c);
            // Labels pile up into the current block until a component that is not a label shows
            // up; labels left over at the end become a block of their own.
            if (!(c instanceof JLabel)) { // componente que não é label encerra o bloco; label só acompanha
                adicionaBloco(itens, atual);
                atual = null;
            }
        }
        if (atual != null) adicionaBloco(itens, atual);
        return itens;
    }

    private void adicionaBloco(List<Item> itens, List<Component> bloco) {
        JTable tabela = null;
        Component cartao = null;
        // If the block has more than one component with a table, the last one found wins as the
        // card.
        for (Component c : bloco) { // o componente que contém a tabela é o cartão
            JTable t = achaTabela(c);
            if (t != null) { tabela = t; cartao = c; }
        }
        if (tabela == null) {
            itens.add(new ItemBloco(bloco));
            return;
        }
        int iCartao = bloco.indexOf(cartao);
        if (iCartao > 0) itens.add(new ItemBloco(new ArrayList<Component>(bloco.subList(0, iCartao))));
        JLabel titulo = achaTitulo(cartao);
        // Only the first header of each table carries the card's title; headers repeated in
        // paginar pass comTitulo false.
        itens.add(new ItemTabela(tabela, cartao, titulo, -1, true)); // cabeçalho (com título do card)
        for (int i = 0; i < tabela.getRowCount(); i++)
            itens.add(new ItemTabela(tabela, cartao, titulo, i, false));
    }

    private static JTable achaTabela(Component c) {
        if (c instanceof JTable) return (JTable) c;
        if (c instanceof Container)
            for (Component f : ((Container) c).getComponents()) {
                JTable t = achaTabela(f);
                if (t != null) return t;
            }
        return null;
    }

    private static JLabel achaTitulo(Component c) {
        if (c instanceof JLabel && ((JLabel) c).getText() != null
                && ((JLabel) c).getText().trim().length() > 0)
            return (JLabel) c;
        if (c instanceof Container)
            for (Component f : ((Container) c).getComponents()) {
                JLabel l = achaTitulo(f);
                if (l != null) return l;
            }
        return null;
    }

    private static int altura(List<Component> bloco) {
        Component ult = bloco.get(bloco.size() - 1);
        return ult.getY() + ult.getHeight() - bloco.get(0).getY();
    }

    private void paginar(PageFormat pf) {
        double w = pf.getImageableWidth();
        double h = pf.getImageableHeight();
        // One scale for the whole body: fit the dash width to the page, but never enlarge beyond
        // 1.25. Example: 750 points of printable width for a 1000 pixel wide body gives 0.75.
        escala = Math.min(w / corpo.getWidth(), ESCALA_MAX);
        // Usable height is in body units (before scaling): the page minus the band, the footer and
        // the 8 points of spacing, divided by the scale. Example: (550 - 46 - 14 - 8) / 0.75 =
        // 642.67.
        double hUtil = (h - alturaFaixa - ALTURA_RODAPE - 8) / escala;
        paginas = new ArrayList<List<Item>>();
        List<Item> pag = new ArrayList<Item>();
        double y = 0;
        for (Item it : getItens()) {
            double dAdic = pag.isEmpty() ? 0 : it.gap();
            // An item never breaks a page when the page is empty, so an item taller than hUtil
            // goes alone onto its own page and overflows instead of causing an infinite loop.
            if (!pag.isEmpty() && y + dAdic + it.altura() > hUtil) {
                paginas.add(pag);
                pag = new ArrayList<Item>();
                y = 0;
                dAdic = 0;
                // If the break happens on a data row, the new page starts with a copy of the
                // header without the title; a header item that does not fit is moved whole to the
                // next page, with no repetition.
                if (it instanceof ItemTabela && ((ItemTabela) it).linha >= 0) {
                    ItemTabela t = (ItemTabela) it;
                    ItemTabela cab = new ItemTabela(t.tabela, t.cartao, t.titulo, -1, false);
                    pag.add(cab); // continuação de tabela: repete o cabeçalho (sem o título)
                    y += cab.altura();
                }
            }
            pag.add(it);
            y += dAdic + it.altura();
        }
        if (!pag.isEmpty()) paginas.add(pag);
        larguraUsada = w;
        alturaUsada = h;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        // Pagination is recomputed only when the imageable size differs from the last run, so
        // repeated calls for the same page (the print system may ask for a page more than once)
        // reuse the same page split and stay consistent.
        if (paginas == null
                || larguraUsada != pf.getImageableWidth()
                || alturaUsada != pf.getImageableHeight()) paginar(pf);
        if (pageIndex >= paginas.size()) return NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.translate(pf.getImageableX(), pf.getImageableY());
            double w = pf.getImageableWidth();
            double h = pf.getImageableHeight();
            // fundo da página com a cor do dash
            g2.setColor(fundo);
            g2.fillRect(0, 0, (int) Math.ceil(w), (int) Math.ceil(h));
            desenhaFaixa(g2, w, pageIndex + 1, paginas.size());
            // corpo em escala única abaixo da faixa
            Graphics2D gc = (Graphics2D) g2.create();
            // The 8 points below the band are the same ones subtracted from hUtil in paginar;
            // change both together.
            gc.translate(0, alturaFaixa + 8);
            gc.scale(escala, escala);
            double y = 0;
            boolean bPrimeiro = true;
            for (Item it : paginas.get(pageIndex)) {
                // Spacing here must follow the same rule as paginar (no gap on the page's first
                // item), or the drawn positions stop matching the computed break.
                if (!bPrimeiro) y += it.gap();
                bPrimeiro = false;
                Graphics2D gb = (Graphics2D) gc.create();
                gb.translate(0, y);
                it.desenha(gb);
                gb.dispose();
                y += it.altura();
            }
            gc.dispose();
            desenhaRodape(g2, w, h, pageIndex + 1, paginas.size());
            return PAGE_EXISTS;
        } finally {
            g2.dispose();
        }
    }

    private void desenhaFaixa(Graphics2D g2, double w, int pag, int total) {
        g2.setPaint(new GradientPaint(0, 0, corIni, (float) w, 0, corFim));
        g2.fillRect(0, 0, (int) Math.ceil(w), alturaFaixa);
        g2.setColor(Color.WHITE);
        g2.setFont(new Font("Segoe UI", Font.BOLD, 17));
        g2.drawString(titulo, 12, 21);
        Font fInfo = new Font("Segoe UI", Font.PLAIN, 8);
        g2.setFont(fInfo);
        g2.setColor(new Color(225, 232, 250));
        FontMetrics fm = g2.getFontMetrics();
        int y = 33;
        // Blank entries are skipped without taking up a line, but the limit i < 3 is on the array
        // index, so entries after the third are never drawn even when earlier ones are blank.
        for (int i = 0; info != null && i < info.length && i < 3; i++) {
            if (info[i] == null || info[i].trim().length() == 0) continue;
            // Info text is trimmed with "..." to 62% of the width so it does not run into the
            // print date and page on the right.
            g2.drawString(ajusta(info[i].trim(), fm, (int) (w * 0.62)), 12, y);
            y += 10;
        }
        g2.setColor(Color.WHITE);
        String sDir = "Impresso em " + sImpresso;
        g2.drawString(sDir, (int) (w - 12 - fm.stringWidth(sDir)), 21);
        String sPag = "Página " + pag + " de " + total;
        g2.drawString(sPag, (int) (w - 12 - fm.stringWidth(sPag)), 33);
    }

    private void desenhaRodape(Graphics2D g2, double w, double h, int pag, int total) {
        g2.setStroke(new BasicStroke(0.5f));
        g2.setColor(new Color(190, 198, 212));
        g2.drawLine(0, (int) h - ALTURA_RODAPE, (int) w, (int) h - ALTURA_RODAPE);
        g2.setFont(new Font("Segoe UI", Font.PLAIN, 7));
        g2.setColor(new Color(107, 114, 128));
        String sEsq = "Acme Gestão"
                + (Aplicativo.strUsuario != null && Aplicativo.strUsuario.trim().length() > 0
                   ? "  -  " + Aplicativo.strUsuario.trim() : "");
        g2.drawString(sEsq, 0, (int) h - 4);
        String sDir = titulo + "  -  página " + pag + "/" + total;
        g2.drawString(sDir, (int) (w - g2.getFontMetrics().stringWidth(sDir)), (int) h - 4);
    }

    private static String ajusta(String s, FontMetrics fm, int largura) {
        if (fm.stringWidth(s) <= largura) return s;
        String r = s;
        while (r.length() > 3 && fm.stringWidth(r + "...") > largura) r = r.substring(0, r.length() - 1);
        return r + "...";
    }
}
