package br.com.torsalio.modulos.pad;

import erp.base.DLPrescricaoOculos;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPasswordM1;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener, 
		InsertListener, DeleteListener, JComboBoxListener {

	private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDtOS = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldPad txtDtVencOS = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldFK txtDataFechamOS = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldFK txtDataPagtoFatOS = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodVend = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtPrazoEntOS = new JTextFieldPad( 4, 8, 0 ); // Prazo de entrega

	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrLiqOS = new JTextFieldPad( 8, 15, 2 ); // Valor Líquido.

	private JTextFieldPad txtVlrProdOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtStatusOS = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtStatusFin = new JTextFieldPad( 0, 1, 0 );

	private JComboBoxPad cbTipoExec = null;

	private JComboBoxPad cbStatusExe = null;

	private JTextFieldPad txtCodItOS = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtVlrEdDescOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrEdAdicOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtStatusItOS = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtCancItOS = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodTpCli = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 13, 0 );

	private JTextFieldPad txtRefProd = new JTextFieldPad( 0, 16, 0 );

	private JTextFieldPad txtCodBarras = new JTextFieldPad( 0, 13, 0 ); // Código de barras

	private JTextFieldFK txtPlacaVeicTela = new JTextFieldFK( 0, 10, 0 );

	private JTextFieldPad txtDescServOS = new JTextFieldPad( 0, 500, 0 );

	private JComboBoxPad cbGaranServOS = null;

	private JComboBoxPad cbPrescrOculos = null;

	private ListaCampos lcCli = new ListaCampos( this, "CL" );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	private ListaCampos lcProd2 = new ListaCampos( this, "PD" );

	private ListaCampos lcProd3 = new ListaCampos( this, "PD" );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcVend = new ListaCampos( this, "VD" );

	private ListaCampos lcTipoCli = new ListaCampos( this, "TC" ); // tipos

	// de
	// clientes

	private ListaCampos lcOrdServicoApar = new ListaCampos( this );

	private ListaCampos lcOrdServicoVeic = new ListaCampos( this );

	private ListaCampos lcOrdServicoOcul = new ListaCampos( this );

	private String sTipoOS = "";
	
	private enum PrefOS {
		USAREFPROD, USALIQREL, TIPOPRECOCUSTO, CODTIPOMOV2, DESCCOMPPED, USAOSSEQ, OBSCLIVEND, RECALCPCOS, BUSCACODPRODGEN, USALOTEOS, 
		CONTESTOQ, VENDAMATPRIM, USABARRPROD, USACLASSIFVEN, INSERIROS, BLOQDIMINPRCVEN, BLOQOSSEMSERV, EXIBEABACLIAVULSOOS, PERMDESCITEMOS
		, BLOQOSSEMEQUIP, EXIGECLICADASTRADOOS, HABILITAFORMPAGOS, USATEFCAPPTA;
	}

	private Object[] oPrefs = null;

	public void faturadaOS() {

		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "F";

		// The permission check comes first, so a user without either flag gets no status checks
		// and no database access.
		if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermitePagarOS ) {
			Funcoes.mensagemInforma( this, "Usuário não possue direitos para colocar a OS Faturada!"
					+ "\nFavor solicitar a mudança da OS para o usuário apropriado." );
			return;
		}

		try {
			// The order of these checks fixes which message wins: no items, then already paid
			// ("P"), then already invoiced ("F"), and only an OS with status "OF" gets updated.
			if ( tab.getRowCount() > 0 ) {
				if ( !txtStatusFin.getVlrString().equals( "P" ) ) {
					if ( !txtStatusFin.getVlrString().equals( "F" ) ) {
						if ( txtStatusOS.getVlrString().equals( "OF" ) ) {
							try {
								sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=? "
										+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";

								ps = con.prepareStatement( sSQL );
								ps.setString( 1, statusFin );
								// The payment/invoice date is always today's date on the client,
								// not a value typed on screen.
								ps.setDate( 2, Funcoes.dateToSQLDate( new Date() ) );
								ps.setInt( 3, Aplicativo.iCodEmp );
								ps.setInt( 4, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
								ps.setInt( 5, txtCodOS.getVlrInteger() );

								ps.execute();

								// Commit only when the connection is not in auto-commit mode; with
								// auto-commit on, the update is already final.
								if ( !con.getAutoCommit() ) {
									con.commit();
								}
							} catch ( SQLException err ) {
								Funcoes.mensagemErro( this, "Erro ao efetuar mudança da OS para Faturada!\n"
										+ humanizaErroBanco( err ), true, con, err );
								err.printStackTrace();
							}
							ps = null;
							sSQL = null;
						}

						else {
							Funcoes.mensagemErro( this, "Ordem de Serviço ainda não foi fechada!" );
							ps = null;
							sSQL = null;
						}
					} else {
						Funcoes.mensagemErro( this, "Ordem de Serviço já foi faturada anteriormente!" );
						ps = null;
						sSQL = null;
					}

				} else {
					Funcoes.mensagemErro( this, "Ordem de Serviço já foi paga anteriormente!" );
					ps = null;
					sSQL = null;
				}
			} else {
				Funcoes.mensagemErro( this, "Não ha nenhum ítem na OS!\nOS não será alterada!" );
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco( e ), true, con, e );
			e.printStackTrace();
			ps = null;
			sSQL = null;
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	public void cancelaItem() {
		PreparedStatement ps = null;
		String sSQL = null;
		String status = "CA";

		// Either the cancel flag "S" or the status "CA" counts as already cancelled, which is why
		// the update below sets both.
		if ( txtCancItOS.getVlrString().equals( "S" ) ) {
			Funcoes.mensagemInforma( this, "Item da Ordem de Servi\u00E7o j\u00E1 foi cancelado." );
			return;
		} else if ( txtStatusItOS.getVlrString().equals( "CA" ) ) {
			Funcoes.mensagemInforma( this, "Item da Ordem de Servi\u00E7o j\u00E1 foi cancelado." );
			return;
		} else if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteCancelarOS ) {
			Funcoes.mensagemInforma( this, "Usu\u00E1rio n\u00E3o possue direitos para fazer o cancelamento da OS!"
					+ "\nFavor solicitar o cancelamento da OS para o usu\u00E1rio apropriado." );
			return;
		}
		try {
			sSQL = "UPDATE VDITORDSERVICO SET STATUSITOS=?, CANCITOS='S'  WHERE CODEMP=? AND CODFILIAL=? AND CODITOS=? AND CODOS=?";

			ps = con.prepareStatement( sSQL );
			ps.setString( 1, status );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "VDITORDSERVICO" ) );
			ps.setInt( 4, txtCodItOS.getVlrInteger() );
			ps.setInt( 5, txtCodOS.getVlrInteger() );
			ps.execute();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro SQL ao atualizar a tabela de \u00EDtens da Ordem de Servi\u00E7o!\n"
					+ humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao atualizar a tabela de \u00EDtens da Ordem de Servi\u00E7o!\n"
					+ humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		// Reloads run even when the update failed, so the screen shows what the database holds.
		lcCampos.carregaDados();
		carregaStatusOS();
	}

	private boolean mostraTelaPassCaixa() {

		boolean retorno = false;

		EPasswordM1 fpw = null;

		fpw = new EPasswordM1( this, 1, "Permiss\u00E3o de Caixa PDV", con );
		fpw.execShow();
		// The result is read before dispose, so the dialog is released whatever the answer.
		retorno = fpw.OK;
		fpw.dispose();

		return retorno;

	}

	private boolean mostraTelaPassGerente() {

		boolean retorno = false;

		EPasswordM1 fpw = null;

		fpw = new EPasswordM1( this, 6, "Permiss\u00E3o de Gerente", con );
		fpw.execShow();
		retorno = fpw.OK;
		fpw.dispose();

		return retorno;

	}

	private synchronized void iniOS() {

		// Preferences are read by enum ordinal, so reordering or inserting PrefOS constants
		// changes which slot each name reads. Each slot must hold a non-null Boolean, or the cast
		// and unboxing throw.
		if ( !(Boolean)oPrefs[ PrefOS.INSERIROS.ordinal() ] ) {
			return;
		}

		txtCodCli.setVlrInteger( new Integer( getCodCli() ) );
		lcCli.carregaDados();
		txtCodTpCli.setVlrInteger( new Integer( getCodTipoCli() ) );
		lcTipoCli.carregaDados();
		txtCodPlanoPag.setVlrInteger( new Integer( 1 ) );
		lcPlanoPag.carregaDados( false );

		// Without a logged-in seller code above zero, seller 1 is used.
		if ( Aplicativo.iCodVend > 0 ) {
			txtCodVend.setVlrInteger( Aplicativo.iCodVend );
		} else {
			txtCodVend.setVlrInteger( 1 );
		}
		lcVend.carregaDados( false );

		cbTipoExec.setVlrString( "P" );
		cbStatusExe.setVlrString( "0" ); // status
		lcVend.carregaDados();
		lcProd.limpaCampos( true );
		lcProd2.limpaCampos( true );
		lcProd3.limpaCampos( true );
		txtVlrAdicOS.setVlrString( "" );
		txtVlrEdAdicOS.setVlrString( "" );
		txtVlrEdDescOS.setVlrString( "" );
		txtVlrLiqOS.setVlrString( "" );
		txtVlrProdOS.setVlrString( "" );
		txtDtOS.setVlrDate( new Date() );
		txtDtVencOS.setVlrDate( getVencimento() );
		txtPrazoEntOS.setVlrInteger( new Integer( getPrazo() ) );
		txtDescServOS.setVlrString( "OR\u00C7AMENTO" );
		cbGaranServOS.setVlrString( "0" );
		txtStatusOS.setVlrString( "OA" );
		txtStatusFin.setVlrString( "A" );
		txtPlacaVeicTela.setVlrString( "" );

		txtDataFechamOS.setVlrString( "" );
		txtDataPagtoFatOS.setVlrString( "" );

		// The type-specific setup runs after the item grid is cleared and after the customer code
		// is set, which iniOculos relies on.
		tab.limpa();

		if ( sTipoOS.equals( "A" ) ) {
			iniAparelhos();
		} else if ( sTipoOS.equals( "V" ) ) {
			iniVeiculos();
		} else if ( sTipoOS.equals( "O" ) ) {
			iniOculos();
		}

		txtCodOS.requestFocus();

		// In demo mode, a new OS code above 30 ends the whole application, not just this screen.
		if ( txtCodOS.getVlrInteger().intValue() > 30 && Aplicativo.erpdemo ) {
			Funcoes.mensagemInforma( this, "Vers\u00E3o de demonstra\u00E7\u00E3o, Cadastro de até 30 OSs!" );
			System.exit( 0 );
		}
		// Locking the OS is the last step, after every default has been filled in.
		bloqueioOS( true );
	}

	private void iniAparelhos() {
		lcOrdServicoApar.limpaCampos( true );
		lcOrdServicoApar.setState( -1 );
	}

	private void iniVeiculos() {
		lcOrdServicoVeic.limpaCampos( true );
		lcOrdServicoVeic.setState( -1 );
	}

	private void iniOculos() {
		lcOrdServicoOcul.limpaCampos( true );
		lcOrdServicoOcul.setState( -1 );

		// Builds the prescription combo for the customer set in iniOS, so it must run after
		// txtCodCli is filled.
		cbPrescrOculos = DLPrescricaoOculos.montaComboPrescrOculos( con, txtCodCli.getVlrInteger() );
	}

	private synchronized void iniItem() {

		lcDet.insert( true );
		// A new item always starts with code 1 and the placeholder status "*".
		txtCodItOS.setVlrInteger( new Integer( 1 ) );
		focusCodprod();
		txtStatusItOS.setVlrString( "*" );
		bloqueioItOS( true );

		navRod.btNovo.setEnabled( true );
		navRod.btEditar.setEnabled( true );
		navRod.btSalvar.setEnabled( true );
		navRod.btExcluir.setEnabled( true );

	}

	public void exec(int iCodOS) {
		// The demo limit is checked against the code already in the field, before iCodOS is
		// applied.
		if ( txtCodOS.getVlrInteger().intValue() > 10 && Aplicativo.erpdemo ) {
			Funcoes.mensagemInforma( this, "Vers\u00E3o de demonstra\u00E7\u00E3o, Cadastro de até 10 OSs!" );
			return;
		}
		// With iCodOS zero or negative, the current code is kept and only reloaded.
		if ( iCodOS > 0 ) {
			txtCodOS.setVlrString( String.valueOf( iCodOS ) );
		}
		lcCampos.carregaDados();
	}

	@Override
	public void show() {
		super.show();
		// Opens a new record before iniOS fills in its default values.
		lcCampos.insert( true );
		iniOS();
	}

	private void focusCodprod() {
		// The reference field takes precedence over the barcode field when both preferences are
		// on. With neither on, focus goes to the product code.
		if ( (Boolean)oPrefs[ PrefOS.USAREFPROD.ordinal() ] ) {
			txtRefProd.requestFocus();
		} else {
			if ( (Boolean)oPrefs[ PrefOS.USABARRPROD.ordinal() ] ) {
				txtCodBarras.requestFocus();
			} else {
				txtCodProd.requestFocus();
			}
		}
	}
}
