/*
 * Computes the tax figures for one product line from a movement type, product, client, quantity,
 * price and discount. The constructor does all the work. It reads the movement type and the
 * client, derives the net product value, and looks up the CFOP and the fiscal configuration
 * through two stored procedures. It then runs the ICMS, liquid value, IPI, PIS/COFINS and
 * approximate tax steps in a fixed order. Intermediate values are held in JTextFieldPad fields,
 * and each step reads what earlier steps wrote there. Errors are printed and shown through
 * Funcoes.mensagemErro rather than thrown, and the results are read back through the getters at
 * the end.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * An instance is single-use: every calculation method is private and runs once from the
 * constructor, so callers can only construct and then read the getters.
 */
public class TributosProduto_ant {

	/**
	 * These copies of the application's decimal settings are declared before the fields that pass
	 * them as scale, because instance initializers run in textual order.
	 */
	protected int casasDec = Aplicativo.casasDec;
	protected int casasDecFin = Aplicativo.casasDecFin;
	
	private JTextFieldPad txtCodFisc = new JTextFieldPad(0, 13, 0);
	private JTextFieldPad txtOrigFisc = new JTextFieldPad(0, 1, 0);
	private JTextFieldPad txtCESTFisc = new JTextFieldPad(0, 9, 0);
	private JTextFieldPad txtTipoFisc = new JTextFieldPad(0, 2, 0);
	private JTextFieldPad txtTipoST = new JTextFieldPad(0, 2, 0);
	private JTextFieldPad txtTpRedIcmsFisc = new JTextFieldPad(0, 1, 0);
	/**
	 * These fields hold the configuration read by getTratTrib and the rates it returns; later
	 * steps read them instead of querying again.
	 */
	private JTextFieldPad txtMargemVlAgr = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtAliqFisc = new JTextFieldPad(7, 9, casasDecFin);
	private JTextFieldPad txtAliqIPIFisc = new JTextFieldPad(7, 6, casasDecFin);
	private JTextFieldPad txtPercDesc = new JTextFieldPad(8, 11, 6);
	private JTextFieldPad txtCSTPIS = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtCSTCOFINS = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtAliqIBPTNac = new JTextFieldPad( 7, 5, 2);
	private JTextFieldPad txtAliqIBPTImp = new JTextFieldPad( 7, 5, 2);
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtCodDocFisc = new JTextFieldFK(0, 2, 0);
	private JTextFieldPad txtTipoMov = new JTextFieldPad(0, 2, 0);
	private JTextFieldPad txtESTipoMov = new JTextFieldPad(0, 1, 0);
	private JTextFieldPad txtPercComis = new JTextFieldPad(8, 7, casasDecFin);
	private JTextFieldPad txtVlrComis = new JTextFieldPad(8, 15, casasDecFin);
	/**
	 * The constructor fills the quantity, price and discount fields from its arguments; every
	 * other item field is written by the calculation steps.
	 */
	private JTextFieldPad txtQtdIt = new JTextFieldPad(8, 15, casasDec);
	private JTextFieldPad txtPrecoIt = new JTextFieldPad(8, 15, 4);
	private JTextFieldPad txtPercDescIt = new JTextFieldPad(8, 11, 6);
	private JTextFieldPad txtVlrDescIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtVlrComisIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtPercComIt = new JTextFieldPad(7, 6, casasDecFin);
	private JTextFieldPad txtCodNat = new JTextFieldPad(0, 4, 0);
	private JTextFieldPad txtPercICMSIt = new JTextFieldPad(8, 5, 2);
	private JTextFieldPad txtPercRedICMSIt = new JTextFieldPad(8, 7, 5);
	private JTextFieldPad txtVlrICMSIt = new JTextFieldPad(8, 15, casasDecFin);
	/**
	 * txtVlrLiqIt is written twice in the constructor, and PIS/COFINS and the approximate tax read
	 * the first of those values.
	 */
	private JTextFieldPad txtVlrLiqIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtVlrOutImp = new JTextFieldPad(8, 7, 2);
	private JTextFieldPad txtVlrAproxImp = new JTextFieldPad(8, 15, casasDec);
	private JTextFieldPad txtVlrProdIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtVlrAdicIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtBaseIPIIt = new JTextFieldPad(8, 15, casasDec);
	private JTextFieldPad txtVlrBasePISIt = new JTextFieldPad( 8, 15, casasDecFin );
	private JTextFieldPad txtVlrBaseCOFINSIt = new JTextFieldPad( 8, 15, casasDecFin );
	private JTextFieldPad txtPercICMSSTIt = new JTextFieldPad(8, 5, 2);
	private JTextFieldPad txtVlrBaseICMSIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtBaseICMSSTIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtVlrICMSSTIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtVlrOutrasIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtVlrOutImpIt = new JTextFieldPad(8, 7, 2);
	private JTextFieldPad txtAliqIPIIt = new JTextFieldPad(7, 6, casasDecFin);
	private JTextFieldPad txtVlrIPIIt = new JTextFieldPad(8, 15, casasDecFin);
	private JTextFieldPad txtCSOSNIt = new JTextFieldPad(0, 3, 0);
	private JTextFieldPad txtMotDesICMSIt = new JTextFieldPad(0, 6, 0);
	private JTextFieldPad txtCodAlmoxIt = new JTextFieldPad(4, 5, 0);
	private JTextFieldPad txtPercAcresIt = new JTextFieldPad( 8, 7, casasDecFin );
	private JTextFieldPad txtAliqPISIt = new JTextFieldPad( 8, 6, 2 );
	private JTextFieldPad txtAliqCOFINSIt = new JTextFieldPad( 8, 6, 2 );
	private JTextFieldPad txtVlrPISIt = new JTextFieldPad( 8, 10, casasDecFin );
	private JTextFieldPad txtVlrCOFINSIt = new JTextFieldPad( 8, 10, casasDecFin );
	private JTextFieldPad txtVlrAproxImpIt = new JTextFieldPad( 8, 15, casasDecFin );
	private JTextFieldPad txtCodMens = new JTextFieldPad(4, 5, 0);
	
	/**
	 * These fields hold the lookup keys and the client data read by getCliente; they feed the
	 * stored procedure parameters and the ICMS branch.
	 */
	private JTextFieldPad txtCodProd = new JTextFieldPad(4, 10, 0);
	private JTextFieldPad txtCodTratTrib = new JTextFieldPad(0, 2, 0);
	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);
	private JTextFieldPad txtTpInscCli = new JTextFieldPad(0, 2, 0);
	private JTextFieldPad txtPessoaCli = new JTextFieldPad(0, 1, 0);
	private JTextFieldPad txtInscCli = new JTextFieldPad(0, 20, 0);
	private JTextFieldPad txtSiglaUF = new JTextFieldPad(0, 2, 0);

	/**
	 * The connection is supplied by the caller and is never closed here; each lookup commits on it
	 * when auto-commit is off.
	 */
	private Connection con = null;
	
	/**
	 * The steps must stay in this order. The net product value must exist before the discount is
	 * recalculated, the CFOP and fiscal configuration must be loaded before any tax step, and ICMS
	 * must run before PIS/COFINS because their bases subtract it.
	 */
	public TributosProduto_ant(Connection conexao, int iCodTipoMov, int iCodProd, int iCodCli, BigDecimal bdQtdIt, BigDecimal bdPrecoIt, BigDecimal bdPercDescIt, BigDecimal bdVlrDescIt) {
		
		try {
			
			con = conexao;
			
			txtCodTipoMov.setVlrInteger( iCodTipoMov );
			txtCodProd.setVlrInteger( iCodProd );
			txtCodCli.setVlrInteger( iCodCli );
			txtQtdIt.setVlrBigDecimal( bdQtdIt );
			txtPrecoIt.setVlrBigDecimal( bdPrecoIt );
			txtPercDescIt.setVlrBigDecimal( bdPercDescIt );
			txtVlrDescIt.setVlrBigDecimal( bdVlrDescIt );
			
			// The movement type and the client data are loaded first, because calcICMS,
			// calcPISCOFINS and the other steps branch on txtTipoMov, txtPessoaCli and the related
			// fields.
			getTipoMov();
			getCliente();
			// The product value must be set before calcDescIt, since a percentage discount is
			// taken from it.
			calcVlrProd();
			calcDescIt();

			// From here on txtVlrProdIt holds the net value. Example: qty 2 × price 50 = 100, a
			// 10% discount gives 10, and txtVlrProdIt becomes 90.
			txtVlrProdIt.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal(), txtVlrDescIt.getVlrBigDecimal() ) );

			getCFOP();
			getTratTrib();
			// Passing true makes calcICMS compute the base from the product value instead of
			// reading an already filled base field.
			calcICMS(true);
			// This first liquid value runs before calcIPI, so it does not include the IPI amount
			// calcIPI produces. PIS/COFINS and the approximate tax both use this value.
			calcVlrLiquido();
			calcIPI();
			calcPISCOFINS();
			calcVlrAproxImp();
			// The second pass recomputes the liquid value so it now includes the IPI written by
			// calcIPI.
			calcVlrLiquido();
			
		} catch ( Exception err ) {
			
			err.printStackTrace();
			
			Funcoes.mensagemErro( null, "Erro ao calcular tributos do Produto!\n" + err.getMessage(), true, con, err );
			
		}
		
	}

	/**
	 * The gross value is written into txtVlrProdIt, and the constructor later overwrites it with
	 * the net value.
	 */
	private void calcVlrProd() {

		txtVlrProdIt.setVlrBigDecimal( calcVlrProd( txtPrecoIt.getVlrBigDecimal(), txtQtdIt.getVlrBigDecimal() ) );
	}
	
	/**
	 * The result is rounded half-up to Aplicativo.casasDecFin places. Example with 2 places: 3 ×
	 * 1.3335 = 4.0005 becomes 4.00.
	 */
	private BigDecimal calcVlrProd(BigDecimal bdQtdIt, BigDecimal bdPrecoIt) {

		BigDecimal bdRetorno = null;
		
		bdRetorno = bdQtdIt.multiply( bdPrecoIt ).setScale( Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP );
		
		return bdRetorno;
	}
	
	/**
	 * The discount value is recalculated only when a percentage is given; with a zero percentage,
	 * the value passed to the constructor is kept. Example: product 200 at 5% gives 10. The maths
	 * is done in float and passed through Funcoes.arredFloat with casasDecFin.
	 */
	private void calcDescIt() {

		if ( txtPercDescIt.floatValue() != 0 ) {
			txtVlrDescIt.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( txtVlrProdIt.floatValue() * txtPercDescIt.floatValue() / 100, casasDecFin ) ) );
		}
	}
	
	private void calcComisIt() {
		
		if ( txtPercComIt.floatValue() >= 0 ) {
			txtVlrComisIt.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( ( txtVlrProdIt.floatValue() - txtVlrDescIt.floatValue() ) * txtPercComIt.floatValue() / 100 * txtPercComis.floatValue() / 100, casasDecFin ) ) );
		}
	}

	/**
	 * The second value is subtracted, and the result is set to casasDecFin places with half-up
	 * rounding. calcVlrLiquido passes zero here only to get that rounding.
	 */
	private BigDecimal calcVlrTotalProd( BigDecimal bdVlrProd, BigDecimal dbVlrDesc ) {
		
		BigDecimal retorno = null;

		retorno = bdVlrProd.subtract( dbVlrDesc ).setScale( Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP );

		return retorno;
	}

	/**
	 * Reads the movement type code for txtCodTipoMov. If no row matches, txtTipoMov keeps its
	 * previous content.
	 */
	private void getTipoMov() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = "SELECT TIPOMOV FROM EQTIPOMOV " + "WHERE CODTIPOMOV=? AND CODFILIAL=? AND CODEMP=?";

		try {

			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, txtCodTipoMov.getVlrInteger() );
			// The branch value for each table comes from ListaCampos.getMasterFilial, and the
			// company always comes from Aplicativo.iCodEmp.
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				txtTipoMov.setVlrString( rs.getString( "TIPOMOV" ) );
			}

			rs.close();
			ps.close();

			// The commit ends the read transaction when the caller runs with auto-commit off.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao buscar do Tipo de movimento!\n" + err.getMessage(), true, con, err );
		} finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
	}

	/**
	 * Loads the person type, registration, registration type and state of the client. If no row
	 * matches, the four fields keep their previous content.
	 */
	private void getCliente() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = "SELECT PESSOACLI, INSCCLI, TPINSCCLI, SIGLAUF FROM VDCLIENTE WHERE CODCLI=? AND CODFILIAL=? AND CODEMP=?";

		try {

			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, txtCodCli.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				
				txtPessoaCli.setVlrString( rs.getString( "PESSOACLI" ) );
				txtInscCli.setVlrString( rs.getString( "INSCCLI" ) );
				txtTpInscCli.setVlrString( rs.getString( "TPINSCCLI" ) );
				txtSiglaUF.setVlrString( rs.getString( "SIGLAUF" ) );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao buscar do Tipo de movimento!\n" + err.getMessage(), true, con, err );
		} finally {
			ps = null;
			rs = null;
			sSQL = null;
		}		
	}
	
	/**
	 * Calls LFBUSCANATSP to get the CFOP code into txtCodNat. calcICMS may later overwrite that
	 * code for some movement types.
	 */
	private void getCFOP() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = "SELECT CODNAT FROM LFBUSCANATSP(?,?,?, ?,?,?, ?,?,?, ?,?,?)";

		try {

			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodFilial );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 4, txtCodProd.getVlrInteger() );
			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 7, txtCodCli.getVlrInteger() );
			// Parameters 8 to 10 are sent as SQL NULL, while the client parameters come before
			// them and the movement type parameters come after.
			ps.setNull( 8, Types.INTEGER );
			ps.setNull( 9, Types.INTEGER );
			ps.setNull( 10, Types.INTEGER );
			ps.setInt( 11, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
			ps.setInt( 12, txtCodTipoMov.getVlrInteger() );

			rs = ps.executeQuery();

			// Only the first row returned by the procedure is used.
			if ( rs.next() ) {
				txtCodNat.setVlrString( rs.getString( "CODNAT" ) );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL ao buscar Natureza da operação(CFOP)!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao buscar Natureza da operação(CFOP)!\n" + err.getMessage(), true, con, err );
		} finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
	}

	/**
	 * Loads the fiscal configuration for this product, client and movement type from
	 * LFBUSCAFISCALSP; every tax step after this depends on these fields.
	 */
	private void getTratTrib() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		sSQL.append( "SELECT ORIGFISC, CODTRATTRIB, REDFISC, TIPOFISC, " );
		sSQL.append( "CODMENS, ALIQFISC, ALIQIPIFISC, TPREDICMSFISC, TIPOST, " );
		sSQL.append( "MARGEMVLAGR, PERCDESC, CSOSN, MOTDESICMS, " );
		sSQL.append( "CSTPISSAI, ALIQPISSAI, CSTCOFINSSAI, ALIQCOFINSSAI, " );
		sSQL.append( "CEST, ALIQIBPTNAC, ALIQIBPTIMP " );
		sSQL.append( "FROM LFBUSCAFISCALSP(?,?,?, ?,?,?, ?,?,?, ?)" );

		try {

			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodFilial );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 4, txtCodProd.getVlrInteger() );
			ps.setInt( 5, Aplicativo.iCodEmp);
			ps.setInt( 6, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 7, txtCodCli.getVlrInteger() );
			ps.setInt( 8, Aplicativo.iCodEmp );
			ps.setInt( 9, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
			ps.setInt( 10, txtCodTipoMov.getVlrInteger() );
			rs = ps.executeQuery();
			// Only the first row is used. If no row is found, a message is shown and the fiscal
			// fields keep their previous values, so the later steps still run.
			if ( rs.next() ) {
				txtOrigFisc.setVlrString( rs.getString( "ORIGFISC" ) );
				txtCodTratTrib.setVlrString( rs.getString( "CODTRATTRIB" ) );
				// Numeric columns that may be null are replaced with "0" before parsing, so new
				// BigDecimal never receives null. ALIQFISC is set as a string with no such
				// default.
				txtPercRedICMSIt.setVlrBigDecimal( new BigDecimal( ( (rs.getString( "REDFISC" ) != null)?rs.getString( "REDFISC" ):"0" ) ) );
				txtTipoFisc.setVlrString( rs.getString( "TIPOFISC" ) );
				txtTipoST.setVlrString( rs.getString( "TIPOST" ) );
				txtCodMens.setVlrString( rs.getString( "CODMENS" ) );
				txtAliqFisc.setVlrString( rs.getString( "ALIQFISC" ) );
				txtAliqIPIFisc.setVlrBigDecimal( new BigDecimal( (rs.getString( "ALIQIPIFISC" ) != null)?rs.getString( "ALIQIPIFISC" ):"0" ) );
				txtTpRedIcmsFisc.setVlrString( rs.getString( "TPREDICMSFISC" ) );
				txtMargemVlAgr.setVlrBigDecimal( new BigDecimal( ( (rs.getString( "MARGEMVLAGR" ) != null)?rs.getString( "MARGEMVLAGR" ):"0" ) ) );
				txtPercDesc.setVlrBigDecimal( new BigDecimal( ( (rs.getString( "PERCDESC" ) != null)?rs.getString( "PERCDESC" ):"0" ) ) );
				txtCSOSNIt.setVlrString(rs.getString("CSOSN"));
				txtMotDesICMSIt.setVlrString(rs.getString("MOTDESICMS"));
				txtCSTPIS.setVlrString( rs.getString( "CSTPISSAI" ) );
				txtCSTCOFINS.setVlrString( rs.getString( "CSTCOFINSSAI" ) );
				txtAliqPISIt.setVlrBigDecimal( new BigDecimal( ( (rs.getString( "ALIQPISSAI" ) != null)?rs.getString( "ALIQPISSAI" ):"0" ) ) );
				txtAliqCOFINSIt.setVlrBigDecimal( new BigDecimal( ( (rs.getString( "ALIQCOFINSSAI" ) != null)?rs.getString( "ALIQCOFINSSAI" ):"0" ) ) );
				// A null CEST becomes an empty string here rather than leaving the field
				// unchanged.
				txtCESTFisc.setVlrString( (rs.getString( "CEST" ) != null)?rs.getString( "CEST" ):"" );
				txtAliqIBPTNac.setVlrBigDecimal( new BigDecimal( ( (rs.getString( "ALIQIBPTNAC" ) != null)?rs.getString( "ALIQIBPTNAC" ):"0" ) ) );
				txtAliqIBPTImp.setVlrBigDecimal( new BigDecimal( ( (rs.getString( "ALIQIBPTIMP" ) != null)?rs.getString( "ALIQIBPTIMP" ):"0" ) ) );
			}
			else {
				Funcoes.mensagemErro( null, "Não foi encontrado configuração fiscal para esse ítem!" );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL ao buscar Tratamento tributário!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao buscar Tratamento tributário!\n" + err.getMessage(), true, con, err );
		} finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
	}	
	
	/**
	 * Fills the ICMS rate, base and value, and sometimes overrides the CFOP, the treatment code
	 * and the CSOSN. The branch depends on Aplicativo.CRT, the movement type and TIPOFISC. When
	 * bBuscaBase is false, the base already in txtVlrBaseICMSIt is used.
	 */
	private void calcICMS( boolean bBuscaBase ) {

		float fRed = 0.0f;
		float fVlrProd = 0.0f;
		float fBaseICMS = 0.0f;
		float fICMS = 0.0f;
		BigDecimal bdPercRed = new BigDecimal( 0 );
		BigDecimal bdVlrProd = new BigDecimal( 0 );
		BigDecimal bdBaseICMS = new BigDecimal( 0 );
		BigDecimal bdICMS = new BigDecimal( 0 );
		String tpredicmsfisc = null;
		try {
		
			tpredicmsfisc = txtTpRedIcmsFisc.getVlrString();	
			// A null reduction percentage counts as zero for both the float and the BigDecimal
			// copies.
			fRed = txtPercRedICMSIt.getVlrBigDecimal()!=null ? txtPercRedICMSIt.floatValue() : 0.0f;
			// The constructor already stored the net value in txtVlrProdIt, so the discount is not
			// subtracted here. Example: with 100 gross and 10 discount, fVlrProd is
			// 90.
			fVlrProd = txtVlrProdIt.getVlrBigDecimal().floatValue();
			
			bdPercRed = txtPercRedICMSIt.getVlrBigDecimal()!=null ? txtPercRedICMSIt.getVlrBigDecimal() : new BigDecimal( 0 );		    
			bdVlrProd = txtVlrProdIt.getVlrBigDecimal();
		    
			// The configured ICMS rate is copied in first, and the branches below either zero it
			// or use it.
			txtPercICMSIt.setVlrBigDecimal(txtAliqFisc.getVlrBigDecimal());
			
			// Only when CRT is "3" can a positive ICMS value be computed. Any other CRT value
			// takes the else branch, which always ends with ICMS at zero.
			if(Aplicativo.CRT.equals("3")) {
				
				// A movement of type "DV" skips every branch below, so the values set earlier are
				// kept apart from the final base check.
				if(!txtTipoMov.getVlrString().trim().equals("DV")) {
					if(txtTipoMov.getVlrString().trim().equals("SU")) {//Se for um Tipo 'Suporte' seta como 'Isenção' algumas variáveis e 'Zera' todos os Impostos abaixo, não tributa nada!!
						// For "SU" the CFOP and the treatment codes are forced to fixed values,
						// and every ICMS, ST, IPI and other value is zeroed.
						txtCodNat.setVlrString( "5929" );
						txtTipoFisc.setVlrString("NN");

						txtCodTratTrib.setVlrString( "41" );
						txtCSOSNIt.setVlrString("400");

						txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
						txtBaseICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );						
						txtBaseIPIIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrIPIIt.setVlrBigDecimal( new BigDecimal("0") );												
						txtVlrOutrasIt.setVlrBigDecimal( new BigDecimal("0") );					
						
					}else if(txtTipoMov.getVlrString().equals("RE")) {
						
						txtTipoFisc.setVlrString("NN");

						txtCodTratTrib.setVlrString( "41" );
						txtCSOSNIt.setVlrString("400");

						txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
						txtBaseICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );						
						txtBaseIPIIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrIPIIt.setVlrBigDecimal( new BigDecimal("0") );												
						txtVlrOutrasIt.setVlrBigDecimal( new BigDecimal("0") );												
					}
					else if (txtTipoMov.getVlrString().trim().equals("PE")) {
						
						// For "PE" the treatment codes are forced to fixed values and the same tax
						// fields are zeroed, but TIPOFISC and the CFOP are left as configured.
						txtCodTratTrib.setVlrString( "90" );
						txtCSOSNIt.setVlrString("900");
						txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
						txtBaseICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );						
						txtBaseIPIIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrIPIIt.setVlrBigDecimal( new BigDecimal("0") );												
						txtVlrOutrasIt.setVlrBigDecimal( new BigDecimal("0") );
					}					
					else {

						// When the base is not to be computed, the value already in the field is
						// taken as the base.
						if (! bBuscaBase ) {
						
						   fBaseICMS = txtVlrBaseICMSIt.floatValue();
						}
						
						if (txtTipoFisc.getText().trim().equals("II")) { //Isenção do ICMS
							txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							txtVlrICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
						}
						else if (txtTipoFisc.getText().trim().equals("FF") && txtTipoST.getText().trim().equals("SI")) { //Substituição Tributária
							txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							txtVlrICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							txtPercICMSSTIt.setVlrBigDecimal( txtAliqFisc.getVlrBigDecimal() );
						}
						else if (txtTipoFisc.getText().trim().equals("NN")) { //Não Incidência no ICMS
							txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							txtVlrICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
						}					
						else if ( ( txtTipoFisc.getText().trim().equals("TT") || 
								 txtTipoFisc.getText().trim().equals("FF") || 
								 txtTipoFisc.getText().trim().equals("FF") && txtTipoST.getText().trim().equals("SU") ) && ( fVlrProd > 0 )) {
							
							if ( bBuscaBase ) { // Calcula base de ICMS
								
								// With reduction type "B" the base is reduced. Example: 90 with a
								// 10% reduction gives a base of 81, and at 18% the ICMS is 14.58.
								if("B".equals(tpredicmsfisc)) {
									fBaseICMS = Funcoes.arredFloat( fVlrProd - (( fVlrProd * fRed ) / 100), casasDecFin );
								}
								else {
									fBaseICMS = Funcoes.arredFloat( fVlrProd, casasDecFin );
								}
							} // else usa a base de ICMS já informada no campo
							
							fICMS = Funcoes.arredFloat( ( fBaseICMS * txtPercICMSIt.floatValue() ) / 100, casasDecFin );

							// Calcula redução no ICMS
							if("V".equals(tpredicmsfisc) && ( fRed > 0 ) ) {
								fICMS = Funcoes.arredFloat(fICMS - ( (fICMS * fRed) / 100), casasDecFin);
							}

							txtVlrICMSIt.setVlrBigDecimal( new BigDecimal( fICMS ) );
							txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal( fBaseICMS ) );
							
							// A zero ICMS never leaves a non-zero base behind; the same rule is
							// applied again after each outer branch.
							if( txtVlrICMSIt.getVlrDouble().doubleValue() == 0) {

								txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
							}
						}
					}
				}
				
				if( txtVlrICMSIt.getVlrDouble().doubleValue() == 0) {

					txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
				}
			}
			else { // Verifica se é Devolução ou tipo PE
				
				// For movement types "DV" or "PE" outside CRT "3", the treatment codes are forced
				// to the same fixed values as the "PE" branch above.
				if(txtTipoMov.getVlrString().trim().equals("DV") || txtTipoMov.getVlrString().trim().equals("PE") ) {
					
					txtCodTratTrib.setVlrString( "90" );
					txtCSOSNIt.setVlrString("900");
					txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
					txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
					txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
					txtVlrICMSIt.setVlrBigDecimal( new BigDecimal("0") );
					txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
					txtBaseICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
					txtVlrICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );						
					txtBaseIPIIt.setVlrBigDecimal( new BigDecimal("0") );
					txtVlrIPIIt.setVlrBigDecimal( new BigDecimal("0") );												
					txtVlrOutrasIt.setVlrBigDecimal( new BigDecimal("0") );
				}
				else {
					
					if (txtPessoaCli.getVlrString().equals("F") || (txtPessoaCli.getVlrString().equals("J") && txtInscCli.getVlrString().equals("ISENTO"))) {
						txtSiglaUF.getVlrString().equals("BA");
					}
					
					// Every other movement type outside CRT "3" gets all ICMS, ST, IPI and other
					// values zeroed, whatever the client data is.
					txtPercICMSIt.setVlrBigDecimal(new BigDecimal("0"));
					txtVlrBaseICMSIt.setVlrBigDecimal(new BigDecimal("0"));
					txtPercICMSIt.setVlrBigDecimal(new BigDecimal("0"));
					txtVlrICMSIt.setVlrBigDecimal(new BigDecimal("0"));
					txtPercICMSSTIt.setVlrBigDecimal(new BigDecimal("0"));
					txtBaseICMSSTIt.setVlrBigDecimal(new BigDecimal("0"));
					txtVlrICMSSTIt.setVlrBigDecimal(new BigDecimal("0"));						
					txtBaseIPIIt.setVlrBigDecimal(new BigDecimal("0"));
					txtVlrIPIIt.setVlrBigDecimal(new BigDecimal("0"));												
					txtVlrOutrasIt.setVlrBigDecimal(new BigDecimal("0"));
				}
				if( txtVlrICMSIt.getVlrDouble().doubleValue() == 0) {

					txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recomputes the ICMS value as base × rate / 100 in double, without rounding.
	 */
	private void calcVlrICMS() {

		txtVlrICMSIt.setVlrBigDecimal( new BigDecimal( ( txtVlrBaseICMSIt.getVlrDouble().doubleValue() * txtPercICMSIt.getVlrDouble().doubleValue() / 100 ) ) );	
	}

	/**
	 * If the base is null or zero it takes the item value, which already holds the net of
	 * discount. The item rate falls back to the configured IPI rate when it is empty or zero.
	 */
	private void calcIPI() {

		float fRed = 0.0f;
		float fVlrProd = 0.0f;
		float fBaseIPI = 0.0f;
		float fIPI = 0.0f;
		
		try {
			
			// Because calcICMS may already have zeroed the IPI base, this check sends it back to
			// the product value whenever it is zero.
			if( txtBaseIPIIt.getVlrString() == null || txtBaseIPIIt.getVlrDouble().doubleValue() == 0.0) {
				txtBaseIPIIt.setVlrBigDecimal( txtVlrProdIt.getVlrBigDecimal() );
			}

			if( txtAliqIPIIt.getVlrString() == null || txtAliqIPIIt.getVlrDouble().doubleValue() == 0.0) {
				txtAliqIPIIt.setVlrBigDecimal(txtAliqIPIFisc.getVlrBigDecimal());
			}
			
			if( ( txtBaseIPIIt.getVlrDouble().doubleValue() > 0 ) && ( txtAliqIPIIt.getVlrDouble().doubleValue() > 0 ) ) {
				// Example: base 90 and rate 10 give 9.00000. The division keeps 5 decimal places
				// with half-down rounding, since 5 is BigDecimal.ROUND_HALF_DOWN.
				txtVlrIPIIt.setVlrBigDecimal( txtAliqIPIIt.getVlrBigDecimal().multiply( txtBaseIPIIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) );
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the PIS and COFINS base, rate and value. Each base is the liquid value minus any
	 * positive ICMS, and each tax is zeroed when its rate is zero or its CST is "07" or "71".
	 */
	private void calcPISCOFINS() {
	
		try {

			// Movement type code "613" or type "RE" forces both CSTs to "08" and zeroes every PIS
			// and COFINS figure.
			if( txtCodTipoMov.getVlrString().trim().equals("613") || txtTipoMov.getVlrString().equals("RE")) {
				txtCSTPIS.setVlrString("08");
				txtCSTCOFINS.setVlrString("08");
				txtVlrBasePISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtAliqPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrBaseCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtAliqCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
			}
			else {

				 txtVlrBasePISIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal() );

				if (txtVlrICMSIt.getVlrDouble() > 0) {

					// Example: liquid 100 and ICMS 18 give a base of 82. At a PIS rate of 1.65 the
					// PIS is 1.35300, and at a COFINS rate of 7.6 the COFINS is 6.23200.
					txtVlrBasePISIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal().subtract( txtVlrICMSIt.getVlrBigDecimal() ) );
				}

				if( txtAliqPISIt.getVlrDouble().doubleValue() != 0 ) {
					txtVlrPISIt.setVlrBigDecimal( txtAliqPISIt.getVlrBigDecimal().multiply( txtVlrBasePISIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) );
				}
				else {
					
					// A zero rate clears the base as well, so no base is reported without tax.
					txtVlrBasePISIt.setVlrBigDecimal( new BigDecimal( 0 ) ); 
					txtVlrPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}

				txtVlrBaseCOFINSIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal() );

				if (txtVlrICMSIt.getVlrDouble() > 0) {

					txtVlrBaseCOFINSIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal().subtract( txtVlrICMSIt.getVlrBigDecimal() ) );
				}

				if( txtAliqCOFINSIt.getVlrDouble().doubleValue() != 0 ) {
					txtVlrCOFINSIt.setVlrBigDecimal( txtAliqCOFINSIt.getVlrBigDecimal().multiply( txtVlrBaseCOFINSIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) );
				}
				else {
					txtVlrBaseCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) ); 
					txtVlrCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}

				// These CST checks run after the calculation, so they override any amount just
				// computed, and they also clear the rate.
				if( txtCSTPIS.getVlrString().equals("07") || txtCSTPIS.getVlrString().equals("71") ) {
					txtVlrBasePISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtAliqPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}

				if( txtCSTCOFINS.getVlrString().equals("07") || txtCSTCOFINS.getVlrString().equals("71") ) {
					txtVlrBaseCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtAliqCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills the approximate total tax for the item. For "SU" movements no new value is computed
	 * here, and only the negative check below applies.
	 */
	private void calcVlrAproxImp() {

		try {
			
			if ( !txtTipoMov.getVlrString().trim().equals("SU")) {
				
				// Under the simple regime, the national rate is used when the origin is "0" and
				// the import rate for any other origin, both applied to the liquid value. Example:
				// liquid 100 at 13.45 gives 13.45000.
				if( Aplicativo.simples ){//Se a empresa for do 'SIMPLES NACIONAL'
					if(txtOrigFisc.getVlrString().equals("0")) {
						txtVlrAproxImpIt.setVlrBigDecimal( txtAliqIBPTNac.getVlrBigDecimal().multiply( txtVlrLiqIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) ); 	
					} else {
						txtVlrAproxImpIt.setVlrBigDecimal( txtAliqIBPTImp.getVlrBigDecimal().multiply( txtVlrLiqIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) ); 
					}
				} else { 
					// Otherwise the amounts already computed are added up, using ST ICMS instead
					// of own ICMS for "FF" with "SI".
					if (txtTipoFisc.getText().trim().equals("FF") && txtTipoST.getText().trim().equals("SI")) {
						txtVlrAproxImpIt.setVlrDouble( txtVlrICMSSTIt.getVlrDouble() + txtVlrIPIIt.getVlrDouble() + txtVlrPISIt.getVlrDouble() + txtVlrCOFINSIt.getVlrDouble() );
					} else {
						txtVlrAproxImpIt.setVlrDouble( txtVlrICMSIt.getVlrDouble() + txtVlrIPIIt.getVlrDouble() + txtVlrPISIt.getVlrDouble() + txtVlrCOFINSIt.getVlrDouble() );
					}
				}
			}
			
			// A negative result is clamped to zero.
			if(txtVlrAproxImpIt.getVlrDouble()<0) {
				txtVlrAproxImpIt.setVlrBigDecimal( new BigDecimal( 0 ) );
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The liquid value is product plus other values plus IPI. Under SIMPLES
	 * with "FF"/"SU", ST is added as well. Because txtVlrProdIt is already net, the discount is
	 * not removed again here. Example: with 90 net, 10 discount and 5 IPI, the result is 95.
	 */
	private void calcVlrLiquido() {

		try {
			// Only the simple regime with a non-"SU" movement can add ST; the other two branches
			// use the same formula.
			if((Aplicativo.simples) && (!txtTipoMov.getVlrString().trim().equals("SU"))) {//Se a empresa for do 'SIMPLES NACIONAL'
				if ( (txtTipoFisc.getText().trim().equals("FF")) && (txtTipoST.getText().trim().equals("SU"))) {//Se for Substituição Tributária
					// The ST value, the other values and the IPI are added onto the net product
					// value, then rounded to casasDecFin through calcVlrTotalProd with a zero
					// discount.
					txtVlrLiqIt.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal().add( txtVlrICMSSTIt.getVlrBigDecimal(  ).add( txtVlrOutrasIt.getVlrBigDecimal() ).add( txtVlrIPIIt.getVlrBigDecimal() ) ), new BigDecimal( 0 ) ) );
				} else {
					txtVlrLiqIt.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal().add( txtVlrOutrasIt.getVlrBigDecimal() ).add( txtVlrIPIIt.getVlrBigDecimal() ), new BigDecimal( 0 ) ) );
				}
			} else {
				txtVlrLiqIt.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal().add( txtVlrOutrasIt.getVlrBigDecimal() ).add( txtVlrIPIIt.getVlrBigDecimal() ), new BigDecimal( 0 ) ) );
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This may be the CFOP from LFBUSCANATSP or the fixed code calcICMS forces for "SU" movements.
	 */
	public String getCodNat() {

		return txtCodNat.getVlrString();
	}

	/**
	 * Returns the product value net of discount, not quantity × price.
	 */
	public BigDecimal getVlrProdIt() {

		return txtVlrProdIt.getVlrBigDecimal();
	}

	/**
	 * Returns the percentage-derived discount when a percentage was given; otherwise it is the
	 * value passed to the constructor.
	 */
	public BigDecimal getVlrDescIt() {

		return txtVlrDescIt.getVlrBigDecimal();
	}

	/**
	 * Returns the configured rate, or zero wherever calcICMS cleared it.
	 */
	public BigDecimal getPercICMSIt() {

		return txtPercICMSIt.getVlrBigDecimal();
	}

	public BigDecimal getPercICMSSTIt() {

		return txtPercICMSSTIt.getVlrBigDecimal();
	}
	
	public BigDecimal getPercRedICMSIt() {

		return txtPercRedICMSIt.getVlrBigDecimal();
	}
	
	/**
	 * Returns zero whenever the ICMS value is zero, because calcICMS clears the base in that case.
	 */
	public BigDecimal getVlrBaseICMSIt() {

		return txtVlrBaseICMSIt.getVlrBigDecimal();
	}

	public BigDecimal getVlrICMSIt() {

		return txtVlrICMSIt.getVlrBigDecimal();
	}

	/**
	 * Returns the second liquid value, which includes IPI; PIS/COFINS were based on the earlier
	 * value.
	 */
	public BigDecimal getVlrLiqIt() {

		return txtVlrLiqIt.getVlrBigDecimal();
	}

	/**
	 * Returns the value from calcVlrAproxImp, clamped at zero. For "SU" movements it is whatever
	 * the field held before that step.
	 */
	public BigDecimal getVlrAproxImpIt() {

		return txtVlrAproxImpIt.getVlrBigDecimal();
	}
	
	public String getOrigFisc() {

		return txtOrigFisc.getVlrString();
	}
	
	/**
	 * Returns the configured treatment code unless calcICMS forced one for the movement type.
	 */
	public String getCodTratTrib() {

		return txtCodTratTrib.getVlrString();
	}
	
	public String getTipoFisc() {

		return txtTipoFisc.getVlrString();
	}
	
	public String getTipoST() {

		return txtTipoST.getVlrString();
	}
	 
	public String getCSOSNIt() {

		return txtCSOSNIt.getVlrString();
	}
	
	/**
	 * Returns "08" for movement code "613" or type "RE"; otherwise it is the configured output
	 * CST.
	 */
	public String getCSTPIS() {

		return txtCSTPIS.getVlrString();
	}

	/**
	 * Returns zero when the CST is "07" or "71" or the movement forced "08"; otherwise it is the
	 * configured rate.
	 */
	public BigDecimal getAliqPISIt() {

		return txtAliqPISIt.getVlrBigDecimal();
	}

	public BigDecimal getVlrBasePISIt() {

		return txtVlrBasePISIt.getVlrBigDecimal();
	}
	
	public BigDecimal getVlrPISIt() {

		return txtVlrPISIt.getVlrBigDecimal();
	}
	
	public String getCSTCOFINS() {

		return txtCSTCOFINS.getVlrString();
	}
	
	public BigDecimal getAliqCOFINSIt() {

		return txtAliqCOFINSIt.getVlrBigDecimal();
	}
	
	public BigDecimal getVlrBaseCOFINSIt() {

		return txtVlrBaseCOFINSIt.getVlrBigDecimal();
	}
	
	public BigDecimal getVlrCOFINSIt() {

		return txtVlrCOFINSIt.getVlrBigDecimal();
	}
	
	public String getCESTFisc() {

		return txtCESTFisc.getVlrString();
	}

	/**
	 * Returns the message code read from CODMENS, converted through getVlrInteger.
	 */
	public int getCodMens() {

		return txtCodMens.getVlrInteger();
	}
}
