package br.com.torsalio.modulos.pad;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JComboBoxPad;

public class EOrdServico extends EVD implements PostListener, CarregaListener,
		FocusListener, ActionListener, InsertListener, DeleteListener,
		JComboBoxListener {

	private JComboBoxPad cbTipoExec = null;

	/**
	 * Prints the service order as text pages, then previews or prints them even if an error was
	 * reported. rs must be positioned before the first row and be scrollable; column 1 must hold
	 * the item count compared against contItem.
	 */
	public void imprimeTexto(Connection con, boolean bVisualizar,
			ResultSet rs, String sVias, int iCodOS, String sTipoOS,
			int iCodCli, boolean bUsaRef, boolean bUsaCodBarras,
			String Status, String sTipoProd) {

		String sLinhaComp = Funcoes.replicate("-", 135);
		Vector<?> vDesc = null;
		Vector<?> vObs = null;
		ImprimeOS imp = new ImprimeOS("", con);
		boolean bImpOK = false;
		int linPag = imp.verifLinPag() - 1;
		boolean bRec = false;
		boolean bImpSoma = false;
		boolean bImpCab = true;
		boolean bprimPesq = true;
		boolean bUsarDescOS = false;
		boolean bAbriueNaoFechou = false;
		int casaDecFin = Aplicativo.casasDecFin;
		// Row at which a page is closed and a partial total printed.
		int maxLine = 56;
		int maxLinep = 23;
		int iLinha = 0;
		int contItem = 0;
		int iQtdItem = 0;
		float fPrcTotal = 0;
		float fDescTotal = 0;
		double dSubTotal = 0;
		BigDecimal bdTotalItem = new BigDecimal(0);
		BigDecimal bdTotProdutos = new BigDecimal(0);
		BigDecimal bdTotServico = new BigDecimal(0);
		BigDecimal bdSubTotal = new BigDecimal(0);
		// Guarda o total do produto que esta sendo dividido em series
		BigDecimal bdSomaProducao = new BigDecimal(0);
		// Variavel para guardar a hora.
		String sHora = "";
		// Caso seja produtos (caracteristicas).
		String sCaracProd = null;
		// Hora atual impressa no cabecalho
		Calendar cHora = Calendar.getInstance();
		String sTitulo = "";

		// Status must be non-null. Any value other than "F" prints the conference title.
		if (!Status.equals("F")) {
			sTitulo = "CONFERÊNCIA DA OS";
		} else {
			sTitulo = "ORDEM DE SERVIÇO";
		}

		try {

			imp.limpaPags();

			imp.setTitulo("ORDEM DE SERVICO");
			
			String[] sVal = imp.getValCab();

			// Taken once before the loop so every page header shows the same time.
			sHora = 
					Funcoes.strZero(String.valueOf(cHora.get(Calendar.HOUR_OF_DAY)),2) + ":" +
					Funcoes.strZero(String.valueOf(cHora.get(Calendar.MINUTE)),2) + ":" +
					Funcoes.strZero(String.valueOf(cHora.get(Calendar.SECOND)),2);

			while (rs.next()) {
				
				// Reads as C ? (skip services) : (S and not a service). With "C" only non-service
				// rows print, with "S" only services, with any other value every row. TIPOPROD
				// must be non-null.
				if (sTipoProd.equals("C") ? rs.getString("TIPOPROD").equals(
						"S") : sTipoProd.equals("S")
						&& !rs.getString("TIPOPROD").equals("S")) {
					continue;
				}

				// Row 0 means a fresh page. The header is printed and the page is marked open
				// until its footer is written.
				if (imp.pRow() == 0) {
					bAbriueNaoFechou = true;
					imp.sexto();
					imp.montaCab();
					// For system 2 with execution type "T" and only services, the header values
					// are reloaded through montaCabFornec, so sVal changes for this and later
					// pages.
					if ((Aplicativo.iCodSis == 2) && (cbTipoExec.getVlrString().equals("T"))&&(sTipoProd.equals("S"))){
						imp.montaCabFornec(2612);
						sVal = imp.getValCab();	
					}
				    imp.say(1, imp.normal());
					imp.say(0, "+" + Funcoes.replicate("-",78) + "+");
					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(60, "Código OS: " + rs.getString("CODOS"));
					imp.say(80, "|");

					imp.say(2,
							imp.expandido() + sTitulo
									+ imp.retiraExpandido());

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Emitente: "+sVal[0].trim());
					imp.say(72, "PÁG: " + Funcoes.alinhaDir(imp.getPagAtual()+1,2));
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Fone:" + sVal[1]);
					imp.say(24, "Fax:" + sVal[2]);
					imp.say(48, "Dt.Emissão: "+ Funcoes.dateToStrDate(new Date()));
					imp.say(71, sHora);	
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "End.: "+sVal[6].trim()+" No.:"+sVal[7].trim()+" - "+sVal[9].trim());
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "CNPJ: "+sVal[10].trim()+"   Insc.Est.:"+sVal[11].trim());
					imp.say(62, "ID.USU.: "+ Aplicativo.strUsuario.toUpperCase());
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");					
					imp.say(3, "Abert.: "+ Funcoes.sqlDateToStrDate(rs.getDate("DTOS")) + "-" + rs.getTime("HINS"));
					// HORAFECHAM is null-checked so an order not yet closed prints an empty time.
					imp.say(31, "Fecham.: "+ Funcoes.sqlDateToStrDate(rs.getDate("DATAFECHAM")) + "-" + (rs.getString("HORAFECHAM")!=null?rs.getTime("HORAFECHAM"):""));
					imp.say(60, "Reaber.: "+ Funcoes.sqlDateToStrDate(rs.getDate("DTREABERTA")) );
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "+" + Funcoes.replicate("-",78) + "+");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Cliente: "+( (rs.getString("RAZCLI")!=null)?rs.getString("RAZCLI").trim()+"-"+rs.getInt("CODCLI"):"" ) );
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Endereço:"+
							( (rs.getString("ENDCLI")!=null)?rs.getString("ENDCLI").trim()+
									((rs.getString("NUMCLI")!=null)? " , "+rs.getString("NUMCLI").trim():"") +
									((rs.getString("BAIRCLI")!=null)?" - "+rs.getString("BAIRCLI").trim():"") +
									((rs.getString("CIDCLI")!=null)?" / "+rs.getString("CIDCLI").trim():"") +
									((rs.getString("UFCLI")!=null)?" - "+rs.getString("UFCLI").trim():""):"" ) );
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Fone/Fax:"+
							(rs.getString("FONECLI")!=null?Funcoes.setMascara(rs.getString("FONECLI").trim(),"####-####"):"")+
							" / "+
							(rs.getString("FAXCLI")!=null?Funcoes.setMascara(rs.getString("FAXCLI").trim(),"####-####"):""));
					imp.say(43, "Cont:"+
								(rs.getString("ContCli")!=null?rs.getString("ContCli").trim():""));
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					// CPF is shown when present; otherwise the CNPJ mask is applied.
					imp.say(3, (	(rs.getString("CpfCli")!=null)?"CPF:"+Funcoes.setMascara(rs.getString("CpfCli"),"###.###.###-##"):
							"CNPJ:"+Funcoes.setMascara(rs.getString("CnpjCli"),"##.###.###/####-##") ));
					imp.say(43, (	(rs.getString("RgCli")!=null)?"RG: "+rs.getString("RgCli") :
                        "I.E.:"+(rs.getString("InscCli")!=null?rs.getString("InscCli"):"") ) );
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",78) + "+");
					imp.pulaLinha(1, imp.normal());
					imp.say(1, "|");
					imp.say(3, "Serviço: "+(	(rs.getString("DESCSERVOS")!=null)?rs.getString("DESCSERVOS").trim():""	));
					imp.say(80, " |");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(1, "|");
					// Comparing from the literal keeps a null GARANSERVOS as "NÃO"; only "2"
					// prints "SIM".
					imp.say(3, "Garantia: "+(	("2".equals(rs.getString("GARANSERVOS")))?"SIM":"NÃO" ));
					imp.say(17, "Técnico/Mecânico: ");
					imp.say(53, "Prev.conclusão: "+Funcoes.sqlDateToStrDate(rs.getDate("PREVCONCSERVOS")));
					imp.say(80, " |");

					imp.pulaLinha(1, imp.normal());
					// "A" adds the appliance block and "V" the vehicle block; other types add
					// none. Each block ends on a new line so the item header starts cleanly.
					if (sTipoOS.equals("A")){
					  imp.say(0,"+" + Funcoes.replicate("-",78) + "+");
					  imp.pulaLinha(1, imp.normal());
					  imp.say(1, "|");					
					  imp.say(3, "Aparelho: "+(	(rs.getString("DESCAPAR")!=null)?rs.getString("DESCAPAR").trim():""	));
					  imp.say(36,"Marca: "+(	(rs.getString("DESCMARCA")!=null)?rs.getString("DESCMARCA").trim():""	));
					  imp.say(55,"Modelo: "+(	(rs.getString("DESCMOD")!=null)?rs.getString("DESCMOD").trim():""	));
					  imp.say(80, " |");
					
					  imp.pulaLinha(1, imp.normal());
					  imp.say(1, "|");
					  imp.say(3, "Voltagem: "+( (rs.getString("VOLTAGAPAR")!=null)?rs.getString("VOLTAGAPAR").trim():"") );
					  imp.say(17,"No.Serie: "+( (rs.getString("NUMSERIEAPAR")!=null)?rs.getString("NUMSERIEAPAR").trim():"") );
					  imp.say(80, " |");
					  imp.pulaLinha(1, imp.normal());
				    } else if (sTipoOS.equals("V")) {
					  imp.say(0,"+" + Funcoes.replicate("-",78) + "+");
					  imp.pulaLinha(1, imp.normal());
					  imp.say(1, "|");					
					  imp.say(3, "Veículo:"+(	(rs.getString("DESCVEIC")!=null)?rs.getString("DESCVEIC").trim():""	));
					  imp.say(40,"Cor:"+(	(rs.getString("DESCCORVEIC")!=null)?rs.getString("DESCCORVEIC").trim():""	));
					  imp.say(65,"Placa:"+(	(rs.getString("PLACAVEIC")!=null)?rs.getString("PLACAVEIC").trim():""	));
					  imp.say(80, " |");
					
					  imp.pulaLinha(1, imp.normal());
					  imp.say(1, "|");
					  imp.say(3, "Chassi: "+( (rs.getString("CHASSIVEIC")!=null)?rs.getString("CHASSIVEIC").trim():"") );
					  imp.say(42,"No.Motor: "+( (rs.getString("MOTORVEIC")!=null)?rs.getString("MOTORVEIC").trim():"") );
					  imp.say(80, " |");
					  imp.pulaLinha(1, imp.normal());

					  imp.say(1, "|");
					  imp.say(3, "Kilometragem: "+( (rs.getString("KMVEIC")!=null)?rs.getString("KMVEIC").trim():"") );
					  imp.say(42,"Motorista: ");
					  imp.say(80, " |");
					  imp.pulaLinha(1, imp.normal());
				    }
					// Column borders at 0, 9, 13, 15, 57, 68 and 80 match the positions used by
					// each item row below.
					imp.say(0,"|" + Funcoes.replicate("-",7) + "+");
					imp.say(10,Funcoes.replicate("-",3) + "+");
					imp.say(14,Funcoes.replicate("-",1) + "+");
					imp.say(16,Funcoes.replicate("-",41) + "+");
					imp.say(58,Funcoes.replicate("-",10) + "+");
					imp.say(69,Funcoes.replicate("-",11) + "+");

					imp.pulaLinha(1, imp.normal());
					imp.say(0,"|");
					imp.say(3," QTD");
					imp.say(9,"|UN");
					if (sTipoProd.equals("C")) {
						imp.say(13,"|T|Descrição Produtos");
					} else if (sTipoProd.equals("S")) {
						imp.say(13,"|T|Descrição Serviços");
					} else {
						imp.say(13,"|T|Descrição Produtos/Serviços");
					}
					if (bUsaRef) {
						imp.say(52, "Ref. |");
					} else if (bUsaCodBarras) {
						imp.say(49, "Cod.Bar.|");
					} else {
						imp.say(52, "Cod. |");
					}
					imp.say(58," Unitario |");
					imp.say(72,"Total");					
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0,"|" + Funcoes.replicate("-",7) + "+");
					imp.say(10,Funcoes.replicate("-",3) + "+");
					imp.say(14,Funcoes.replicate("-",1) + "+");
					imp.say(16,Funcoes.replicate("-",41) + "+");
					imp.say(58,Funcoes.replicate("-",10) + "+");
					imp.say(69,Funcoes.replicate("-",11) + "+");
				}

				// Compound assignment narrows to int after each add. Example: 0 + 1.5 gives 1,
				// then 1 + 1.5 gives 2.
				iQtdItem += rs.getFloat("QTDITOS");
				// Gross value of this row only, replaced on each row. Example: 2 × 15.50 = 31.00.
				fPrcTotal = rs.getFloat("QTDITOS") * rs.getFloat("PRECOITOS");
				fDescTotal += rs.getFloat("PRECOITOS") - rs.getFloat("VLRLIQITOS");

				// An item is cancelled when STATUSITOS is "CA" or CANCITOS is "S". Both columns
				// are null-checked.
				if ((rs.getString("STATUSITOS")!=null && rs.getString("STATUSITOS").equals("CA")) || (rs.getString("CANCITOS")!=null && rs.getString("CANCITOS").equals("S"))) {
					// Dividing by 1 with scale casaDecFin and rounding mode 4 (half-up) trims the
					// binary tail of the float. Example: new BigDecimal(31.1f) is
					// 31.1000003814697265625, which becomes 31.10 with 2 decimals.
					bdTotalItem = bdTotalItem.add(new BigDecimal(fPrcTotal)
							.divide(new BigDecimal(1), casaDecFin, 4));
				}
				// Product and service totals take the gross quantity times price of every row,
				// including cancelled ones. Anything whose TIPOPROD is not "S" counts as a
				// product.
				if (rs.getString("TIPOPROD").equals("S")) {
					 bdTotServico = bdTotServico.add(new BigDecimal(fPrcTotal).divide(new BigDecimal(1),casaDecFin, 4));
				} else {
					 bdTotProdutos = bdTotProdutos.add(new BigDecimal(fPrcTotal).divide(new BigDecimal(1),casaDecFin, 4));
				}

				imp.pulaLinha(1, imp.normal());
				imp.say(0,"| " + String.valueOf(rs.getFloat("QTDITOS")));
				imp.say(9,"|" +(rs.getString("CODUNID")!=null?rs.getString("CODUNID").trim():""));
				imp.say(13,"|" + rs.getString("TIPOPROD"));

				// Description width depends on which code column is shown: 29 with reference, 27
				// with barcode, 35 with product code. REFPROD and CODBARPROD are trimmed without a
				// null check.
				if (bUsaRef) {
					imp.say(15, "|" + ( (rs.getString("DESCPROD")!=null)?(rs.getString("DESCPROD").length() > 29)?
								rs.getString("DESCPROD").substring(0,29).trim():rs.getString("DESCPROD").trim() : "" ));
					imp.say(44, rs.getString("REFPROD").trim());
				} else if (bUsaCodBarras) {
					imp.say(15, "|" + ( (rs.getString("DESCPROD")!=null)?(rs.getString("DESCPROD").length() > 27)?
							rs.getString("DESCPROD").substring(0, 27).trim() : rs.getString("DESCPROD").trim() : "" ));
					imp.say(44,rs.getString("CODBARPROD").trim());
				} else {
					imp.say(15, "|" + ( (rs.getString("DESCPROD")!=null)?(rs.getString("DESCPROD").length() > 35)?
								rs.getString("DESCPROD").substring(0,35).trim() : rs.getString("DESCPROD").trim() : "" ));
					imp.say(49, Funcoes.alinhaDir(rs.getInt("CODPROD"),7));
				}
						
				imp.say(57,"|" + Funcoes.strDecimalToStrCurrency(9,casaDecFin, (rs.getString("PRECOITOS")!=null?rs.getString("PRECOITOS").trim():"") ));

				if ((rs.getString("STATUSITOS")!=null && rs.getString("STATUSITOS").equals("CA")) || (rs.getString("CANCITOS")!=null && rs.getString("CANCITOS").equals("S"))) {
					imp.say(68,"|");
					imp.say(70,"CANCELADO");
					imp.say(70,"CANCELADO");
				} else {
					imp.say(68,"|" + Funcoes.strDecimalToStrCurrency(11,2,(rs.getString("VLRLIQITOS")!=null?rs.getString("VLRLIQITOS").trim():"")));
					bdSubTotal.add(rs.getBigDecimal("VLRLIQITOS"));
					// Only non-cancelled items feed the partial total shown with "Parc.".
					dSubTotal += rs.getDouble("VLRLIQITOS");
				}

				imp.say(80, "|");

				contItem++;

				// A page is closed either when column 1 of the row equals the number of printed
				// items (last item) or when the row reaches maxLine. Skipped rows never increment
				// contItem, so under a filter this test may not match; the page is then closed by
				// the block after the loop.
				if ((rs.getInt(1) == contItem) || (imp.pRow() == maxLine)) {

					iLinha = imp.pRow();

					// Último item a ser impresso.
					if (rs.getInt(1) == contItem) {

						if (bImpSoma) {
							bImpSoma = false;
							iLinha = imp.pRow();
							imp.pulaLinha(1, imp.normal());
							imp.say(0, "|");
							imp.say(9, "| ");
							imp.say(13,"|");
							imp.say(15, "| TOTAL DO PRODUTO");
							imp.say(57, "| ");
							imp.say(68, "|");
							imp.say(69, Funcoes.strDecimalToStrCurrency(11, casaDecFin, bdSomaProducao.toString()));
							bdSomaProducao = new BigDecimal(0);
							imp.say(80, "|");
						}

						// The order discount takes precedence. The item discount line appears only
						// when the order discount is zero.
						if (rs.getFloat("VLRDESCOS") > 0
								|| rs.getFloat("VLRDESCITOS") > 0) {
							bUsarDescOS = true;
						}

						if (bUsarDescOS) {

							if (rs.getFloat("VLRDESCOS") > 0) {

								imp.pulaLinha(1, imp.normal());
								imp.say(0, "|");
								imp.say(9, "| ");
								imp.say(13,"|");
								imp.say(15, "| DESCONTO (-)");
								imp.say(57, "| ");
								imp.say(68, "|");
								imp.say(69,Funcoes.strDecimalToStrCurrency(11,casaDecFin, (rs.getString("VLRDESCOS")!=null?rs.getString("VLRDESCOS").trim():"") ));
								imp.say(80, "|");

							} else if (rs.getFloat("VLRDESCITENS") > 0) {

								iLinha = imp.pRow();
								imp.pulaLinha(1, imp.normal());
								imp.say(0, "|");
								imp.say(9, "| ");
								imp.say(13,"|");
								imp.say(15, "| DESCONTO NOS ITENS (-)");
								imp.say(57, "| ");
								imp.say(68, "|");
								imp.say(69,Funcoes.strDecimalToStrCurrency(11,casaDecFin, (rs.getString("VLRDESCITENS")!=null?rs.getString("VLRDESCITENS").trim():"") ));
								imp.say(80, "|");
							}							
							
						}

						iLinha = imp.pRow();
						
						// Pads with empty bordered rows until row 23, so short orders keep a fixed
						// frame. Example: iLinha 18 gives 5 blank rows; at 23 or beyond, none.
						for (int y = 0; y < (23-iLinha); y++) {
								imp.pulaLinha(1, imp.normal());
								imp.say(0,"|");
								imp.say(9,"|");
								imp.say(13,"|");
								imp.say(15,"|");
								imp.say(57,"| ");
								imp.say(68,"|");
								imp.say(80,"|");
						}

					}
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",7) + "+");
					imp.say(10,Funcoes.replicate("-",3) + "+");
					imp.say(14,Funcoes.replicate("-",1) + "+");
					imp.say(16,Funcoes.replicate("-",41) + "+");
					imp.say(58,Funcoes.replicate("-",10) + "+");	
					imp.say(69,Funcoes.replicate("-",11) + "+");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(1, "|" + Funcoes.alinhaDir(iQtdItem, 7));
					imp.say(9, "|---|");
					imp.say(15, "Vend.:"+
							( (rs.getString("NomeVend")!=null)?(rs.getString("NomeVend").length() > 10)?
							rs.getString("NomeVend").substring(0,10) : rs.getString("NomeVend").trim() : "" ) );
					imp.say(32, "|Pg.:"+
								 ( (rs.getString("DESCPLANOPAG")!=null)?(rs.getString("DESCPLANOPAG").length() > 35)?
								 rs.getString("DESCPLANOPAG").substring(0,15):rs.getString("DESCPLANOPAG").trim() : "" ) );

					// "Parc." marks a page closed by reaching maxLine; the value is then the
					// running sum so far. On the last page the mixed listing uses the order's
					// VLRLIQOS instead of the summed items.
					if (sTipoProd.equals("C")) {
						if (iLinha == maxLine) {
							imp.say(58, "|Parc.:");
						} else {
							imp.say(58, "|Total:");
						}
						imp.say(68, Funcoes.strDecimalToStrCurrency(13,2, bdTotProdutos.toString()));
					} else if (sTipoProd.equals("S")) {
						if (iLinha == maxLine) {
							imp.say(58, "|Parc.:");
						} else {
							imp.say(58, "|Total:");
						}
						imp.say(68, Funcoes.strDecimalToStrCurrency(13,2, bdTotServico.toString()));
					} else {
						if (iLinha == maxLine) {
							imp.say(58, "|Parc.:");
							imp.say(68,	Funcoes.strDecimalToStrCurrency(13,2, String.valueOf(dSubTotal)));
						} else {
							imp.say(58, "|Total:");
							imp.say(68,	Funcoes.strDecimalToStrCurrency(13,2, (rs.getString("VLRLIQOS")!=null?rs.getString("VLRLIQOS").trim():"")));
						}
					}
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",7) + "+");
					imp.say(10,Funcoes.replicate("-",3) + "+");
					imp.say(14,Funcoes.replicate("-",43) + "+");
					imp.say(58,Funcoes.replicate("-",22) + "+");	
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"|");
					// Only the "A" listing prints the separate services total.
					if (sTipoProd.equals("A")){
						imp.say(2, "Total Serviços:");
						imp.say(18,Funcoes.strDecimalToStrCurrency(11,2, bdTotServico.toString()));
					}
					imp.say(50, "| Ass.: ");
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",48) + "+");
					imp.say(50,Funcoes.replicate("-",29) + "+");
					imp.pulaLinha(1, imp.normal());
					// Notes are cut to 72 characters. The regex replaces only the two-character
					// newline-tab sequence; a lone newline stays.
					imp.say(0,"|OBS.: "+ ( (rs.getString("OBSOS")!=null && !rs.getString("OBSOS").trim().equals(""))?
									( (rs.getString("OBSOS").length() > 72)?
									rs.getString("OBSOS").substring(0,72):rs.getString("OBSOS") ).replaceAll("\n\t", " "):"" )    );
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",78) + "+");

					imp.pulaLinha(1, imp.normal());
					imp.say(2, "Acme Sistemas - www.acmesistemas.example");
					imp.pulaLinha(1, imp.normal());
					
					// Resetting the position makes the next row see pRow() == 0 and start a new
					// page with a full header. incPags moves the page number printed as
					// getPagAtual()+1.
					imp.setPrc(0, 0);
					imp.incPags();
					bAbriueNaoFechou = false;					
				}
			}

			// Fecha a ultima pagina caso tenha ficado aberta
			if (bAbriueNaoFechou) {
				// The loop leaves the cursor after the last row, so this rewinds to the first row
				// to read order-level columns (vendor, plan, totals, notes). It needs a scrollable
				// ResultSet; a forward-only one throws SQLException here, which the handler below
				// reports.
				rs.beforeFirst();
				rs.next();

				// This footer repeats the one inside the loop, so layout changes must be made in
				// both.
				imp.pulaLinha(1, imp.normal());
				imp.say(0,"+" + Funcoes.replicate("-",7) + "+");
				imp.say(10,Funcoes.replicate("-",3) + "+");
				imp.say(14,Funcoes.replicate("-",1) + "+");
				imp.say(16,Funcoes.replicate("-",41) + "+");
				imp.say(58,Funcoes.replicate("-",10) + "+");	
				imp.say(69,Funcoes.replicate("-",11) + "+");	

				imp.pulaLinha(1, imp.normal());
				imp.say(1, "|" + Funcoes.alinhaDir(iQtdItem, 7));
				imp.say(9, "|---|");
				imp.say(15, "Vend.:"+
						( (rs.getString("NomeVend")!=null)?(rs.getString("NomeVend").length() > 10)?
						rs.getString("NomeVend").substring(0,10) : rs.getString("NomeVend").trim() : "" ) );
				imp.say(32, "|Pg.:"+
							 ( (rs.getString("DESCPLANOPAG")!=null)?(rs.getString("DESCPLANOPAG").length() > 35)?
							 rs.getString("DESCPLANOPAG").substring(0,15):rs.getString("DESCPLANOPAG").trim() : "" ));
					
				if (sTipoProd.equals("C")) {
					if (iLinha == maxLine) {
						imp.say(58, "|Parc.:");
					} else {
						imp.say(58, "|Total:");
					}
					imp.say(68, Funcoes.strDecimalToStrCurrency(13,2, bdTotProdutos.toString())  );
				} else if (sTipoProd.equals("S")) {
					if (iLinha == maxLine) {
						imp.say(58, "|Parc.:");
					} else {
						imp.say(58, "|Total:");
					}
					imp.say(68, Funcoes.strDecimalToStrCurrency(13,2, bdTotServico.toString())  );
				} else {
					if (iLinha == maxLine) {
						imp.say(58, "|Parc.:");
						imp.say(68,	Funcoes.strDecimalToStrCurrency(13,2, String.valueOf(dSubTotal))  );
					} else {
						imp.say(58, "|Total:");
						imp.say(68,	Funcoes.strDecimalToStrCurrency(13,2, (rs.getString("VLRLIQOS")!=null?rs.getString("VLRLIQOS").trim():"")  ));
					}				
				}				
				
				imp.say(80, "|");
				
				imp.pulaLinha(1, imp.normal());
				imp.say(0,"+" + Funcoes.replicate("-",7) + "+");
				imp.say(10,Funcoes.replicate("-",3) + "+");
				imp.say(14,Funcoes.replicate("-",43) + "+");
				imp.say(58,Funcoes.replicate("-",22) + "+");	
				
				imp.pulaLinha(1, imp.normal());
				imp.say(0,"|");
				if (sTipoProd.equals("A")){
					imp.say(2, "Total Serviços:");
					imp.say(18,Funcoes.strDecimalToStrCurrency(11,2, bdTotServico.toString()));
				}
				imp.say(50, "| Ass.: ");
				imp.say(80, "|");

				imp.pulaLinha(1, imp.normal());
				imp.say(0,"+" + Funcoes.replicate("-",48) + "+");
				imp.say(50,Funcoes.replicate("-",29) + "+");
				imp.pulaLinha(1, imp.normal());
				imp.say(0,"|OBS.: "+( (rs.getString("OBSOS")!=null && !rs.getString("OBSOS").trim().equals(""))?
								( (rs.getString("OBSOS").length() > 72)?
								rs.getString("OBSOS").substring(0,72):rs.getString("OBSOS") ).replaceAll("\n\t", " "):"" ) );
				imp.say(80, "|");

				imp.pulaLinha(1, imp.normal());
				imp.say(0,"+" + Funcoes.replicate("-",78) + "+");

				imp.pulaLinha(1, imp.normal());
				imp.say(2, "Acme Sistemas - www.acmesistemas.example");
				imp.pulaLinha(1, imp.normal());
				imp.setPrc(0, 0);
				imp.incPags();
				bAbriueNaoFechou = false;
			}
			imp.fechaGravacao();
			// Commits only when the connection is not in auto-commit mode, after the pages are
			// written.
			if (!con.getAutoCommit()) {
				con.commit();
			}

		} catch (SQLException err) {
			Funcoes.mensagemErro(null,
					"Erro SQL ao consultar a tabela de Ord.de Serviço(OS)!"
							+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		} catch (Exception err) {
			Funcoes.mensagemErro(null, "Erro ao gerar Ord.de Serviço(OS)!"
					+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		} finally {
			vDesc = null;
			vObs = null;
		}

		// Runs after any caught error, so pages built up to that point are still shown or printed.
		if (bVisualizar) {
			imp.preview(this);
		} else {
			imp.print();
		}
	}
	
}
