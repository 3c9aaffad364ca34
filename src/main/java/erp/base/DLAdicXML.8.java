package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Dialog whose table holds one row per item read from the XML. The columns read below are 0
 * supplier product code, 1 barcode, 2 unit, 5 price, 6 description, 7 fiscal code, 8 CFOP, 18 tax
 * treatment code and 19 CSOSN.
 */
public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener, FocusListener, CheckBoxListener {

	private Tabela tab = new Tabela();  
	
	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldFK txtCodProdFor = new JTextFieldFK( 0, 30, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 30, 0 );

	/**
	 * A value above zero here takes precedence over the percentage and over the XML price when the
	 * base price is set.
	 */
	private JTextFieldPad txtPrecoUnico = new JTextFieldPad( 7, 15, casasDecFin );

	/**
	 * Used only when the single price is zero. The XML price is multiplied by (1 + value/100).
	 */
	private JTextFieldPad txtPercCalcPreco = new JTextFieldPad( 7, 9, 5 );

	/**
	 * When true, products are inserted with fiscal code "00000000" and USATELAADICPDV "N".
	 */
	private boolean bPedidoCompra = false;

	File file = fc.getSelectedFile();
	
	// Registers every product of the imported XML table, with its fiscal and pricing data
	private void cadastraProdutos() {

		PreparedStatement ps = null;

		StringBuffer sSQLProd = new StringBuffer();
		
		// ..... EQPRODUTO ..... \\

		sSQLProd.append( "INSERT INTO EQPRODUTO (" );
		// The column list has 7+9+9+8+6+6+10 = 55 names and the VALUES list has 55 placeholders.
		// The binds below must follow this exact order, so any column added here needs a
		// placeholder and a bind in the same position.
		sSQLProd.append( "CODEMP, CODFILIAL, CODPROD, DESCPROD, REFPROD, CODEMPAX, CODFILIALAX, " ); // 7
		sSQLProd.append( "CODALMOX, CODEMPMA, CODFILIALMA, CODMOEDA, CODEMPUD, CODFILIALUD, CODUNID, CODEMPFC, CODFILIALFC, " ); // 9
		sSQLProd.append( "CODFISC, CODEMPMC, CODFILIALMC, CODMARCA, DESCAUXPROD, TIPOPROD, CVPROD, CODEMPGP, CODFILIALGP, " ); // 9
		sSQLProd.append( "CODGRUP, CODBARPROD, CLOTEPROD, CODFABPROD, COMISPROD, PESOLIQPROD, PESOBRUTPROD, QTDMINPROD, " ); // 8
		sSQLProd.append( "QTDMAXPROD, PRECOBASEPROD, ATIVOPROD, DESCCOMPPROD, VERIFPROD, RMAPROD, " ); // 6
		sSQLProd.append( "CODEMPPE, CODFILIALPE, CODPE, USARECEITAPROD, USATELAADICPDV, VLRDENSIDADE, " ); // 6
		sSQLProd.append( "VLRCONCENT, COMPRIMENTO, LARGURA, ESPESSURA, GUIATRAFPROD, QTDEMBALAGEM, PERCLUCROVARE, PERCLUCROATAC, PRECOATACADO, CODGENPROD ) " ); // 10

		sSQLProd.append( "VALUES ( ?, ?, ?, ?, ?, ?, ?, " ); // 7
		sSQLProd.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " ); // 9
		sSQLProd.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " ); // 9
		sSQLProd.append( "?, ?, ?, ?, ?, ?, ?, ?, " ); // 8
		sSQLProd.append( "?, ?, ?, ?, ?, ?, " ); // 6
		sSQLProd.append( "?, ?, ?, ?, ?, ?, " ); // 6
		sSQLProd.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) " ); // 10

		Integer icodprod;
		String sdescprod;
		String srefprod;
		Integer icodempax;
		Integer icodfilialax;
		Integer icodalmox;
		Integer icodempma;
		Integer icodfilialma;
		String scodmoeda;
		Integer icodempud;
		Integer icodfilialud;
		String scodunid;
		Integer icodempfc;
		Integer icodfilialfc;
		String scodfisc;
		Integer icodempmc;
		Integer icodfilialmc;
		String sdescauxprod;
		String stipoprod;
		String scvprod;
		Integer icodempgp;
		Integer icodfilialgp;
		String scodbarprod;
		String scloteprod;
		String scodfabprod;
		BigDecimal fcomisprod;
		BigDecimal fpesoliqprod;
		BigDecimal fpesobrutprod;
		BigDecimal fqtdminprod;
		BigDecimal fqtdmaxprod;
		BigDecimal fprecobaseprod;
		String sativoprod;
		String sdesccompprod;
		String sverifprod;
		String srmaprod;
		Integer icodemppe;
		Integer icodfilialpe;
		Integer icodpe;
		String susareceitaprod;
		String susatelaadicpdv;
		BigDecimal fvlrdensidade;
		BigDecimal fvlrconcent;
		BigDecimal fcomprimento;
		BigDecimal flargura;
		BigDecimal fespessura;
		String sguiatrafprod;
		BigDecimal fqtdembalagem;
		BigDecimal fperclucrovare;
		BigDecimal fperclucroatac;
		BigDecimal fprecoatacado;
		Integer icodgenprod = null;
		int ultProd = 0;
		boolean bRetorno = false;

		int ind = 1;

		String scodgrup = "0010";
		String scodmarca = "G";
		String sCFOP = "";
		String sTipoFisc = "";
		
		String sCodTratTrib = "";
		String sCSOSN = "";
		
		// Group "0010" and brand "G" are registered before the loop, because every product
		// inserted below points to them.
		FuncoesProdutos.cadastroGrupo( con, scodgrup, "DIVERSOS", 1, null, "DIV"  );
		FuncoesProdutos.cadastroMarca( con, scodmarca, "Genérica", "GEN"  );
		
		if ( tab.getNumLinhas() > 0 ) {
			
			for (int j = 0; j < tab.getNumLinhas(); j++) {
			
				try {
		
					ultProd++;
		
					// The lowest free code is fetched again for each row. Each insert is committed
					// before the next row, so the following row gets a different code.
					icodprod = FuncoesProdutos.getMenorCodProdDisp( con );
		
					sdescprod = tab.getValor( j, 6 ).toString().trim().toUpperCase();
					
					// The description is capped at 100 characters and kept in upper case.
					if ( sdescprod.length() > 100 ) {
					
						sdescprod = sdescprod.substring( 0, 100 );
						
					}
					
					// The reference is always "CP" followed by the product code, cut to 16
					// characters.
					srefprod = "CP"+icodprod;
		
					if ( srefprod == null || srefprod.equals( "" ) ) {
		
						srefprod = "CP"+icodprod;
		
					}
		
					if ( srefprod.length() > 16 ) {
					
						srefprod = srefprod.substring( 0, 16 );
						
					}
		
					icodempax = Aplicativo.iCodEmp;
					icodfilialax = ListaCampos.getMasterFilial( "EQALMOX" );
					icodalmox = 1;
		
					icodempma = Aplicativo.iCodEmp;
					icodfilialma = ListaCampos.getMasterFilial( "EQMARCA" );
		
					scodmoeda = "9";
		
					icodempud = Aplicativo.iCodEmp;
					icodfilialud = ListaCampos.getMasterFilial( "EQUNIDADE" );
					scodunid = tab.getValor( j, 2 ).toString();
		
					// An empty unit falls back to "UN".
					if ( scodunid == null || scodunid.equals("") ) {
		
						scodunid = "UN";
		
					}
		
					// The unit is registered before the product insert so that CODUNID has a row
					// to reference.
					FuncoesProdutos.cadastroUnid( con, scodunid, scodunid+" (CAD.ALT.)", 0 );
		
					icodempfc = Aplicativo.iCodEmp;
					icodfilialfc = ListaCampos.getMasterFilial( "LFCLFISCAL" );
					
					// Dots are removed from the fiscal code, e.g. "8471.30.12" becomes "84713012".
					// The column must hold at least two leading digits, because the first two give
					// CODGENPROD (84 in this example).
					scodfisc = tab.getValor( j, 7 ).toString().replace( ".", "" );
					
					icodgenprod = Integer.parseInt( scodfisc.substring( 0, 2 ) );
					
					sCFOP = tab.getValor( j, 8 ).toString().trim();
					sCodTratTrib = tab.getValor( j, 18 ).toString().trim();
					sCSOSN = tab.getValor( j, 19 ).toString().trim();
					sTipoFisc = "";
					
					// The second character of the CFOP sets a first guess: "5405" gives FF and
					// "5102" gives TT. Any other value leaves the type empty.
					if ( ! sCFOP.equals( "" ) ) {
		
						if ( sCFOP.substring( 1, 2 ).equals( "4" )  ) {
		
							sTipoFisc = "FF";
		
						}
						else if ( sCFOP.substring( 1, 2 ).equals( "1" )  ) { 
						
							sTipoFisc = "TT";
							
						}
					
					}			
					
					// The tax treatment code is checked after the CFOP, so "00", "60", "40" or
					// "41" overrides the CFOP guess. Other codes keep the CFOP result.
					if ( ! sCodTratTrib.equals( "" ) ) {
						
						if ( sCodTratTrib.equals( "00" ) ) {
							
							sTipoFisc = "TT";
							
						}
						else if ( sCodTratTrib.equals( "60" ) ) {
							
							sTipoFisc = "FF";
							
						}
						else if ( sCodTratTrib.equals( "40" ) ) {
							
							sTipoFisc = "II";
							
						}
						else if ( sCodTratTrib.equals( "41" ) ) {
							
							sTipoFisc = "NN";
							
						}
						
					}			
					 		
					// The fiscal class is registered with the fiscal code from the XML. This runs
					// before the purchase-order override below, so the class exists even when the
					// product itself gets "00000000".
					FuncoesProdutos.cadastroClFiscal( con, scodfisc, FuncoesProdutos.getDescNCM( scodfisc ), sTipoFisc, sCodTratTrib, sCSOSN );
					
					susatelaadicpdv = "S";
					
					if ( bPedidoCompra ) {
						
						scodfisc = "00000000";
						susatelaadicpdv = "N";
						
					}		
		
					icodempmc = Aplicativo.iCodEmp;
					icodfilialmc = ListaCampos.getMasterFilial( "EQMARCA" );
					sdescauxprod = tab.getValor( j, 6 ).toString().trim().toUpperCase();
					
					if ( sdescauxprod.length() > 40 ) {
					
						sdescauxprod = sdescauxprod.substring( 0, 39 );
						
					}
		
					stipoprod = "";
		
					if (stipoprod == null || stipoprod.equals( "" )) {
		
						stipoprod = "P";
		
					}
		
					scvprod = "A";
		
					icodempgp = Aplicativo.iCodEmp;
					icodfilialgp = ListaCampos.getMasterFilial( "EQGRUPO" );
					
					// An empty barcode or "SEM GTIN" is replaced by the product code.
					scodbarprod = tab.getValor( j, 1 ).toString().trim();
		
					if ( scodbarprod == null || scodbarprod.equals( "" ) || scodbarprod.equals( "SEM GTIN" ) ) { // Sem codigo de barras do XML, gera o codigo de barras igual ao codigo do item

						scodbarprod = "" + icodprod;
		
					}
					
					// Verificar caso o codigo seja um gtin-14
					
					if ( scodbarprod.length() == 14 ) {
						
						// A 14-digit GTIN loses its first digit, leaving 13 digits.
						scodbarprod = scodbarprod.substring( 1 );
						
					}
					
					int iCodProdTest = FuncoesProdutos.getCodProdCodBarras( con, scodbarprod );
		
					// A barcode that already belongs to a product skips this row with a message
					// and inserts nothing. The continue also skips AbrirXML and the clearing of
					// the fields at the end of the loop.
					if ( iCodProdTest > 0 ) {
					
						Funcoes.mensagemErro( null, "Produto " + sdescprod.trim()  + " já existe com o Código de barras: " + scodbarprod + " no Código: " + iCodProdTest );
						continue;
					
					}
					
					scloteprod = "N";
		
					// An empty supplier code falls back to the product code. The result is cut to
					// 19 characters.
					scodfabprod = tab.getValor( j, 0 ).toString().trim();
		
					if (scodfabprod == null || scodfabprod.equals( "" )) {
		
						scodfabprod = "" + icodprod;
		
					}
		
					if ( scodfabprod.length() > 19 ) {
					
						scodfabprod = scodfabprod.substring( 0, 19 );
						
					}
		
					fcomisprod = null;
					fpesoliqprod = null;
					fpesobrutprod = null;
					fqtdminprod = null;
					fqtdmaxprod = null;
					fprecobaseprod = new BigDecimal( 0 );
		
					// Precedence is single price, then percentage markup, then the raw XML price.
					// For example, price "10,00" with 25 gives 10.00 × 1.25 = 12.50. The comma is
					// replaced so BigDecimal can parse it. A value that cannot be parsed leaves
					// the price at 0.
					try {
						
						if ( txtPrecoUnico.getVlrDouble() > 0d ) {
							
							fprecobaseprod = txtPrecoUnico.getVlrBigDecimal(); // Valor único para custo e venda
						
						}
						else if ( txtPercCalcPreco.getVlrDouble() > 0d ) {
											
							BigDecimal bdPreco = new BigDecimal( tab.getValor( j, 5 ).toString().replace( ",", "." ) );
					
							BigDecimal bdPercAcres = txtPercCalcPreco.getVlrBigDecimal().divide(new BigDecimal( 100 ) );
							BigDecimal bdFatorMult = BigDecimal.ONE.add( bdPercAcres );
					
							fprecobaseprod = bdPreco.multiply( bdFatorMult );
						
						}
						else {
							
							fprecobaseprod = new BigDecimal( tab.getValor( j, 5 ).toString().replace( ",", "." ) );
							
						}
						
					} 
					catch ( Exception e ) { }
		
					// The wholesale price is always the raw XML price, whatever the single price
					// or percentage says. It stays 0 if parsing fails.
					fprecoatacado = new BigDecimal( 0 );
					
					try {
						fprecoatacado = new BigDecimal( tab.getValor( j, 5 ).toString().replace( ",", "." ) );
					} 
					catch ( Exception e ) {
						
					}
		
					sativoprod = "S";
				
					sdesccompprod = null;
					sverifprod = "N";
					srmaprod = "S";
					icodemppe = null;
					icodfilialpe = null;
					icodpe = null;
					 
					susareceitaprod = "N";
					
					fvlrdensidade = null;
					
					fvlrconcent = null;
					
					fcomprimento = null;
					
					flargura = null;
					
					fespessura = null;
					
					sguiatrafprod = "N";
		
					fqtdembalagem = new BigDecimal( 0 );
		
					fperclucrovare = null;
					
					fperclucroatac = null;
				
					// The statement is prepared again for each row, and ind is reset to 1 so the
					// binds start at the first placeholder.
					ps = con.prepareStatement( sSQLProd.toString() );
		
					ind = 1;
		
					ps.setInt( ind++, Aplicativo.iCodEmp );
					ps.setInt( ind++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
					
					if ( icodprod != null ) {
						
						ps.setInt( ind++, icodprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( sdescprod != null ) {
						
						ps.setString( ind++, sdescprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( srefprod != null ) {
						
						ps.setString( ind++, srefprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( icodempax != null ) {
						
						ps.setInt( ind++, icodempax );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialax != null ) {
						
						ps.setInt( ind++, icodfilialax );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodalmox != null ) {
						
						ps.setInt( ind++, icodalmox );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}

					if ( icodempma != null ) {
						
						ps.setInt( ind++, icodempma );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialma != null ) {
						
						ps.setInt( ind++, icodfilialma );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodmoeda != null ) {
						
						ps.setString( ind++, scodmoeda );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( icodempud != null ) {
						
						ps.setInt( ind++, icodempud );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialud != null ) {
						
						ps.setInt( ind++, icodfilialud );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodunid != null ) {
						
						ps.setString( ind++, scodunid );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
		
					if ( icodempfc != null ) {
						
						ps.setInt( ind++, icodempfc );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialfc != null ) {
						
						ps.setInt( ind++, icodfilialfc );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodfisc != null ) {
						
						ps.setString( ind++, scodfisc );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
		
					if ( icodempmc != null ) {
						
						ps.setInt( ind++, icodempmc );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialmc != null ) {
						
						ps.setInt( ind++, icodfilialmc );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodmarca != null ) {
						
						ps.setString( ind++, scodmarca );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( sdescauxprod != null ) {
						
						ps.setString( ind++, sdescauxprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( stipoprod != null ) {
						
						ps.setString( ind++, stipoprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( scvprod != null ) {
						
						ps.setString( ind++, scvprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( icodempgp != null ) {
						
						ps.setInt( ind++, icodempgp );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialgp != null ) {
						
						ps.setInt( ind++, icodfilialgp );
						
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodgrup != null ) {
						
						ps.setString( ind++, scodgrup );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( scodbarprod != null ) {
						
						ps.setString( ind++, scodbarprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( scloteprod != null ) {
						
						ps.setString( ind++, scloteprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( scodfabprod != null ) {
						
						ps.setString( ind++, scodfabprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
							
					}
					
					if ( fcomisprod != null ) {
			
						ps.setBigDecimal( ind++, fcomisprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fpesoliqprod != null ) {
						
						ps.setBigDecimal( ind++, fpesoliqprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fpesobrutprod != null ) {
						
						ps.setBigDecimal( ind++, fpesobrutprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fqtdminprod != null ) {
						
						ps.setBigDecimal( ind++, fqtdminprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}
					
					if ( fqtdmaxprod != null ) {
						
						ps.setBigDecimal( ind++, fqtdmaxprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fprecobaseprod != null ) {
						
						ps.setBigDecimal( ind++, fprecobaseprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					
					}
					
					if( sativoprod != null ) {
						
						ps.setString( ind++, sativoprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( sdesccompprod != null ) {
						
						ps.setString( ind++, sdesccompprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( sverifprod != null ) {
						
						ps.setString( ind++, sverifprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( srmaprod != null ) {
						
						ps.setString( ind++, srmaprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( icodemppe != null ) {
						
						ps.setInt( ind++, icodemppe );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
					}
					
					if ( icodfilialpe != null ) {
						
						ps.setInt( ind++, icodfilialpe );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
					}
					
					if ( icodpe != null ) {
						
						ps.setInt( ind++, icodpe );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}

					if ( susareceitaprod != null ) {
						
						ps.setString( ind++, susareceitaprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
					}

					if ( susatelaadicpdv != null ) {
						
						ps.setString( ind++, susatelaadicpdv );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
					}
					
					if ( fvlrdensidade != null ) {
						
						ps.setBigDecimal( ind++, fvlrdensidade );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}

					if ( fvlrconcent != null ) {
						
						ps.setBigDecimal( ind++, fvlrconcent );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}

					if ( fcomprimento != null ) {
						
						ps.setBigDecimal( ind++, fcomprimento );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}

					if ( flargura != null ) {
						
						ps.setBigDecimal( ind++, flargura );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}
					
					if ( fespessura != null ) {
						
						ps.setBigDecimal( ind++, fespessura );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}

					if( sguiatrafprod != null ) {
						
						ps.setString( ind++, sguiatrafprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( fqtdembalagem != null ) {
						
						ps.setBigDecimal( ind++, fqtdembalagem );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fperclucrovare != null ) {
						
						ps.setBigDecimal( ind++, fperclucrovare );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fperclucroatac != null ) {
						
						ps.setBigDecimal( ind++, fperclucroatac );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
		
					if ( fprecoatacado != null ) {
						
						ps.setBigDecimal( ind++, fprecoatacado );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
		
					if ( icodgenprod != null ) {
						
						ps.setInt( ind++, icodgenprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
					}

					// Fim do insert no produto
		
					ps.executeUpdate();
		
					// The commit runs only when auto-commit is off. With auto-commit on,
					// executeUpdate has already made the row permanent.
					if( con.getAutoCommit() == false ) {
						
						con.commit();
					}
					
					// The new product code and the supplier code from column 0 fill the fields
					// that atualizacodprodfor reads. This happens only after a successful insert.
					txtCodProd.setVlrInteger( icodprod );
					txtCodProdFor.setVlrString( tab.getValor( j, 0 ).toString().trim() );
					atualizacodprodfor( "N" );
					
				} 
				catch ( SQLException ex ) {
					
					ex.printStackTrace();
					Funcoes.mensagemErro( this, "Erro ao inserir o Produto!\n" + ex.getMessage(), true, con, ex );
					
				}
		
				// This runs after every row that reaches this point, including rows whose insert
				// failed. The loop bound and row j+1 are then read from the table as it stands
				// after the reopen.
				AbrirXML( file );
				
				txtCodProd.setText( "" );
				txtCodProdFor.setText( "" );
				txtDescProd.setText( "" );
				
			} // Fim laço
	
			// This notice is shown once, after all rows, even when some rows were skipped or
			// failed.
			StringBuffer sTexto = new StringBuffer();
			
			sTexto.append( "ATENÇÃO!!" );
			sTexto.append( "\nO Cadastro dos Produtos foram efetuados com base nos dados captados no xml." );
			sTexto.append( "\nE importante que seja revisado os mesmos antes de efetuar a geração da NF." );
			sTexto.append( "\nRevisando principalmente Descrição, Almoxarifado, Unidade e Fatores de conversão." );
			sTexto.append( "\nEstes cuidados evitarão retrabalho posterior a geração da NF." );
			
			Funcoes.mensagemInforma( null, sTexto.toString() );		
			
		} // Fim if Qtd Linhas
	}
}
