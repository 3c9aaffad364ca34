package erp.funcoes;

import erp.telas.Aplicativo;

import java.sql.Connection;

import org.elsatia.componentes.ListaCampos;

/** Dados de e-mail de um documento impresso (destinatário). */
public class EmailBean {

	private String para = "";

	public String getPara() {
		return para;
	}

	public void setPara( String para ) {
		// A null becomes "". Values are stored trimmed.
		this.para = para == null ? "" : para.trim();
	}

	/** E-mail cadastrado do cliente ("" se não houver). */
	public static String getEmailCli( int iCodCli, Connection con ) {
		// The branch comes from the master filial of VDCLIENTE. A query error also gives "", after
		// the message is shown.
		return ConsultaBD.str( con, "SELECT EMAILCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "VDCLIENTE" ), iCodCli );
	}
}
