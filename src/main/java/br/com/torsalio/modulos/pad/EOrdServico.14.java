package br.com.torsalio.modulos.pad;

import erp.base.DLAdicStatus;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

public class EOrdServico extends EVD
	implements PostListener, CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener, JComboBoxListener {

	private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0 );  // Ordem de servico
	private JTextFieldPad txtPrecoItOS = new JTextFieldPad( 8, 15, 2 );   // Preco do item
	private JTextFieldPad txtPrecoComp = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad( 8, 10, casasDecFin );
	private JTextFieldPad txtPrecoAtacado = new JTextFieldPad( 8, 10, casasDecFin );
	private JTextFieldPad txtPrecoPromoc = new JTextFieldPad( 8, 10, casasDecFin );
	private JTextFieldPad txtPrecoAux01 = new JTextFieldPad( 8, 10, casasDecFin );
	private JTextFieldPad txtPrecoAux02 = new JTextFieldPad( 8, 10, casasDecFin );
	private JTextFieldPad txtPrecoAux03 = new JTextFieldPad( 8, 10, casasDecFin );
	private JTextFieldPad txtPrecoAux04 = new JTextFieldPad( 8, 10, casasDecFin );

	private JComboBoxPad cbSetor = null;
	private Vector<Integer> vCodSetor = new Vector<Integer>();
	private Vector<String> vDescSetor = new Vector<String>();

	private JComboBoxPad cbAparelho = null;
	private Vector<Integer> vCodApar = new Vector<Integer>();
	private Vector<String> vDescApar = new Vector<String>();

	/**
	 * Holds 5 decimal places. It is filled from PERMAXDESC, which the query coalesces to 0 when
	 * null.
	 */
	private JTextFieldPad txtPercMaxDesc = new JTextFieldPad( 8, 9, 5 );

	private JComboBoxPad cbClassifOS = null;

	private Tabela tabStatus = new Tabela();

	/**
	 * These are static, so every open form shares them, and each call to prefs() overwrites them
	 * for all of them.
	 */
	public static String sOrdemOS = "";
	public static String sLayoutOS1ViaRet = "";  // 1 via Retrato
	public static String sLayoutOS2ViasPai = ""; // 2 vias por Pai
	public static String sLayoutOSSemItem = "";  // Sem item
	public static String sLayoutOS1ViaPai = ""; // 1 via por Pai
	public static String sLayoutOSBobina = ""; // Bobina
	public static String sLayoutOSPlanilha = ""; // Planilha
	public static String sLayoutOSPad = ""; 
	private String sTipoOS = "";
	public static String sTituloOrdServico = "";
	public static String sTituloOSAntesFech = "";
	private String sSelecPrecoOS = "C";
	// Outros preços
	private String sTitPrecoAux01;
	/**
	 * Until prefs() finds a row, the titles for auxiliary prices 01 to 03 stay null, while 04
	 * starts as an empty string.
	 */
	private String sTitPrecoAux02;
	private String sTitPrecoAux03;
	private String sTitPrecoAux04 = "";
	private int iCodMens = 0;
	private int iCodMensPlan = 0;

	private String abaTransp = "N";

	private String tipoimp = "T";
	
	private String sBancoFornecServico = "";
	
	private static String sEmitenteNomeEmpOS = "";
	
	private static String sNomeEmpresaOS = "";

	// Posições das preferências no array devolvido por prefs()
	private enum PrefOS {
		USAREFPROD,
		USALIQREL,
		TIPOPRECOCUSTO,
		CODTIPOMOV2,
		DESCCOMPPED,
		USAOSSEQ,
		OBSCLIVEND,
		RECALCPCOS,
		BUSCACODPRODGEN,
		USALOTEOS,
		CONTESTOQ,
		VENDAMATPRIM,
		USABARRPROD,
		USACLASSIFVEN,
		INSERIROS,
		BLOQDIMINPRCVEN,
		BLOQOSSEMSERV,
		EXIBEABACLIAVULSOOS,
		PERMDESCITEMOS,
		BLOQOSSEMEQUIP,
		EXIGECLICADASTRADOOS,
		HABILITAFORMPAGOS,
		USATEFCAPPTA
	}

	/**
	 * This reads one preferences row for the current company and the SGPREFERE1 master branch.
	 * Besides the returned flags, it also sets the layout, title and price-title fields as a side
	 * effect.
	 */
	private Object[] prefs() {
		
		if(con == null) {
			con = Aplicativo.con;
		}
		
		// Each slot is indexed by a PrefOS ordinal, so adding a constant to the enum grows this
		// array by itself. A slot stays null when SGPREFERE1 has no row for the company and
		// branch.
		final Object[] oRetorno = new Object[ PrefOS.values().length ];
		StringBuffer sSQL = new StringBuffer(); 
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			sSQL.append( "SELECT P1.USAREFPROD, P1.USALIQREL, P1.TIPOPRECOCUSTO, P1.CODTIPOMOV2, P1.USALOTEOS, P1.CONTESTOQ, " );
			sSQL.append( "P1.ORDNOTA, P1.DESCCOMPPED, P1.OBSCLIVEND, P1.BUSCACODPRODGEN, P1.VENDAMATPRIM, P1.TABTRANSPOS, " );
			sSQL.append( "P1.USABARRPROD, P1.USARCLASSIFVEN, P1.TITPRECOAUX01, P1.TITPRECOAUX02, P1.TITPRECOAUX03, " );
			sSQL.append( "P1.TITPRECOAUX04, COALESCE(P1.PERMAXDESC,0) PERMAXDESC, P1.BLOQDIMINPRCVEN, " );
			sSQL.append( "P4.USAOSSEQ, P4.TIPOOS, P4.TITULOORDSERVICO, P4.TITULOOSANTESFECH, P4.RECALCPCOS, P4.MODOIMPDAV,  ");
			// INSERIROS is coalesced in the query, so it reads as true both when the column is
			// null and when no SGPREFERE4 row exists. The other P4 flags read as false in that
			// case.
			sSQL.append( "COALESCE(P4.INSERIROS, 'S') INSERIROS, P4.BANCOFORNECSERVICO, P4.LAYOUTOS1VIARET, P4.LAYOUTOS2VIASPAI, ");
			sSQL.append( "P4.LAYOUTOSSEMITEM, P4.LAYOUTOSBOBINA, P4.LAYOUTOSPLANILHA, P4.LAYOUTOS1VIAPAI, P4.LAYOUTOSPAD, P4.BLOQOSSEMSERV, ");
			sSQL.append( "P4.EMITENTENOMEEMPOS, P4.NOMEEMPRESAOS, P4.EXIBEABACLIAVULSOOS, P4.PERMDESCITEMOS, P4.BLOQOSSEMEQUIP, P4.EXIGECLICADASTRADOOS, P4.HABILITAFORMPAGOS, P4.USATEFCAPPTA ");
			sSQL.append( "FROM SGPREFERE1 P1 " );
			// This is a LEFT JOIN, so a missing SGPREFERE4 row turns every P4 column into null.
			// The defaults below then apply: flags become false, layouts fall back to their fixed
			// file names, and titles fall back to their literals.
			sSQL.append( "LEFT JOIN SGPREFERE4 P4 ON P4.CODFILIAL=P1.CODFILIAL AND P4.CODEMP=P1.CODEMP " );	
			sSQL.append( "WHERE P1.CODEMP=? AND P1.CODFILIAL=? " );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();
			
			if(rs.next()) {

				oRetorno[ PrefOS.USAREFPROD.ordinal() ] = new Boolean( rs.getString( "UsaRefProd" ).trim().equals( "S" ) );
				
				if( rs.getString( "UsaLiqRel" ) == null ) {
					oRetorno[ PrefOS.USALIQREL.ordinal() ] = new Boolean( false );
					Funcoes.mensagemInforma( this, "Preencha opção de desconto em Preferências!" );
				}
				else {
					oRetorno[ PrefOS.USALIQREL.ordinal() ] = new Boolean( rs.getString( "UsaLiqRel" ).trim().equals( "S" ) );
				}
				
				oRetorno[ PrefOS.TIPOPRECOCUSTO.ordinal() ] = new Boolean( rs.getString( "TipoPrecoCusto" ).equals( "M" ) );    // M=Médio
				
				// A null CODTIPOMOV2 is stored as 0, never as null.
				if(rs.getString( "CODTIPOMOV2" ) != null) {
					oRetorno[ PrefOS.CODTIPOMOV2.ordinal() ] = new Integer( rs.getInt( "CODTIPOMOV2" ) );
				}
				else {
					oRetorno[ PrefOS.CODTIPOMOV2.ordinal() ] = new Integer( 0 );
				}
				
				oRetorno[ PrefOS.DESCCOMPPED.ordinal() ] = rs.getString( "DescCompPed" ) != null ? new Boolean( rs.getString( "DescCompPed" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.USAOSSEQ.ordinal() ] = rs.getString( "UsaOSSeq" ) != null ? new Boolean( rs.getString( "UsaOSSeq" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.OBSCLIVEND.ordinal() ] = rs.getString( "ObsCliVend" ) != null ? new Boolean( rs.getString( "ObsCliVend" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.RECALCPCOS.ordinal() ] = rs.getString( "ReCalcPCOS" ) != null ? new Boolean( rs.getString( "ReCalcPCOS" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.BUSCACODPRODGEN.ordinal() ] = rs.getString( "BUSCACODPRODGEN" ) != null ? new Boolean( rs.getString( "BUSCACODPRODGEN" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.USALOTEOS.ordinal() ] = rs.getString( "USALOTEOS" ) != null ? new Boolean( rs.getString( "USALOTEOS" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.CONTESTOQ.ordinal() ] = rs.getString( "CONTESTOQ" ) != null ? new Boolean( rs.getString( "CONTESTOQ" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.VENDAMATPRIM.ordinal() ] = "S".equals( rs.getString( "VendaMatPrim" ) );
				oRetorno[ PrefOS.USABARRPROD.ordinal() ] = "S".equals( rs.getString( "USABARRPROD" ) );
				oRetorno[ PrefOS.USACLASSIFVEN.ordinal() ] = "S".equals( rs.getString( "USARCLASSIFVEN" ) );
				oRetorno[ PrefOS.INSERIROS.ordinal() ] = "S".equals( rs.getString( "INSERIROS" ) );
				oRetorno[ PrefOS.BLOQDIMINPRCVEN.ordinal() ] = "S".equals( rs.getString( "BLOQDIMINPRCVEN" ) );
				oRetorno[ PrefOS.BLOQOSSEMSERV.ordinal() ] = "S".equals( rs.getString( "BLOQOSSEMSERV" ) );
				oRetorno[ PrefOS.EXIBEABACLIAVULSOOS.ordinal() ] = "S".equals( rs.getString( "EXIBEABACLIAVULSOOS" ) );
				oRetorno[ PrefOS.PERMDESCITEMOS.ordinal() ] = "S".equals( rs.getString( "PERMDESCITEMOS" ) );
				oRetorno[ PrefOS.BLOQOSSEMEQUIP.ordinal() ] = "S".equals( rs.getString( "BLOQOSSEMEQUIP" ) );
				oRetorno[ PrefOS.EXIGECLICADASTRADOOS.ordinal() ] = "S".equals( rs.getString( "EXIGECLICADASTRADOOS" ) );
				oRetorno[ PrefOS.HABILITAFORMPAGOS.ordinal() ] = "S".equals( rs.getString( "HABILITAFORMPAGOS" ) );
				oRetorno[ PrefOS.USATEFCAPPTA.ordinal() ] = "S".equals( rs.getString( "USATEFCAPPTA" ) );
				// TABTRANSPOS is taken as it is, so abaTransp may become null here and replace its
				// "N" default.
				abaTransp = rs.getString( "TABTRANSPOS" );
				sOrdemOS = rs.getString( "OrdNota" );
				sTituloOrdServico = rs.getString( "TITULOORDSERVICO" ) != null ? rs.getString( "TITULOORDSERVICO" ).trim() : "ORDEM DE SERVIÇO";
				sTituloOSAntesFech = rs.getString( "TITULOOSANTESFECH" ) != null ? rs.getString( "TITULOOSANTESFECH" ).trim() : "";
				sLayoutOS1ViaRet = rs.getString( "LAYOUTOS1VIARET" ) != null ? rs.getString( "LAYOUTOS1VIARET" ).trim() : "OSM01.jasper";
				sLayoutOS2ViasPai = rs.getString( "LAYOUTOS2VIASPAI" ) != null ? rs.getString( "LAYOUTOS2VIASPAI" ).trim() : "OSM02.jasper";
				sLayoutOSSemItem = rs.getString( "LAYOUTOSSEMITEM" ) != null ? rs.getString( "LAYOUTOSSEMITEM" ).trim() : "OSM03.jasper";
				sLayoutOS1ViaPai = rs.getString( "LAYOUTOS1VIAPAI" ) != null ? rs.getString( "LAYOUTOS1VIAPAI" ).trim() : "OSM05.jasper";
				sLayoutOSBobina = rs.getString( "LAYOUTOSBOBINA" ) != null ? rs.getString( "LAYOUTOSBOBINA" ).trim() : "OSM06.jasper";
				sLayoutOSPlanilha = rs.getString( "LAYOUTOSPLANILHA" ) != null ? rs.getString( "LAYOUTOSPLANILHA" ).trim() : "OSM16.jasper";
				sLayoutOSPad = rs.getString( "LAYOUTOSPAD" ) != null ? rs.getString( "LAYOUTOSPAD" ).trim() : "1";
				sTipoOS = rs.getString( "TIPOOS" ) != null ? rs.getString( "TIPOOS" ).trim() : "A";
				tipoimp = rs.getString( "ModoImpDAV" ) != null ? rs.getString( "ModoImpDAV" ) : "G";
				sTitPrecoAux01 = rs.getString( "TITPRECOAUX01" ) != null ? rs.getString( "TITPRECOAUX01" ) : "Preço Auxiliar 01";
				sTitPrecoAux02 = rs.getString( "TITPRECOAUX02" ) != null ? rs.getString( "TITPRECOAUX02" ) : "Preço Auxiliar 02";
				sTitPrecoAux03 = rs.getString( "TITPRECOAUX03" ) != null ? rs.getString( "TITPRECOAUX03" ) : "Preço Auxiliar 03";
				sTitPrecoAux04 = rs.getString( "TITPRECOAUX04" ) != null ? rs.getString( "TITPRECOAUX04" ) : "Preço Auxiliar 04";
				sBancoFornecServico = rs.getString( "BANCOFORNECSERVICO" ) != null ? rs.getString( "BANCOFORNECSERVICO" ).trim() : "";	
				txtPercMaxDesc.setVlrBigDecimal( rs.getBigDecimal("PERMAXDESC") );
				sEmitenteNomeEmpOS = rs.getString( "EMITENTENOMEEMPOS" ) != null ? rs.getString( "EMITENTENOMEEMPOS" ).trim() : "N";
				sNomeEmpresaOS = rs.getString( "NOMEEMPRESAOS" ) != null ? rs.getString( "NOMEEMPRESAOS" ).trim() : "";
				// These message codes are set only when the preferences row exists. Otherwise they
				// stay 0.
				iCodMens = 1;
				iCodMensPlan = 2;				
				
			}
			
		    rs.close();
			ps.close();

			// Committing after the read closes the open transaction when auto-commit is off.
			if( ! con.getAutoCommit() )
				con.commit();

		} catch(final SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro SQL ao carregar a tabela SGPREFERE1!\n" + humanizaErroBanco( err ), true, con, err );
			// On error the caller still gets an array, but every slot not filled before the
			// failure is null, not false. Casting those slots to Boolean and unboxing them will
			// throw.
			return oRetorno;
		} catch(final Exception err) {
			Funcoes.mensagemErro( this, "Erro ao carregar a tabela SGPREFERE1!\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
			return oRetorno;
		}
		finally {
			sSQL = null;
			ps = null;
			rs = null;
		}
				
		return oRetorno;
		
	}
	
	private void ajustaPrecoOS() {

		// With "C", the item price follows the classification: A, P and 1 to 4 pick their own
		// price, and anything else takes the base price. With any other value, txtPrecoItOS keeps
		// its current value.
		if( sSelecPrecoOS.equals( "C" ) ) {

			if( cbClassifOS.getVlrString().equals( "A" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAtacado.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "P" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoPromoc.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "1" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAux01.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "2" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAux02.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "3" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAux03.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "4" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAux04.getVlrString() );
			} else {					
				txtPrecoItOS.setVlrString( txtPrecoBaseProd.getVlrString() );
				// setParansPreco runs only on the base-price path, never for the atacado, promoção
				// or auxiliary prices.
				setParansPreco( txtPrecoBaseProd.getVlrBigDecimal() );
			}

		} else {
			setParansPreco( txtPrecoBaseProd.getVlrBigDecimal() );
		}
		
		// This runs on every path, so txtPrecoComp always ends equal to the item price that was
		// just chosen or kept.
		txtPrecoComp.setVlrString( txtPrecoItOS.getVlrString() );
		
	}
	
	
	
	private void excluiStatus(final Integer iCodOS, final Integer iCodStatus) {
		
		try {
			final StringBuilder sql = new StringBuilder();
			sql.append( "DELETE FROM VDOSSTATUS ");
			sql.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ");
			sql.append( "AND CODEMPST=? AND CODFILIALST=? AND CODSTATUS=? ");
			PreparedStatement ps = con.prepareStatement( sql.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The OS branch is taken from VDORDSERVICO and the status branch from VDOSSTATUS. The
			// two can differ, so they are bound separately.
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, iCodOS.intValue() );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.setInt( 5, ListaCampos.getMasterFilial( "VDOSSTATUS" ) );
			ps.setInt( 6, iCodStatus.intValue() );
			ps.execute();
			// Errors are only shown to the user, not rethrown, and no commit is issued here.
			// Callers cannot tell whether the delete happened.
			ps.close();
		} 
		catch (SQLException e) {
			Funcoes.mensagemErro( this, "Erro ao excluir Status!\n" + humanizaErroBanco( e ), true, con, e );
			e.printStackTrace();			
		} catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro ao excluir Status!\n" + humanizaErroBanco( e ), true, con, e );
			e.printStackTrace();			
		}
		
	}

	private void abreEditStatus() {
		
		int iLinhaSel = tabStatus.getLinhaSel();
		// Column 0 of the status table holds the status code as an Integer. The cast fails if that
		// column is filled with another type.
		int iCodStatus = ( (Integer) tabStatus.getValor( iLinhaSel, 0 ) ).intValue();
		
		final DLAdicStatus d = new DLAdicStatus( this, 
				txtCodOS.getVlrInteger(), iCodStatus, 2 );
		d.setConexao( con );
		d.setVisible( true );		
		// The form is reloaded only when the dialog reports OK, so cancelling leaves the shown
		// status list as it was.
		if ( d.OK )
			lcCampos.carregaDados();
		
	}
	
	private void ajustaSetorAutomatico() {
		// This relies on carregaSetor having filled the combo, with its placeholder at index 0. A
		// count of 1 means no real sector exists. A count of 2 means exactly one exists, and it is
		// picked for the user.
		if(cbSetor.getItemCount() <= 1) {
			Funcoes.mensagemInforma( this, "Nenhum setor cadastrado! Cadastre primeiro em Configurações → Setores." );
		}
		else if(cbSetor.getItemCount() == 2) {
			cbSetor.setSelectedIndex( 1 );
		}
		
	}
	
	private void carregaSetor() {
		
		try {
			vCodSetor.clear();
			vDescSetor.clear();
			// The code 0 placeholder keeps index 0 as a non-sector. Because of it, vDescSetor is
			// never empty after this line.
			vCodSetor.addElement( 0 );
			vDescSetor.addElement( "Selecione um Setor" );
			
			// This filters by Aplicativo.iCodFilial, not by a master branch as prefs() does.
			final String sSQL = "SELECT S.CODSETOR, S.DESCSETOR " 
					+ "FROM VDSETOR S WHERE S.CODEMP=? AND S.CODFILIAL=? "
					+ "ORDER BY 2";
			
			final PreparedStatement ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				// The code and description vectors are filled in step, so index i in one matches
				// index i in the other.
				vCodSetor.addElement( rs.getInt( "CODSETOR" ) );
				vDescSetor.addElement( rs.getString( "DESCSETOR" ) );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
			if ( vDescSetor.size() <= 0 )
				Funcoes.mensagemInforma( this, "Nenhum Setor foi encontrado!" );
			
			cbSetor.setItens( vDescSetor, vCodSetor );
			
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Setores!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}
	
	private void carregaAparelho() {
		
		try {
			// Unlike the sector combo, there is no placeholder entry here, so index 0 is a real
			// device whenever any device exists.
			vCodApar.clear();
			vDescApar.clear();
			
			final String sSQL = "SELECT A.CODAPAR, A.DESCAPAR " 
					+ "FROM EQAPARELHO A WHERE A.CODEMP=? AND A.CODFILIAL=? "
					+ "ORDER BY 2";
			
			final PreparedStatement ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				vCodApar.addElement( rs.getInt( "CODAPAR" ) );
				vDescApar.addElement( rs.getString( "DESCAPAR" ) );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
			if ( vDescApar.size() <= 0 )
				Funcoes.mensagemInforma( this, "Nenhum Aparelho foi encontrado!" );
			
			cbAparelho.setItens( vDescApar, vCodApar );
			
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Aparelho!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}
	
	
}
