package br.com.torsalio.modulos.pad;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

@SuppressWarnings("deprecation")
public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener,
		                                        																 InsertListener, DeleteListener, JComboBoxListener {

	private JTextFieldFK txtTipoOS = new JTextFieldFK( 0, 1, 0 );
	private JTextFieldFK txtDtOS = new JTextFieldFK( 1, 10, 0 );
	private JTextFieldPad txtDtVencOS = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldFK txtDataFecham = new JTextFieldFK( 1, 10, 0 );
	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodVend = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodClComiss = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtPrazoEntOS = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodConv = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodEnc = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodTran = new JTextFieldPad( 4, 5, 0 );
	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0 );
	private JTextFieldPad txtCodCartCob = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtPercDescOS = new JTextFieldPad( 8, 6, 2 );
	private JTextFieldPad txtVlrDescOS = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldPad txtPercAdicOS = new JTextFieldPad( 8, 6, 2 );
	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldPad txtVlrLiqOS = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldPad txtVlrProdOS = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldFK txtGerarRec = new JTextFieldFK( 0, 1, 0 );
	private JComboBoxPad cbTipoExec = null;
	private JComboBoxPad cbStatusExe = null;
	private JTextFieldPad txtCodAtend = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodTecn = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodReq = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodExec = new JTextFieldPad( 4, 8, 0 );
	// Cliente
	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtNomeCliOS = new JTextFieldPad( 0, 50, 0 );
	private JTextFieldPad txtCnpjCliOS = new JTextFieldPad( 0, 14, 0 );
	private JTextFieldPad txtInscCliOS = new JTextFieldPad( 0, 15, 0 );
	private JTextFieldPad txtCpfCliOS = new JTextFieldPad( 0, 11, 0 );
	
	// Veículo
	private JTextFieldPad txtCodVeic = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtPlacaVeicOS = new JTextFieldPad( 0, 10, 0 );
	private JComboBoxPad cbGaranVeic = null;
	// APARELHO
	private JComboBoxPad cbAparelho = null;
	/**
	 * Code and description vectors are filled in the same loop, so index i of one matches index i
	 * of the other as setItens expects. Brand codes are kept as trimmed strings, while the other
	 * codes are integers.
	 */
	private Vector<String> vCodMarca = new Vector<String>();
	private Vector<String> vDescMarca = new Vector<String>();
	private JComboBoxPad cbMarca = null;
	private Vector<Integer> vCodMod = new Vector<Integer>();
	private Vector<String> vDescMod = new Vector<String>();
	private JComboBoxPad cbModelo = null;
	private JTextFieldPad txtNumSerieApar = new JTextFieldPad( 0, 30, 0 );
	// end aparelho
	private JTextFieldPad txtDefeitoReclam = new JTextFieldPad( 0, 100, 0 );

	private Vector<Integer> vCodOcul = new Vector<Integer>();
	private Vector<String> vDescOcul = new Vector<String>();
	private JComboBoxPad cbOculos = null;

	private Vector<Integer> vCodPrescr = new Vector<Integer>();
	private Vector<String> vDataPrescr = new Vector<String>();
	private JComboBoxPad cbPrescrOculos = null;

	/**
	 * The empty default matches no known type. Until it is set, equipamentoInformado returns true
	 * and bloqueioOS touches no equipment-specific field.
	 */
	private String sTipoOS = "";
	/**
	 * Stays null until preferences are loaded. bloqueiaPorFaltaEquip checks for that before
	 * indexing.
	 */
	private Object[] oPrefs = null;

	// Métodos de carregamento de lista

	private void carregaOculos() {

		try {
			// Both vectors are cleared before the query. If the query fails, the combo keeps its
			// earlier items while the vectors are left empty or partly filled.
			vCodOcul.clear();
			vDescOcul.clear();

			String sSQL = "SELECT O.CODOCUL, O.DESCOCUL FROM EQOCULOS O" + " WHERE O.CODEMP=? AND O.CODFILIAL=?"
					+ " ORDER BY 2";
			PreparedStatement ps = con.prepareStatement( sSQL );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				vCodOcul.addElement( rs.getInt( "CODOCUL" ) );
				vDescOcul.addElement( rs.getString( "DESCOCUL" ) );
			}

			rs.close();
			ps.close();

			// With auto-commit off, this ends the transaction opened by the read.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			// An empty result only shows a notice. setItens still runs with the empty vectors, so
			// the combo loses any items from an earlier load.
			if ( vDescOcul.size() <= 0 ) {
				Funcoes.mensagemInforma( this, "Nenhum óculos foi encontrado!" );
			}

			cbOculos.setItens( vDescOcul, vCodOcul );
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar óculos!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}

	private void carregaPrescrOculos() {

		try {
			vCodPrescr.clear();
			vDataPrescr.clear();

			String sSQL = "SELECT P.CODPRESCR, P.DATAPRESCR FROM VDPRESCROCULOS P"
					+ " WHERE P.CODCLI=? AND P.CODFILIAL=?"
					+ " AND P.CODEMP=? ORDER BY 2";

			PreparedStatement ps = con.prepareStatement( sSQL );

			// Prescriptions belong to the client, so txtCodCli must be filled before this runs.
			// The parameter order here is client, branch, company, unlike the other list queries.
			ps.setInt( 1, txtCodCli.getVlrInteger() );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setInt( 3, Aplicativo.iCodEmp );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				Funcoes.mensagemInforma( this, "Achei as Prescrições do Cliente..." );
				vCodPrescr.addElement( rs.getInt( "CODPRESCR" ) );
				// ORDER BY 2 sorts on the date column in SQL, so the list stays in date order even
				// after the dates are turned into strings.
				vDataPrescr.addElement( Funcoes.sqlDateToStrDate( rs.getDate( "DATAPRESCR" ) ) );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			if ( vDataPrescr.size() <= 0 ) {
				Funcoes.mensagemInforma( this, "Nenhuma Prescrição de óculos foi encontrado!" );
			}

			cbPrescrOculos.setItens( vDataPrescr, vCodPrescr );
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Prescrição de óculos!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}

	private void carregaMarca() {

		try {
			vCodMarca.clear();
			vDescMarca.clear();

			String sSQL = "SELECT M.CODMARCA, M.DESCMARCA FROM EQMARCA M"
					+ " WHERE M.CODEMP=? AND M.CODFILIAL=?"
					+ " ORDER BY 2 ";

			PreparedStatement ps = con.prepareStatement( sSQL );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				vCodMarca.addElement( rs.getString( "CODMARCA" ).trim() );
				vDescMarca.addElement( rs.getString( "DESCMARCA" ).trim() );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			if ( vDescMarca.size() <= 0 ) {
				Funcoes.mensagemInforma( this, "Nenhuma Marca foi encontrada!" );
			}

			cbMarca.setItens( vDescMarca, vCodMarca );
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Marca!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}

	private void carregaModelo() {

		try {
			vCodMod.clear();
			vDescMod.clear();

			String sSQL = "SELECT M.CODMOD, M.DESCMOD FROM EQMODELO M"
					+ " WHERE M.CODEMP=? AND M.CODFILIAL=?"
					+ " ORDER BY 2 ";

			PreparedStatement ps = con.prepareStatement( sSQL );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				vCodMod.addElement( rs.getInt( "CODMOD" ) );
				vDescMod.addElement( rs.getString( "DESCMOD" ).trim() );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			if ( vDescMod.size() <= 0 ) {
				Funcoes.mensagemInforma( this, "Nenhum Modelo foi encontrado!" );
			}

			cbModelo.setItens( vDescMod, vCodMod );
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Modelo!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}

	private void buscaAparelho( Connection con, int iCodOS ) {

		PreparedStatement ps = null;
		ResultSet rs = null;

		String sSQL = "SELECT OA.CODAPAR, OA.NUMSERIEAPAR FROM VDORDSERVICOAPAR OA "
						+ "WHERE OA.CODEMP=? AND OA.CODFILIAL=? AND OA.CODOS=? ";

		try {

			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The branch comes from getMasterFilial for VDORDSERVICOAPAR and not from
			// Aplicativo.iCodFilial, so the device lookup follows the order table's branch.
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICOAPAR" ) );
			ps.setInt( 3, iCodOS );

			rs = ps.executeQuery();

			if ( rs.next() ) {

				this.cbAparelho
						.setVlrInteger( rs.getString( 1 ) != null ? rs.getInt( 1 ) : -1 );
				this.txtNumSerieApar.setVlrString( rs.getString( 2 ) != null ? rs.getString( 2 ).trim() : "" );

			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( Exception err ) {
			// The error dialog gets a null parent along with the connection and the exception, so
			// the error handling can use both.
			Funcoes.mensagemErro( null,
				"Erro ao carregar o Aparelho da OS!\n" + humanizaErroBanco( err ),
				true,
				con,
				err );
			err.printStackTrace();
		} finally {
			ps = null;
			rs = null;
		}
	}

	private boolean existeServico( Connection con, int iCodOS ) {

		PreparedStatement ps = null;
		ResultSet rs = null;

		boolean bRetorno = false;

		// The join keeps only items whose product has TIPOPROD='S'. Product items alone leave the
		// result false, and a single matching row is enough.
		String sSQL = "SELECT IT.CODITOS FROM VDITORDSERVICO IT, EQPRODUTO P "
				+ "WHERE IT.CODOS=? AND IT.CODFILIAL=? AND IT.CODEMP=? "
				+ "AND P.CODPROD=IT.CODPROD AND P.CODFILIAL=IT.CODFILIALPD "
				+ "AND P.CODEMP=IT.CODEMPPD AND P.TIPOPROD='S'";

		try {

			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, iCodOS );
			// The branch is taken from the master table VDORDSERVICO, matching how the order
			// itself is keyed.
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				bRetorno = true;
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null,
				"Erro ao carregar o ítens da OS!\n" + humanizaErroBanco( err ),
				true,
				con,
				err );
			err.printStackTrace();
		} finally {
			ps = null;
			rs = null;
		}

		// An SQL error is reported and the method still returns false, the same as an order with
		// no service item.
		return bRetorno;
	}

	/**
	 * Indica se o equipamento da OS está preenchido, conforme o tipo
	 * da OS (V=Veículo, A=Aparelho ou O=Óculos).
	 *
	 * Um "Veículo" é considerado preenchido quando código, placa e defeito
	 * reclamado estão preenchidos.
	 * Para os outros equipamentos, é verificado se o aparelho ou os óculos
	 * foram selecionados.
	 */
	private boolean equipamentoInformado() {

		if ( sTipoOS.equals( "V" ) ) {
			// Plate and reported defect are trimmed before the length test, so text made only of
			// spaces counts as empty. The vehicle code must be greater than zero.
			if ( (txtCodVeic.getVlrInteger() > 0)
				&& (txtPlacaVeicOS.getVlrString() != null)
				&& (txtPlacaVeicOS.getVlrString().trim().length() > 0)
				&& (txtDefeitoReclam.getVlrString() != null)
				&& (txtDefeitoReclam.getVlrString().trim().length() > 0) ) {
				return true;
			}
			return false;
		} else if ( sTipoOS.equals( "A" ) ) {
			Integer iCodApar = cbAparelho.getVlrInteger();
			// Both null and any value up to zero count as not selected, including the -1 that
			// buscaAparelho sets for a NULL code.
			if ( (iCodApar != null) && (iCodApar > 0) ) {
				return true;
			}
			return false;
		} else if ( sTipoOS.equals( "O" ) ) {
			Integer iCodOcul = cbOculos.getVlrInteger();
			if ( (iCodOcul != null) && (iCodOcul > 0) ) {
				return true;
			}
			return false;
		}
		// Tipo de OS desconhecido: não bloqueia.
		return true;
	}

	/** Nome do equipamento da OS de acordo com o tipo (para mensagens). */
	private String descTipoEquipOS() {

		if ( sTipoOS.equals( "V" ) ) {
			return "Veículo";
		} else if ( sTipoOS.equals( "A" ) ) {
			return "Aparelho";
		} else if ( sTipoOS.equals( "O" ) ) {
			return "Óculos";
		}
		// Fallback wording for an unknown or unset type, used inside the generic message below.
		return "equipamento";
	}

	/**
	 * Mensagem exibida quando a configuração do equipamento bloqueia o
	 * lançamento de itens ou o fechamento da OS por falta do equipamento.
	 */
	private String msgEquipObrigatorioOS() {

		if ( sTipoOS.equals( "V" ) ) {
			// These three items mirror the checks for "V" in equipamentoInformado. Change them
			// together.
			return "Conforme configuração, para Veículo é necessário informar:\n"
				+ "- Código do veículo\n- Placa\n- Defeito reclamado pelo cliente\n"
				+ "antes de lançar itens ou fechar a Ordem de Serviço.";
		}
		return "Conforme configuração, é necessário informar o " + descTipoEquipOS()
			+ " antes de lançar itens ou fechar a Ordem de Serviço.";
	}

	/**
	 * Indica se, pela preferência BLOQOSSEMEQUIP, a OS deve ser bloqueada
	 * porque o equipamento ainda não foi informado.
	 */
	private boolean bloqueiaPorFaltaEquip() {

		// A null oPrefs means the preferences are not loaded yet, and then nothing is blocked. The
		// cast unboxes the entry, so the slot for BLOQOSSEMEQUIP must hold a non-null Boolean.
		if ( (oPrefs != null)
				&& (Boolean) oPrefs[ PrefOS.BLOQOSSEMEQUIP.ordinal() ] ) {
			return !equipamentoInformado();
		}
		return false;
	}

	public void bloqueioOS( boolean bBloq ) {

		// bBloq is passed to setAtivo unchanged for every field. True activates the fields and
		// false deactivates them.
		txtTipoOS.setAtivo( bBloq );
		txtDtOS.setAtivo( bBloq );
		txtDtVencOS.setAtivo( bBloq );
		txtDataFecham.setAtivo( bBloq );
		txtCodPlanoPag.setAtivo( bBloq );
		txtCodCli.setAtivo( bBloq );
		txtCodVend.setAtivo( bBloq );
		txtCodClComiss.setAtivo( bBloq );
		txtPrazoEntOS.setAtivo( bBloq );
		txtCodConv.setAtivo( bBloq );
		txtCodEnc.setAtivo( bBloq );
		txtCodTecn.setAtivo( bBloq );
		txtCodAtend.setAtivo( bBloq );
		txtCodReq.setAtivo( bBloq );
		txtCodExec.setAtivo( bBloq );
		txtCodTran.setAtivo( bBloq );
		txtCodTipoCob.setAtivo( bBloq );
		txtCodBanco.setAtivo( bBloq );
		txtCodCartCob.setAtivo( bBloq );
		txtGerarRec.setAtivo( bBloq );
		txtPercDescOS.setAtivo( bBloq );
		txtVlrDescOS.setAtivo( bBloq );
		txtPercAdicOS.setAtivo( bBloq );
		txtVlrAdicOS.setAtivo( bBloq );
		txtVlrLiqOS.setAtivo( bBloq );
		txtVlrProdOS.setAtivo( bBloq );

		txtNomeCliOS.setAtivo( bBloq );
		txtCnpjCliOS.setAtivo( bBloq );
		txtInscCliOS.setAtivo( bBloq );
		txtCpfCliOS.setAtivo( bBloq );
		txtRgCliOS.setAtivo( bBloq );
		txtEndCliOS.setAtivo( bBloq );
		txtNumCliOS.setAtivo( bBloq );
		txtComplCliOS.setAtivo( bBloq );
		txtBairCliOS.setAtivo( bBloq );
		txtCidCliOS.setAtivo( bBloq );
		txtUFCliOS.setAtivo( bBloq );
		txtCepCliOS.setAtivo( bBloq );
		txtDDDCliOS.setAtivo( bBloq );
		txtFoneCliOS.setAtivo( bBloq );
		txtDescServOS.setAtivo( bBloq );
		cbGaranServOS.setAtivo( bBloq );
		txtPrevConcServOS.setAtivo( bBloq );

		txtDefeitoReclam.setAtivo( bBloq );
		txtDefeitoConst.setAtivo( bBloq );

		// Equipment fields are switched only for the current sTipoOS, so sTipoOS must be set
		// before this call. Marca and Modelo are shared by "A" and "O".
		if ( sTipoOS.equals( "A" ) ) {
			cbAparelho.setAtivo( bBloq );
			cbMarca.setAtivo( bBloq );
			cbModelo.setAtivo( bBloq );
			cbCorApar.setAtivo( bBloq );
			cbGaranApar.setAtivo( bBloq );
			cbVoltagApar.setAtivo( bBloq );
			txtNumNFApar.setAtivo( bBloq );
			txtNumSerieApar.setAtivo( bBloq );
			txtAcessorApar.setAtivo( bBloq );
		} else if ( sTipoOS.equals( "V" ) ) {
			txtCodVeic.setAtivo( bBloq );
			txtMotorisVeic.setAtivo( bBloq );
			txtNumNFVeic.setAtivo( bBloq );
			txtAcessorVeic.setAtivo( bBloq );
			txtPlacaVeic.setAtivo( bBloq );
			cbGaranVeic.setAtivo( bBloq );
		} else if ( sTipoOS.equals( "O" ) ) {
			cbMarca.setAtivo( bBloq );
			cbModelo.setAtivo( bBloq );
			cbOculos.setAtivo( bBloq );
			cbPrescrOculos.setAtivo( bBloq );
		}

		txtPrcTotFunilOS.setAtivo( bBloq );
		txtHsTotFunilOS.setAtivo( bBloq );
		txtVlrTotFunilOS.setAtivo( bBloq );
		txtPrcTotPintOS.setAtivo( bBloq );
		txtHsTotPintOS.setAtivo( bBloq );
		txtVlrTotPintOS.setAtivo( bBloq );
		txtPrcTotMecanOS.setAtivo( bBloq );
		txtHsTotMecanOS.setAtivo( bBloq );
		txtVlrTotMecanOS.setAtivo( bBloq );
		txtPrcTotEletOS.setAtivo( bBloq );
		txtHsTotEletOS.setAtivo( bBloq );
		txtVlrTotEletOS.setAtivo( bBloq );
		txtPrcTotTapecOS.setAtivo( bBloq );
		txtHsTotTapecOS.setAtivo( bBloq );
		txtVlrTotTapecOS.setAtivo( bBloq );
		txtPrcTotTercOS.setAtivo( bBloq );
		txtHsTotTercOS.setAtivo( bBloq );
		txtVlrTotTercOS.setAtivo( bBloq );
		txtHsTotMaoObrOS.setAtivo( bBloq );
		txtVlrTotMaoObrOS.setAtivo( bBloq );
		txtVlrTotPecConOS.setAtivo( bBloq );
		txtVlrTotPecSDescOS.setAtivo( bBloq );
		txtVlrBrutPecOS.setAtivo( bBloq );
		txtVlrTotDescOS.setAtivo( bBloq );
		txtVlrTotLiqPecOS.setAtivo( bBloq );
		txtVlrTotAvalOS.setAtivo( bBloq );
		txtVlrTotFranqOS.setAtivo( bBloq );
		txtVlrTotNCobPSegOS.setAtivo( bBloq );
		txtVlrTotPecFornOS.setAtivo( bBloq );
		txtVlrTotAvarOS.setAtivo( bBloq );
		txtVlrTotLiqOS.setAtivo( bBloq );
		cbClassifOS.setAtivo( bBloq );
		cbSetor.setAtivo( bBloq );
		cbTipoExec.setAtivo( bBloq );
		cbStatusExe.setAtivo( bBloq );

	}

	/**
	 * Parâmetros de preferência usados por esta tela; a posição de cada
	 * constante indexa o vetor <code>oPrefs</code>.
	 */
	private enum PrefOS {

		/**
		 * Each constant's ordinal is used directly as an index into oPrefs, so inserting, removing
		 * or reordering a constant shifts every index after it. The order here must stay aligned
		 * with the order in which oPrefs is filled.
		 */
		USAREFPROD, USALIQREL, TIPOPRECOCUSTO, CODTIPOMOV2, DESCCOMPPED, USAOSSEQ, OBSCLIVEND, RECALCPCOS, 
		BUSCACODPRODGEN, USALOTEOS, CONTESTOQ, VENDAMATPRIM, 
		USABARRPROD, USACLASSIFVEN, INSERIROS, BLOQDIMINPRCVEN, BLOQOSSEMSERV, EXIBEABACLIAVULSOOS,
		PERMDESCITEMOS, BLOQOSSEMEQUIP, EXIGECLICADASTRADOOS, HABILITAFORMPAGOS, USATEFCAPPTA;


	}	

}
