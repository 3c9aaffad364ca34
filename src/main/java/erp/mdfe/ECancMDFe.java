/*
 * Screen for cancelling an MDF-e: the user enters a record code, lcMDFe loads that record's
 * document type, series, number, key, block flag and status into read-only fields, and the user
 * writes a justification and presses Cancelar. actionPerformed passes the loaded code and status
 * to cancelar. cancelar validates the input and asks for confirmation. For document type "58" with
 * status "N", it then generates, signs and sends the cancellation event through EmissorMDFe300 and
 * reads the SEFAZ reply from FuncoesMDFe300's static getters. Each accepted cancellation sets the
 * record's status to "C" and reloads it through lcMDFe.
 */
package erp.mdfe;

import erp.base.DLOrientacaoRejeicao;
import erp.funcoes.Funcoes;
import erp.nfe.OrientacaoRejeicao;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ECancMDFe extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad(350, 100);

	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	
	private JTextFieldPad txtCodMDFe = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	
	private JTextFieldPad txtNumero = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	
	private JTextFieldPad txtCodDocFisc  = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);
	
	private JTextFieldPad txtSerie  = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	private JTextFieldPad txtChaveMDFe  = new JTextFieldPad(JTextFieldPad.TP_STRING, 44, 0);

	private JTextFieldPad txtStatusMDFe  = new JTextFieldPad(JTextFieldPad.TP_STRING,  1, 0);

	private JTextFieldPad txtBloqMDFe  = new JTextFieldPad(JTextFieldPad.TP_STRING,  1, 0);

	private JTextAreaPad txaTxtJustifica = new JTextAreaPad(500);
	
	private JButton btCancelar = new JButton( "Cancelar", Icone.novo("btCancelar.gif") );
	
	boolean Shift = false;
	
	boolean Ctrl = false;
	
	private ListaCampos lcMDFe = new ListaCampos(this);

	public ECancMDFe() {

		super(false);
		setTitulo("Cancelamento do MDFe");
		setAtribos(50, 50, 465, 300);
		Funcoes.setBordReq(txtCodMDFe);

		txtNumero.setAtivo(false);
		txtCodDocFisc.setAtivo(false);
		txtSerie.setAtivo(false);
		txtStatusMDFe.setAtivo(false);
		
		lcMDFe.add(new GuardaCampo( txtCodMDFe, "CodMDFe", "Cód.MDF-e", ListaCampos.DB_PK, null, false));
		lcMDFe.add(new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.fisc.", ListaCampos.DB_SI, null,false));
		lcMDFe.add(new GuardaCampo( txtSerie, "Serie", "Série", ListaCampos.DB_SI, null,false));
		lcMDFe.add(new GuardaCampo( txtNumero, "Numero", "Número", ListaCampos.DB_SI, null,false));
		// The key and block fields are registered but never added to pinCab, so they only carry
		// loaded values; cancelar reads the key from txtChaveMDFe when it builds the event.
		lcMDFe.add(new GuardaCampo( txtChaveMDFe, "ChaveMDFe", "Chave", ListaCampos.DB_SI, false));
		lcMDFe.add(new GuardaCampo( txtBloqMDFe, "BloqMDFe", "Bloqueio", ListaCampos.DB_SI, false ));
		lcMDFe.add(new GuardaCampo( txtStatusMDFe, "StatusMDFe", "Status MDFe", ListaCampos.DB_SI, null,false));
		lcMDFe.montaSql(false, "MDFE", "SP");
		lcMDFe.setReadOnly(true);
		txtCodMDFe.setTabelaExterna(lcMDFe);
		txtCodMDFe.setFK(true);
		txtCodMDFe.setNomeCampo("CodMDFe");

		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		btSair.setPreferredSize(new Dimension(100, 30));
		pnRod.setPreferredSize(new Dimension(350, 30));
		pnRod.add(btSair, BorderLayout.EAST);
		c.add(pnRod, BorderLayout.SOUTH);
		c.add(pinCab, BorderLayout.CENTER);

		btCancelar.setToolTipText("Cancela MDF-e");
		pinCab.adic(new JLabelPad("Cód.MDF-e"), 7, 0, 80, 20);
		pinCab.adic(txtCodMDFe, 7, 20, 80, 20);
		pinCab.adic(new JLabelPad("Cód.Doc.fisc."), 90, 0, 73, 20);
		pinCab.adic(txtCodDocFisc,90, 20, 73, 20);
		pinCab.adic(new JLabelPad("Série"), 166, 0, 57, 20);
		pinCab.adic(txtSerie, 166, 20, 57, 20);
		pinCab.adic(new JLabelPad("Nº Docto"), 226, 0, 67, 20);
		pinCab.adic(txtNumero, 226, 20, 67, 20);
		pinCab.adic(new JLabelPad("Status"), 396, 0, 50, 20);
		pinCab.adic(txtStatusMDFe,396, 20, 50, 20);
		pinCab.adic(new JLabelPad("Justificativa(Com mais de 15 caracteres)"), 7, 40, 280, 20);
		pinCab.adic(new JScrollPane(txaTxtJustifica), 5, 60, 441, 133);
		pinCab.adic(btCancelar, 7, 200, 130, 30);

		btSair.setToolTipText("Fecha a Tela (Shift + F4)");
		btSair.addKeyListener(this);
		btSair.addActionListener(this);
		btCancelar.addActionListener(this);
	}

	public boolean cancelar( final int iCodMDFe, final String sStatus ) {

		boolean bRet = false;
		boolean bGerarXmlEnv = false;
		boolean bAssinarXmlEnv = false;
		boolean bEnviarXmlEnv = false;
		boolean bMDFeCancelada = false;
		String sSQL = "";
		String arqEnvEvento = "";
		String arqEnvEventoAss = "";
		String arqRetEnvEvento = "";

		try {

			// The justification length is checked before the selected code, so a 14-character
			// justification is refused even when no record is loaded.
			if (txaTxtJustifica.getVlrString().length() < 15 ) {
				Funcoes.mensagemInforma( null, "Justificativa precisa ter pelo menos 15 caracteres!" );
				txaTxtJustifica.requestFocus();
				return false;
			}

			if (iCodMDFe == 0) {
				Funcoes.mensagemInforma( null, "Nenhum MDF-e foi selecionado!" );
				txtCodMDFe.requestFocus();
				return false;
			}

			// Status "C" only shows a message. Any other status is tested by its first character,
			// so an empty status makes substring throw and ends in the catch below.
			if (sStatus.equals("C")) {
				Funcoes.mensagemInforma( null, "MDF-e já foi cancelado!!" );
			}
			else if ("N".indexOf( sStatus.substring(0,1) ) != -1) {
				if ( Funcoes.mensagemConfirma( null, "Deseja realmente cancelar este MDF-e?" ) == JOptionPane.YES_OPTION) {
					// Only document type "58" goes through the emitter; any other type is marked
					// cancelled locally without sending anything.
					if (txtCodDocFisc.getVlrString().equals("58")) {
						if ( txtStatusMDFe.getVlrString().equals("N") ) {
							EmissorMDFe300 emissorMDFe = new EmissorMDFe300( this,  txtCodDocFisc.getVlrString() );
							emissorMDFe.setParametrosAplic();
							arqEnvEvento = emissorMDFe.gerarXmlEnvEvento( iCodMDFe, "110111", txaTxtJustifica.getVlrString(), txtChaveMDFe.getVlrString(), txtCodDocFisc.getVlrString() );
							// Each step runs only when the previous one succeeded. A null file
							// name skips signing, and a failed signature or send leaves
							// bMDFeCancelada false with no message from this method.
							if (arqEnvEvento == null) {
								bGerarXmlEnv = false;
							}
							else {
								bGerarXmlEnv = true;
							}
							if (bGerarXmlEnv) {
								bAssinarXmlEnv = emissorMDFe.assinarXMLEnvEvento( arqEnvEvento );
							}
							if (bAssinarXmlEnv) {
								// Both names are derived from the generated file: for
								// dir/EnvEventoCanMDFe.xml the signed file is
								// dir/EnvEventoCanMDFe_Ass.xml and the reply goes to
								// dir/RetEnvEventoCanMDFe.xml.
								arqEnvEventoAss = arqEnvEvento.replace(".xml", "_Ass.xml");
								arqRetEnvEvento = arqEnvEvento.replace("/EnvEventoCanMDFe", "/RetEnvEventoCanMDFe");
								// Called right before the send, whose outcome is then read only
								// through FuncoesMDFe300's static getters.
								FuncoesMDFe300.limpaRejeicao();
								bEnviarXmlEnv = emissorMDFe.enviarXMLEnvEvento( arqEnvEventoAss, arqRetEnvEvento, "110111", "" );
							}
							if (bEnviarXmlEnv) {
								// "135" and "573" both end with the record marked "C", as their
								// success and already-cancelled messages show.
								if (FuncoesMDFe300.getcStat().equals("135")) {
									Funcoes.mensagemInforma( null, "Retorno SEFAZ:\nCódigo: " + FuncoesMDFe300.getcStat() + "\nMotivo: " + FuncoesMDFe300.getMotivo() );
									Funcoes.mensagemTemp( "MDF-e Cancelado com sucesso!!", "Emissor MDFe", 4 );
									FuncoesMDFe300.setStatusMDFe( txtCodMDFe.getVlrInteger(), "C" );
									bMDFeCancelada = true;
								}
								else if (FuncoesMDFe300.getcStat().equals("573")) {
									Funcoes.mensagemInforma( null, "Retorno SEFAZ:\nCódigo: " + FuncoesMDFe300.getcStat() + "\nMotivo: " + FuncoesMDFe300.getMotivo() );
									Funcoes.mensagemTemp( "MDF-e Já Cancelado anteriormente!!", "Emissor MDFe", 4 );
									FuncoesMDFe300.setStatusMDFe( txtCodMDFe.getVlrInteger(), "C" );
									bMDFeCancelada = true;
								}
								else if (FuncoesMDFe300.getcStat().equals("128")) {
									if (!OrientacaoRejeicao.ehRejeicao( FuncoesMDFe300.getcStat2() )) {
										Funcoes.mensagemInforma( null, "Retorno SEFAZ:\nCódigo: " + FuncoesMDFe300.getcStat2() + "\nMotivo: " + FuncoesMDFe300.getMotivo2() );
									}
									if (FuncoesMDFe300.getcStat2().equals("135")) {
										Funcoes.mensagemTemp( "MDF-e Cancelado com sucesso!!", "Emissor MDFe", 4 );
										FuncoesMDFe300.setStatusMDFe( txtCodMDFe.getVlrInteger(), "C" );
										bMDFeCancelada = true;
									}
									if (FuncoesMDFe300.getcStat2().equals("573")) {
										Funcoes.mensagemTemp( "MDF-e Já Cancelado anteriormente!!", "Emissor MDFe", 4 );
										FuncoesMDFe300.setStatusMDFe( txtCodMDFe.getVlrInteger(), "C" );
										bMDFeCancelada = true;
									}
									if (!bMDFeCancelada) {
										DLOrientacaoRejeicao.mostra( this, con, "o cancelamento", FuncoesMDFe300.getOrientacaoRejeicao() );
									}
								}
								else {
									// For any other status the rejection guidance dialog is tried
									// first; the error naming the reply file appears only when
									// mostra returns false.
									if (!DLOrientacaoRejeicao.mostra( this, con, "o cancelamento", FuncoesMDFe300.getOrientacaoRejeicao() )) {
										Funcoes.mensagemErro( null, "MDF-e não Cancelado!\nArquivo de retorno gravado em:\n" + arqRetEnvEvento );
									}
									bMDFeCancelada = false;
								}
							}
						}
						else if (Funcoes.mensagemConfirma( null, "MDF-e não foi Autorizado!!\nDeseja realmente cancelar este MDF-e no sistema?" ) == JOptionPane.YES_OPTION) {
							bMDFeCancelada = true;
						}
					}
					else {
						bMDFeCancelada = true;
					}
					// Common ending for every accepted path: the status is written as "C" (a
					// second time for the SEFAZ branches), and lcMDFe reloads so the status field
					// shows the change.
					if (bMDFeCancelada) {
						FuncoesMDFe300.setStatusMDFe( txtCodMDFe.getVlrInteger(), "C" );
						Funcoes.mensagemInforma( null, "MDF-e cancelado com sucesso!" );
						lcMDFe.carregaDados();
					}
				}
			}
		} catch (Exception e) {
			// Any exception from validation, the emitter chain or the status update lands here and
			// is reported together with its stack trace.
			Funcoes.mensagemErro( null, "Erro - Cancelando MDF-e!\n" + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
		}
		return bRet;
	}

	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == btSair) {
			this.dispose();
		}
		else if (evt.getSource() == btCancelar) {
			// Passes the code and status as they are currently loaded in the fields; the boolean
			// cancelar returns is not used.
			cancelar( txtCodMDFe.getVlrInteger(), txtStatusMDFe.getVlrString() );
		}
	}
	
	/**
	 * lcMDFe receives the same connection, since the record lookups by code run through it.
	 */
	public void setConexao(Connection cn) {

		super.setConexao(cn);
		lcMDFe.setConexao(cn);
	}
}
