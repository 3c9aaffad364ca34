/*
 * Edits the per-company settings of the bank's boleto API in a single-record form. Each field is
 * bound to a column whose name matches one that SicoobApiCfg.carrega reads. The stored record is
 * loaded once a database connection is set, and a browse button fills in the certificate path. The
 * form only records values; checks such as requiring a certificate outside sandbox happen when
 * SicoobApiClient is built from the loaded configuration.
 */
package erp.financeiro.sicoobapi;

import erp.funcoes.Funcoes;
import erp.telas.EDados;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JButton;

import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPasswordFieldPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ECfgSicoobAPI extends EDados implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Stores "S" when checked and "N" otherwise. SicoobApiCfg.carrega treats only an exact "S" as
	 * active, so any other stored value disables sending.
	 */
	private final JCheckBoxPad cbAtivo = new JCheckBoxPad("Ativar integracao via API", "S", "N");
	private final JTextFieldPad txtClientId = new JTextFieldPad(JTextFieldPad.TP_STRING, 60, 0);
	private final JPasswordFieldPad txtClientSecret = new JPasswordFieldPad(100);
	private final JTextFieldPad txtArqCertPfx = new JTextFieldPad(JTextFieldPad.TP_STRING, 200, 0);
	private final JButton btArqCertPfx = new JButton("...");
	private final JPasswordFieldPad txtSenhaCertPfx = new JPasswordFieldPad(60);
	private JComboBoxPad cbAmbiente = null;
	private JComboBoxPad cbModalidade = null;
	private final JTextFieldPad txtNumeroContrato = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 10, 0);
	private final JTextFieldPad txtNumeroContaCorrente = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 10, 0);

	public ECfgSicoobAPI() {
		super();

		setTitulo("Configuracao da API Sicoob (Cobranca Bancaria)");
		setAtribos( 30, 30, 560, 400 );

		Vector<String> vLabsAmb = new Vector<String>();
		Vector<String> vValsAmb = new Vector<String>();
		vLabsAmb.addElement("Homologacao (Sandbox)");
		vLabsAmb.addElement("Producao");
		vValsAmb.addElement("H");
		vValsAmb.addElement("P");
		// Labels and stored codes pair by position, so "Producao" saves "P". isSandbox matches
		// only "H", so any value other than "H", including an empty one, is handled as production.
		cbAmbiente = new JComboBoxPad(vLabsAmb, vValsAmb, JComboBoxPad.TP_STRING, 1, 0);

		Vector<String> vLabsMod = new Vector<String>();
		Vector<Integer> vValsMod = new Vector<Integer>();
		vLabsMod.addElement("1 - Simples com registro");
		vLabsMod.addElement("3 - Caucionada");
		vLabsMod.addElement("4 - Vinculada");
		vLabsMod.addElement("5 - Carne de pagamentos");
		vLabsMod.addElement("8 - Cobranca conta capital");
		vValsMod.addElement(new Integer(1));
		vValsMod.addElement(new Integer(3));
		vValsMod.addElement(new Integer(4));
		vValsMod.addElement(new Integer(5));
		vValsMod.addElement(new Integer(8));
		// Stores the integer code, not the label. A stored 0 is turned into 1 by
		// SicoobApiCfg.carrega, so the first entry is also the fallback.
		cbModalidade = new JComboBoxPad(vLabsMod, vValsMod, JComboBoxPad.TP_INTEGER, 1, 0);

		adicDB(cbAtivo, 7, 20, 300, 20, "AtivoApiSicoob", "Ativar", true);

		adic(new JLabelPad("Client ID"), 7, 55, 150, 20);
		adicCampo(txtClientId, 7, 75, 400, 20, "ClientId", "Client ID", ListaCampos.DB_SI, false);

		adic(new JLabelPad("Client Secret"), 7, 105, 150, 20);
		adicCampo(txtClientSecret, 7, 125, 400, 20, "ClientSecret", "Client Secret", ListaCampos.DB_SI, false);

		adic(new JLabelPad("Arquivo do certificado digital (.pfx)"), 7, 155, 300, 20);
		adicCampo(txtArqCertPfx, 7, 175, 400, 20, "ArqCertPfx", "Arquivo do certificado (.pfx)", ListaCampos.DB_SI, false);
		// The button has no column. Its only effect comes through actionPerformed, which writes
		// the chosen path into txtArqCertPfx.
		adic(btArqCertPfx, 410, 175, 30, 20);

		adic(new JLabelPad("Senha do certificado"), 7, 205, 200, 20);
		adicCampo(txtSenhaCertPfx, 7, 225, 200, 20, "SenhaCertPfx", "Senha do certificado", ListaCampos.DB_SI, false);

		adic(new JLabelPad("Ambiente"), 7, 255, 200, 20);
		adicDB(cbAmbiente, 7, 275, 200, 20, "AmbienteSicoob", "Ambiente", true);

		adic(new JLabelPad("Modalidade padrao do boleto"), 220, 255, 250, 20);
		adicDB(cbModalidade, 220, 275, 250, 20, "CodModalidadeSicoob", "Modalidade", true);

		adic(new JLabelPad("Numero do contrato/cliente (Sisbr)"), 7, 305, 250, 20);
		adicCampo(txtNumeroContrato, 7, 325, 150, 20, "NumeroContratoSicoob", "Numero do contrato", ListaCampos.DB_SI, false);
		adic(new JLabelPad("Numero da conta corrente"), 220, 305, 250, 20);
		adicCampo(txtNumeroContaCorrente, 220, 325, 150, 20, "NumeroContaCorrenteSicoob", "Numero da conta corrente", ListaCampos.DB_SI, false);

		setListaCampos( true, "SICOOBAPICFG", "FN" );

		btArqCertPfx.addActionListener( this );
		btArqCertPfx.setToolTipText( "Localizar arquivo do certificado digital (.pfx)" );
	}

	@Override
	public synchronized void setConexao( Connection cn ) {
		super.setConexao( cn );
		// Loads the stored record as soon as the connection exists, so the form opens on the
		// current configuration instead of an empty one.
		lcCampos.carregaDados( false );
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {
		if (evt.getSource() == btArqCertPfx) {
			String sArq = Funcoes.getArqSelecionado( this, "Selecionar arquivo do certificado (.pfx)" );
			// A cancelled or empty selection leaves the previously typed path in place.
			if (sArq != null && sArq.length() > 0) {
				txtArqCertPfx.setVlrString( sArq );
			}
		}
		// Passes every event on, so the inherited buttons keep working after the certificate
		// button is handled.
		super.actionPerformed( evt );
	}
}
