/*
 * Computes the taxes of one sale item inside its constructor. It takes the movement type, product,
 * customer, quantity, price and discount; reads the movement type, customer, CFOP and fiscal setup
 * over the given connection; then works out ICMS, IPI, PIS/COFINS, IBS, CBS, IS, the approximate
 * tax value and the net item value. The text-field objects declared below serve as value holders
 * shared by the steps, and each calc method reads fields that earlier steps filled, so the call
 * order in the constructor matters. The net value is computed twice: first to give the tax steps a
 * base, then again to add the taxes just computed. Results are read back through the getters once
 * the object exists.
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

public class TributosProdutoV2{

	/**
	 * Copied from Aplicativo when the object is created. Java runs instance initializers in source
	 * order, so these are set before the field initializers below use them as scales.
	 */
	protected int casasDec = Aplicativo.casasDec;
	protected int casasDecFin = Aplicativo.casasDecFin;

	private JTextFieldPad txtCodFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );

	private JTextFieldPad txtOrigFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );  // Origem das mercadorias
	private JTextFieldPad txtCESTFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 9, 0 );

	private JTextFieldPad txtTipoFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );// Tipo de tributação icms
	private JTextFieldPad txtTipoST = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtTpRedIcmsFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 ); // Tipo de redução do ICMS
	
	/**
	 * The MARGEMVLAGR column lands here, with a null read as zero.
	 */
	private JTextFieldPad txtMargemVlAgr = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );  // Margem de valor agregado
	private JTextFieldPad txtAliqFisc = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 9, casasDecFin);
	private JTextFieldPad txtAliqIPIFisc = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 6, casasDecFin); // Aliquota IPI

	private JTextFieldPad txtPercDesc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 11, 6); // taxa de desconto
	
	private JTextFieldPad txtCSTPIS = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 ); 
	private JTextFieldPad txtCSTCOFINS = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	
	/**
	 * IBPT rates, read by calcVlrAproxImp under Simples: the national one for origin "0", the
	 * import one otherwise.
	 */
	private JTextFieldPad txtAliqIBPTNac = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 5, 2 );
	private JTextFieldPad txtAliqIBPTImp = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 5, 2 );
	
	//	Campos IBS
	private JTextFieldPad txtCstIbsIt   = new JTextFieldPad( JTextFieldPad.TP_STRING,  3, 0 );
	/**
	 * Five decimal places, so a rate such as 0.10000 percent can be held.
	 */
	private JTextFieldPad txtAliqIbsIt  = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 7, 5 );
	
	/**
	 * Filled by calcIBS with the first-pass net value, or zero when the CST or the rate rules it
	 * out.
	 */
	private JTextFieldPad txtVlrBaseIbsIt  = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JTextFieldPad txtVlrIbsIt  = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );	
	
	//	Campos CBS
	private JTextFieldPad txtCstCbsIt   = new JTextFieldPad( JTextFieldPad.TP_STRING,  3, 0 );
	/**
	 * Read by calcCBS and used only when above zero.
	 */
	private JTextFieldPad txtAliqCbsIt  = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 7, 5 );
	
	/**
	 * Filled by calcCBS with the first-pass net value, or zero when the CST or the rate rules it
	 * out.
	 */
	private JTextFieldPad txtVlrBaseCbsIt  = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JTextFieldPad txtVlrCbsIt  = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	
	//	Campos IS
	private JTextFieldPad txtCstIsIt   = new JTextFieldPad( JTextFieldPad.TP_STRING,  3, 0 );
	/**
	 * Read by calcIS and used only when above zero.
	 */
	private JTextFieldPad txtAliqIsIt  = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 7, 5 );
	
	/**
	 * Filled by calcIS with the first-pass net value, or zero when the CST or the rate rules it
	 * out.
	 */
	private JTextFieldPad txtVlrBaseIsIt  = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JTextFieldPad txtVlrIsIt  = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );	
	
	//Campos de tipo de movimento

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 ); // Tipo de movimento
	private JTextFieldFK txtCodDocFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 ); // Documento fiscal
	/**
	 * Movement kind read from EQTIPOMOV. DV, PE, RE and SU change how ICMS, PIS/COFINS, the
	 * approximate tax and the net value are computed.
	 */
	private JTextFieldPad txtTipoMov = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldPad txtESTipoMov =  new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0);
	private JTextFieldPad txtPercComis = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, casasDecFin ); // % de comissão no tipo de mov. (Média).
	private JTextFieldPad txtVlrComis = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtQtdIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDec );  // Qtd do item
	private JTextFieldPad txtPrecoIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 4 );  // Preço unitário do item
	private JTextFieldPad txtPercDescIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 11, 6); // taxa de desconto
	private JTextFieldPad txtVlrDescIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin ); // Valor desconto
	private JTextFieldPad txtVlrComisIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin ); //Valor comissão do item
	private JTextFieldPad txtPercComIt = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 6, casasDecFin ); // % de comissão por item

	private JTextFieldPad txtCodNat = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldPad txtPercICMSIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 5, 2 ); // aliquota do icms
	/**
	 * Filled from REDFISC, with a null read as zero. calcICMS applies it to the base for reduction
	 * type "B" and to the tax for "V".
	 */
	private JTextFieldPad txtPercRedICMSIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 5 ); // percentual de reducao do icms
	private JTextFieldPad txtVlrICMSIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin ); // Valor do ICMS
	private JTextFieldPad txtVlrLiqIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin); // Valor liquido do item
	private JTextFieldPad txtVlrOutImp = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, 2);
	private JTextFieldPad txtVlrAproxImp = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDec);
	/**
	 * Holds price times quantity until the constructor replaces it with that value minus the
	 * discount. Later steps and getVlrProdIt see the discounted value.
	 */
	private JTextFieldPad txtVlrProdIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin); // valor total dos item
	private JTextFieldPad txtVlrAdicIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	/**
	 * Starts empty. calcICMS may zero it, and calcIPI replaces a zero base with txtVlrProdIt.
	 */
	private JTextFieldPad txtBaseIPIIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDec ); // Base do IPI

	private JTextFieldPad txtVlrBasePISIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin ); // Base do PIS
	private JTextFieldPad txtVlrBaseCOFINSIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin ); // Base do COFINS

	private JTextFieldPad txtPercICMSSTIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 5, 2 ); // aliquota do icms ST
	/**
	 * ICMS base built by calcICMS, and forced to zero whenever the ICMS value is zero.
	 */
	private JTextFieldPad txtVlrBaseICMSIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JTextFieldPad txtBaseICMSSTIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JTextFieldPad txtVlrICMSSTIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin ); // Valor do ICMS de Sub. Trib.
	private JTextFieldPad txtVlrOutrasIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin ); // Valor de outros gastos
	private JTextFieldPad txtVlrOutImpIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, 2);
	private JTextFieldPad txtAliqIPIIt = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 6, casasDecFin ); // Aliquota IPI
	private JTextFieldPad txtVlrIPIIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin ); // Valor do IPI
	/**
	 * Taken from the CSOSN column, but calcICMS sets it to 900 for DV and PE movements.
	 */
	private JTextFieldPad txtCSOSNIt = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );
	private JTextFieldPad txtMotDesICMSIt = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );
	private JTextFieldPad txtCodAlmoxIt = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

	private JTextFieldPad txtPercAcresIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, casasDecFin);
	private JTextFieldPad txtAliqPISIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 ); // Aliquota do PIS
	private JTextFieldPad txtAliqCOFINSIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 ); // Aliquota do COFINS
	private JTextFieldPad txtVlrPISIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 10, casasDecFin ); // Valor do PIS
	private JTextFieldPad txtVlrCOFINSIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 10, casasDecFin ); // Valor do COFINS
	/**
	 * Result of calcVlrAproxImp, never left negative.
	 */
	private JTextFieldPad txtVlrAproxImpIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JTextFieldPad txtCodMens = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0) ; // Mensagem para nota fiscal.
	private JTextFieldPad txtCodProd = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );
	/**
	 * Taken from CODTRATTRIB, but calcICMS sets it to 90 for DV and PE movements.
	 */
	private JTextFieldPad txtCodTratTrib = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 ); // cliente
	private JTextFieldPad txtTpInscCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 ); 
	private JTextFieldPad txtPessoaCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldPad txtInscCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );
	private JTextFieldPad txtSiglaUF = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	/**
	 * The one connection every query uses. When auto-commit is off, each query step commits on it,
	 * which also commits any work the caller left pending there.
	 */
	private Connection con = null; // conexao com banco de dados

	/**
	 * All work happens here, and afterwards only the getters are meant to be used. Most steps
	 * catch their own exceptions, so a failed query or calculation still leaves a usable object
	 * holding whatever values were reached.
	 */
	public TributosProdutoV2( Connection conexao, int iCodTipoMov, int iCodProd, int iCodCli, BigDecimal bdQtdIt, BigDecimal bdPrecoIt, BigDecimal bdPercDescIt, BigDecimal bdVlrDescIt ) {
		
		try {
			
			con = conexao;

			txtCodTipoMov.setVlrInteger( iCodTipoMov );
			txtCodProd.setVlrInteger( iCodProd );
			txtCodCli.setVlrInteger( iCodCli );

			// The caller's discount value is kept only when the discount percent is zero.
			// Otherwise calcDescIt overwrites it.
			txtQtdIt.setVlrBigDecimal( bdQtdIt );
			txtPrecoIt.setVlrBigDecimal( bdPrecoIt );
			txtPercDescIt.setVlrBigDecimal( bdPercDescIt );
			txtVlrDescIt.setVlrBigDecimal( bdVlrDescIt );

			// Both lookups must run before the tax steps, which test the movement kind and, for
			// ICMS, the customer fields.
			getTipoMov();
			getCliente();

			// Gross value first, e.g. quantity 2 at price 100.00 gives 200.00.
			calcVlrProd();
			calcDescIt();
			// Replaces the gross value with the value net of discount, e.g. 200.00 − 20.00 =
			// 180.00. Every later step bases its numbers on this 180.00.
			txtVlrProdIt.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal(), txtVlrDescIt.getVlrBigDecimal() ) );	
	
			// Both procedures receive the product, customer and movement-type codes set above.
			// getTratTrib must come before any calc step because it loads the rates, CSTs and
			// reduction type those steps read.
			getCFOP();
			getTratTrib();
	
			// First pass of the net value, so that ICMS, IPI, PIS/COFINS, IBS, CBS and IS have a
			// base to read.
			calcVlrLiquido();
			// true makes calcICMS rebuild the ICMS base from the first-pass net value instead of
			// keeping a base already in the field.
			calcICMS( true );
	
			// IPI runs after ICMS, so any IPI base zeroed by calcICMS is filled again from
			// txtVlrProdIt.
			calcIPI();
			calcPISCOFINS();
			
			// These three steps read the first-pass net value as their base, so they do not
			// compound on one another.
			calcIBS();
	        calcCBS();
	        calcIS();
			
			// Runs before the second net pass, so under Simples the IBPT rate is applied to the
			// first-pass net value.
			calcVlrAproxImp();
			
			// The second pass gives the final net value, now including the IPI, IBS, CBS and IS
			// amounts computed above.
			calcVlrLiquido();
			

		} catch (Exception err) {
			err.printStackTrace();
			
			// Reached only by exceptions the steps do not catch themselves. The object is still
			// returned with the values reached so far.
			Funcoes.mensagemErro( null, "Erro ao calcular tributos do Produto!\n" + err.getMessage(), true, con, err );
		}
		
	}

	private void calcVlrProd() { // Valor do item (sem desc.)

		// Multiplies price by quantity into the gross item value, e.g. 100.00 × 2 = 200.00.
		txtVlrProdIt.setVlrBigDecimal( calcVlrProd( txtPrecoIt.getVlrBigDecimal(), txtQtdIt.getVlrBigDecimal() ) );
	}

	private BigDecimal calcVlrProd( BigDecimal bdQtdIt, BigDecimal bdPrecoIt ) { // Valor do item (sem desc.)

		// Rounds half-up to casasDecFin places, e.g. 3 × 0.3333 = 0.9999, which becomes 1.00 when
		// casasDecFin is 2.
		BigDecimal bdRetorno = bdQtdIt.multiply( bdPrecoIt ).setScale( Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP );

		return bdRetorno;
	}

	private void calcDescIt() { // Valor do desconto no item calculado pelo percentual de desconto

		// A zero percent keeps the discount value the caller passed in.
		if ( txtPercDescIt.floatValue() != 0 ) {
			// Computed in float and rounded with Funcoes.arredFloat, e.g. 200.00 × 10 / 100 =
			// 20.00. The BigDecimal is built from that float, so it can carry the float's binary
			// digits.
			txtVlrDescIt.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( ( ( txtVlrProdIt.floatValue() * txtPercDescIt.floatValue() ) / 100 ), casasDecFin ) ) );
		}
	}

	private void calcComisIt() {

		if ( txtPercComIt.floatValue() >= 0 ) {
			txtVlrComisIt.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( ( ( ( txtVlrProdIt.floatValue() - txtVlrDescIt.floatValue() ) * txtPercComIt.floatValue() ) / 100 ) * txtPercComis.floatValue() / 100, casasDecFin ) ) );
		}
	}

	/**
	 * Subtraction rounded half-up to casasDecFin. calcVlrLiquido also uses it to round the
	 * sum of value plus taxes.
	 */
	private BigDecimal calcVlrTotalProd( BigDecimal bdVlrProd, BigDecimal dbVlrDesc ) {
		
		// The same routine rounds the net-value sums when calcVlrLiquido passes BigDecimal.ZERO as
		// the second argument, e.g. 190.005 − 0 becomes 190.01 when casasDecFin is 2.
		BigDecimal bdRetorno = bdVlrProd.subtract( dbVlrDesc ).setScale( Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP );
		
		return bdRetorno;
		
	}

	/**
	 * Loads only TIPOMOV, keyed by movement code, the filial returned by
	 * ListaCampos.getMasterFilial for EQTIPOMOV, and the company.
	 */
	private void getTipoMov() {

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sSQL = null;

        sSQL = "SELECT TIPOMOV FROM EQTIPOMOV WHERE CODTIPOMOV=? AND CODFILIAL=? AND CODEMP=?";

        try {

            ps = con.prepareStatement( sSQL );

            ps.setInt( 1, txtCodTipoMov.getVlrInteger() );
            ps.setInt( 2, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
            ps.setInt( 3, Aplicativo.iCodEmp );

            rs = ps.executeQuery();

            // When no row is found, txtTipoMov keeps its previous content.
            if ( rs.next() ) {
            	
                txtTipoMov.setVlrString( rs.getString( "TIPOMOV" ) );
                
            }

            rs.close();
            ps.close();

            // Ends the read transaction when the connection is not in auto-commit mode. The same
            // pattern follows every query here.
            if ( !con.getAutoCommit() ) {
            	
                con.commit();
                
            }
            
        } catch ( Exception err ) {
            err.printStackTrace();
            
            // The error is shown and the constructor goes on with the next step.
            Funcoes.mensagemErro( null, "Erro ao buscar do Tipo de movimento!\n" + err.getMessage(), true, con, err );
        }
		
    }
	
	/**
	 * Loads person type, inscription, inscription type and state of the customer, keyed the same
	 * way as getTipoMov.
	 */
	private void getCliente() {

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sSQL = null;

        sSQL = "SELECT PESSOACLI, INSCCLI, TPINSCCLI, SIGLAUF" +
        	   " FROM VDCLIENTE WHERE CODCLI=? AND CODFILIAL=? AND CODEMP=?";

        try {

            ps = con.prepareStatement( sSQL );

            ps.setInt( 1, txtCodCli.getVlrInteger() );
            ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
            ps.setInt( 3, Aplicativo.iCodEmp );

            rs = ps.executeQuery();

            // When no row is found, the four customer fields keep their previous content.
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
        }
		
    }
	
	/**
	 * Asks the LFBUSCANATSP procedure for the CFOP and keeps CODNAT from the first row only.
	 */
	private void getCFOP() {

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sSQL = null;

        sSQL = "SELECT CODNAT FROM LFBUSCANATSP(?,?,?,?,?,?,?,?,?,?,?,?)";

        try {

            ps = con.prepareStatement( sSQL );

            // Argument order is: current filial, company, product filial and code, company,
            // customer filial and code, three nulls, then movement-type filial and code.
            ps.setInt( 1, Aplicativo.iCodFilial );
            ps.setInt( 2, Aplicativo.iCodEmp );
            ps.setInt( 3, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
            ps.setInt( 4, txtCodProd.getVlrInteger() );
            ps.setInt( 5, Aplicativo.iCodEmp );
            ps.setInt( 6, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
            ps.setInt( 7, txtCodCli.getVlrInteger() );
            // Positions 8 to 10 are sent as SQL NULL integers rather than as values.
            ps.setNull( 8, Types.INTEGER );
            ps.setNull( 9, Types.INTEGER );
            ps.setNull( 10, Types.INTEGER );
            ps.setInt( 11, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
            ps.setInt( 12, txtCodTipoMov.getVlrInteger() );

            rs = ps.executeQuery();

            if ( rs.next() ) {
            	
                // Stays unset when the procedure returns no row, and getCodNat then returns that
                // unset value.
                txtCodNat.setVlrString( rs.getString( "CODNAT" ) );
                
            }

            rs.close();
            ps.close();

            if ( !con.getAutoCommit() ) {
            	
                con.commit();
                
            }
            
        } catch ( SQLException err ) {
            // SQL errors and other errors get separate messages. Neither stops the constructor.
            err.printStackTrace();
            
            Funcoes.mensagemErro( null, "Erro de SQL ao buscar Natureza da operação(CFOP)!\n" + err.getMessage(), true, con, err );
        } catch ( Exception err ) {
            err.printStackTrace();
            
            Funcoes.mensagemErro( null, "Erro ao buscar Natureza da operação(CFOP)!\n" + err.getMessage(), true, con, err );
        }
    }
	
	/**
	 * Reads the item's fiscal setup from LFBUSCAFISCALSP into the rate, CST and type fields that
	 * every later calc step uses.
	 */
	private void getTratTrib() {

        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer sSQL = new StringBuffer();

        // The column names here must match the getString calls below. A name missing from the
        // procedure's output fails the whole read.
        sSQL.append( "SELECT ORIGFISC, CODTRATTRIB, REDFISC, TIPOFISC, " );
        sSQL.append( "CODMENS, ALIQFISC, ALIQIPIFISC, TPREDICMSFISC, TIPOST, " );
        sSQL.append( "MARGEMVLAGR, PERCDESC, CSOSN, MOTDESICMS, " );
        sSQL.append( "CSTPISSAI, ALIQPISSAI, CSTCOFINSSAI, ALIQCOFINSSAI, " );
        sSQL.append( "CEST, ALIQIBPTNAC, ALIQIBPTIMP, " );
        sSQL.append( "CSTIBS, ALIQIBS, CSTCBS, ALIQCBS, CSTIS, ALIQIS " );
        sSQL.append( "FROM LFBUSCAFISCALSP(?,?,?,?,?,?,?,?,?,?)" );

        try {

            ps = con.prepareStatement( sSQL.toString() );

            // Ten arguments: the same keys as getCFOP, but with the company code at position 8 and
            // no null positions.
            ps.setInt( 1, Aplicativo.iCodFilial );
            ps.setInt( 2, Aplicativo.iCodEmp );
            ps.setInt( 3, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
            ps.setInt( 4, txtCodProd.getVlrInteger() );
            ps.setInt( 5, Aplicativo.iCodEmp );
            ps.setInt( 6, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
            ps.setInt( 7, txtCodCli.getVlrInteger() );
            ps.setInt( 8, Aplicativo.iCodEmp );
            ps.setInt( 9, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
            ps.setInt( 10, txtCodTipoMov.getVlrInteger() );

            rs = ps.executeQuery();
        	
            if ( rs.next() ){
            	
                txtOrigFisc.setVlrString( rs.getString( "ORIGFISC" ) );
                txtCodTratTrib.setVlrString( rs.getString( "CODTRATTRIB" ) );
                // A null numeric column is replaced by "0" because new BigDecimal throws on a null
                // string. The same guard repeats for each rate below.
                txtPercRedICMSIt.setVlrBigDecimal( new BigDecimal( rs.getString( "REDFISC" ) != null ? rs.getString( "REDFISC" ) : "0" ) );
                txtTipoFisc.setVlrString( rs.getString( "TIPOFISC" ) );
                txtTipoST.setVlrString( rs.getString( "TIPOST" ) );
                txtCodMens.setVlrString( rs.getString( "CODMENS" ) );
                // Stored as a string with no null default. calcICMS later copies it into
                // txtPercICMSIt.
                txtAliqFisc.setVlrString( rs.getString( "ALIQFISC" ) );
                txtAliqIPIFisc.setVlrBigDecimal( new BigDecimal( rs.getString( "ALIQIPIFISC" ) != null ? rs.getString( "ALIQIPIFISC" ) : "0" ) );
                txtTpRedIcmsFisc.setVlrString( rs.getString( "TPREDICMSFISC" ) );
                txtMargemVlAgr.setVlrBigDecimal( new BigDecimal( rs.getString( "MARGEMVLAGR" ) != null ? rs.getString( "MARGEMVLAGR" ) : "0" ) );
                txtPercDesc.setVlrBigDecimal( new BigDecimal( rs.getString( "PERCDESC" ) != null ? rs.getString( "PERCDESC" ) : "0" ) );
                txtCSOSNIt.setVlrString( rs.getString( "CSOSN" ) );
                txtMotDesICMSIt.setVlrString( rs.getString( "MOTDESICMS" ) );
                txtCSTPIS.setVlrString( rs.getString( "CSTPISSAI" ) );
                txtCSTCOFINS.setVlrString( rs.getString( "CSTCOFINSSAI" ) );
                // The PIS and COFINS rates go straight into the item fields that calcPISCOFINS
                // reads.
                txtAliqPISIt.setVlrBigDecimal( new BigDecimal( rs.getString( "ALIQPISSAI" ) != null ? rs.getString( "ALIQPISSAI" ) : "0" ) );
                txtAliqCOFINSIt.setVlrBigDecimal( new BigDecimal( rs.getString( "ALIQCOFINSSAI" ) != null ? rs.getString( "ALIQCOFINSSAI" ) : "0" ) );
                // A null CEST becomes an empty string.
                txtCESTFisc.setVlrString( rs.getString( "CEST" ) != null ? rs.getString( "CEST" ) : "" );
                txtAliqIBPTNac.setVlrBigDecimal( new BigDecimal( rs.getString( "ALIQIBPTNAC" ) != null ? rs.getString( "ALIQIBPTNAC" ) : "0" ) );
                txtAliqIBPTImp.setVlrBigDecimal( new BigDecimal( rs.getString( "ALIQIBPTIMP" ) != null ? rs.getString( "ALIQIBPTIMP" ) : "0" ) );
                
                // A null CST becomes "00", which is not in the zeroing list of calcIBS, calcCBS
                // and calcIS, so the rate alone then decides.
                txtCstIbsIt.setVlrString( rs.getString( "CSTIBS" ) != null ? rs.getString( "CSTIBS" ) : "00" );
                txtAliqIbsIt.setVlrBigDecimal( new BigDecimal( rs.getString( "ALIQIBS" ) != null ? rs.getString( "ALIQIBS" ) : "0" ) );
                txtCstCbsIt.setVlrString( rs.getString( "CSTCBS" ) != null ? rs.getString( "CSTCBS" ) : "00" );
                txtAliqCbsIt.setVlrBigDecimal( new BigDecimal( rs.getString( "ALIQCBS" ) != null ? rs.getString( "ALIQCBS" ) : "0" ) );
                txtCstIsIt.setVlrString( rs.getString( "CSTIS" ) != null ? rs.getString( "CSTIS" ) : "00" );
                txtAliqIsIt.setVlrBigDecimal( new BigDecimal( rs.getString( "ALIQIS" ) != null ? rs.getString( "ALIQIS" ) : "0" ) );
            }
            else {
            	// A missing setup only shows a message. The fields keep their previous content and
            	// the calc steps still run.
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
        }
    }
	
	/**
	 * Works out the ICMS rate, base and value. Outside Simples, every path zeroes ICMS, ST, IPI
	 * and other values; under Simples the movement kind and TIPOFISC pick the case.
	 */
	private void calcICMS( boolean bBuscaBase ) {
		float fRed = 0;
		float fVlrProd = 0;
		float fBaseICMS = 0;
		float fICMS = 0;
		String tpredicmsfisc = "";
		try {
			
			// Reads the reduction percent, the net value used as base source, any base already
			// present and the reduction type before any branch changes them.
			fRed = txtPercRedICMSIt.floatValue();
			fVlrProd = txtVlrLiqIt.floatValue();
			fBaseICMS = txtVlrBaseICMSIt.floatValue();
			tpredicmsfisc = txtTpRedIcmsFisc.getVlrString();
			// The rate starts at the fiscal aliquota, and the zeroing branches may clear it later.
			txtPercICMSIt.setVlrBigDecimal( txtAliqFisc.getVlrBigDecimal() );
			
			if ( Aplicativo.simples ) { 
				// DV and PE movements get treatment 90, CSOSN 900 and zero ICMS, ST, IPI and other
				// values, whatever TIPOFISC says.
				if ( txtTipoMov.getVlrString().trim().equals( "DV" ) || txtTipoMov.getVlrString().trim().equals( "PE" )) {
					txtCodTratTrib.setVlrString( "90" );
					txtCSOSNIt.setVlrString( "900" );
					txtPercICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					txtPercICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					txtVlrICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					txtBaseICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					txtVlrICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					txtBaseIPIIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					txtVlrIPIIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					txtVlrOutrasIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				}
				else {
					// With bBuscaBase false the base already in the field is kept. The constructor
					// always passes true.
					if (!bBuscaBase)
						fBaseICMS = txtVlrBaseICMSIt.floatValue();
				
					// II clears the ICMS base, rate, value and ST rate.
					if (txtTipoFisc.getText().trim().equals("II")) { // Isenta
						txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal("0") );
					}
					
					else if (txtTipoFisc.getText().trim().equals("FF") && txtTipoST.getText().trim().equals("SI")) { // Já substituido
						// FF with TIPOST SI clears own ICMS but keeps the fiscal aliquota as the
						// ST rate.
						txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSSTIt.setVlrBigDecimal( txtAliqFisc.getVlrBigDecimal() );
					}
					else if (txtTipoFisc.getText().trim().equals("NN")) { // Não incidente
						// NN clears the same four fields as II.
						txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtPercICMSIt.setVlrBigDecimal( new BigDecimal("0") );
						txtVlrICMSIt.setVlrBigDecimal(  new BigDecimal("0") );
						txtPercICMSSTIt.setVlrBigDecimal(  new BigDecimal("0") );
					}
					else if ((	txtTipoFisc.getText().trim().equals("TT") || // Tributado
								txtTipoFisc.getText().trim().equals("FF") || 
								( txtTipoFisc.getText().trim().equals("FF") && 
								txtTipoST.getText().trim().equals( "SU" ) ) ) && 
								fVlrProd > 0) {
						
						// Taxed cases (TT, or FF with a TIPOST other than SI) reach this point
						// only when the net value is above zero.
						if (bBuscaBase) {
							// Type "B" reduces the base, e.g. net 190.00 with 20% reduction gives
							// 190.00 − 38.00 = 152.00, and at 18% the ICMS is 27.36.
							if ( "B".equals( tpredicmsfisc ) ) {
								fBaseICMS = Funcoes.arredFloat( ( fVlrProd - ( ( fVlrProd * fRed) / 100 ) ), casasDecFin );
							}
							else {
								// Any other reduction type uses the whole net value as the base.
								fBaseICMS = Funcoes.arredFloat( fVlrProd, casasDecFin );
							}
						}
						
						// Rate applied to the base, e.g. 190.00 × 18 / 100 = 34.20, rounded to
						// casasDecFin.
						fICMS = Funcoes.arredFloat((fBaseICMS * txtPercICMSIt.floatValue()) / 100, casasDecFin );
	
						// Type "V" reduces the tax instead, e.g. 34.20 less 20% gives 27.36, the
						// same result as "B" for these numbers.
						if ( "V".equals( tpredicmsfisc ) ) {
							if ( fRed > 0 )
								fICMS = Funcoes.arredFloat( ( fICMS - ( ( fICMS * fRed) / 100 ) ), casasDecFin );
						}
						
						

						// Both values are floats turned into BigDecimal, so they can carry binary
						// digits beyond casasDecFin.
						txtVlrICMSIt.setVlrBigDecimal(new BigDecimal( fICMS ));
						txtVlrBaseICMSIt.setVlrBigDecimal(new BigDecimal( fBaseICMS ));

						// A zero tax, e.g. from a zero rate, must not leave a nonzero base.
						if ( txtVlrICMSIt.getVlrDouble().doubleValue() == 0.00 )
							txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
					}
				}
				
				// Applies the zero-tax rule to every Simples path, including II, NN and the DV/PE
				// case.
				if ( txtVlrICMSIt.getVlrDouble().doubleValue() == 0.00 )
					txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				
				
			} else if (txtTipoMov.getVlrString().trim().equals( "DV" ) || txtTipoMov.getVlrString().trim().equals( "PE" )) {
			
				// Outside Simples, DV and PE get the same treatment 90, CSOSN 900 and zeroing as
				// under Simples.
				txtCodTratTrib.setVlrString( "90" );
				txtCSOSNIt.setVlrString( "900" );
				txtPercICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtPercICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtBaseICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtBaseIPIIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrIPIIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrOutrasIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				
			} else {
				
				if ( ( txtPessoaCli.getVlrString().equals( "F" ) ) || 
					 (  ( txtPessoaCli.getVlrString().equals( "J" ) )  && ( txtInscCli.getVlrString().equals( "ISENTO" ) ) )) { 
					txtSiglaUF.getVlrString().equals( "BA" );
				}
				
				// Any other movement outside Simples also ends with zero ICMS, ST, IPI and other
				// values. calcIPI afterwards refills the IPI base from txtVlrProdIt.
				txtPercICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtPercICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtBaseICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtBaseIPIIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrIPIIt.setVlrBigDecimal( new BigDecimal( "0" ) );
				txtVlrOutrasIt.setVlrBigDecimal( new BigDecimal( "0" ) );
			
			}
			
			// Final guard so that no path leaves a base next to a zero ICMS value.
			if ( txtVlrICMSIt.getVlrDouble().doubleValue() == 0.00 )
				txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
		} catch (Exception e) {
			// Errors are only printed, and fields already changed stay changed.
			e.printStackTrace();
		}
	}
	
	private void calcVlrICMS() {
		
		txtVlrICMSIt.setVlrBigDecimal( new BigDecimal( ( txtVlrBaseICMSIt.getVlrDouble().doubleValue() * txtPercICMSIt.getVlrDouble().doubleValue() ) / 100 ) );
		
	}
	
	/**
	 * IPI is computed only when both base and rate are above zero. A zero or empty base is
	 * replaced with the item value (already net of discount), and a zero rate is taken from the
	 * fiscal setup. The divide uses 5 decimal places with rounding mode 5, ROUND_HALF_DOWN.
	 */
	private void calcIPI() {
		float fRed = 0;
		float fVlrProd = 0;
		float fBaseIPI = 0;
		float fIPI = 0;
		try {
			
			// The null check comes first, so getVlrDouble is not reached on an empty field.
			if ( ( txtBaseIPIIt.getVlrString() == null ) || ( txtBaseIPIIt.getVlrDouble().doubleValue() == 0 ) ) 
				txtBaseIPIIt.setVlrBigDecimal( txtVlrProdIt.getVlrBigDecimal() );
			if ((txtAliqIPIIt.getVlrString() == null) || (txtAliqIPIIt.getVlrDouble().doubleValue() == 0)) 
				txtAliqIPIIt.setVlrBigDecimal( txtAliqIPIFisc.getVlrBigDecimal() );
			// Example: base 180.00 at 5% gives 900.00 / 100 = 9.00000. When either value is zero,
			// txtVlrIPIIt keeps its previous content.
			if ( ( txtBaseIPIIt.getVlrDouble() > 0 ) && ( txtAliqIPIIt.getVlrDouble() > 0 ) ) 
				txtVlrIPIIt.setVlrBigDecimal( txtAliqIPIIt.getVlrBigDecimal().multiply( txtBaseIPIIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) );
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fills PIS and COFINS bases and values from the first-pass net value, minus ICMS when there
	 * is ICMS, then applies the CST overrides.
	 */
	private void calcPISCOFINS() {
		
		try {
			
			// Movement code 613 (compared as the string "613") and movement kind RE force CST 08
			// with zero bases, rates and values for both taxes.
			if ( txtCodTipoMov.getVlrString().trim().equals( "613" ) || txtTipoMov.getVlrString().equals( "RE" )) {
				
				txtCSTPIS.setVlrString( "08" );
				txtCSTCOFINS.setVlrString( "08" );
				txtVlrBasePISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtAliqPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrBaseCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtAliqCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				
			} else {
				
				// The base starts as the net value and loses the ICMS value only when that value
				// is above zero.
				txtVlrBasePISIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal() );
				
				if ( txtVlrICMSIt.getVlrDouble() > 0 )
					txtVlrBasePISIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal().subtract( txtVlrICMSIt.getVlrBigDecimal() ) );
				
				// Example: base 190.00 − 27.36 = 162.64 at 1.65% gives 2.68356, kept at 5 places
				// with rounding mode 5, ROUND_HALF_DOWN.
				if ( txtAliqPISIt.getVlrDouble().doubleValue() != 0 ) 
					txtVlrPISIt.setVlrBigDecimal( txtAliqPISIt.getVlrBigDecimal().multiply( txtVlrBasePISIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) );
				else {
					// A zero rate also zeroes the base, so no base is reported without a tax.
					txtVlrBasePISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}
				
				txtVlrBaseCOFINSIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal() );
				
				if ( txtVlrICMSIt.getVlrDouble() > 0 )
					txtVlrBaseCOFINSIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal().subtract( txtVlrICMSIt.getVlrBigDecimal() ) );
				
				// Same rule as PIS, e.g. 162.64 at 7.6% gives 12.36064.
				if ( txtAliqCOFINSIt.getVlrDouble().doubleValue() != 0 ) 
					txtVlrCOFINSIt.setVlrBigDecimal( txtAliqCOFINSIt.getVlrBigDecimal().multiply( txtVlrBaseCOFINSIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) );
				else {
					txtVlrBaseCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}
				
				// CST 07 or 71 is applied after the rate calculation and wins over it, clearing
				// the rate as well.
				if ( txtCSTPIS.getVlrString().equals( "07" ) || txtCSTPIS.getVlrString().equals( "71" ) ) {
					
					txtVlrBasePISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtAliqPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					
				}
				
				// Same override for COFINS, checked separately from the PIS CST.
				if ( txtCSTCOFINS.getVlrString().equals( "07" )  || txtCSTCOFINS.getVlrString().equals( "71" ) ) {
					txtVlrBaseCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtAliqCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * IBS is zero for CST 40, 41, 50 or 51. Otherwise it is the rate times the first-pass net
	 * value, computed only when the rate is above zero.
	 */
	private void calcIBS() {
		
		try {
			
			// Exact string comparison, so the CST must be stored exactly as "40", "41", "50" or
			// "51" to match.
			if ( txtCstIbsIt.getVlrString().equals( "40" ) || 
				 txtCstIbsIt.getVlrString().equals( "41" ) ||
				 txtCstIbsIt.getVlrString().equals( "50" ) ||
				 txtCstIbsIt.getVlrString().equals( "51" ) ) {
				
				txtVlrBaseIbsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrIbsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				
			}
			else {
				
				if ( txtAliqIbsIt.getVlrDouble() > 0 ) {
				
					txtVlrBaseIbsIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal() );
					
					// Rounded half-up to casasDecFin, e.g. 0.10000% of 180.00 gives 0.18.
					txtVlrIbsIt.setVlrBigDecimal( txtAliqIbsIt.getVlrBigDecimal().multiply( 
								txtVlrBaseIbsIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), casasDecFin, BigDecimal.ROUND_HALF_UP ) );
					
				}
				else {
					
					txtVlrBaseIbsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrIbsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					
				}
				
			}
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			// Unlike the ICMS and IPI steps, errors here are shown to the user as well as printed.
			Funcoes.mensagemErro( null, "Erro ao calcular IBS!\n" + e.getMessage(), true, con, e );
			
		}		
		
	}
	
	/**
	 * Same rules as calcIBS, applied to the CBS CST and rate. The CST list is kept separately, so
	 * changing one list does not change the others.
	 */
	private void calcCBS() {
		
		try {
			
			if ( txtCstCbsIt.getVlrString().equals( "40" ) || 
				 txtCstCbsIt.getVlrString().equals( "41" ) ||
				 txtCstCbsIt.getVlrString().equals( "50" ) ||
				 txtCstCbsIt.getVlrString().equals( "51" ) ) {
				
				txtVlrBaseCbsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrCbsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				
			}
			else {
				
				if ( txtAliqCbsIt.getVlrDouble() > 0 ) {
				
					txtVlrBaseCbsIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal() );
					
					// Rounded half-up to casasDecFin, e.g. 0.90000% of 180.00 gives 1.62.
					txtVlrCbsIt.setVlrBigDecimal( txtAliqCbsIt.getVlrBigDecimal().multiply( 
								txtVlrBaseCbsIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), casasDecFin, BigDecimal.ROUND_HALF_UP ) );
					
				}
				else {
					
					txtVlrBaseCbsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrCbsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					
				}
				
			}
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao calcular CBS!\n" + e.getMessage(), true, con, e );
			
		}		
		
	}
	
	/**
	 * Same rules as calcIBS, applied to the IS CST and rate.
	 */
	private void calcIS() {
		
		try {
			
			if ( txtCstIsIt.getVlrString().equals( "40" ) || 
				 txtCstIsIt.getVlrString().equals( "41" ) ||
				 txtCstIsIt.getVlrString().equals( "50" ) ||
				 txtCstIsIt.getVlrString().equals( "51" ) ) {
				
				txtVlrBaseIsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrIsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				
			}
			else {
				
				if ( txtAliqIsIt.getVlrDouble() > 0 ) {
				
					txtVlrBaseIsIt.setVlrBigDecimal( txtVlrLiqIt.getVlrBigDecimal() );
					
					// Rounded half-up to casasDecFin, e.g. 1.00000% of 180.00 gives 1.80.
					txtVlrIsIt.setVlrBigDecimal( txtAliqIsIt.getVlrBigDecimal().multiply( 
								txtVlrBaseIsIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), casasDecFin, BigDecimal.ROUND_HALF_UP ) );
					
				}
				else {
					
					txtVlrBaseIsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrIsIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					
				}
				
			}
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao calcular IS!\n" + e.getMessage(), true, con, e );
			
		}		
		
	}

	/**
	 * Fills the approximate tax value: under Simples from an IBPT rate, otherwise as the sum of
	 * the computed taxes. SU movements skip both cases.
	 */
	private void calcVlrAproxImp() {

		try {
			
			// For SU the field keeps its previous content, and only the negative check below
			// applies.
			if ( !txtTipoMov.getVlrString().trim().equals( "SU" ) ) {
				
				if ( Aplicativo.simples ) {
				
					// Origin "0" uses the national IBPT rate, e.g. 13.45% of 190.00 gives
					// 25.55500. Any other origin uses the import rate.
					if ( txtOrigFisc.getVlrString().equals( "0" ) )
						txtVlrAproxImpIt.setVlrBigDecimal( txtAliqIBPTNac.getVlrBigDecimal().multiply( txtVlrLiqIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) );
					else
						txtVlrAproxImpIt.setVlrBigDecimal( txtAliqIBPTImp.getVlrBigDecimal().multiply( txtVlrLiqIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, 5 ) );
					
				} else {
				
					// With FF and TIPOST SI, the ST ICMS replaces own ICMS in the sum. The other
					// terms are the same in both sums, added as doubles.
					if ( txtTipoFisc.getText().trim().equals( "FF" ) && txtTipoST.getText().trim().equals( "SI" ) )
						txtVlrAproxImpIt.setVlrDouble( txtVlrICMSSTIt.getVlrDouble() + txtVlrIPIIt.getVlrDouble() + txtVlrPISIt.getVlrDouble() + txtVlrCOFINSIt.getVlrDouble() + 
								txtVlrIbsIt.getVlrDouble() + txtVlrCbsIt.getVlrDouble() + txtVlrIsIt.getVlrDouble() );
					else
						txtVlrAproxImpIt.setVlrDouble( txtVlrICMSIt.getVlrDouble() + txtVlrIPIIt.getVlrDouble() + txtVlrPISIt.getVlrDouble() + txtVlrCOFINSIt.getVlrDouble() + 
								txtVlrIbsIt.getVlrDouble() + txtVlrCbsIt.getVlrDouble() + txtVlrIsIt.getVlrDouble() );
				
				}				
				
			}
			
			// A negative total, e.g. from a negative tax field, is reported as zero.
			if ( txtVlrAproxImpIt.getVlrDouble() < 0 )
				txtVlrAproxImpIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Net value is gross minus discount plus other values, IPI, IBS, CBS and IS. Under Simples
	 * with FF/SU, ST ICMS is added too. Example: 180.00 + 10.00 IPI = 190.00. The discount is
	 * not subtracted again, since txtVlrProdIt is already net of it.
	 */
	private void calcVlrLiquido() {
		
		try {
			
			// Only Simples movements other than SU can add the ST ICMS to the net value.
			if ( Aplicativo.simples && !txtTipoMov.getVlrString().trim().equals( "SU" ) ) {
				
				if ( txtTipoFisc.getText().trim().equals( "FF" ) && txtTipoST.getText().trim().equals( "SU" ) ) {
					
					// FF with TIPOST SU adds the ST ICMS, e.g. 180.00 + 12.00 ST + 9.00 IPI =
					// 201.00.
					txtVlrLiqIt.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal().add( txtVlrICMSSTIt.getVlrBigDecimal() )
							.add( txtVlrOutrasIt.getVlrBigDecimal()  )
							.add( txtVlrIPIIt.getVlrBigDecimal() )
							.add( txtVlrIbsIt.getVlrBigDecimal() )
							.add( txtVlrCbsIt.getVlrBigDecimal() )
							.add( txtVlrIsIt.getVlrBigDecimal() ),
							BigDecimal.ZERO ) );					
					
				}
				else {
					
					// The other Simples cases add the same terms as the non-Simples branch below,
					// without ST.
					txtVlrLiqIt.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal()
							.add( txtVlrOutrasIt.getVlrBigDecimal()  )
							.add( txtVlrIPIIt.getVlrBigDecimal() )
							.add( txtVlrIbsIt.getVlrBigDecimal() )
							.add( txtVlrCbsIt.getVlrBigDecimal() )
							.add( txtVlrIsIt.getVlrBigDecimal() ),
							BigDecimal.ZERO ) );	
					
				}
				
				
				
			}
			else {
				
				// The sum is passed with a zero subtrahend only to get half-up rounding to
				// casasDecFin.
				txtVlrLiqIt.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal()
						.add( txtVlrOutrasIt.getVlrBigDecimal()  )
						.add( txtVlrIPIIt.getVlrBigDecimal() )
						.add( txtVlrIbsIt.getVlrBigDecimal() )
						.add( txtVlrCbsIt.getVlrBigDecimal() )
						.add( txtVlrIsIt.getVlrBigDecimal() ),
						BigDecimal.ZERO ) );	
				
			}

		} catch (Exception e) {
			// A failed sum is only printed, and txtVlrLiqIt keeps the value from the previous
			// pass.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * CFOP from getCFOP, or the unset field when the procedure found no row.
	 */
	public String getCodNat() {
		return txtCodNat.getVlrString();
	}
	
	/**
	 * Value after the discount, not price times quantity.
	 */
	public BigDecimal getVlrProdIt() {
		return txtVlrProdIt.getVlrBigDecimal();
	}
	
	/**
	 * Either the caller's discount or the one computed from the percent.
	 */
	public BigDecimal getVlrDescIt() {
		return txtVlrDescIt.getVlrBigDecimal();
	}
	
	/**
	 * Reflects calcICMS, so it is zero outside Simples and in the zeroing cases.
	 */
	public BigDecimal getPercICMSIt() {
		return txtPercICMSIt.getVlrBigDecimal();
	}
	
	/**
	 * Holds the fiscal aliquota only in the FF with SI case under Simples, and is zeroed in the
	 * other cases that touch it.
	 */
	public BigDecimal getPercICMSSTIt() {
		return txtPercICMSSTIt.getVlrBigDecimal();
	}
	
	public BigDecimal getPercRedICMSIt() {
		return txtPercRedICMSIt.getVlrBigDecimal();
	}
	
	public BigDecimal getVlrBaseICMSIt() {
		return txtVlrBaseICMSIt.getVlrBigDecimal();
	}
	
	public BigDecimal getVlrICMSIt() {
		return txtVlrICMSIt.getVlrBigDecimal();
	}
	
	/**
	 * Result of the second net pass, including IPI, IBS, CBS, IS and, in the FF/SU Simples case,
	 * the ST ICMS.
	 */
	public BigDecimal getVlrLiqIt() {
		return txtVlrLiqIt.getVlrBigDecimal();
	}
	
	/**
	 * Computed from the first-pass net value and never negative.
	 */
	public BigDecimal getVlrAproxImpIt() {
		return txtVlrAproxImpIt.getVlrBigDecimal();
	}
	
	public String getOrigFisc() {
		return txtOrigFisc.getVlrString();
	}

	/**
	 * Can differ from the fiscal setup, since calcICMS sets 90 for DV and PE movements.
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

	/**
	 * Can differ from the fiscal setup, since calcICMS sets 900 for DV and PE movements.
	 */
	public String getCSOSNIt() {
		return txtCSOSNIt.getVlrString();
	}

	/**
	 * Set to 08 for movement code 613 or kind RE, otherwise taken from CSTPISSAI.
	 */
	public String getCSTPIS() {
		return txtCSTPIS.getVlrString();
	}

	/**
	 * Zero when the movement or a CST of 07 or 71 cleared it.
	 */
	public BigDecimal getAliqPISIt() {
		return txtAliqPISIt.getVlrBigDecimal();
	}
	
	/**
	 * Net value minus ICMS, or zero when the rate or the CST rules the tax out.
	 */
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
	 * CODMENS was stored as a string and is read back as an integer.
	 */
	public int getCodMens() {
		return txtCodMens.getVlrInteger();
	}
	
	/**
	 * "00" when the fiscal setup returned null for the column.
	 */
	public String getCstIbsIt() {
		return txtCstIbsIt.getVlrString();
	}
	
	public BigDecimal getAliqIbsIt() {
		return txtAliqIbsIt.getVlrBigDecimal();
	}
	
	public BigDecimal getVlrBaseIbsIt() {
		return txtVlrBaseIbsIt.getVlrBigDecimal();
	}
	
	/**
	 * Zero for the listed CSTs or for a zero rate.
	 */
	public BigDecimal getVlrIbsIt() {
		return txtVlrIbsIt.getVlrBigDecimal();
	}
	
	public String getCstCbsIt() {
		return txtCstCbsIt.getVlrString();
	}
	
	public BigDecimal getAliqCbsIt() {
		return txtAliqCbsIt.getVlrBigDecimal();
	}
	
	public BigDecimal getVlrBaseCbsIt() {
		return txtVlrBaseCbsIt.getVlrBigDecimal();
	}
	
	/**
	 * Zero for the listed CSTs or for a zero rate.
	 */
	public BigDecimal getVlrCbsIt() {
		return txtVlrCbsIt.getVlrBigDecimal();
	}
	
	public String getCstIsIt() {
		return txtCstIsIt.getVlrString();
	}
	
	public BigDecimal getAliqIsIt() {
		return txtAliqIsIt.getVlrBigDecimal();
	}
	
	public BigDecimal getVlrBaseIsIt() {
		return txtVlrBaseIsIt.getVlrBigDecimal();
	}
	
	/**
	 * Zero for the listed CSTs or for a zero rate.
	 */
	public BigDecimal getVlrIsIt() {
		return txtVlrIsIt.getVlrBigDecimal();
	}
	
}
