/*
 * A Swing form shows one product's NCM, CEST and fiscal rule, and saves a corrected NCM and CEST
 * to both the product and the sale. The constructor fills the fields from its arguments and binds
 * the CEST and rule fields to read-only lookups on the CEST and REGRAFISCAL tables over the given
 * connection. actionPerformed handles every button. Confirming checks that the NCM is registered
 * and can register it first, with tax codes picked from the rule code. After the form is disposed,
 * two flags tell whether the data was updated or whether the check should be skipped for this
 * invoice.
 */
package erp.nfe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Tela de atualização de NCM e CEST do produto e da venda.
 */

public class EAtualizaNCMCEST extends EFilho {

	private static final long serialVersionUID = 1L;
	
	private JPanelPad pnCli = new JPanelPad( 460, 260 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	
	private JTextFieldPad txtCodProd = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtDescProd = new JTextFieldPad( JTextFieldPad.TP_STRING, 120, 0 );
	
	
	private JTextFieldPad txtCodFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );
	private JTextFieldPad txtCEST = new JTextFieldPad( JTextFieldPad.TP_STRING, 9, 0 );
	private JTextFieldFK txtDescCEST = new JTextFieldFK( JTextFieldPad.TP_STRING, 200, 0 );
	private JTextFieldPad txtCodRegra = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	private JTextFieldFK txtDescRegra = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );
	private JTextFieldFK rgTipoFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );
	
	private JButton btPesqCosmosNCM = new JButton("Pesq.Cosmos NCM", Icone.novo("btConsultNCM.png"));
	private JButton btPesqCosmosCEST = new JButton("Pesq.Cosmos CEST", Icone.novo("btConsultCEST.png"));
	private JButton btPesqNCM = new JButton("Pesquisar NCM", Icone.novo("btConsultNCM.png"));
	private JButton btPesqCEST = new JButton("Pesquisar CEST", Icone.novo("btConsultCEST.png"));
	private JButton btOK = new JButton( "Confirmar", Icone.novo( "btOk.gif" ));
	private JButton btCancelar = new JButton( "Cancelar", Icone.novo( "btSair.gif" ) );
	private JButton btIgnorar = new JButton( "Ignorar nesta Nota", Icone.novo( "btCancelar.gif" ) );

	private ListaCampos lcCEST = new ListaCampos( this );
	private ListaCampos lcRegraFiscal = new ListaCampos( this );

	/**
	 * Sale and product keys, passed together to atualizaCodFiscCest so that both records receive
	 * the same NCM and CEST.
	 */
	private int iCodVenda;
	private int iRetornoCodProd;

	/**
	 * Set to true only after atualizaCodFiscCest reports success. Cancel forces it back to false.
	 */
	private boolean bAtualizou = false;
	/**
	 * Set only when the user answers Yes to the "ignore in this invoice" question. No other path
	 * sets it.
	 */
	private boolean bIgnorarVerificacao = false;

	private Connection con;
	
	/*
	 * Tela que permite atualização da Classificação Fiscal (NCM e CEST) do Produto e da Venda.
	 * OBS: O código do produto não é editável.
	 */

	public EAtualizaNCMCEST(Connection cn, int iCodigoVenda, int iCodigoProd, String sDescProd, String sCodFisc, String sCest, String sCodRegraFisc) {
		
		super(false);
		con = cn;
		
		iCodVenda= iCodigoVenda;
		iRetornoCodProd = iCodigoProd;
		
		setTitulo("Atualização de Classificação Fiscal (NCM) e CEST");  
		setAtribos(50, 50, 480, 400);
				
		txtCodProd.setVlrInteger( Integer.valueOf(iCodigoProd));
		txtDescProd.setVlrString(sDescProd);
		
		txtCodFisc.setVlrString(sCodFisc);
		txtCEST.setVlrString(sCest);
		// A null or blank rule falls back to TRIB, which the registration switch treats like any
		// unknown code (TT/00/102).
		txtCodRegra.setVlrString( sCodRegraFisc==null || sCodRegraFisc.trim().equals("") ? "TRIB" : sCodRegraFisc );

		txtCodProd.setEditable(false);
		txtDescProd.setEditable(false);

		// *** Definir Lista de Campos do Cest e da Regra Fiscais
		lcCEST.setUsaME(false);
		// The CEST is the lookup key and txtDescCEST is its linked description, so a found CEST
		// shows its text next to the code.
		lcCEST.add( new GuardaCampo( txtCEST, "CEST","CEST", ListaCampos.DB_PK, txtDescCEST, false ));
		lcCEST.add( new GuardaCampo( txtDescCEST, "DescCEST","Descrição do CEST", ListaCampos.DB_SI, null, false ));
		lcCEST.montaSql( false, "CEST", "LF" );
		lcCEST.setQueryCommit( false );
		lcCEST.setReadOnly( true );
		lcCEST.setConexao( con );
		// Linking txtCEST to lcCEST and marking it as a foreign key lets a typed CEST resolve
		// against the read-only CEST table.
		txtCEST.setTabelaExterna( lcCEST );
		txtCEST.setFK( true );

		lcRegraFiscal.setUsaME(false);
		lcRegraFiscal.add( new GuardaCampo( txtCodRegra, "CodRegra", "Cód.Reg.fisc.", ListaCampos.DB_PK, null, true ) );
		lcRegraFiscal.add( new GuardaCampo( txtDescRegra, "DescRegra", "Descrição da Regra fiscal", ListaCampos.DB_SI, null, false ) );
		lcRegraFiscal.add( new GuardaCampo( rgTipoFisc, "TipoFisc", "Sit.ICMS", ListaCampos.DB_SI, null, false ) );
		lcRegraFiscal.montaSql( false, "REGRAFISCAL", "LF" );
		lcRegraFiscal.setQueryCommit( false );
		lcRegraFiscal.setReadOnly( true );
		lcRegraFiscal.setConexao( con );
		// Same binding for the rule code, which fills txtDescRegra and rgTipoFisc from
		// REGRAFISCAL. Those two fields are never placed on the panel.
		txtCodRegra.setTabelaExterna( lcRegraFiscal );
		txtCodRegra.setFK( true );
		
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btOK.setPreferredSize(new Dimension(120,30));
		btIgnorar.setPreferredSize(new Dimension(160,30));		
		btCancelar.setPreferredSize(new Dimension(120,30));
		
		pnRod.setPreferredSize(new Dimension(460, 40));

		pnRod.add( btOK, BorderLayout.WEST );
		pnRod.add( btIgnorar, BorderLayout.CENTER );
		pnRod.add( btCancelar, BorderLayout.EAST );		
		
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pnCli, BorderLayout.CENTER );
		
		// *** Definir Campos da Tela
		
		int yLin = 10;

		pnCli.adic( new JLabelPad("Cód.Prod:"), 7, yLin, 80, 20 );
		pnCli.adic( new JLabelPad("Descrição do Produto:"), 90, yLin, 350, 20 );

		yLin += 20;

		pnCli.adic( txtCodProd, 7, yLin, 80, 20 );	
		pnCli.adic( txtDescProd, 90, yLin, 350, 20 );
		
		yLin += 30;

		pnCli.adic( new JLabelPad("Classif.Fiscal(NCM):"), 7, yLin, 120, 20 );	
		pnCli.adic( new JLabelPad("CEST:"), 130, yLin, 100, 20 );	

		yLin += 20;
		pnCli.adic( txtCodFisc, 7, yLin, 120, 20 );	
		pnCli.adic( txtCEST, 130, yLin, 100, 20 );
		
		yLin += 30;

		pnCli.adic( new JLabelPad("Regra Fiscal:"), 7, yLin, 120, 20 );	
		
		yLin += 20;

		pnCli.adic( txtCodRegra, 7, yLin, 120, 20 );	
		
		yLin += 40;

		pnCli.adic( btPesqCosmosNCM, 7, yLin, 200, 30 );
		pnCli.adic( btPesqCosmosCEST, 210, yLin, 200, 30 );

		yLin += 40;

		pnCli.adic( btPesqNCM, 7, yLin, 200, 30 );
		pnCli.adic( btPesqCEST, 210, yLin, 200, 30 );

		// *** Definir Listener do Botões
		btPesqCosmosCEST.addActionListener(this);
		btPesqCosmosNCM.addActionListener(this);
		btPesqCEST.addActionListener(this);
		btPesqNCM.addActionListener(this);
		btOK.addActionListener(this);
		btCancelar.addActionListener(this);
		btIgnorar.addActionListener(this);
		
		btPesqCosmosCEST.setToolTipText( "Pesquisar o CEST do Produto pelo NCM no Site Cosmos." );
		btPesqCosmosNCM.setToolTipText( "Pesquisar o NCM do Produto no Site Cosmos." );		
		btPesqCEST.setToolTipText( "Pesquisar o CEST do Produto no Google pelo NCM." );
		btPesqNCM.setToolTipText( "Pesquisar o NCM e avaliação Tributária do Produto no Google." );
		
	}

	@Override
	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == btOK) {

			// Every non-digit is removed before the length check. For example, "8471.30.12"
			// becomes "84713012" (8 digits) and passes, while "8471.30" becomes "847130" and is
			// rejected.
			String sNovoCodFisc = txtCodFisc.getVlrString() != null ? txtCodFisc.getVlrString().trim().replaceAll("\\D", "") : "";
			// The CEST is only trimmed, not filtered or validated here, so an empty CEST is passed
			// through to the update.
			String sNovoCest = txtCEST.getVlrString() != null ? txtCEST.getVlrString().trim() : "";
			// Upper-casing lets "isen" or "subs" match the switch cases. A null rule defaults to
			// TRIB.
			String sRegraFisc = txtCodRegra.getVlrString() != null ? txtCodRegra.getVlrString().trim().toUpperCase() : "TRIB";

			if (sNovoCodFisc.length() < 8) {
				Funcoes.mensagemInforma(this, "A Classificação Fiscal (NCM) deve ter no mínimo 8 caracteres!");
				txtCodFisc.requestFocus();
				return;
			}

			try {

				boolean bExisteFisc = FuncoesProdutos.existeClassificacaoFiscal(con, sNovoCodFisc);

				if (!bExisteFisc) {

					// Answering No returns without touching the database and leaves the form open.
					// Answering Yes registers the NCM, and the update follows.
					if (Funcoes.mensagemConfirma(null,
							"Classificação Fiscal não cadastrada.\n"
									+ "Deseja cadastra-la agora com Regra Fiscal: " + sRegraFisc + " ?") == JOptionPane.YES_OPTION) {

						String sTipoFisc = "TT";
						String sCodTratTrib = "00";
						String sCsosn = "102";

						// Rule to codes: ISEN gives II/40/103, SUBS gives FF/60/900, and any other
						// code, TRIB included, gives TT/00/102. Every branch overwrites the
						// initial values set just above.
						switch (sRegraFisc) {
							case "ISEN":
								sTipoFisc = "II";
								sCodTratTrib = "40";
								sCsosn = "103";
								break;
							case "SUBS":
								sTipoFisc = "FF";
								sCodTratTrib = "60";
								sCsosn = "900";
								break;
							default:
								sTipoFisc = "TT";
								sCodTratTrib = "00";
								sCsosn = "102";
								break;
						}

						FuncoesProdutos.cadastroClFiscal(con, sNovoCodFisc, "", sTipoFisc, sCodTratTrib, sCsosn);
						Funcoes.mensagemInforma(this, "Classificação Fiscal cadastrada com sucesso!\nRegra utilizada: " + sRegraFisc);

					} else {
						return;
					}

				}

				// Reached when the NCM already existed or was just registered. A false result
				// keeps the form open so the user can retry.
				boolean ok = FuncoesProdutos.atualizaCodFiscCest(con, iCodVenda, iRetornoCodProd, sNovoCodFisc, sNovoCest);

				if (ok) {
					bAtualizou = true;
					Funcoes.mensagemInforma(this, "Produto e Venda atualizados com sucesso!");
					this.dispose();
				} else {
					Funcoes.mensagemErro(this, "Erro ao atualizar o banco de dados.");
				}

			} catch (Exception e) {
				Funcoes.mensagemErro(this, "Erro ao validar: " + e.getMessage());
				e.printStackTrace();
			}

			return;
		}

		if (evt.getSource() == btPesqCosmosNCM) {
			// The search buttons only open a browser and never change a field. NCM searches use
			// the product description, and CEST searches use the NCM text as typed, without
			// stripping non-digits.
			Funcoes.abrirCosmosNoNavegador( txtDescProd.getVlrString() );
		} else if (evt.getSource() == btPesqCosmosCEST) {
			Funcoes.abrirPesquisaNoNavegador("CEST do NCM " + txtCodFisc.getVlrString() );
		} else if (evt.getSource() == btPesqNCM) {
			Funcoes.pesquisarNCM( txtDescProd.getVlrString() );
		} else if (evt.getSource() == btPesqCEST) {
			Funcoes.abrirPesquisaGoogleNoNavegador( "CEST do NCM " + txtCodFisc.getVlrString() );
		} else if (evt.getSource() == btCancelar) {
			// Closing through Cancel leaves both flags false.
			bAtualizou = false;
			this.dispose();
		} else if (evt.getSource() == btIgnorar) {
			// Answering No keeps the form open with nothing changed.
			int iRet = Funcoes.mensagemConfirma( this, "Deseja ignorar a verificação apenas nesta nota?" );
			if( iRet == JOptionPane.YES_OPTION) {
				bIgnorarVerificacao = true;
				this.dispose();
			}		
		}

	}

	/**
	 * True only if the product and the sale were updated before the form closed.
	 */
	public boolean isAtualizou() {
		return bAtualizou;
	}
	
	/**
	 * True only if the user chose to skip the NCM/CEST check for the current invoice.
	 */
	public boolean isIgnorarVerificacao() {
		return bIgnorarVerificacao;
	}
	

}
