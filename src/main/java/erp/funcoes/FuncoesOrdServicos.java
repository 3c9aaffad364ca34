/*
 * Keeps service orders (VDORDSERVICO header rows and VDITORDSERVICO items) for the logged company,
 * with most queries scoped to the master branch that ListaCampos.getMasterFilial returns for each
 * table. Small read helpers find the next OS or item number and test the lock, closed and
 * financially-closed states. Write helpers set the client, payment plan, status and EMMANUT flag,
 * and lock or unlock through a stored procedure. Larger routines turn service orders into sales in
 * three ways, copy an OS between two connections, and record payment forms (plain and TEF) before
 * moving them to a sale. Most helpers report failures in a dialog and commit on the caller's
 * connection only when auto-commit is off, while the payment-form helpers let exceptions
 * propagate.
 */
package erp.funcoes;

import erp.telas.Aplicativo;
import erp.telas.TEFDial;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.elsatia.componentes.ListaCampos;

public class FuncoesOrdServicos {
	
	/**
	 * Public and static, so one vector is shared by every caller in the process; Vector
	 * synchronizes each single call, but a check-then-act sequence across calls needs outside
	 * locking.
	 */
	public static Vector<Integer> vReceberFil = new Vector<Integer>();
	
	public static Vector<Integer> vReceberCod = new Vector<Integer>();
	
	/**
	 * Shared process-wide like the two vectors above; StringBuffer makes each append synchronized,
	 * but not a series of appends.
	 */
	public static StringBuffer sCodigosReceber = new StringBuffer();
	
	/**
	 * Finds the next OS number as the highest stored CODOS plus one for the logged company and the
	 * VDORDSERVICO master branch. The number is only computed, not reserved, and a failure is
	 * shown in a dialog and then swallowed.
	 */
	public static int getProxCodOS(Connection con) {
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
	
		// Stays 1 when the query returns no row or throws before the assignment.
		int iCodOS = 1;
	
		try {
			// COALESCE turns the NULL that MAX gives over no rows into 0, so the first OS of a
			// company/branch gets 1; with a highest CODOS of 41 the result is 42.
			sSQL.append("SELECT COALESCE(MAX(O.CODOS), 0) ");
			sSQL.append("FROM VDORDSERVICO O ");	
			sSQL.append("WHERE O.CODFILIAL=? AND O.CODEMP=?");
	
			ps = con.prepareStatement( sSQL.toString() );
			// The branch comes from the VDORDSERVICO master branch, the same pairing the other
			// VDORDSERVICO queries here use, except existeOS.
			ps.setInt(1,ListaCampos.getMasterFilial( "VDORDSERVICO" ));
			ps.setInt(2, Aplicativo.iCodEmp);
	
			rs = ps.executeQuery();
			
			if (rs.next()) {
				iCodOS = rs.getInt( 1 ) + 1;
				// The sum is 0 only when the stored maximum is -1; this guard keeps the returned
				// code at 1 or more in that case.
				if (iCodOS == 0) {
					iCodOS = 1;	
				}
			}
	
			rs.close();
			ps.close();
	
			// In manual-commit mode this ends the read transaction, but it also commits any
			// uncommitted work the caller has on the same connection.
			if (!con.getAutoCommit()) {
				con.commit();
			}	
		}
		catch (Exception err) {
	
			err.printStackTrace();
	
			Funcoes.mensagemErro( null, "Erro verificando próximo código da Ordem de Serviço!\n"+err.getMessage(), true, con, err );
		
		} finally {
		
			rs = null;
			ps = null;
			sSQL = null;
		
		}
	
		return iCodOS;
	
	}
	
	/**
	 * Next item number inside one OS, using the same MAX-plus-one scheme; for example, items 1, 2
	 * and 5 give 6. An OS code of 0 means the header has no number yet, so 1 is returned with no
	 * query.
	 */
	public static int getProxCodItem(Connection con,int iCodOS) {
	
		if (iCodOS==0)
			return 1;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
	
		int iCodItOS = 1;
	
		try {
			sSQL.append("SELECT COALESCE(MAX(IT.CODITOS),0) ");
			sSQL.append("FROM VDITORDSERVICO IT ");
			sSQL.append("WHERE IT.CODOS=? AND IT.CODFILIAL=? AND IT.CODEMP=? ");
	
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt(1, iCodOS);
			// Item rows are filtered with the VDORDSERVICO master branch, not that of
			// VDITORDSERVICO.
			ps.setInt(2,ListaCampos.getMasterFilial( "VDORDSERVICO" ));
			ps.setInt(3, Aplicativo.iCodEmp);
			rs = ps.executeQuery();
	
			if (rs.next()) {
				iCodItOS = rs.getInt(1) + 1;
			}
			ps.close();
	
			// As in getProxCodOS, this commit also persists anything pending on con.
			if (!con.getAutoCommit()) {
				con.commit();
			}	
		}
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL verificando próximo código do ítem da OS!\n"+ err.getMessage(), true, con, err );
		}
		catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro verificando próximo código do ítem da OS!\n"+ err.getMessage(), true, con, err );
		} finally {
			ps = null;
			sSQL = null;
		}
	
		return iCodItOS;
	
	}
	
	/**
	 * True only when BLOQOS reads exactly 'S'. A NULL BLOQOS counts as 'N', and an OS code of 0, a
	 * missing row or an error all give false.
	 */
	public static boolean getOSBloqueada(Connection con,int iCodOS) {
	
		boolean retorno = false;
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {
	
			if (iCodOS!=0) {
		
			
				sSQL.append("SELECT COALESCE(BLOQOS,'N') FROM VDORDSERVICO ");
				sSQL.append("WHERE CODOS=? AND CODFILIAL=? AND CODEMP=? ");
	
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodOS );
				ps.setInt( 2,ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
		
				rs = ps.executeQuery();
		
				if (rs.next()) {
					// This comparison is not trimmed, unlike the status checks below, so only an
					// exact 'S' counts.
					if (rs.getString(1).equals("S")) { 
			   			retorno = true;
					}
				}
		
				rs.close();
				ps.close();
		
				if (!con.getAutoCommit()) {
					con.commit();
				}
		
			}	
		
		}
	
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL consultando bloqueio da OS!\n"+err.getMessage(), true, con, err );
		}
		catch (Exception err) {
	
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro consultando bloqueio da OS!\n"+err.getMessage(), true, con, err );
		
		} finally {
		
			rs = null;
			ps = null;
			sSQL = null;	
		}
	
		return retorno;
	
   	 
	}
	
	/**
	 * True only when STATUSOS, after trimming, equals 'OF'. A NULL status is read as 'OA' and
	 * gives false, and so do an OS code of 0, a missing row or an error.
	 */
	public static boolean getOSFechada(Connection con,int iCodOS) {
	
		boolean retorno = false;
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {
	
			if (iCodOS!=0) {
		
				sSQL.append("SELECT COALESCE(STATUSOS,'OA') FROM VDORDSERVICO ");
				sSQL.append("WHERE CODOS=? AND CODFILIAL=? AND CODEMP=? ");
	
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodOS );
				ps.setInt( 2,ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
		
				rs = ps.executeQuery();
		
				if (rs.next()) {
					// Trimming lets a space-padded CHAR value such as 'OF ' still match.
					if (rs.getString(1).trim().equals("OF")) { 
			   			retorno = true;
					}
				}
		
				rs.close();
				ps.close();
		
				if (!con.getAutoCommit()) {
					con.commit();
				}
		
			}	
		
		}
	
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL consultando fechamento da Ordem de Serviço!\n"+err.getMessage(), true, con, err );
		}
		catch (Exception err) {
	
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro consultando fechamento da Ordem de Serviço!\n"+err.getMessage(), true, con, err );
		
		} finally {
		
			rs = null;
			ps = null;
			sSQL = null;	
		}
	
		return retorno;
	
   	 
	}
	
	/**
	 * Inverse test: any STATUSFIN other than 'A' counts as financially closed, so 'P' or 'F' gives
	 * true. NULL is mapped to 'A' and gives false, and a missing row also gives false.
	 */
	public static boolean getOSFechadaFin(Connection con,int iCodOS) {
	
		boolean retorno = false;
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {
	
			if (iCodOS!=0) {
		
				sSQL.append("SELECT COALESCE(STATUSFIN,'A') FROM VDORDSERVICO ");
				sSQL.append("WHERE CODOS=? AND CODFILIAL=? AND CODEMP=? ");
	
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodOS );
				ps.setInt( 2,ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
		
				rs = ps.executeQuery();
		
				if (rs.next()) {
					if (!rs.getString(1).trim().equals("A")) { 
						retorno = true;
					}
				}
		
				rs.close();
				ps.close();
		
				if (!con.getAutoCommit()) {
					con.commit();
				}
		
			}	
		
		}
	
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL consultando fechamento financeiro da Ordem de Serviço!\n"+err.getMessage(), true, con, err );
		}
		catch (Exception err) {
	
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro consultando fechamento financeiro da Ordem de Serviço!\n"+err.getMessage(), true, con, err );
		
		} finally {
		
			rs = null;
			ps = null;
			sSQL = null;	
		}
	
		return retorno;
	
   	 
	}
	
	/**
	 * Draws the next value from a Firebird generator: GEN_ID with step 1 increments it and returns
	 * the new value in a one-row select on RDB$DATABASE. Generator increments are not undone by a
	 * rollback, so values drawn in a transaction that is later rolled back leave gaps.
	 */
	public static int getProximaSequencia(Connection con, String nomeGerador) {
	
		int proximaSequencia = 0;
	
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    StringBuffer sSQL = new StringBuffer();
	
		try {
			
	        // The generator name is spliced into the SQL text because identifiers cannot be bound
	        // as parameters; the callers in this class pass literal names.
	        sSQL.append("SELECT GEN_ID(")
	            .append(nomeGerador)
	            .append(", 1) FROM RDB$DATABASE");
	
	        ps = con.prepareStatement(sSQL.toString());
	        rs = ps.executeQuery();
	
	        if (rs.next()) {
	        	// The method returns 0 when no row comes back or when a SQL error is reported; it
	        	// issues no commit of its own.
	        	proximaSequencia = rs.getInt( 1);
	        }
	    } catch (SQLException err) {
			Funcoes.mensagemErro( null, "Erro de SQL ao buscar sequência!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
	        // Closing in finally releases the result set and statement even when the query fails;
	        // close errors are only printed.
	        if (rs != null) {
	            try {
	            	rs.close();
	            } catch (SQLException e) {
	                e.printStackTrace();
	            }
	        }
	
	        if (ps != null) {
	            try {
	            	ps.close();
	            } catch (SQLException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	
	    return proximaSequencia;
	}
	
	
	/**
	 * Writes CODCLI for one OS; an OS code of 0 is skipped silently. Here the parameters bind
	 * company, branch and OS in the same order as the WHERE clause.
	 */
	public static void setCodCliente(Connection con,int iCodOS,int iCodCli) {
	
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {
		
			if (iCodOS!=0) {
			
				sSQL.delete( 0, sSQL.length() );
		       
				sSQL.append( "UPDATE VDORDSERVICO O SET O.CODCLI=? " );
				sSQL.append("WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODOS=?");
	
				ps = con.prepareStatement( sSQL.toString());
				ps.setInt(1, iCodCli);
				ps.setInt(2, Aplicativo.iCodEmp);
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 4, iCodOS );
				ps.executeUpdate();
					
				ps.close();
				
				// Commits only in manual-commit mode, which also persists other pending work on
				// con.
				if (!con.getAutoCommit()) {
					con.commit();
				}
				
			}
		}
		catch (Exception err) {
	 		
			Funcoes.mensagemErro( null, "Erro gravando o Código do Cliente da Ordem de Serviço!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		
		}
	
	}
	
	
	/**
	 * Same pattern as setCodCliente, for CODPLANOPAG; an OS code of 0 leaves the table untouched.
	 */
	public static void setCodPlanoPag(Connection con,int iCodOS,int iCodPlanoPag) {
	
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {
		
			if (iCodOS!=0) {
			
				sSQL.delete( 0, sSQL.length() );
		       
				sSQL.append( "UPDATE VDORDSERVICO O SET O.CODPLANOPAG=? " );
				sSQL.append("WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODOS=?");
	
				ps = con.prepareStatement( sSQL.toString());
				ps.setInt(1, iCodPlanoPag);
				ps.setInt(2, Aplicativo.iCodEmp);
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 4, iCodOS );
				ps.executeUpdate();
					
				ps.close();
				
				if (!con.getAutoCommit()) {
					con.commit();
				}
				
			}
		}
		catch (Exception err) {
	 		
			Funcoes.mensagemErro( null, "Erro gravando o Código do Plano de pagamento da Ordem de Serviço!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		
		}
	
	}
	
	
	/**
	 * Writes STATUSOS exactly as given, with no check of the value; the codes used elsewhere in
	 * this class are 'OA', 'OF', 'VC' and 'CA'. It does not touch BLOQOS or EMMANUT.
	 */
	public static void setStatus(Connection con,int iCodOS,String sStatus) {
	
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {		
			
			if (iCodOS!=0) {		          
			
				sSQL.append("UPDATE VDORDSERVICO O SET O.STATUSOS=? ");
				sSQL.append("WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODOS=?");
	
				ps = con.prepareStatement(sSQL.toString());
				ps.setString(1, sStatus);
				ps.setInt(2, Aplicativo.iCodEmp);			
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 4, iCodOS );
				ps.executeUpdate();
					
				ps.close();
				
				if (!con.getAutoCommit()) {
					con.commit();
				}	
				
			}		
		}
		catch (SQLException err) {
			Funcoes.mensagemErro( null, "Erro de SQL atualizando status da OS!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	 	catch (Exception err) {
	 		
			Funcoes.mensagemErro( null, "Erro atualizando status da OS!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		
		}
	
	}
	
	/**
	 * Sets STATUSFIN and keeps the payment date in step with it, then clears the maintenance flag
	 * on the OS and its items.
	 */
	public static void setStatusFinanc(Connection con,int iCodOS,String sStatus) {
	
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {		
			
			if (iCodOS!=0) {		          			
			
				sSQL.append("UPDATE VDORDSERVICO O SET O.STATUSFIN=? ");
				// 'P' or 'F' stamps DATAPAGTOFAT with 'now', which Firebird evaluates when the
				// statement runs; 'A' clears the date; any other value leaves it as it was. A null
				// sStatus throws NullPointerException here, which the generic handler below
				// reports.
				if ( sStatus.equals("P") || sStatus.equals("F") ) {
					sSQL.append( ", DATAPAGTOFAT='now' "  );
				}
				else if ( sStatus.equals("A") ) {
					sSQL.append( ", DATAPAGTOFAT=null "  );
				}
				
				// The WHERE clause is added after the optional SET part, so the four placeholders
				// sit in the same positions in all three variants.
				sSQL.append("WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODOS=?");
				
				ps = con.prepareStatement(sSQL.toString());
				ps.setString(1, sStatus);
				ps.setInt(2, Aplicativo.iCodEmp);			
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 4, iCodOS );
				ps.executeUpdate();
				
				// alteraEmManut runs on the same connection before this method commits; in
				// manual-commit mode its own commit already persists the STATUSFIN update above.
				alteraEmManut(con,iCodOS,"N");
				
				ps.close();
				
				if (!con.getAutoCommit()) {
					con.commit();
				}	
							
				
			}		
		}
		catch (SQLException err) {
			Funcoes.mensagemErro( null, "Erro de SQL atualizando status financeiro da OS!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	 	catch (Exception err) {
	 		
			Funcoes.mensagemErro( null, "Erro atualizando status financeiro da OS!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		
		}
	
	}
	
	
	
	
	/**
	 * Sets EMMANUT to sManut on the OS header and on every one of its items. A locked OS is
	 * unlocked through bloqueioOS first and locked again at the end, so the flag can be changed
	 * even while the order is locked.
	 */
	public static void alteraEmManut(Connection con,int iCodOS,String sManut) {
	
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {
		
			if (iCodOS!=0) {		
			    
				// Remembers whether the OS was locked on entry, so that it is locked again after
				// the updates.
				boolean bBloquear = false;
				
				// A OS bloqueada é liberada durante a alteração e bloqueada novamente ao final
				if (getOSBloqueada(con,iCodOS)) {
					bloqueioOS(con,"N",iCodOS);
					bBloquear = true;
				}
			
			   // This header update binds OS, branch and company, the reverse of setCodCliente's
			   // order, to match its own WHERE clause.
			   sSQL.append( "UPDATE VDORDSERVICO O SET O.EMMANUT=? " );
		       sSQL.append( "WHERE O.CODOS=? AND O.CODFILIAL=? AND O.CODEMP=? " );
		       
		       ps = con.prepareStatement( sSQL.toString() );       
		       ps.setString( 1, sManut );
		       ps.setInt( 2, iCodOS );
		       ps.setInt( 3, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
		       ps.setInt( 4, Aplicativo.iCodEmp );       
		       ps.executeUpdate();
		     
		       sSQL.delete( 0, sSQL.length() );
		       // The item update has no item filter, so all items of the OS get the same flag
		       // value.
		       sSQL.append( "UPDATE VDITORDSERVICO IT SET IT.EMMANUT=? " );
		       sSQL.append( "WHERE IT.CODOS=? AND IT.CODFILIAL=? AND IT.CODEMP=? " );
		       
		       ps = con.prepareStatement( sSQL.toString() );       
		       ps.setString( 1, sManut );
		       ps.setInt( 2, iCodOS );
		       ps.setInt( 3, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
		       ps.setInt( 4, Aplicativo.iCodEmp );       
		       ps.executeUpdate();
		     		 	       
		       ps.close();
			
		    	// The flag changes are committed before the re-lock; bloqueioOS then runs and
		    	// commits on its own.
		    	if (!con.getAutoCommit()) {
					con.commit();
				}
		    	
			    // bloqueioOS writes header EMMANUT 'S' and then 'N' itself, so after a re-lock the
			    // header flag reads 'N' whatever sManut was.
			    if (bBloquear) {
			    	bloqueioOS(con,"S",iCodOS);
			    }
	
			}
		}
	 	catch (SQLException err) {
			Funcoes.mensagemErro( null, "Erro de SQL alterando EMMANUT!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		catch (Exception err) {
	 		
	 		
			Funcoes.mensagemErro( null, "Erro alterando EMMANUT!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		
		}
	
	}	
	
		
	/**
	 * True when a row with this code exists. The branch filter uses Aplicativo.iCodFilial directly
	 * instead of the master branch the other queries here use. Only SQLException is caught, so any
	 * other exception reaches the caller.
	 */
	public static boolean existeOS(Connection con,int iCodOS) {
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();
	
		
		try {
		 sSQL.append("SELECT CODOS FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ");
		
		 ps = con.prepareStatement(sSQL.toString());
		 
		 ps.setInt(1, Aplicativo.iCodEmp);
		 ps.setInt(2, Aplicativo.iCodFilial);
		 ps.setInt(3, iCodOS);
		 		
		 rs = ps.executeQuery();
		 
		 if (rs.next()) {
		  bRetorno = true;
		 }
		 
		 rs.close();
		 ps.close();
		 
		 if (!con.getAutoCommit()) {
		  con.commit();
		 } 
	 }
	 catch (SQLException err) {
	  Funcoes.mensagemErro( null, "Erro ao pesquisa OS!\n"+err.getMessage(), true, con, err );
	  err.printStackTrace();
	 }finally {
		 rs = null;
		 ps = null;
	 }
	
	 return bRetorno;		
	}
	
	
	/**
	 * Runs a lock or unlock in three steps on one connection: it flags the header EMMANUT 'S',
	 * calls VDBLOQOSSP with sTipoBloq, then resets the flag to 'N'. alteraEmManut calls it with
	 * 'N' to unlock and 'S' to lock again. An OS code of 0 is ignored, and in manual-commit mode
	 * all three steps share one commit at the end.
	 */
	public static void bloqueioOS(Connection con,String sTipoBloq,int iCodOS) {
	
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {
		
			if (iCodOS!=0) {
			
				// The maintenance flag is raised before the procedure runs and lowered after it.
				sSQL.append("UPDATE VDORDSERVICO O SET O.EMMANUT='S' ");
				sSQL.append("WHERE O.CODOS=? AND O.CODFILIAL=? AND O.CODEMP=? ");
			           
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodOS );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.executeUpdate();
		 		 
				sSQL.delete( 0, sSQL.length() );
	
				// The procedure receives company, branch, OS and lock type in that order.
				sSQL.append("EXECUTE PROCEDURE VDBLOQOSSP(?,?,?,?)" );
		
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 3, iCodOS );
				ps.setString( 4, sTipoBloq );
				ps.executeUpdate();
		 
				sSQL.delete( 0, sSQL.length() );
	
				// The header always ends with EMMANUT 'N', whatever it held before the call.
				sSQL.append("UPDATE VDORDSERVICO O SET O.EMMANUT='N' ");
				sSQL.append("WHERE O.CODOS=? AND O.CODFILIAL=? AND O.CODEMP=? ");
	
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodOS );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.executeUpdate();
								
				ps.close();
		 
				if (!con.getAutoCommit()) {
					con.commit();
				}	
		 	}
		}	 	
		catch (SQLException err) {
			Funcoes.mensagemErro( null, "Erro de SQL bloqueando a OS!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	 	catch (Exception err) {
	 		Funcoes.mensagemErro( null, "Erro bloqueando a OS!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		}		
	}
	
	/**
	 * Reopens an OS: a single update sets STATUSOS 'OA', BLOQOS 'N' and EMMANUT 'S', then
	 * alteraEmManut clears the flag on the header and its items. BLOQOS has just been set to 'N'
	 * on the same connection, so the getOSBloqueada check inside alteraEmManut reads false and no
	 * re-lock step runs.
	 */
	public static void abrirOS(Connection con,int iCodOS) {
	
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
	
		try {
		
			if (iCodOS!=0) {
			
				sSQL.append("UPDATE VDORDSERVICO O SET O.EMMANUT='S', O.STATUSOS='OA', O.BLOQOS='N' ");
				sSQL.append("WHERE O.CODOS=? AND O.CODFILIAL=? AND O.CODEMP=?");
				
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodOS );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.executeUpdate();
		 		 
				FuncoesOrdServicos.alteraEmManut(con,iCodOS,"N");
		 				 	       
				ps.close();
		 
				if (!con.getAutoCommit()) {
					con.commit();
				}	
		 	}
		}	 	
		catch (SQLException err) {
			Funcoes.mensagemErro( null, "Erro de SQL abrindo a OS!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	 	catch (Exception err) {
	 		Funcoes.mensagemErro( null, "Erro abrindo a OS!\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		}		
	}
	
	
	/**
	 * Builds a sale from one OS through stored procedures, always on the global Aplicativo.con.
	 * VDADICVENDAOSSP creates the header and returns its code; VDADICITVENDAOSSP then adds each
	 * non-service item; the OS product discount is carried over; the work is committed; and
	 * finally the total is recalculated and the Simples Nacional message applied. Returns the sale
	 * code, or 0 when no sale is made or anything fails.
	 */
	public static Integer gerarVenda(int iCodOS, int iCodTipoMov) {
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        StringBuffer sSQL = new StringBuffer();
        int iCodVenda = 0;

        try {
            // Gera a venda
            sSQL.append("SELECT IRET FROM VDADICVENDAOSSP( ?, ?, ?, ?, ?, ? )");
            // Scroll-insensitive, read-only cursor; only the single IRET value is read.
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            
            ps.setInt(1, iCodOS);
            ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICO"));
            ps.setInt(3, Aplicativo.iCodEmp);
            ps.setString(4, "V");  // [TIPOVENDA] Tipo da venda
            // Parameter 5 is bound as an SQL NULL of integer type.
            ps.setNull(5, Types.INTEGER); 
            ps.setInt(6, iCodTipoMov);
            
            rs = ps.executeQuery();

            if (rs.next()) {
                iCodVenda = rs.getInt(1);
            }

            rs.close();
            ps.close();
        		
            // Se uma venda foi gerada, inclui os itens
            if (iCodVenda > 0) {
                sSQL.delete(0, sSQL.length());
                sSQL.append("SELECT I.CODITOS, I.QTDITOS, I.PERCDESCITOS, I.VLRDESCITOS ");
                sSQL.append("FROM VDITORDSERVICO I ");
                sSQL.append("INNER JOIN EQPRODUTO P ON ( P.CODEMP = I.CODEMPPD ");
                sSQL.append(" AND P.CODFILIAL = I.CODFILIALPD AND P.CODPROD = I.CODPROD ) ");
                sSQL.append("WHERE I.CODOS = ? AND I.CODFILIAL = ? AND I.CODEMP = ? ");
                // COALESCE treats a product with a NULL TIPOPROD as 'P', so only products typed
                // 'S' are left out. Ordering by CODITOS adds the sale items in OS item order.
                sSQL.append("AND COALESCE(P.TIPOPROD, 'P') <> 'S' ");
                sSQL.append("ORDER BY I.CODITOS ");

                ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ps.setInt(1, iCodOS);
                ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                rs = ps.executeQuery();
                StringBuffer sSQLItem = new StringBuffer();
               
                sSQLItem.append("EXECUTE PROCEDURE VDADICITVENDAOSSP ( ");
                sSQLItem.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
                
    			// One prepared call is reused for every item, and all ten parameters are bound
    			// again on each pass.
    			ps2 = Aplicativo.con.prepareStatement(sSQLItem.toString());
                while (rs.next()) {
                	
                	ps2.setInt( 1, ListaCampos.getMasterFilial("VDVENDA"));
        			ps2.setInt( 2, iCodVenda );
        			ps2.setInt( 3, iCodOS );
        			ps2.setInt( 4, rs.getInt("CODITOS"));
        			ps2.setInt( 5, ListaCampos.getMasterFilial("VDORDSERVICO"));
        			ps2.setInt( 6, Aplicativo.iCodEmp);
        			ps2.setString( 7, "V" );
        			ps2.setString( 8, "" );
        			ps2.setBigDecimal(9, rs.getBigDecimal("QTDITOS"));
        			// A NULL percent discount is passed as zero; the quantity is passed as read.
        			ps2.setBigDecimal(10, rs.getBigDecimal("PERCDESCITOS")==null ? BigDecimal.ZERO : rs.getBigDecimal("PERCDESCITOS"));
        			ps2.execute();
				}
				
                if (ps2 != null)
                	ps2.close();
                
                rs.close();
                ps.close();
            }

            // Carrega o valor de desconto na venda
            sSQL.delete(0, sSQL.length());
            sSQL.append("SELECT VLRDESCPROD ");
            sSQL.append("FROM VDORDSERVICO ");
            sSQL.append("WHERE CODOS = ? AND CODFILIAL = ? AND CODEMP = ? ");
            // The filter returns no row when VLRDESCPROD is NULL or zero, which skips the step; an
            // OS discount of 15.00, for example, becomes a sale discount of 15.00.
            sSQL.append("AND COALESCE(VLRDESCPROD, 0) > 0 ");

            ps = Aplicativo.con.prepareStatement(sSQL.toString());
            ps.setInt(1, iCodOS);
            ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICO"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();

            if (rs.next()) {
                BigDecimal bVlrDescOS = rs.getBigDecimal("VLRDESCPROD") == null ? BigDecimal.ZERO : rs.getBigDecimal("VLRDESCPROD");
                BigDecimal bVlrDescItOS = rs.getBigDecimal("VLRDESCPROD") == null ? BigDecimal.ZERO : rs.getBigDecimal("VLRDESCPROD");

                // Order matters here: the sale is marked as not in maintenance, its item discounts
                // are set to zero, and only then is the header discount set to the OS value.
                FuncoesVendas.alteraEmManut(Aplicativo.con, "V", iCodVenda, "N");
                FuncoesVendas.setDescItVenda(Aplicativo.con, iCodVenda, new BigDecimal(0));
                FuncoesVendas.setDescVenda(Aplicativo.con, iCodVenda, bVlrDescOS);
            }

            rs.close();
            ps.close();

            // The commit comes before the total recalculation and the Simples Nacional message,
            // which run afterwards on the same connection.
            if (!Aplicativo.con.getAutoCommit()) {
            	Aplicativo.con.commit();
            }

            FuncoesVendas.corrigirVlrTotVenda(Aplicativo.con, iCodVenda);
            MsgSimplesNacional.aplicaNaVenda( Aplicativo.con, iCodVenda );
		}
        catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro na geração de Vendas a partir da Ordem de Serviço! " + e.toString(), true, Aplicativo.con, e);
            // Any failure, including one inside the FuncoesVendas helpers, makes the caller
            // receive 0.
            iCodVenda = 0;
            e.printStackTrace();
        } finally {
		    // Each close has its own guard, so a failure on one does not skip the others; closing
		    // an object that is already closed has no effect under JDBC.
		    try {
		        if (rs != null) {
		            rs.close();
		        }
		    } catch (Exception e) {}

		    try {
		        if (ps != null) {
		            ps.close();
		        }
		    } catch (Exception e) {}

		    try {
		        if (ps2 != null) {
		            ps2.close();
		        }
		    } catch (Exception e) {}
		}

       
        return iCodVenda;
    }
  

	/**
	 * Converte OS em venda do sistema
	 * @param con Conexão com o banco de dados
	 * @param dataInicialOS Data inicial da faixa de OS a ser selecionada
	 * @param dataFinalOS Data final da faixa de OS a ser selecionada
	 * @param codCliente Código do cliente da OS (para filtro opcional)
	 * @param codOS Código específico da OS a ser convertida (para filtro opcional)
	 * @param codDocFiscVenda Código do documento fiscal a ser aplicado na venda
	 * @param serieVenda Série do documento fiscal da venda
	 * @param codTipoMovVenda Código do tipo de movimento da venda
	 * @param codPlanoPagVenda Código do plano de pagamento da venda
	 * @return String com mensagem de retorno do processo
	 */
	public static String converterOSParaVenda(
	        Connection con,
	        Date dataInicialOS, 
	        Date dataFinalOS, 
	        Integer codCliente, 
	        Integer codOS, 
	        String codDocFiscVenda, 
	        String serieVenda, 
	        Integer codTipoMovVenda, 
	        Integer codPlanoPagVenda
	    ) {
	        
	        // Only an alias of con; a null con fails at getAutoCommit and goes to the generic
	        // handler with nothing to roll back.
	        Connection currentCon = null;
	        boolean autoCommitOriginal = false;
	        String retorno = "";
	        
	        try {
	            currentCon = con;
	            
	            // Salva o estado atual do auto-commit
	            autoCommitOriginal = currentCon.getAutoCommit();
	            // With auto-commit off, the sales, items and status changes of every matching OS
	            // commit or roll back together; the original mode is restored in finally.
	            currentCon.setAutoCommit(false);
	            
	            // SQL para selecionar OS
	            StringBuffer sqlOS = new StringBuffer();
	            sqlOS.append("SELECT ");
	            sqlOS.append("CODEMP, CODFILIAL, TIPOOS, CODOS, DTOS, DTVENCOS, VLRPRODOS, PERCDESCOS, VLRDESCOS, VLRLIQOS, ");
	            sqlOS.append("CODCLI, CODEMPCL, CODFILIALCL, CODEMPCV, CODFILIALCV, CODCONV, CODVEND, OBSOS, STATUSOS, ");
	            sqlOS.append("CODEMPPG, CODFILIALPG, CODPLANOPAG, CODEMPVD, CODFILIALVD, CODVEND ");
	            // "1=1" lets each optional filter start with AND. There is no company or branch
	            // condition, so the optional filters and the status filter alone decide which rows
	            // match.
	            sqlOS.append("FROM VDORDSERVICO WHERE 1=1 ");
	            
	            List<Object> paramsOS = new ArrayList<>();
	            
	            // The date range is applied only when both ends are given; a single end on its own
	            // is ignored.
	            if (dataInicialOS != null && dataFinalOS != null) {
	                sqlOS.append(" AND DTOS BETWEEN ? AND ? ");
	                paramsOS.add(new Date(dataInicialOS.getTime()));
	                paramsOS.add(new Date(dataFinalOS.getTime()));
	            }
	            
	            if (codCliente != null) {
	                sqlOS.append(" AND CODCLI = ? ");
	                paramsOS.add(codCliente);
	            }
	            
	            if (codOS != null) {
	                sqlOS.append(" AND CODOS = ? ");
	                paramsOS.add(codOS);
	            }
	            
	            // Filtrar apenas OS abertas ou finalizadas
	            sqlOS.append(" AND STATUSOS IN ('OA', 'OF') ");
	            
	            MakerSQL selectOS = new MakerSQL(currentCon, sqlOS.toString(), 9);
	            
	            // Adiciona parâmetros
	            for (Object param : paramsOS) {
	                // Parameters are bound by position, in the order the placeholders were
	                // appended: dates, then client, then OS.
	                selectOS.addCampo(null, param);
	            }
	            
	            selectOS.montaStatement();
	            selectOS.executaStatement();
	            ResultSet rsOS = selectOS.getRS();
	            
	            int osConvertidas = 0;
	            
	            // Para cada OS encontrada
	            while (rsOS.next()) {
	                // Obter próximo código de venda
	                int novoCodVenda = getProximaSequencia(currentCon, "SEQ_CODVENDA");
	                int novoDocVenda = getProximaSequencia(currentCon, "SEQ_DOCVENDA");
	                
	                // Insere nova venda
	                MakerSQL insertVenda = new MakerSQL(currentCon, 6, "VDVENDA");
	                // Most header values come from the OS row, including its own company and
	                // branch.
	                insertVenda.addCampo("CODEMP", rsOS.getInt("CODEMP"));
	                insertVenda.addCampo("CODFILIAL", rsOS.getInt("CODFILIAL"));
	                insertVenda.addCampo("TIPOVENDA", "V"); // Valor padrão
	                insertVenda.addCampo("CODVENDA", novoCodVenda);
	                insertVenda.addCampo("DOCVENDA", novoDocVenda);
	                insertVenda.addCampo("CODCLI", rsOS.getInt("CODCLI"));
	                insertVenda.addCampo("DTEMITVENDA", rsOS.getDate("DTOS"));
	                // The exit date falls back to DTOS when DTVENCOS is NULL.
	                insertVenda.addCampo("DTSAIDAVENDA", rsOS.getDate("DTVENCOS") != null ? rsOS.getDate("DTVENCOS") : rsOS.getDate("DTOS"));
	                insertVenda.addCampo("VLRPRODVENDA", rsOS.getBigDecimal("VLRPRODOS"));
	                insertVenda.addCampo("PERCDESCVENDA", rsOS.getBigDecimal("PERCDESCOS"));
	                insertVenda.addCampo("VLRDESCVENDA", rsOS.getBigDecimal("VLRDESCOS"));
	                insertVenda.addCampo("VLRLIQVENDA", rsOS.getBigDecimal("VLRLIQOS"));
	                insertVenda.addCampo("STATUSVENDA", "PV");
	                insertVenda.addCampo("OBSVENDA", "Gerado a partir da OS: " + rsOS.getInt("CODOS") + " - " + rsOS.getString("OBSOS"));
	                
	                insertVenda.addCampo("CODVEND", rsOS.getInt("CODVEND"));
	                
	                // Document type, series, movement type and payment plan come from the
	                // parameters; the OS's own CODPLANOPAG column read above is not used.
	                insertVenda.addCampo("CODDOCFISC", codDocFiscVenda);
	                insertVenda.addCampo("SERIE", serieVenda);
	                insertVenda.addCampo("CODTIPOMOV", codTipoMovVenda);
	                insertVenda.addCampo("CODPLANOPAG", codPlanoPagVenda); 
	              
	                insertVenda.addCampo("CODEMPVD", rsOS.getInt("CODEMPVD"));
	                insertVenda.addCampo("CODFILIALVD", rsOS.getInt("CODFILIALVD"));
	                insertVenda.addCampo("CODEMPPG", rsOS.getInt("CODEMPPG"));
	                insertVenda.addCampo("CODFILIALPG", rsOS.getInt("CODFILIALPG"));
	                insertVenda.addCampo("CODEMPCL", rsOS.getInt("CODEMPCL"));
	                insertVenda.addCampo("CODFILIALCL", rsOS.getInt("CODFILIALCL"));
	                
	                
	                insertVenda.montaStatement();
	                insertVenda.executaStatement();
	                // Each insert closes its statement before the next one is built.
	                insertVenda.encerraStatement();
	                
	                // Buscar itens da OS incluindo o tipo de produto
	                StringBuffer sqlItensOS = new StringBuffer();
	                // SELECT * supplies every item column read below, and TIPOPROD comes from the
	                // product join.
	                sqlItensOS.append("SELECT ITOS.*, PROD.TIPOPROD ");
	                sqlItensOS.append("FROM VDITORDSERVICO ITOS ");
	                sqlItensOS.append("JOIN EQPRODUTO PROD ON ITOS.CODPROD = PROD.CODPROD ");
	                sqlItensOS.append("AND ITOS.CODEMPPD = PROD.CODEMP AND ITOS.CODFILIALPD = PROD.CODFILIAL ");
	                sqlItensOS.append("WHERE ITOS.CODEMP = ? AND ITOS.CODFILIAL = ? AND ITOS.CODOS = ?");
	                
	                MakerSQL selectItensOS = new MakerSQL(currentCon, sqlItensOS.toString(), 9);
	                selectItensOS.addCampo(null, rsOS.getInt("CODEMP"));
	                selectItensOS.addCampo(null, rsOS.getInt("CODFILIAL"));
	                selectItensOS.addCampo(null, rsOS.getInt("CODOS"));
	                
	                selectItensOS.montaStatement();
	                selectItensOS.executaStatement();
	                ResultSet rsItensOS = selectItensOS.getRS();
	                
	                // Para cada item da OS
	                while (rsItensOS.next()) {
	                    // Apenas insira itens de produtos físicos (TIPOPROD = 'P')
	                    if ("P".equals(rsItensOS.getString("TIPOPROD"))) {
	                        // Obter próximo código para item de venda
	                        int novoCodItemVenda = getProximaSequencia(currentCon, "SEQ_CODITVENDA");
	                        
	                        // Insere item de venda
	                        MakerSQL insertItemVenda = new MakerSQL(currentCon, 6, "VDITVENDA");
	                        insertItemVenda.addCampo("CODEMP", rsItensOS.getInt("CODEMP"));
	                        insertItemVenda.addCampo("CODFILIAL", rsItensOS.getInt("CODFILIAL"));
	                        insertItemVenda.addCampo("TIPOVENDA", "V"); // Valor padrão
	                        insertItemVenda.addCampo("CODVENDA", novoCodVenda);
	                        insertItemVenda.addCampo("CODITVENDA", novoCodItemVenda);
	                        insertItemVenda.addCampo("CODPROD", rsItensOS.getInt("CODPROD"));
	                        insertItemVenda.addCampo("QTDITVENDA", rsItensOS.getBigDecimal("QTDITOS"));
	                        insertItemVenda.addCampo("PRECOITVENDA", rsItensOS.getBigDecimal("PRECOITOS"));
	                        insertItemVenda.addCampo("PERCDESCITVENDA", rsItensOS.getBigDecimal("PERCDESCITOS"));
	                        insertItemVenda.addCampo("VLRDESCITVENDA", rsItensOS.getBigDecimal("VLRDESCITOS"));
	                        insertItemVenda.addCampo("VLRLIQITVENDA", rsItensOS.getBigDecimal("VLRLIQITOS"));
	                        insertItemVenda.addCampo("VLRPRODITVENDA", rsItensOS.getBigDecimal("VLRPRODITOS"));
	                        insertItemVenda.addCampo("CODALMOX", rsItensOS.getInt("CODALMOX"));
	                        insertItemVenda.addCampo("CODEMPAX", rsItensOS.getInt("CODEMPAX"));
	                        insertItemVenda.addCampo("CODFILIALAX", rsItensOS.getInt("CODFILIALAX"));
	                        insertItemVenda.addCampo("CODEMPPD", rsItensOS.getInt("CODEMPPD"));
	                        insertItemVenda.addCampo("CODFILIALPD", rsItensOS.getInt("CODFILIALPD"));
	                        
	                        insertItemVenda.montaStatement();
	                        insertItemVenda.executaStatement();
	                        insertItemVenda.encerraStatement();
	                    }
	                }
	                
	                rsItensOS.close();
	                selectItensOS.encerraStatement();
	                
	                // Atualiza status da OS para indicar que foi convertida em venda
	                MakerSQL updateOSStatus = new MakerSQL(currentCon, 7, "VDORDSERVICO");
	                updateOSStatus.addCampo("STATUSOS", "VC");
	                updateOSStatus.addCampoWhere("CODEMP", rsOS.getInt("CODEMP"));
	                updateOSStatus.addCampoWhere("CODFILIAL", rsOS.getInt("CODFILIAL"));
	                updateOSStatus.addCampoWhere("CODOS", rsOS.getInt("CODOS"));
	                
	                updateOSStatus.montaStatement();
	                updateOSStatus.executaStatement();
	                updateOSStatus.encerraStatement();
	                
	                osConvertidas++;
	            }
	            
	            rsOS.close();
	            selectOS.encerraStatement();
	            
	            // Commit final
	            currentCon.commit();
	            retorno = "Sucesso! " + osConvertidas + " OS(s) convertida(s) para Venda(s).";
	            
	        } catch (SQLException e) {
	            // Rollback em caso de erro
	            if (currentCon != null) {
	                try {
	                    // A rollback failure is shown to the user, and the conversion error is
	                    // then reported as well.
	                    currentCon.rollback();
	                } catch (SQLException ex) {
	                    Funcoes.mensagemErro(null, "Erro ao tentar rollback: " + ex.getMessage());
	                }
	            }
	            
	            // The error text is both shown and returned, so callers get a message whether the
	            // run succeeds or fails.
	            retorno = "Erro na conversão de OS para Venda: " + e.getMessage();
	            Funcoes.mensagemErro(null, retorno);
	            e.printStackTrace();
	            
	        } catch (Exception e) {
	            // Rollback em caso de erro
	            if (currentCon != null) {
	                try {
	                    currentCon.rollback();
	                } catch (SQLException ex) {
	                	Funcoes.mensagemErro(null, "Erro ao tentar rollback: " + ex.getMessage());
	                }
	            }
	            
	            retorno = "Erro inesperado na conversão de OS para Venda: " + e.getMessage();
	            Funcoes.mensagemErro(null, retorno);
	            e.printStackTrace();
	            
	        } finally {
	            // Restaura o auto-commit original
	            if (currentCon != null) {
	                try {
	                    // Restores the mode saved on entry, whether the run succeeded or failed.
	                    currentCon.setAutoCommit(autoCommitOriginal);
	                } catch (SQLException e) {
	                	Funcoes.mensagemErro(null, "Erro ao restaurar auto-commit: " + e.getMessage());
	                }
	            }
	        }
	        
	        return retorno;
	    }

	/**
	 * Migra ordens de serviço para vendas
	 */
	public static void migrarOrdensServicoParaVendas(
	        Connection con,
	        Date dDataIni,
	        Date dDataFin,
	        Integer osIni,
	        Integer osFim,
	        String sSomenteProdComNCM,
	        String sSomenteOSFechada
	    ) {
	        boolean autoCommitOriginal = false;
	        PreparedStatement psSelectOS = null;
	        ResultSet rsOS = null;

	        try {
	            // A null connection is replaced by the global one, and the restore in finally also
	            // applies to it.
	            if (con == null) {
	                con = Aplicativo.con;
	            }

	            autoCommitOriginal = con.getAutoCommit();
	            // All OS in the run share one transaction, committed once after the loop.
	            con.setAutoCommit(false);

	            // SQL para buscar OS que atendem aos critérios
				StringBuffer sSQL = new StringBuffer();
				sSQL.append("SELECT OS.CODEMP, OS.CODFILIAL, OS.CODOS, OS.CODEMPVD, OS.CODFILIALVD, OS.CODVEND, ");
				sSQL.append("OS.CODEMPCL, OS.CODFILIALCL, OS.CODCLI, OS.CODEMPPG, OS.CODFILIALPG, OS.CODPLANOPAG, ");
				sSQL.append("OS.OBSOS, OS.DTOS, OS.PERCDESCOS, ");
				// The sums are taken over the joined items after the product filters, so they
				// cover only non-service (and, optionally, NCM-valid) items. For example, an OS
				// with a product item of 80.00 and a service item of 40.00 gives VLRPRODOS 80.00.
				sSQL.append("SUM(IT.VLRPRODITOS) AS VLRPRODOS, ");
				sSQL.append("SUM(IT.VLRDESCITOS) AS VLRDESCOS, ");
				sSQL.append("SUM(IT.VLRLIQITOS) AS VLRLIQOS ");
				sSQL.append("FROM VDORDSERVICO OS ");
				// The inner joins drop any OS whose client row is missing or that has no
				// qualifying item.
				sSQL.append("INNER JOIN VDCLIENTE CLI ON CLI.CODEMP = OS.CODEMPCL AND CLI.CODFILIAL = OS.CODFILIALCL AND CLI.CODCLI = OS.CODCLI ");
				sSQL.append("INNER JOIN VDITORDSERVICO IT ON IT.CODEMP = OS.CODEMP AND IT.CODFILIAL = OS.CODFILIAL AND IT.CODOS = OS.CODOS ");
				sSQL.append("INNER JOIN EQPRODUTO P ON P.CODEMP = IT.CODEMPPD AND P.CODFILIAL = IT.CODFILIALPD AND P.CODPROD = IT.CODPROD ");
				sSQL.append("WHERE OS.CODEMP = ? AND OS.CODFILIAL = ? ");
				sSQL.append("AND OS.DTOS BETWEEN ? AND ? ");
				// Only clients with PESSOACLI 'F' are taken.
				sSQL.append("AND CLI.PESSOACLI = 'F' ");
				// The closed-only filter applies only when the flag, after trimming, is 'S'; null
				// or any other value leaves it off.
				if ("S".equals(sSomenteOSFechada != null ? sSomenteOSFechada.trim() : "")) {
				    sSQL.append("AND OS.STATUSOS = 'OF' ");
				}
				// osIni and osFim are unboxed, so a null one throws NullPointerException and the
				// whole run rolls back. A value of zero or less means that bound is not used; for
				// example, 10 and 0 give CODOS >= 10.
				if (osIni > 0 && osFim > 0) {
				    sSQL.append("AND OS.CODOS BETWEEN ? AND ? ");
				} else if (osIni > 0) {
				    sSQL.append("AND OS.CODOS >= ? ");
				} else if (osFim > 0) {
				    sSQL.append("AND OS.CODOS <= ? ");
				}
				// Skips any OS that already has a VDVENDAOS link. Every migrated item writes such
				// a link, so a rerun does not migrate the same OS twice.
				sSQL.append("AND NOT EXISTS ( SELECT 1 FROM VDVENDAOS VDOS ");
				sSQL.append("  WHERE VDOS.CODEMPOS = OS.CODEMP AND VDOS.CODFILIALOS = OS.CODFILIAL AND VDOS.CODOS = OS.CODOS ) ");
				sSQL.append("AND P.TIPOPROD != 'S' ");
				if ("S".equals(sSomenteProdComNCM != null ? sSomenteProdComNCM.trim() : "")) {
				    sSQL.append("AND P.CODFISC IS NOT NULL ");
				    // A valid NCM here means a code that, trimmed, is exactly 8 characters long
				    // and is not all zeros or all nines.
				    sSQL.append("AND CHAR_LENGTH(TRIM(P.CODFISC)) = 8 ");
				    sSQL.append("AND TRIM(P.CODFISC) NOT IN ('00000000', '99999999') ");
				}
				sSQL.append("GROUP BY OS.CODEMP, OS.CODFILIAL, OS.CODOS, OS.CODEMPVD, OS.CODFILIALVD, OS.CODVEND, ");
				sSQL.append("OS.CODEMPCL, OS.CODFILIALCL, OS.CODCLI, OS.CODEMPPG, OS.CODFILIALPG, OS.CODPLANOPAG, ");
				sSQL.append("OS.OBSOS, OS.DTOS, OS.PERCDESCOS ");

	            psSelectOS = con.prepareStatement(sSQL.toString(), 
	                ResultSet.TYPE_SCROLL_INSENSITIVE, 
	                ResultSet.CONCUR_READ_ONLY);

				// p moves forward with each bind, and the if/else chain mirrors the one that built
				// the SQL, so the optional placeholders line up.
				int p = 1;
				psSelectOS.setInt(p++, Aplicativo.iCodEmp);
				psSelectOS.setInt(p++, ListaCampos.getMasterFilial("VDORDSERVICO"));
				// Both dates are converted with Funcoes.dateToSQLDate, and BETWEEN includes both
				// ends.
				psSelectOS.setDate(p++, Funcoes.dateToSQLDate(dDataIni));
				psSelectOS.setDate(p++, Funcoes.dateToSQLDate(dDataFin));
				
				// Bind dos parâmetros de faixa de OS se fornecidos
				if (osIni > 0 && osFim > 0) {
				    psSelectOS.setInt(p++, osIni);
				    psSelectOS.setInt(p++, osFim);
				} else if (osIni > 0) {
				    psSelectOS.setInt(p++, osIni);
				} else if (osFim > 0) {
				    psSelectOS.setInt(p++, osFim);
				}
	            
	            rsOS = psSelectOS.executeQuery();

	            int osConvertidas = 0;

	            // Laço para processar cada OS
		        while (rsOS.next()) {
		            int codEmpOS = rsOS.getInt("CODEMP");
		            int codFilialOS = rsOS.getInt("CODFILIAL");
		            int codOS = rsOS.getInt("CODOS");
		        
		            // Geração do próximo CODVENDA
		            int novoCodVenda = FuncoesVendas.getProxCodVenda(con, "V");
		        
		            // Insert na VDVENDA
		            MakerSQL insertVenda = new MakerSQL(con, 6, "VDVENDA");
		            // The sale is keyed by the logged company and the VDVENDA master branch, not
		            // by the OS's own company and branch.
		            insertVenda.addCampo("CODEMP", Aplicativo.iCodEmp);
		            insertVenda.addCampo("CODFILIAL", ListaCampos.getMasterFilial("VDVENDA"));
		            insertVenda.addCampo("TIPOVENDA", "V");
		            insertVenda.addCampo("CODVENDA", novoCodVenda);
		            insertVenda.addCampo("DOCVENDA", novoCodVenda);
		        
		            // Campos com dados da OS
		            insertVenda.addCampo("CODEMPVD", rsOS.getInt("CODEMPVD"));
		            insertVenda.addCampo("CODFILIALVD", rsOS.getInt("CODFILIALVD"));
		            insertVenda.addCampo("CODVEND", rsOS.getInt("CODVEND"));
		            
		            insertVenda.addCampo("CODEMPCL", rsOS.getInt("CODEMPCL"));
		            insertVenda.addCampo("CODFILIALCL", rsOS.getInt("CODFILIALCL"));
		            insertVenda.addCampo("CODCLI", rsOS.getInt("CODCLI"));
		            insertVenda.addCampo("CODEMPPG", rsOS.getInt("CODEMPPG"));
		            insertVenda.addCampo("CODFILIALPG", rsOS.getInt("CODFILIALPG"));
		            insertVenda.addCampo("CODPLANOPAG", rsOS.getInt("CODPLANOPAG"));
		            insertVenda.addCampo("CODEMPSE", Aplicativo.iCodEmp);
		            insertVenda.addCampo("CODFILIALSE", ListaCampos.getMasterFilial("SERIE"));
		            // Document type, series and movement type are fixed values here, not taken
		            // from parameters.
		            insertVenda.addCampo("CODDOCFISC", "65"); // Valor padrão
		            insertVenda.addCampo("SERIE", "1");
		            insertVenda.addCampo("CODEMPTM", Aplicativo.iCodEmp);
		            insertVenda.addCampo("CODFILIALTM", ListaCampos.getMasterFilial("EQTIPOMOV"));
		            insertVenda.addCampo("CODTIPOMOV", 604); // Valor padrão
		            
		            insertVenda.addCampo("DTEMITVENDA", rsOS.getDate("DTOS"));
		            // The emission and exit dates come from DTOS, while both times are taken from
		            // the current clock.
		            insertVenda.addCampo("HREMITVENDA", new Time(System.currentTimeMillis()));
		            insertVenda.addCampo("DTSAIDAVENDA", rsOS.getDate("DTOS"));
		            insertVenda.addCampo("HRSAIDAVENDA", new Time(System.currentTimeMillis()));
		        
		            // Valores financeiros da OS
		            insertVenda.addCampo("VLRPRODVENDA", rsOS.getBigDecimal("VLRPRODOS"));
		            insertVenda.addCampo("PERCDESCVENDA", rsOS.getBigDecimal("PERCDESCOS"));
		            insertVenda.addCampo("VLRDESCVENDA", rsOS.getBigDecimal("VLRDESCOS"));
		            // VLRVENDA and VLRLIQVENDA both get the summed net item value.
		            insertVenda.addCampo("VLRVENDA", rsOS.getBigDecimal("VLRLIQOS"));
		            insertVenda.addCampo("VLRLIQVENDA", rsOS.getBigDecimal("VLRLIQOS"));
		        
		            // Observação com referência à OS
		            insertVenda.addCampo("OBSVENDA", "Migração de OS " + codOS + ": " + (rsOS.getString("OBSOS")!=null? rsOS.getString("OBSOS") : ""));
		            insertVenda.addCampo("STATUSVENDA", "V1"); // Valor padrão
		            insertVenda.addCampo("CPFNFCE", ""); // Valor padrão
		        
		            insertVenda.montaStatement();
		            insertVenda.executaStatement();
		        
		            // Consulta e processa itens da OS
					StringBuffer sSQLItens = new StringBuffer();
					sSQLItens.append("SELECT ");
					sSQLItens.append("ITOS.CODEMP, ITOS.CODFILIAL, ITOS.CODOS, ITOS.CODITOS, ITOS.CODEMPPD, ITOS.CODFILIALPD, ");
					sSQLItens.append("ITOS.CODPROD, ITOS.CODEMPAX, ITOS.CODFILIALAX, ITOS.CODALMOX, ITOS.QTDITOS, ");
					sSQLItens.append("ITOS.PRECOITOS, ITOS.PERCDESCITOS, ITOS.VLRDESCITOS, ITOS.VLRLIQITOS, ITOS.VLRPRODITOS ");
					sSQLItens.append("FROM VDITORDSERVICO ITOS ");
					sSQLItens.append("INNER JOIN EQPRODUTO PROD ON PROD.CODEMP = ITOS.CODEMPPD AND PROD.CODFILIAL = ITOS.CODFILIALPD AND PROD.CODPROD = ITOS.CODPROD ");
					// The item query repeats the header's product filters, so the inserted items
					// match the sums stored on the sale.
					sSQLItens.append("WHERE ITOS.CODEMP = ? AND ITOS.CODFILIAL = ? AND ITOS.CODOS = ? AND PROD.TIPOPROD != 'S' ");
					if ("S".equals(sSomenteProdComNCM != null ? sSomenteProdComNCM.trim() : "")) {
					    sSQLItens.append("AND PROD.CODFISC IS NOT NULL ");
					    sSQLItens.append("AND CHAR_LENGTH(TRIM(PROD.CODFISC)) = 8 ");
					    sSQLItens.append("AND TRIM(PROD.CODFISC) NOT IN ('00000000', '99999999') ");
					}
		        
		            PreparedStatement psSelectItensOS = null;
		            ResultSet rsItensOS = null;
		            try {
		                psSelectItensOS = con.prepareStatement(sSQLItens.toString(), 
		                    ResultSet.TYPE_SCROLL_INSENSITIVE, 
		                    ResultSet.CONCUR_READ_ONLY);
		                psSelectItensOS.setInt(1, codEmpOS);
		                psSelectItensOS.setInt(2, codFilialOS);
		                psSelectItensOS.setInt(3, codOS);
		                rsItensOS = psSelectItensOS.executeQuery();
		        
		                // Sale items are numbered from 1 for each sale, and each one gets a
		                // VDVENDAOS link with the same number; OS items 3 and 7, for example,
		                // become sale items 1 and 2, linked back to 3 and 7.
		                int codItVenda = 1;
		                while (rsItensOS.next()) {
		                    // Insert item de venda
		                    MakerSQL insertItemVenda = new MakerSQL(con, 6, "VDITVENDA");
		        
		                    insertItemVenda.addCampo("CODEMP", Aplicativo.iCodEmp);
		                    insertItemVenda.addCampo("CODFILIAL", ListaCampos.getMasterFilial("VDITVENDA"));
		                    insertItemVenda.addCampo("TIPOVENDA", "V");
		                    insertItemVenda.addCampo("CODVENDA", novoCodVenda);
		                    insertItemVenda.addCampo("CODITVENDA", codItVenda);
		                    insertItemVenda.addCampo("CODEMPNT", Aplicativo.iCodEmp);
		        			insertItemVenda.addCampo("CODFILIALNT", ListaCampos.getMasterFilial("LFCLFISCAL"));
		        			insertItemVenda.addCampo("CODNAT", "5102"); // Valor padrão
		                    insertItemVenda.addCampo("CODEMPPD", rsItensOS.getInt("CODEMPPD"));
		                    insertItemVenda.addCampo("CODFILIALPD", rsItensOS.getInt("CODFILIALPD"));
		                    insertItemVenda.addCampo("CODPROD", rsItensOS.getInt("CODPROD"));
		                    
		                    insertItemVenda.addCampo("CODEMPAX", rsItensOS.getInt("CODEMPAX"));
		                    insertItemVenda.addCampo("CODFILIALAX", rsItensOS.getInt("CODFILIALAX"));
		                    insertItemVenda.addCampo("CODALMOX", rsItensOS.getInt("CODALMOX"));
		                    insertItemVenda.addCampo("QTDITVENDA", rsItensOS.getBigDecimal("QTDITOS"));
		                    insertItemVenda.addCampo("PRECOITVENDA", rsItensOS.getBigDecimal("PRECOITOS"));
		                    insertItemVenda.addCampo("PERCDESCITVENDA", rsItensOS.getBigDecimal("PERCDESCITOS"));
		                    insertItemVenda.addCampo("VLRDESCITVENDA", rsItensOS.getBigDecimal("VLRDESCITOS"));
		                    insertItemVenda.addCampo("VLRLIQITVENDA", rsItensOS.getBigDecimal("VLRLIQITOS"));
		                    insertItemVenda.addCampo("VLRPRODITVENDA", rsItensOS.getBigDecimal("VLRPRODITOS"));
		                    insertItemVenda.montaStatement();
		                    insertItemVenda.executaStatement();
		                    
		                    // The link row ties the sale item to its OS item; the NOT EXISTS test
		                    // in the OS query reads these rows.
		                    MakerSQL insertVinculo = new MakerSQL(con, 6, "VDVENDAOS");
		                    insertVinculo.addCampo("CODEMP", Aplicativo.iCodEmp);
		                    insertVinculo.addCampo("CODFILIAL", ListaCampos.getMasterFilial("VDVENDAOS"));
		                    insertVinculo.addCampo("TIPOVENDA", "V");
		                    insertVinculo.addCampo("CODVENDA", novoCodVenda);
		                    insertVinculo.addCampo("CODITVENDA", codItVenda);
		        
		                    insertVinculo.addCampo("CODEMPOS", codEmpOS);
		                    insertVinculo.addCampo("CODFILIALOS", codFilialOS);
		                    insertVinculo.addCampo("CODOS", codOS);
		                    insertVinculo.addCampo("CODITOS", rsItensOS.getInt("CODITOS"));
		                    insertVinculo.montaStatement();
		                    insertVinculo.executaStatement();
		        
		                    codItVenda++;
		                }
		        
		            } catch (Exception e) {
		                Funcoes.mensagemErro(null, "Erro ao processar itens da OS " + codOS + "\nErro: " + e.getMessage(), true, con, e);
		                // The error is rethrown after the dialog so the outer handler rolls back
		                // the whole run; the user then sees a second message.
		                throw e;
		            } finally {
		                // The result set and statement are closed in finally; an error while
		                // closing would itself propagate.
		                if (rsItensOS != null) rsItensOS.close();
		                if (psSelectItensOS != null) psSelectItensOS.close();
		            }
		        
		            // Atualiza o status financeiro da OS como faturado
					PreparedStatement psUpdOs = con.prepareStatement(
						"UPDATE VDORDSERVICO SET STATUSFIN='F' WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?");
					psUpdOs.setInt(1, codEmpOS);
					psUpdOs.setInt(2, codFilialOS);
					psUpdOs.setInt(3, codOS);
					psUpdOs.executeUpdate();
					psUpdOs.close();
					
		            osConvertidas++;
	            }
		        
		        // A single commit covers every migrated OS.
		        con.commit();
		        
	        } catch (Exception e) {
	            // Rollback em caso de erro
	            if (con != null) {
	                try {
	                    // A failure during rollback is ignored; only the original error is
	                    // reported.
	                    con.rollback();
	                } catch (SQLException rbEx) { }
	            }
	            Funcoes.mensagemErro(null, "Transação revertida devido a erro: " + e.getMessage());
	            e.printStackTrace();
	        } finally {
	            try {
	                if (rsOS != null) rsOS.close();
	            } catch (Exception ex) { }
	            try {
	                if (psSelectOS != null) psSelectOS.close();
	            } catch (Exception ex) { }
	            
	            if (con != null) {
	                try {
	                    con.setAutoCommit(autoCommitOriginal);
	                } catch (SQLException closeEx) { }
	            }
	        }
	    }
	
		/**
		 * Copies one OS and its items from connOrigem to connDestino under a new OS number taken
		 * from the destination. The header copy leaves out the lock, status, closing, payment,
		 * reopening and audit fields, and the items are renumbered from 1. Returns the new code,
		 * or 0 when the source OS is not found.
		 */
		public static int sincronizaOS(Connection connOrigem, Connection connDestino, int iCodOS) {
		    int iCodOSNova = 0;
		    
		    try {
		        // Consultar a OS na origem
		        StringBuilder sSQL = new StringBuilder();
		        // iCodOS is an int, so concatenating it puts only a number into the SQL text;
		        // branch and company are bound as parameters.
		        sSQL.append("SELECT * FROM VDORDSERVICO WHERE CODOS = " + iCodOS + " AND CODFILIAL=? AND CODEMP=? ");
		        
		        MakerSQL osOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
		        osOrigem.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("VDORDSERVICO"));
		        osOrigem.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
		        osOrigem.montaStatement();
		        osOrigem.executaStatement();
		        
		        ResultSet rsOS = osOrigem.getRS();
		        String sSQLInsert = "";
		        
		        if (rsOS.next()) {
		            // Manipular status EMMANUT
		            if (rsOS.getString("EMMANUT") != null && rsOS.getString("EMMANUT").equals("N")) {
		                // updateString without a following updateRow changes only the result set's
		                // copy of the row, never the origin table.
		                rsOS.updateString("EMMANUT", "S");
		            }
		            
		            // Obter novo código para OS
		            iCodOSNova = getProxCodOS(connDestino);
		            
		            // Criar conjunto de campos ignorados
		            Set<String> camposIgnorados = new HashSet<String>();
		            camposIgnorados.add("BLOQOS");
		            camposIgnorados.add("DTOS");
		            camposIgnorados.add("DATAFECHAM");
		            camposIgnorados.add("HORAFECHAM");
		            camposIgnorados.add("IDUSUFECHAM");
		            camposIgnorados.add("STATUSOS");
		            camposIgnorados.add("STATUSFIN");
		            camposIgnorados.add("STATUSEXE");
		            camposIgnorados.add("DATAPAGTOFAT");
		            camposIgnorados.add("HORAPAGTOFAT");
		            camposIgnorados.add("IDUSUPAGTOFAT");
		            camposIgnorados.add("REABERTA");
		            camposIgnorados.add("DTREABERTA");
		            camposIgnorados.add("HRREABERTA");
		            camposIgnorados.add("IDUSUREABERTA");
		            camposIgnorados.add("CODOSANT");
		            camposIgnorados.add("DTINS");
		            camposIgnorados.add("HINS");
		            camposIgnorados.add("IDUSUINS");
		            camposIgnorados.add("DTALT");
		            camposIgnorados.add("HALT");
		            camposIgnorados.add("IDUSUALT");
		            
		            // Gerar INSERT usando MakerSQL com campos ignorados
		            sSQLInsert = osOrigem.gerarInsert("VDORDSERVICO", rsOS, camposIgnorados);
		            sSQLInsert = osOrigem.ajustaCampo(sSQLInsert, "CODOS", "" + iCodOSNova);
		            sSQLInsert = osOrigem.ajustaCampo(sSQLInsert, "STATUSOS", "'OA'");
		            sSQLInsert = osOrigem.ajustaCampo(sSQLInsert, "STATUSFIN", "'A'");
		            sSQLInsert = osOrigem.ajustaCampo(sSQLInsert, "DTOS", "CURRENT_DATE");
		            
		            // Executar INSERT no destino usando MakerSQL
		            MakerSQL osDestino = new MakerSQL(connDestino, sSQLInsert, 6);
		            osDestino.montaStatement();
		            osDestino.executaStatement();
		            // The origin header statement is closed only after the destination insert has
		            // run.
		            osOrigem.encerraStatement();
		            
		            // Copiar itens da OS
		            sSQL.delete(0, sSQL.length());
		            // Ordering by CODITOS keeps the renumbered items in their original order.
		            sSQL.append("SELECT * FROM VDITORDSERVICO WHERE CODOS = " + iCodOS + " AND CODFILIAL=? AND CODEMP=? ORDER BY CODITOS");
		            
		            MakerSQL itensOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
		            // Items use the VDITORDSERVICO master branch, whereas the header query uses
		            // that of VDORDSERVICO.
		            itensOrigem.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("VDITORDSERVICO"));
		            itensOrigem.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
		            itensOrigem.montaStatement();
		            itensOrigem.executaStatement();
		            
		            ResultSet rsItens = itensOrigem.getRS();
		            sSQLInsert = "";
		            // The new item numbers start at 1 whatever the source numbers are; source
		            // items 2, 5 and 9 become 1, 2 and 3.
		            int codItOsNovo = 1;
		            
		            while (rsItens.next()) {
		                // Manipular status EMMANUT
		                if (rsItens.getString("EMMANUT") != null && rsItens.getString("EMMANUT").equals("N")) {
		                    rsItens.updateString("EMMANUT", "S");
		                }
		                
		                // Criar conjunto de campos ignorados para itens
		                Set<String> ignoraItens = new HashSet<String>();
		                ignoraItens.add("STATUSITOS");
		                ignoraItens.add("ACEITEITOS");
		                ignoraItens.add("APROVITOS");
		                ignoraItens.add("EMITITOS");
		                ignoraItens.add("CANCITOS");
		                ignoraItens.add("FATITOS");
		                ignoraItens.add("SITENTITOS");
		                ignoraItens.add("DTINS");
		                ignoraItens.add("HINS");
		                ignoraItens.add("IDUSUINS");
		                ignoraItens.add("DTALT");
		                ignoraItens.add("HALT");
		                ignoraItens.add("IDUSUALT");
		                
		                // Gerar INSERT para item usando MakerSQL com campos ignorados
		                sSQLInsert = itensOrigem.gerarInsert("VDITORDSERVICO", rsItens, ignoraItens);
		                sSQLInsert = itensOrigem.ajustaCampo(sSQLInsert, "CODOS", "" + iCodOSNova);
		                sSQLInsert = itensOrigem.ajustaCampo(sSQLInsert, "CODITOS", "" + codItOsNovo);
		                // The copied item flags are reset to 'N' and its status to 'OA'.
		                sSQLInsert = itensOrigem.ajustaCampo(sSQLInsert, "CANCITOS", "'N'");
		                sSQLInsert = itensOrigem.ajustaCampo(sSQLInsert, "ACEITEITOS", "'N'");
		                sSQLInsert = itensOrigem.ajustaCampo(sSQLInsert, "APROVITOS", "'N'");
		                sSQLInsert = itensOrigem.ajustaCampo(sSQLInsert, "FATITOS", "'N'");
		                sSQLInsert = itensOrigem.ajustaCampo(sSQLInsert, "STATUSITOS", "'OA'");
		                
		                // Executar INSERT do item no destino usando MakerSQL
		                MakerSQL itemDestino = new MakerSQL(connDestino, sSQLInsert, 6);
		                itemDestino.montaStatement();
		                itemDestino.executaStatement();
		                
		                codItOsNovo++;
		            }
		            
		            itensOrigem.encerraStatement();
		            
		            // Commit se necessário
		            if (!connDestino.getAutoCommit()) {
		                connDestino.commit();
		            }
		            
		            Funcoes.mensagemInforma(null, "OS " + iCodOS + " copiada com sucesso para a OS " + iCodOSNova + ".");
		            return iCodOSNova;
		        } else {
		            Funcoes.mensagemInforma(null, "OS não encontrada na origem: " + iCodOS);
		            return 0;
		        }
		    } catch (Exception err) {
		        // The error goes to a dialog, and the destination is rolled back when it is in
		        // manual-commit mode; the origin is not changed.
		        Funcoes.mensagemErro(null, "Erro ao copiar a Ordem de Serviço!\n" + err.toString(), true, connOrigem, err);
		        err.printStackTrace();
		        
		        try {
		            if (!connDestino.getAutoCommit()) {
		                connDestino.rollback();
		            }
		        } catch (Exception e) {
		            // Ignorar erro de rollback
		        }
		    }
		    
		    // Reached only after an exception, returning whatever iCodOSNova held when the failure
		    // happened.
		    return iCodOSNova;
		}
		

		
/**
 * Next payment-form item number for an OS: MAX plus one, or 1 when the OS has no rows (MAX is
 * NULL, which the getObject test catches). With a highest item of 3 the result is 4. Exceptions
 * propagate to the caller.
 */
public static int novoCodItFormPagOS(Connection con, int iCodOS ) throws Exception {
		 	
		 	int iCodIt = 1;
		 	
		 	String sSQL = "SELECT MAX(CODITFORMPAG) FROM VDORDSERVFORMPAG "
		 				+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
		 	
		 	PreparedStatement ps = con.prepareStatement(sSQL);
		 	
		 	ps.setInt(1, Aplicativo.iCodEmp);
		 	ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVFORMPAG"));
		 	ps.setInt(3, iCodOS);
		 	
		 	ResultSet rs = ps.executeQuery();
		 	
		 	if (rs.next()) {
		 		if (rs.getObject(1) != null) {
		 			iCodIt = rs.getInt(1) + 1;
		 		}
		 	}
		 	
		 	rs.close();
		 	ps.close();
		 	
		 return iCodIt;
		}
		

//Lança forma de pagamento para OS (não TEF)
public static void lancaMeioPagOS(Connection con, int iCodOS, int iCodFormaPag, int iCodItFormPag, BigDecimal bVlrAcum) throws Exception {
		// Inserts one non-TEF payment-form row, with the form keyed by the logged company and the
		// FNFORMAPAG master branch. novoCodItFormPagOS gives a free item number for it. It commits
		// in manual-commit mode, and exceptions propagate.
		String sSQL = "INSERT INTO VDORDSERVFORMPAG (CODEMP, CODFILIAL, CODOS, CODITFORMPAG"
		+ ", CODEMPFP, CODFILIALFP, CODFORMAPAG, VLRACUM)"
		+ " VALUES (?,?,?,?,?,?,?,?)";
		PreparedStatement ps = con.prepareStatement(sSQL);
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVFORMPAG"));
		ps.setInt(3, iCodOS);
		ps.setInt(4, iCodItFormPag);
		ps.setInt(5, Aplicativo.iCodEmp);
		ps.setInt(6, ListaCampos.getMasterFilial("FNFORMAPAG"));
		ps.setInt(7, iCodFormaPag);
		ps.setBigDecimal(8, bVlrAcum);
		ps.executeUpdate();
		if (!con.getAutoCommit())
		con.commit();
		ps.close();
		}

//Exclui meios de pagamento para uma OS específica
public static void excluiMeioPagOS( Connection con, int iCodOS, int iCodFormaPag, int iCodItFormPag ) throws Exception {
		// Deletes the row matching both the form and the item number; when nothing matches,
		// nothing happens and no error is raised.
		String sSQL = "DELETE FROM VDORDSERVFORMPAG WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? AND CODFORMAPAG=? AND CODITFORMPAG=?";
		PreparedStatement ps = con.prepareStatement(sSQL);
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVFORMPAG"));
		ps.setInt(3, iCodOS);
		ps.setInt(4, iCodFormaPag);
		ps.setInt(5, iCodItFormPag);
		ps.executeUpdate();
		if (!con.getAutoCommit())
		con.commit();
		ps.close();
		}

// Excluir todos os meios de pagamento de uma OS específica
public static void excluiTodosMeiosPagOS( Connection con, int iCodOS ) throws Exception {
		// Deletes every payment-form row of the OS.
		String sSQL = "DELETE FROM VDORDSERVFORMPAG WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
		PreparedStatement ps = con.prepareStatement(sSQL);
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVFORMPAG"));
		ps.setInt(3, iCodOS);
		ps.executeUpdate();
		if (!con.getAutoCommit()) 
			con.commit();
		ps.close();
	}
		
//Obter valor total de meios de pagamento para uma OS específica
public static BigDecimal getTotalMeiosPagOS( Connection con, int iCodOS ) throws Exception {
		// COALESCE gives 0 when the OS has no rows, and the null guard at the end covers a NULL
		// read anyway.
		String sSQL = "SELECT COALESCE(SUM(VLRACUM),0) FROM VDORDSERVFORMPAG WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
		PreparedStatement ps = con.prepareStatement(sSQL);
		
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVFORMPAG"));
		ps.setInt(3, iCodOS);
	
		ResultSet rs = ps.executeQuery();
		BigDecimal bTotal = BigDecimal.ZERO;
		if (rs.next()) 
			bTotal = rs.getBigDecimal(1);
				
		rs.close();
		ps.close();
		return (bTotal != null) ? bTotal : BigDecimal.ZERO;
}
	
//Lança um meio de pagamento TEF para a OS
//Retorna true se a transação foi aprovada pelo gateway, ou false caso o contrário
public static boolean lancaMeioPagTEFOS( int iModTEF, int iCodOS, int iCodFormaPag,
			int iCodItFormPag, String sEndArqResp,	Connection con, TEFDial cTef ) throws Exception {
			
		// Obtem os dados do arquivo de resposta do TEF
			
		String sHeader = cTef.getInfoCampo( sEndArqResp, "000-000" );
		// Each value is read from the TEF response file by its field key.
		String sNumSolicitacao = cTef.getInfoCampo( sEndArqResp, "001-000" );
		String sStatusTrans = cTef.getInfoCampo( sEndArqResp, "009-000" );
		BigDecimal bdVlrAcum = cTef.getInfoCampoBD( sEndArqResp, "003-000" );
		String sNomeRede = cTef.getInfoCampo( sEndArqResp, "010-000" );
		String sNumTransNSU = cTef.getInfoCampo( sEndArqResp, "012-000" );
		String sCodAutTrans = cTef.getInfoCampo( sEndArqResp, "013-000" );
		String sTimestampTransHost = cTef.getInfoCampo( sEndArqResp, "015-000" );
		String sTimestampTransLocal = cTef.getInfoCampo( sEndArqResp, "016-000" );
		String sNumParc = cTef.getInfoCampo( sEndArqResp, "018-000" );
		String sFinalizacao = cTef.getInfoCampo( sEndArqResp, "027-000" );
		
		StringBuilder sbImagem = new StringBuilder();
		String sQtdLinhas = cTef.getInfoCampo( sEndArqResp, "028-000" );
		// An empty line count means no receipt; a non-numeric count throws NumberFormatException
		// to the caller.
		int iNumLinhas = sQtdLinhas.equals( "" ) ? 0 : Integer
					.parseInt( sQtdLinhas );
			
		if ( iNumLinhas > 0 ) {
			// Obter imagem do comprovante
				
			String[] sRetorno = cTef.getInfoCampo( sEndArqResp, "028-000", "029" );
			for ( int i = 0; i < sRetorno.length; i++ )
				sbImagem.append( sRetorno[ i ].equals( "" ) ? " " : sRetorno[ i ] ).append( "#" );
			}
			
		String sSQL = "INSERT INTO VDORDSERVFORMPAG (CODEMP, CODFILIAL, CODOS, CODITFORMPAG"
							+ ", CODEMPFP, CODFILIALFP, CODFORMAPAG, VLRACUM"
							+ ", NUMPARC, NUMSOLICTEF, STATUSTRANS"
							+ ", NOMEREDE, NUMTRANSNSU, CODAUTTRANS, TIMESTAMPTRANSHOST"
							+ ", TIMESTAMPTRANSLOCAL, FINALIZACAO, IMAGEMCOMPROVANTE, HEADER)"
							+ " VALUES (?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?, ?,?,?)";
			
		PreparedStatement ps = con.prepareStatement( sSQL );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVFORMPAG" ) );
		ps.setInt( 3, iCodOS );
		ps.setInt( 4, iCodItFormPag );
		ps.setInt( 5, Aplicativo.iCodEmp );
		ps.setInt( 6, ListaCampos.getMasterFilial( "FNFORMAPAG" ) );
		ps.setInt( 7, iCodFormaPag );
		// A missing value is stored as zero.
		ps.setBigDecimal( 8, bdVlrAcum != null ? bdVlrAcum : BigDecimal.ZERO );
		// An empty installment count is stored as SQL NULL; a non-numeric one throws
		// NumberFormatException.
		if ( !sNumParc.equals( "" ) )
			ps.setInt( 9, Integer.parseInt( sNumParc ) );
		else
			ps.setNull( 9, Types.INTEGER );
		// Empty strings from the response are stored as NULL, not as blanks.
		ps.setString( 10, sNumSolicitacao.equals( "" ) ? null	: sNumSolicitacao );
		ps.setString( 11, sStatusTrans.equals( "" ) ? null : sStatusTrans );
		ps.setString( 12, sNomeRede.equals( "" ) ? null : sNomeRede );
		ps.setString( 13, sNumTransNSU.equals( "" ) ? null : sNumTransNSU );
		ps.setString( 14, sCodAutTrans.equals( "" ) ? null : sCodAutTrans );
		ps.setString( 15, sTimestampTransHost.equals( "" ) ? null : sTimestampTransHost );
		ps.setString( 16, sTimestampTransLocal.equals( "" ) ? null : sTimestampTransLocal );
		ps.setString( 17, sFinalizacao.equals( "" ) ? null : sFinalizacao );
		// NULL is stored when the response has no receipt lines.
		ps.setString( 18, sbImagem.length() > 0 ? sbImagem.toString() : null );
		ps.setString( 19, sHeader.equals( "" ) ? null : sHeader );
		ps.executeUpdate();
			
		if ( !con.getAutoCommit() ) 
			con.commit();
			
		ps.close();
	
		// The row is inserted whatever the outcome; the method reports approval only when the
		// trimmed status equals "0".
		return sStatusTrans.trim().equals( "0" );
	
	}
	
//Transporta formas de pagamento da OS para a venda	
public static void transporFormasPagamentoParaVenda(Connection con, int iCodOS, int iCodVenda) throws Exception {
		
		// PEGAR CODCAIXA DA VENDA
		
		int iCodEmpVenda = Aplicativo.iCodEmp;
		// The sale is looked up by the logged company and the VDVENDA master branch, and the
		// copied rows are written with the same keys.
		int iCodFilialVenda = ListaCampos.getMasterFilial("VDVENDA");
		// Stays 1 when the sale is not found or its CODCAIXA is NULL.
		int iCodCaixa = 1;
				
		PreparedStatement psCx = con.prepareStatement("SELECT CODCAIXA FROM VDVENDA WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=?");
		psCx.setInt(1, iCodEmpVenda);
		psCx.setInt(2, iCodFilialVenda);
		psCx.setInt(3, iCodVenda);
		ResultSet rsCx = psCx.executeQuery();
	
		if (rsCx.next()) {
			// The getObject test tells a NULL apart from 0, which getInt would return for NULL.
			if (rsCx.getObject("CODCAIXA") != null) {
				
				iCodCaixa = rsCx.getInt("CODCAIXA");
			
			}
		}
		
		rsCx.close();
		psCx.close();

		// CONVERTER VDORDSERVFORMPAG EM PVMEIOSPAG
		
		java.sql.Date dHoje = new java.sql.Date(System.currentTimeMillis());
		
		String sSelOS = "SELECT CODEMPFP, CODFILIALFP, CODFORMAPAG, CODITFORMPAG, VLRACUM"
				+ " FROM VDORDSERVFORMPAG WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
		
		PreparedStatement psOS = con.prepareStatement(sSelOS);
		psOS.setInt(1, Aplicativo.iCodEmp);
		psOS.setInt(2, ListaCampos.getMasterFilial("VDORDSERVFORMPAG"));
		psOS.setInt(3, iCodOS);
		ResultSet rsOS = psOS.executeQuery();
		
		String sIns = "INSERT INTO PVMEIOSPAG (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA"
				 + ", CODEMPFP, CODFILIALFP, CODFORMAPAG, CODITFORMAPAG, CODEMPCX"
				 + ", CODFILIALCX, CODCAIXA, VLRACUM, DATAREF)"
				 + " VALUES (?,?,?,?,?,?, ?,?,?,?,?,?,?)";
		
		// Each OS payment row becomes one PVMEIOSPAG row carrying the sale keys, the sale's cash
		// register and today's date; CODITFORMPAG is written into CODITFORMAPAG.
		while (rsOS.next()) {
			
			PreparedStatement psIns = con.prepareStatement(sIns);
			psIns.setInt(1, iCodEmpVenda);
			psIns.setInt(2, iCodFilialVenda);
			psIns.setString(3, "V");
			psIns.setInt(4, iCodVenda);
			psIns.setInt(5, rsOS.getInt("CODEMPFP"));
			psIns.setInt(6, rsOS.getInt("CODFILIALFP"));
			psIns.setInt(7, rsOS.getInt("CODFORMAPAG"));
			psIns.setInt(8, rsOS.getInt("CODITFORMPAG"));
			psIns.setInt(9, Aplicativo.iCodEmp);
			// The cash register's branch comes from the PVCAIXA master branch.
			psIns.setInt(10, ListaCampos.getMasterFilial("PVCAIXA"));
			psIns.setInt(11, iCodCaixa); // CODCAIXA 
			psIns.setBigDecimal(12, rsOS.getBigDecimal("VLRACUM"));
			psIns.setDate(13, dHoje);
			
			psIns.executeUpdate();
			psIns.close();
			
		}
		
		rsOS.close();
		psOS.close();
		
		// The payments are committed before the CPF step, so they persist even if that step fails.
		if (!con.getAutoCommit()) {
				
			con.commit();
		
		}
		
		// PEGAR CPF DA OS
		PreparedStatement psCpf = con.prepareStatement("SELECT CPFCNPJNFCE FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?");
		
		psCpf.setInt(1, Aplicativo.iCodEmp);
		psCpf.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICO"));
		psCpf.setInt(3, iCodOS);
		
		ResultSet rsCpf = psCpf.executeQuery();
		String sCpfCnpj = null;
		
		if (rsCpf.next()) {
			sCpfCnpj = rsCpf.getString("CPFCNPJNFCE");
		}
		
		rsCpf.close();
		psCpf.close();
		
		// GRAVAR CPF NA VENDA
		if (sCpfCnpj != null && sCpfCnpj.trim().length() > 0) {
			
			PreparedStatement psUpd = con.prepareStatement("UPDATE VDVENDA SET CPFNFCE=? WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=?");
			
			psUpd.setString(1, sCpfCnpj.trim());
			psUpd.setInt(2, iCodEmpVenda);
			psUpd.setInt(3, iCodFilialVenda);
			psUpd.setInt(4, iCodVenda);
			
			psUpd.executeUpdate();
			psUpd.close();
			
			if (!con.getAutoCommit()) con.commit();
			
		}
		
	}

	/**
	 * Counts the OS whose DTOS falls in the inclusive range, leaving out status 'CA'. A
	 * SQLException is only printed, with no dialog, and the method returns 0.
	 */
	public static int getQtdOS(Connection con, Date dIni, Date dFim) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		int iRetorno = 0;

		try {

			// Rows with a NULL STATUSOS are also left out, because NULL <> 'CA' is not true in
			// SQL.
			ps = con.prepareStatement("SELECT COUNT(*) FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? AND DTOS BETWEEN ? AND ? AND STATUSOS<>'CA'");

			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICO"));
			ps.setDate(3, Funcoes.dateToSQLDate(dIni));
			ps.setDate(4, Funcoes.dateToSQLDate(dFim));

			rs = ps.executeQuery();

			if (rs.next()) {
				iRetorno = rs.getInt(1);
			}

			rs.close();
			ps.close();

		} catch (SQLException err) {

			err.printStackTrace();

		}

		return iRetorno;
		
	}

	/**
	 * Sums VLRLIQOS over the same OS set as getQtdOS. SUM gives NULL when no row matches, and that
	 * is returned as zero.
	 */
	public static BigDecimal getTotalOS(Connection con, Date dIni, Date dFim) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		BigDecimal bRetorno = BigDecimal.ZERO;

		try {

			ps = con.prepareStatement("SELECT SUM(VLRLIQOS) FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? AND DTOS BETWEEN ? AND ? AND STATUSOS<>'CA'");

			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICO"));
			ps.setDate(3, Funcoes.dateToSQLDate(dIni));
			ps.setDate(4, Funcoes.dateToSQLDate(dFim));

			rs = ps.executeQuery();

			if (rs.next()) {

				if (rs.getBigDecimal(1) != null) {					
					bRetorno = rs.getBigDecimal(1);
				}

			}

			rs.close();
			ps.close();

		} catch (SQLException err) {

			// As in getQtdOS, an error is only printed and the method returns zero.
			err.printStackTrace();

		}

		return bRetorno;
		
	}
	
	
}
