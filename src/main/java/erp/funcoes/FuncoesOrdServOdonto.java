/*
 * Static helpers that read, change, copy and export dental service orders kept in ATORDSERVODONTO,
 * with their items in ATITORDSERVODONTO. Most database helpers filter by the company in
 * Aplicativo.iCodEmp and by a branch taken from Aplicativo.iCodFilial or from
 * ListaCampos.getMasterFilial. They report failures through Funcoes message dialogs instead of
 * rethrowing, and they commit when the connection is not in autocommit mode. The order status
 * moves through "OA" in abrirOS, "OC" in completarOS (which getOSCompleto checks) and "OV" in
 * gerarVenda. The copy routines take a new code from Funcoes.getUltimoCod, insert through
 * inserirOS and inserirItens, and confirm each row with existeOS and existeItOS. The XML export
 * builds an object graph in getOrdemServico, serializes it with XStream, and then signs the file.
 */
package erp.funcoes;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JOptionPane;

import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Holds no state of its own. Every method is static and works on the connection it is given or on
 * the shared Aplicativo.con.
 */
public class FuncoesOrdServOdonto {

	/**
	 * Returns true only when a header row is found for the given code and its STATUSOS is exactly
	 * "OC". For example, a stored "OA" gives false. A missing row, a zero code and any error also
	 * give false.
	 */
	public static boolean getOSCompleto(Connection con, int iCodOS) {
		boolean retorno = false;
		ResultSet  rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		
		try {
				
			// A code of zero is treated as "no order", so no query runs and the result stays
			// false.
			if((iCodOS)!=0) {
				
				sSQL.append("SELECT STATUSOS FROM ATORDSERVODONTO ");
				sSQL.append("WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?");								
				ps = con.prepareStatement(sSQL.toString());		
				
				ps.setInt(1, Aplicativo.iCodEmp);
				// The branch comes from the master branch configured for the order table, not from
				// Aplicativo.iCodFilial.
				ps.setInt(2, ListaCampos.getMasterFilial("ATORDSERVODONTO"));
				ps.setInt(3, iCodOS);				
			
				rs = ps.executeQuery();
				
				if (rs.next()) {
					// The comparison is an exact String.equals on the raw column value. A NULL
					// status makes getString return null, so the equals call throws. The generic
					// catch below then reports it and false is returned.
					if (rs.getString(1).equals("OC")){
						retorno = true;
					}
				}
				
				rs.close();
				ps.close();
				
				rs = null;
				ps = null;
				sSQL = null;
							
				// Ends the read transaction when autocommit is off. Most lookups in this class
				// repeat this step after reading.
				if(!con.getAutoCommit()) {
						 con.commit();
				}
			}		
		}
		catch(SQLException err) {
				err.printStackTrace();
				Funcoes.mensagemErro(null,"Erro de SQL consultando fechamento do Ordem de Serviço!\n"+err.getMessage(),true,con,err);			
		}
		catch(Exception err) {
				err.printStackTrace();
				Funcoes.mensagemErro(null,"Erro consultando fechamento do Ordem de Serviço!\n"+err.getMessage(),true,con,err);
		}
		
		return retorno;
	}

	/**
	 * Marks an order complete in two separate steps: first every item of the order is flagged
	 * accepted and approved, then the header status is set. Each step has its own try and its own
	 * commit. A failure in the item update is reported and the header update is still attempted. A
	 * failure in the header update leaves the item flags already committed.
	 */
	public static void completarOS( Connection con, int iCodOS ) {

		PreparedStatement ps = null;

		StringBuffer sSQL = new StringBuffer();

	    // "OC" is the same status value that getOSCompleto tests for.
	    String status = "OC";

		try {			
			// This has no item filter, so it changes every item row of the order in one statement.
			sSQL.append("UPDATE ATITORDSERVODONTO SET ACEITEITOS='S', APROVITOS='S' ");
			sSQL.append("WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ");			
			
			try {
				ps = con.prepareStatement(sSQL.toString());
				
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ListaCampos.getMasterFilial("ATITORDSERVODONTO"));
			    ps.setInt(3, iCodOS);
				
				ps.execute();
				
				if(!con.getAutoCommit()) {
					con.commit();				
				}
			}
			catch( SQLException err ) {			
				Funcoes.mensagemErro( null, "Erro ao completar a tabela ITORDSERVENTO!\n"+err.getMessage(), true, con, err );
			}
						
			try {
				// Clears the buffer before building the second statement. Without this step, the
				// header UPDATE would be appended to the item UPDATE text.
				sSQL.replace(0, sSQL.length(), "");
				sSQL.append("UPDATE ATORDSERVODONTO SET STATUSOS=? ");
				sSQL.append("WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ");					
				
				ps = con.prepareStatement(sSQL.toString());
				
				ps.setString(1, status);
				ps.setInt(2, Aplicativo.iCodEmp);
				ps.setInt(3, ListaCampos.getMasterFilial("ATORDSERVODONTO"));
			    ps.setInt(4, iCodOS);
			    
				ps.execute();
				
				if(!con.getAutoCommit()) {
					con.commit();				
				}
			}
			catch( SQLException err ) {
				Funcoes.mensagemErro( null, "Erro ao completar a tabela ORDSERVENTO!\n"+err.getMessage(), true, con, err );
			}
			}
		catch( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao completar Ordem de Serviço!\n"+e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		
		// Only drops the local references. The method returns nothing, so callers cannot tell from
		// the result whether either update failed.
		ps = null;
		sSQL = null;
	}

	/**
	 * The reverse of completarOS. It resets the accepted and approved flags of every item to 'N'
	 * and sets the header status to "OA". The two steps run in the same order and commit
	 * independently, so a failure in one step leaves the other step's change in place.
	 */
	public static void abrirOS( Connection con, int iCodOS ) {

		PreparedStatement ps = null;

		StringBuffer sSQL = new StringBuffer();

	    // "OA" is also the item status that inserirItens writes for new items.
	    String status = "OA";

		try {			
			sSQL.append("UPDATE ATITORDSERVODONTO SET ACEITEITOS='N', APROVITOS='N' ");
			sSQL.append("WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ");			
			
			try {
				ps = con.prepareStatement(sSQL.toString());
				
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ListaCampos.getMasterFilial("ATITORDSERVODONTO"));
			    ps.setInt(3, iCodOS);
				
				ps.execute();
				
				if(!con.getAutoCommit()) {
					con.commit();				
				}
			}
			catch( SQLException err ) {			
				Funcoes.mensagemErro( null, "Erro ao abrir a tabela ITORDSERVENTO!\n"+err.getMessage(), true, con, err );
			}
						
			try {
				// Reuses the buffer from the item update. It must be emptied first, or the second
				// statement would carry the first one's text.
				sSQL.replace(0, sSQL.length(), "");
				sSQL.append("UPDATE ATORDSERVODONTO SET STATUSOS=? ");
				sSQL.append("WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ");					
				
				ps = con.prepareStatement(sSQL.toString());
				
				ps.setString(1, status);
				ps.setInt(2, Aplicativo.iCodEmp);
				ps.setInt(3, ListaCampos.getMasterFilial("ATORDSERVODONTO"));
			    ps.setInt(4, iCodOS);
			    
				ps.execute();
				
				if(!con.getAutoCommit()) {
					con.commit();				
				}
			}
			catch( SQLException err ) {
				Funcoes.mensagemErro( null, "Erro ao abrir a tabela ORDSERVENTO!\n"+err.getMessage(), true, con, err );
			}
			}
		catch( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao abrir Ordem de Serviço!\n"+e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		
		ps = null;
		sSQL = null;
	}

	/**
	 * Looks up the commission class of a salesperson in VDVENDEDOR. It returns 0 when the
	 * salesperson is not found or when the query fails.
	 */
	public static int getClComiss( Connection con, int iCodVend ) {
		int iRet = 0;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODCLCOMIS FROM VDVENDEDOR WHERE CODEMP=? AND CODFILIAL=? AND CODVEND=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The branch parameter is resolved from the master branch of VDCLIENTE, even though
			// the table queried is VDVENDEDOR.
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, iCodVend );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				// The method returns here as soon as a row is found. The commit below therefore
				// runs only on the no-row path.
				iRet = rs.getInt( "CODCLCOMIS" );
				return iRet;
			}
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar a Class. da comissão." + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		return iRet;
	}
	
	/**
	 * Reads the client code stored in the SGPREFERE4 preferences for the current company and the
	 * Aplicativo.iCodFilial branch. It returns 0 when no preference row exists or when the query
	 * fails.
	 */
	public static int getCodCli( Connection con ) {
		int iRet = 0;
		ResultSet rs;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODCLI FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			
			if ( rs.next() ) {
				iRet = rs.getInt( "CODCLI" );
			}
			
			rs.close();
			ps.close();
			
			if ( !con.getAutoCommit() )				
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar o código do Cliente." + "\n" + "Provavelmente não foram gravadas corretamente as preferências!\n" + err.getMessage(), true, con, err );			
			err.printStackTrace();
		}
		return iRet;
	}
	
	/**
	 * Returns the client type code of one client. It gives 0 when the client is not found, when
	 * the column is NULL (getInt maps NULL to 0), or when an error occurs.
	 */
	public static int getCodTipoCli( Connection con, int iCodCli) {
		int iRet = 0;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODTIPOCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, iCodCli );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() )
				iRet = rs.getInt( "CODTIPOCLI" );
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar o código do Tipo de cliente.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		return iRet;
	}

	/**
	 * Reads the BLOQPRECOORC preference as a boolean. With no preference row the default is true.
	 * Otherwise only a non-NULL value that is not "N" after trimming gives true.
	 */
	public static boolean getBloqPrecoOS( Connection con ) {
		boolean bRet = true;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT BLOQPRECOORC FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				// Examples: "S" gives true, "N " trims to "N" and gives false, and NULL gives
				// false. An empty preference table keeps the true set above.
				bRet = rs.getString( 1 ) != null && !rs.getString( 1 ).trim().equals( "N" );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar preferências.\n" + "Provavelmente não foram gravadas corretamente!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Same rule as getBloqPrecoOS, applied to PRECOPRODPLANOPAGORC. No row gives true, NULL or "N"
	 * gives false, and any other value gives true.
	 */
	public static boolean getPrecoProdPlanoPagOS( Connection con ) {
		boolean bRet = true;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT PRECOPRODPLANOPAGORC FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				bRet = rs.getString( 1 ) != null && !rs.getString( 1 ).trim().equals( "N" );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar preferências.\n" + "Provavelmente não foram gravadas corretamente!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Same rule applied to BLOQDESCORC: true by default, false for NULL or a trimmed "N", and true
	 * for anything else.
	 */
	public static boolean getBloqDescOS( Connection con ) {
		boolean bRet = true;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT BLOQDESCORC FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				bRet = rs.getString( 1 ) != null && !rs.getString( 1 ).trim().equals( "N" );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar preferências.\n" + "Provavelmente não foram gravadas corretamente!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Returns the highest receivable code recorded for the client, or 0.
	 */
	public static int getCodRec( Connection con, int iCodCli ) {		
		
		int iRetorno = 0;
		
		PreparedStatement ps = null;
		ResultSet rs = null;	
		
		try {
			// MAX always yields one row. When the client has no receivables that value is NULL,
			// and getInt turns it into 0. So 0 means both "none" and "error".
			ps = con.prepareStatement ( "SELECT MAX(CODREC) FROM FNRECEBER WHERE CODCLI=? AND CODEMPCL=? AND CODFILIALCL=? " );
			ps.setInt ( 1, iCodCli );
			ps.setInt ( 2, Aplicativo.iCodEmp );
			ps.setInt ( 3, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			
			rs = ps.executeQuery();
			
			if(rs.next()) {
				iRetorno = rs.getInt( 1 );
			}

			ps.close();

			if(! con.getAutoCommit()) {
				con.commit();				
			}
		}
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao buscar o código da Conta a receber!\n" + err.getMessage(), true, con, err );
		}
		finally {
			ps = null;
			rs = null;	
		}			
		
		
		
		return iRetorno;		
	}
	
	/**
	 * Builds a one-line summary of the installments of a payment plan. Each installment value is
	 * bdVlrLiq times PERCPAG/100. For example, bdVlrLiq 300.00 with PERCPAG 50 gives 150.000. Rows
	 * come in NROPARCPAG order, and each adds "Parc.:" + number + " Vlr:" + value + " | " after
	 * the leading "Parcelas: ". The query runs on Aplicativo.con, not on a connection passed in.
	 */
	public static String informacoesParcelas(int iCodPlanoPag, BigDecimal bdVlrLiq, Date dData) {
				
		StringBuilder sSql = new StringBuilder();

		String sParcelas = "";
		boolean bRec = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		sParcelas = "Parcelas: ";
		JTextFieldPad txtDataVenc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
		BigDecimal bdVlrParc = new BigDecimal( 0 );
		String sNum = "";
		String vParc = "";		

		try {	
			sSql.delete( 0, sSql.length() );
			sSql.append( "SELECT IT.NROPARCPAG, IT.PERCPAG, IT.DIASPAG, IT.DESCPARCPAG, IT.AUTOBAIXAPARC " );
			sSql.append( "FROM FNPARCPAG IT " );
			sSql.append( "WHERE IT.CODPLANOPAG = ? AND IT.CODFILIAL = ? AND IT.CODEMP = ? " );
			sSql.append( "ORDER BY IT.NROPARCPAG " );
	
			// Uses the shared application connection. Its result set is scrollable and read-only.
			ps = Aplicativo.con.prepareStatement( sSql.toString( ), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );		
			ps.setInt( 1, iCodPlanoPag );
			ps.setInt ( 2, ListaCampos.getMasterFilial( "FNPARCPAG" ) );
			ps.setInt ( 3, Aplicativo.iCodEmp );
			
			rs = ps.executeQuery();
			
			while ( rs.next() ) {
				Calendar cDataIni = Calendar.getInstance();
				// The start date is dData. For example, with dData on March 5 and DIASPAG 30, the
				// due date is April 4.
				cDataIni.setTime( dData );
				// Only a positive DIASPAG moves the date forward. Zero or a negative value keeps
				// dData itself.
				if ( rs.getInt( "DIASPAG" ) > 0 )
					cDataIni.add( Calendar.DAY_OF_MONTH, rs.getInt( "DIASPAG" ) );			
				txtDataVenc.setVlrDate( cDataIni.getTime() );							
					
					// The installment number is trimmed and passed to Funcoes.strZero with a width
					// of 3 before it goes into the text.
					sNum = Funcoes.strZero( rs.getString( "NROPARCPAG" ).trim(), 3);								
					// Dividing by 100 always has a finite decimal result, so BigDecimal.divide
					// needs no rounding mode here and cannot throw for lack of one.
					bdVlrParc = bdVlrLiq.multiply( (rs.getBigDecimal( "PERCPAG" ).divide(new BigDecimal(100))) );
					
					if ( bdVlrParc != null ) {								
								vParc = Funcoes.transValor( bdVlrParc.toString(), 2, false );																				
							}
							sParcelas = sParcelas + "Parc.:" + sNum + " Vlr:" + vParc + " | ";	
			}	
		} 
		catch ( Exception e ) {
			// On any failure the error is shown as a temporary message. Whatever text was built
			// before the failure is still returned.
			Funcoes.mensagemTemp( "Erro - Consultando as Parcelas do Recebimento do Ordem de Serviço!\n" + e.toString(), "Ordem de Serviço", 5 );
			e.printStackTrace();
		}
		return sParcelas;		
	}	
	
	/**
	 * Inserts one order header with 26 columns and the same number of placeholders. Company and
	 * branch always come from Aplicativo, and they are reused for each related key: salesperson,
	 * route, client and payment plan. TIPOOS is fixed to "O" and ORIGOS to "A". Only SQLException
	 * is caught. It is reported and not rethrown, which is why the copy routines check existence
	 * afterwards.
	 */
	public static void inserirOS( Connection con, int iCodOS, java.sql.Date dDtOS, java.sql.Date dDtVenc, 				
			String Status, int iCodRota, int iCodVend, int iCodCli, int iCodPlanoPag, 
			BigDecimal bdVlrProd, BigDecimal bdVlrTroca, BigDecimal bdVlrLiq, 
			String SolicitaNFe, int iCodOSMobile, String sObsOS) {

		StringBuffer sSQLIncOS = new StringBuffer();
		PreparedStatement psIncOS = null;
		
		int iCodEmp = Aplicativo.iCodEmp;
		int iCodFilial = Aplicativo.iCodFilial;
		int iCodAlmox = 1;

		try {
			sSQLIncOS.append("INSERT INTO ATORDSERVODONTO (CODEMP, CODFILIAL, TIPOOS, CODOS, DTOS, ");
			sSQLIncOS.append("DTVENCOS, STATUSOS, CODEMPVD, CODFILIALVD, CODVEND, CODEMPRO, CODFILIALRO, CODROTA,");
			sSQLIncOS.append("CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, ");
			sSQLIncOS.append("VLRPRODOS, VLRTROCAOS, VLRLIQOS, " );
			sSQLIncOS.append("ORIGOS, SOLICITANFE, CODOSMOBILE, OBSOS )" );
			sSQLIncOS.append("VALUES ( ?, ?, ?, ?, ?, ");
			sSQLIncOS.append("?, ?, ?, ?, ?, ?, ?, ?, ");
			sSQLIncOS.append("?, ?, ?, ?, ?, ?, ");
			sSQLIncOS.append("?, ?, ?, ?, ?, ?, ? ) " );

			psIncOS = con.prepareStatement(sSQLIncOS.toString());
			
			// The running index ind ties each bound value to its column position. Adding or
			// removing a column means changing both the column list and the binding sequence in
			// the same order.
			int ind = 1;
			psIncOS.setInt(ind++, iCodEmp );
			psIncOS.setInt(ind++, iCodFilial );
			psIncOS.setString(ind++, "O");
			psIncOS.setInt(ind++, iCodOS );
			psIncOS.setDate(ind++, dDtOS );
			psIncOS.setDate(ind++, dDtVenc );
			psIncOS.setString(ind++, Status );
			
			psIncOS.setInt(ind++, iCodEmp );
			psIncOS.setInt(ind++, iCodFilial );
			psIncOS.setInt(ind++, iCodVend );	
							
			// A route code of zero or less stores NULL in all three route columns. The order then
			// has no route reference, instead of pointing to route 0.
			if (iCodRota>0) {	
				psIncOS.setInt(ind++, iCodEmp );
				psIncOS.setInt(ind++, iCodFilial );
				psIncOS.setInt(ind++, iCodRota );
			} else {	
				psIncOS.setNull(ind++, Types.INTEGER );
				psIncOS.setNull(ind++, Types.INTEGER );
				psIncOS.setNull(ind++, Types.INTEGER );
			}
			
			psIncOS.setInt(ind++, iCodEmp );
			psIncOS.setInt(ind++, iCodFilial );
			psIncOS.setInt(ind++, iCodCli );
			
			psIncOS.setInt(ind++, iCodEmp );
			psIncOS.setInt(ind++, iCodFilial );
			psIncOS.setInt(ind++, iCodPlanoPag );
			
			psIncOS.setBigDecimal(ind++, bdVlrProd );
			psIncOS.setBigDecimal(ind++, bdVlrTroca );
			psIncOS.setBigDecimal(ind++, bdVlrLiq ); 			
			// Together with the caller's CODOSMOBILE, this fixed origin value identifies how the
			// row was created.
			psIncOS.setString(ind++, "A" );
			psIncOS.setString(ind++, SolicitaNFe );
			psIncOS.setInt(ind++, iCodOSMobile );
			psIncOS.setString(ind++, sObsOS );
			
			psIncOS.execute();
			psIncOS.close();
			
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} 
		catch (SQLException err) {
			Funcoes.mensagemErro(null, "Erro inserindo Ordem de Serviço!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}

	/**
	 * Inserts one order item with 26 columns and 26 placeholders. The product and the stock
	 * location use the Aplicativo company and branch. The stock location code is fixed at 1. A new
	 * item starts accepted and approved, not issued, not cancelled and not invoiced, with status
	 * "OA". Any exception is caught and reported, not rethrown.
	 */
	public static void inserirItens( Connection con, int iCodOS, int iCodItOS, int iCodProd, BigDecimal bdQtd, 
			BigDecimal bdPreco, BigDecimal bdPercDesc, BigDecimal bdVlrDesc, BigDecimal bdVlrLiq, BigDecimal bdVlrProd, 
			String sObsItOS) {
		StringBuffer sSQLIncItOS = new StringBuffer();
		PreparedStatement psIncItOS = null;
		
		int iCodEmp = Aplicativo.iCodEmp;
		int iCodFilial = Aplicativo.iCodFilial;
		int iCodAlmox = 1;
				
		try {
			sSQLIncItOS.append("INSERT INTO ATITORDSERVODONTO (CODEMP, CODFILIAL, TIPOOS, CODOS, CODITOS, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, QTDITOS, PRECOITOS, ");
			sSQLIncItOS.append("PERCDESCITOS, VLRDESCITOS, VLRLIQITOS, VLRPRODITOS, ACEITEITOS, APROVITOS, EMITITOS, ");
			sSQLIncItOS.append("STATUSITOS, SITENTITOS, SITTERMRITOS, CANCITOS, FATITOS, OBSITOS ) " );
			sSQLIncItOS.append("VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
			sSQLIncItOS.append("?, ?, ?, ?, ?, ?, ?, ");
			sSQLIncItOS.append("?, ?, ?, ?, ?, ? ) " );
			
			psIncItOS = con.prepareStatement(sSQLIncItOS.toString());
			
			int ind = 1;
			psIncItOS.setInt(ind++, iCodEmp);
			psIncItOS.setInt(ind++, iCodFilial );
			psIncItOS.setString(ind++, "O" );
			psIncItOS.setInt(ind++, iCodOS );
			psIncItOS.setInt(ind++, iCodItOS );
			
			psIncItOS.setInt(ind++, iCodEmp);
			psIncItOS.setInt(ind++, iCodFilial );
			psIncItOS.setInt(ind++, iCodProd );			
							
			psIncItOS.setInt(ind++, iCodEmp);
			psIncItOS.setInt(ind++, iCodFilial );
			// Every item inserted here goes to stock location 1, whatever the source row held.
			psIncItOS.setInt(ind++, iCodAlmox );
			
			psIncItOS.setBigDecimal(ind++, bdQtd );
			psIncItOS.setBigDecimal(ind++, bdPreco );
			psIncItOS.setBigDecimal(ind++, bdPercDesc );
			psIncItOS.setBigDecimal(ind++, bdVlrDesc );
			psIncItOS.setBigDecimal(ind++, bdVlrLiq );
			psIncItOS.setBigDecimal(ind++, bdVlrProd );
			
			psIncItOS.setString(ind++, "S"); // Aceite
			psIncItOS.setString(ind++, "S"); // Aprovada
			psIncItOS.setString(ind++, "N"); // Emitido
			psIncItOS.setString(ind++, "OA"); // Status
			psIncItOS.setString(ind++, "N"); // Situação de entrega			
			// The value bound to SITTERMRITOS is fixed. Callers have no parameter to change it.
			psIncItOS.setString(ind++, "E");
			psIncItOS.setString(ind++, "N"); // Cancelado
			psIncItOS.setString(ind++, "N"); // Faturado
			psIncItOS.setString(ind++, sObsItOS);
			
						
			psIncItOS.execute();
			psIncItOS.close();
			
			if (!con.getAutoCommit()) {
				con.commit();
			}
		}
		catch(Exception err) {
			Funcoes.mensagemErro(null, "Erro inserindo Ítem do Ordem de Serviço!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}

	/**
	 * Lookup by company and branch from Aplicativo, used by the copy loops to skip an insert when
	 * the row already exists and to stop the copy when an insert left it missing.
	 */
	public static boolean existeOS( Connection con, int iCodOS ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		try {
			// Uses Aplicativo.iCodFilial directly, while several other lookups here use
			// ListaCampos.getMasterFilial for the same table.
			ps = con.prepareStatement( "SELECT CODOS FROM ATORDSERVODONTO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? " );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setInt( 3, iCodOS );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				bRetorno = true;
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao pesquisa Ordem de Serviço!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
		}
		return bRetorno;
	}

	/**
	 * Returns true when an item with this order code and item code exists for the current company
	 * and the Aplicativo.iCodFilial branch. It returns false when no such item exists or when the
	 * query fails.
	 */
	public static boolean existeItOS( Connection con, int iCodOS, int iCodItOS ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		try {
			ps = con.prepareStatement( "SELECT CODOS FROM ATITORDSERVODONTO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? AND CODITOS=? " );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setInt( 3, iCodOS );
			ps.setInt( 4, iCodItOS );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				bRetorno = true;
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao pesquisa Ordem de Serviço!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
		}
		return bRetorno;
	}

	/**
	 * Suggests the next order code as MAX(CODOS) + 1 for the current company and branch. For
	 * example, a highest code of 41 gives 42. An empty table gives a NULL maximum, read as 0, so
	 * the result is 1. The result is 0 only when an error occurred. Unlike the sibling lookups,
	 * this method does not commit after reading.
	 */
	public static int getCodOS( Connection con ) {

		PreparedStatement ps = null;
		ResultSet rs = null;

		int iCodOS = 0;

		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.append( "SELECT MAX(CODOS) FROM ATORDSERVODONTO WHERE CODEMP=? AND CODFILIAL=? " );

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				iCodOS = rs.getInt( 1 );
				iCodOS++;
			}

			rs.close();
			ps.close();

		}
		catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Não foi possível verificar o próximo código do orçamento!\n" + err.getMessage(), true, con, err );
		}

		catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Não foi possível verificar o próximo código do orçamento!\n" + err.getMessage(), true, con, err );
		}

		return iCodOS;
	}

	/**
	 * Computes a due date as the current date and time plus DIASVENCOS days. For example, 30 gives
	 * a date thirty days from now. A NULL setting is read as 0 and gives today. When the
	 * preference row is missing, the result is null.
	 */
	public static Date getVencimento( Connection con ) {
		Date dtRet = null;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT DIASVENCOS FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				GregorianCalendar clVenc = new GregorianCalendar();
				clVenc.add( Calendar.DATE, rs.getInt( "DIASVENCOS" ) );
				dtRet = clVenc.getTime();
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar a data de vencimento.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		return dtRet;
	}

	/**
	 * Returns the default payment plan from SGPREFERE1. It gives 0 when the row is missing, the
	 * column is NULL, or the query fails.
	 */
	public static int getPlanoPag( Connection con ) {
		int iRet = 0;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODPLANOPAG FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=? " );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				iRet = rs.getInt( "CODPLANOPAG" );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar o Plano de pagamento." + "\n" + "Provavelmente não foram gravadas corretamente as Preferências!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		return iRet;
	}
	
	/**
	 * Returns the PRAZO preference, with the same 0 fallback for a missing row, a NULL value or an
	 * error.
	 */
	public static int getPrazo( Connection con ) {
		int iRet = 0;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT PRAZO FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=? " );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				iRet = rs.getInt( "PRAZO" );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar o prazo.\n" + "Provavelmente não foram gravadas corretamente as Preferências!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		return iRet;
	}

	/**
	 * Finds the salesperson for a client. The fallback applies only when the client row itself is
	 * missing: then it uses the salesperson linked to the logged-in user in ATATENDENTE, filtered
	 * by Aplicativo.iCodFilialPad. A client that exists with a NULL CODVEND returns 0 at once and
	 * does not fall back.
	 */
	public static int getVendedor( Connection con, int iCodCli ) {
		String sSQL = null;

		int iRet = 0;
			
		try {			
			sSQL = "SELECT CODVEND FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?";
			
			PreparedStatement ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, iCodCli );
			ResultSet rs = ps.executeQuery();
			
			if ( rs.next() ) {
				iRet = rs.getInt( "CODVEND" );
				// An early return when the client row is found. The close and commit steps below
				// run only on the fallback path.
				return iRet;
			}
			else {				
				sSQL = "SELECT CODVEND FROM ATATENDENTE WHERE IDUSU=? AND CODEMPUS=? AND CODFILIALUS=?";
				
				ps = con.prepareStatement( sSQL );
				// Matches the attendant by the login name in Aplicativo.strUsuario. The error
				// message below names that user for the same reason.
				ps.setString( 1, Aplicativo.strUsuario );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, Aplicativo.iCodFilialPad );
				rs = ps.executeQuery();
				
				if ( rs.next() ) {
					iRet = rs.getInt( "CODVEND" );
				}
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar o Comissionado." + "\n" + "O Usuário '" + Aplicativo.strUsuario + "' é um Comissionado?\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		return iRet;
	}
	
	/**
	 * Sums the purchase price of every item of the order, counting NULL prices as 0. For example,
	 * items priced 10.00, NULL and 5.50 give 15.50. A zero order code skips the query and returns
	 * zero.
	 */
	public static BigDecimal getVlrCompra( Connection con, int iCodOS ) {		
		
		BigDecimal bdRetorno = new BigDecimal( 0 );
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();		
		
		try {						
			if((iCodOS)!=0) {
				sSQL.append("SELECT SUM(COALESCE(PRCCOMPRAITOS,0)) VLRCOMPRA ");
				sSQL.append("FROM ATITORDSERVODONTO ");
				sSQL.append("WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?");
				
				ps = con.prepareStatement( sSQL.toString() );
				
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "ATITORDSERVODONTO" ) );
				ps.setInt( 3, iCodOS );
				
				rs = ps.executeQuery();
				
				if(rs.next()) {
					// SUM over zero rows yields NULL, and getBigDecimal returns null for it. So an
					// order with no items gives null, not the zero set at the start.
					bdRetorno  = rs.getBigDecimal( 1 );
				}		
				
				rs.close();
				ps.close();
				rs = null;
				ps = null;
				sSQL = null;
				
				if(!con.getAutoCommit()) {
					con.commit();				
				}
			}
		}
		catch(SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro(null,"Erro de SQL coletando o valor da compra do Ordem de Serviço!\n"+err.getMessage(),true,con,err);
		}
		catch(Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(null,"Erro coletando o valor da compra do Ordem de Serviço!\n"+err.getMessage(),true,con,err);
		}
		
		return bdRetorno;
	}
	
	/*Método que copia Ordem de Serviço do espelho para Ordem de Serviços simples*/
	
	public static void copiarOSEspParaOS( Connection con, java.sql.Date dDtIni, java.sql.Date dDtFim, String sCodOS, String sCodVend ) {
		
		String sSolicitaNFe = "N";		
		
		// An end date earlier than the start date stops the copy before anything is read. Equal
		// dates are allowed.
		if ( dDtFim.before( dDtIni ) ) {
			Funcoes.mensagemInforma( null, "Data final inferior a inicial!" );
			return;
		}
		// The first dialog cancels the whole copy unless the user answers Yes. The second one only
		// decides whether SOLICITANFE is written as "S" or "N".
		if ( Funcoes.mensagemConfirma( null, "Confirma a cópia do(s) Ordem de Serviço(s) do Espelho Mobile para Ordem de Serviços?" ) != JOptionPane.YES_OPTION ) /* 0 == Sim 1 == Não*/ 
			return;
		
		if ( Funcoes.mensagemConfirma( null, "Atenção!!\nDeseja Solicitar emissão de NFe para os Ordem de Serviços que serão copiados?" ) == JOptionPane.YES_OPTION )			
			sSolicitaNFe = "S";
		
		StringBuffer sWhere = new StringBuffer();
		
		// Optional filters are added only for non-blank inputs. Their order here must match the
		// binding order further down, because both rely on the same running index.
		if (sCodOS.trim().length()>0) {
			sWhere.append("AND CODOS=? ");			
		}
		if (sCodVend.trim().length()>0) {
			sWhere.append("AND CODVEND=? AND CODFILIALVD=? AND CODEMPVD=? ");			
		}
		
		StringBuffer sSQLOSEsp = new StringBuffer();
		StringBuffer sSQLItOSEsp = new StringBuffer();
		PreparedStatement psOSEsp = null;
		PreparedStatement psItOSEsp = null;
		
		int iCodEmp = 99;
		int iCodFilial = 1;
		int iCodAlmox = 1;
		int iCodOS = 0;

		try {
			// Selects mirror orders in the inclusive DTOS range that are not in status "CV", have
			// BLOQVENDA 'S' and have ENVIOPALM other than 'S'. The results are ordered by source
			// code.
			sSQLOSEsp.append("SELECT * FROM MOORDSERVENTO ");
			sSQLOSEsp.append("WHERE CODEMP=? AND CODFILIAL=? AND DTOS BETWEEN ? AND ? AND ");			
			sSQLOSEsp.append("STATUSVENDA<>'CV' AND BLOQVENDA='S' AND ENVIOPALM<>'S' ");		
			sSQLOSEsp.append(sWhere.toString());	
			sSQLOSEsp.append("ORDER BY CODOS ");
			
			sSQLItOSEsp.append("SELECT * FROM MOITORDSERVENTO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? " );
			
			psOSEsp = con.prepareStatement(sSQLOSEsp.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			
			int ind = 1;
			psOSEsp.setInt(ind++, Aplicativo.iCodEmp );
			psOSEsp.setInt(ind++, ListaCampos.getMasterFilial("MOORDSERVENTO") );
			psOSEsp.setDate(ind++, Funcoes.dateToSQLDate(dDtIni) );
			psOSEsp.setDate(ind++, Funcoes.dateToSQLDate(dDtFim) );
			
			if (sCodOS.trim().length()>0) {
				// A non-numeric code throws NumberFormatException. The SQLException handler below
				// does not catch it, so it reaches the caller.
				psOSEsp.setInt(ind++, Integer.parseInt(sCodOS) );
			}
			
			if (sCodVend.trim().length()>0) {
				psOSEsp.setInt(ind++, Integer.parseInt(sCodVend) );
				psOSEsp.setInt(ind++, ListaCampos.getMasterFilial("VDVENDEDOR") );
				psOSEsp.setInt(ind++, Aplicativo.iCodEmp );
			}		
			
			ResultSet rsOSEsp = psOSEsp.executeQuery();			
			
			while ( rsOSEsp.next() ) {
				// Each copied order gets a fresh code from Funcoes.getUltimoCod plus one. The
				// source CODOS is still used to read the items and to mark the source.
				iCodOS = Funcoes.getUltimoCod( con ) + 1;
				// Insere o cabeçalho se a Ordem de Serviço não constar na base; a cópia para se
				// ela ainda não constar
				if ( !existeOS( con, iCodOS ) ) {
					inserirOS( con, iCodOS, rsOSEsp.getDate("DTOS"), rsOSEsp.getDate("DTVENCOS"), 
							rsOSEsp.getString("STATUSOS"), rsOSEsp.getInt("CODROTA"), rsOSEsp.getInt("CODVEND"), rsOSEsp.getInt("CODCLI"), rsOSEsp.getInt("CODPLANOPAG"),
							rsOSEsp.getBigDecimal("VLRPRODOS"),
							rsOSEsp.getBigDecimal("VLRTROCAOS"), rsOSEsp.getBigDecimal("VLRLIQOS"),
							sSolicitaNFe, rsOSEsp.getInt("CODOSMOBILE"), "");	
				}
				// Throwing here jumps to the catch. The remaining orders, the final commit and the
				// success message are all skipped. Orders already copied in earlier rounds stay,
				// because inserirOS commits each one as it goes.
				if ( !existeOS( con, iCodOS ) ) {
					throw new SQLException( "Ordem de Serviço não gravada: CODOS=" + iCodOS );
				}
				
				int iCodItOSEsp = 0;
		
				// A new item statement is prepared for every source order. It is bound to that
				// order's source code.
				psItOSEsp = con.prepareStatement(sSQLItOSEsp.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				
				ind = 1;
				psItOSEsp.setInt(ind++, Aplicativo.iCodEmp );
				psItOSEsp.setInt(ind++, ListaCampos.getMasterFilial("MOITORDSERVENTO") );
				psItOSEsp.setInt(ind++, rsOSEsp.getInt("CODOS") );
			
				ResultSet rsItOSEsp = psItOSEsp.executeQuery();
				
				while ( rsItOSEsp.next() ) {
					iCodItOSEsp = rsItOSEsp.getInt( "CODITOS" );
					// Each item is inserted only when existeItOS does not find the pair of new
					// order code and item code; inserirItens only reports its own errors, so the
					// copy stops if the item is still missing.
					if (!existeItOS( con, iCodOS, iCodItOSEsp )) {
						inserirItens( con, iCodOS, iCodItOSEsp, rsItOSEsp.getInt( "CODPROD" ), rsItOSEsp.getBigDecimal( "QTDITOS" ), 
								rsItOSEsp.getBigDecimal("PRECOITOS"), 
								rsItOSEsp.getBigDecimal("PERCDESCITOS"), rsItOSEsp.getBigDecimal("VLRDESCITOS"), 
								rsItOSEsp.getBigDecimal("VLRLIQITOS"), rsItOSEsp.getBigDecimal("VLRPRODITOS"), 
								"");
					}
					if (!existeItOS( con, iCodOS, iCodItOSEsp )) {
						throw new SQLException( "Ítem da Ordem de Serviço não gravado: CODITOS=" + iCodItOSEsp );
					}
				}
				
				// Runs only after every item of this order has been confirmed in the target
				// tables, and receives the source order code.
				Funcoes.setEnvioEsp(con, rsOSEsp.getInt( "CODOS" ));
			
			}			
			
			psOSEsp.close();
			if (psItOSEsp != null) {
				psItOSEsp.close();
			}
			
			// This commit covers whatever the loop left uncommitted. The success message appears
			// only when no exception occurred.
			if (!con.getAutoCommit()) {
				con.commit();
			}
			Funcoes.mensagemInforma( null, "Cópia concluida!" );
			
		} catch ( SQLException err ) { 
			Funcoes.mensagemErro(null, "Erro copiando Ordem de Serviço do Espelho Mobile!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			psOSEsp = null;
			psItOSEsp =null;
		}
	}
	
	/*Método que copia Ordem de Serviços para Ordem de Serviços simples*/
	
	public static void copiarOSParaOS( Connection con, String sCodOS ) {
		
		// Only an exactly empty string returns early. A blank or non-numeric code reaches
		// Integer.parseInt and throws NumberFormatException, which the SQLException handler does
		// not catch.
		if (sCodOS.equals( "" ))			
			return;
			
		String sSolicitaNFe = "N";		
		
		// As in the mirror copy, a No in the first dialog aborts, while the second dialog only
		// sets the NFe request flag written with the new header.
		if ( Funcoes.mensagemConfirma( null, "Confirma a cópia do Ordem de Serviço para Ordem de Serviço?" ) != JOptionPane.YES_OPTION ) /* 0 == Sim 1 == Não*/ 
			return;
		
		if ( Funcoes.mensagemConfirma( null, "Atenção!!\nDeseja Solicitar emissão de NFe para a Ordem de Serviço que será copiada?" ) == JOptionPane.YES_OPTION )			
			sSolicitaNFe = "S";			
		
		StringBuffer sWhere = new StringBuffer();
		
		StringBuffer sSQLOS = new StringBuffer();
		StringBuffer sSQLItOS = new StringBuffer();
		PreparedStatement psOS = null;
		PreparedStatement psItOS = null;
		
		int iCodEmp = 99;
		int iCodFilial = 1;
		int iCodAlmox = 1;
		int iCodOS = 0;

		try {
			// Reads the single source order by its code. The loop below therefore runs at most
			// once.
			sSQLOS.append("SELECT * FROM ATORDSERVODONTO ");
			sSQLOS.append("WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ");				
			
			sSQLItOS.append("SELECT * FROM ATITORDSERVODONTO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? " );
			
			psOS = con.prepareStatement(sSQLOS.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			
			int ind = 1;
			psOS.setInt(ind++, Aplicativo.iCodEmp );
			psOS.setInt(ind++, ListaCampos.getMasterFilial("ATORDSERVODONTO") );
			psOS.setInt(ind++, Integer.parseInt(sCodOS) );			
			
			ResultSet rsOS = psOS.executeQuery();			
			
			while ( rsOS.next() ) {
				// The copy always gets a new code, so the source order is left as it is and both
				// exist afterwards.
				iCodOS = Funcoes.getUltimoCod( con ) + 1;
				
				int iCodItOS = 0;
	
				// The header is inserted without the existence check that the mirror copy
				// performs. Failures are only reported inside inserirOS, and the item loop still
				// runs.
				inserirOS( con, iCodOS, rsOS.getDate("DTOS"), rsOS.getDate("DTVENCOS"), 
						rsOS.getString("STATUSOS"), rsOS.getInt("CODROTA"), rsOS.getInt("CODVEND"), rsOS.getInt("CODCLI"), rsOS.getInt("CODPLANOPAG"),
						rsOS.getBigDecimal("VLRPRODOS"),
						rsOS.getBigDecimal("VLRTROCAOS"), rsOS.getBigDecimal("VLRLIQOS"),
						sSolicitaNFe, rsOS.getInt("CODOSMOBILE"), "");
				
				psItOS = con.prepareStatement(sSQLItOS.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				
				ind = 1;
				psItOS.setInt(ind++, Aplicativo.iCodEmp );
				psItOS.setInt(ind++, ListaCampos.getMasterFilial("MOITORDSERVENTO") );
				// The items are read with the source order code, and the new code iCodOS is used
				// when they are inserted.
				psItOS.setInt(ind++, rsOS.getInt("CODOS") );
			
				ResultSet rsItOS = psItOS.executeQuery();
				
				while ( rsItOS.next() ) {
					iCodItOS = rsItOS.getInt( "CODITOS" );
					// The item is inserted if it does not yet exist under the new order code,
					// keeping the source CODITOS; the copy stops if it is still missing.
					if (!existeItOS( con, iCodOS, iCodItOS )) {
						inserirItens( con, iCodOS, iCodItOS, rsItOS.getInt( "CODPROD" ), rsItOS.getBigDecimal( "QTDITOS" ), 
								rsItOS.getBigDecimal("PRECOITOS"), 
								rsItOS.getBigDecimal("PERCDESCITOS"), rsItOS.getBigDecimal("VLRDESCITOS"), 
								rsItOS.getBigDecimal("VLRLIQITOS"), rsItOS.getBigDecimal("VLRPRODITOS"), 
								"");				
					}
					// A missing item after the insert ends the copy through the catch below,
					// skipping the commit and the success message.
					if (!existeItOS( con, iCodOS, iCodItOS )) {
						throw new SQLException( "Ítem da Ordem de Serviço não gravado: CODITOS=" + iCodItOS );
					}
				}				
				Funcoes.setEnvioEsp(con, rsOS.getInt( "CODOS" ));			
			}			
			
			psOS.close();
			if (psItOS != null) {
				psItOS.close();
			}
			
			if (!con.getAutoCommit()) {
				con.commit();
			}
			Funcoes.mensagemInforma( null, "Cópia concluida!" );
			
		} catch ( SQLException err ) { 
			Funcoes.mensagemErro(null, "Erro copiando Ordem de Serviço do Espelho Mobile!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			psOS = null;
			psItOS =null;
		}
	}
	
	
	/* Gera uma venda a partir da Ordem de Serviço */
	public static Integer gerarVenda( int iCodOS, int iCodTipoMov ) {
		StringBuilder sSql = new StringBuilder();

		int iCodVenda = 0;

		try {

			// VDADICVENDAOSSP01 is used as a selectable procedure. Its IRET column is read as the
			// new sale code, and a result of 0 or less counts as no sale.
			sSql.append( "SELECT IRET FROM VDADICVENDAOSSP01( ?, ?, ?, ?, ?, ? )" );

			PreparedStatement ps = Aplicativo.con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			ps.setInt( 1, iCodOS );
			ps.setInt( 2, ListaCampos.getMasterFilial( "ATORDSERVODONTO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			// The fixed "V" and the NULL in the fifth position are passed as they stand. Only the
			// order code, branch, company and movement type vary per call.
			ps.setString( 4, "V" );
			ps.setNull( 5, Types.INTEGER );
			ps.setInt( 6, iCodTipoMov );
			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				iCodVenda = rs.getInt( 1 );

			}
			ps.close();
			// Items are copied into the sale only when a positive sale code came back. Each item
			// is passed to VDADICITVENDAOSSP with its quantity and percentage discount.
			if ( iCodVenda > 0 ) {
				// Carregando itens do Ordem de Serviço
				sSql.delete( 0, sSql.length() );
				sSql.append( "SELECT CODITOS, QTDITOS, PERCDESCITOS, VLRDESCITOS " );
				sSql.append( "FROM ATITORDSERVODONTO " );
				sSql.append( "WHERE CODOS = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps = Aplicativo.con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				ps.setInt( 1, iCodOS );
				ps.setInt( 2, ListaCampos.getMasterFilial( "ATORDSERVODONTO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );

				rs = ps.executeQuery();

				while ( rs.next() ) {
					sSql.delete( 0, sSql.length() );
					sSql.append( "EXECUTE PROCEDURE VDADICITVENDAOSSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
					PreparedStatement ps2 = Aplicativo.con.prepareStatement( sSql.toString() );
					ps2.setInt( 1, ListaCampos.getMasterFilial( "VDVENDA" ) );
					ps2.setInt( 2, iCodVenda );
					ps2.setInt( 3, iCodOS );
					ps2.setInt( 4, rs.getInt( "CODITOS" ) );
					ps2.setInt( 5, ListaCampos.getMasterFilial( "ATORDSERVODONTO" ) );
					ps2.setInt( 6, Aplicativo.iCodEmp );
					ps2.setString( 7, "V" );
					ps2.setString( 8, "" );
					ps2.setBigDecimal( 9, rs.getBigDecimal( "QTDITOS" ) );
					// A NULL percentage discount is sent as 0.00, so the procedure always receives
					// a number. The test uses getString because getBigDecimal would return null
					// for the same column.
					ps2.setBigDecimal( 10, rs.getString( "PERCDESCITOS" ) == null ? new BigDecimal( "0.00" ) : rs.getBigDecimal( "PERCDESCITOS" ) );
					ps2.execute();
					ps2.close();
				}
				rs.close();
				ps.close();
			}
			// Atualiza o Status
			sSql.delete( 0, sSql.length() );
			// The status update runs after the item step. It sets the order to "OV" whichever
			// branch was taken above.
			sSql.append( "UPDATE ATORDSERVODONTO SET " );
			sSql.append( "STATUSOS='OV' " );
			sSql.append( "WHERE CODOS = ? AND CODFILIAL = ? AND CODEMP = ? " );

			ps = Aplicativo.con.prepareStatement( sSql.toString() );
			ps.setInt( 1, iCodOS );
			ps.setInt( 2, ListaCampos.getMasterFilial( "ATORDSERVODONTO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			ps.execute();
			ps.close();


			if ( !Aplicativo.con.getAutoCommit() )
				Aplicativo.con.commit();

			// Recomputes the sale totals after the commit, using the same shared connection and
			// the sale code returned above.
			FuncoesVendas.corrigirVlrTotVenda( Aplicativo.con, iCodVenda );

			Funcoes.mensagemInforma( null, "Venda Código " + iCodVenda + " gerada com sucesso!" );
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro na geração de Vendas a partir do Ordem de Serviço! " + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
			// Any exception resets the result to 0, so callers read 0 as failure. Statements
			// already executed are not rolled back here.
			iCodVenda = 0;
		}
		return new Integer( iCodVenda );
	}

	/**
	 * Calls EQGERAPRODACABOSSP once for each order item whose product has TIPOPROD 'F'. Each call
	 * passes the item quantity and a zero value. The result is true only when every call succeeds.
	 * If no item qualifies, nothing runs, the message shows product 0, and the result is still
	 * true.
	 */
	public static boolean gerarProdAcab(int iCodOS, String sDtEntrega, String sHrEntrega) {
		StringBuilder sSql = new StringBuilder();
		int iCodProdAcab = 0;
		int iSeqProdAcab = 0;
		boolean bRetorno = false; 

		try {
			sSql.delete( 0, sSql.length() );
			// The header is joined in only to read its stored delivery date and time, which are
			// used when the caller passes no date.
			sSql.append("SELECT IT.CODOS, IT.CODITOS, IT.CODPROD, IT.QTDITOS, IT.VLRPRODITOS, O.DTENTREGAOS, O.HRENTREGAOS ");
			sSql.append("FROM ATITORDSERVODONTO IT, EQPRODUTO P, ATORDSERVODONTO O ");
			sSql.append("WHERE IT.CODOS = ? AND IT.CODFILIAL = ? AND IT.CODEMP = ? AND ");
			sSql.append("O.CODOS=IT.CODOS AND O.CODFILIAL=IT.CODFILIAL AND O.CODEMP=IT.CODEMP AND ");
			sSql.append("P.CODEMP=IT.CODEMP AND P.CODFILIAL=IT.CODFILIAL AND P.CODPROD=IT.CODPROD AND P.TIPOPROD='F' ");
			
			PreparedStatement ps = Aplicativo.con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, iCodOS );
			ps.setInt( 2, ListaCampos.getMasterFilial( "ATORDSERVODONTO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			
			ResultSet rs = ps.executeQuery();
						
			while ( rs.next() ) {
				// Only the last qualifying product code is kept, and the final message reports
				// that one.
				iCodProdAcab = rs.getInt( "CODPROD" );
				
				sSql.delete( 0, sSql.length() );
				sSql.append( "EXECUTE PROCEDURE EQGERAPRODACABOSSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
				PreparedStatement ps2 = Aplicativo.con.prepareStatement( sSql.toString() );
				ps2.setInt( 1, rs.getInt( "CODPROD" ) );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "ATORDSERVODONTO" ) );					
				ps2.setInt( 3, Aplicativo.iCodEmp );
				ps2.setBigDecimal( 4, rs.getBigDecimal( "QTDITOS" ) );
				ps2.setBigDecimal( 5, new BigDecimal( 0 ) );
				ps2.setInt( 6, Aplicativo.iCodEmp );
				ps2.setInt( 7, ListaCampos.getMasterFilial( "ATORDSERVODONTO" ) );		
				ps2.setInt( 8, rs.getInt( "CODOS" ) );
				// A non-null, non-empty date from the caller overrides the stored date for every
				// item. In that branch sHrEntrega is also converted for the time parameter. When
				// the date is null or empty, the order's own DTENTREGAOS and HRENTREGAOS are used.
				if ( (sDtEntrega!=null) && (!sDtEntrega.equals( ""  ) )  ) { 
					ps2.setDate( 9, Funcoes.strDateToSqlDate( sDtEntrega ) );
					ps2.setTime( 10, Funcoes.strTimeTosqlTime( sHrEntrega ) );
				}
				else {
					ps2.setDate( 9, rs.getDate( "DTENTREGAOS" ) );
					ps2.setTime( 10, rs.getTime( "HRENTREGAOS" ) );
				}
				ps2.execute();
				ps2.close();
			}
			
			rs.close();
			ps.close();		
	
			if ( !Aplicativo.con.getAutoCommit() )
				Aplicativo.con.commit();
	
			Funcoes.mensagemInforma( null, "Produto acabado " + iCodProdAcab + " gerada com sucesso!" );
			bRetorno = true; 
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro na geração do Produto acabado a partir do Ordem de Serviço! " + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	public static String informacoesParcelas( int iCodVenda ) {
		String sParcelas = "";
		ResultSet rsRec = null;
		boolean bRec = false;
		try {
			bRec = rsRec.next();
			if ( bRec ) {
				String nFat = "";
				String vOrig = "";
				String vDesc = "";
				String vLiq = "";
				if ( rsRec.getString( "DOCREC" ) != null )
					nFat = rsRec.getString( "DOCREC" ).trim();
				if ( rsRec.getString( "VLRPARCREC" ) != null )
					vOrig = Funcoes.transValor( rsRec.getString( "VLRPARCREC" ).trim(), 2, false );
				if ( rsRec.getString( "VLRDESCREC" ) != null && rsRec.getFloat( "VLRDESCREC" ) > 0 )
					vDesc = Funcoes.transValor( rsRec.getString( "VLRDESCREC" ).trim(), 2, false );
				if ( rsRec.getString( "VLRAPAGREC" ) != null )
					vLiq = Funcoes.transValor( rsRec.getString( "VLRAPAGREC" ).trim(), 2, false );
				if ( vLiq.equals( "0.00" ) )
					vLiq = vOrig;
				sParcelas = "Parcelas: ";
				String nDup = "";
				String dVenc = "";
				String vDup = "";
				String sAno = "";
				// The first call to next only checked that a row exists. Rewinding here lets the
				// loop visit that first installment too, which requires a scrollable result set.
				rsRec.beforeFirst();
				while ( rsRec.next() ) {
					if ( rsRec.getString( "DOCREC" ) != null )
						nDup = rsRec.getString( "DOCREC" ).trim() + "/" + rsRec.getString( "NPARCITREC" ).trim();
					String sData = Funcoes.sqlDateToStrDate( rsRec.getDate( "DTVENCITREC" ) );
					// The substring positions assume the text from Funcoes.sqlDateToStrDate has
					// the form dd/MM/yyyy. The day, month and year are cut out, joined as
					// yyyy-MM-dd, and then cut again when the line is built.
					String sDia = sData.toString().substring( 0, 2 );
					String sMes = sData.toString().substring( 3, 5 );
					sAno = sData.toString().substring( 6, 10 );
					dVenc = sAno + "-" + sMes + "-" + sDia;
					if ( rsRec.getString( "VLRPARCITREC" ) != null )
						vDup = Funcoes.transValor( rsRec.getString( "VLRPARCITREC" ).trim(), 2, false );
					// Each installment adds "Numero:" + document/installment + " Vencto:" +
					// day/month/year + " Vlr:" + value, followed by " | ".
					sParcelas = sParcelas + "Numero:" + nDup + " Vencto:" + dVenc.substring( 8, 10 ) + "/" + dVenc.substring( 5, 7 ) + "/" + dVenc.substring( 0, 4 ) + " Vlr:" + vDup + " | ";
				}
				return sParcelas;
			}
			else
				return sParcelas;
		}
		catch ( Exception e ) {
			Funcoes.mensagemTemp( "Erro - Consultando as Parcelas do Recebimento da Venda!\n" + e.toString(), "Vanda", 5 );
			e.printStackTrace();
		}
		return sParcelas;
	}
	
	public static void gerarXMLOrdServico(int iCodOS, String sNomeArquivoXML) {
		try {
			OrdemServico ordemservico = new OrdemServico();
			// Loads the order, writes it as XML, and signs the written file in that order. The
			// signing reads the file produced by the previous call, so the two calls cannot be
			// swapped.
			ordemservico = getOrdemServico(iCodOS);
			gerarXMLOrdServico(ordemservico, sNomeArquivoXML);
			// Assinar Ordem de Serviço
			AssinarXmlOS assinarXml = new AssinarXmlOS();
			assinarXml.assinar(sNomeArquivoXML);
		} catch (Exception err) {
			// Any failure, from loading through signing, is shown only as an informational
			// message. Callers get no result to check.
			Funcoes.mensagemInforma(null, "Não foi possível gerar o XML da Ordem de Serviço!\n"+err.getMessage());
			err.printStackTrace();
		}
	}
	
	/**
	 * One joined query returns one row for each item. The order values, the client and the issuer
	 * are taken from the first row only, and each row adds one Item in CODITOS order. The item
	 * join is an inner join, so an order without items returns an object with no client, no issuer
	 * and an empty item list.
	 */
	public static OrdemServico getOrdemServico(int iCodOS) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bPrimVez = true;
		OrdemServico ordemServico = null;
		
		try {
			ordemServico = new OrdemServico();
			StringBuffer sSQL = new StringBuffer();
			// Dados do OS
			sSQL.append("SELECT O.CODOS, O.DTOS, O.CODPLANOPAG, O.CODCLI, O.OBSOS, O.VLRPRODOS, O.VLRDESCOS, O.VLRDESCITOS VLRDESCITENSOS, O.VLRADICOS, O.VLRLIQOS, ");
			// Cliente
			sSQL.append("C.RAZCLI, C.CONTCLI, C.CNPJCLI, C.CPFCLI, C.RGCLI, C.INSCCLI, C.SITECLI, C.EMAILCLI, C.ENDCLI, C.NUMCLI, "); 
			sSQL.append("C.BAIRCLI, C.CIDCLI, C.UFCLI, C.CEPCLI, C.DDDCLI, C.FONECLI, C.FAXCLI, C.PESSOACLI, C.NOMECLI, ");
			// Itens
			sSQL.append("I.CODITOS, I.CODPROD, I.QTDITOS, I.PRECOITOS, I.VLRPRODITOS, I.VLRLIQITOS, I.VLRDESCITOS, I.OBSITOS, I.NUMDENTE, ");
			// Produtos
			sSQL.append("P.REFPROD, P.CODBARPROD, P.DESCPROD, P.DESCCOMPPROD, P.CODUNID, P.TIPOPROD, P.PRECOAUX01, P.PRECOAUX02, ");
			// Plano de Pagamento
			sSQL.append("PG.DESCPLANOPAG, ");
			// Vendedor
			sSQL.append("VEND.NOMEVEND, VEND.EMAILVEND, ");
			// Filial (Emitente)
			sSQL.append("F.RAZFILIAL, F.NOMEFILIAL, F.CNPJFILIAL, F.INSCFILIAL, F.EMAILFILIAL, F.FONEFILIAL ");
			sSQL.append("FROM VDCLIENTE C, EQPRODUTO P, FNPLANOPAG PG, VDVENDEDOR VEND, ATORDSERVODONTO O ");
			sSQL.append("INNER JOIN SGFILIAL F ON (F.CODEMP=O.CODEMP AND F.CODFILIAL=O.CODFILIAL) ");
			sSQL.append("INNER JOIN ATITORDSERVODONTO I ON (I.CODEMP=O.CODEMP AND I.CODFILIAL=O.CODFILIAL AND I.CODOS=O.CODOS) ");
			// Filters by Aplicativo.iCodFilial. Client, product, plan and salesperson are each
			// matched through the foreign company and branch columns stored on the order or the
			// item.
			sSQL.append("WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODOS=? ");
			sSQL.append("AND C.CODEMP=O.CODEMPCL AND C.CODFILIAL=O.CODFILIALCL AND C.CODCLI=O.CODCLI ");
			sSQL.append("AND P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD ");
			sSQL.append("AND PG.CODEMP=O.CODEMPPG AND PG.CODFILIAL=O.CODFILIALPG AND PG.CODPLANOPAG=O.CODPLANOPAG ");
			sSQL.append("AND VEND.CODEMP=O.CODEMPVD AND VEND.CODFILIAL=O.CODFILIALVD AND VEND.CODVEND=O.CODVEND ");
			sSQL.append("ORDER BY I.CODITOS");

			ps = Aplicativo.con.prepareStatement(sSQL.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, Aplicativo.iCodFilial);
			ps.setInt(3, iCodOS);
			rs = ps.executeQuery();
			List<Item> itens = new ArrayList<Item>();
			while (rs.next()) {
				rs.getInt(1);
				// bPrimVez makes sure header, client and issuer are built once, even though their
				// columns repeat on every item row.
				if (bPrimVez) {
					ordemServico.setCodOS(rs.getInt("CODOS"));
					ordemServico.setDtOS(Funcoes.sqlDateToDate(rs.getDate("DTOS")));
					ordemServico.setObsOS(rs.getString("OBSOS"));
					ordemServico.setVlrProdOS(rs.getBigDecimal("VLRPRODOS"));
					ordemServico.setVlrDescOS(rs.getBigDecimal("VLRDESCOS"));
					ordemServico.setVlrDescItensOS(rs.getBigDecimal("VLRDESCITENSOS"));
					ordemServico.setVlrAdicOS(rs.getBigDecimal("VLRADICOS"));
					ordemServico.setVlrLiqOS(rs.getBigDecimal("VLRLIQOS"));
					
					Cliente cliente = new Cliente();
					cliente.setRazCli(rs.getString("RAZCLI").trim());
					cliente.setContCli(rs.getString("CONTCLI"));
					cliente.setCnpjCli(rs.getString("CNPJCLI"));
					cliente.setCpfCli(rs.getString("CPFCLI"));
					cliente.setRgCli(rs.getString("RGCLI"));
					cliente.setInscCli(rs.getString("INSCCLI"));
					cliente.setSiteCli(rs.getString("SITECLI"));
					cliente.setEmailCli(rs.getString("EMAILCLI"));
					cliente.setEndCli(rs.getString("ENDCLI"));
					// NUMCLI, CIDCLI, DDDCLI, FONECLI and FAXCLI become empty strings when NULL.
					// The other client fields are stored as read.
					cliente.setNumCli((rs.getString("NUMCLI") != null) ? rs.getString("NUMCLI").trim() : "");
					cliente.setBairCli(rs.getString("BAIRCLI"));
					cliente.setCidCli((rs.getString("CIDCLI") != null) ? rs.getString("CIDCLI").trim() : "");
					cliente.setUfCli(rs.getString("UFCLI"));
					cliente.setCepCli(rs.getString("CEPCLI"));
					cliente.setDddCli((rs.getString("DDDCLI") != null) ? rs.getString("DDDCLI").trim() : "");
					cliente.setFoneCli((rs.getString("FONECLI") != null) ? rs.getString("FONECLI").trim() : "");
					cliente.setFaxCli((rs.getString("FAXCLI") != null) ? rs.getString("FAXCLI").trim() : "");
					cliente.setPessoaCli(rs.getString("PESSOACLI"));
					cliente.setNomeCli(rs.getString("NOMECLI").trim());
					
					ordemServico.setCliente(cliente);
					
					Emitente emitente = new Emitente();
					emitente.setRazFilial(rs.getString("RAZFILIAL").trim());
					emitente.setNomeFilial(rs.getString("NOMEFILIAL").trim());
					emitente.setCnpjFilial(rs.getString("CNPJFILIAL"));
					emitente.setInscFilial(rs.getString("INSCFILIAL"));
					emitente.setEmailFilial(rs.getString("EMAILFILIAL"));
					emitente.setFoneFilial(rs.getString("FONEFILIAL"));

					ordemServico.setEmitente(emitente);
					
					bPrimVez=false;
				}
				Item item = new Item();
				item.setCodItOS(rs.getInt("CODITOS"));
				item.setcodProd(rs.getInt("CODPROD"));
				item.setQtdItOS(rs.getBigDecimal("QTDITOS"));
				item.setPrecoItOS(rs.getBigDecimal("PRECOITOS"));
				item.setVlrProdItOS(rs.getBigDecimal("VLRPRODITOS"));
				item.setVlrLiqItOS(rs.getBigDecimal("VLRLIQITOS"));
				item.setVlrDescItOS(rs.getBigDecimal("VLRDESCITOS"));
				item.setObsItOS(rs.getString("OBSITOS"));
				item.setNumDente(rs.getInt("NUMDENTE"));
				

				itens.add(item);
			}
			ordemServico.setItens(itens);
		} catch (Exception e) {
			Funcoes.mensagemTemp("Erro - Inserindo dados no Objeto OrdemServico!\n" + e.toString(), "Ordem de Serviço", 5);
			e.printStackTrace();
		} 
		return ordemServico;
	}

	public static void gerarXMLOrdServico(OrdemServico ordemServico, String sNomeArquivo) {

		// XStream writes the object graph as XML, and each class appears as a tag with its full
		// name. The text replacements below then reshape that output into the document layout.
		XStream xstream = new XStream(new DomDriver());
		String xml = xstream.toXML(ordemServico);
		// Only an exact match of this declaration is replaced to add the UTF-8 encoding. Any other
		// form of the declaration is left unchanged.
		xml = xml.replace("<?xml version=\"1.0\"?>", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// The root element becomes Docto wrapping OrdemServico, with versao "1.00". The Id joins
		// the issuer CNPJFILIAL with the order code passed through Funcoes.strZero at width 8.
		// This step needs the issuer object to be set.
		xml = xml.replace("<erp.funcoes.OrdemServico>", "<Docto><OrdemServico versao=\"1.00\" Id=\""+ordemServico.getEmitente().getCnpjFilial()+Funcoes.strZero(ordemServico.getCodOS()+"",8)+"\">");
		xml = xml.replace("</erp.funcoes.OrdemServico>", "</OrdemServico></Docto>");
		// Must run after the root-tag replacements. If the package prefix were removed first, the
		// root tags would no longer match, and the Docto wrapper and the Id would be lost.
		xml = xml.replace("erp.funcoes.", "");
		// The final text is written to the given file name, which gerarXMLOrdServico(int, String)
		// then signs.
		Funcoes.gravaArq(sNomeArquivo, xml);
		
	}

}
