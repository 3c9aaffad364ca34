package erp.base;

import java.sql.Connection;

/** Cadastro de clientes aberto pela ordem de serviço, já carregado com o cliente dela. */
public class EClienteSimp extends ECliente {

	private static final long serialVersionUID = 1L;

	/**
	 * The connection is set first because exec(int) loads from the database. A code of zero or
	 * less leaves the form empty instead of searching for it.
	 */
	public void exec( int iCodCli, Connection cn ) {
		setConexao( cn );
		if ( iCodCli > 0 ) exec( iCodCli );
	}
}
