/*
 * Screen that duplicates an MDF-e: the user picks a source record by code, lcMDFe loads its
 * document type, series, number, emission date, block flag and status read-only, and Executar runs
 * copiar. copiar confirms, asks FuncoesMDFe300.sincronizaMDFe for the copy and writes the returned
 * code into the destination field. It then offers to open that new record in an EMDFe screen.
 * lcMDFe queries through the connection given in setConexao.
 */
package erp.mdfe;

import erp.funcoes.Funcoes;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ECopiaMDFe extends EFilho implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinDocto = new JPanelPad(350, 100);

	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JTextFieldPad txtCodMDFe = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	
	/**
	 * The destination code is not registered in lcMDFe, so loads leave it alone; copiar overwrites
	 * it with the new record's code.
	 */
	private JTextFieldPad txtCodMDFeDest = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtCodDocFisc = new JTextFieldFK(JTextFieldPad.TP_STRING, 2, 0);

	private JTextFieldFK txtSerie = new JTextFieldFK(JTextFieldPad.TP_STRING, 6, 0); 

	private JTextFieldFK txtNumero = new JTextFieldFK(JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * The block and status fields are registered in lcMDFe but never placed on pinDocto, so they
	 * only hold loaded values.
	 */
	private JTextFieldFK txtBloqMDFe = new JTextFieldFK(JTextFieldPad.TP_STRING,  1, 0);

	private JTextFieldFK txtStatusMDFe = new JTextFieldFK(JTextFieldPad.TP_STRING,  1, 0);
	
	private JTextFieldFK txtDtEmissao = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	private JButton btCopiar = new JButton( "Executar", Icone.novo("btExecuta.gif") );

	/**
	 * Declared here, hiding the btSair inherited from EFilho, so the footer layout and
	 * actionPerformed both use this button.
	 */
	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));

	private ListaCampos lcMDFe = new ListaCampos(this);

	public ECopiaMDFe() {

		super(false);
		setTitulo("Cópia de MDFe");
		setAtribos(50, 50, 500, 210);
		Funcoes.setBordReq(txtCodMDFe);
		txtNumero.setAtivo(false);
		txtSerie.setAtivo(false);
		txtStatusMDFe.setAtivo(false);
		txtBloqMDFe.setAtivo(false);

		lcMDFe.add(new GuardaCampo( txtCodMDFe, "CodMDFe", "Cód.MDFe", ListaCampos.DB_PK, false));
		lcMDFe.add(new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.Fisc.", ListaCampos.DB_SI, false));
		lcMDFe.add(new GuardaCampo( txtSerie, "Serie", "Série", ListaCampos.DB_SI, false));
		lcMDFe.add(new GuardaCampo( txtNumero, "Numero", "Número", ListaCampos.DB_SI, false));
		lcMDFe.add(new GuardaCampo( txtDtEmissao, "DtEmissao", "Dt.Emissão", ListaCampos.DB_SI, false ));
		lcMDFe.add(new GuardaCampo( txtBloqMDFe, "BloqMDFe", "Bloqueio", ListaCampos.DB_SI, false  ));
		lcMDFe.add(new GuardaCampo( txtStatusMDFe, "StatusMDFe", "Status MDFe", ListaCampos.DB_SI, false ));
		lcMDFe.montaSql(false, "MDFE", "SP");
		lcMDFe.setReadOnly(true);
		lcMDFe.addCarregaListener(this);
		txtCodMDFe.setTabelaExterna(lcMDFe);
		txtCodMDFe.setFK(true);
		txtCodMDFe.setNomeCampo("CodMDFe");

		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		btSair.setPreferredSize(new Dimension(100, 30));
		pnRod.setPreferredSize(new Dimension(350, 30));
		pnRod.add(btSair, BorderLayout.EAST);
		c.add(pnRod, BorderLayout.SOUTH);
		c.add(pinDocto, BorderLayout.CENTER);

		btCopiar.setToolTipText("Copiar MDFe");
		
		pinDocto.adic(new JLabelPad("Cód.MDFe"), 7, 0, 100, 20);
		pinDocto.adic(txtCodMDFe, 7, 20, 100, 20);
		pinDocto.adic(new JLabelPad("Cód.Doc.Fisc."), 110, 0, 80, 20);
		pinDocto.adic(txtCodDocFisc,110, 20, 80, 20);
		pinDocto.adic(new JLabelPad("Série"), 193, 0, 50, 20);
		pinDocto.adic(txtSerie, 193, 20, 50, 20);
		pinDocto.adic(new JLabelPad("Número"), 246, 0, 80, 20);
		pinDocto.adic(txtNumero, 246, 20, 80, 20);
		pinDocto.adic(new JLabelPad("Dt.Emissão"), 329, 0, 80, 20);
		pinDocto.adic(txtDtEmissao, 329, 20, 80, 20);
		pinDocto.adic(new JLabelPad("Cód.MDFe Dest."), 7, 40, 100, 20);
		pinDocto.adic(txtCodMDFeDest, 7, 60, 100, 20);
		pinDocto.adic( btCopiar, 7, 90, 120, 30 );

		btSair.addActionListener(this);
		btCopiar.addActionListener(this);
	}

	/**
	 * Registered on lcMDFe in the constructor; both handlers only call getListaCampos and discard
	 * the result.
	 */
	public void beforeCarrega(CarregaEvent ce) {

		ce.getListaCampos();
	}

	public void afterCarrega(CarregaEvent ce) {

		ce.getListaCampos();
	}

	public void copiar() {

		int iCodMDFe = 0;

		iCodMDFe = txtCodMDFe.getVlrInteger();

		// A zero code means no source record is chosen, so the copy stops with the focus back on
		// the code field.
		if (iCodMDFe == 0) {
			Funcoes.mensagemInforma(this, "Nenhum MDFe foi selecionado!");
			txtCodMDFe.requestFocus();
			return;
		}

		// 1 = resposta "Não"
		if ( Funcoes.mensagemConfirma( this, "Deseja realmente copiar este MDFe?" ) == JOptionPane.NO_OPTION) {
			// Only a NO_OPTION answer stops here; any other value returned by mensagemConfirma
			// goes on to the copy.
			return;
		}

		// The same connection con is passed in both connection arguments, and the returned integer
		// is taken as the new record's code and shown in the destination field.
		txtCodMDFeDest.setVlrInteger( FuncoesMDFe300.sincronizaMDFe( con, con, txtCodMDFe.getVlrInteger(), false, true));

		if ( Funcoes.mensagemConfirma( null, "Novo MDFe criado! Cód: " + txtCodMDFeDest.getVlrInteger().intValue() + "\n" + "Deseja carregar na tela de MDFe?" ) == JOptionPane.YES_OPTION ) {
			// The EMDFe screen is handed to fPrim.criatela together with con before exec loads the
			// new code into it.
			EMDFe tela = new EMDFe();
			fPrim.criatela( "MDFe", tela, con );
			tela.exec(txtCodMDFeDest.getVlrInteger());
		}
	}

	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == btSair) {
			this.dispose();
		} else if (evt.getSource() == btCopiar) {
			copiar();
		}
	}

	/**
	 * lcMDFe needs this connection too, because the source lookups by code are run through it.
	 */
	public void setConexao(Connection cn) {

		super.setConexao(cn);
		lcMDFe.setConexao(cn);
	}
}
