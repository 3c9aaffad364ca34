/*
 * Dialog that collects one predominant-product entry: a cargo type picked from a fixed list, a
 * product description, origin and destination CEPs and an NCM code, which callers read back
 * through the getters. The input components are static, so every instance of the dialog lays out
 * and reads the very same components, and values typed during one opening are still there at the
 * next.
 */
package erp.mdfe;

import erp.telas.EDialogo;

import java.sql.Connection;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.elsatia.componentes.JTextFieldPad;

public class DLProdPred extends EDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Each item starts with a two-digit code followed by " - ", and getTipoCarga relies on that
	 * prefix to cut the code out.
	 */
	private static JComboBox<String> cbTipoCarga = new JComboBox<String>(new String[] { "01 - Granel sólido",
			"02 - Granel líquido", "03 - Frigorificada", "04 - Conteinerizada", "05 - Carga Geral", "06 - Neogranel",
			"07 - Perigosa (granel sólido)", "08 - Perigosa (granel líquido)", "09 - Perigosa (carga frigorificada)",
			"10 - Perigosa (conteinerizada)", "11 - Perigosa (carga geral)" });

	private static JTextFieldPad txtDescProduto = new JTextFieldPad(JTextFieldPad.TP_STRING, 60, 0);

	private static JTextFieldPad txtCepOrigem = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	private static JTextFieldPad txtCepDestino = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	private static JTextFieldPad txtNCM = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	public DLProdPred() {

		setTitulo("Produtos Predominantes", this.getClass().getName());
		setAtribos(400, 220);

		adic(new JLabel("Tipo de Carga"), 7, 00, 150, 20);
		adic(cbTipoCarga, 7, 20, 250, 20);
		adic(new JLabel("Descrição do Produto"), 7, 40, 250, 20);
		adic(txtDescProduto, 7, 60, 300, 20);
		adic(new JLabel("CEP da Origem"), 7, 100, 100, 20);
		adic(txtCepOrigem, 7, 120, 100, 20);
		txtCepOrigem.setMascara(113);
		adic(new JLabel("CEP do Destino"), 110, 100, 100, 20);
		adic(txtCepDestino, 110, 120, 100, 20);
		txtCepDestino.setMascara(113);
		adic(new JLabel("NCM"), 213, 100, 100, 20);
		adic(txtNCM, 213, 120, 100, 20);
	}

	public String getTipoCarga() {
		String valor = (String) cbTipoCarga.getSelectedItem();
		// Keeps only the first two characters, e.g. "05 - Carga Geral" gives "05"; a JComboBox
		// built from an array starts with its first item selected, so the default result is "01".
		return valor.substring(0, 2);
	}

	public String getDescProduto() {
		return txtDescProduto.getVlrString();
	}

	public String getCepOrigem() {
		return txtCepOrigem.getVlrString();
	}

	public String getCepDestino() {
		return txtCepDestino.getVlrString();
	}

	public String getNCM() {
		return txtNCM.getVlrString();
	}

	public void setConexao(Connection cn) {
		super.setConexao(cn);
	}
}
