/*
 * Turns sales quotations into sales and emits an NFe for each sale, either through a background
 * service or one quotation at a time. setConexao clicks the toggle button, so the service starts
 * as soon as the frame gets its connection. Each service pass calls verifOrcSolicNFe("V") to
 * convert flagged quotations, and the sale codes it creates are queued in vVendasNFe. The loop
 * then drains that queue through emitirNFe and sleeps for the timeloop. In the selective path,
 * gerarSelVendaNFe converts the chosen quotation, and the user may then call emitirNFe for it.
 * isAtivo is shared between the event thread and the loop, and iniciaServico/continuaServico keep
 * a single loop alive at a time.
 */
package erp.nfe;

import br.com.torsalio.modulos.pad.EOrcamento;

import erp.base.DLFechaVenda;
import erp.base.EVendaNFeNFCe;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.elsatia.acao.Processo;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ProcessoSec;

/**
 * The frame is the listener for all of its own buttons, and actionPerformed routes each click by
 * comparing the event source.
 */
public class EmissorNFeOrcSis extends EFilho implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCli = new JPanelPad( 430, 200 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private final JPanelPad pinCab = new JPanelPad( 0, 60 );

	/**
	 * Seconds to wait between service passes; montaTela sets it to 30, and the loop multiplies it
	 * by 1000 before sleeping.
	 */
	private final JTextFieldPad txtTimeloop = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );

	/**
	 * Quotation picked for selective generation; as a foreign key to lcOrc, it only finds
	 * quotations that lcOrc's filter accepts.
	 */
	private final JTextFieldPad txtCodOrc = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );

	private final JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldPad txtCodOrcMobile = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Read-only; it is filled only by a successful selective generation, and btGerarNFeSel emits
	 * the NFe of whatever code it holds.
	 */
	private final JTextFieldPad txtCodVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Read-only; the service writes each quotation it reads here, before knowing whether a sale
	 * was created.
	 */
	private final JTextFieldPad txtUltCodOrc = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Read-only; this is the most recent sale code the service created, and btUltVendaGA opens it.
	 */
	private final JTextFieldPad txtUltCodVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * When filled, gerarSelVendaNFe calls the six-parameter procedure with this code and first
	 * requires the quotation's seller to have a series.
	 */
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtTipoMov = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtESTipoMov = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldPad txtCodSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private final JTextFieldPad txtDtOrc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private final JTextFieldPad txtVlrLiqOrc = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtStatusOrc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtSolicitaNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldPad txtOrigOrc = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldFK txtDtVal = new JTextFieldFK( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * When ticked, emitirNFe shows the closing dialog instead of confirming it automatically.
	 */
	private JCheckBoxPad cbEditarTelaFec = new JCheckBoxPad("Editar tela de fechamento", "S", "N");
	
	/**
	 * Passed as the last argument of DLFechaVenda; montaTela ticks it by default.
	 */
	private JCheckBoxPad cbTranspOProprio = new JCheckBoxPad("Transportador: O Próprio", "S", "N");
	
	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private final JButton btGerarVendaAut = new JButton( Icone.novo( "btExecuta.gif" ) );

	private final JButton btUltVendaGA = new JButton( Icone.novo( "btSaida.png" ) );

	private final JButton btUltOrcGA = new JButton( Icone.novo( "btOrcamento.gif" ) );

	private final JButton btUltVendaGS = new JButton( Icone.novo( "btSaida.png" ) );

	private final JButton btUltOrcGS = new JButton( Icone.novo( "btOrcamento.gif" ) );

	private final JButton btGerarVendaSel = new JButton( "Gerar Venda", Icone.novo( "btGerar.gif" ) );

	private final JButton btGerarNFeSel = new JButton( "Gerar a NFe", Icone.novo( "btGerar.gif" ) );

	private JPanelPad pinOpcoesGA = new JPanelPad();

	private JPanelPad pinOpcoesGS = new JPanelPad();

	private JLabelPad lbNFeGerAut = new JLabelPad( "Geração de Venda e NFe automática", SwingConstants.CENTER );

	private JLabelPad lbNFeGerSel = new JLabelPad( "Geração de Venda e NFe seletiva", SwingConstants.CENTER );

	private JLabelPad lbStatus = new JLabelPad();

	private JLabelPad lbStatusNFe = new JLabelPad();

	/**
	 * Volatile because actionPerformed writes it on the event thread, and the loop thread reads it
	 * through continuaServico. Both generation methods also clear it when they fail.
	 */
	private volatile boolean isAtivo = false;

	/**
	 * True while a service loop thread exists. It is read and written only inside the synchronized
	 * iniciaServico and continuaServico.
	 */
	private boolean isServicoRodando = false;

	// Sales created by the automatic service whose NFe is still to be emitted.
	private final Vector<Integer> vVendasNFe = new Vector<Integer>();

	private static final String sTipoVenda = "V";

	/**
	 * Static, so it is shared by every instance. getDadosVenda sets it, and emitirNFe passes it to
	 * DLFechaVenda.
	 */
	private static int iCodTran;

	private static int iTipoMov = 0;
	
	/**
	 * Set together with iCodTran by getDadosVenda; until then it is empty, and emitirNFe passes
	 * whatever it currently holds.
	 */
	private static String sTipoFrete = "";

	/**
	 * Read-only lookup of quotation fields, bound to txtCodOrc.
	 */
	private ListaCampos lcOrc = new ListaCampos( this, "" );

	/**
	 * Read-only lookup of movement types, filtered by type and user permission in montaTela.
	 */
	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );

	/**
	 * The layout and lookups are built before the listeners are registered. The service does not
	 * start here, only when setConexao clicks the toggle button.
	 */
	public EmissorNFeOrcSis() {

		super( false );
		setTitulo( "Emissor NFe a partir do Orçamento" );
		setAtribos( 5, 5, 420, 420 );
		setClosable( false );
		setMaximizable( false );
		setResizable( false );

		montaTela();
		
		btGerarVendaAut.addActionListener( this );
		btGerarVendaSel.addActionListener( this );
		btGerarNFeSel.addActionListener( this );
		btSair.addActionListener( this );
		btUltOrcGA.addActionListener( this );
		btUltOrcGS.addActionListener( this );
		btUltVendaGA.addActionListener( this );
		btUltVendaGS.addActionListener( this );	
		btGerarVendaSel.setToolTipText( "Geração de Vendas e NFe seletiva" );
		btGerarNFeSel.setToolTipText( "Geração de NFe seletiva" );
		btUltOrcGA.setToolTipText( "Abrir tela de Orçamento" );
		btUltVendaGA.setToolTipText( "Abrir tela de Venda" );
		btUltOrcGS.setToolTipText( "Abrir tela de Orçamento" );
		btUltVendaGS.setToolTipText( "Abrir tela de Venda" );
		btGerarVendaAut.setVisible( true );

	}

	/**
	 * Binds each field to its lookup column and places the components on two panels: automatic
	 * service at the top and selective generation below.
	 */
	private void montaTela() {

		lcOrc.add( new GuardaCampo( txtCodOrc, "CodOrc", "Cód.Orc.", ListaCampos.DB_PK, false ) );
		lcOrc.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_SI, false ) );
		lcOrc.add( new GuardaCampo( txtDtOrc, "DtOrc", "Dt.Orçamento", ListaCampos.DB_SI, false ) );
		lcOrc.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Vend.", ListaCampos.DB_SI, false ) );
		lcOrc.add( new GuardaCampo( txtCodOrcMobile, "CodOrcMobile", "Cod.Orc.Mobile.", ListaCampos.DB_SI, false ) );
		lcOrc.add( new GuardaCampo( txtVlrLiqOrc, "VlrLiqOrc", "Vlr.Liq.Orç.", ListaCampos.DB_SI, false ) );
		lcOrc.add( new GuardaCampo( txtStatusOrc, "StatusOrc", "Status", ListaCampos.DB_SI, null, false ) );
		lcOrc.add( new GuardaCampo( txtDtVal, "DtVencOrc", "Validade", ListaCampos.DB_SI, null, false ) );
		lcOrc.add( new GuardaCampo( txtOrigOrc, "OrigOrc", "Orig.Orç.", ListaCampos.DB_SI, null, false ) );
		lcOrc.add( new GuardaCampo( txtSolicitaNFe, "SolicitaNFe", "Soli.NFe", ListaCampos.DB_SI, null, false ) );
		
		// Only quotations with STATUSORC 'OL' can be found. The selective path sets the status to
		// 'OV', so a converted quotation no longer appears here.
		lcOrc.setWhereAdic( "STATUSORC='OL' " );

		lcOrc.montaSql( false, "ORCAMENTO", "VD" );
		lcOrc.setQueryCommit( false );
		lcOrc.setReadOnly( true );

		txtCodOrc.setNomeCampo( "CodOrc" );
		txtCodOrc.setListaCampos( lcOrc );
		txtCodOrc.setTabelaExterna( lcOrc );
		txtCodOrc.setFK( true );

		lcTipoMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcTipoMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
		lcTipoMov.add( new GuardaCampo( txtCodSerie, "Serie", "Série", ListaCampos.DB_SI, false ) );
		lcTipoMov.add( new GuardaCampo( txtTipoMov, "TipoMov", "Tipo mov.", ListaCampos.DB_SI, false ) );
		lcTipoMov.add( new GuardaCampo( txtESTipoMov, "ESTipoMov", "E/S", ListaCampos.DB_SI, false ) );

		// Accepts outgoing movement types or types PV/DV, and only if they are open to all users
		// or granted to the current user in EQTIPOMOVUSU. The company, branch and user name are
		// concatenated into the SQL text, not bound as parameters.
		lcTipoMov.setWhereAdic("( (ESTIPOMOV = 'S' OR TIPOMOV IN ('PV','DV')) AND "
			+ " ( TUSUTIPOMOV='S' OR"
			+ "	EXISTS (SELECT * FROM EQTIPOMOVUSU TU "
			+ "WHERE TU.CODEMP=EQTIPOMOV.CODEMP AND "
			+ "TU.CODFILIAL=EQTIPOMOV.CODFILIAL AND "
			+ "TU.CODTIPOMOV=EQTIPOMOV.CODTIPOMOV AND "
			+ "TU.CODEMPUS=" + Aplicativo.iCodEmp + " AND "
			+ "TU.CODFILIALUS=" + ListaCampos.getMasterFilial( "SGUSUARIO" )
			+ " AND TU.IDUSU='" + Aplicativo.strUsuario + "') ) )");
		
		txtCodTipoMov.setTabelaExterna( lcTipoMov );
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		lcTipoMov.setReadOnly( true );
		lcTipoMov.montaSql( false, "TIPOMOV", "EQ" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinCli, BorderLayout.CENTER );
		
		///////////////////////////////////
		//GERAR VENDA E NFE AUTOMATICAMENTE
		///////////////////////////////////
		
		@SuppressWarnings("unused")
		String sDescricao = "Serviço de conversão automática";

		lbNFeGerAut.setOpaque( true );

		pinCli.adic( lbNFeGerAut, 15, 5, 240, 20 );

		pinCli.adic( pinOpcoesGA, 5, 15, 390, 120 );

		pinOpcoesGA.adic( new JLabelPad( "Timeloop (s)" ), 10, 10, 97, 20 );
		pinOpcoesGA.adic( txtTimeloop, 10, 30, 97, 20 );
		// Default wait; with 30, each pass sleeps 30000 ms.
		txtTimeloop.setVlrInteger( 30 );

		lbStatus.setForeground( Color.WHITE );
		lbStatus.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		lbStatus.setHorizontalTextPosition( SwingConstants.CENTER );
		lbStatus.setOpaque( true );
		lbStatus.setVisible( true );
		lbStatus.setText( "   DESLIGADO" );
		lbStatus.setBackground( Color.RED );

		btGerarVendaAut.setToolTipText( "Ativar serviço de geração de Vendas e NFe" );

		pinOpcoesGA.adic( btGerarVendaAut, 110, 25, 30, 30 );
		pinOpcoesGA.adic( new JLabelPad( "Status do Serviço" ), 143, 10, 100, 20 );
		pinOpcoesGA.adic( lbStatus, 143, 30, 100, 20 );

		pinOpcoesGA.adic( new JLabelPad( "Cód.Últ.Orc." ), 10, 60, 80, 20 );
		pinOpcoesGA.adic( txtUltCodOrc, 10, 80, 80, 20 );
		pinOpcoesGA.adic( btUltOrcGA, 93, 75, 30, 30 );

		pinOpcoesGA.adic( new JLabelPad( "Cód.Últ.Venda" ), 140, 60, 80, 20 );
		pinOpcoesGA.adic( txtUltCodVenda, 140, 80, 80, 20 );
		pinOpcoesGA.adic( btUltVendaGA, 223, 75, 30, 30 );
		
		pinOpcoesGA.adic( new JLabelPad( "Status NFe" ), 257, 60, 120, 20 );
		pinOpcoesGA.adic( lbStatusNFe, 257, 80, 120, 20 );
		lbStatusNFe.setHorizontalTextPosition( SwingConstants.CENTER );
		lbStatusNFe.setOpaque( true );
		lbStatusNFe.setVisible( true );

		////////////////////////////
		//GERAR VENDA E NFE SELETIVA
		////////////////////////////

		lbNFeGerSel.setOpaque( true );

		pinCli.adic( lbNFeGerSel, 15, 140, 240, 20 );

		pinCli.adic( pinOpcoesGS, 5, 150, 390, 180 );

		pinOpcoesGS.adic( new JLabelPad( "Cód.Tp.mov." ), 10, 10, 80, 20 );
		pinOpcoesGS.adic( txtCodTipoMov, 10, 30, 80, 20 );

		pinOpcoesGS.adic( new JLabelPad( "Descrição do Tipo de movimento" ), 93, 10, 250, 20 );
		pinOpcoesGS.adic( txtDescTipoMov, 93, 30, 260, 20 );

		// Only the label text depends on Aplicativo.iCodSis; the field placed under it is the
		// same.
		if ( Aplicativo.iCodSis == 2 ) {
			pinOpcoesGS.adic( new JLabelPad( "Cód.Orc.(DAV)" ), 10, 50, 80, 20 );
		}
		else {
			pinOpcoesGS.adic( new JLabelPad( "Cód.Orc." ), 10, 50, 80, 20 );
		}

		pinOpcoesGS.adic( txtCodOrc, 10, 70, 80, 20 );

		pinOpcoesGS.adic( new JLabelPad( "Cód.Cliente" ), 93, 50, 80, 20 );
		pinOpcoesGS.adic( txtCodCli, 93, 70, 80, 20 );

		pinOpcoesGS.adic( new JLabelPad( "Dt.Orçamento" ), 176, 50, 94, 20 );
		pinOpcoesGS.adic( txtDtOrc, 176, 70, 94, 20 );

		pinOpcoesGS.adic( new JLabelPad( "Vlr.Liq.Orç." ), 273, 50, 80, 20 );
		pinOpcoesGS.adic( txtVlrLiqOrc, 273, 70, 80, 20 );

		pinOpcoesGS.adic( btUltOrcGS, 356, 65, 30, 30 );

		pinOpcoesGS.adic( new JLabelPad( "Cód.Venda" ), 10, 90, 80, 20 );
		pinOpcoesGS.adic( txtCodVenda, 10, 110, 80, 20 );

		pinOpcoesGS.adic( btUltVendaGS, 93, 105, 30, 30 );
		
		pinOpcoesGS.adic( cbEditarTelaFec, 7, 130, 200, 20 );
		
		pinOpcoesGS.adic( cbTranspOProprio, 7, 150, 200, 20 );
		
		pinOpcoesGS.adic( btGerarVendaSel, 227, 110, 155, 30 );

		pinOpcoesGS.adic( btGerarNFeSel, 227, 140, 155, 30 );
		
		cbTranspOProprio.setVlrString("S");

		// These fields are display-only: the lookup or the generation code fills them, never the
		// user.
		txtDtOrc.setAtivo( false );
		txtCodCli.setAtivo( false );
		txtVlrLiqOrc.setAtivo( false );
		txtUltCodOrc.setAtivo( false );
		txtUltCodVenda.setAtivo( false );
		txtCodVenda.setAtivo( false );

		txtCodOrc.setRequerido( true );

	}

	/**
	 * The toggle checks the timeloop before changing state, so a blank field also blocks turning
	 * the service off.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btGerarVendaAut ) {
			if ( txtTimeloop.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo 'Timeloop(s)' não pode ficar em branco!" );
				return;
			}

			// Turning off only updates the screen and clears isAtivo. The running loop stops after
			// its current sleep, when continuaServico sees the flag.
			if ( isAtivo ) {
				btSair.setEnabled( true );
				btGerarVendaAut.setToolTipText( "Ativar serviço" );
				lbStatus.setText( "   DESLIGADO" );
				lbStatus.setBackground( Color.RED );
				isAtivo = false;
			}
			else {
				// Sair stays disabled while the service is on, so the frame cannot be closed with
				// the loop running.
				btSair.setEnabled( false );
				btGerarVendaAut.setToolTipText( "Desativar serviço" );
				lbStatus.setText( "      LIGADO" );
				lbStatus.setBackground( Color.GREEN );
				isAtivo = true;
				// iniciaServico returns false when the previous loop is still alive. Then no
				// second loop starts, and the old one keeps running because isAtivo is true again.
				if ( iniciaServico() ) {
					verifOrcSolicNFe();
				}
			}
		}
		else if ( evt.getSource() == btGerarVendaSel ) {
			if ( txtTimeloop.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo 'Timeloop (s)' não pode ficar em branco!" );
			}
			else if ( Funcoes.mensagemConfirma( null, "Tem certeza que deseja gerar uma Venda a partir deste Orçamento?" ) == JOptionPane.YES_OPTION ) {
				// A result of 0 means that no sale was created, whether the procedure returned
				// nothing, the series check failed or an exception occurred.
				int iCodVenda = gerarSelVendaNFe( "V", txtCodOrc.getVlrInteger() );

				if ( iCodVenda != 0 ) {
					txtCodVenda.setVlrInteger( iCodVenda );

					if ( Funcoes.mensagemConfirma( null, "Nova Venda Nº " + iCodVenda + " gerada com sucesso!!\nDeseja gerar a NFe e DANFe?" ) == JOptionPane.YES_OPTION ) {
						// The NFe is offered before opening the sale, and the two confirmations
						// are independent.
						emitirNFe( iCodVenda );
					}
					if ( Funcoes.mensagemConfirma( null, "Deseja abrir a Venda Nº " + iCodVenda + " agora ?" ) == JOptionPane.YES_OPTION ) {
						EVendaNFeNFCe tela = new EVendaNFeNFCe();
						fPrim.criatela( "Venda", tela, con );
						tela.exec( iCodVenda );
					}
				}
			}
		}
		else if ( evt.getSource() == btGerarNFeSel ) {			

			// Uses the sale code from the read-only field, so it acts on the last selectively
			// generated sale.
			if ( Funcoes.mensagemConfirma( null, "Deseja gerar a NFe e DANFe da Venda de Nº " + txtCodVenda.getVlrInteger() + "?" ) == JOptionPane.YES_OPTION ) {
				emitirNFe( txtCodVenda.getVlrInteger() );
			}
		}
		else if ( evt.getSource() == btUltOrcGA ) {
			// Each open button requires its code field to be non-empty, and otherwise only shows a
			// notice.
			if ( txtUltCodOrc.getVlrString().length() > 0 ) {
				EOrcamento tela = new EOrcamento();
				fPrim.criatela( "Orçamento", tela, con );
				tela.exec( txtUltCodOrc.getVlrInteger() );
			}
			else {
				Funcoes.mensagemInforma( this, "Não existe último Orçamento gerado!" );
			}
		}
		else if ( evt.getSource() == btUltOrcGS ) {
			if ( txtCodOrc.getVlrString().length() > 0 ) {
				EOrcamento tela = new EOrcamento();
				fPrim.criatela( "Orçamento", tela, con );
				tela.exec( txtCodOrc.getVlrInteger() );
			}
			else {
				Funcoes.mensagemInforma( this, "Não existe Orçamento selecionado e gerado!" );
			}
		}
		else if ( evt.getSource() == btUltVendaGA ) {
			if ( txtUltCodVenda.getVlrString().length() > 0 ) {
				EVendaNFeNFCe tela = new EVendaNFeNFCe();
				fPrim.criatela( "Venda", tela, con );
				tela.exec( txtUltCodVenda.getVlrInteger() );
			}
			else {
				Funcoes.mensagemInforma( this, "Não existe Venda gerada automáticamente!" );
			}
		}
		else if ( evt.getSource() == btUltVendaGS ) {
			if ( txtCodVenda.getVlrString().length() > 0 ) {
				EVendaNFeNFCe tela = new EVendaNFeNFCe();
				fPrim.criatela( "Venda", tela, con );
				tela.exec( txtCodVenda.getVlrInteger() );
			}
			else {
				Funcoes.mensagemInforma( this, "Não existe Venda gerada seletivamente!" );
			}
		}
		else if ( evt.getSource() == btSair ) {
			dispose();
		}

	}

	/**
	 * The connection reaches both lookups before the click, because the click starts the service,
	 * which queries through con. Since isAtivo starts false, the click turns the service on.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcOrc.setConexao( cn );
		lcTipoMov.setConexao( cn );
		btGerarVendaAut.doClick();
	}

	/**
	 * Converts quotations whose SOLICITANFE is 'S' or 'C' into sales of the given type, copying
	 * every item, and then sets SOLICITANFE to 'I' so the same quotation is not picked up again.
	 * Every sale created is kept in vVendasNFe for its NFe. Returns the sale code of the last
	 * quotation, or 0 when it made none or an error occurred.
	 */
	private Integer verifOrcSolicNFe(String sTipoVenda) {

		StringBuilder sSql = new StringBuilder();
		int iCodVenda = 0;

		try {

			sSql.delete( 0, sSql.length() );
			// FIRST limits each pass to four quotations, and with no ORDER BY the database chooses
			// which four.
			sSql.append( "SELECT FIRST 4 CODEMP, CODFILIAL, CODORC " );
			sSql.append( "FROM VDORCAMENTO " );
			sSql.append( "WHERE CODEMP = ? AND CODFILIAL = ? " );
			sSql.append( "AND SOLICITANFE IN ( 'S', 'C' ) " );

			PreparedStatement ps = con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				txtUltCodOrc.setVlrInteger( rs.getInt( "CODORC" ) );
				// Reset for every quotation, so a failed conversion is not credited with the
				// previous sale.
				iCodVenda = 0;

				sSql.delete( 0, sSql.length() );
				// The procedure takes quotation, branch, company, sale type and a null fifth
				// argument. The first column of its result is taken as the new sale code, and
				// anything not above 0 means no sale.
				sSql.append( "SELECT IRET FROM VDADICVENDAORCSP( ?, ?, ?, ?, ? )" );

				PreparedStatement ps2 = con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				ps2.setInt( 1, rs.getInt( "CODORC" ) );
				ps2.setInt( 2, rs.getInt( "CODFILIAL" ) );
				ps2.setInt( 3, rs.getInt( "CODEMP" ) );
				ps2.setString( 4, sTipoVenda );
				ps2.setNull( 5, Types.INTEGER );

				ResultSet rs2 = ps2.executeQuery();

				if ( rs2.next() ) {
					iCodVenda = rs2.getInt( 1 );
				}

				ps2.close();

				// Items are copied, and the sale is queued for its NFe, only when the procedure
				// produced a positive code.
				if ( iCodVenda > 0 ) {
					txtUltCodVenda.setVlrInteger( iCodVenda );
					vVendasNFe.add( iCodVenda );

					sSql.delete( 0, sSql.length() );
					sSql.append( "SELECT CODITORC, QTDITORC, PERCDESCITORC " );
					sSql.append( "FROM VDITORCAMENTO " );
					sSql.append( "WHERE CODORC = ? " );
					sSql.append( "AND CODFILIAL = ? " );
					sSql.append( "AND CODEMP = ? " );

					ps2 = con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
					ps2.setInt( 1, rs.getInt( "CODORC" ) );
					ps2.setInt( 2, rs.getInt( "CODFILIAL" ) );
					ps2.setInt( 3, rs.getInt( "CODEMP" ) );

					rs2 = ps2.executeQuery();

					while ( rs2.next() ) {
						sSql.delete( 0, sSql.length() );
						sSql.append( "EXECUTE PROCEDURE VDADICITVENDAORCSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );

						PreparedStatement ps3 = con.prepareStatement( sSql.toString() );
						// The first argument is the VDVENDA master branch, while argument 5 is the
						// quotation's own branch from the query.
						ps3.setInt( 1, ListaCampos.getMasterFilial( "VDVENDA" ) );
						ps3.setInt( 2, iCodVenda );
						ps3.setInt( 3, rs.getInt( "CODORC" ) );
						ps3.setInt( 4, rs2.getInt( "CODITORC" ) );
						ps3.setInt( 5, rs.getInt( "CODFILIAL" ) );
						ps3.setInt( 6, rs.getInt( "CODEMP" ) );
						ps3.setString( 7, sTipoVenda );
						ps3.setString( 8, "" );
						ps3.setBigDecimal( 9, rs2.getBigDecimal( "QTDITORC" ) );
						// A null discount percentage is sent as 0.00 so the procedure never gets a null value
						// for it.
						ps3.setBigDecimal( 10, rs2.getString( "PERCDESCITORC" ) == null ? new BigDecimal( "0.00" ) : rs2.getBigDecimal( "PERCDESCITORC" ) );

						ps3.execute();
						ps3.close();
					}
					rs2.close();
					ps2.close();
				}

				// This update runs even when no sale was created. A quotation whose conversion
				// returned 0 is therefore still marked 'I' and not retried.
				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE VDORCAMENTO SET " );
				sSql.append( "SOLICITANFE='I' " );
				sSql.append( "WHERE CODORC = ? " );
				sSql.append( "AND CODFILIAL = ? " );
				sSql.append( "AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );
				ps2.setInt( 1, rs.getInt( "CODORC" ) );
				ps2.setInt( 2, rs.getInt( "CODFILIAL" ) );
				ps2.setInt( 3, rs.getInt( "CODEMP" ) );
				ps2.execute();
				ps2.close();
			}
			rs.close();
			ps.close();
			// A single commit after every quotation of the pass; with autocommit on, each
			// statement is already committed.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao verificar Orçamentos! " + e.toString(), true, con, e );
			e.printStackTrace();
			// On error the automatic service is stopped by clearing isAtivo, and the sales of
			// this pass are dropped so that no NFe is emitted.
			iCodVenda = 0;
			vVendasNFe.clear();
			isAtivo = false;
		}
		
		return new Integer( iCodVenda );
	}
	
	/**
	 * Converts the one quotation iCodOrc into a sale with the same procedures as the service,
	 * optionally with the chosen movement type. It marks the quotation 'I' and 'OV' and returns
	 * the sale code, or 0.
	 */
	private Integer gerarSelVendaNFe( String sTipoVenda, int iCodOrc ) {
		// The seller comes from the quotation and is checked for a series, but only when a
		// movement type is chosen; without a series, the method stops before touching the
		// database.
		if ( txtCodTipoMov.getVlrString().length() > 0 && FuncoesVendas.getSerieVendedor( con, FuncoesVendas.getVendedorOrc( con, iCodOrc ) ) == null ) {
			Funcoes.mensagemErro( this, "Vendedor sem informação da Série. Favor informar no cadastro do Comissionado e voltar a gerar a Venda." );
			return 0;
		}
		
		StringBuilder sSql = new StringBuilder();
		int iCodVenda = 0;

		try {

			sSql.delete( 0, sSql.length() );
			sSql.append( "SELECT CODEMP, CODFILIAL, CODORC " );
			sSql.append( "FROM VDORCAMENTO " );
			sSql.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND CODORC = ? " );

			PreparedStatement ps = con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setInt( 3, iCodOrc );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {

				sSql.delete( 0, sSql.length() );
				
				if ( txtCodTipoMov.getVlrString().length() > 0) {
					sSql.append( "SELECT IRET FROM VDADICVENDAORCSP01( ?, ?, ?, ?, ?, ? )" );
				} else {
					sSql.append( "SELECT IRET FROM VDADICVENDAORCSP( ?, ?, ?, ?, ? )" );
				}

				PreparedStatement ps2 = con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				ps2.setInt( 1, rs.getInt( "CODORC" ) );
				ps2.setInt( 2, rs.getInt( "CODFILIAL" ) );
				ps2.setInt( 3, rs.getInt( "CODEMP" ) );
				ps2.setString( 4, sTipoVenda );
				ps2.setNull( 5, Types.INTEGER );
				
				if ( txtCodTipoMov.getVlrString().length() > 0) {
					ps2.setInt( 6, txtCodTipoMov.getVlrInteger() );
				}

				ResultSet rs2 = ps2.executeQuery();

				if ( rs2.next() ) {
					iCodVenda = rs2.getInt( 1 );
				}
				
				ps2.close();

				// The items are copied as in the service path, with a null discount sent as 0.00.
				if ( iCodVenda > 0 ) {
					sSql.delete( 0, sSql.length() );
					sSql.append( "SELECT CODITORC, QTDITORC, PERCDESCITORC " );
					sSql.append( "FROM VDITORCAMENTO " );
					sSql.append( "WHERE CODORC = ? AND CODFILIAL = ? AND CODEMP = ? " );

					ps2 = con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
					ps2.setInt( 1, rs.getInt( "CODORC" ) );
					ps2.setInt( 2, rs.getInt( "CODFILIAL" ) );
					ps2.setInt( 3, rs.getInt( "CODEMP" ) );

					rs2 = ps2.executeQuery();

					while ( rs2.next() ) {

						sSql.delete( 0, sSql.length() );
						sSql.append( "EXECUTE PROCEDURE VDADICITVENDAORCSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );

						PreparedStatement ps3 = con.prepareStatement( sSql.toString() );
						ps3.setInt( 1, ListaCampos.getMasterFilial( "VDVENDA" ) );
						ps3.setInt( 2, iCodVenda );
						ps3.setInt( 3, rs.getInt( "CODORC" ) );
						ps3.setInt( 4, rs2.getInt( "CODITORC" ) );
						ps3.setInt( 5, rs.getInt( "CODFILIAL" ) );
						ps3.setInt( 6, rs.getInt( "CODEMP" ) );
						ps3.setString( 7, sTipoVenda );
						ps3.setString( 8, "" );
						ps3.setBigDecimal( 9, rs2.getBigDecimal( "QTDITORC" ) );
						ps3.setBigDecimal( 10, rs2.getString( "PERCDESCITORC" ) == null ? new BigDecimal( "0.00" ) : rs2.getBigDecimal( "PERCDESCITORC" ) );
						
						ps3.execute();
						ps3.close();
					}
					
					rs2.close();
					ps2.close();
				}

				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE VDORCAMENTO SET " );
				// 'OV' removes the quotation from lcOrc's 'OL' filter. It is set even when
				// iCodVenda is 0.
				sSql.append( "SOLICITANFE='I', STATUSORC='OV' " );
				sSql.append( "WHERE CODORC = ? AND CODFILIAL = ? AND CODEMP = ?" );

				ps2 = con.prepareStatement( sSql.toString() );
				ps2.setInt( 1, rs.getInt( "CODORC" ) );
				ps2.setInt( 2, rs.getInt( "CODFILIAL" ) );
				ps2.setInt( 3, rs.getInt( "CODEMP" ) );
				ps2.execute();
				ps2.close();
			}
			
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro(
								 this,
								 "Erro na geração seletiva de Vendas a partir do Orçamento selecionado! " + e.toString(),
								 true,
								 con,
								 e );
			e.printStackTrace();
			iCodVenda = 0;
			// Clearing isAtivo here also stops the automatic service if it is running.
			isAtivo = false;
		}
		
		return new Integer( iCodVenda );
	}

	/**
	 * Claims the single loop slot. It returns true only when no loop is running, and later calls
	 * return false until continuaServico releases the slot.
	 */
	private synchronized boolean iniciaServico() {
		if ( isServicoRodando ) {
			return false;
		}
		isServicoRodando = true;
		return true;
	}

	/**
	 * The slot is released in the same synchronized step that reads isAtivo, so a new
	 * iniciaServico cannot start a second loop while this one is still deciding whether to
	 * continue.
	 */
	private synchronized boolean continuaServico() {
		if ( !isAtivo ) {
			isServicoRodando = false;
		}
		return isAtivo;
	}

	/**
	 * Starts the service loop on a ProcessoSec with an empty first process. It returns false only
	 * when building or starting it throws, and the caller ignores that result.
	 */
	private boolean verifOrcSolicNFe() {

		try {
			ProcessoSec pSec = new ProcessoSec( 10000, new Processo() {

				public void run() {

				}
			}, new Processo() {
				public void run() {
					// Any exception inside a pass is swallowed, and the outer loop starts a new
					// do-while; only a normal exit reaches the break.
					while ( true ) {
						int iCodVenda;

						try {

							do {

								// Each pass converts at most four pending quotations; every sale
								// it created gets its NFe emitted here.
								iCodVenda = verifOrcSolicNFe("V");

								// Every sale queued by the pass is emitted in queue order before
								// sleeping; when the conversion failed, the queue was cleared, so
								// nothing is emitted.
								while ( !vVendasNFe.isEmpty() ) {
									emitirNFe( vVendasNFe.remove( 0 ) );
								}
								// The field is read on every pass, so a new timeloop takes effect
								// from the next sleep.
								int iTimeloop = txtTimeloop.getVlrInteger() * 1000;
								Funcoes.sleep( iTimeloop );
							} while ( continuaServico() );

							// iCodVenda holds the return of the last pass. On a failure it is 0,
							// the catch in verifOrcSolicNFe has cleared isAtivo, and this block
							// resets the screen. After a user stop, the toggle handler has already
							// reset it.
							if ( iCodVenda == 0 ) {
								btSair.setEnabled( true );
								btGerarVendaAut.setEnabled( false );
								btGerarVendaAut.setToolTipText( "Ativar serviço" );
								lbStatus.setText( "   DESLIGADO" );
								lbStatus.setBackground( Color.RED );
							}
							break;
						} catch ( Exception e ) {
						}

					}
				}
			} );

			pSec.iniciar();

		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * Closes the sale with DLFechaVenda and then emits its NFe through EmissorNFeNFCe400, updating
	 * lbStatusNFe.
	 */
	private void emitirNFe( int iCodVenda ) {
		lbStatusNFe.setText( " PROCESSANDO " );
		lbStatusNFe.setBackground( Color.YELLOW );
		
		String sStatusNFe = FuncoesVendas.getStatusNFe( con, iCodVenda );
		
		// Emission proceeds only for a non-null, empty status; any other value, including null,
		// shows the message that the process has already started.
		if ( sStatusNFe != null && sStatusNFe.equals( "" ) ) {
			
			int iQtdVolumes = 0;
			BigDecimal bdQtdVolumes = new BigDecimal( 0 );
			String[] sValores = null;
			boolean bEditarTelaFec = false;
			boolean bTrasnpOProprio = false;
			
			Aplicativo.setNivelMensagens( 0 );
			
			FuncoesVendas.corrigirVlrTotVenda( con, iCodVenda );
			
			FuncoesVendas.corrigirCFOP( con, iCodVenda );
			FuncoesVendas.corrigirPISCOFINS( con, iCodVenda, "VD" );
			
			if ( cbEditarTelaFec.getVlrString().equals( "S" ) ) {
				bEditarTelaFec = true;
			}
			
			if ( cbTranspOProprio.getVlrString().equals( "S" ) ) {
				bTrasnpOProprio = true;
			}
			
			// The transporter and freight come from the static fields that getDadosVenda fills,
			// and the volume count is 0.
			DLFechaVenda d2 = new DLFechaVenda( con, iCodVenda, this, "N", "N", "N", "N", "N", iCodTran, sTipoFrete, bdQtdVolumes, "S", false, bTrasnpOProprio );
			if (bEditarTelaFec) {
				d2.setVisible(true);	
			}
			else {
				// Confirma as etapas do fechamento sem exibir a tela
				d2.btOK.doClick();
				d2.btOK.doClick();
				d2.btOK.doClick();
			}
			
			// The values are read only when the dialog ended with OK; in both branches the dialog
			// is disposed.
			if (d2.OK) {
				sValores = d2.getValores();
				d2.dispose();
			} else {
				d2.dispose();
			}							
			
			Aplicativo.setNivelMensagens( 1 );
			
			boolean bProcessouNFe = false;
			
			EmissorNFeNFCe400 emissorNFe = new EmissorNFeNFCe400( this, "55", "V", "VD" );	
			emissorNFe.setParametrosOrc();
			
			// The NFe is processed only when the emitter accepts the sale; otherwise bProcessouNFe
			// stays false.
			if (emissorNFe.setRsdaVenda( iCodVenda )) {
				emissorNFe.setNivelMensagens( 0 );
				bProcessouNFe = emissorNFe.processaNFeNFCe( false );
			}
			
			// The result label and temporary message depend on the global level at this point; if
			// it is 0, lbStatusNFe stays at PROCESSANDO.
			if ( Aplicativo.NivelMensagens > 0 ) {
				if ( bProcessouNFe ) {
					Funcoes.mensagemTemp( "NFe da Venda: " + iCodVenda + " processada com sucesso!", "Emissor NFe", 3 );
					lbStatusNFe.setText( "  PROCESSADA  " );
					lbStatusNFe.setBackground( Color.GREEN );
				} else {
					Funcoes.mensagemTemp( "NFe da Venda: " + iCodVenda + " não processada!", "Emissor NFe", 3 );
					lbStatusNFe.setText( "NÃO PROCESSADA" );
					lbStatusNFe.setBackground( Color.RED );
				}
			}
		} else {
			Funcoes.mensagemInforma( this, "Processo de geração da NF-e já iniciado, realize a comclusão na tela de Vendas!" );
		}
	}
	
	/**
	 * Loads the transporter, freight type and movement type of a 'V' sale into the static fields
	 * that emitirNFe reads. It always returns true, and when no row matches or an error occurs,
	 * the fields keep their previous values.
	 */
	public boolean getDadosVenda( int iCodVenda ) {		
		boolean bRetorno = true;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
		
		
		try {
				
		    sSQL.append("SELECT TM.CODTRAN, TM.CTIPOFRETE, V.CODTIPOMOV " );
			
		    sSQL.append("FROM VDVENDA V, EQTIPOMOV TM " );
			
		    sSQL.append("WHERE V.CODVENDA=? AND V.TIPOVENDA='V' AND V.CODFILIAL=? AND V.CODEMP=? AND " );
			
		    sSQL.append("TM.CODTIPOMOV=V.CODTIPOMOV AND TM.CODFILIAL=V.CODFILIALTM AND TM.CODEMP=V.CODEMPTM ");
				
			ps = con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, iCodVenda);
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			
			rs = ps.executeQuery();
			
			if ( rs.next() ) {
				iCodTran = rs.getInt ("CODTRAN");	
				sTipoFrete = rs.getString("CTIPOFRETE");
				iTipoMov = rs.getInt("CODTIPOMOV");					
			}
			else {
				Funcoes.mensagemErro( this, "Não foi possível checar os dados da Venda!" );
			}
			
			rs.close();
			ps.close();

			// Commits only when autocommit is off, which ends the read-only transaction of this
			// query.
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Não foi possível verificar os dados da Venda!\n" + err.getMessage(), true, con, err );
		}
		catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Não foi possível verificar os dados da Venda!\n" + err.getMessage(), true, con, err );
		}
		
		return bRetorno;
	}

}
