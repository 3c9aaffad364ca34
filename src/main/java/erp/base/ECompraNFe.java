package erp.base;

/** Compra com os dados da NF-e de entrada (chave e protocolo). */
public class ECompraNFe extends ECompra {

	private static final long serialVersionUID = 1L;

	public ECompraNFe() {
		super( true );
	}
}
