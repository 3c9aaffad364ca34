/*
 * Holds the data of one item: item and product codes, quantity, price, product, net and discount
 * values, an observation and a numDente number, with plain getters and setters and no validation
 * or derived values.
 */
package erp.funcoes;

import java.math.BigDecimal;

public class Item {
    private int codItOS;
    private int codProd;
    private BigDecimal qtdItOS;
    private BigDecimal precoItOS;
    private BigDecimal vlrProdItOS;
    private BigDecimal vlrLiqItOS;
    private BigDecimal vlrDescItOS;
    private String obsItOS;
    private int numDente;

    /**
     * Leaves the int fields at 0 and the BigDecimal and String fields null until they are set.
     */
    public Item() {
    }

    /**
     * Stores each argument as given, with no checks; the fields take the BigDecimal references
     * passed in.
     */
    public Item(int codItOS, int codProd, BigDecimal qtdItOS, BigDecimal precoItOS, BigDecimal vlrProdItOS, BigDecimal vlrLiqItOS, BigDecimal vlrDescItOS, String obsItOS, int numDente) {
        this.codItOS = codItOS;
        this.codProd = codProd;
        this.qtdItOS = qtdItOS;
        this.precoItOS = precoItOS;
        this.vlrProdItOS = vlrProdItOS;
        this.vlrLiqItOS = vlrLiqItOS;
        this.vlrDescItOS = vlrDescItOS;
        this.obsItOS = obsItOS;
        this.numDente = numDente;
    }

    public int getCodItOS() {
        return codItOS;
    }

    public void setCodItOS(int codItOS) {
        this.codItOS = codItOS;
    }

    /**
     * Spelled with a lowercase c, unlike the other accessors, so callers must use getcodProd and
     * setcodProd exactly.
     */
    public int getcodProd() {
        return codProd;
    }

    public void setcodProd(int codProd) {
        this.codProd = codProd;
    }

    public BigDecimal getQtdItOS() {
        return qtdItOS;
    }

    public void setQtdItOS(BigDecimal qtdItOS) {
        this.qtdItOS = qtdItOS;
    }

    public BigDecimal getPrecoItOS() {
        return precoItOS;
    }

    public void setPrecoItOS(BigDecimal precoItOS) {
        this.precoItOS = precoItOS;
    }

    public BigDecimal getVlrProdItOS() {
        return vlrProdItOS;
    }

    public void setVlrProdItOS(BigDecimal vlrProdItOS) {
        this.vlrProdItOS = vlrProdItOS;
    }

    public BigDecimal getVlrLiqItOS() {
        return vlrLiqItOS;
    }

    public void setVlrLiqItOS(BigDecimal vlrLiqItOS) {
        this.vlrLiqItOS = vlrLiqItOS;
    }

    public BigDecimal getVlrDescItOS() {
        return vlrDescItOS;
    }

    public void setVlrDescItOS(BigDecimal vlrDescItOS) {
        this.vlrDescItOS = vlrDescItOS;
    }

    public String getObsItOS() {
        return obsItOS;
    }

    public void setObsItOS(String obsItOS) {
        this.obsItOS = obsItOS;
    }

    public int getNumDente() {
        return numDente;
    }

    public void setNumDente(int numDente) {
        this.numDente = numDente;
    }

    /**
     * Only obsItOS is quoted, so a null observation prints as obsItOS='null', while null
     * BigDecimals print as a bare null.
     */
    @Override
    public String toString() {
        return "Item{" +
                "codItOS=" + codItOS +
                ", codProd=" + codProd +
                ", qtdItOS=" + qtdItOS +
                ", precoItOS=" + precoItOS +
                ", vlrProdItOS=" + vlrProdItOS +
                ", vlrLiqItOS=" + vlrLiqItOS +
                ", vlrDescItOS=" + vlrDescItOS +
                ", obsItOS='" + obsItOS + '\'' +
                ", numDente=" + numDente +
                '}';
    }
}
