/*
 * Asks for the client and the payment plan of a copied service order. liga links each code field
 * to a read-only lookup list that shows its description. setConexao gives the connection to both
 * lists, and getValores returns the two codes to the caller.
 */
package erp.base;

import erp.telas.EEDialogo;

import java.awt.Component;
import java.sql.Connection;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cópia de uma ordem de serviço: cliente e plano de pagamento da cópia (vazio mantém os da original). */
public class DLCopiaOS extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private ListaCampos lcCli = new ListaCampos( this );

	private ListaCampos lcPlanoPag = new ListaCampos( this );

	public DLCopiaOS( Component cOrig ) {
		super( cOrig );
		setTitulo( "Copiar ordem de serviço" );
		setAtribos( 420, 190 );
		liga( lcCli, txtCodCli, txtRazCli, "CodCli", "RazCli", "CLIENTE", "VD" );
		liga( lcPlanoPag, txtCodPlanoPag, txtDescPlanoPag, "CodPlanoPag", "DescPlanoPag", "PLANOPAG", "FN" );
		adic( new JLabelPad( "Cód.cli." ), 7, 5, 80, 20 );
		adic( txtCodCli, 7, 25, 80, 20 );
		adic( new JLabelPad( "Razão social do cliente (vazio mantém o da OS)" ), 90, 5, 300, 20 );
		adic( txtRazCli, 90, 25, 300, 20 );
		adic( new JLabelPad( "Cód.p.pag." ), 7, 45, 80, 20 );
		adic( txtCodPlanoPag, 7, 65, 80, 20 );
		adic( new JLabelPad( "Plano de pagamento (vazio mantém o da OS)" ), 90, 45, 300, 20 );
		adic( txtDescPlanoPag, 90, 65, 300, 20 );
		setPrimeiroFoco( txtCodCli );
	}

	/** Pesquisa (F2) de uma tabela externa pelo código, mostrando a descrição. */
	static void liga( ListaCampos lc, JTextFieldPad txtCod, JTextFieldFK txtDesc, String sCod, String sDesc, String sTabela, String sPrefixo ) {
		// Package-level shortcut in which the code is not required.
		liga( lc, txtCod, txtDesc, sCod, sDesc, sTabela, sPrefixo, false );
	}

	/** Como o anterior; com bRequerido o código é requerido. */
	public static void liga( ListaCampos lc, JTextFieldPad txtCod, JTextFieldFK txtDesc, String sCod, String sDesc, String sTabela, String sPrefixo,
			boolean bRequerido ) {
		// The code is the key, with txtDesc as the field that shows the description found; the
		// description is a plain selected column.
		lc.add( new GuardaCampo( txtCod, sCod, "Código", ListaCampos.DB_PK, txtDesc, bRequerido ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, "Descrição", ListaCampos.DB_SI, false ) );
		lc.montaSql( false, sTabela, sPrefixo );
		// Read-only, so the lookup lists only read the external table.
		lc.setReadOnly( true );
		// Links the code field to its list and marks it as a foreign-key field.
		txtCod.setTabelaExterna( lc );
		txtCod.setFK( true );
	}

	/**
	 * Both lookup lists need the connection before any code can be looked up.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcPlanoPag.setConexao( cn );
	}

	/** Plano de pagamento e cliente da cópia, nesta ordem; 0 mantém o da OS copiada. */
	public int[] getValores() {
		// With plan 3 and client 15 this gives {3, 15}; callers must read index 0 as the plan.
		return new int[] { txtCodPlanoPag.getVlrInteger(), txtCodCli.getVlrInteger() };
	}
}
