/*
 * Shows one rounded card per account in a five-column grid, colored by the sign of the balance and
 * the account type, and sizes itself to the number of grid rows. setCarregando and setContas each
 * rebuild the grid from scratch. setContas pairs each account with the entry of the same name in
 * the previous day's list, so its card can show the change.
 */
package erp.gestao;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Seção "Saldo por conta": um cartão por conta bancária ou caixa, cada um com
 * seu saldo, sem soma entre contas. Quando há saldos anteriores, cada cartão
 * mostra a variação em relação ao dia anterior.
 */
public class PainelSaldosContas extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Sets the grid width, the number of padding cells and the row count used for the preferred
     * height.
     */
    private static final int COLUNAS = 5;

    private final JLabel lbTitulo = new JLabel( "Saldo por conta e caixa" );
    private final JLabel lbSub = new JLabel( "cada conta separada, sem soma" );
    private final JPanel grade = new JPanel();

    public PainelSaldosContas() {
        super( new BorderLayout( 0, 6 ) );
        setOpaque( false );
        setAlignmentX( Component.LEFT_ALIGNMENT );
        setBorder( BorderFactory.createEmptyBorder( 6, 0, 6, 0 ) );

        lbTitulo.setFont( new Font( "Arial", Font.BOLD, 14 ) );
        lbTitulo.setForeground( DashUI.AZUL_ESCURO );
        lbSub.setFont( new Font( "Arial", Font.PLAIN, 11 ) );
        lbSub.setForeground( DashUI.CINZA );

        JPanel topo = new JPanel( new GridLayout( 2, 1 ) );
        topo.setOpaque( false );
        topo.add( lbTitulo );
        topo.add( lbSub );
        add( topo, BorderLayout.NORTH );

        grade.setOpaque( false );
        grade.setLayout( new GridLayout( 0, COLUNAS, 10, 10 ) );
        add( grade, BorderLayout.CENTER );

        setCarregando();
    }

    /**
     * Width can stretch, but height is held at the preferred value, so layouts that respect
     * maximum size do not stretch the section vertically.
     */
    @Override
    public Dimension getMaximumSize() {
        return new Dimension( Integer.MAX_VALUE, getPreferredSize().height );
    }

    /**
     * Swaps the grid for a single placeholder card with no balance, which therefore shows only its
     * text.
     */
    public void setCarregando() {
        grade.removeAll();
        grade.add( new Cartao( "Carregando...", "", null, null ) );
        grade.revalidate();
        grade.repaint();
    }

    /**
     * @param contas lista {@code [nome, tipo("B" = conta bancária), saldo(BigDecimal)]}
     * @param anterior mesmos itens do dia anterior (pode ser null) — o delta do
     *   cartão é o saldo atual menos o saldo de mesmo nome em {@code anterior}
     */
    public void setContas( List<Object[]> contas, List<Object[]> anterior ) {
        grade.removeAll();
        if ( contas == null || contas.isEmpty() ) {
            grade.add( new Cartao( "Nenhuma conta ativa", "", null, null ) );
        }
        else {
            // Matching is by name through equals. If several previous entries share a name, the
            // last one wins; with no match, ant stays null and the card shows no variation.
            for ( Object[] c : contas ) {
                BigDecimal ant = null;
                if ( anterior != null ) {
                    for ( Object[] a : anterior ) {
                        if ( a[0].equals( c[0] ) ) {
                            ant = (BigDecimal) a[2];
                        }
                    }
                }
                grade.add( new Cartao( (String) c[0], (String) c[1], (BigDecimal) c[2], ant ) );
            }
            // completa a última linha da grade com painéis vazios
            int resto = contas.size() % COLUNAS;
            for ( int i = 0; ( resto != 0 && i < ( COLUNAS - resto ) ); i++ ) {
                JPanel vazio = new JPanel();
                vazio.setOpaque( false );
                grade.add( vazio );
            }
        }
        // Example: 7 accounts give ceil(7/5) = 2 rows, so the height is 56 + 172 = 228. An empty
        // list still counts as 1 row, giving 142.
        int linhas = Math.max( 1, (int) Math.ceil( ( contas == null ? 1 : contas.size() ) / (double) COLUNAS ) );
        setPreferredSize( new Dimension( 100, 56 + ( linhas * 86 ) ) );
        grade.revalidate();
        grade.repaint();
        revalidate();
    }

    private static class Cartao extends JPanel {

        private static final long serialVersionUID = 1L;

        private final String nome;
        private final String tipo;
        private final BigDecimal saldo;
        private final BigDecimal anterior;

        Cartao( String nome, String tipo, BigDecimal saldo, BigDecimal anterior ) {
            this.nome = nome;
            this.tipo = tipo;
            this.saldo = saldo;
            this.anterior = anterior;
            setOpaque( false );
            setPreferredSize( new Dimension( 150, 76 ) );
        }

        @Override
        protected void paintComponent( Graphics g ) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            int w = getWidth() - 3;
            int h = getHeight() - 3;
            // Red for a negative balance; otherwise blue for type "B" and green for everything
            // else.
            boolean negativo = ( saldo != null && saldo.signum() < 0 );
            Color cor = negativo ? DashUI.VERMELHO : ( "B".equals( tipo ) ? DashUI.AZUL : DashUI.VERDE );

            // A translucent copy offset by 3 pixels acts as a shadow. The colored left stripe is
            // squared off on its inner edge, and a white strip separates it from the text.
            g2.setColor( new Color( 0, 0, 0, 18 ) );
            g2.fillRoundRect( 3, 3, w, h, 12, 12 );
            g2.setColor( Color.WHITE );
            g2.fillRoundRect( 0, 0, w, h, 12, 12 );
            g2.setColor( cor );
            g2.fillRoundRect( 0, 0, 6, h, 6, 6 );
            g2.fillRect( 3, 0, 3, h );
            g2.setColor( Color.WHITE );
            g2.fillRect( 6, 0, 3, h );

            g2.setFont( new Font( "Arial", Font.BOLD, 11 ) );
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor( DashUI.CINZA );
            String n = ( nome == null ? "" : nome );
            // Two characters are dropped at a time until the name fits within w - 24 or is no
            // longer than 3 characters.
            while ( ( n.length() > 3 ) && ( fm.stringWidth( n ) > ( w - 24 ) ) ) {
                n = n.substring( 0, n.length() - 2 );
            }
            // A marker character is appended only when the name was shortened.
            if ( !n.equals( nome ) ) {
                n = n.trim() + "\u0085";
            }
            g2.drawString( n, 16, 20 );

            // Cards without a balance (the placeholders) stop after the name.
            if ( saldo != null ) {
                g2.setFont( new Font( "Arial", Font.BOLD, 17 ) );
                g2.setColor( negativo ? DashUI.VERMELHO : DashUI.TEXTO );
                g2.drawString( DashUI.MOEDA.format( saldo ), 16, 44 );
                g2.setFont( new Font( "Arial", Font.PLAIN, 10 ) );
                g2.setColor( DashUI.CINZA );
                String rodape = "B".equals( tipo ) ? "conta bancária" : "caixa";
                if ( anterior != null ) {
                    // Example: a balance of 1500.00 against 1200.00 the day before gives d =
                    // 300.00, so the footer adds "▲ " followed by 300.00 formatted as currency.
                    BigDecimal d = saldo.subtract( anterior );
                    rodape += ( ( d.signum() == 0 ) ? "  |  sem variação" : "  |  " + ( d.signum() > 0 ? "▲ " : "▼ " ) + DashUI.MOEDA.format( d.abs() ) + " vs dia anterior" );
                }
                g2.drawString( rodape, 16, 62 );
            }
            g2.dispose();
        }
    }
}
