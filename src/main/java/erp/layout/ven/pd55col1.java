/*
 * Prints a sale ticket as a boxed text layout through an ImprimeOS printer, one pass over the
 * sale-item rows in rs. Whenever the printer reports row 0, it prints a header box with the
 * company data from getValCab, the sale and client details, and the item table heading. Each row
 * then adds an item line, plus optional observation, flavor and topping lines. When the first
 * column of the row equals the count of items printed so far, it prints totals and a footer and
 * resets the counters. Finishing calls fechaGravacao; any exception is reported and yields false.
 */
package erp.layout.ven;

import br.com.torsalio.modulos.gre.EVendaSor;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.elsatia.componentes.ImprimeOS;
import org.elsatia.layout.componentes.Leiaute;

/**
 * Layout whose only member is the imprimir override; every box line it draws spans columns 1 to
 * 55.
 */
public class pd55col1 extends Leiaute {
	/**
	 * Expects rs to be positioned before its first row, since the loop starts with next(); returns
	 * true only after every row is printed and fechaGravacao has run.
	 */
	@Override
	public boolean imprimir(ResultSet rs, ResultSet rsRec, ImprimeOS imp) {
		boolean bRec = false;
		boolean linhadiv = false;
		boolean bRetorno = false;
		String[] sVal = null;
		// Decimal places used both to round the running total and to format the unit price, item
		// value and total columns.
		int casaDecFin = Aplicativo.casasDecFin;
		int i = 0;
		int j = 0;
		int maxLine = 27;
		int contItem = 0;
		int iQtdItem = 0;
		// Sabores[i] names the flavor flagged by column SABOR(i+1), and Caldas[j] the topping
		// flagged by CALDA(j+1); shorter arrays than 35 and 10 entries make the loops below throw,
		// which lands in the generic catch.
		String[] Sabores = EVendaSor.Sabores;
		String[] Caldas = EVendaSor.Caldas;
		BigDecimal bdTotalItem = new BigDecimal(0);
		String sHora = "";
		String sCompos = null;
		String sCompl = null;
		String sInd = "";
		Calendar cHora = Calendar.getInstance();
		try {
			imp.limpaPags();
			imp.setTitulo( "Comanda de Venda." );
			sVal = imp.getValCab();                       
			// Builds the print time as HH:MM:SS with each field padded to two digits, e.g. 9h5m30s
			// gives "09:05:30"; it is read once, so every page of this call shows the same time.
			sHora = Funcoes.strZero( String.valueOf( cHora.get( Calendar.HOUR_OF_DAY ) ), 2 ) + ":" + Funcoes.strZero( String.valueOf( cHora.get( Calendar.MINUTE ) ), 2 ) + ":"
					+ Funcoes.strZero( String.valueOf( cHora.get( Calendar.SECOND ) ), 2 );
			
			bRec = rsRec.next();
			
			while ( rs.next() ) {

				// The header block is printed only when the current print row is 0, which is the
				// case on the first row and after the footer moves the position back with
				// setPrc(0, 0).
				if ( imp.pRow() == 0 ) {
					imp.montaCab();
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "+"+Funcoes.replicate( "-", 52 ) +"+");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|");
					imp.say(2, sVal[ 0 ].trim());
					imp.say(55, "|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|");
					imp.say(2, "Fone: "+Funcoes.setMascara( sVal[1], "####-####"));
					imp.say(55, "|");		
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|");
					imp.say(2, "e-mail: "+sVal[3].trim());
					imp.say(55, "|");						
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "+"+Funcoes.replicate( "-", 52 ) +"+");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|");
					imp.say(2, "Pedido: "+rs.getString( "CODVENDA" ));
					imp.say( 20, "Data: " + Funcoes.sqlDateToStrDate( rs.getDate( "DTEMITVENDA" ) ));
					imp.say( 38, "Hora: " + sHora );	
					imp.say(55, "|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|");
					imp.say(2, "N.Mesa: "+rs.getString( "CODMESA" ));
					imp.say( 20, "N.Docto: " + rs.getString( "DOCVENDA" ));
					imp.say(55, "|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|");
					// A client with RAZCLI "ACME " and CODCLI 7 prints "Cliente: ACME - 7"; a null
					// RAZCLI leaves only the label.
					imp.say(2, "Cliente: "+ (( rs.getString( "RAZCLI" )!=null )?rs.getString( "RAZCLI" ).trim()+" - "+rs.getInt( "CODCLI" ):""));
					imp.say(55, "|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|");
					// Pieces are appended only when non-null, e.g. "Rua A , 10 / Lages - SC"; a
					// null ENDCLI drops number, city and state as well.
					imp.say(2, "End: "+(( rs.getString( "ENDCLI" )!=null )?rs.getString( "ENDCLI" ).trim() +
					         ( ( rs.getString( "NUMCLI" ) != null ) ? " , " + rs.getString( "NUMCLI" ).trim() : "" ) +
					         ( ( rs.getString( "CIDCLI" ) != null ) ? " / " + rs.getString( "CIDCLI" ).trim() : "" ) +
					         ( ( rs.getString( "UFCLI" ) != null ) ? " - " + rs.getString( "UFCLI" ).trim() : "" ):""));
					imp.say(55, "|");														
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|");						
					imp.say(2, "Fone: "+(( rs.getString( "FONECLI" )!=null )? Funcoes.setMascara( rs.getString( "FONECLI" ).trim(), "####-####"):""));
					imp.say(55, "|");														
					imp.pulaLinha(1, imp.comprimido());
					
					imp.say(1, "+"+Funcoes.replicate( "-", 5 )+"+");
					imp.say(8, Funcoes.replicate( "-", 30 )+"+");
					imp.say(40, Funcoes.replicate( "-", 7 )+"+");			
					imp.say(48, Funcoes.replicate( "-", 7 )+"+");	
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|");	
					imp.say(3, " QTD" );
					imp.say(8, "|Descrição Produto" );
					imp.say(36, "Cod" );
					imp.say(39, "|P.unit.|" );
					imp.say(49, "Total" );
					imp.say(55, "|");	
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "+"+Funcoes.replicate( "-", 5 )+"+");
					imp.say(8, Funcoes.replicate( "-", 30 )+"+");
					imp.say(40, Funcoes.replicate( "-", 7 )+"+");			
					imp.say(48, Funcoes.replicate( "-", 7 )+"+");		
				}
				// Quantity and value accumulate across the items of one sale and are reset after
				// its footer.
				iQtdItem = iQtdItem + rs.getInt( "QTDITVENDA" );				
				linhadiv = false;
				
				// The float is widened exactly and then rounded to casaDecFin places half-up, e.g.
				// 0.1f (0.100000001490…) becomes 0.10 with two places.
				bdTotalItem = bdTotalItem.add(new BigDecimal(rs.getFloat("VLRLIQITVENDA")).divide(new BigDecimal(1),casaDecFin,BigDecimal.ROUND_HALF_UP));
				imp.pulaLinha(1, imp.comprimido());					
				// Quantity is read as a float here, so 2 prints as "2.0", while the total at the
				// footer sums it as an int.
				imp.say(1, "|"+Funcoes.alinhaCentro(String.valueOf(rs.getFloat( "QTDITVENDA" )),5)); 
				// Descriptions are cut to 24 characters so they end at column 33, before the
				// product code written at column 34.
				imp.say(8, "|"+( ( rs.getString( "DESCPROD" )!=null ) ? ( rs.getString( "DESCPROD" ).length() > 24 ? rs.getString( "DESCPROD" ).substring(0,24) : rs.getString( "DESCPROD" ) ):"" ));
				imp.say(34, Funcoes.alinhaDir(rs.getInt( "CODPROD" ),5));
				imp.say(39, "|"+Funcoes.strDecimalToStrCurrency( 6, casaDecFin, ( rs.getString( "PRECOITVENDA" )!=null ) ? rs.getString( "PRECOITVENDA" ).trim() : "" ));
				imp.say(47, "|"+Funcoes.strDecimalToStrCurrency( 7, casaDecFin, ( rs.getString( "VLRLIQITVENDA" )!=null ) ? rs.getString( "VLRLIQITVENDA" ).trim() : "" ));
				imp.say(55, "|");
				//*************************************************************** Adiciona a observação do item ********
				
				if ( rs.getString( "OBSITVENDA" ) != null ) {
						linhadiv=true;
						imp.pulaLinha(1, imp.comprimido());
						// Observations are cut to 53 characters; replaceAll only replaces the
						// two-character sequence newline-tab, not a lone line break.
						imp.say(1, "|"+( ( rs.getString( "OBSITVENDA" ) != null) && ( !rs.getString( "OBSITVENDA" ).trim().equals( "" ) ) ? ( rs.getString( "OBSITVENDA" ).length() > 53 ? rs.getString( "OBSITVENDA" ).substring( 0, 53 ) : rs.getString( "OBSITVENDA" ) ).replaceAll( "\n\t", " " ) : "" ) );
						imp.say(55, "|");
				}			
				
			//**************************************************************************************************************************************
				sCompos = null;
				sCompl = null;
				// sInd is the two-digit column suffix: i=0 gives "01", i=8 gives "09", i=9 gives
				// "10", i=34 gives "35".
				for ( i = 0; i < 35; i++ ) {
					sInd = "" + ( i + 1 );
					if ( i < 9 )
						sInd = "0" + sInd;
					// A NULL flag column makes equals throw, so the whole ticket ends in the
					// generic catch and returns false.
					if ( rs.getString( "SABOR" + sInd ).equals( "S" ) ) {
						if ( sCompos == null )
							sCompos = "";
						if ( rs.getString( "QTDSABOR" + sInd ) != null ) {
							// With QTDSABOR01 "2" and SABOR03 flagged without quantity, this
							// yields "2 " + Sabores[0] + "-" + Sabores[2] + "-", keeping the
							// trailing dash.
							sCompos = sCompos + rs.getString( "QTDSABOR" + sInd ) + " " + Sabores[ i ] + "-";
						}
						else {
							sCompos = sCompos + Sabores[ i ] + "-";
						}
					}
				}

				for ( j = 0; j < 10; j++ ) {
					sInd = "" + ( j + 1 );
					if ( j < 9 )
						sInd = "0" + sInd;
					if ( rs.getString( "CALDA" + sInd ).equals( "S" ) ) {
						if ( sCompl == null )
							sCompl = "";
						sCompl = sCompl + Caldas[ j ] + "-";
					}
				}
				// sCompos stays null when no flavor flag is "S", so no flavor line is printed.
				if ( sCompos != null ) {
					linhadiv=true;
					sCompos = "Sabores: " + sCompos;

					imp.pulaLinha(1, imp.comprimido());
					// Long texts are split into segments of 52 characters: positions 0–51 here,
					// then 52–103 and 104–155 below; anything past 156 characters is not printed.
					imp.say(1, "|" + ( ( sCompos != null ) && ( !sCompos.trim().equals( "" ) ) ? ( sCompos.length() > 52 ? sCompos.substring( 0, 52 ) : sCompos ).replaceAll( "\n\t", " " ) : "" ) );
					imp.say(54, "|");
					if ( sCompos.length() > 52 ) {
						
						imp.pulaLinha(1, imp.comprimido());
						if ( sCompos.length() > 103 )
							imp.say(1, "|" + sCompos.substring( 52, 104 ) );
						else
							imp.say(1, "|" + sCompos.substring( 52, sCompos.length() ) );
						imp.say(55, "|");
					}
					// For a 120-character text the second line holds substring(52,104) and this
					// third line holds substring(104,120); a text of exactly 104 characters gets
					// no third line.
					if ( sCompos.length() > 104 ) {
						imp.pulaLinha(1, imp.comprimido());
						if ( sCompos.length() > 155 )
							imp.say(1, "|" + sCompos.substring( 104, 156 ) );
						else
							imp.say(1, "|" + sCompos.substring( 104, sCompos.length() ) );
						imp.say(55, "|");
					}
				}
				if ( sCompl != null ) {
					linhadiv=true;
					sCompl = "Caldas: " + sCompl;
					
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|" + ( ( sCompl != null ) && ( !sCompl.trim().equals( "" ) ) ? ( sCompl.length() > 52 ? sCompl.substring( 0, 52 ) : sCompl ).replaceAll( "\n\t", " " ) : "" ) );
					imp.say(55, "|");
					if (sCompl.length() > 52) {
						imp.pulaLinha(1, imp.comprimido());
						if ( sCompl.length() > 103 )
							imp.say(1, "|" + sCompl.substring( 52, 104 ) );
						else
							imp.say(1, "|" + sCompl.substring( 52, sCompl.length() ) );
						imp.say(55, "|");
					}
					if ( sCompl.length() > 104 ) {
						imp.pulaLinha(1, imp.comprimido());
						if ( sCompl.length() > 155 )
							imp.say(1, "|" + sCompl.substring( 104, 156 ) );
						else
							imp.say(1, "|" + sCompl.substring( 104, sCompl.length() ) );
						imp.say(55, "|");
					}
				}
				// A row of "=" separates items that printed any extra observation, flavor or
				// topping line; plain items get no separator.
				if (linhadiv) {
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|"+Funcoes.replicate( "=", 52 ) +"|");
				}
				// Incremented before the footer test, so after the first row contItem is 1 and is
				// compared with that row's first column.
				contItem++;
				
				// Após o último item, imprime os totais e o rodapé da comanda
				if ( rs.getInt(1) == contItem ) {
					imp.pRow();
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|"+Funcoes.replicate( " ", 5 )+"|");
					imp.say(8, Funcoes.replicate( " ", 30 )+"|");
					imp.say(40, Funcoes.replicate( " ", 7 )+"|");			
					imp.say(48, Funcoes.replicate( " ", 7 )+"|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|"+Funcoes.replicate( " ", 5 )+"|");
					imp.say(8, Funcoes.replicate( " ", 30 )+"|");
					imp.say(40, Funcoes.replicate( " ", 7 )+"|");			
					imp.say(48, Funcoes.replicate( " ", 7 )+"|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "+"+Funcoes.replicate( "-", 5 )+"+");
					imp.say(8, Funcoes.replicate( "-", 30 )+"+");
					imp.say(40, Funcoes.replicate( "-", 7 )+"+");			
					imp.say(48, Funcoes.replicate( "-", 7 )+"+");	
					imp.pulaLinha(1, imp.comprimido());
					// Total quantity centered in six columns, summing QTDITVENDA as ints across
					// the sale.
					imp.say(1, "|" +Funcoes.alinhaCentro(iQtdItem,6));
					imp.say(8, "|");
					imp.say(34, "| Total :");
					// The rounded running total is formatted into twelve columns starting at
					// column 43.
					imp.say(43, Funcoes.strDecimalToStrCurrency( 12, casaDecFin, bdTotalItem.toString() ));
					imp.say(55, "|");	
					imp.pulaLinha(1, imp.comprimido());	
					imp.say(1, "+"+Funcoes.replicate( "-", 5 )+"+");
					imp.say(8, Funcoes.replicate( "-", 30 )+"+");
					imp.say(40, Funcoes.replicate( "-", 7 )+"+");			
					imp.say(48, Funcoes.replicate( "-", 7 )+"+");
					imp.pulaLinha(1, imp.comprimido());	
					imp.say(1, "|");
					imp.say(2, "Ass.:");
					imp.say(55, "|");	
					imp.pulaLinha(1, imp.comprimido());		
					imp.say(1, "+"+Funcoes.replicate( "-", 52 )+"+");
					
					imp.pulaLinha(1, imp.comprimido());		
					imp.say(1, "|Garcon: "+(( rs.getString( "NomeVend" )!=null )?rs.getString( "NomeVend" ):""));
					imp.say(55, "|");							
					imp.pulaLinha(1, imp.comprimido());	
					imp.say(1, "+"+Funcoes.replicate( "-", 52 )+"+");
					
					imp.pulaLinha(1, imp.comprimido());						
					imp.say(1, "| Obrigado pela preferência.");
					imp.say(55, "|");	
					imp.pulaLinha(1, imp.comprimido());	
					imp.say(1, "| IMPRESSO DE CONTROLE INTERNO SEM EFEITO FISCAL");
					imp.say(55, "|");	
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "| FAVOR RETIRAR NOTA FISCAL NO CAIXA.");
					imp.say(55, "|");					
					imp.pulaLinha(1, imp.comprimido());
					imp.say(1, "|OBS.: " + ( ( rs.getString( "OBSVENDA" ) != null) && ( !rs.getString( "OBSVENDA" ).trim().equals( "" ) ) ? ( rs.getString( "OBSVENDA" ).length() > 52 ? rs.getString( "OBSVENDA" ).substring( 0, 52 ) : rs.getString( "OBSVENDA" ) ).replaceAll( "\n\t", " " ) : "" ));
					imp.say(55, "|");	
					imp.pulaLinha(1, imp.comprimido());	
					imp.say(1, "+"+Funcoes.replicate( "-", 52 )+"+");
					imp.pulaLinha(1, imp.comprimido());	
					
					if ( Aplicativo.iCodSis == 1 ) {
						imp.say( 1, "Empresa A - www.empresa-a.example" );
					}
					else {
						imp.say( 1, "Empresa B - www.empresa-b.example");
					}
	
					imp.pulaLinha(1, imp.comprimido());
					imp.say( 1, Aplicativo.telefones );
					// Feeds nine blank lines before resetting the position, so that the ticket is
					// followed by blank space.
					imp.pulaLinha(9, imp.comprimido());
					// Moving back to row 0 makes the next row's pRow() check print a fresh header
					// for the following sale.
					imp.setPrc( 0, 0 );
					imp.incPags();
					// Resetting the counters lets several sales in the same result set each get
					// their own totals and item count.
					contItem = 0;
					iQtdItem = 0;
					bdTotalItem = new BigDecimal(0);
				}
			}

			// Runs only when the loop finished without an exception; the catch paths skip it and
			// return false.
			imp.fechaGravacao();
			bRetorno = true;
			bdTotalItem = null;
			sVal = null;
			sHora = null;
			cHora = null;
		}
		catch ( SQLException err ) {
			// The message carries the layout name and the driver message, so a missing column name
			// shows up in the dialog.
			Funcoes.mensagemErro( null, "Erro ao consultar tabela de Venda!(pd55col1)" + err.getMessage() );
			err.printStackTrace();
			bRetorno = false;
			bdTotalItem = null;
			sVal = null;
			sHora = null;
			cHora = null;
		}
		catch ( Exception err ) {
			// Covers any other runtime failure, such as a NULL flag column or a short Sabores or
			// Caldas array, with the same false result.
			Funcoes.mensagemErro( null, "Erro ao montar pedido/comanda de Venda!(pd55col1)" + err.getMessage() );
			err.printStackTrace();
			bRetorno = false;
			bdTotalItem = null;
			sVal = null;
			sHora = null;
			cHora = null;
		}
		return bRetorno;
	}
}
