/*
 * Shared toolkit for the dashboard screens: a manager-only access gate, a start-date spinner, a
 * colour, font and number-format palette, custom-painted Swing charts and two table cell
 * renderers. Cartao paints a rounded white card with a soft shadow and a coloured left stripe.
 * Kpi, Barras and Colunas extend it and call super.paintComponent first, so their content is drawn
 * over that card. Each chart keeps its data in fields that its set methods replace before calling
 * repaint, and painting reads only those fields. The chainable configuration methods change flags
 * that are read at paint time and return the same instance.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

final class DashUI {

	/** Regra de acesso: permitido apenas para Gerentes e Administradores. */
	static boolean negaSeNaoGerente(EFilho tela) {
		// When the static manager-permission flag is false, the user sees the error, the screen is
		// disposed and the method returns true. The caller should stop building the screen at once
		// when it gets true.
		if (!Aplicativo.bPermicoesGeren) {
			Funcoes.mensagemErro(tela, "Acesso Negado!\nTela permitida somente para Gerentes e Administradores.");
			tela.dispose();
			return true;
		}
		return false;
	}

	/**
	 * Holds only static members and nested classes, so it is never instantiated.
	 */
	private DashUI() {
	}

	// Paleta
	static final Color FUNDO = new Color(240, 243, 249);
	static final Color AZUL = new Color(33, 99, 214);
	static final Color AZUL_ESCURO = new Color(18, 52, 110);
	static final Color VERDE = new Color(22, 163, 98);
	static final Color AMARELO = new Color(234, 179, 8);
	static final Color LARANJA = new Color(234, 120, 20);
	static final Color VERMELHO = new Color(214, 48, 49);
	static final Color ROXO = new Color(124, 77, 255);
	static final Color CINZA = new Color(107, 114, 128);
	static final Color TEXTO = new Color(31, 41, 55);

	/**
	 * Fonts are requested by family name; where that family is not installed, AWT substitutes its
	 * default logical font.
	 */
	static final Font F_TITULO = new Font("Segoe UI", Font.BOLD, 12);
	static final Font F_VALOR = new Font("Segoe UI", Font.BOLD, 26);
	static final Font F_SUB = new Font("Segoe UI", Font.PLAIN, 11);

	/**
	 * These are shared, unsynchronized NumberFormat instances, so use them only on the Swing event
	 * thread, as the painting code here does.
	 */
	static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
	static final NumberFormat INTEIRO = NumberFormat.getIntegerInstance(new Locale("pt", "BR"));

	/** Spinner com a data inicial da pesquisa. Começa em 6 meses atrás: pendências e o
	    período "desde a data inicial" olham só para frente a partir dela. */
	static JSpinner spinnerDataInicial() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Moves back six calendar months from the current moment to get the default start date.
		c.add(java.util.Calendar.MONTH, -6);
		// Null bounds leave the date unbounded in both directions, and the DAY_OF_MONTH step makes
		// the arrows change the date by one day.
		JSpinner sp = new JSpinner(new SpinnerDateModel(c.getTime(), null, null, java.util.Calendar.DAY_OF_MONTH));
		sp.setEditor(new JSpinner.DateEditor(sp, "dd/MM/yyyy"));
		sp.setPreferredSize(new java.awt.Dimension(100, 24));
		sp.setToolTipText("Data inicial da pesquisa: as pendências e o período \"desde a data inicial\"" +
				" só olham daqui para frente (padrão: 6 meses atrás). Depois de mudar, clique em Atualizar.");
		return sp;
	}

	/** Data inicial escolhida no spinner. */
	static LocalDate dataInicial(JSpinner sp) {
		// The spinner value is a java.util.Date; wrapping it in java.sql.Date lets toLocalDate
		// take the calendar day in the default time zone and drop the time of day.
		return new Date(((java.util.Date) sp.getValue()).getTime()).toLocalDate();
	}

	/** Painel padrão em forma de "cartão" (cantos arredondados, sombra e faixa de cor). */
	static class Cartao extends JPanel {
		private static final long serialVersionUID = 1L;
		Color acento;

		Cartao(LayoutManager lm, Color acento) {
			super(lm);
			this.acento = acento;
			setOpaque(false);
			// The 16-pixel left inset keeps child labels clear of the 10-pixel stripe and
			// separator painted on the left.
			setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 12));
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Three pixels are kept back on each axis so the shadow, offset by 3, stays inside the
			// component bounds.
			int w = getWidth() - 3;
			int h = getHeight() - 3;
			g2.setColor(new Color(0, 0, 0, 18));
			g2.fillRoundRect(3, 3, w, h, 14, 14);
			g2.setColor(Color.WHITE);
			g2.fillRoundRect(0, 0, w, h, 14, 14);
			g2.setColor(acento);
			// The stripe is rounded on all corners, then the fillRect below squares off its right
			// side so only the left corners follow the card's curve.
			g2.fillRoundRect(0, 0, 7, h, 7, 7);
			g2.fillRect(3, 0, 4, h);
			g2.setColor(Color.WHITE);
			// A white strip from x=7 to x=10 separates the stripe from the card body.
			g2.fillRect(7, 0, 3, h);
			g2.dispose();
		}
	}

	/** Cartão de KPI: título, valor grande e legenda (com cor que indica alerta). */
	static class Kpi extends Cartao {
		private static final long serialVersionUID = 1L;
		private final JLabel lbT = new JLabel();
		/**
		 * The "..." placeholder shows until the first set or setNeutro call.
		 */
		private final JLabel lbV = new JLabel("...");
		/**
		 * A single space rather than an empty string keeps the legend row at text height, so the
		 * card does not change size when the first legend arrives.
		 */
		private final JLabel lbS = new JLabel(" ");

		Kpi(String titulo, Color acento) {
			super(new BorderLayout(0, 2), acento);
			lbT.setText(titulo);
			lbT.setFont(F_TITULO);
			lbT.setForeground(CINZA);
			lbV.setFont(F_VALOR);
			lbV.setForeground(TEXTO);
			lbS.setFont(F_SUB);
			lbS.setForeground(CINZA);
			add(lbT, BorderLayout.NORTH);
			add(lbV, BorderLayout.CENTER);
			add(lbS, BorderLayout.SOUTH);
		}

		void setTitulo(String t) {
			lbT.setText(t);
		}

		void setAcento(Color c) {
			// Overwrites the accent inherited from Cartao; the repaint makes the stripe redraw in
			// the new colour.
			acento = c;
			repaint();
		}

		/** Minigráfico de área desenhado no canto do cartão; séries com menos de 2 pontos não são desenhadas. */
		void setSerie(double[] valores, Color cor) {
			serie = valores;
			corSerie = cor;
			repaint();
		}

		/**
		 * A null series, the default, means no sparkline is drawn.
		 */
		private double[] serie = null;
		private Color corSerie = AZUL;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// The sparkline is also hidden when the card is narrower than 200 pixels.
			if (serie == null || serie.length < 2 || getWidth() < 200)
				return;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = 66;
			int h = 24;
			// A fixed 66×24 box sits at the top right, 14 pixels in from the shadow margin.
			int x0 = getWidth() - 3 - 14 - w;
			int y0 = 12;
			double min = serie[0];
			double max = serie[0];
			for (double v : serie) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			// A flat series would divide by zero, so the range becomes 1 and every point lies on
			// the bottom edge of the box.
			double faixa = (max - min) < 1e-9 ? 1 : (max - min);
			int[] xs = new int[serie.length];
			int[] ys = new int[serie.length];
			for (int i = 0; i < serie.length; i++) {
				// Points are spread evenly across the box. For example, with 4 values the x
				// offsets are 0, 22, 44 and 66. The minimum value maps to y=36 and the maximum to
				// y=12.
				xs[i] = x0 + (int) Math.round((double) w * i / (serie.length - 1));
				ys[i] = y0 + h - (int) Math.round(h * (serie[i] - min) / faixa);
			}
			java.awt.Polygon area = new java.awt.Polygon();
			for (int i = 0; i < xs.length; i++)
				area.addPoint(xs[i], ys[i]);
			// The two baseline points close the outline below the line so the area can be filled.
			area.addPoint(xs[xs.length - 1], y0 + h);
			area.addPoint(xs[0], y0 + h);
			g2.setColor(new Color(corSerie.getRed(), corSerie.getGreen(), corSerie.getBlue(), 28));
			g2.fillPolygon(area);
			g2.setColor(corSerie);
			g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.drawPolyline(xs, ys, xs.length);
			// A dot marks the latest value.
			g2.fillOval(xs[xs.length - 1] - 3, ys[ys.length - 1] - 3, 6, 6);
			g2.dispose();
		}

		/** Como set, mas o valor fica sempre na cor padrão; só a legenda recebe a cor. */
		void setNeutro(String valor, String sub, Color corSub) {
			lbV.setText(valor);
			lbV.setForeground(TEXTO);
			lbS.setText(sub);
			lbS.setForeground(corSub);
		}

		void set(String valor, String sub, Color corSub) {
			lbV.setText(valor);
			// The comparison is by reference, so only the CINZA constant itself counts as neutral
			// and leaves the value in TEXTO; any other colour tints the value as well.
			lbV.setForeground(corSub == CINZA ? TEXTO : corSub);
			lbS.setText(sub);
			lbS.setForeground(corSub);
		}
	}

	/** Barras horizontais. */
	static class Barras extends Cartao {
		private static final long serialVersionUID = 1L;
		private final String titulo;

		static class Item {
			/**
			 * rotulo is the left label, valor sets the bar length, texto is the right-hand label
			 * and cor the bar colour.
			 */
			String rotulo;
			int valor;
			String texto;
			Color cor;

			Item(String rotulo, int valor, String texto, Color cor) {
				this.rotulo = rotulo;
				this.valor = valor;
				this.texto = texto;
				this.cor = cor;
			}
		}

		private String sub = "";
		private List<Item> itens = new ArrayList<>();
		private boolean fixa = false;

		Barras(String titulo) {
			super(new BorderLayout(), AZUL);
			this.titulo = titulo;
		}

		/** Modo compacto: linhas de altura fixa com barra fina. */
		Barras comoLinhaFixa() {
			this.fixa = true;
			return this;
		}

		void set(List<Item> l, String sub) {
			// The list is kept as given, so it must not be null, because painting calls isEmpty on
			// it. sub must not be null either, since drawString rejects null.
			this.itens = l;
			this.sub = sub;
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int x = 18;
			int w = getWidth() - 34;
			g2.setFont(new Font("Segoe UI", Font.BOLD, fixa ? 12 : 14));
			g2.setColor(AZUL_ESCURO);
			g2.drawString(titulo, x, 22);
			g2.setFont(F_SUB);
			g2.setColor(CINZA);
			g2.drawString(sub, x, 37);
			if (itens.isEmpty()) {
				g2.drawString("sem dados", x, 62);
				g2.dispose();
				return;
			}
			// Starting at 1 avoids a division by zero when every value is zero.
			int max = 1;
			for (Item i : itens)
				max = Math.max(max, i.valor);
			int topo = 46;
			int disp = getHeight() - topo - 10;
			// Example for the normal mode with a height of 200 and 5 items: disp is 144, so h =
			// min(22, max(8, 14)) = 14 and passo = min(38, 28) = 28. The fixed mode always
			// advances 20 pixels per row.
			int h = Math.min(fixa ? 12 : 22, Math.max(8, disp / Math.max(1, itens.size() * 2)));
			int passo = Math.min(fixa ? 14 : 38, disp / Math.max(1, itens.size()));
			int y = topo;
			// The metrics are taken after F_SUB is set, so they measure the same font the loop
			// draws with.
			FontMetrics fm = g2.getFontMetrics();
			for (Item i : itens) {
				g2.setFont(F_SUB);
				g2.setColor(TEXTO);
				// Labels longer than 34 characters are cut to 33 characters plus an ellipsis.
				String r = i.rotulo.length() > 34 ? i.rotulo.substring(0, 33) + "…" : i.rotulo;
				g2.drawString(r, x, y + fm.getAscent() - 2);
				if (fixa) {
					g2.setColor(i.cor);
					// In the compact mode the bar scales to w-90. Its width is at least 3 pixels
					// so a zero value still shows, and an empty or null texto falls back to the
					// number.
					int bw = (int) ((double) (w - 90) * i.valor / max);
					g2.fillRoundRect(x + 0, y + 13, Math.max(3, bw), 3, 3, 3);
					g2.setColor(CINZA);
					String t = i.texto != null && i.texto.length() > 0 ? i.texto : String.valueOf(i.valor);
					g2.drawString(t, getWidth() - 18 - fm.stringWidth(t), y + fm.getAscent() - 2);
					y += 20;
					continue;
				}
				int by = y + 14;
				g2.setColor(new Color(236, 239, 245));
				g2.fillRoundRect(x, by, w, h, h, h);
				// First a grey track spans the full width, then the value bar is drawn over it.
				// Its width is at least h, so small values still show a full rounded cap. In this
				// mode texto must not be null, because it is drawn and measured directly.
				int bw = (int) ((double) w * i.valor / max);
				g2.setPaint(new GradientPaint(x, by, i.cor.brighter(), x + Math.max(bw, 1), by, i.cor));
				g2.fillRoundRect(x, by, Math.max(h, bw), h, h, h);
				g2.setColor(CINZA);
				g2.drawString(i.texto, getWidth() - 18 - fm.stringWidth(i.texto), y + fm.getAscent() - 2);
				y += passo;
			}
			g2.dispose();
		}
	}

	/** Gráfico de colunas com destaque para a última; opcionalmente com linha sobreposta na mesma escala. */
	static class Colunas extends Cartao {
		private static final long serialVersionUID = 1L;
		private final String titulo;
		private double[] v = new double[0];
		private String[] rot = new String[0];
		private boolean moeda = false;
		private String unidade = "dia";
		private boolean destacaUltimo = true;
		private double[] linha = null;
		private String nomeColunas = "";
		private String nomeLinha = "";
		private Color corLinha = LARANJA;

		Colunas(String titulo) {
			super(new BorderLayout(), AZUL);
			this.titulo = titulo;
		}

		Colunas comoMoeda() {
			this.moeda = true;
			return this;
		}

		Colunas porUnidade(String u) {
			this.unidade = u;
			return this;
		}

		Colunas semDestaque() {
			this.destacaUltimo = false;
			return this;
		}

		/** Legendas das duas séries e cor da linha sobreposta. */
		Colunas comLinha(String nomeColunas, String nomeLinha, Color corLinha) {
			this.nomeColunas = nomeColunas;
			this.nomeLinha = nomeLinha;
			this.corLinha = corLinha;
			return this;
		}

		/** Série em colunas + série da linha (mesmo tamanho). */
		void set(double[] valores, double[] segunda, String[] rotulos) {
			// A later two-argument set keeps this line series, because only this overload assigns
			// linha.
			this.linha = segunda;
			set(valores, rotulos);
		}

		void set(int[] valores, String[] rotulos) {
			double[] d = new double[valores.length];
			for (int i = 0; i < valores.length; i++)
				d[i] = valores[i];
			set(d, rotulos);
		}

		/**
		 * rotulos must have at least as many entries as valores, because painting indexes rot[i]
		 * for the labelled columns.
		 */
		void set(double[] valores, String[] rotulos) {
			this.v = valores;
			this.rot = rotulos;
			repaint();
		}

		/**
		 * Non-currency values are truncated to whole numbers. For currency, 1,234,567 becomes "1,2
		 * mi", 15,500 becomes "15,5 mil" and 999.6 rounds to "1000".
		 */
		private String curto(double x) {
			if (!moeda)
				return String.valueOf((long) x);
			if (Math.abs(x) >= 1_000_000)
				return new BigDecimal(x / 1_000_000).setScale(1, RoundingMode.HALF_UP).toString().replace('.', ',') + " mi";
			if (Math.abs(x) >= 1000)
				return new BigDecimal(x / 1000).setScale(1, RoundingMode.HALF_UP).toString().replace('.', ',') + " mil";
			return String.valueOf(Math.round(x));
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(new Font("Segoe UI", Font.BOLD, 14));
			g2.setColor(AZUL_ESCURO);
			g2.drawString(titulo, 18, 22);
			if (v.length == 0) {
				g2.dispose();
				return;
			}
			// The scale maximum starts at 1, so all-zero data still has a usable scale. maior
			// starts at v[0] so it is the true largest value, and the line values below widen the
			// scale so both series share it.
			double max = 1;
			double soma = 0;
			double maior = v[0];
			for (double d : v) {
				max = Math.max(max, d);
				maior = Math.max(maior, d);
				soma += d;
			}
			if (linha != null)
				for (double d : linha)
					max = Math.max(max, d);
			g2.setFont(F_SUB);
			g2.setColor(CINZA);
			double media = soma / v.length;
			// Example without currency: for v = {2, 3, 5} the text reads total 10, average 3.3 and
			// largest 5. The average uses BigDecimal.toString, so it has a dot rather than a
			// comma.
			String resumo = moeda
					? "total no período: " + MOEDA.format(soma) + "  |  média por " + unidade + ": "
							+ MOEDA.format(media) + "  |  maior " + unidade + ": " + MOEDA.format(maior)
					: "total no período: " + (long) soma + "  |  média por " + unidade + ": "
							+ new BigDecimal(media).setScale(1, RoundingMode.HALF_UP) + "  |  maior " + unidade + ": "
							+ (long) maior;
			g2.drawString(resumo, 18, 38);
			// The left margin is wider for currency, to fit labels such as "1,2 mi".
			int x0 = moeda ? 52 : 40;
			int yb = getHeight() - 28;
			int yt = 52;
			int larg = getWidth() - x0 - 20;
			// Integer division leaves any remaining pixels unused on the right.
			int cw = larg / v.length;
			// grade
			g2.setColor(new Color(230, 233, 240));
			g2.setStroke(new BasicStroke(1f));
			// Five gridlines mark 0, 25, 50, 75 and 100 percent of the scale maximum, and each is
			// labelled through curto.
			for (int k = 0; k <= 4; k++) {
				int yy = yb - (yb - yt) * k / 4;
				g2.drawLine(x0, yy, x0 + larg, yy);
				g2.setColor(CINZA);
				g2.drawString(curto(max * k / 4.0), 8, yy + 4);
				g2.setColor(new Color(230, 233, 240));
			}
			FontMetrics fm = g2.getFontMetrics();
			for (int i = 0; i < v.length; i++) {
				// Bar heights are truncated to whole pixels; a zero value still gets a 1-pixel
				// sliver.
				int bh = (int) ((yb - yt) * v[i] / max);
				int bx = x0 + i * cw + 3;
				Color c = (destacaUltimo && i == v.length - 1) ? VERDE : AZUL;
				g2.setPaint(new GradientPaint(bx, yb - bh, c.brighter(), bx, yb, c));
				g2.fillRoundRect(bx, yb - bh, Math.max(3, cw - 6), Math.max(bh, 1), 5, 5);
				String t = curto(v[i]);
				// A value is printed above its column only when it is positive and its text is
				// narrower than the column.
				if (v[i] > 0 && fm.stringWidth(t) < cw - 2) {
					g2.setColor(TEXTO);
					g2.drawString(t, bx + (cw - 6 - fm.stringWidth(t)) / 2, yb - bh - 3);
				}
				// X-axis labels go on every third column and on the last one. For example, with 10
				// columns they go on columns 0, 3, 6 and 9.
				if (i % 3 == 0 || i == v.length - 1) {
					g2.setColor(CINZA);
					g2.drawString(rot[i], bx - 2, yb + 15);
				}
			}
			// linha sobreposta (alinhada ao centro das colunas) com ponto final e legenda
			if (linha != null && linha.length == v.length) {
				int[] lx = new int[v.length];
				int[] ly = new int[v.length];
				for (int i = 0; i < v.length; i++) {
					lx[i] = x0 + i * cw + cw / 2;
					ly[i] = yb - (int) ((yb - yt) * linha[i] / max);
				}
				g2.setColor(corLinha);
				g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2.drawPolyline(lx, ly, lx.length);
				g2.fillOval(lx[lx.length - 1] - 3, ly[ly.length - 1] - 3, 7, 7);
				String l1 = nomeColunas;
				String l2 = nomeLinha;
				// The legend is placed so that the longer of the two names ends 18 pixels from the
				// right edge, leaving room for the 12-pixel swatch and the gap before the text.
				int xl = getWidth() - 18 - Math.max(fm.stringWidth(l1), fm.stringWidth(l2)) - 22;
				g2.setStroke(new BasicStroke(1f));
				g2.setPaint(AZUL);
				g2.fillRoundRect(xl, 14, 12, 8, 3, 3);
				g2.setColor(CINZA);
				g2.drawString(l1, xl + 17, 22);
				g2.setColor(corLinha);
				g2.setStroke(new BasicStroke(2f));
				g2.drawLine(xl, 33, xl + 12, 33);
				g2.setColor(CINZA);
				g2.drawString(l2, xl + 17, 37);
			}
			g2.dispose();
		}
	}

	/** Coluna "Dias": colore por faixa (quanto maior, mais vermelho). */
	static class RenderDias extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable t, Object val, boolean sel, boolean foco, int row,
				int col) {
			Component c = super.getTableCellRendererComponent(t, val, sel, foco, row, col);
			setHorizontalAlignment(SwingConstants.RIGHT);
			// Values that are not Integer count as 0, so they show in green.
			int dias = val instanceof Integer ? (Integer) val : 0;
			if (!sel)
				c.setForeground(dias > 30 ? VERMELHO : dias > 15 ? LARANJA : dias > 5 ? new Color(180, 130, 0) : VERDE);
			// DefaultTableCellRenderer returns itself, so this bold font applies to the returned
			// component.
			setFont(getFont().deriveFont(Font.BOLD));
			return c;
		}
	}

	/** Coluna "Itens": vermelho e negrito quando zerado. */
	static class RenderItens extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable t, Object val, boolean sel, boolean foco, int row,
				int col) {
			Component c = super.getTableCellRendererComponent(t, val, sel, foco, row, col);
			setHorizontalAlignment(SwingConstants.CENTER);
			// Only an Integer equal to 0 is flagged; any other value renders plain in TEXTO.
			boolean zero = val instanceof Integer && (Integer) val == 0;
			if (!sel)
				c.setForeground(zero ? VERMELHO : TEXTO);
			setFont(getFont().deriveFont(zero ? Font.BOLD : Font.PLAIN));
			return c;
		}
	}
}
