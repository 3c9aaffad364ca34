/*
 * Computes the taxes of one product line of a stock movement: ICMS, IPI, PIS, COFINS, an
 * approximate tax total, and the IBS, CBS and IS values. It reads the fiscal configuration from
 * the database through the connection it is given. The constructor runs the whole pipeline once.
 * It loads the movement type, the partner (customer on "S" movements, supplier otherwise), the
 * product's fiscal data and the partner's municipality, then chains calculations that each read
 * what earlier steps left in the shared value holders. Callers read results through the getters,
 * or push their own ICMS, PIS, COFINS, IPI and outras with setValoresLegadosManuais and then call
 * recalcularApenasReforma to redo only the IBS/CBS/IS part.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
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
 * Every intermediate and final value lives in a JTextFieldPad held by the instance rather than in
 * plain numbers, so the methods communicate only through these fields and the order in which they
 * run decides what each one sees.
 */
public class TributosProduto {
	
	/**
	 * Decimal places are copied from Aplicativo when the instance is built. They are declared
	 * before the fields whose initializers use them, because Java runs field initializers in
	 * textual order and a later declaration would leave them at 0 while those fields are
	 * constructed.
	 */
	protected int casasDec = Aplicativo.casasDec;
	protected int casasDecFin = Aplicativo.casasDecFin;
	/**
	 * The fields from here down to the connection are typed value holders: the constructor
	 * arguments give each one its type, length and decimal places, with money values using
	 * casasDecFin and IBS, CBS and IS rates using 4 places.
	 */
	private JTextFieldPad txtCstIbsCbs = new JTextFieldPad(JTextFieldPad.TP_STRING, 3, 0);
	private JTextFieldPad txtCodClassTrib = new JTextFieldPad(JTextFieldPad.TP_STRING, 6, 0);
	private JTextFieldPad txtVlrBaseIBS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrBaseCBS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtCstIS = new JTextFieldPad(JTextFieldPad.TP_STRING, 3, 0);
	private JTextFieldPad txtVlrBaseIS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtAliqIBS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, 4);
	private JTextFieldPad txtAliqCBS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, 4);
	private JTextFieldPad txtAliqIS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, 4);
	private JTextFieldPad txtVlrIBS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrCBS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrIS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtNCM = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);
	private JTextFieldPad txtCodMunIBGE = new JTextFieldPad(JTextFieldPad.TP_STRING, 7, 0);
	private JTextFieldPad txtCodFisc = new JTextFieldPad(JTextFieldPad.TP_STRING, 13, 0);
	private JTextFieldPad txtOrigFisc = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);
	private JTextFieldPad txtCESTFisc = new JTextFieldPad(JTextFieldPad.TP_STRING, 9, 0);
	private JTextFieldPad txtTipoFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldPad txtTipoST = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldPad txtTpRedIcmsFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldPad txtMargemVlAgr = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JTextFieldPad txtAliqFisc = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 9, casasDecFin);
	private JTextFieldPad txtAliqIPIFisc = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 6, casasDecFin);
	private JTextFieldPad txtPercDesc = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 11, 6);
	private JTextFieldPad txtCSTPIS = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);
	private JTextFieldPad txtCSTCOFINS = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);
	private JTextFieldPad txtAliqIBPTNac = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 5, 2);
	private JTextFieldPad txtAliqIBPTImp = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 5, 2);
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldFK txtCodDocFisc = new JTextFieldFK(JTextFieldPad.TP_STRING, 2, 0);
	private JTextFieldPad txtTipoMov = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0);
	private JTextFieldPad txtESTipoMov = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0);
	private JTextFieldPad txtPercComis = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, casasDecFin);
	private JTextFieldPad txtVlrComis = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtQtdIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDec);
	private JTextFieldPad txtPrecoIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 4);
	private JTextFieldPad txtPercDescIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 11, 6);
	private JTextFieldPad txtVlrDescIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrComisIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtPercComIt = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 6, casasDecFin);
	private JTextFieldPad txtCodNat = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);
	private JTextFieldPad txtPercICMSIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 5, 2);
	private JTextFieldPad txtPercRedICMSIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, 5);
	private JTextFieldPad txtVlrICMSIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrLiqIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrOutImp = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, 2);
	private JTextFieldPad txtVlrAproxImp = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDec);
	private JTextFieldPad txtVlrProdIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrAdicIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtBaseIPIIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDec);
	private JTextFieldPad txtVlrBasePISIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrBaseCOFINSIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtPercICMSSTIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 5, 2);
	private JTextFieldPad txtVlrBaseICMSIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrBaseICMSSTIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrICMSSTIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrOutrasIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtVlrOutImpIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, 2);
	private JTextFieldPad txtAliqIPIIt = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 6, casasDecFin);
	private JTextFieldPad txtVlrIPIIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtCSOSNIt = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0);
	private JTextFieldPad txtMotDesICMSIt = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );
	private JTextFieldPad txtCodAlmoxIt = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );
	private JTextFieldPad txtPercAcresIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, casasDecFin);
	private JTextFieldPad txtAliqPISIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2);
	private JTextFieldPad txtAliqCOFINSIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2);
	private JTextFieldPad txtVlrPISIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
	private JTextFieldPad txtVlrCOFINSIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
	private JTextFieldPad txtVlrAproxImpIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
	private JTextFieldPad txtCodMens = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);
	private JTextFieldPad txtCodProd = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 10, 0);
	private JTextFieldPad txtCodTratTrib = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0);
	private JTextFieldPad txtCSTICMS = new JTextFieldPad(JTextFieldPad.TP_STRING, 3, 0);
	private JTextFieldPad txtCodCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldPad txtTpInscCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0);
	private JTextFieldPad txtPessoaCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0);
	private JTextFieldPad txtInscCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 20, 0 );
	private JTextFieldPad txtSiglaUF = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldPad txtCodFor = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldPad txtPessoaFor = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0);
	private JTextFieldPad txtInscFor = new JTextFieldPad(JTextFieldPad.TP_STRING, 20, 0 );
	/**
	 * Connection supplied by the caller; every query in this class runs on it and nothing here
	 * closes it.
	 */
	private Connection con = null;

	/**
	 * Runs the full calculation for one item. getTipoMov must come first because ESTIPOMOV decides
	 * whether iCodPessoa is read as customer or supplier. The partner lookup fills the UF that the
	 * CFOP, ICMS, PIS/COFINS and reform steps compare with the branch UF. calcVlrProd precedes
	 * calcDescIt because a percentage discount applies to the product value, and getTratTrib
	 * precedes calcICMS because it supplies the rate and fiscal type. Any exception is reported
	 * through Funcoes.mensagemErro and leaves the later holders unfilled.
	 */
	public TributosProduto(Connection conexao, int iCodTipoMov, int iCodProd, int iCodPessoa, BigDecimal bdQtdIt, BigDecimal bdPrecoIt, BigDecimal bdPercDescIt, BigDecimal bdVlrDescIt) {
		
		try {
			con = conexao;			
			// The caller's values are stored before any lookup because every query below reads its
			// keys from these holders.
			txtCodTipoMov.setVlrInteger( iCodTipoMov );
			txtCodProd.setVlrInteger( iCodProd );
			txtQtdIt.setVlrBigDecimal( bdQtdIt );
			txtPrecoIt.setVlrBigDecimal( bdPrecoIt );			
			// Both the percentage and the absolute discount are kept; calcDescIt replaces the
			// absolute amount only when the percentage is non-zero, so a caller passing 0 percent
			// keeps its own discount value.
			txtPercDescIt.setVlrBigDecimal( bdPercDescIt );
			txtVlrDescIt.setVlrBigDecimal( bdVlrDescIt );
			
			getTipoMov();
			
			// Any ESTIPOMOV value other than "S" makes the person code be read as a supplier code.
			if (txtESTipoMov.getVlrString().equals( "S" ) ) {
				txtCodCli.setVlrInteger( iCodPessoa );
				getCliente();
			} else {
				txtCodFor.setVlrInteger( iCodPessoa );
				getFornecedor();			
			}
	
			getDadosProduto();
			
			// Same entry/exit test as above, now choosing which table supplies the municipality
			// code used by the reform step.
			if (txtESTipoMov.getVlrString().equals( "S" ) ) {
				getDadosGeoCliente();
			} else {
				getDadosGeoFornecedor();
			}
			
			calcVlrProd();
			
			calcDescIt();
			
			getCFOP();
			getTratTrib();
			// true asks calcICMS to derive the ICMS base from product minus discount instead of
			// reusing a base already stored.
			calcICMS( true );
			
			// This first net value is taken before calcIPI runs, so it holds no IPI from this run;
			// the Simples branch of calcVlrAproxImp multiplies by this value, and the second call
			// below refreshes it.
			calcVlrLiquido();
			
			calcIPI();
			
			calcPISCOFINS();
			
			// Must run after ICMS, IPI and PIS/COFINS, because its base subtracts those values.
			calcReformaTributaria();
			
			calcVlrAproxImp();
	 
			// Recomputed last so the exposed net value includes the IPI and outras left by the
			// steps above.
			calcVlrLiquido();		 
			
		} catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao calcular tributos do Produto!\n"+err.getMessage(), true, con, err );
		}

	}
	
	/**
	 * Reads the product's fiscal classification through its CODFISC. The NCM is stored with its
	 * dots removed, for example "1234.56.78" becomes "12345678", which is the exact text
	 * calcReformaTributaria matches against LFNCMTRIB. The ICMS CST is stored as origin followed
	 * by treatment code. Without a product row nothing changes; exceptions are only printed, so a
	 * failed lookup leaves NCM unchanged and the reform step finds no NCM rule.
	 */
	private void getDadosProduto() {
	    try {
	        StringBuffer sSQL = new StringBuffer();
	        // Busca os dados fiscais do produto através do código fiscal
	        sSQL.append("SELECT F.CODNCM, F.ORIGFISC, F.CODTRATTRIB ");
	        sSQL.append("FROM EQPRODUTO P ");
	        sSQL.append("INNER JOIN LFCLFISCAL F ON F.CODFISC = P.CODFISC AND F.CODFILIAL = P.CODFILIAL AND F.CODEMP = P.CODEMP ");
	        sSQL.append("WHERE P.CODPROD = ? AND P.CODFILIAL = ? AND P.CODEMP = ? ");

	        PreparedStatement ps = con.prepareStatement(sSQL.toString());
	        ps.setInt(1, txtCodProd.getVlrInteger());
	        // The branch code comes from ListaCampos.getMasterFilial for EQPRODUTO, while the
	        // company is always Aplicativo.iCodEmp.
	        ps.setInt(2, ListaCampos.getMasterFilial("EQPRODUTO"));
	        ps.setInt(3, Aplicativo.iCodEmp);

	        ResultSet rs = ps.executeQuery();
	        
	        if (rs.next()) {
	        	// NCM sem pontos
	            String ncmRaw = rs.getString("CODNCM");
	            if (ncmRaw != null) {
	                txtNCM.setVlrString(ncmRaw.replaceAll("\\.", "").trim());
	            }

	            String orig = rs.getString("ORIGFISC");
	            // CODTRATTRIB is read into a variable named cst; with origin "0" and treatment
	            // "00" the stored CSTICMS becomes "000".
	            String cst = rs.getString("CODTRATTRIB");
	            
	            // Garante que não seja nulo antes de concatenar
	            if (orig == null) orig = "";
	            if (cst == null) cst = "";
	            
	            // Null parts become empty strings before trimming, so a missing part never
	            // produces the text "null"; an origin of "0" with no treatment code yields just
	            // "0".
	            txtCSTICMS.setVlrString(orig.trim() + cst.trim());
	            
	        }
	        rs.close();
	        ps.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Builds the 7-character municipality code for the customer as the UF's CODUF followed by the
	 * municipality's CODMUNIC. The LEFT JOINs keep the customer row even when the UF or
	 * municipality has no match, in which case the code is set to empty and calcReformaTributaria
	 * falls back to the state-wide rates. With no customer row the code keeps its earlier value.
	 * Errors are only printed.
	 */
	private void getDadosGeoCliente() {
	    try {
	        StringBuffer sSQL = new StringBuffer();
	        // Cruza a Pessoa do Cliente com a tabela de Municípios para pegar o IBGE
	        sSQL.append("SELECT U.CODUF, M.CODMUNIC ");
	        sSQL.append("FROM VDCLIENTE C ");
	        sSQL.append("LEFT JOIN SGUF U ON U.SIGLAUF  = C.SIGLAUF AND U.CODPAIS  = C.CODPAIS ");
	        sSQL.append("LEFT JOIN SGMUNICIPIO M ON M.CODMUNIC = C.CODMUNIC AND M.SIGLAUF  = C.SIGLAUF AND M.CODPAIS  = C.CODPAIS ");
	        sSQL.append("WHERE C.CODCLI = ? AND C.CODFILIAL = ? AND C.CODEMP = ? ");

	        PreparedStatement ps = con.prepareStatement(sSQL.toString());
	        ps.setInt(1, txtCodCli.getVlrInteger());
	        ps.setInt(2, ListaCampos.getMasterFilial("VDCLIENTE"));
	        ps.setInt(3, Aplicativo.iCodEmp);

	        ResultSet rs = ps.executeQuery();
	        
	        if (rs.next()) {
	            String codUF = rs.getString("CODUF");
	            String codMun = rs.getString("CODMUNIC");
	            
	            // Só forma o código de 7 dígitos se nenhum dos dois veio nulo
	            if (codUF != null && codMun != null) {
	                // Example: CODUF "12" and CODMUNIC "34567" give "1234567". The reform lookup
	                // uses this code only when it has exactly 7 characters, so any other length
	                // falls back to the state row.
	                String codMunc7 = codUF.trim() + codMun.trim();
	                txtCodMunIBGE.setVlrString(codMunc7);
	            } else {
	                txtCodMunIBGE.setVlrString("");
	            }
	        }
	        rs.close();
	        ps.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Same municipality-code logic as getDadosGeoCliente, applied to the supplier table and keyed
	 * by txtCodFor.
	 */
	private void getDadosGeoFornecedor() {
	    try {
	        StringBuffer sSQL = new StringBuffer();
	        // Cruza a Pessoa do Fornecedor com a tabela de Municípios para pegar o IBGE
	        sSQL.append("SELECT U.CODUF, M.CODMUNIC ");
	        sSQL.append("FROM CPFORNECED F ");
	        sSQL.append("LEFT JOIN SGUF U ON U.SIGLAUF  = F.SIGLAUF AND U.CODPAIS  = F.CODPAIS ");
	        sSQL.append("LEFT JOIN SGMUNICIPIO M ON M.CODMUNIC = F.CODMUNIC AND M.SIGLAUF  = F.SIGLAUF AND M.CODPAIS  = F.CODPAIS ");
	        sSQL.append("WHERE F.CODFOR = ? AND F.CODFILIAL = ? AND F.CODEMP = ? ");

	        PreparedStatement ps = con.prepareStatement(sSQL.toString());
	        ps.setInt(1, txtCodFor.getVlrInteger());
	        ps.setInt(2, ListaCampos.getMasterFilial("CPFORNECED"));
	        ps.setInt(3, Aplicativo.iCodEmp);

	        ResultSet rs = ps.executeQuery();

	        if (rs.next()) {
	            String codUF = rs.getString("CODUF");
	            String codMun = rs.getString("CODMUNIC");
	            
	            // Both parts must be non-null; a supplier whose municipality has no SGMUNICIPIO
	            // match gets an empty code and later uses the state-wide rates.
	            if (codUF != null && codMun != null) {
	                String codMunc7 = codUF.trim() + codMun.trim();
	                txtCodMunIBGE.setVlrString(codMunc7);
	            } else {
	                txtCodMunIBGE.setVlrString("");
	            }
	        }
	        rs.close();
	        ps.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
     * Método centralizador da Reforma Tributária.
     * Busca a configuração do tipo de movimento, do NCM e as alíquotas da localidade.
     */
	private void calcReformaTributaria() {
	    // Produces the IBS/CBS CST and classification, the IS CST, and the three bases, rates and
	    // values. Step 1 chooses codes from the regime, the movement type and the NCM rule. Step 2
	    // loads full rates for the partner's municipality or, failing that, its state. Step 3
	    // applies reductions and multiplies. Because it reads ICMS, PIS, COFINS, IPI and outras
	    // from the holders, it must run after those are set. Errors are shown through
	    // Funcoes.mensagemErro.
	    String cstFinalIbsCbs = "";
	    String classTribFinal = "";
	    String cstFinalIS = "";
	    BigDecimal aliqIS     = BigDecimal.ZERO;
	    BigDecimal percReducaoIBS = BigDecimal.ZERO;
	    BigDecimal percReducaoCBS = BigDecimal.ZERO;

	    // Zera visualmente antes de iniciar
	    zerarValoresReforma();

	    // The holders were cleared just above, so an early return or an exception at any point
	    // leaves the codes and amounts not yet written at empty or zero. This also matters when
	    // recalcularApenasReforma calls this method again on the same instance.
	    try {
	        // -------------------------------------------------------------------------
	        // PASSO 1: DESCOBRIR A DIRETRIZ (REGIME x DESTINO x NATUREZA DA OPERAÇÃO)
	        // -------------------------------------------------------------------------

	        // 1.1 Buscar configurações do Tipo de Movimento (TOP)
	        String indOneroso = "S";
	        String cstFixo = null;
	        String classTribFixo = null;

	        StringBuffer sSqlMov = new StringBuffer();
	        sSqlMov.append("SELECT INDONEROSO, CSTIBSCBSPADRAO, CODCLASSTRIBFIXO ");
	        sSqlMov.append("FROM EQTIPOMOV ");
	        sSqlMov.append("WHERE CODTIPOMOV = ? AND CODFILIAL = ? AND CODEMP = ? ");

	        PreparedStatement psMov = con.prepareStatement(sSqlMov.toString());
	        psMov.setInt(1, txtCodTipoMov.getVlrInteger());
	        psMov.setInt(2, ListaCampos.getMasterFilial("EQTIPOMOV"));
	        psMov.setInt(3, Aplicativo.iCodEmp);
	        ResultSet rsMov = psMov.executeQuery();

	        // Without a row the defaults stay: indOneroso "S" and no fixed CST, so the NCM lookup
	        // runs. A row whose INDONEROSO is null goes to the non-onerous branch below, because
	        // "S".equals(null) is false.
	        if (rsMov.next()) {
	            indOneroso = rsMov.getString("INDONEROSO"); 
	            // A per-movement-type CST override; CODCLASSTRIBFIXO is only used together with
	            // it.
	            cstFixo = rsMov.getString("CSTIBSCBSPADRAO");
	            classTribFixo = rsMov.getString("CODCLASSTRIBFIXO");
	        }
	        rsMov.close();
	        psMov.close();
	        
	        // 1.2 MATRIZ DE DECISÃO
	        
	        // REGRA 1: NÃO É DO REGIME NORMAL OU É LUCRO "N" NA MESMA UF
	        if (!Aplicativo.CRT.equals("3") || (Aplicativo.TipoLucro.equals("N") && txtSiglaUF.getVlrString().equals(Funcoes.getUFFilial(con)))) {
	            // Early exit for a CRT other than "3", or for TipoLucro "N" with the partner in
	            // the branch UF. It sets codes 410/410999 with no IS CST, and all amounts stay at
	            // zero from zerarValoresReforma. calcICMS and calcPISCOFINS also zero their taxes
	            // under the TipoLucro test.
	            txtCstIbsCbs.setVlrString("410");
	            txtCodClassTrib.setVlrString("410999");
	            txtCstIS.setVlrString(""); // IS Desativado para Simples/Mesmo Estado
	            return;
	        }

	        // A partir daqui: Regime Normal (Calcula Tudo)
	        cstFinalIbsCbs = "000"; // CST Padrão p/ Incidência
	        classTribFinal = "000001"; // Class Padrão
	        cstFinalIS = cstISNaoIncidencia(); // IS Padrão

	        // --- BUSCA DE CASCATA (NCM) ---
	        // Se a TOP forçar um CST, respeitamos a TOP (exceção à regra)
	        if (cstFixo != null && !cstFixo.trim().isEmpty()) {
	            // A non-blank fixed CST from the movement type takes precedence over the NCM rule,
	            // so no reduction or IS rate is loaded on this path. A null fixed classification
	            // falls back to 000001.
	            cstFinalIbsCbs = cstFixo;
	            classTribFinal = (classTribFixo != null) ? classTribFixo : "000001";
	            cstFinalIS = cstISNaoIncidencia(); // Se a TOP obrigou um CST, assumimos que é sem IS
	        } 
	        else if ("S".equals(indOneroso)) {
	            // Busca NCM (Regras específicas de Saúde, Cesta Básica, Isenções, IS)
	            StringBuffer sSqlNcm = new StringBuffer();
	            // Buscamos também ALIQISNCM (Tabela de Imposto Seletivo)
	            sSqlNcm.append("SELECT T.CODCLASSTRIB, T.CSTIBSCBS, T.CSTIS, C.PERCREDIBS, C.PERCREDCBS, ");
	            sSqlNcm.append("T.ALIQIBSNCM, T.ALIQCBSNCM, T.ALIQISNCM "); 
	            sSqlNcm.append("FROM LFNCMTRIB T ");
	            // LEFT JOIN para garantir que traga mesmo sem classificação
	            sSqlNcm.append("LEFT JOIN LFCLASSTRIB C ON C.CODIGO = T.CODCLASSTRIB ");
	            sSqlNcm.append("WHERE T.NCM = ? ");

	            // The NCM is matched by exact text, which is why getDadosProduto strips the dots.
	            // The LEFT JOIN keeps an NCM rule whose classification has no LFCLASSTRIB row;
	            // both reductions then come back null and become zero.
	            PreparedStatement psNcm = con.prepareStatement(sSqlNcm.toString());
	            psNcm.setString(1, txtNCM.getVlrString());
	            ResultSet rsNcm = psNcm.executeQuery();

	            // Only the first returned row is used.
	            if (rsNcm.next()) {
	                // 1. Atribui o CST definido na regra (ex: 200 Isenção, 000 Tribut)
	                String cstBanco = rsNcm.getString("CSTIBSCBS");
	                // A null or empty CST in the rule keeps the default 000.
	                if (cstBanco != null && !cstBanco.isEmpty()) {
	                    cstFinalIbsCbs = cstBanco;
	                }
	                
	                // 2. Guarda o Código da Classificação
	                classTribFinal = rsNcm.getString("CODCLASSTRIB") != null ? rsNcm.getString("CODCLASSTRIB") : classTribFinal;
	                
	                // 3. Guarda as Reduções
	                percReducaoIBS = rsNcm.getBigDecimal("PERCREDIBS") != null ? rsNcm.getBigDecimal("PERCREDIBS") : BigDecimal.ZERO;
	                // Reductions are percentages of the rate, applied in step 3; a null column
	                // counts as no reduction.
	                percReducaoCBS = rsNcm.getBigDecimal("PERCREDCBS") != null ? rsNcm.getBigDecimal("PERCREDCBS") : BigDecimal.ZERO;

	                // 4. Imposto Seletivo (IS)
	                // Se a tabela de NCM tiver alíquota de IS cadastrada (> 0), 
	                // o produto é tributado pelo IS.
	                BigDecimal aliqIsBanco = rsNcm.getBigDecimal("ALIQISNCM");
	                // The IS rate is kept only when positive; a zero or null rate leaves
	                // cstFinalIS at the non-incidence code set above.
	                if (aliqIsBanco != null && aliqIsBanco.doubleValue() > 0) {
	                    aliqIS = aliqIsBanco;
	                    // Pega o CST específico do IS
	                    cstFinalIS = rsNcm.getString("CSTIS");
	                    
	                    // Sem CST de IS cadastrado, assume incidência
	                    if (cstFinalIS == null || cstFinalIS.trim().isEmpty()) {
	                        // A positive IS rate with no IS CST in the rule means IS is charged,
	                        // so the incidence code is used.
	                        cstFinalIS = cstISIncidencia(); // Usa a regra central (000 ou 01)
	                    }

	                }
	            }
	            rsNcm.close();
	            psNcm.close();
	        }
	        else {
	            // Regra Padrão para Não Onerosos
	            cstFinalIbsCbs = "410";
	            classTribFinal = "410999";
	            cstFinalIS = cstISNaoIncidencia();
	        }

	        // --- CORREÇÃO DE COERÊNCIA ENTRE CST E CLASSIFICAÇÃO ---
	        // Se a Classificação diz "Isenção" (200...), mas o CST ficou "000"
	        // Convertemos o CST para "200" (Isento) para ficar correto.
	        if (classTribFinal.startsWith("200") && "000".equals(cstFinalIbsCbs)) {
	            // Example: an NCM rule whose class starts with "200" and whose CST is blank leaves
	            // the default 000, which is switched to 200 here.
	            cstFinalIbsCbs = "200";
	        }

	        // Se a Classificação diz "000001" (Tributação Padrão), mas o CST ficou "200"
	        if ("000001".equals(classTribFinal) && "200".equals(cstFinalIbsCbs)) {
	            // The reverse case: class 000001 with CST 200 becomes CST 000, so these two rules
	            // keep CST 000 paired with class 000001.
	            cstFinalIbsCbs = "000";
	        }
	        
	        // CST "000" sempre usa a Classificação Padrão
	        if ("000".equals(cstFinalIbsCbs)) {
	            // This runs after both corrections, so a CST 000 from any source ends with class
	            // 000001. A class starting with "200" never reaches this point with CST 000,
	            // because the first correction already changed its CST.
	            classTribFinal = "000001";
	        }
	        // ----------------------------------------------------------------

	        // ATRIBUIÇÃO FINAL NO VISUAL
	        txtCstIbsCbs.setVlrString(cstFinalIbsCbs);
	        txtCodClassTrib.setVlrString(classTribFinal);

	        // -------------------------------------------------------------------------
	        // PASSO 2: BUSCA ALÍQUOTAS NO REGIME (TABELA LOCALIDADE)
	        // -------------------------------------------------------------------------
	        BigDecimal aliqCBSCheia = BigDecimal.ZERO;
	        BigDecimal aliqIBSEstado = BigDecimal.ZERO;
	        BigDecimal aliqIBSMunic = BigDecimal.ZERO;

	        boolean achouAliquota = false;

	        // Tenta achar pelo Município do parceiro (Código IBGE de 7 dígitos)
	        if (txtCodMunIBGE.getVlrString() != null && txtCodMunIBGE.getVlrString().length() == 7) {
	            // The municipality row is tried only when the code has exactly 7 characters; an
	            // empty code from the geo lookup goes straight to the state row. The UF comes from
	            // the partner lookup done in the constructor.
	            StringBuffer sSqlMun = new StringBuffer();
	            sSqlMun.append("SELECT ALIQCBS, ALIQIBSUF, ALIQIBSMUNIC FROM LFALIQUOTAIVA WHERE UF = ? AND CODMUNIC = ? ");
	            PreparedStatement psMun = con.prepareStatement(sSqlMun.toString());
	            psMun.setString(1, txtSiglaUF.getVlrString());
	            psMun.setString(2, txtCodMunIBGE.getVlrString());
	            ResultSet rsMun = psMun.executeQuery();
	            if (rsMun.next()) {
	                aliqCBSCheia  = rsMun.getBigDecimal("ALIQCBS");
	                aliqIBSEstado = rsMun.getBigDecimal("ALIQIBSUF");
	                aliqIBSMunic  = rsMun.getBigDecimal("ALIQIBSMUNIC");
	                // Marks success so the state fallback is skipped; a municipality row with zero
	                // rates still counts as found.
	                achouAliquota = true;
	            }
	            rsMun.close();
	            psMun.close();
	        }

	        // Se não achou pelo Município, busca a Alíquota Padrão do Estado (CODMUNIC='9999999')
	        if (!achouAliquota) {
	            // State-wide fallback row, keyed by the fixed CODMUNIC literal. If it is missing
	            // too, all three rates stay zero and no IBS or CBS is produced.
	            StringBuffer sSqlEst = new StringBuffer();
	            sSqlEst.append("SELECT ALIQCBS, ALIQIBSUF, ALIQIBSMUNIC FROM LFALIQUOTAIVA WHERE UF = ? AND CODMUNIC = '9999999' ");
	            PreparedStatement psEst = con.prepareStatement(sSqlEst.toString());
	            psEst.setString(1, txtSiglaUF.getVlrString());
	            ResultSet rsEst = psEst.executeQuery();
	            if (rsEst.next()) {
	                aliqCBSCheia  = rsEst.getBigDecimal("ALIQCBS");
	                aliqIBSEstado = rsEst.getBigDecimal("ALIQIBSUF");
	                aliqIBSMunic  = rsEst.getBigDecimal("ALIQIBSMUNIC");
	            }
	            rsEst.close();
	            psEst.close();
	        }

	        // -------------------------------------------------------------------------
	        // PASSO 3: CÁLCULO FINAL (COM REDUÇÃO)
	        // -------------------------------------------------------------------------

	        // Valor da operação: Valor do Item - Desconto + IPI + Outras
	        BigDecimal vlrTotalOperacao = txtVlrProdIt.getVlrBigDecimal()
	                .subtract(txtVlrDescIt.getVlrBigDecimal())
	                .add(txtVlrIPIIt.getVlrBigDecimal())
	                .add(txtVlrOutrasIt.getVlrBigDecimal());

	        // Subtrai ICMS, PIS e COFINS da base
	        BigDecimal baseCalc = vlrTotalOperacao
	                .subtract(txtVlrICMSIt.getVlrBigDecimal())
	                .subtract(txtVlrPISIt.getVlrBigDecimal())
	                .subtract(txtVlrCOFINSIt.getVlrBigDecimal());
	        
	        // Retira também o IPI da base
	        baseCalc = baseCalc.subtract(txtVlrIPIIt.getVlrBigDecimal());

	        // --- ZERAR SE NÃO INCIDE (410, 400, 004 E 005) ---
	        if (cstFinalIbsCbs.equals("410") || cstFinalIbsCbs.equals("400") || cstFinalIbsCbs.equals("004") || cstFinalIbsCbs.equals("005")) {
	            // Reached for CST 410, 400, 004 or 005, whether it came from the non-onerous
	            // branch, a fixed CST or the NCM rule. Zeroing the rates here sends every test
	            // below into its zero branch.
	            baseCalc = BigDecimal.ZERO;
	            aliqCBSCheia = BigDecimal.ZERO;
	            aliqIBSEstado = BigDecimal.ZERO;
	            aliqIBSMunic = BigDecimal.ZERO;
	            percReducaoCBS = BigDecimal.ZERO; // Reflete a isenção visualmente
	            percReducaoIBS = BigDecimal.ZERO;
	            aliqIS = BigDecimal.ZERO;
	        }

	        // A negative base becomes zero. Trace: product 1000, discount 0, IPI 50, outras 0,
	        // ICMS 180, PIS 16.50 and COFINS 76 give an operation total of 1050 and a base of 1050
	        // − 180 − 16.50 − 76 − 50 = 727.50. The IPI added to the total is removed again, so
	        // the base equals product minus discount plus outras minus ICMS, PIS and COFINS.
	        if (baseCalc.doubleValue() < 0) baseCalc = BigDecimal.ZERO;

	        // Cálculo da Redução sobre a Alíquota
	        BigDecimal fatorReducaoCBS = BigDecimal.ONE.subtract(percReducaoCBS.divide(new BigDecimal(100)));
	        BigDecimal aliqEfetivaCBS = aliqCBSCheia.multiply(fatorReducaoCBS);

	        // The full IBS rate is the state part plus the municipal part, and the same kind of
	        // reduction factor is then applied to that sum.
	        BigDecimal aliqIBSCheiaTotal = aliqIBSEstado.add(aliqIBSMunic);
	        BigDecimal fatorReducaoIBS = BigDecimal.ONE.subtract(percReducaoIBS.divide(new BigDecimal(100)));
	        BigDecimal aliqEfetivaIBS = aliqIBSCheiaTotal.multiply(fatorReducaoIBS);

	        // Preenche IBS
	        if (aliqEfetivaIBS.compareTo(BigDecimal.ZERO) > 0) {
	            txtVlrBaseIBS.setVlrBigDecimal(baseCalc);
	            txtAliqIBS.setVlrBigDecimal(aliqEfetivaIBS);
	            // The value is rounded to casasDecFin places with rounding mode 4, ROUND_HALF_UP.
	            // A base of 727.50 at an effective rate of 0.36 gives 2.619, which becomes 2.62
	            // with two places.
	            txtVlrIBS.setVlrBigDecimal(baseCalc.multiply(aliqEfetivaIBS).divide(new BigDecimal(100), casasDecFin, 4));
	        } else {
           
	            // A zero effective rate also clears the base, so a 100 percent reduction shows
	            // base zero rather than the computed base.
	            txtVlrBaseIBS.setVlrBigDecimal(BigDecimal.ZERO); 
	            txtAliqIBS.setVlrBigDecimal(BigDecimal.ZERO);
	            txtVlrIBS.setVlrBigDecimal(BigDecimal.ZERO);
	        }

	        // Preenche CBS
	        if (aliqEfetivaCBS.compareTo(BigDecimal.ZERO) > 0) {
	            txtVlrBaseCBS.setVlrBigDecimal(baseCalc);
	            txtAliqCBS.setVlrBigDecimal(aliqEfetivaCBS);
	            txtVlrCBS.setVlrBigDecimal(baseCalc.multiply(aliqEfetivaCBS).divide(new BigDecimal(100), casasDecFin, 4));
	        } else {
	            txtVlrBaseCBS.setVlrBigDecimal(BigDecimal.ZERO); 
	            txtAliqCBS.setVlrBigDecimal(BigDecimal.ZERO);
	            txtVlrCBS.setVlrBigDecimal(BigDecimal.ZERO);
	        }
	        
	        // Preenche IS
	        if (aliqIS.doubleValue() > 0) {
	            // IS uses the same base as IBS and CBS. In the else branch only the base is reset,
	            // because the rate and value already hold zero from zerarValoresReforma.
	            txtVlrBaseIS.setVlrBigDecimal(baseCalc);
	            txtAliqIS.setVlrBigDecimal(aliqIS);
	            txtVlrIS.setVlrBigDecimal(baseCalc.multiply(aliqIS).divide(new BigDecimal(100), casasDecFin, 4));
	            // A positive IS rate means IS is charged, so a missing code or either
	            // non-incidence code (04 or 200) is replaced by the incidence code.
	            if (cstFinalIS == null || "04".equals(cstFinalIS) || "200".equals(cstFinalIS)) {
	                cstFinalIS = cstISIncidencia(); 
	            }

	        } else {
	            txtVlrBaseIS.setVlrBigDecimal(BigDecimal.ZERO);
	        }
	        
	        // Written last; if an exception occurs earlier, the IS CST stays empty from
	        // zerarValoresReforma.
	        txtCstIS.setVlrString(cstFinalIS);

	    } catch (Exception e) {
	        e.printStackTrace();
	        Funcoes.mensagemErro( null, "Erro no cálculo da Reforma Tributária!\n"+e.getMessage(), true, con, e);
	    }
	}
	
	/**
	 * Zera os campos da Reforma Tributária na tela antes do cálculo.
	 */
	private void zerarValoresReforma() {
	    // Resets all twelve reform holders, the CST and classification strings included, so the
	    // getters never return values from an earlier run when the early exit fires.
	    txtCstIbsCbs.setVlrString("");
	    txtCodClassTrib.setVlrString("");
	    txtVlrBaseIBS.setVlrBigDecimal(BigDecimal.ZERO);
	    txtAliqIBS.setVlrBigDecimal(BigDecimal.ZERO);
	    txtVlrIBS.setVlrBigDecimal(BigDecimal.ZERO);
	    txtVlrBaseCBS.setVlrBigDecimal(BigDecimal.ZERO);
	    txtAliqCBS.setVlrBigDecimal(BigDecimal.ZERO);
	    txtVlrCBS.setVlrBigDecimal(BigDecimal.ZERO);
	    txtCstIS.setVlrString("");
	    txtVlrBaseIS.setVlrBigDecimal(BigDecimal.ZERO);
	    txtAliqIS.setVlrBigDecimal(BigDecimal.ZERO);
	    txtVlrIS.setVlrBigDecimal(BigDecimal.ZERO);		
	}
	
	/**
	 * Stores quantity × price as the product value that the discount, ICMS, IPI, PIS/COFINS and
	 * net-value steps all start from.
	 */
	private void calcVlrProd() {
		txtVlrProdIt.setVlrBigDecimal( calcVlrProd( txtPrecoIt.getVlrBigDecimal(), txtQtdIt.getVlrBigDecimal() ) ); 
	}
	
	/**
	 * Rounds half-up to Aplicativo.casasDecFin; for example, 3 × 10.555 = 31.665 becomes 31.67
	 * with two places. The result is the same whichever argument holds the quantity, since
	 * multiplication commutes.
	 */
	private BigDecimal calcVlrProd( BigDecimal bdQtdIt, BigDecimal bdPrecoIt) {
		BigDecimal bdRetorno = null;
	
		bdRetorno = bdQtdIt.multiply( bdPrecoIt ).setScale( Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP ) ; 
		
		return bdRetorno;		
	}
	
	/**
	 * Derives the discount from the percentage using float arithmetic rounded by
	 * Funcoes.arredFloat to casasDecFin; for example, product 200.00 at 5 percent gives 10.00. A
	 * zero percentage keeps the absolute discount passed to the constructor.
	 */
	private void calcDescIt() {
		if ( txtPercDescIt.floatValue() != 0f) {
			txtVlrDescIt.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( ( txtVlrProdIt.floatValue() * txtPercDescIt.floatValue() / 100f), casasDecFin ) ) );
		}	
	}
	
	@SuppressWarnings("unused")
	private void calcComisIt() {

		if ( txtPercComIt.floatValue() >= 0 ) {
			txtVlrComisIt.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( ( ( ( txtVlrProdIt.floatValue() - txtVlrDescIt.floatValue() ) * txtPercComIt.floatValue() / 100f ) * txtPercComis.floatValue() / 100f ), casasDecFin ) ) );
		}
	}
	
	/**
	 * Product minus discount, rounded half-up to casasDecFin. It feeds the ICMS base, the default
	 * IPI base and the PIS/COFINS base. A discount larger than the product gives a negative
	 * result, which is not clamped here.
	 */
	private BigDecimal calcVlrTotalProd( BigDecimal bdVlrProd, BigDecimal dbVlrDesc ) {
		
		BigDecimal bdRetorno = null;
		
		bdRetorno = bdVlrProd.subtract( dbVlrDesc ).setScale( Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP );
					
		return bdRetorno;
	}
	
	/**
	 * Loads the movement type code and its entry/exit flag. Later steps compare the trimmed
	 * TIPOMOV with SU, RE, PE and DV, and compare ESTIPOMOV with "S". With no row, both holders
	 * keep their earlier values.
	 */
	private void getTipoMov() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = "SELECT TIPOMOV, ESTIPOMOV FROM EQTIPOMOV WHERE CODTIPOMOV=? AND CODFILIAL=? AND CODEMP=?";
		
		try {
			
			ps = con.prepareStatement( sSQL );		
			ps.setInt( 1, txtCodTipoMov.getVlrInteger() );			
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );					
			ps.setInt( 3, Aplicativo.iCodEmp);
			rs = ps.executeQuery();
			
			if (rs.next()) {				
				txtTipoMov.setVlrString( rs.getString( "TIPOMOV" ) );
				txtESTipoMov.setVlrString( rs.getString( "ESTIPOMOV" ) );
			}
			
			rs.close();
			ps.close();
			
			ps = null;
			rs = null;
			sSQL = null;
			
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
	 * Loads the customer's person type, registration, registration type and UF. The UF in
	 * txtSiglaUF is what the ICMS, PIS/COFINS, interstate-rate and reform steps compare with
	 * Funcoes.getUFFilial.
	 */
	private void getCliente() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = "SELECT PESSOACLI, INSCCLI, TPINSCCLI, SIGLAUF FROM VDCLIENTE WHERE CODCLI=? AND CODFILIAL=? AND CODEMP=?";
		
		try {
			
			ps = con.prepareStatement( sSQL );				
			ps.setInt( 1, txtCodCli.getVlrInteger() );				
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );					
			ps.setInt( 3, Aplicativo.iCodEmp);
			rs = ps.executeQuery();
				
			if (rs.next()) {				
				txtPessoaCli.setVlrString( rs.getString( "PESSOACLI" ) );
				txtInscCli.setVlrString( rs.getString( "INSCCLI" ) );
				txtTpInscCli.setVlrString( rs.getString( "TPINSCCLI" ) );
				txtSiglaUF.setVlrString( rs.getString( "SIGLAUF" ) );
			}
			
			rs.close();
			ps.close();

			ps = null;
			rs = null;
			sSQL = null;			
			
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
	 * Supplier counterpart of getCliente, without a registration type. It writes the same
	 * txtSiglaUF holder, so the partner chosen by ESTIPOMOV decides the UF used everywhere else.
	 */
	private void getFornecedor() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = "SELECT PESSOAFOR, INSCFOR, SIGLAUF FROM CPFORNECED WHERE CODFOR=? AND CODFILIAL=? AND CODEMP=?";
		
		try {
			
			ps = con.prepareStatement( sSQL );				
			ps.setInt( 1, txtCodFor.getVlrInteger() );				
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );					
			ps.setInt( 3, Aplicativo.iCodEmp);
			rs = ps.executeQuery();
				
			if (rs.next()) { 			
				txtPessoaFor.setVlrString( rs.getString( "PESSOAFOR" ) );
				txtInscFor.setVlrString( rs.getString( "INSCFOR" ) );
				txtSiglaUF.setVlrString( rs.getString( "SIGLAUF" ) );
			}
			
			rs.close();
			ps.close();

			ps = null;
			rs = null;
			sSQL = null;			
			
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
	 * Calls LFBUSCANATSP with twelve parameters and keeps the first row's CODNAT. Positions 5–7
	 * carry company, branch and code of the customer on "S" movements, and positions 8–10 carry
	 * the supplier otherwise; the other triple is bound as SQL NULL. calcICMS may later overwrite
	 * CODNAT for SU movements.
	 */
	private void getCFOP() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = "SELECT CODNAT FROM LFBUSCANATSP(?,?,?,?,?,?,?,?,?,?,?,?)"; 

		try {
			
			ps = con.prepareStatement( sSQL );			
			ps.setInt( 1, Aplicativo.iCodFilial );			
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 4, txtCodProd.getVlrInteger() );
			
			if ( txtESTipoMov.getVlrString().equals("S") ) {
				ps.setInt( 5, Aplicativo.iCodEmp );
				ps.setInt( 6, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
				ps.setInt( 7, txtCodCli.getVlrInteger() );
				ps.setNull( 8, Types.INTEGER );
				ps.setNull( 9, Types.INTEGER );
				ps.setNull( 10, Types.INTEGER );								
			} else {
				ps.setNull( 5, Types.INTEGER );
				ps.setNull( 6, Types.INTEGER );
				ps.setNull( 7, Types.INTEGER );
				ps.setInt( 8, Aplicativo.iCodEmp );
				ps.setInt( 9, ListaCampos.getMasterFilial( "CPFORNECED" ) );
				ps.setInt( 10, txtCodFor.getVlrInteger() );						
			}
						
			ps.setInt( 11, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
			ps.setInt( 12, txtCodTipoMov.getVlrInteger() );

			rs = ps.executeQuery();
			
			if (rs.next()) {
				txtCodNat.setVlrString( rs.getString( "CODNAT" ) );
			}
			
			rs.close();
			ps.close();
			
			ps = null;
			rs = null;
			sSQL = null;
			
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
	 * Loads the item's tax treatment from LFBUSCAFISCALSP for branch, product, partner and
	 * movement type. It fills origin, treatment, ICMS reduction and its type, fiscal and ST types,
	 * message code, ICMS and IPI rates, margin, discount, CSOSN, exemption reason, PIS/COFINS CSTs
	 * and rates, CEST and IBPT rates. Unlike getCFOP, position 5 always gets the company and
	 * positions 6–7 get whichever partner applies.
	 */
	private void getTratTrib() {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
		sSQL.append( "SELECT ORIGFISC, CODTRATTRIB, REDFISC, TIPOFISC, " );
		sSQL.append( "CODMENS, ALIQFISC, ALIQIPIFISC, TPREDICMSFISC, TIPOST, " );		
		sSQL.append( "MARGEMVLAGR, PERCDESC, CSOSN, MOTDESICMS, " );
		sSQL.append( "CSTPISSAI, ALIQPISSAI, CSTCOFINSSAI, ALIQCOFINSSAI, " );
		sSQL.append( "CEST, ALIQIBPTNAC, ALIQIBPTIMP " );
		sSQL.append( "FROM LFBUSCAFISCALSP(?,?,?,?,?,?,?,?,?,?)" );
	
		try {	
			ps = con.prepareStatement(sSQL.toString());			
			ps.setInt( 1, Aplicativo.iCodFilial );					
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 4, txtCodProd.getVlrInteger() );			
			ps.setInt( 5, Aplicativo.iCodEmp );			
			
			if ( txtESTipoMov.getVlrString().equals( "S" ) ) {	
				
				ps.setInt( 6, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
				ps.setInt( 7, txtCodCli.getVlrInteger() );
			} else {
				ps.setInt( 6, ListaCampos.getMasterFilial( "CPFORNECED" ) );
				ps.setInt( 7, txtCodFor.getVlrInteger() );
			}
				
			ps.setInt( 8, Aplicativo.iCodEmp );
			ps.setInt( 9, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );			
			ps.setInt( 10, txtCodTipoMov.getVlrInteger() );
			rs = ps.executeQuery();
			
			if (rs.next()) {
				txtOrigFisc.setVlrString( rs.getString( "ORIGFISC" ) );
				txtCodTratTrib.setVlrString( rs.getString( "CODTRATTRIB" ) );
			    // A null REDFISC becomes zero, so both reduction types in calcICMS are skipped.
			    txtPercRedICMSIt.setVlrBigDecimal( rs.getBigDecimal( "REDFISC" ) != null ? rs.getBigDecimal( "REDFISC" ) : BigDecimal.ZERO );
				txtTipoFisc.setVlrString( rs.getString( "TIPOFISC" ) );
				txtTipoST.setVlrString( rs.getString( "TIPOST" ) );
				txtCodMens.setVlrString( rs.getString( "CODMENS" ) );
				
	            String ufFilial = Funcoes.getUFFilial( con ); 
	            String ufParceiro = txtSiglaUF.getVlrString(); 
				// When the partner's UF differs from the branch UF, the configured ICMS rate is
				// replaced by the PERCICMSINTEREST of the partner's UF. For example, a configured
				// 18 with an interstate value of 12 gives 12.
				if (ufFilial != null && ufParceiro != null && !ufFilial.equals(ufParceiro)) {
	                BigDecimal aliqInterestadual = getAliqICMSInterestadual(ufParceiro);
	                if (aliqInterestadual != null) {
	                    txtAliqFisc.setVlrBigDecimal(aliqInterestadual);
	                } else {
	                    // The interstate lookup returned null, so the configured rate is used;
	                    // unlike the other numeric columns, ALIQFISC is stored even when null.
	                    txtAliqFisc.setVlrBigDecimal(rs.getBigDecimal("ALIQFISC"));
	                }
	            } else {
	                txtAliqFisc.setVlrBigDecimal(rs.getBigDecimal("ALIQFISC"));
	            }
				
			    txtAliqIPIFisc.setVlrBigDecimal( rs.getBigDecimal( "ALIQIPIFISC" ) != null ? rs.getBigDecimal( "ALIQIPIFISC" ) : BigDecimal.ZERO );

				txtTpRedIcmsFisc.setVlrString( rs.getString( "TPREDICMSFISC" ) );				
				txtMargemVlAgr.setVlrBigDecimal( rs.getBigDecimal( "MARGEMVLAGR" ) != null ? rs.getBigDecimal( "MARGEMVLAGR" ) : BigDecimal.ZERO );			
				txtPercDesc.setVlrBigDecimal( rs.getBigDecimal( "PERCDESC" ) != null ? rs.getBigDecimal( "PERCDESC" ) : BigDecimal.ZERO );
				txtCSOSNIt.setVlrString( rs.getString( "CSOSN" ) );
				txtMotDesICMSIt.setVlrString( rs.getString( "MOTDESICMS" ) );
				txtCSTPIS.setVlrString( rs.getString( "CSTPISSAI" ) );
				txtCSTCOFINS.setVlrString( rs.getString( "CSTCOFINSSAI" ) );
				txtAliqPISIt.setVlrBigDecimal( rs.getBigDecimal( "ALIQPISSAI" ) != null ? rs.getBigDecimal( "ALIQPISSAI" ) : BigDecimal.ZERO );
				txtAliqCOFINSIt.setVlrBigDecimal( rs.getBigDecimal( "ALIQCOFINSSAI" ) != null ? rs.getBigDecimal( "ALIQCOFINSSAI" ) : BigDecimal.ZERO );
				txtCESTFisc.setVlrString( rs.getString( "CEST" ) != null ? rs.getString( "CEST" ) : "" );
				txtAliqIBPTNac.setVlrBigDecimal( rs.getBigDecimal( "ALIQIBPTNAC" ) != null ? rs.getBigDecimal( "ALIQIBPTNAC" ) : BigDecimal.ZERO );
				txtAliqIBPTImp.setVlrBigDecimal( rs.getBigDecimal( "ALIQIBPTIMP" ) != null ? rs.getBigDecimal( "ALIQIBPTIMP" ) : BigDecimal.ZERO );						
			} else {
				// A missing configuration only warns; the constructor continues, and calcICMS
				// works with whatever the holders already contain.
				Funcoes.mensagemErro(null, "Não foi encontrado configuração fiscal para esse ítem!");
			}

			rs.close();
			ps.close();
			
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao buscar Tratamento tributário!\n" + err.getMessage(), true, con, err );
		} 
		
	}

    /**
     * Reads the interstate ICMS percentage of the given UF with CODPAIS fixed at 1. It returns
     * null when there is no row, when the column is null, or on any error, and getTratTrib then
     * keeps ALIQFISC. The finally block closes the result set and statement on every path.
     */
    private BigDecimal getAliqICMSInterestadual(String siglaUF) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT PERCICMSINTEREST FROM SGUF WHERE SIGLAUF = ? AND CODPAIS = 1";
            ps = con.prepareStatement(sql);
            ps.setString(1, siglaUF);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getBigDecimal("PERCICMSINTEREST");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (rs != null) rs.close(); if (ps != null) ps.close(); } catch (Exception e) {}
        }
        return null; 
    }

	/**
	 * Computes the ICMS base and value. For CRT "3", zero ICMS results from TipoLucro "N" with the
	 * partner in the branch UF, from TIPOMOV SU or RE, from PE, and from fiscal types II and NN.
	 * Type FF zeroes and copies the rate into the ICMS ST percentage; type TT calculates. Other
	 * CRTs always zero ICMS, first setting treatment 90 and CSOSN 900 for DV and PE. Errors are
	 * only printed.
	 */
	private void calcICMS( boolean bBuscaBase ) {		

		BigDecimal bdRed = BigDecimal.ZERO;
		BigDecimal bdVlrProd = BigDecimal.ZERO;
		BigDecimal bdBaseICMS = BigDecimal.ZERO;
		BigDecimal bdVlrICMS = BigDecimal.ZERO;
		
		String tpredicmsfisc = null;
		
		try {
		    tpredicmsfisc = txtTpRedIcmsFisc.getVlrString();

		    // armazena a redução para uso no cálculo
		    if ( txtPercRedICMSIt.getVlrBigDecimal() != null ) {
		        bdRed = txtPercRedICMSIt.getVlrBigDecimal();
		    }

		    bdVlrProd = calcVlrTotalProd(
		            txtVlrProdIt.getVlrBigDecimal(),
		            txtVlrDescIt.getVlrBigDecimal() );

		    // The item rate starts as the fiscal rate; zerarICMS sets it back to zero on every
		    // path that does not charge ICMS.
		    txtPercICMSIt.setVlrBigDecimal( txtAliqFisc.getVlrBigDecimal() );
		    
		    if ( Aplicativo.CRT.equals( "3" ) ) {

		    	// lucro "N" na mesma UF não calcula ICMS
		    	if ( "N".equals( Aplicativo.TipoLucro ) && txtSiglaUF.getVlrString().equals( Funcoes.getUFFilial( con ) ) ) {
		    		zerarICMS();
		    		return;
		    	}

		    	String tipoMov = txtTipoMov.getVlrString().trim();

		    	// For SU, the CFOP becomes 5929 inside the branch UF and 6929 outside, overriding
		    	// getCFOP. Both SU and RE get fiscal type NN, treatment 41 and CSOSN 400.
		    	if ( tipoMov.equals( "SU" ) || tipoMov.equals( "RE" ) ) {
		    		if ( tipoMov.equals( "SU" ) ) {
		    			if ( txtSiglaUF.getVlrString().equals( Funcoes.getUFFilial( con ) ) ) {
		    				txtCodNat.setVlrString( "5929" );
		    			} else {
		    				txtCodNat.setVlrString( "6929" );
		    			}
		    		}
		    		txtTipoFisc.setVlrString( "NN" );
		    		txtCodTratTrib.setVlrString( "41" );
		    		txtCSOSNIt.setVlrString( "400" );
		    		zerarICMS();
		    		return;
		    	}

		    	if ( tipoMov.equals( "PE" ) ) {
		    		txtCodTratTrib.setVlrString( "90" );
		    		txtCSOSNIt.setVlrString( "900" );
		    		zerarICMS();
		    		return;
		    	}
		    	
		        // usa a base já informada quando não deve buscá-la
		        if (!bBuscaBase) {

		        	// With bBuscaBase false, the stored base is reused unchanged and no type B
		        	// reduction is applied to it; the constructor always passes true.
		        	bdBaseICMS = txtVlrBaseICMSIt.getVlrBigDecimal();
		        }

		        if ( "II".equals( txtTipoFisc.getVlrString().trim() ) ||
		             "NN".equals( txtTipoFisc.getVlrString().trim() ) ) {
		            zerarICMS();
		        } else if ( "FF".equals( txtTipoFisc.getVlrString().trim() ) ) {
		            zerarICMS();
		            txtPercICMSSTIt.setVlrBigDecimal( txtAliqFisc.getVlrBigDecimal() );
		        } else if ( "TT".equals( txtTipoFisc.getVlrString().trim() ) ) {
		            // Nothing is written when product minus discount is zero or negative, so the
		            // final check below may clear the base.
		            if ( bdVlrProd.compareTo( BigDecimal.ZERO ) > 0 ) {

		            	if (bBuscaBase) {
		            		
		            		if ( "B".equals(tpredicmsfisc) &&
		                       bdRed.compareTo(BigDecimal.ZERO) > 0 ) {

			            		// Para tipo B: base = total - (percredicms(%) * total)
			            		BigDecimal fator = BigDecimal.ONE.subtract(
			            				bdRed.divide(new BigDecimal(100), 8, BigDecimal.ROUND_HALF_UP));
			            		// Type B reduces the base. Product 1000 with a reduction of 20
			            		// gives a factor of 0.8, with reduction/100 kept at 8 places, and
			            		// a base of 800.00. At rate 18 the ICMS is then 144.00.
			            		bdBaseICMS = bdVlrProd.multiply(fator)
			            				.setScale(casasDecFin, BigDecimal.ROUND_HALF_UP);
			            	} else {
			            		bdBaseICMS = bdVlrProd;
			            	}
		            	}

		            	// aplica alíquota sobre a base final
		            	bdVlrICMS = bdBaseICMS.multiply( txtPercICMSIt.getVlrBigDecimal() )
		                                    .divide(new BigDecimal(100), casasDecFin,
		                                        BigDecimal.ROUND_HALF_UP);

		            	// para tipo V: calcula icms, depois reduz icms
		            	if ( "V".equals( tpredicmsfisc ) &&
		            			bdRed.compareTo( BigDecimal.ZERO ) > 0) {

		            		// Type V reduces the tax instead: base 1000 at 18 gives 180.00, then a
		            		// factor of 0.8 (kept at 4 places) gives 144.00, while the base stays
		            		// 1000. Any other reduction type applies no reduction.
		            		BigDecimal fator = 
		            				BigDecimal.ONE.subtract(bdRed.divide(new BigDecimal(100), 4, BigDecimal.ROUND_HALF_UP) );
		            		bdVlrICMS        = bdVlrICMS.multiply(fator).setScale(casasDecFin, BigDecimal.ROUND_HALF_UP);
		            	}

		            	// seta os campos na tela
		            	txtVlrICMSIt.setVlrBigDecimal(bdVlrICMS);
		            	txtVlrBaseICMSIt.setVlrBigDecimal(bdBaseICMS);
		            }
		        }
		    }
		    else {
		    	if(txtTipoMov.getVlrString().trim().equals("DV") || txtTipoMov.getVlrString().trim().equals("PE")) {
		    		txtCodTratTrib.setVlrString("90");
					txtCSOSNIt.setVlrString("900");
		    	}
		    	zerarICMS();
			}
			
			// Any path that leaves the ICMS value at zero also clears the base, for example type
			// TT with a zero rate.
			if (txtVlrICMSIt.getVlrDouble().doubleValue() == 0) {
				txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
			}


		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears ICMS and ICMS ST, and also the IPI base, IPI value and outras. calcIPI runs after
	 * calcICMS and, finding the IPI base at zero, rebuilds it from product minus discount. Outras
	 * stays zero unless setValoresLegadosManuais sets it.
	 */
	private void zerarICMS() {
		
		txtVlrBaseICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
		txtPercICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
		txtVlrICMSIt.setVlrBigDecimal( new BigDecimal( "0" ) );
		txtPercICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
		txtVlrBaseICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
		txtVlrICMSSTIt.setVlrBigDecimal( new BigDecimal( "0" ) );
		txtBaseIPIIt.setVlrBigDecimal( new BigDecimal( "0" ) );
		txtVlrIPIIt.setVlrBigDecimal( new BigDecimal( "0" ));
		txtVlrOutrasIt.setVlrBigDecimal( new BigDecimal( "0" ) );
	} 
	
	@SuppressWarnings("unused")
	private void calcVlrICMS() {
		txtVlrICMSIt.setVlrBigDecimal( new BigDecimal( txtVlrBaseICMSIt.getVlrDouble().doubleValue() * txtPercICMSIt.getVlrDouble().doubleValue() / 100D ) );
	}
	
	/**
	 * Uses the item's IPI rate when it already holds a non-zero value, otherwise the fiscal rate
	 * from getTratTrib. A positive rate keeps any non-zero stored base or derives the base as
	 * product minus discount, then rounds the value to 2 places half-down. Base 1000 at 5 percent
	 * gives 50.00, while 100.10 at 5 gives 5.005, which rounds to 5.00. A zero rate clears both
	 * base and value.
	 */
	private void calcIPI() {		

		try {
			
			if (txtAliqIPIIt.getVlrString() == null ||
				txtAliqIPIIt.getVlrDouble().doubleValue() == 0) {
				txtAliqIPIIt.setVlrBigDecimal( txtAliqIPIFisc.getVlrBigDecimal() );
			}

			if (txtAliqIPIIt.getVlrDouble() > 0.00) {
				if (txtBaseIPIIt.getVlrString() == null ||
					txtBaseIPIIt.getVlrDouble().doubleValue() == 0) {
					txtBaseIPIIt.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal(), txtVlrDescIt.getVlrBigDecimal() ) );
				}
 
				txtVlrIPIIt.setVlrBigDecimal( txtBaseIPIIt.getVlrBigDecimal().multiply( txtAliqIPIIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 2, BigDecimal.ROUND_HALF_DOWN ) );
			} else {
				txtBaseIPIIt.setVlrBigDecimal( BigDecimal.ZERO );
				txtVlrIPIIt.setVlrBigDecimal( BigDecimal.ZERO );
			}		
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	private void calcPISCOFINS() {

		try {

			// Unlike calcICMS, this test does not check CRT, so the 08 CSTs and zero values also
			// apply outside CRT "3".
			if ( Aplicativo.TipoLucro.equals( "N" ) && txtSiglaUF.getVlrString().equals( Funcoes.getUFFilial( con ) ) ) {
				txtCSTPIS.setVlrString( "08" );
				txtCSTCOFINS.setVlrString( "08" );

				zerarPISCOFINS();
			} else if ( txtCodTipoMov.getVlrString().trim().equals( "613" ) || txtTipoMov.getVlrString().equals( "RE" ) ) {
				txtCSTPIS.setVlrString( "08" );
				txtCSTCOFINS.setVlrString( "08" );

				zerarPISCOFINS();
			} else {

				/*
				 * Base de cálculo = total bruto - valor de desconto + IPI + outras
				 */
				BigDecimal vlrBaseBruta = calcVlrTotalProd( txtVlrProdIt.getVlrBigDecimal(), txtVlrDescIt.getVlrBigDecimal() ).add( txtVlrIPIIt.getVlrBigDecimal() ).add( txtVlrOutrasIt.getVlrBigDecimal() );
				txtVlrBasePISIt.setVlrBigDecimal( vlrBaseBruta );
				txtVlrBaseCOFINSIt.setVlrBigDecimal( vlrBaseBruta );

				// ICMS is subtracted only for CRT "3" with positive ICMS, and each base is clamped
				// at zero. Example: product 1000, IPI 50, outras 0 and ICMS 180 give a base of
				// 870. PIS at 1.65 is then 14.355 and COFINS at 7.6 is 66.12, both kept at 5
				// decimals with half-down rounding.
				if ( Aplicativo.CRT.equals( "3" ) && txtVlrICMSIt.getVlrDouble() > 0.00 ) {
					txtVlrBasePISIt.setVlrBigDecimal( txtVlrBasePISIt.getVlrBigDecimal().subtract( txtVlrICMSIt.getVlrBigDecimal() ) );

					if ( txtVlrBasePISIt.getVlrDouble() < 0 ) {
						txtVlrBasePISIt.setVlrBigDecimal( BigDecimal.ZERO );
					}

					txtVlrBaseCOFINSIt.setVlrBigDecimal( txtVlrBaseCOFINSIt.getVlrBigDecimal().subtract( txtVlrICMSIt.getVlrBigDecimal() ) );

					if ( txtVlrBaseCOFINSIt.getVlrDouble() < 0 ) {
						txtVlrBaseCOFINSIt.setVlrBigDecimal( BigDecimal.ZERO );
					}

				}

				if ( txtAliqPISIt.getVlrDouble() > 0.00 ) {
					txtVlrPISIt.setVlrBigDecimal( txtAliqPISIt.getVlrBigDecimal().multiply( txtVlrBasePISIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, BigDecimal.ROUND_HALF_DOWN ) );
				} else {
					txtVlrPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}

				if ( txtAliqCOFINSIt.getVlrDouble() > 0.00 ) {
					txtVlrCOFINSIt.setVlrBigDecimal( txtAliqCOFINSIt.getVlrBigDecimal().multiply( txtVlrBaseCOFINSIt.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 5, BigDecimal.ROUND_HALF_DOWN ) );
				} else {

					txtVlrCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}

				// Checked after the values are computed, so a CST in this list overrides a
				// positive rate; in this branch the CSTs come from getTratTrib.
				final String cstP = txtCSTPIS.getVlrString().trim();
				
				if ( cstP.equals( "04" ) || cstP.equals( "05" ) || cstP.equals( "06" ) || cstP.equals( "07" ) || cstP.equals( "08" ) || cstP.equals( "09" ) || cstP.equals( "49" ) ) {
					txtVlrBasePISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtAliqPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}

				final String cstC = txtCSTCOFINS.getVlrString().trim();
				
				if ( cstC.equals( "04" ) || cstC.equals( "05" ) || cstC.equals( "06" ) || cstC.equals( "07" ) || cstC.equals( "08" ) || cstC.equals( "09" ) || cstC.equals( "49" ) ) {
					txtVlrBaseCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtAliqCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
					txtVlrCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Leaves the CSTs untouched; the callers set them just before calling this.
	 */
	private void zerarPISCOFINS() {

		txtVlrBasePISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
		txtAliqPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
		txtVlrPISIt.setVlrBigDecimal( new BigDecimal( 0 ) );
		txtVlrBaseCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
		txtAliqCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
		txtVlrCOFINSIt.setVlrBigDecimal( new BigDecimal( 0 ) );
	}

	/**
	 * Approximate tax total, not computed for TIPOMOV SU. Under Simples it is an IBPT rate times
	 * the net value currently in txtVlrLiqIt, at 5 places half-down; for example, 1000 at 13.45
	 * gives 134.50000. Otherwise it sums ICMS ST (when fiscal type is FF and ST type is SI) or
	 * ICMS, plus IPI, PIS and COFINS. Negative results become zero.
	 */
	private void calcVlrAproxImp() {
        
        try {
            
            if ( !txtTipoMov.getVlrString().trim().equals( "SU" ) ) {
                if (Aplicativo.simples) {
                    // Origin "0" uses the national IBPT rate; any other origin, including empty,
                    // uses the import rate.
                    if (txtOrigFisc.getVlrString().equals("0")) {
                        txtVlrAproxImpIt.setVlrBigDecimal( txtAliqIBPTNac.getVlrBigDecimal().multiply( txtVlrLiqIt.getVlrBigDecimal() ).divide( new BigDecimal(100),  5, BigDecimal.ROUND_HALF_DOWN) ); 
                    } else {
                        txtVlrAproxImpIt.setVlrBigDecimal( txtAliqIBPTImp.getVlrBigDecimal().multiply( txtVlrLiqIt.getVlrBigDecimal() ).divide( new BigDecimal(100),  5, BigDecimal.ROUND_HALF_DOWN) );                     
                    }
                } else {
                    if ( txtTipoFisc.getText().trim().equals( "FF" )
                            && txtTipoST.getText().trim().equals( "SI" ) ) {
                        txtVlrAproxImpIt
                                .setVlrDouble( txtVlrICMSSTIt.getVlrDouble() + txtVlrIPIIt.getVlrDouble() + txtVlrPISIt.getVlrDouble() +  txtVlrCOFINSIt.getVlrDouble() );
                    }
                    else {
                        txtVlrAproxImpIt
                                .setVlrDouble( txtVlrICMSIt.getVlrDouble() + txtVlrIPIIt.getVlrDouble() + txtVlrPISIt.getVlrDouble() + txtVlrCOFINSIt.getVlrDouble() );
                    }
                }                
            }
            
            if ( txtVlrAproxImpIt.getVlrDouble() < 0 ) {
                txtVlrAproxImpIt.setVlrBigDecimal( new BigDecimal( 0 ) );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }
	
	/**
	 * Net item value is product minus discount plus outras plus IPI; for example, 1000 − 0 + 0 +
	 * 50 = 1050. ICMS ST is added only under Simples, outside SU movements, with fiscal type FF
	 * and ST type SU. ICMS, PIS and COFINS are never added, and the sum is not rescaled.
	 */
	private void calcVlrLiquido() {
		
        try {
            
                        
            BigDecimal base = txtVlrProdIt.getVlrBigDecimal()
                    .subtract( txtVlrDescIt.getVlrBigDecimal() );
            
            if (Aplicativo.simples && !txtTipoMov.getVlrString().trim().equals( "SU" )) {
                
                if ( txtTipoFisc.getText().trim().equals( "FF" )
                        && txtTipoST.getText().trim().equals( "SU" ) ) {
                    txtVlrLiqIt.setVlrBigDecimal(
                            base
                                    .add( txtVlrICMSSTIt.getVlrBigDecimal() )
                                    .add( txtVlrOutrasIt.getVlrBigDecimal() )    
                                    .add( txtVlrIPIIt.getVlrBigDecimal() ) );
                }
                else {
                    txtVlrLiqIt
                            .setVlrBigDecimal( base
                                    .add( txtVlrOutrasIt.getVlrBigDecimal() )    
                                    .add( txtVlrIPIIt.getVlrBigDecimal() ) );
                }
            }
            else {
                txtVlrLiqIt
                        .setVlrBigDecimal(base
                        .add(txtVlrOutrasIt.getVlrBigDecimal())    
                        .add(txtVlrIPIIt.getVlrBigDecimal()));
            }
            
        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }
	
	/**
	 * Overwrites ICMS, PIS, COFINS, IPI and outras with caller-supplied amounts, treating null as
	 * zero, without touching bases, rates or the net value. Call it before
	 * recalcularApenasReforma, whose base reads exactly these five holders.
	 */
	public void setValoresLegadosManuais(BigDecimal vlrIcms, BigDecimal vlrPis, BigDecimal vlrCofins, BigDecimal vlrIpi, BigDecimal vlrOutras) {
	    txtVlrICMSIt.setVlrBigDecimal(vlrIcms != null ? vlrIcms : BigDecimal.ZERO);
	    txtVlrPISIt.setVlrBigDecimal(vlrPis != null ? vlrPis : BigDecimal.ZERO);
	    txtVlrCOFINSIt.setVlrBigDecimal(vlrCofins != null ? vlrCofins : BigDecimal.ZERO);
	    txtVlrIPIIt.setVlrBigDecimal(vlrIpi != null ? vlrIpi : BigDecimal.ZERO);
	    txtVlrOutrasIt.setVlrBigDecimal(vlrOutras != null ? vlrOutras : BigDecimal.ZERO);
	}

	/**
	 * Recalcula apenas a Reforma Tributária.
	 * Útil para carregar os dados sem mexer no ICMS/PIS/COFINS que foram setados manualmente.
	 */
	public void recalcularApenasReforma() {
	    // Garante que os dados do Produto e Geo estejam carregados
	    getDadosProduto();
	    // Reloads the NCM and municipality code but not the movement type or partner, so it relies
	    // on the entry/exit flag and UF loaded by the constructor. The product and discount values
	    // also stay as the constructor computed them.
	    if (txtESTipoMov.getVlrString().equals("S")) {
	        getDadosGeoCliente();
	    } else {
	        getDadosGeoFornecedor();
	    }
	    
	    // Chama o cálculo especifico da Reforma
	    calcReformaTributaria();
	}
	
	/**
     * Calcula o Valor Total do item (Quantidade x Preço Unitário).
     */
    public static BigDecimal calcularValorTotalItem(BigDecimal quantidade, BigDecimal precoUnitario) {
        // Null inputs count as zero, and the result always has two decimals regardless of
        // casasDecFin; for example, 3 × 10.555 = 31.665 becomes 31.67.
        BigDecimal qtd = (quantidade != null) ? quantidade : BigDecimal.ZERO;
        BigDecimal preco = (precoUnitario != null) ? precoUnitario : BigDecimal.ZERO;
        
        BigDecimal total = qtd.multiply(preco);
        return total.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Calcula o Valor Líquido (Total menos Descontos).
     */
    public static BigDecimal calcularValorLiquido(BigDecimal valorBruto, BigDecimal valorDesconto) {
        // Nulls count as zero. A negative difference returns BigDecimal.ZERO with scale 0, and
        // other results carry two decimals: 100 − 120 gives 0, and 100 − 20.555 gives 79.45.
        BigDecimal bruto = (valorBruto != null) ? valorBruto : BigDecimal.ZERO;
        BigDecimal desc = (valorDesconto != null) ? valorDesconto : BigDecimal.ZERO;
        
        BigDecimal liquido = bruto.subtract(desc);
        
        if (liquido.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
        
        return liquido.setScale(2, BigDecimal.ROUND_HALF_UP);
    }
    
    /**
     * Calcula o valor final do imposto abatendo a redução (ou reduzindo a base).
     * Fórmula: Base * (1 - (Redução/100)) * Aliquota/100
     */
    public static BigDecimal calcularImpostoManual(BigDecimal baseCalculo, BigDecimal aliquota, BigDecimal percReducao) {
        // A zero or null base or rate returns zero at once. Example: base 1000, rate 18 and
        // reduction 20 give a factor of 0.8000, an effective base of 800 and a tax of 144.00. The
        // reduction fraction is rounded to 4 places, so 33.33333 percent becomes 0.3333.
        if (baseCalculo == null || baseCalculo.doubleValue() == 0) return BigDecimal.ZERO;
        if (aliquota == null || aliquota.doubleValue() == 0) return BigDecimal.ZERO;

        BigDecimal baseEfetiva = baseCalculo;

        // Se houver redução na base, calculamos a base efetiva primeiro
        if (percReducao != null && percReducao.doubleValue() > 0) {
            BigDecimal fatorReducao = BigDecimal.ONE.subtract(
                    percReducao.divide(new BigDecimal(100), 4, BigDecimal.ROUND_HALF_UP));
            
            baseEfetiva = baseCalculo.multiply(fatorReducao);
        }

        // Imposto = BaseEfetiva * Aliquota / 100
        BigDecimal valorImposto = baseEfetiva.multiply(aliquota)
                .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
        
        return valorImposto;
    }

    /**
     * Calcula apenas a base reduzida (Base Líquida de Cálculo).
     */
    public static BigDecimal calcularBaseReduzida(BigDecimal baseCheia, BigDecimal percReducao) {
        // A null or zero base returns zero; a null or zero reduction returns the base itself at
        // its original scale. Otherwise 1000 with a reduction of 40 gives 600.00, rounded to two
        // places.
        if (baseCheia == null || baseCheia.doubleValue() == 0) return BigDecimal.ZERO;
        if (percReducao == null || percReducao.doubleValue() == 0) return baseCheia;
        
        BigDecimal fatorReducao = BigDecimal.ONE.subtract(
                percReducao.divide(new BigDecimal(100), 4, BigDecimal.ROUND_HALF_UP));
        
        return baseCheia.multiply(fatorReducao).setScale(2, BigDecimal.ROUND_HALF_UP);
    }
	
	/**
	 * The getters return the holders' current values, so they reflect the constructor's run plus
	 * any later setValoresLegadosManuais or recalcularApenasReforma call.
	 */
	public String getCodNat() {
		return txtCodNat.getVlrString();
	}	
	public BigDecimal getVlrProdIt() {
		return txtVlrProdIt.getVlrBigDecimal();
	}
	public BigDecimal getVlrDescIt() {
		return txtVlrDescIt.getVlrBigDecimal();
	}
	public BigDecimal getPercICMSIt() {
		return txtPercICMSIt.getVlrBigDecimal();
	}
	public BigDecimal getVlrBaseICMSSTIt() {
		return txtVlrBaseICMSSTIt.getVlrBigDecimal();
	}
	public BigDecimal getVlrICMSSTIt() {
		return txtVlrICMSSTIt.getVlrBigDecimal();
	}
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
	public BigDecimal getVlrOutrasIt() {
		return txtVlrOutrasIt.getVlrBigDecimal();
	}
	public BigDecimal getAliqIPIIt() {
		return txtAliqIPIIt.getVlrBigDecimal();
	}
	public BigDecimal getVlrBaseIPIIt() {
		return txtBaseIPIIt.getVlrBigDecimal();
	}
	public BigDecimal getVlrIPIIt() {
		return txtVlrIPIIt.getVlrBigDecimal();
	}
	public BigDecimal getVlrLiqIt() {
		return txtVlrLiqIt.getVlrBigDecimal();
	}
	public BigDecimal getVlrAproxImpIt() {
		return txtVlrAproxImpIt.getVlrBigDecimal();
	}
	public String getOrigFisc() {
		return txtOrigFisc.getVlrString();
	}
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
	public String getCSTPIS() {
		return txtCSTPIS.getVlrString();
	}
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
	 * The message code was stored as a string by getTratTrib and is read back here as an int.
	 */
	public int getCodMens() {
		return txtCodMens.getVlrInteger();
	}
	/**
	 * The IBS and CBS rates returned here are the effective rates after reduction, not the full
	 * rates read from LFALIQUOTAIVA.
	 */
	public String getCstIbsCbs() { return txtCstIbsCbs.getVlrString(); }
    public String getCodClassTrib() { return txtCodClassTrib.getVlrString(); }
    public BigDecimal getVlrBaseIBS() { return txtVlrBaseIBS.getVlrBigDecimal(); }
    public BigDecimal getVlrBaseCBS() { return txtVlrBaseCBS.getVlrBigDecimal(); }
    public BigDecimal getVlrIBS() { return txtVlrIBS.getVlrBigDecimal(); }
    public BigDecimal getVlrCBS() { return txtVlrCBS.getVlrBigDecimal(); }
    public BigDecimal getAliqIBS() { return txtAliqIBS.getVlrBigDecimal(); }
    public BigDecimal getAliqCBS() { return txtAliqCBS.getVlrBigDecimal(); }
    
    /**
     * Both IS code helpers call FuncoesProdutos.cstISAceita3 every time. When it returns true they
     * give the three-character codes 200 and 000, otherwise the two-character codes 04 and 01. The
     * IS branch of calcReformaTributaria treats both 04 and 200 as non-incidence.
     */
    private String cstISNaoIncidencia() {
    	
    	return FuncoesProdutos.cstISAceita3( con ) ? "200" : "04";
    }
    
    /**
     * Incidence counterpart. It is used when an NCM rule has a positive IS rate but no IS CST, or
     * when the IS CST found is a non-incidence code.
     */
    private String cstISIncidencia() {
    	
    	return FuncoesProdutos.cstISAceita3( con ) ? "000" : "01";
    }
    
    /**
     * IS getters; the CST is empty when the early exit in calcReformaTributaria fired or an error
     * stopped it before the end.
     */
    public String getCstIS() { return txtCstIS.getVlrString(); }
    public BigDecimal getVlrBaseIS() { return txtVlrBaseIS.getVlrBigDecimal(); }
    public BigDecimal getAliqIS() { return txtAliqIS.getVlrBigDecimal(); }
    public BigDecimal getVlrIS() { return txtVlrIS.getVlrBigDecimal(); }
}
