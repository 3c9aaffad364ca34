package br.com.torsalio.modulos.pad;
import erp.base.DLCopiaOS;
import erp.base.DLFechaOS;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import javax.swing.JOptionPane;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Service order screen built on EVD. It closes, pays and copies orders, writing status changes
 * straight to VDORDSERVICO and VDITORDSERVICO.
 */
public class EOrdServico extends EVD implements PostListener,
		CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener, JComboBoxListener {

	private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0 );

	private JTextFieldPad txtCodCartCob = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtPercDescOS = new JTextFieldPad( 8, 6, 2 );

	private JTextFieldPad txtVlrDescOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtPercAdicOS = new JTextFieldPad( 8, 6, 2 );

	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrProdOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrAVistaProd = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrAPrazoProd = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrAVistaServ = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrAPrazoServ = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtPercDescProd = new JTextFieldPad( 7, 7, 5 );

	private JTextFieldPad txtVlrDescProd = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtPercDescServ = new JTextFieldPad( 7, 7, 5 );

	private JTextFieldPad txtVlrDescServ = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtStatusOS = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtStatusFin = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldFK txtGerarRec = new JTextFieldFK( 0, 1, 0 );
	
	private JComboBoxPad cbStatusExe = null;

	private JTextFieldPad txtCodAtend = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldPad txtPercPadDescProd = new JTextFieldPad( 8, 5, 2 );

	private JTextFieldPad txtPercPadDescServ = new JTextFieldPad( 8, 5, 2 );
	
	private JComboBoxPad cbSetor = null;
	
	private JTextFieldPad txtVlrTotMaoObrOS = new JTextFieldPad( 7, 15, 2 );

	private String oldStatusOS = null;

	private String sTipoOS = "";

	private EPrinterJob dl = null;
	
	private Object oPrefs[] = null;

	/**
	 * Each constant's ordinal is used as an index into oPrefs, so reordering or inserting
	 * constants changes which preference every lookup reads.
	 */
	private enum PrefOS {
		USAREFPROD, USALIQREL, TIPOPRECOCUSTO, CODTIPOMOV2, DESCCOMPPED, USAOSSEQ, OBSCLIVEND, RECALCPCOS, BUSCACODPRODGEN, USALOTEOS, CONTESTOQ, VENDAMATPRIM, USABARRPROD, USACLASSIFVEN, INSERIROS, BLOQDIMINPRCVEN, BLOQOSSEMSERV, EXIBEABACLIAVULSOOS, PERMDESCITEMOS, BLOQOSSEMEQUIP, EXIGECLICADASTRADOOS, HABILITAFORMPAGOS, USATEFCAPPTA
	};

	/**
	 * Closing needs a sector other than "0" or empty and a chosen execution status. When
	 * HABILITAFORMPAGOS applies, the payment-form flow runs instead of the DLFechaOS dialog.
	 */
	private void fechaOS() {
		if( cbSetor.getVlrString().equals("0") || cbSetor.getVlrString().equals("")) {			
			Funcoes.mensagemInforma( this, "Favor informar o Setor antes do Fechamento!!" );
		}
		else if( cbStatusExe.getVlrString().equals("") ) {			
			Funcoes.mensagemInforma( this, "Favor informar o Status de Execução antes do Fechamento!!" );
		}
		else {
			// Aplica os descontos padrão quando nenhum desconto foi informado
			if ( ( txtPercDescProd.getVlrDouble().doubleValue() == 0.00d ) && ( txtVlrDescProd.getVlrDouble().doubleValue() == 0.00d ) && ( txtPercPadDescProd.getVlrDouble() > 0.00d ) ) {
				// The default is copied only when neither a percent nor a value was typed. For
				// example, PercDescProd 0, VlrDescProd 0 and PercPadDescProd 5.00 give
				// PercDescProd 5.00.
				txtPercDescProd.setVlrBigDecimal( txtPercPadDescProd.getVlrBigDecimal() );
			}
			if ( ( txtPercDescServ.getVlrDouble().doubleValue() == 0.00d ) && ( txtVlrDescServ.getVlrDouble().doubleValue() == 0.00d ) && ( txtPercPadDescServ.getVlrDouble() > 0.00d ) ) {
				txtPercDescServ.setVlrBigDecimal( txtPercPadDescServ.getVlrBigDecimal() );
			}
			if (habilitaFormPagOS()) {
				this.fechaOSComFormaPag();
			}
			else {
				Object[] oValores = null;
	
				// The third argument is true when an order discount value is already above zero.
				// The last argument is true only for customer code 1.
				DLFechaOS dl = new DLFechaOS( this, txtCodOS.getVlrInteger(), ( txtVlrDescOS.floatValue() > 0 ), txtVlrProdOS.getVlrBigDecimal(), txtPercDescOS
						.getVlrBigDecimal(), txtVlrDescOS.getVlrBigDecimal(), txtPercAdicOS.getVlrBigDecimal(), txtVlrAdicOS.getVlrBigDecimal(), txtCodPlanoPag.getVlrInteger(),
						txtCodTipoCob.getVlrInteger(), txtCodBanco.getVlrString(), txtCodCartCob.getVlrString(), txtGerarRec.getVlrString(), txtVlrAVistaProd.getVlrBigDecimal(),
						  txtVlrAPrazoProd.getVlrBigDecimal(), txtVlrAVistaServ.getVlrBigDecimal(), txtVlrAPrazoServ.getVlrBigDecimal(),  txtPercDescProd.getVlrBigDecimal(), txtVlrDescProd.getVlrBigDecimal(), txtPercDescServ.getVlrBigDecimal(),
						  txtVlrDescServ.getVlrBigDecimal(), txtVlrTotMaoObrOS.getVlrBigDecimal(), txtCodCli.getVlrInteger().intValue() == 1 );
	
				try {
					dl.setConexao( con );
					dl.setVisible( true );
	
					// On cancel oValores stays null, so nothing below is written and the order is
					// not closed.
					if ( dl.OK ) {
						oValores = dl.getValores();
						dl.dispose();
					}
					else {
						dl.dispose();
					}
	
					if ( oValores != null ) {
						// The record must be in edit mode before the fields are set, or post() has
						// nothing to save. Indexes 5 and 12 to 14 of the returned array are not
						// read here.
						lcCampos.edit();
						txtPercDescOS.setVlrBigDecimal( (BigDecimal) oValores[ 0 ] );
						txtVlrDescOS.setVlrBigDecimal( (BigDecimal) oValores[ 1 ] );
						txtPercAdicOS.setVlrBigDecimal( (BigDecimal) oValores[ 2 ] );
						txtVlrAdicOS.setVlrBigDecimal( (BigDecimal) oValores[ 3 ] );
						txtVlrAVistaProd.setVlrBigDecimal( (BigDecimal) oValores[ 15 ] );
						txtVlrAPrazoProd.setVlrBigDecimal( (BigDecimal) oValores[ 16 ] );
						txtVlrAVistaServ.setVlrBigDecimal( (BigDecimal) oValores[ 17 ] );
						txtVlrAPrazoServ.setVlrBigDecimal( (BigDecimal) oValores[ 18 ] );
						txtPercDescProd.setVlrBigDecimal( (BigDecimal) oValores[ 19 ] );
						txtVlrDescProd.setVlrBigDecimal( (BigDecimal) oValores[ 20 ] );
						txtPercDescServ.setVlrBigDecimal( (BigDecimal) oValores[ 21 ] );
						txtVlrDescServ.setVlrBigDecimal( (BigDecimal) oValores[ 22 ] );
						txtVlrTotMaoObrOS.setVlrBigDecimal( (BigDecimal) oValores[ 23 ] );
						
						if ( oValores[ 3 ] != txtCodPlanoPag.getVlrInteger() )
							txtCodPlanoPag.setVlrInteger( (Integer) oValores[ 4 ] );
	
						if ( oValores[ 8 ] != txtCodTipoCob.getVlrInteger() ) {
							txtCodTipoCob.setVlrInteger( (Integer) oValores[ 8 ] );
							if ( txtCodTipoCob.getVlrInteger().intValue() == 0 ) {
								txtCodTipoCob.setVlrString( null );
							}
						}
	
						txtCodBanco.setVlrString( (String) oValores[ 9 ] );
						txtCodCartCob.setVlrString( (String) oValores[ 10 ] );
						// Captured before fecharOS, which compares it with "OF" to refuse closing
						// an order twice.
						oldStatusOS = txtStatusOS.getVlrString().trim();
	
						if ( ( oValores[ 7 ] != null ) && ( ( (Integer) oValores[ 7 ] ).intValue() > 0 ) ) {
							txtCodAtend.setVlrInteger( (Integer) oValores[ 7 ] );
						}
						txtGerarRec.setVlrString( (String) oValores[ 11 ] );
						// The dialog values are saved before fecharOS runs its own UPDATE
						// statements on the same order.
						lcCampos.post();
	
						// false closes the order without marking it paid.
						fecharOS( false );
	
						// Index 6 holds "S" when the user asked for printing after closing.
						if ( oValores[ 6 ].equals( "S" ) ) {
							imprimir( this, con, true, txtCodOS.getVlrInteger(), sTipoOS, txtCodCli.getVlrInteger(), (Boolean) oPrefs[ PrefOS.USAREFPROD.ordinal() ], (Boolean) oPrefs[ PrefOS.USABARRPROD.ordinal() ] );
						}
						// Reloads so the form shows the status and totals now stored in the
						// database.
						lcCampos.carregaDados( false );
					}
				} catch ( Exception e ) {
					// Errors here are only printed, and no message reaches the user.
					e.printStackTrace();
				} finally {
					oValores = null;
					dl = null;
				}
			}
		}
	}

	/**
	 * Copies the current order through VDCOPIAORCSP. Only an order that is loaded and not being
	 * edited (status 0) with a nonzero code can be copied.
	 */
	private void exportar() {
		String sSQL = null;
		DLCopiaOS dl = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			if ( ( txtCodOS.getVlrInteger().intValue() == 0 ) || ( lcCampos.getStatus() != 0 ) ) {
				Funcoes.mensagemInforma( this, "Selecione uma Ordem de serviço cadastrada antes!" );
				return;
			}

			dl = new DLCopiaOS( this );
			dl.setConexao( con );
			dl.setVisible( true );
			if ( !dl.OK ) {
				dl.dispose();
				return;
			}
			int[] iVals = dl.getValores();
			dl.dispose();
			sSQL = "SELECT IRET FROM VDCOPIAORCSP(?,?,?,?,?)";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, lcCampos.getCodFilial() );
			ps.setInt( 3, txtCodOS.getVlrInteger() );
			// The dialog values go in reverse order: iVals[1] is the fourth procedure parameter
			// and iVals[0] the fifth.
			ps.setInt( 4, iVals[ 1 ] );
			ps.setInt( 5, iVals[ 0 ] );
			rs = ps.executeQuery();
			// IRET is the code of the new order. It is loaded only if the user confirms.
			if ( rs.next() ) {
				if ( Funcoes.mensagemConfirma( this, "Ordem de Serviço '" + rs.getInt( 1 ) + "' criada com sucesso!\n" + "Gostaria de edita-la agora?" ) == JOptionPane.YES_OPTION ) {
					txtCodOS.setVlrInteger( new Integer( rs.getInt( 1 ) ) );
					lcCampos.carregaDados();
				}
			}
			rs.close();
			ps.close();
			// Commits explicitly only when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao copiar Ordem de Serviço!\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}

		dl.dispose();
	}

	/**
	 * Requires manager rights or the close-OS right, at least one item, a current status other
	 * than "OF", and, when the matching preferences are set, a service item and equipment. The
	 * item update and the header update each commit on their own.
	 */
	public void fecharOS( boolean bMarcarPago ) {
		if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteFecharOS ) {
			Funcoes.mensagemInforma( this, "Usuário não possue direitos para fechar OS!\nFavor solicitar o fechamento da OS para o usuário apropriado." );
			return;
		}
		PreparedStatement ps = null;
		String sSQL = null;
		String statusOS = "OF";

		try {
			if ( tab.getRowCount() > 0 ) {
				if ( !oldStatusOS.equals( statusOS ) ) {
					// With BLOQOSSEMSERV off, the service-item check is skipped.
					if ( !( (Boolean) oPrefs[ PrefOS.BLOQOSSEMSERV.ordinal() ] ) || existeServico( con, txtCodOS.getVlrInteger() ) ) {
						if ( !bloqueiaPorFaltaEquip() ) {

							/** Setando todos os ítens como APROVADOs e ACEITEs */
							try {
								// Every item except cancelled ones ('CA') is set to closed,
								// accepted and approved.
								sSQL = "UPDATE VDITORDSERVICO " + "SET STATUSITOS='OF', ACEITEITOS='S', APROVITOS='S' " + "WHERE " + "CODEMP=? AND CODFILIAL=? AND CODOS=? AND STATUSITOS<>'CA'";
								ps = con.prepareStatement( sSQL );
								ps.setInt( 1, Aplicativo.iCodEmp );
								ps.setInt( 2, ListaCampos.getMasterFilial( "VDITORDSERVICO" ) );
								ps.setInt( 3, txtCodOS.getVlrInteger() );
								ps.execute();
								if ( !con.getAutoCommit() ) {
									con.commit();
								}
							} catch ( SQLException err ) {
								Funcoes.mensagemErro( this, "Erro ao atualizar a tabela ITORDSERVICO!\n" + humanizaErroBanco( err ), true, con, err );
							}

							/** Marcando a OS como "Fechada" */
							try {
								if ( bMarcarPago ) {
									// When marking as paid, the close and the payment fields are
									// written in one statement, with the same date for both.
									sSQL = "UPDATE VDORDSERVICO " + "SET STATUSOS=?, DATAFECHAM=?, HORAFECHAM='now', IDUSUFECHAM='USER', " + "STATUSFIN='P', DATAPAGTOFAT=?, HORAPAGTOFAT='now', IDUSUPAGTOFAT='USER' " + "WHERE " + "CODEMP=? AND CODFILIAL=? AND CODOS=?";
									ps = con.prepareStatement( sSQL );
									ps.setString( 1, statusOS );
									ps.setDate( 2, Funcoes.dateToSQLDate( new Date() ) );
									ps.setDate( 3, Funcoes.dateToSQLDate( new Date() ) );
									ps.setInt( 4, Aplicativo.iCodEmp );
									ps.setInt( 5, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
									ps.setInt( 6, txtCodOS.getVlrInteger() );
								} else {
									sSQL = "UPDATE VDORDSERVICO " + "SET STATUSOS=?, DATAFECHAM=?, HORAFECHAM='now', IDUSUFECHAM='USER' " + "WHERE " + "CODEMP=? AND CODFILIAL=? AND CODOS=?";
									ps = con.prepareStatement( sSQL );
									ps.setString( 1, statusOS );
									ps.setDate( 2, Funcoes.dateToSQLDate( new Date() ) );
									ps.setInt( 3, Aplicativo.iCodEmp );
									ps.setInt( 4, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
									ps.setInt( 5, txtCodOS.getVlrInteger() );
								}
								ps.execute();
								if ( !con.getAutoCommit() ) {
									con.commit();
								}
							} catch ( SQLException err ) {
								Funcoes.mensagemErro( this, "Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco( err ), true, con, err );
								err.printStackTrace();
							}
							txtStatusOS.setVlrString( statusOS );
							if ( bMarcarPago ) {
								txtStatusFin.setVlrString( "P" );
							}
						}
						else {
							Funcoes.mensagemErro( this, msgEquipObrigatorioOS() );
						}
					} else {
						Funcoes.mensagemErro( this, "Não ha nenhum ítem de Serviço na OS!\nOS não será fechada!" );
					}
				} else {
					Funcoes.mensagemErro( this, "Ordem de Serviço já foi fechada anteriormente!" );
				}
			} else {
				Funcoes.mensagemErro( this, "Não ha nenhum ítem na OS!\nOS não será fechada!" );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	/**
	 * Checks run in this order: items exist, not already paid ("P"), not billed ("F"), already
	 * closed ("OF"), then the cashier password dialog. Only then is STATUSFIN set to "P".
	 */
	public void pagarOS() {
		if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermitePagarOS ) {
			Funcoes.mensagemInforma( this, "Usuário não possue direitos para fazer o pagamento da OS!\nFavor solicitar o pagamento da OS para o usuário apropriado." );
			return;
		}
		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "P";

		try {
			if ( tab.getRowCount() > 0 ) {
				if ( !txtStatusFin.getVlrString().equals( statusFin ) ) {
					if ( !txtStatusFin.getVlrString().equals( "F" ) ) {
						if ( txtStatusOS.getVlrString().equals( "OF" ) ) {
							if ( mostraTelaPassCaixa() ) {
								try {
									sSQL = "UPDATE VDORDSERVICO " + "SET STATUSFIN=?, DATAPAGTOFAT=?, HORAPAGTOFAT='now', IDUSUPAGTOFAT='USER' " + "WHERE " + "CODEMP=? AND CODFILIAL=? AND CODOS=?";
									ps = con.prepareStatement( sSQL );
									ps.setString( 1, statusFin );
									ps.setDate( 2, Funcoes.dateToSQLDate( new Date() ) );
									ps.setInt( 3, Aplicativo.iCodEmp );
									ps.setInt( 4, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
									ps.setInt( 5, txtCodOS.getVlrInteger() );
									ps.execute();
									 if ( !con.getAutoCommit() ) {
										con.commit();
									}
								} catch ( SQLException err ) {
									Funcoes.mensagemErro( this, "Erro ao efetuar o pagamento da OS!\n" + humanizaErroBanco( err ), true, con, err );
									err.printStackTrace();
								}
								// Reloads after the attempt so the form reflects what the database
								// holds, whether or not the UPDATE succeeded.
								lcCampos.carregaDados();
							} else {
								Funcoes.mensagemErro( this, "Usuário não autorizado para essa operação!\nOS não será paga!" );
							}
						} else {
							Funcoes.mensagemErro( this, "Ordem de Serviço ainda não foi fechada!" );
						}
					} else {
						Funcoes.mensagemErro( this, "Ordem de Serviço já foi faturada anteriormente!" );
					}
				} else {
					Funcoes.mensagemErro( this, "Ordem de Serviço já foi paga anteriormente!" );
				}
			} else {
				Funcoes.mensagemErro( this, "Não ha nenhum ítem na OS!\nOS não será paga!" );
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco( e ), true, con, e );
			e.printStackTrace();
		} finally {
			ps = null;
			sSQL = null;
		}
	}
	
}
