package erp.base;

/** Compra com NF-e, variante aberta pela importação de XML quando a tela de compra não é ECompraNFe. */
public class ECompraNFeM01 extends ECompraNFe {

	/**
	 * Adds no members, so it behaves exactly as ECompraNFe.
	 */
	private static final long serialVersionUID = 1L;
}
