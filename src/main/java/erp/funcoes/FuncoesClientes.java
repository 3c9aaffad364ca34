/*
 * Reads, updates and counts client rows in VDCLIENTE. Every statement is scoped to
 * Aplicativo.iCodEmp and the filial from filial(), and single-client calls add the client code
 * through CHAVE. Boolean readers return true only for an exact "S", so "s", NULL or any other
 * value reads as false.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.sql.Connection;

import org.elsatia.componentes.ListaCampos;

/** Consultas e atualizações do cadastro de clientes (VDCLIENTE). */
public class FuncoesClientes {

	/**
	 * Key suffix shared by the single-client statements. Its placeholders are empresa, filial and
	 * client code in that order, so they are always bound after any SET value.
	 */
	private static final String CHAVE = " WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?";

	private static int filial() {
		return ListaCampos.getMasterFilial( "VDCLIENTE" );
	}

	public static boolean ativoCli( Connection con, int iCodCli ) {
		return "S".equals( ConsultaBD.str( con, "SELECT ATIVOCLI FROM VDCLIENTE" + CHAVE, Aplicativo.iCodEmp, filial(), iCodCli ) );
	}

	/** Ativa ("S") ou inativa ("N") o cliente. */
	public static void ativacaoCli( Connection con, int iCodCli, String sAtivo ) {
		// sAtivo comes first because the SET placeholder precedes the three key placeholders of
		// CHAVE.
		ConsultaBD.atualiza( con, "UPDATE VDCLIENTE SET ATIVOCLI=?" + CHAVE, sAtivo, Aplicativo.iCodEmp, filial(), iCodCli );
	}

	public static int getCodProxCli( Connection con ) {
		// COALESCE turns the NULL MAX of an empty filial into 0, so the first client gets code 1.
		// Otherwise the result is the highest code plus one.
		return ConsultaBD.inteiro( con, "SELECT COALESCE(MAX(CODCLI),0)+1 FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=?", Aplicativo.iCodEmp, filial() );
	}

	public static int getQtdTotalClientes( Connection con ) {
		return ConsultaBD.inteiro( con, "SELECT COUNT(*) FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=?", Aplicativo.iCodEmp, filial() );
	}

	public static int getQtdClientesAtivos( Connection con ) {
		return ConsultaBD.inteiro( con, "SELECT COUNT(*) FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND ATIVOCLI='S'", Aplicativo.iCodEmp, filial() );
	}

	/** CPF do cliente, ou o CNPJ quando não houver CPF. */
	public static String getCPFCli( Connection con, int iCodCli ) {
		// COALESCE falls back to CNPJCLI only when CPFCLI is NULL. A CPF stored as an empty string
		// is returned as is.
		return ConsultaBD.str( con, "SELECT COALESCE(CPFCLI, CNPJCLI) FROM VDCLIENTE" + CHAVE, Aplicativo.iCodEmp, filial(), iCodCli );
	}

	public static boolean getConsFinal( Connection con, int iCodCli ) {
		return "S".equals( ConsultaBD.str( con, "SELECT CONSUMFINAL FROM VDCLIENTE" + CHAVE, Aplicativo.iCodEmp, filial(), iCodCli ) );
	}

	/** Marca o cliente como consumidor final. */
	public static void setConsFinal( Connection con, int iCodCli ) {
		ConsultaBD.atualiza( con, "UPDATE VDCLIENTE SET CONSUMFINAL='S'" + CHAVE, Aplicativo.iCodEmp, filial(), iCodCli );
	}

	public static void setInscEstadual( Connection con, int iCodCli, String sInscricao ) {
		ConsultaBD.atualiza( con, "UPDATE VDCLIENTE SET INSCCLI=?" + CHAVE, sInscricao, Aplicativo.iCodEmp, filial(), iCodCli );
	}
}
