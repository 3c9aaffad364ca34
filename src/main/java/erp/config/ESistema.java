/*
 * Provides the edit form for SISTEMA rows: a numeric code as the key, a description and a
 * free-text comment. It registers post and delete listeners on lcCampos whose hooks are empty.
 */
package erp.config;

import erp.telas.EDados;

import javax.swing.JScrollPane;

import org.elsatia.acao.DeleteEvent;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ESistema extends EDados implements PostListener, DeleteListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodSis = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtDescSis = new JTextFieldPad(JTextFieldPad.TP_STRING, 50, 0);

	private JTextAreaPad txaComentSis = new JTextAreaPad(0);

	private JScrollPane spnObs = new JScrollPane(txaComentSis);

	public ESistema() {

		super();

		setTitulo("Cadastro de Sistemas");
		setAtribos(50, 50, 420, 220);

		lcCampos.setUsaME(false);

		adicCampo(txtCodSis, 7, 20, 80, 20, "CodSis", "Cód.Sistema", ListaCampos.DB_PK, true);
		adicCampo(txtDescSis, 90, 20, 282, 20, "DescSis", "Descrição do Sistema", ListaCampos.DB_SI, true);

		// The text area is bound to ComentSis without a position. It is then placed on screen
		// through spnObs, with the separate label added on the next line.
		adicDBLiv(txaComentSis, "ComentSis", "Comentário", false);

		adic(new JLabelPad("Comentário"), 7, 40, 100, 20);

		adic(spnObs, 7, 60, 365, 60);

		setListaCampos(false, "SISTEMA", "SG");

		lcCampos.addPostListener(this);
		lcCampos.addDeleteListener(this);
		lcCampos.setQueryInsert(false);
	}

	/**
	 * These four hooks are empty and only satisfy PostListener and DeleteListener.
	 */
	public void beforePost(PostEvent pevt) {
	}

	public void beforeDelete(DeleteEvent devt) {
	}

	public void afterPost(PostEvent pevt) {
	}

	public void afterDelete(DeleteEvent devt) {
	}
}
