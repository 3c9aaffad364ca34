/*
 * Builds an .xlsx spreadsheet from either a JDBC result set or an in-memory Tabela. Each entry
 * point first fixes one cell kind per column: the result-set path reads it from SQL column
 * metadata, and the table path scans the values. It then streams rows into Montador, which writes
 * an optional header block, styled column titles and typed cells with cached alternating-row
 * styles, and tracks each column's width. Montador.fim applies the widths, frozen panes,
 * autofilter and print settings, then saves to the file chosen by destino.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.elsatia.componentes.Tabela;

/**
 * Geração de planilhas .xlsx. Esta classe decide o tipo real de cada coluna
 * (número, data, texto), aplica formatação e monta a planilha usando
 * {@link PlanilhaXlsx}.
 */
public class ExportaExcel {

  /**
   * Column kind codes used by the switches and by detectaTipo, where -1 stands for "no non-empty
   * value seen yet".
   */
  private static final int TEXTO = 0;
  private static final int INTEIRO = 1;
  private static final int DECIMAL = 2;
  private static final int DATA = 3;
  private static final int DATA_HORA = 4;
  private static final int DUPLO = 5;

  /**
   * Caps the data rows written, counted by Montador.nLinhas; header and title rows are not part of
   * this count.
   */
  private static final int LIMITE_LINHAS = 1048546;
  /**
   * Longer text values are cut to this many characters before being written.
   */
  private static final int LIMITE_TEXTO = 32767;

  /**
   * Comma-decimal text with optional dot thousand groups, e.g. "1.234,56" or "-12,5"; "1234.56"
   * does not match.
   */
  private static final Pattern DECIMAL_BR = Pattern.compile("-?(\\d{1,3}(\\.\\d{3})+|\\d+),\\d+");
  /**
   * Plain integers of up to 15 digits without leading zeros, so "007" does not match here.
   */
  private static final Pattern INTEIRO_TXT = Pattern.compile("-?(0|[1-9]\\d{0,14})");
  /**
   * Checks only the dd/dd/dddd shape; calendar validity is checked separately by dataBr.
   */
  private static final Pattern DATA_BR = Pattern.compile("\\d{2}/\\d{2}/\\d{4}");

  /** Exporta um resultado de consulta. */
  public static File gera(final ResultSet rs,
      final String arquivo,
      final boolean cabecalho,
      final String titulo,
      final String filtros,
      final boolean pastaPadrao) throws Exception {

    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    String[] titulos = new String[n];
    int[] tipos = new int[n];
    String[] formatos = new String[n];

    for (int j = 0; j < n; j++) {
      String t = md.getColumnLabel(j + 1);
      titulos[j] = t == null || t.trim().length() == 0 ? "Coluna " + (j + 1) : t.trim();
      int sqlTipo = md.getColumnType(j + 1);
      if (sqlTipo == Types.TINYINT
          || sqlTipo == Types.SMALLINT
          || sqlTipo == Types.INTEGER
          || sqlTipo == Types.BIGINT) {
        tipos[j] = INTEIRO;
      } else if (sqlTipo == Types.NUMERIC || sqlTipo == Types.DECIMAL) {
        // A NUMERIC or DECIMAL column with scale 0 is written as integer cells; with scale 3 it
        // becomes DECIMAL with format "#,##0.00#".
        int escala = md.getScale(j + 1);
        tipos[j] = escala > 0 ? DECIMAL : INTEIRO;
        formatos[j] = formatoDecimal(escala);
      } else if (sqlTipo == Types.FLOAT || sqlTipo == Types.REAL || sqlTipo == Types.DOUBLE) {
        // Floating columns pass through BigDecimal.valueOf and show 2 to 4 decimals.
        tipos[j] = DUPLO;
        formatos[j] = "#,##0.00##";
      } else if (sqlTipo == Types.DATE) {
        tipos[j] = DATA;
      } else if (sqlTipo == Types.TIMESTAMP) {
        tipos[j] = DATA_HORA;
      } else {
        // Character and all unlisted SQL types are read with getString.
        tipos[j] = TEXTO;
      }
    }

    Montador m = new Montador(titulos, titulo, filtros, cabecalho);

    // Scrollable result sets are rewound so rows already consumed are exported too; forward-only
    // sets are read from their current position, and a failing rewind is ignored.
    try {
      if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
        rs.beforeFirst();
      }
    } catch (SQLException e) {}

    // The cap is tested before rs.next(), so no row is fetched once the limit is reached.
    while (m.nLinhas < LIMITE_LINHAS && rs.next()) {
      for (int j = 0; j < n; j++) {
        try {
          int c = j + 1;
          switch (tipos[j]) {
            case INTEIRO:
              // getLong returns 0 for SQL NULL, so wasNull is what tells a null apart from a real
              // zero.
              long v = rs.getLong(c);
              if (rs.wasNull()) {
                m.vazia(j);
              } else {
                m.inteiro(j, v);
              }
              break;
            case DECIMAL:
              m.decimal(j, rs.getBigDecimal(c), formatos[j]);
              break;
            case DATA:
              m.data(j, rs.getDate(c));
              break;
            case DATA_HORA:
              m.dataHora(j, rs.getTimestamp(c));
              break;
            case DUPLO:
              double dv = rs.getDouble(c);
              if (rs.wasNull()) {
                m.vazia(j);
              } else {
                m.decimal(j, BigDecimal.valueOf(dv), formatos[j]);
              }
              break;
            default:
              m.texto(j, rs.getString(c));
          }
        } catch (SQLException err) {
          m.vazia(j);
        }
      }
      m.proximaLinha();
    }

    return m.fim(destino(arquivo, pastaPadrao));
  }

  /** Exporta uma tabela em memória (os tipos são inferidos pelo conteúdo). */
  public static File gera(final Tabela tab,
      final String arquivo,
      final boolean cabecalho) throws Exception {

    int n = tab.getNumColunas();
    int linhas = tab.getNumLinhas();
    String[] titulos = new String[n];
    int[] tipos = new int[n];
    String[] formatos = new String[n];

    for (int j = 0; j < n; j++) {
      String t = tab.getColumnName(j);
      titulos[j] = t == null || t.trim().length() == 0 ? "Coluna " + (j + 1) : t.trim();
      int[] casas = new int[1];
      // casas is a one-element out parameter through which detectaTipo returns the decimal places
      // for the format.
      tipos[j] = detectaTipo(tab, j, linhas, casas);
      formatos[j] = tipos[j] == DECIMAL ? formatoDecimal(casas[0]) : null;
    }

    // The sheet title is the file name without extension, and there are no filters; the company
    // line is still attempted when cabecalho is true.
    Montador m = new Montador(titulos, arquivo == null ? "" : semExtensao(arquivo), null, cabecalho);

    for (int i = 0; i < linhas && m.nLinhas < LIMITE_LINHAS; i++) {
      for (int j = 0; j < n; j++) {
        Object o = tab.getValor(i, j);
        // Null or blank values become empty cells whatever the column kind.
        if (o == null || (o instanceof String && ((String) o).trim().length() == 0)) {
          m.vazia(j);
          continue;
        }
        switch (tipos[j]) {
          case INTEIRO:
            m.inteiro(j,
                o instanceof Number ? ((Number) o).longValue() : Long.parseLong(((String) o).trim()));
            break;
          case DECIMAL:
            // A DECIMAL column may mix numeric objects and comma-decimal text; paraDecimal
            // converts either.
            m.decimal(j, paraDecimal(o), formatos[j]);
            break;
          case DATA:
            // Text reaching here already passed DATA_BR and dataBr during detection.
            m.data(j, o instanceof Date ? (Date) o : java.sql.Date.valueOf(dataBr(((String) o).trim())));
            break;
          case DATA_HORA:
            m.dataHora(j, (Date) o);
            break;
          default:
            // Booleans are written as "Sim" or "Não"; any other object goes through
            // String.valueOf.
            m.texto(j, o instanceof Boolean ? (((Boolean) o) ? "Sim" : "Não") : String.valueOf(o));
        }
      }
      m.proximaLinha();
    }
    return m.fim(destino(arquivo, true));
  }

  /** Descobre o tipo da coluna olhando os valores não vazios. */
  private static int detectaTipo(final Tabela tab, final int col, final int linhas, final int[] casas) {
    // maxCasas starts at 2 to match the two fixed decimals that formatoDecimal always produces.
    int tipo = -1;
    int maxCasas = 2;
    for (int i = 0; i < linhas; i++) {
      Object o = tab.getValor(i, col);
      if (o == null) {
        continue;
      }
      int t;
      if (o instanceof String) {
        String s = ((String) o).trim();
        if (s.length() == 0) {
          continue;
        }
        // Inteiro escrito como texto mantém a coluna como texto.
        if (INTEIRO_TXT.matcher(s).matches()) {
          return TEXTO;
        } else if (DECIMAL_BR.matcher(s).matches()) {
          t = DECIMAL;
          // Counts the digits after the comma: "1.234,567" has length 9 and its comma at 5, so 9 -
          // 5 - 1 = 3 places.
          maxCasas = Math.max(maxCasas, s.length() - s.indexOf(',') - 1);
        } else if (DATA_BR.matcher(s).matches() && dataBr(s) != null) {
          t = DATA;
        } else {
          return TEXTO;
        }
      } else if (o instanceof Integer
          || o instanceof Long
          || o instanceof Short
          || o instanceof Byte
          || o instanceof BigInteger) {
        t = INTEIRO;
      } else if (o instanceof BigDecimal) {
        // A BigDecimal with zero or negative scale counts as an integer.
        t = ((BigDecimal) o).scale() > 0 ? DECIMAL : INTEIRO;
        maxCasas = Math.max(maxCasas, ((BigDecimal) o).scale());
      } else if (o instanceof Double || o instanceof Float) {
        t = DECIMAL;
        // Floating values force at least 4 decimal places.
        maxCasas = Math.max(maxCasas, 4);
      } else if (o instanceof Timestamp) {
        t = DATA_HORA;
      } else if (o instanceof Date) {
        t = DATA;
      } else {
        return TEXTO;
      }
      if (tipo == -1) {
        tipo = t;
      } else if (tipo != t) {
        // Only two mixes widen the kind: integer with decimal gives decimal, and date with
        // date-time gives date-time. Any other mix makes the whole column text at once.
        if ((tipo == INTEIRO && t == DECIMAL) || (tipo == DECIMAL && t == INTEIRO)) {
          tipo = DECIMAL;
        } else if ((tipo == DATA && t == DATA_HORA) || (tipo == DATA_HORA && t == DATA)) {
          tipo = DATA_HORA;
        } else {
          return TEXTO;
        }
      }
    }
    // Places end up between 2 and 6. A column with no non-empty values is text.
    casas[0] = Math.min(maxCasas, 6);
    return tipo == -1 ? TEXTO : tipo;
  }

  /**
   * Double and Float go through valueOf, which uses their shortest decimal string. Text has its
   * dots dropped as thousand separators and its comma turned into a point, so "1.234,56" becomes
   * 1234.56.
   */
  private static BigDecimal paraDecimal(final Object o) {
    if (o instanceof BigDecimal) {
      return (BigDecimal) o;
    } else if (o instanceof Number) {
      return o instanceof Double || o instanceof Float
          ? BigDecimal.valueOf(((Number) o).doubleValue())
          : new BigDecimal(o.toString());
    } else {
      return new BigDecimal(((String) o).trim().replace(".", "").replace(',', '.'));
    }
  }

  /**
   * Reads dd/MM/yyyy by fixed positions; any parse or range error returns null.
   */
  private static LocalDate dataBr(final String s) {
    try {
      return LocalDate.of(Integer.parseInt(s.substring(6, 10)),
          Integer.parseInt(s.substring(3, 5)),
          Integer.parseInt(s.substring(0, 2)));
    } catch (Exception err) {
      return null;
    }
  }

  /**
   * Always two fixed decimals, plus one optional '#' per extra place up to six: scale 4 gives
   * "#,##0.00##", and scales 0 to 2 give "#,##0.00".
   */
  private static String formatoDecimal(final int escala) {
    StringBuilder sb = new StringBuilder("#,##0.00");
    for (int i = 2; i < Math.min(escala, 6); i++) {
      sb.append('#');
    }
    return sb.toString();
  }

  /**
   * Trims the name and strips a trailing .xlsx or .xls in any letter case; null gives "".
   */
  private static String semExtensao(final String nome) {
    String n = nome == null ? "" : nome.trim();
    String m = n.toLowerCase();
    if (m.endsWith(".xlsx")) {
      return n.substring(0, n.length() - 5);
    } else if (m.endsWith(".xls")) {
      return n.substring(0, n.length() - 4);
    } else {
      return n;
    }
  }

  /**
   * With pastaPadrao false and a non-empty name, the given path is used with its extension forced
   * to .xlsx, and missing parent folders are created. Otherwise the file goes to the system
   * folder's "excel" subfolder under the name's last path segment, with a timestamp suffix.
   */
  private static File destino(final String arquivo, final boolean pastaPadrao) throws IOException {
    String nome = arquivo == null ? "" : arquivo.trim();
    if (!pastaPadrao && nome.length() != 0) {
      File f = new File(semExtensao(nome) + ".xlsx");
      File dir = f.getParentFile();
      if (dir != null && !dir.exists()) {
        dir.mkdirs();
      }
      return f;
    }
    File pasta = new File(Aplicativo.pastaSistema + "/excel");
    if (!pasta.exists()) {
      pasta.mkdirs();
    }
    String base = nome.replace('\\', '/');
    // Backslashes were turned into slashes above so both separator styles are cut; characters not
    // allowed in file names become "_", so "C:\rel\vendas.xls" yields base "vendas".
    base = semExtensao(base.substring(base.lastIndexOf('/') + 1)).replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    if (base.length() == 0) {
      base = "planilha";
    }
    return new File(pasta, base + "_"
        + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".xlsx");
  }

  /** Montador: aba, cabeçalhos, estilos (cacheados) e linhas. */
  private static class Montador {

    private final PlanilhaXlsx pl = new PlanilhaXlsx();
    private final PlanilhaXlsx.Aba aba;
    private final int nCols;
    private final double[] larg;
    /**
     * Style cache keyed by kind prefix plus stripe flag; decimal keys also carry the format, so
     * columns with different precision get separate styles.
     */
    private final Map<String, Integer> estilos = new HashMap<String, Integer>();
    private int linha = 0;
    private final int linTitulos;
    private final int linDados;
    private int nLinhas = 0;

    /**
     * Header rows are written in order: title (taller row), company line, filters, issue time and
     * user, then a 6-point spacer. The column-title row comes after them.
     */
    private Montador(final String[] titulos,
        final String titulo,
        final String filtros,
        final boolean cabecalho) {
      this.aba = this.pl.novaAba("Planilha");
      this.nCols = titulos.length;
      this.larg = new double[this.nCols];
      if (cabecalho) {
        int estTitulo = this.pl.estilo(new PlanilhaXlsx.Estilo().negrito().tamanho(14).corFonte("1F4E78"));
        int estInfo = this.pl.estilo(new PlanilhaXlsx.Estilo());
        if (titulo != null && titulo.trim().length() > 0) {
          this.aba.texto(this.linha, 0, titulo.trim(), estTitulo);
          this.aba.altura(this.linha, 22d);
          this.linha++;
        }
        try {
          this.aba.texto(this.linha, 0,
              "Empresa: " + Funcoes.getRazFilial(Aplicativo.con)
                  + "   |   CNPJ: " + Funcoes.getCNPJFilial(Aplicativo.con)
                  + "   |   Insc. Est.: " + Funcoes.getInscEstFilial(Aplicativo.con),
              estInfo);
          this.linha++;
        } catch (Throwable err) {}
        if (filtros != null && filtros.trim().length() > 0) {
          this.aba.texto(this.linha++, 0, "Filtros: " + filtros.trim(), estInfo);
        }
        this.aba.texto(this.linha++, 0,
            "Emitido em " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date())
                + " por " + Aplicativo.strUsuario, estInfo);
        this.aba.altura(this.linha++, 6d);
      }
      this.linTitulos = this.linha;
      int estCab = this.pl.estilo(new PlanilhaXlsx.Estilo()
          .negrito()
          .corFonte("FFFFFF")
          .fundo("1F4E78")
          .borda()
          .alinha("center")
          .quebra());
      for (int j = 0; j < this.nCols; j++) {
        this.aba.texto(this.linha, j, titulos[j], estCab);
        // Initial width is the title length capped at 22; longer titles wrap in the header style
        // instead of widening the column.
        this.larg[j] = Math.min(titulos[j].length(), 22);
      }
      this.aba.altura(this.linha, 30d);
      this.linha++;
      this.linDados = this.linha;
    }

    private int est(final String tipo, final String alinha, final String formato) {
      // Odd data rows get the gray fill, so with nLinhas = 1 the key for text is "ttrue".
      boolean zebra = this.nLinhas % 2 == 1;
      String chave = tipo + zebra;
      Integer e = this.estilos.get(chave);
      if (e == null) {
        PlanilhaXlsx.Estilo s = new PlanilhaXlsx.Estilo().borda().alinha(alinha);
        if (formato != null) {
          s.formato(formato);
        }
        if (zebra) {
          s.fundo("F2F2F2");
        }
        e = this.pl.estilo(s);
        this.estilos.put(chave, e);
      }
      return e;
    }

    private void largura(final int j, final int tam) {
      if (tam > this.larg[j]) {
        this.larg[j] = tam;
      }
    }

    private void vazia(final int j) {
      // Blank cells reuse the text style, so borders and stripes stay continuous.
      this.aba.vazio(this.linha, j, est("t", "left", "@"));
    }

    private void texto(final int j, final String s) {
      if (s == null || s.trim().length() == 0) {
        vazia(j);
        return;
      }
      String v = s.trim();
      if (v.length() > LIMITE_TEXTO) {
        v = v.substring(0, LIMITE_TEXTO);
      }
      this.aba.texto(this.linha, j, v, est("t", "left", "@"));
      largura(j, v.length());
    }

    private void inteiro(final int j, final long v) {
      this.aba.numero(this.linha, j, BigDecimal.valueOf(v), est("i", "right", "0"));
      largura(j, String.valueOf(v).length());
    }

    private void decimal(final int j, final BigDecimal v, final String formato) {
      if (v == null) {
        this.aba.vazio(this.linha, j, est("d" + formato, "right", formato));
        return;
      }
      this.aba.numero(this.linha, j, v, est("d" + formato, "right", formato));
      // Width estimate is the plain digit string plus 2.
      largura(j, v.toPlainString().length() + 2);
    }

    private void data(final int j, final Date d) {
      this.aba.data(this.linha, j, d, est("dt", "center", "dd/mm/yyyy"));
      largura(j, 10);
    }

    private void dataHora(final int j, final Date d) {
      this.aba.dataHora(this.linha, j, d, est("dh", "center", "dd/mm/yyyy hh:mm"));
      largura(j, 16);
    }

    /**
     * Must be called once after each row's cells; it moves to the next sheet row and flips the
     * stripe for the next row.
     */
    private void proximaLinha() {
      this.linha++;
      this.nLinhas++;
    }

    private File fim(final File destino) throws IOException {
      // An empty export still shows a message in the first data row.
      if (this.nLinhas == 0) {
        this.aba.texto(this.linDados, 0, "Nenhum registro encontrado.", this.pl.estilo(new PlanilhaXlsx.Estilo()));
      }
      for (int j = 0; j < this.nCols; j++) {
        // Widths get 2 characters of padding and are clamped to 8..60, e.g. 22 becomes 24.
        this.aba.largura(j, Math.max(8d, Math.min(this.larg[j] + 2d, 60d)));
      }
      // Never below the title row, so the filter range stays valid when there are no rows.
      int ultima = Math.max(this.linTitulos, this.linha - 1);
      // Freezing at the first data row keeps the header block and column titles visible while
      // scrolling.
      this.aba.congela(this.linDados, 0);
      this.aba.filtro(this.linTitulos, 0, this.nCols - 1, ultima);
      this.aba.ignoraNumeroComoTexto(this.linDados, 0, Math.max(this.linDados, ultima), this.nCols - 1);
      // The column-title row is repeated on every printed page.
      this.aba.repeteNaImpressao(this.linTitulos, this.linTitulos);
      this.aba.paisagem();
      this.aba.ocultaGrade();
      this.pl.grava(destino);
      return destino;
    }
  }
}
