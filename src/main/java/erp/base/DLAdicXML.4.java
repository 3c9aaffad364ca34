package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.funcoes.ImpostosXml;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener, FocusListener, CheckBoxListener {
	/**
	 * Number of filled positions in the item arrays below and the loop bound in carregaGridManut.
	 * The arrays hold 600 positions, so it must not exceed 600.
	 */
	public static Integer qtdprod = 0;

	/**
	 * Compared, after trim, with the branch state to choose between the same-state CFOP prefix 1
	 * and the other-state prefix 2.
	 */
	public static String sUFForCad = "";

	/**
	 * Report text listing matched products whose XML unit has no conversion factor. It is rebuilt
	 * on every load.
	 */
	public static String sProdFAT = "";
        // Dados dos itens lidos do XML
        String[] sCodProdFor = new String[600]; // Códigos dos produtos do fornecedor
        String[] sCodBarrProdFor = new String[600]; // código de barras dos produtos do fornecedor
        String[] sQtdeTribProd = new String[600]; // Quantidade do produto tributária
        String[] sQtdeProd = new String[600]; // Quantidade do produto
        String[] sPrecoProd = new String[600]; // Preço do produto
        String[] sDescProd = new String[600]; // Descrição do produto
        String[] sNCMProd = new String[600]; // NCM do produto
        String[] sCustoProd = new String[600]; // Custo do produto
        String[] sCFOPProd = new String[600]; // CFOP do produto
        String[] sCSTIPIProd = new String[600]; // CST IPI do produto
        String[] sBASEIPIProd = new String[600]; // Base IPI do produto
        String[] sPERCIPIProd = new String[600]; // Percentual do IPI do produto
        String[] sVLRIPIProd = new String[600]; // Valor do IPI do produto
        String[] sBASEICMSProd = new String[600]; // Base ICMS do produto
        String[] sBASEICMSSTProd = new String[600]; // Base cálculo ICMS ST do produto
        String[] sVLRICMSSTProd = new String[600]; // Valor ICMS ST do produto
        String[] sPERCFCPProd = new String[600]; // Percentual FCP do produto
        String[] sVLRFCPProd = new String[600]; // Valor FCP do produto
        String[] sVLRFCPSTProd = new String[600]; // Valor FCP ST do produto
        String[] sVLROUTRASProd = new String[600]; // Valor Despesas acessórias do produto
        String[] sOrigProd = new String[600]; // Origem do produto
        String[] sCSTICMSProd = new String[600]; // CST ICMS do produto
        String[] sCSOSNProd = new String[600]; // CST ICMS do produto - Simples nacional
        String[] sPERCICMSProd = new String[600]; // Percentual ICMS do produto
        String[] sPERCREDICMSProd = new String[600]; // PERCREDICMS do produto
        String[] sVLRICMSProd = new String[600]; // Valor do ICMS do produto
        String[] sVLRProd = new String[600]; // Valor do produto
        String[] sVLRDescProd = new String[600]; // Valor de desconto do produto
        String[] sUNProd = new String[600]; // UNIDADE do produto
        String[] sFatorConv = new String[600]; // Fator de conversão do produto

	private Tabela tab = new Tabela();

	private Tabela tabProd = new Tabela();
	
	/**
	 * Maps the XML item index to its row in tabProd. Reloading uses it to re-add an item's totals
	 * instead of appending the same item twice.
	 */
	private Map<Integer, Integer> mapIndiceItemTabProd = new HashMap<Integer, Integer>();

	// Tipo de movimento de compras
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtVlrProdCompra = new JTextFieldPad(8, 15, casasDecFin);

	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad(8, 15, casasDecFin);

	private JTextFieldPad txtVlrFreteCompra = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrAdicCompra = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrProdCalc = new JTextFieldPad(8, 15, casasDecFin);

	private JTextFieldPad txtVlrIPICalc = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrOutrasCalc = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrLiqCalc = new JTextFieldPad(8, 15, casasDecFin);

	private JTextFieldPad txtVlrDifCalc = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtCodProd = new JTextFieldPad(0, 10, 0);

        // Código de produto do fornecedor
	private JTextFieldFK txtCodProdFor = new JTextFieldFK(0, 30, 0);

	private JTextFieldPad txtVlrProdItCompra = new JTextFieldPad(8, 15, casasDecFin);

	private JTextFieldPad txtVlrDescItCompra = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrFreteItCompra = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrAdicItCompra = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrIPIItCompra = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrOutrasItCompra = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtPercICMSItCompra = new JTextFieldPad(7, 7, casasDecFin);

	private JTextFieldPad txtVlrBaseICMSItCompra = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrICMSItCompra = new JTextFieldPad(8, 10, casasDecFin);

        // Campos para processar o FCP
        private JTextFieldPad txtVlrFCPItCompra = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtVlrFCPSTItCompra = new JTextFieldPad(8, 10, casasDecFin);
        
	private JTextFieldPad txtVlrLiqItCompra = new JTextFieldPad(8, 15, casasDecFin);

	private JTextFieldPad txtCodFor = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodAlmox = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescAlmox = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtPrecoUnico = new JTextFieldPad(7, 15, casasDecFin);

	private JTextFieldPad txtPercCalcPreco = new JTextFieldPad(7, 9, 5);

	private JLabelPad lbStatus = new JLabelPad();

	private boolean bAtivComercial = false;

	/**
	 * Builds the item grids from the parsed XML arrays, for indices 0 to qtdprod - 1. Matched
	 * items go to tabProd and unmatched ones to tab, the running totals are recomputed from zero,
	 * and the consistency label is refreshed after each item. Any exception stops the loop, and
	 * rows already added stay in the grids.
	 */
	private void carregaGridManut() {

		PreparedStatement ps = null;
		ResultSet rs = null;

		PreparedStatement ps1 = null;
		ResultSet rs1 = null;

		PreparedStatement ps2 = null;
		ResultSet rs2 = null;

		boolean bRetorno = false;
		boolean bPrimVez = true;	
		String sCFOPConv = null;

		StringBuffer sSQL = new StringBuffer();
		StringBuffer sSQL1 = new StringBuffer();
		StringBuffer sSQL2 = new StringBuffer();
		
		String OrigFisc = "";
		String CodTrabTrib = "";
		String TipoFisc = "";
		String TipoST = "";
		String sUnidProd = "";
		String sCodBarProd = "";
		BigDecimal RedFisc = new BigDecimal(0);
		String TpRedIcmsFisc = "";
		BigDecimal AliqIPIFisc = new BigDecimal(0);

		double dPerc = 0.0;

		txtVlrProdCalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		txtVlrIPICalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		txtVlrOutrasCalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		txtVlrLiqCalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		txtVlrDifCalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		try {
			tab.limpa();

			// tabProd keeps its rows between loads, so new rows are appended after the existing
			// ones. tab is cleared above, so its row counter starts at 0.
			int ind = tabProd.getNumLinhas();
                        
			int ind1 = 0;
			sProdFAT = "";
			for (int i = 0; i < qtdprod; i++) {
				
				boolean encontrou = false;
				boolean encontrou1 = false;
				bPrimVez = true;
                                
				if (!sSQL.toString().equals(""))
					sSQL.replace(0,sSQL.length(),"");
				
				// The converted code is written back into the array, so both grids and every later
				// use see the entry code.
				sCSTIPIProd[i] = ImpostosXml.cstIPIEntrada(sCSTIPIProd[i]);
				
				// Runs at most twice. It first looks up the supplier reference, and if that fails
				// it tries the barcode. A barcode hit links the product to the supplier code and
				// repeats the lookup once, since bPrimVez is then false.
				do {

					if (!sSQL.toString().equals(""))
						sSQL.replace(0,sSQL.length(),"");

					sSQL.append("SELECT CP.CODPROD, P.CODBARPROD, P.PRECOBASEPROD, P.DESCPROD, P.CODUNID, P.CODALMOX, A.DESCALMOX ");
					sSQL.append("FROM CPPRODFOR CP, EQPRODUTO P, EQALMOX A ");
					sSQL.append("WHERE CP.CODEMP=? AND CP.CODFILIAL=? AND CP.CODFOR=? AND CP.REFPRODFOR=? ");
					sSQL.append("AND P.CODPROD=CP.CODPROD AND P.CODFILIAL=CP.CODFILIAL AND P.CODEMP=CP.CODEMP ");
					sSQL.append("AND A.CODALMOX=P.CODALMOX AND A.CODFILIAL=P.CODFILIALAX AND A.CODEMP=P.CODEMPAX ");

					ps = con.prepareStatement(sSQL.toString());
					ps.setInt(1, Aplicativo.iCodEmp);
					ps.setInt(2, ListaCampos.getMasterFilial("CPPRODFOR"));
					ps.setInt(3, txtCodFor.getVlrInteger());

					String codigoLimitado = sCodProdFor[i];
					// Cut to 30 characters, the same width as txtCodProdFor, so the lookup uses
					// the stored length. A null reference passes through unchanged.
					if (codigoLimitado != null && codigoLimitado.length() > 30) { codigoLimitado = codigoLimitado.substring(0, 30); } // Limita o código em 30 caracteres
					ps.setString(4, codigoLimitado);

					rs = ps.executeQuery();
					encontrou = rs.next();

					if ((!encontrou) && (bPrimVez)) {
						sCodBarProd = sCodBarrProdFor[i];
						// Null, empty or "SEM GTIN" all mean there is no barcode.
						if (sCodBarProd == null || sCodBarProd.equals("") || sCodBarProd.equals("SEM GTIN")) { sCodBarProd = ""; }
						// A 14-character code loses its first character before the search, so
						// "17891234567895" is searched as "7891234567895".
						if (sCodBarProd.length() == 14) { sCodBarProd = sCodBarProd.substring(1); }
						int iCodProdTest = FuncoesProdutos.getCodProdCodBarras(con, sCodBarProd);
						if (iCodProdTest > 0) { // Se encontrar o produto pelo código de barras, vincula ao código do fornecedor e busca de novo
							txtCodProd.setVlrInteger( iCodProdTest );
							txtCodProdFor.setVlrString(sCodProdFor[i]);
							atualizacodprodfor("S");
							bPrimVez = false;
						} else {
							break;
						}
					} else {
						break;
					}
					
				} while (true);

				if (encontrou) {

					if (!sSQL1.toString().equals(""))
						sSQL1.replace(0, sSQL1.length(), "");

					sUnidProd = sUNProd[i];
					// The comparison ignores case. When the units differ, quantity and cost are
					// converted to the product's own unit.
					if (!rs.getString("CODUNID").toUpperCase().equals(sUNProd[i].toUpperCase())) {
						sSQL1.append("SELECT FATCONV FROM EQFATCONV WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? AND CODUNID=?");

						ps1 = con.prepareStatement(sSQL1.toString());
						ps1.setInt(1, Aplicativo.iCodEmp);
						ps1.setInt(2, ListaCampos.getMasterFilial("EQFATCONV"));
						ps1.setInt(3, rs.getInt("CODPROD"));
						ps1.setString(4, sUNProd[i]);

						rs1 = ps1.executeQuery();
						encontrou1 = rs1.next();

						if (encontrou1) {

							String qtde = sQtdeProd[i];
							BigDecimal bqtde = new BigDecimal("0");

							bqtde = new BigDecimal(qtde);

							String custo = sCustoProd[i];
							BigDecimal bcusto = new BigDecimal("0");

							bcusto = new BigDecimal(custo);

							BigDecimal bfat = new BigDecimal("0");

							bfat = rs1.getBigDecimal("FATCONV");

							// Quantity is multiplied and cost divided by the factor, both rounded
							// to 3 places. Example: 2 units at cost 60 with FATCONV 12 become
							// 24.000 units at cost 5.000.
							bqtde = bqtde.multiply(bfat).setScale(3, RoundingMode.HALF_EVEN);
							bcusto = bcusto.divide(bfat, 3, RoundingMode.HALF_EVEN);

							sCustoProd[i] = bcusto + "";
							sQtdeProd[i] = bqtde + "";
							sUnidProd = rs.getString("CODUNID");

							sFatorConv[i] = "S";
						} else {
							// Without a factor, the quantity and unit stay as in the XML and the
							// product is added to the sProdFAT report. sFatorConv stays unset when
							// the units already match.
							sFatorConv[i] = "F";
							sProdFAT = sProdFAT + "C\u00f3d.Prod: " + rs.getInt("CODPROD") + "  " + "Desc.Prod: "
									+ Tamanho(rs.getString("DESCPROD"), 100) + System.getProperty("line.separator")
									+ "Cod.Und. do Produto: " + rs.getString("CODUNID") + "     "
									+ "Cod.Unid do XML: " + sUNProd[i] + System.getProperty("line.separator")
									+ System.getProperty("line.separator");
						}
						
					}

					if (!sSQL1.toString().equals(""))
						sSQL1.replace(0, sSQL1.length(), "");
					
					// Limpa do map os itens que possam ter sido removidos da tabela.
					if (mapIndiceItemTabProd.containsKey(i)) {			
						
						int linhaMapa = mapIndiceItemTabProd.get(i);
						
						// Column 11 holds the item value. An entry whose row is out of range or
						// empty is dropped so the item is rebuilt below.
						if (linhaMapa < 0 || linhaMapa >= tabProd.getNumLinhas() || tabProd.getValor(linhaMapa, 11) == null) {
							mapIndiceItemTabProd.remove(i);
						}						
					}
					
					// Verifica se a linha do produto existe na tabela e apenas soma o valor.
					if (mapIndiceItemTabProd.containsKey(i)) {		
						
						int linhaExistente = mapIndiceItemTabProd.get(i);
						
						// Columns 11, 18, 14 and 26 must match the columns written further down
						// (value, IPI, other costs, net). Continuing here skips the consistency
						// check for this item.
						txtVlrProdCalc.setVlrBigDecimal( txtVlrProdCalc.getVlrBigDecimal().add(  Funcoes.strCurrencyToBigDecimal( tabProd.getValor(linhaExistente, 11).toString() ) ) );
						txtVlrIPICalc.setVlrBigDecimal( txtVlrIPICalc.getVlrBigDecimal().add(  Funcoes.strCurrencyToBigDecimal( tabProd.getValor(linhaExistente, 18).toString() ) ) );
						txtVlrOutrasCalc.setVlrBigDecimal( txtVlrOutrasCalc.getVlrBigDecimal().add( Funcoes.strCurrencyToBigDecimal( tabProd.getValor(linhaExistente, 14).toString() ) ) );
						txtVlrLiqCalc.setVlrBigDecimal( txtVlrLiqCalc.getVlrBigDecimal().add(  Funcoes.strCurrencyToBigDecimal( tabProd.getValor(linhaExistente, 26).toString() ) ) );
												
						rs.close();
						ps.close();
						
						// Closes the read transaction for each item when auto-commit is off.
						if (!con.getAutoCommit()) {
							con.commit();
						}
						continue;
					}
					
					tabProd.adicLinha();

					String codprod = rs.getString("CODPROD");
					tabProd.setValor(codprod, ind, 0);
					tabProd.setValor(sCodProdFor[i], ind, 1);
					tabProd.setValor(sCodBarrProdFor[i], ind, 2);
					tabProd.setValor(rs.getString("CODBARPROD"), ind, 3);
					tabProd.setValor(rs.getString("DESCPROD"), ind, 4);

					tabProd.setValor(sQtdeTribProd[i], ind, 5);
					tabProd.setValor(sQtdeProd[i], ind, 6);
					tabProd.setValor(sUnidProd, ind, 7);
					tabProd.setValor(Funcoes.strDecimalToStrCurrency(4, sPrecoProd[i]), ind, 8);
                                        
                                        BigDecimal bdVlrCompra = new BigDecimal(sPrecoProd[i]);
                                        BigDecimal bdVlrUltimaCompra = FuncoesProdutos.getVlrUltimaCompra(con, rs.getInt("CODPROD"), rs.getInt("CODALMOX"), "S");
                                        // Blue when the XML price is above the last purchase
                                        // value, red when it is equal or lower.
                                        if (bdVlrCompra.doubleValue() > bdVlrUltimaCompra.doubleValue()) {
                                            tabProd.setColColor(ind, 8, Color.BLUE, Color.WHITE);
                                        } else {
                                            tabProd.setColColor(ind, 8, Color.RED, Color.WHITE);
                                        }

					tabProd.setValor(sVLRDescProd[i], ind, 9);

					// The sale price column has this precedence: a single fixed price, then a
					// percentage markup on the XML price, then the registered base price.
					if (txtPrecoUnico.getVlrDouble() > 0) {

						tabProd.setValor(Funcoes.strDecimalToStrCurrency(2, txtPrecoUnico.getVlrString()), ind, 10);
					} else {
						
						if (txtPercCalcPreco.getVlrDouble() > 0) {
							// A comma decimal separator is turned into a dot so BigDecimal can
							// parse it. Example: 10.00 with 25% becomes 10.00 × 1.25 = 12.50.
							BigDecimal bdPreco = new BigDecimal(sPrecoProd[i].replace(",", "."));
							
							BigDecimal bdPercAcres = txtPercCalcPreco.getVlrBigDecimal().divide(new BigDecimal(100));
							
							BigDecimal bdFatorMult = BigDecimal.ONE.add(bdPercAcres);
							
							BigDecimal bdPrecoAjustado = bdPreco.multiply(bdFatorMult);
							
							tabProd.setValor(Funcoes.strDecimalToStrCurrency(2, bdPrecoAjustado+""), ind, 10);
						} else {
							tabProd.setValor(rs.getString("PRECOBASEPROD"), ind, 10);
						}
					}
					
					if (cbUsarAlmoxCad.getVlrString().equals("S")) {
						tabProd.setValor(rs.getString("CODALMOX"), ind, 34);
						tabProd.setValor(rs.getString("DESCALMOX"), ind, 35);						
					} else {
						tabProd.setValor(txtCodAlmox.getVlrString(), ind, 34);
						tabProd.setValor(txtDescAlmox.getVlrString(), ind, 35);							
					}

					tabProd.setValor(sVLRFCPProd[i], ind, 36); 
					tabProd.setValor(sVLRFCPSTProd[i], ind, 37); 					
					
					// With no registered conversion, only the first digit of the XML CFOP is
					// replaced. For example, 5102 becomes 1102 for a supplier in the same state
					// and 6102 becomes 2102 otherwise. This assumes a non-empty CFOP.
					sCFOPConv = buscaCFOPConv(sCFOPProd[i]);
					if (sCFOPConv==null) {
						if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
							sCFOPConv = "1" + sCFOPProd[i].substring(1);
						} else {
							sCFOPConv = "2" + sCFOPProd[i].substring(1);
						}
					}

					if (!sSQL2.toString().equals("")) {
						sSQL2.replace(0,sSQL2.length(),"");
					}
					sSQL2.append("SELECT ORIGFISC, CODTRATTRIB, REDFISC, TIPOFISC,");
					sSQL2.append("CODMENS, ALIQFISC, ALIQIPIFISC, TPREDICMSFISC, TIPOST, MARGEMVLAGR ");
					sSQL2.append("FROM LFBUSCAFISCALSP(?,?,?,?,?,?,?,?,?,?)");
					ps2 = con.prepareStatement(sSQL2.toString());
					ps2.setInt(1, ListaCampos.getMasterFilial("SGFILIAL"));
					ps2.setInt(2, Aplicativo.iCodEmp);
					ps2.setInt(3, ListaCampos.getMasterFilial("EQPRODUTO"));
					ps2.setInt(4, Integer.parseInt(codprod));
					ps2.setInt(5, Aplicativo.iCodEmp);
					ps2.setInt(6, ListaCampos.getMasterFilial("CPFORNECED"));
					ps2.setInt(7, txtCodFor.getVlrInteger());
					ps2.setInt(8, Aplicativo.iCodEmp);
					ps2.setInt(9, ListaCampos.getMasterFilial("EQTIPOMOV"));
					ps2.setInt(10, txtCodTipoMov.getVlrInteger());
					rs2 = ps2.executeQuery();
					OrigFisc = "";
					CodTrabTrib = "";
					TipoFisc = "";
					TipoST = "";
					RedFisc = new BigDecimal("0");
					TpRedIcmsFisc = "";
					AliqIPIFisc =  new BigDecimal("0");
					if (rs2.next()) {
                                               // CST 20 carrega origem, tributação e redução pelo que veio da nota
                                               if (sCSTICMSProd[i].equals("20") && !rs2.getString("CODTRATTRIB").equals("60")) {
                                                OrigFisc = sOrigProd[i];
                                                CodTrabTrib = sCSTICMSProd[i];
                                                RedFisc = new BigDecimal(sPERCREDICMSProd[i]);
                                               } else {
                                                OrigFisc = rs2.getString("ORIGFISC");
                                                CodTrabTrib = rs2.getString("CODTRATTRIB");
                                                RedFisc = new BigDecimal(rs2.getString("REDFISC")!=null ? rs2.getString("REDFISC") : "0");
                                               }
						TipoFisc =  rs2.getString("TIPOFISC");
						TipoST =  rs2.getString("TIPOST");
						AliqIPIFisc = new BigDecimal(rs2.getString("ALIQIPIFISC")!=null ? rs2.getString("ALIQIPIFISC") : "0");
						TpRedIcmsFisc = rs2.getString("TPREDICMSFISC");
					}
					
					boolean bCFOPComercio = true;

					boolean bCFOPIndustria = false;

					// The commerce CFOPs are skipped only for a service-only activity.
					if ((bAtivServico) && (!bAtivComercial) && (!bAtivIndustrial)) {
						bCFOPComercio = false;
					}

					if (bAtivIndustrial) {
						bCFOPIndustria = false;
					}

					// CFOPs 5910 and 6910 keep the converted CFOP. For the others, a fiscal
					// treatment of 60 gives 1403/2403 and 00 or 20 gives 1102/2102, chosen by
					// state.
					if ((!sCFOPProd[i].equals("5910")) && (!sCFOPProd[i].equals("6910"))) {

						if ((CodTrabTrib!=null) && (CodTrabTrib.equals("60"))) {

							if (bCFOPComercio) {
								if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
									sCFOPConv = "1403";
								} else {
									sCFOPConv = "2403";
								}
							}

							if (bCFOPIndustria) {

								if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
									sCFOPConv = "1401";
								} else {
									sCFOPConv = "2401";
								}

							}

						} 

						if ((CodTrabTrib!=null) && ((CodTrabTrib.equals("00")) || (CodTrabTrib.equals("20")))) {

							if (bCFOPComercio) {

								if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
									sCFOPConv = "1102";
								} else {
									sCFOPConv = "2102";
								}

							}

							if (bCFOPIndustria) {

								if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
									sCFOPConv = "1101";
								} else {
									sCFOPConv = "2101";
								}

							}

						}

					}					

					tabProd.setValor(sVLRProd[i], ind, 11);
					tabProd.setValor(sCFOPProd[i], ind, 12);
					tabProd.setValor(sCFOPConv, ind, 13);
					tabProd.setValor(sCSTIPIProd[i], ind, 15);
					tabProd.setValor(sBASEIPIProd[i], ind, 16);
					tabProd.setValor(sPERCIPIProd[i], ind, 17);
					tabProd.setValor(sVLRIPIProd[i], ind, 18);

					txtVlrOutrasItCompra.setVlrBigDecimal( new BigDecimal( sVLROUTRASProd[i] ) );

					// CST 60: zera os campos de ICMS e soma o ICMS ST em outras despesas
					if ((CodTrabTrib!=null) && ((CodTrabTrib.equals("60")))) {

						tabProd.setValor("0.00", ind, 19);
						tabProd.setValor("0.00", ind, 20);
						tabProd.setValor("0.00", ind, 21);
						tabProd.setValor("0.00", ind, 22);
						tabProd.setValor("0.00", ind, 23);

						txtVlrOutrasItCompra.setVlrBigDecimal( txtVlrOutrasItCompra.getVlrBigDecimal().add( new BigDecimal( sVLRICMSSTProd[i] ) ) );

					} else {
                                                                                                
                                                BigDecimal bdPercFCPProd = new BigDecimal(sPERCFCPProd[i]);
                                                BigDecimal bdPercICMSProd = new BigDecimal(sPERCICMSProd[i]);
                                                BigDecimal bdVlrICMSProd = new BigDecimal(sVLRICMSProd[i]);
                                                BigDecimal bdVlrFCPProd = new BigDecimal(sVLRFCPProd[i]);                                                
                                                // With FCP folded into ICMS, rate and value are
                                                // summed and stored back into the arrays. Example:
                                                // 18% + 2% = 20%, and 180.00 + 20.00 = 200.00.
                                                if (bAdicFCPaoICMS && bdPercFCPProd.doubleValue() > 0) {
                                                    txtVlrBaseICMSItCompra.setVlrBigDecimal( new BigDecimal( sBASEICMSProd[i] ) );                                                    
                                                    txtPercICMSItCompra.setVlrBigDecimal(new BigDecimal(0));
                                                    txtPercICMSItCompra.setVlrBigDecimal( bdPercICMSProd.add(bdPercFCPProd) );                                                    
                                                    txtVlrICMSItCompra.setVlrBigDecimal( bdVlrICMSProd.add(bdVlrFCPProd));
                                                    sPERCICMSProd[i] = Funcoes.transValor(txtPercICMSItCompra.getVlrString(), 2, false, ".");
                                                    sVLRICMSProd[i] = Funcoes.transValor(txtVlrICMSItCompra.getVlrString(), 2, false, ".");
                                                }
                                                
						tabProd.setValor(sBASEICMSProd[i], ind, 19);
						tabProd.setValor(sPERCICMSProd[i], ind, 20);
						tabProd.setValor(sVLRICMSProd[i], ind, 21);
						tabProd.setValor(sVLRICMSSTProd[i], ind, 22);
						tabProd.setValor(sBASEICMSSTProd[i], ind, 23);

					}
				
					tabProd.setValor(Funcoes.transValor(txtVlrOutrasItCompra.getVlrString(), 2, false, "."), ind, 14);

					tabProd.setValor(OrigFisc, ind, 27);  		// Origem do Produto
					tabProd.setValor(CodTrabTrib, ind, 28);  		// Tributação
					tabProd.setValor(TipoFisc, ind, 29);
					tabProd.setValor(TipoST, ind, 30); 	// Tipo Substituicao
					tabProd.setValor(RedFisc, ind, 31);
					tabProd.setValor(TpRedIcmsFisc, ind, 32);
					tabProd.setValor(AliqIPIFisc, ind, 33);
					                                        
                                        tabProd.setValor(sVLRFCPProd[i], ind, 36); 
                                        tabProd.setValor(sVLRFCPSTProd[i], ind, 37); 
					
					txtVlrProdItCompra.setVlrBigDecimal( new BigDecimal( sVLRProd[i] ) );

					// The item's share of the invoice product total, in percent. Example: 250 of
					// 1000 gives 25, so a freight of 40 assigns 10 to the item.
					dPerc = txtVlrProdItCompra.getVlrBigDecimal().doubleValue()
							/ txtVlrProdCompra.getVlrBigDecimal().doubleValue() * new BigDecimal(100).doubleValue();

					txtVlrIPIItCompra.setVlrBigDecimal( new BigDecimal( sVLRIPIProd[i] ) );

					if (txtVlrFreteCompra.getVlrBigDecimal().doubleValue() > 0) {
						
						txtVlrFreteItCompra.setVlrBigDecimal( txtVlrFreteCompra.getVlrBigDecimal().multiply( new BigDecimal( dPerc ) ).divide(new BigDecimal(100) ) );
						tabProd.setValor((txtVlrFreteItCompra.getVlrString() != null ? txtVlrFreteItCompra.getVlrString() : "0.00"), ind, 24);
					} else {
						txtVlrFreteItCompra.setVlrBigDecimal( new BigDecimal( 0 ) );
						tabProd.setValor("0.00", ind, 24);
					}

					if (txtVlrAdicCompra.getVlrBigDecimal().doubleValue() > 0) {
						txtVlrAdicItCompra.setVlrBigDecimal( txtVlrAdicCompra.getVlrBigDecimal().multiply( new BigDecimal( dPerc ) ).divide( new BigDecimal( 100 ) ) );
						tabProd.setValor((txtVlrAdicItCompra.getVlrString() != null ? txtVlrAdicItCompra.getVlrString() : "0.00"), ind, 25);
					} else {
						txtVlrAdicItCompra.setVlrBigDecimal( new BigDecimal( 0 ) );
						tabProd.setValor("0.00", ind, 25);
					}

					txtVlrDescItCompra.setVlrBigDecimal( new BigDecimal( sVLRDescProd[i] ));

                                        // Valores do FCP e FCP-ST
					txtVlrFCPItCompra.setVlrBigDecimal( new BigDecimal( sVLRFCPProd[i] ));
					txtVlrFCPSTItCompra.setVlrBigDecimal( new BigDecimal( sVLRFCPSTProd[i] ));                                        
                                        // Valor líquido do item da compra
					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrProdItCompra.getVlrBigDecimal() );

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrIPIItCompra.getVlrBigDecimal()) );

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrOutrasItCompra.getVlrBigDecimal()) );
                                        
                                        // FCP-ST is added only together with a positive FCP, and
                                        // neither is added when FCP is already inside ICMS.
                                        if (!bAdicFCPaoICMS && txtVlrFCPItCompra.getVlrBigDecimal().doubleValue() > 0) { // Só soma o FCP fora do ICMS
                                            txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrFCPItCompra.getVlrBigDecimal()) );
                                            txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrFCPSTItCompra.getVlrBigDecimal()) );
                                        }

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrFreteItCompra.getVlrBigDecimal()) );

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrAdicItCompra.getVlrBigDecimal()) );

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().subtract( txtVlrDescItCompra.getVlrBigDecimal()) );

					tabProd.setValor( Funcoes.transValor(txtVlrLiqItCompra.getVlrString(), 2, false, "."), ind, 26);                                        

					txtVlrProdCalc.setVlrBigDecimal( txtVlrProdCalc.getVlrBigDecimal().add( txtVlrProdItCompra.getVlrBigDecimal()) );

					txtVlrIPICalc.setVlrBigDecimal( txtVlrIPICalc.getVlrBigDecimal().add( txtVlrIPIItCompra.getVlrBigDecimal()) );

					txtVlrOutrasCalc.setVlrBigDecimal( txtVlrOutrasCalc.getVlrBigDecimal().add( txtVlrOutrasItCompra.getVlrBigDecimal()) );

					txtVlrLiqCalc.setVlrBigDecimal( txtVlrLiqCalc.getVlrBigDecimal().add( txtVlrLiqItCompra.getVlrBigDecimal()) );
					
					// Guarda a linha do item no map para evitar duplicidades
					mapIndiceItemTabProd.put(i, ind);	
					
					ind++;
				} else {
					// Unmatched items keep the raw XML values, with no unit conversion and no tax
					// lookup.
					tab.adicLinha();

					tab.setValor(sCodProdFor[i], ind1, 0);
					tab.setValor(sCodBarrProdFor[i], ind1, 1);
					tab.setValor(sUNProd[i], ind1, 2);
					tab.setValor(sQtdeTribProd[i], ind1, 3);
					tab.setValor(sQtdeProd[i], ind1, 4);
					tab.setValor(sPrecoProd[i], ind1, 5);
					tab.setValor(sDescProd[i], ind1, 6);
					tab.setValor(sNCMProd[i], ind1, 7);
					tab.setValor(sCFOPProd[i], ind1, 8);
					tab.setValor(sCSTIPIProd[i], ind1, 9);
					tab.setValor(sBASEIPIProd[i], ind1, 10);
					tab.setValor(sPERCIPIProd[i], ind1, 11);
					tab.setValor(sVLRIPIProd[i], ind1, 12);
					tab.setValor(sBASEICMSProd[i], ind1, 13);
					tab.setValor(sPERCICMSProd[i], ind1, 14);
					tab.setValor(sVLRICMSProd[i], ind1, 15);
					tab.setValor(sVLRICMSSTProd[i], ind1, 16);
					tab.setValor(sBASEICMSSTProd[i], ind1, 17);
					tab.setValor(sCSTICMSProd[i], ind1, 18);
					tab.setValor(sCSOSNProd[i], ind1, 19);

					ind1++;
				}

				// Checked after every item, so the label follows the running total. The button is
				// enabled only on an exact match and is never disabled in this method.
				if (txtVlrLiqCalc.getVlrBigDecimal().doubleValue() == txtVlrLiqCompra.getVlrDouble().doubleValue()) {

					lbStatus.setText("CONSISTENTE");
					lbStatus.setBackground(Color.BLUE);
					lbStatus.setVisible(true);
					txtVlrDifCalc.setVlrBigDecimal( new BigDecimal( 0 ) );
					btGerarCompra.setEnabled(true);

				} else {
					txtVlrDifCalc.setVlrBigDecimal( txtVlrLiqCompra.getVlrBigDecimal().subtract(txtVlrLiqCalc.getVlrBigDecimal() ) );

					// A difference of exactly one cent either way is still labeled consistent but
					// does not enable the button.
					if ((txtVlrDifCalc.getVlrBigDecimal().doubleValue() == new BigDecimal(0.01).doubleValue()) || (txtVlrDifCalc.getVlrBigDecimal().doubleValue() == new BigDecimal(-0.01).doubleValue())) {
						lbStatus.setText("CONSISTENTE");
						lbStatus.setBackground(Color.BLUE);
					} else {
						lbStatus.setText("INCONSISTENTE");
						lbStatus.setBackground(Color.RED);
					}

					lbStatus.setVisible(true);
				}
				rs.close();
				ps.close();
				if (!con.getAutoCommit())
					con.commit();
				if (!sSQL.toString().equals(""))
				sSQL.replace(0,sSQL.length(),"");
			}
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao montar a tabela!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}
}
