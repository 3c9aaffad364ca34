/*
 * Reads and changes sales orders in VDPEDIDO and their items in VDITPEDIDO, together with the
 * receivables, payment records, stock movements and sales linked to them, scoped by company and
 * branch. Most methods take a Connection, commit it themselves when auto-commit is off, and report
 * failures through Funcoes.mensagemErro instead of throwing, so callers see errors only as a
 * dialog and a default return value. Maintenance updates are wrapped in EMMANUT flags, and
 * alteraEmManut lifts and restores an order block through getPedidoBloqueado and bloqueioPedido.
 * Deletion calls getRecebimentos to fill the shared static vectors that excluirItensReceber then
 * walks, so those two must run in that order. The ResultSet getters run on Aplicativo.con and
 * leave their statements open for the caller.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.elsatia.componentes.ListaCampos;

public class FuncoesPedidos {
	
	/**
	 * vReceberFil and vReceberCod are parallel lists. getRecebimentos appends a branch and a
	 * receivable code in the same step, so index i in both names the same FNRECEBER row, and
	 * excluirItensReceber reads both at the same index. Because they are static, every caller in
	 * the process shares the same two lists.
	 */
	public static Vector<Integer> vReceberFil = new Vector<Integer>();
	public static Vector<Integer> vReceberCod = new Vector<Integer>();
	public static StringBuffer sCodigosReceber = new StringBuffer();
	/*
	 * Verifica a existência do Pedido na tabela de pedidos(VDPEDIDO)
	 */	
	public static boolean existePed(Connection con, int iCodPed ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		
		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.append("SELECT CODPED FROM VDPEDIDO P ");
			sSQL.append("WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=? ");
			
			// The order is looked up by code, branch and company. The branch comes from the
			// VDPEDIDO master branch, not from Aplicativo.iCodFilial.
			ps = con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, iCodPed );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			rs = ps.executeQuery();
			
			// Any matching row means the order exists. With no row, or after an SQLException, the
			// method returns false.
			if ( rs.next() ) {
				bRetorno = true;
			}
			
			rs.close();
			ps.close();

			// When auto-commit is off, this commit ends the connection's open transaction. Changes
			// a caller made earlier on the same connection are therefore committed here too, even
			// though this method only reads.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}	
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao pesquisar a existência do Pedido!\n" + err.getMessage(), true, con, err );	
			err.printStackTrace();
		} finally {
			ps = null;
			rs = null;
		}
		
		return bRetorno;
	}
	/*
	 * BLOQUEIO / DESBLOQUEIO
	 */
	/**
	 * Bloqueio de pedido
	 * @param con
	 * @param sTipoBloq
	 * @param iCodPed
	 */
	public static void bloqueioPedido( Connection con, String sTipoBloq, int iCodPed ) {
		
		PreparedStatement ps = null;

		StringBuffer sSQL = new StringBuffer();

		try {
			// A zero order code is treated as no order, and the method does nothing.
			if ( iCodPed!= 0 ) { 
				// The order is marked EMMANUT='S' before the procedure call and set back to 'N'
				// right after it, so VDBLOQPEDIDOSP runs while the row carries the maintenance
				// flag. Callers in this class pass 'N' to lift a block and 'S' to set it again.
				sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT='S' " );
				sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.executeUpdate();
				// The buffer is emptied before each new statement is built. Without this, the next
				// SQL would be appended to the previous text.
				sSQL.delete( 0, sSQL.length() );
	
				sSQL.append( "EXECUTE PROCEDURE VDBLOQPEDIDOSP(?,?,?,?)" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, iCodPed );
				// sTipoBloq is passed unchanged as the procedure's fourth argument.
				ps.setString( 4, sTipoBloq );
				ps.executeUpdate();
				sSQL.delete( 0, sSQL.length() );
				sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT='N' " );
				sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.executeUpdate();
				ps.close();
	
	
				if ( !con.getAutoCommit() )
					con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro de SQL bloqueando o Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro bloqueando o Pedido!\n" + err.getMessage(), true, con, err );   
			err.printStackTrace();
		}

	}
	/**
	 * Writes sManut to EMMANUT on the order and on every one of its items. A blocked order is
	 * unblocked first and blocked again only after the commit, so the flag change happens on an
	 * unblocked row. Every caller in this class passes 'N' after finishing its own updates.
	 */
	public static void alteraEmManut( Connection con, int iCodPed, String sManut ) {

		PreparedStatement ps = null;

		StringBuffer sSQL = new StringBuffer();

		try {
			if ( iCodPed != 0 ) {
				
				boolean bBloquear = false;
				
				// Example: with BLOQPED='S', bBloquear becomes true and bloqueioPedido("N") runs.
				// The two updates follow, and then bloqueioPedido("S") restores the block. With
				// BLOQPED null or 'N', both block calls are skipped.
				if ( getPedidoBloqueado( con, iCodPed ) ) {
					bloqueioPedido (con, "N", iCodPed );
					bBloquear = true;
				}
				sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT=? " );
				sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setString( 1, sManut );
				ps.setInt( 2, iCodPed );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 4, Aplicativo.iCodEmp );
				ps.executeUpdate();
				
				sSQL.delete( 0, sSQL.length() );
				
				sSQL.append( "UPDATE VDITPEDIDO IT SET IT.EMMANUT=? " );
				sSQL.append( "WHERE IT.CODPED=? AND IT.CODFILIAL=? AND IT.CODEMP=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setString( 1, sManut );
				ps.setInt( 2, iCodPed );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 4, Aplicativo.iCodEmp );
				ps.executeUpdate();
				ps.close();
	
				// The commit comes before the re-block, so the EMMANUT change is stored even if
				// bloqueioPedido then fails. bloqueioPedido catches and reports its own errors and
				// does not throw.
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
	
				if ( bBloquear ) { 
					bloqueioPedido( con, "S", iCodPed );
				}
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro de SQL alterando EMMANUT!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro alterando EMMANUT!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}
	/**
	 * Verifica bloqueio do pedido 
	 * @param con
	 * @param iCodPed
	 * @return
	 */
	public static boolean getPedidoBloqueado( Connection con, int iCodPed ) {
		// Returns true only when BLOQPED reads exactly 'S'. COALESCE turns a null column into 'N'.
		// A missing order, a zero code or any error leaves the result false.
		boolean retorno = false;
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();

		try {
			if ( iCodPed != 0 ) {
				sSQL.append( "SELECT COALESCE(BLOQPED,'N') FROM VDPEDIDO " );
				sSQL.append( "WHERE CODPED=? AND CODFILIAL=? AND CODEMP=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				rs = ps.executeQuery();
				if ( rs.next() ) {
					// The value is compared without trimming, unlike the check in
					// getPedidoFechado.
					if ( ( rs.getString( 1 ) ).equals( "S" ) )
						retorno = true;
				}
				rs.close();
				ps.close();
				if ( !con.getAutoCommit() )
					con.commit();
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL consultando bloqueio do Pedido!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro consultando bloqueio do Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
		}

		return retorno;
	}
	
	/*
	 * VERIFICAÇÂO FECHAMENTO PEDIDO E PEDIDO = FINANCEIRO			
	 */	
	/**
	 * Verifica fechamento do pedido 
	 * @param con
	 * @param iCodPed
	 * @return
	 */
	public static boolean getPedidoFechado( Connection con, int iCodPed ) {
		boolean retorno = false;
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();

		try {
			if ( iCodPed != 0 ) {
				sSQL.append( "SELECT COALESCE(STATUSPED,'A') FROM VDPEDIDO " );
				sSQL.append( "WHERE CODPED=? AND CODFILIAL=? AND CODEMP=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				rs = ps.executeQuery();
				// verifica  retorno pedido fechado
				if ( rs.next() ) {
					// The status is trimmed before the comparison, so an 'F' padded with spaces
					// still counts as closed. A null status reads as 'A' and gives false.
					if ( ( rs.getString( 1 ) ).trim().equals( "F" ) )
						retorno = true;
				}
				rs.close();
				ps.close();
				if ( !con.getAutoCommit() )
					con.commit();
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL consultando fechamento do Pedido!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro consultando fechamento do Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
		}
		return retorno;
	}	
	/**
	 * Returns true when the financial status STATUSFIN is 'P' or 'F'. A null status reads as 'A',
	 * so an order with no financial status gives false, as do a zero code and a missing row.
	 */
	public static boolean getPedidoFechadoFin( Connection con, int iCodPed ) {

		boolean retorno = false;
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();

		try {
			if ( iCodPed != 0 ) {
				sSQL.append( "SELECT COALESCE(STATUSFIN,'A') FROM VDPEDIDO " );
				sSQL.append( "WHERE CODPED=? AND CODFILIAL=? AND CODEMP=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				rs = ps.executeQuery();
				// verifica retorno pedido fechado ou pagto parcial
				if ( rs.next() ) {
					// retorna true se pagto parcial ou fechado
					if ( ( rs.getString( 1 ).equals( "P" ) ) || ( rs.getString( 1 ).equals( "F" ) ) )
						retorno = true;
				}
				rs.close();
				ps.close();
				
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL consultando fechamento financeiro do Pedido!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro consultando fechamento financeiro do Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
		}

		return retorno;
	}
	
	/*
	 * VALORES																
	 */	
	/**
	 * Correção valor total do pedido
	 * @param con
	 * @param iCodPed
	 */
	public static void corrigirVlrTotPedido( Connection con, int iCodPed ) {
		
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();

		try {

			if ( iCodPed != 0 ) {
				sSQL.delete( 0, sSQL.length() );
				sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT='S', " );
				// First pass: VLRPRODPED becomes the sum of the items' VLRPRODITPED, cast to
				// NUMERIC(15,2). An order with no items sums to NULL, which the second pass reads
				// as 0 through COALESCE.
				sSQL.append( "P.VLRPRODPED=CAST(( SELECT SUM(COALESCE(IT.VLRPRODITPED,0)) VLRPROD FROM VDITPEDIDO IT " );
				sSQL.append( "WHERE IT.CODEMP=P.CODEMP AND IT.CODFILIAL=P.CODFILIAL AND IT.CODPED=P.CODPED ) AS NUMERIC(15,2) ) " );
				sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=? " );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.executeUpdate();
				
				sSQL.delete( 0, sSQL.length() );
				// This pass must follow the first because it reads the VLRPRODPED just written.
				// Net = products - order discount + additions + freight + IPI, with each null
				// taken as 0. Example: 100.00 - 10.00 + 5.00 + 8.00 + 2.00 = 105.00.
				sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT='S', P.VLRLIQPED=COALESCE(P.VLRPRODPED,0) - COALESCE(VLRDESCPED,0) + COALESCE(P.VLRADICPED,0) + COALESCE(P.VLRFRETEPED,0) + COALESCE(P.VLRIPIPED,0) " );
				sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=? " );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.executeUpdate();

				sSQL.delete( 0, sSQL.length() );
				// Both earlier passes set EMMANUT='S'. This final update clears the flag once both
				// totals are stored, and the single commit below covers all three updates.
				sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT='N' " );
				sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=? " );

				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.executeUpdate();
				ps.close();

				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL ajustando o valor total do Pedido!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ajustando o valor total do Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			ps = null;
			sSQL = null;
		}

	}	
	
	/*
	 * DADOS CLIENTE PEDIDO
	 */
	/**
	 * Coleta código do cliente do pedido
	 * @param con
	 * @param iCodPed
	 * @return
	 */
	public static int getCodClientePedido( Connection con, int iCodPed ) {
		int iRetorno = 0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();

		try {

			if ( iCodPed != 0 ) {

				// The subquery finds the order's CODCLI, and the outer query returns it only if
				// that client exists in VDCLIENTE under the client master branch. An order with no
				// matching client, a zero code or an error yields 0.
				sSQL.append( "SELECT CODCLI FROM VDCLIENTE C " );
				sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODCLI=" );
				sSQL.append( "( SELECT P.CODCLI FROM VDPEDIDO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=?) " );

				ps = con.prepareStatement( sSQL.toString() );

				// Positions 1 and 2 scope the client table, and positions 3 to 5 scope the order
				// subquery. Each side uses its own master branch.
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.setInt( 4, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 5, iCodPed );

				rs = ps.executeQuery();
				// preenchimento dados de retorno
				if ( rs.next() ) {
					
					iRetorno = rs.getInt( 1 );
					
				}
				rs.close();
				ps.close();

				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL coletando o Código do Cliente do Pedido!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro coletando o Código do Cliente do Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
		}

		return iRetorno;
	}	
	
	/**
	 * Coleta sigla UF cliente do pedido
	 * @param con
	 * @param iCodPed
	 * @return
	 */
	public static String getUFClientePedido( Connection con, int iCodPed ) {

		String sRetorno = "";
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();

		try {

			if ( iCodPed != 0 ) {
				// monta consulta SQL
				sSQL.append( "SELECT COALESCE(C.SIGLAUF,C.UFCLI) SIGLAUF FROM VDCLIENTE C " );
				// SIGLAUF is preferred, and UFCLI is used when it is null. The row is chosen
				// through the same client-of-the-order subquery as in getCodClientePedido.
				sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODCLI=" );
				sSQL.append( "( SELECT P.CODCLI FROM VDPEDIDO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=?) " );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.setInt( 4, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 5, iCodPed );

				rs = ps.executeQuery();
				// preenchimento dados de retorno
				if ( rs.next() ) {
					
					// A null column, no row or a zero code gives an empty string. Otherwise the
					// state code is returned trimmed.
					sRetorno = rs.getString( 1 ) != null ? rs.getString( 1 ).trim() : "";
				}
				rs.close();
				ps.close();

				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL coletando a SiglaUF do Cliente do Pedido!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro coletando a SiglaUF do Cliente do Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
		}

		return sRetorno;
	}

	
	/*
	 * APLICAÇÂO DESCONTO PEDIDO E RETIRAR DESCONTOS ITENS
	 **/
	/**
	 * Retirar desconto pedido
	 * @param con
	 * @param iCodPed
	 */
	public static void retirarDescPedido( Connection con, int iCodPed ) {
		
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		
		try {
			if ( iCodPed != 0 ) { // retira desconto pedido
				// Sets the order-level discount VLRDESCPED to zero. Items are not touched and
				// VLRLIQPED is not recomputed here; corrigirVlrTotPedido recomputes the net value
				// from the stored discount.
				sSQL.append( "UPDATE VDPEDIDO P SET P.VLRDESCPED=0 " );
				sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=? " );
				
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, iCodPed );
				ps.executeUpdate();
				ps.close();

				if ( !con.getAutoCommit() ) {					
					// gravação
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL retirando desconto do Pedido!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro retirando desconto do Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			ps = null;
			sSQL = null;
		}
	}
	/**
	 * Retirar desconto item do pedido
	 * @param con
	 * @param iCodPed
	 */
	public static void retirarDescItPedido( Connection con, int iCodPed ) {

		PreparedStatement ps = null;

		StringBuffer sSQL = new StringBuffer();

		try {
			if ( iCodPed != 0 ) {
				// retira desconto dos ítens
				sSQL.append( "UPDATE VDPEDIDO P SET P.VLRDESCITPED=0 " );
				sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=? " );

				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, iCodPed );
				ps.executeUpdate();
				ps.close();

				if ( !con.getAutoCommit() ) {					
					// gravação
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL retirando desconto dos ítens do Pedido!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro retirando desconto do Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			ps = null;
			sSQL = null;
		}
	}
	
	/*
	 * ABRIR PEDIDO, FECHAR PEDIDO
	 */
	/**
	 * Abertura de pedido
	 * @param con
	 * @param iCodPed
	 */
	public static void abrirPedido( Connection con, int iCodPed ) {
		
		PreparedStatement ps = null;
		
		StringBuffer sSQL = new StringBuffer();

		try {
			
			if ( iCodPed != 0 ) {
				// Reopens the order in one update: status back to 'A', block cleared and EMMANUT
				// set to 'S'. BLOQPED is already 'N' on this connection when alteraEmManut runs,
				// so it skips the unblock and re-block steps, clears EMMANUT on the order and
				// items, and commits.
				sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT='S', P.STATUSPED='A', P.BLOQPED='N' " );
				sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=?" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.executeUpdate();
				alteraEmManut( con, iCodPed, "N" );
				ps.close();
				
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
			
		} catch ( SQLException err ) {
			
			Funcoes.mensagemErro( null, "Erro de SQL abrindo o Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro abrindo o Pedido!\n" + err.getMessage(), true, con, err );   
			err.printStackTrace();
		}

	}	
	
	/**
	 * Seta status Pedido
	 * @param con
	 * @param iCodPed
	 * @param sStatus
	 */
	public static void setStatusPedido( Connection con, int iCodPed, String sStatus ) {

		PreparedStatement ps = null;
		
		StringBuffer sSQL = new StringBuffer();
		
		try {
			
			if ( iCodPed != 0 ) {
	
				// The status is bound as a parameter, and the closing date and time are added to
				// the SQL only for 'F'. This keeps the placeholder count at four either way. Any
				// other status leaves DATAFECHAM and HORAFECHAM as they were.
				sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT='S', P.STATUSPED=? " );
				if ( sStatus.equals( "F" ) ) // adição de data de baixa de acordo com status
					sSQL.append(", P.DATAFECHAM='now', P.HORAFECHAM='now' ");
				// Parameters bind in the order company, branch, order. setStatusFinanc binds
				// order, branch, company instead, so any edit to either WHERE clause must keep its
				// own setInt positions in step.
				sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=?" );
				
				ps = con.prepareStatement( sSQL.toString() );
				ps.setString( 1, sStatus );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 4, iCodPed );
				
				ps.executeUpdate();
	
				// alteraEmManut clears the EMMANUT flag set above on the order and its items, and
				// its commit also covers the pending status change on this connection.
				alteraEmManut( con, iCodPed, "N" );
	
				ps.close();
	
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro de SQL atualizando status do Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro atualizando status do Pedido!\n" + err.getMessage(), true, con, err );   
			err.printStackTrace();
		}
	}
	/**
	 * Seta status do financeiro do pedido
	 * @param con
	 * @param iCodPed
	 * @param sStatus
	 */
	public static void setStatusFinanc( Connection con, int iCodPed, String sStatus ) {

		PreparedStatement ps = null;
		
		StringBuffer sSQL = new StringBuffer();
		
		try {
			
			if ( iCodPed != 0 ) {
	
				sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT='S', P.STATUSFIN=? " );
				
				// Both 'P' and 'F' stamp DATAPAGTOFAT with the current moment. Any other status,
				// such as 'A', leaves the payment date as it was.
				if ( sStatus.equals( "P" ) || sStatus.equals( "F" ) ) {// indica pagto										
					sSQL.append( ", DATAPAGTOFAT='now' ");
				}
				// The parameter order here is status, order, branch, company, which differs from
				// setStatusPedido.
				sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=?" );
				
				ps = con.prepareStatement( sSQL.toString() );
				ps.setString( 1, sStatus );
				ps.setInt( 2, iCodPed );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 4, Aplicativo.iCodEmp );
				
				ps.executeUpdate();
	
				alteraEmManut( con, iCodPed, "N" );
	
				ps.close();
	
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			
			Funcoes.mensagemErro( null, "Erro de SQL atualizando status financeiro do Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			
		} catch ( Exception err ) {
			
			Funcoes.mensagemErro( null, "Erro atualizando status financeiro do Pedido!\n" + err.getMessage(), true, con, err );   
			err.printStackTrace();
		}

	}		
	
	/*
	 * CANCELAR, EXCLUIR PEDIDOS
	 */
	/**
	 * Cancelamento pedido
	 * Cancela toda a quantidade dos itens, sem verificar o estoque
	 */
	public static boolean cancelarPedido( Connection con, int iCodPed ) {		
		
		boolean bRet = false;		
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		// A zero code is rejected up front with a message and false, before any database work or
		// block change.
		if ( iCodPed == 0 ) {
			
			Funcoes.mensagemErro( null, "Nenhum Pedido foi informada para cancelamento!" );
			return bRet;
			
		}
		
		try {			
			// desbloqueia pedido a ser cancelado
			bloqueioPedido( con, "N", iCodPed );
			
			// atualiza quantidade de items para 0
			sSQL.delete( 0, sSQL.length() );
			// The order was unblocked just above, so this update and the status change to 'C' run
			// on an unblocked row. Items keep their rows but are flagged cancelled with quantity
			// 0.
			sSQL.append( "UPDATE VDITPEDIDO SET CANCITPED='S', QTDITPED=0 " );
			sSQL.append( "WHERE CODPED=? AND CODFILIAL=? AND CODEMP=? " );
			
			ps = con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, iCodPed );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3,  Aplicativo.iCodEmp );
			ps.executeUpdate();
			
			// atualiza pedido para cancelado
			sSQL.delete( 0, sSQL.length() );
			sSQL.append( "UPDATE VDPEDIDO SET STATUSPED='C' " );
			sSQL.append( "WHERE CODPED=? AND CODFILIAL=? AND CODEMP=? " );
			
			ps = con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, iCodPed );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3,  Aplicativo.iCodEmp );
			ps.executeUpdate();
			
			ps.close();
			
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			// bRet is set after the commit and before the re-block. Because bloqueioPedido handles
			// its own errors, a failure there still returns true. The order ends blocked with 'S'
			// whether or not it was blocked on entry.
			bRet = true;
			bloqueioPedido( con, "S", iCodPed );
			
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao cancelar o Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			ps = null;
		}
		
		return bRet;
	}	
	
	/*
	 * GETS - RESULTSETS e objetos
	 */
	
	/**
	 * Pesquisa dados do pedido e seus itens para impressão
	 * @param iCodPed
	 * @param sOrdem
	 * @return
	 */
	public static ResultSet getRsPedido( int iCodPed, String sOrdem ) {
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();

		try {
			
			// QTDITENS counts the order's items with a correlated subquery. The result has one row
			// per item, so the same count is repeated on every row.
			sSQL.append( "SELECT (SELECT COUNT(IC.CODITPED) FROM VDITPEDIDO IC WHERE IC.CODPED=PD.CODPED AND IC.CODEMP=PD.CODEMP AND IC.CODFILIAL=PD.CODFILIAL) QTDITENS,");
			sSQL.append( "PD.CODPED, PD.CODCLI, PD.DTEMITPED, PD.OBSPED, PD.VLRPRODPED, PD.VLRDESCPED, PD.VLRDESCITPED VLRDESCITENSPED, " );
			sSQL.append( "PD.VLRADICPED, PD.VLRLIQPED, PD.CODVEND, PD.CODPLANOPAG, PD.CODMESA, PD.DATAFECHAM, PD.HORAFECHAM, PD.HINS, " );
			sSQL.append("C.PESSOACLI, C.RAZCLI, C.CNPJCLI, C.CPFCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, C.NOMECLI, C.BAIRCLI, C.CEPCLI, " );
			sSQL.append("C.CIDCLI, C.UFCLI, C.DDDCLI, C.DDDCELCLI, C.DDDFAXCLI, C.FONECLI, C.CELCLI, C.FAXCLI, C.INSCCLI, C.RGCLI, C.EMAILCLI, C.SITECLI, " );
			sSQL.append("C.CONTCLI, C.OBSCLI, C.PONTOREF, C.BAIRENT, C.ENDENT, C.CIDENT, C.UFENT, C.CEPENT, C.FONEENT, " );
			sSQL.append("PG.DESCPLANOPAG,");
			sSQL.append("P.TIPOPROD, P.REFPROD, P.CODBARPROD, P.CODFABPROD, P.DESCPROD, P.DESCCOMPPROD, P.CODUNID, P.DESCAUXPROD, " );
			sSQL.append("P.METROLINEAR, P.LARGURAMT, P.ESPESSURAMT, P.CODFISC, P.LOCALPROD, P.PESOLIQPROD, P.PESOBRUTPROD, " );
			sSQL.append("IPD.CODPROD, IPD.QTDITPED, IPD.PRECOITPED, IPD.VLRPRODITPED, IPD.VLRDESCITPED VLRDESCITEM, IPD.VLRLIQITPED, " );
			sSQL.append("IPD.OBSITPED, IPD.CODITPED,");
			sSQL.append("PE.DIASPE,");
			sSQL.append("VEND.NOMEVEND, VEND.EMAILVEND,");
			sSQL.append("F.RAZFILIAL, F.NOMEFILIAL, F.CNPJFILIAL, F.INSCFILIAL, F.ENDFILIAL, F.NUMFILIAL, F.BAIRFILIAL, F.CIDFILIAL, " );
			sSQL.append("F.CEPFILIAL, F.FONEFILIAL, F.FAXFILIAL, F.CELFILIAL, F.EMAILFILIAL, F.SIGLAUF, F.CHAVEPIX, "  );
			sSQL.append("FN.DESCFUNC, ");
			sSQL.append("FC.DESCFISC, FC.ATIVOFISC ");
			// Inner joins mean the query returns no rows unless the order has at least one item
			// and its client, seller, payment plan, branch and every product's fiscal class are
			// all found. The function and delivery-term joins are left joins, so their columns may
			// be null.
			sSQL.append("FROM VDPEDIDO PD "  );
			sSQL.append("INNER JOIN VDCLIENTE C ON (C.CODEMP=PD.CODEMPCL AND C.CODFILIAL=PD.CODFILIALCL AND C.CODCLI=PD.CODCLI) "); 
			sSQL.append("INNER JOIN VDITPEDIDO IPD ON (IPD.CODEMP=PD.CODEMP AND IPD.CODFILIAL=PD.CODFILIAL AND IPD.CODPED=PD.CODPED) ");
			sSQL.append("INNER JOIN EQPRODUTO P ON (P.CODEMP=IPD.CODEMPPD AND P.CODFILIAL=IPD.CODFILIALPD AND P.CODPROD=IPD.CODPROD) ") ;
			sSQL.append("INNER JOIN VDVENDEDOR VEND ON (VEND.CODEMP=PD.CODEMPVD AND VEND.CODFILIAL=PD.CODFILIALVD AND VEND.CODVEND=PD.CODVEND) ") ;
			sSQL.append("INNER JOIN FNPLANOPAG PG ON (PG.CODEMP=PD.CODEMPPG AND PG.CODFILIAL=PD.CODFILIALPG AND PG.CODPLANOPAG=PD.CODPLANOPAG) "); 
			sSQL.append("INNER JOIN LFCLFISCAL FC ON (P.CODFISC=FC.CODFISC AND P.CODFILIALFC=FC.CODFILIAL AND P.CODEMPFC=FC.CODEMP) ");
			sSQL.append("INNER JOIN SGFILIAL F ON (F.CODEMP=PD.CODEMP AND F.CODFILIAL=PD.CODFILIAL) ") ;
			sSQL.append("LEFT JOIN RHFUNCAO FN ON (FN.CODEMP=VEND.CODEMPFU AND FN.CODFILIAL=VEND.CODFILIALFU AND FN.CODFUNC=VEND.CODFUNC) "); 
			sSQL.append("LEFT JOIN VDPRAZOENT PE ON (PE.CODEMP=P.CODEMPPE AND PE.CODFILIAL=P.CODFILIALPE AND PE.CODPE=P.CODPE) ");
			sSQL.append("WHERE PD.CODPED=? AND PD.CODFILIAL=? AND PD.CODEMP=? ");

			// sOrdem is inserted into the SQL text as given, so it must be a valid sort list for
			// this query. P.DESCPROD then orders rows that tie on it.
			sSQL.append("ORDER BY " + sOrdem + ", P.DESCPROD ");

			// Runs on Aplicativo.con rather than on a passed connection. The result is
			// scroll-insensitive, so callers can move back and forth through it.
			ps = Aplicativo.con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			
			ps.setInt( 1, iCodPed );			
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			
			rs = ps.executeQuery();
			
			// The statement is not closed here, because closing a JDBC statement also closes its
			// ResultSet, which the caller still has to read. On error the method returns null.
			ps = null;
			
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao pesquisa dos dados do Pedido!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();		
		} finally {
			ps = null;
			sSQL = null;
		}
		
		return rs;
	}	
	
	public static ResultSet getRsRec( int iCodPed ) {
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();

		try {
						
			// Joins each receivable of the order with its installments. FNRECEBER links to the
			// order through CODEMPPE, CODFILIALPE and CODPED, and rows come in due-date order. The
			// result is scrollable, which informacoesParcelas relies on when it calls beforeFirst.
			sSQL.append( "SELECT R.DOCREC, R.VLRPARCREC, R.VLRDESCREC, R.VLRAPAGREC, R.NROPARCREC, R.CODPLANOPAG, ");
			sSQL.append( "I.CODREC, I.DTVENCITREC, I.VLRPARCITREC, I.NPARCITREC " );
			sSQL.append( "FROM FNRECEBER R, FNITRECEBER I " );
			sSQL.append( "WHERE R.CODPED=? AND R.CODFILIALPE=? AND R.CODEMPPE=? " );
			sSQL.append( "AND I.CODREC=R.CODREC AND I.CODFILIAL=R.CODFILIAL AND I.CODEMP=R.CODEMP " );

			sSQL.append( "ORDER BY I.DTVENCITREC" );

			ps = Aplicativo.con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			
			ps.setInt( 1, iCodPed );						
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			rs = ps.executeQuery();
			
			// The statement is left open for the caller, as in getRsPedido. The method returns
			// null on error.
			ps = null;
			
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao pesquisa dos dados dos recebimentos!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();		
		} finally {
			ps = null;
		}
		
		return rs;
	}	

	public static ResultSet getRsMeiosPag( int iCodPed ) {
	
		StringBuffer sSQL = new StringBuffer();
		ResultSet rs;

		try {
			
			// Sums VLRACUM per payment form, giving one row per CODFORMAPAG in ascending order.
			// Column 1 holds the form code and column 2 the total.
			sSQL.append( "SELECT CODFORMAPAG, SUM ( VLRACUM ) " );
			sSQL.append( "FROM VDMEIOSPAG " );
			sSQL.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND CODPED = ? " );				
			// HEADER IS NULL is spelled out because NOT IN is never true for a null value in SQL.
			// Without it, rows that have no header would be dropped.
			sSQL.append( "AND (HEADER IS NULL OR HEADER NOT IN ('NCN', 'CNC')) " );			
			
			sSQL.append( "GROUP BY CODFORMAPAG " );
			sSQL.append( "ORDER BY CODFORMAPAG ASC " );

			PreparedStatement ps = Aplicativo.con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			
			ps.setInt( 1, Aplicativo.iCodEmp );						
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, iCodPed );
			rs = ps.executeQuery();
			
		} catch ( Exception err ) {
			
			Funcoes.mensagemErro( null, "Erro ao pesquisa dos dados dos Meios de pagamento!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();	
			// A null result here makes informacoesFormasPagto fail on rs.next() inside its own
			// catch, which shows a timed message instead.
			rs = null;
			
		}
		
		return rs;
	}	
	
	public static ResultSet getRsInfoMeioPag( int iCodPed, int iCodFormaPag ) {
		
		StringBuilder sSQL = new StringBuilder();
		ResultSet rs;
		
		try {
			
			// FIRST 1 returns at most one row for the given form, with no ORDER BY. When several
			// rows match, the database decides which one comes back. The header filter is the same
			// as in getRsMeiosPag.
			sSQL.append( "SELECT FIRST 1 NUMTRANSNSU, NOMEREDE, CNPJCREDENCIADORA "  );
			sSQL.append( "FROM VDMEIOSPAG " );
			sSQL.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND CODPED = ? AND CODFORMAPAG = ? " );
			sSQL.append( "AND (HEADER IS NULL OR HEADER NOT IN ('NCN', 'CNC')) " );

			PreparedStatement ps = Aplicativo.con.prepareStatement( sSQL.toString(), 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			
			ps.setInt( 1, Aplicativo.iCodEmp );						
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, iCodPed );
			ps.setInt( 4, iCodFormaPag );
			rs = ps.executeQuery();
			
		} catch ( Exception err ) {
			
			Funcoes.mensagemErro( null, "Erro ao pesquisa dos dados do Meio de pagamento!\n" + err.toString(), true, Aplicativo.con, err );
			err.printStackTrace();		
			rs = null;
		}
		
		return rs;
	}
	public static String informacoesParcelas( int iCodPed ) {
		/*
		 * cria a string pega os dados da tabela fnreceber
		 * "Parcelas: Numero:4458 Vencto:27/08/2010 Vlr:39,00 | Numero:4458 Vencto:27/09/2010 Vlr:14,00 | "
		 */

		String sParcelas = "";
		ResultSet rsRec = null;
		boolean bRec = false;
		
		try {
			// getRsRec returns null on error. rsRec.next() then throws, and the catch below shows
			// a timed message, leaving the empty string as the result.
			rsRec = FuncoesPedidos.getRsRec( iCodPed );	
			bRec = rsRec.next();
			
			// With no receivable rows the method returns the empty string. Otherwise the text
			// starts with "Parcelas: " and gets one entry per installment.
			if ( bRec ) {    
				//string com dados do recebimentos do pedido.  
				String nFat = "";
				String vOrig = "";
				String vDesc = "";
				String vLiq = "";
				
				if ( rsRec.getString( "DOCREC" ) != null ) {
					nFat = rsRec.getString( "DOCREC" ).trim();
				}
				if ( rsRec.getString( "VLRPARCREC" ) != null ) {
					vOrig = Funcoes.transValor( rsRec.getString( "VLRPARCREC" ).trim(), 2, false );
				}
				if ( rsRec.getString( "VLRDESCREC" ) != null ) {
					if ( rsRec.getFloat( "VLRDESCREC" ) > 0 ) {
						vDesc = Funcoes.transValor( rsRec.getString( "VLRDESCREC" ).trim(), 2, false );
					}
				}
				if ( rsRec.getString( "VLRAPAGREC" ) != null ) {
					vLiq = Funcoes.transValor( rsRec.getString( "VLRAPAGREC" ).trim(), 2, false );
				}
				if ( vLiq.equals( "0.00" ) ) {
					vLiq = vOrig;
				}
				
				sParcelas = "Parcelas: ";
				
				// imprime as parcelas
				String nDup = "";
				String dVenc = "";
				String vDup = "";
				String sAno = "";
				// The first row was already consumed by the next() above, so the cursor is rewound
				// to list every installment, including the first one.
				rsRec.beforeFirst();
				while ( rsRec.next() ) {
					// nDup and vDup are declared outside the loop. A row with a null DOCREC or
					// VLRPARCITREC therefore repeats the previous row's value, or an empty string
					// on the first row.
					if ( rsRec.getString( "DOCREC" ) != null ) {
						nDup = rsRec.getString( "DOCREC" ).trim() + "/" + rsRec.getString( "NPARCITREC" ).trim();
					}
					// Characters 0-2, 3-5 and 6-10 of the formatted date go into sDia, sMes and
					// sAno. They are rebuilt as year-month-day in dVenc and then cut back into
					// day/month/year, so the text shows them in their original order separated by
					// '/'.
					String sData = Funcoes.sqlDateToStrDate( rsRec.getDate( "DTVENCITREC" ) );
					String sDia = sData.toString().substring( 0, 2 );
					String sMes = sData.toString().substring( 3, 5 );
					sAno = sData.toString().substring( 6, 10 );
					dVenc = sAno + "-" + sMes + "-" + sDia;
					if ( rsRec.getString( "VLRPARCITREC" ) != null ) {
						vDup = Funcoes.transValor( rsRec.getString( "VLRPARCITREC" ).trim(), 2, false );
					}						
					
					// Each installment adds "Numero:<doc>/<parcel> Vencto:<day/month/year>
					// Vlr:<value> | ", so the text ends with a trailing separator.
					sParcelas = sParcelas + "Numero:" + nDup + " Vencto:" + dVenc.substring( 8, 10 )
					   + "/" + dVenc.substring( 5, 7 ) + "/" + dVenc.substring( 0, 4 ) + " Vlr:" + vDup + " | ";
				}	
				return sParcelas;
			}
		} catch ( Exception e ) {
			Funcoes.mensagemTemp( "Erro - Consultando as Parcelas do Recebimento do Pedido!\n" + e.toString(), "Marisol", 5 );
			e.printStackTrace();
		}

		return sParcelas;
	}
	public static String informacoesFormasPagto( int iCodPed ) {
		/*
		 * cria a string pega os dados da tabela vdmeiospag
		 * "Formas de pagamento: Forma:DINHEIRO Vlr:39.00 | Forma:CHEQUE Vlr:14.00 | "
		 */

		String sParcelas = "";
		ResultSet rsRec = null;
		boolean bRec = false;
		
		try {
			rsRec = FuncoesPedidos.getRsMeiosPag( iCodPed );	
			bRec = rsRec.next();
			
			if ( bRec ) {    
				sParcelas = "Formas de pagamento: ";
				
				// imprime as formas de pagamento (coluna 1 o código, 2 o valor somado)
				// beforeFirst needs a scrollable result. getRsMeiosPag opens it as scroll-insensitive.
				rsRec.beforeFirst();
				while ( rsRec.next() ) {
					// FuncoesVendas.getDescFormaPag turns the code in column 1 into its
					// description. Each form adds "Forma:<desc> Vlr:<sum> | ", with the sum
					// formatted to two decimals by transValor.
					sParcelas = sParcelas + "Forma:" + FuncoesVendas.getDescFormaPag( rsRec.getInt( 1 ) ) + " Vlr:"
					   + Funcoes.transValor( rsRec.getString( 2 ), 2, false ) + " | ";
				}	
				return sParcelas;
			}
		} catch ( Exception e ) {
			Funcoes.mensagemTemp( "Erro - Consultando as Formas de pagamento do Pedido!\n" + e.toString(), "Marisol", 5 );
			e.printStackTrace();
		}

		return sParcelas;
	}

	public static void excluirPedido( Connection con, int iCodPed, String sExcCancelado ) {
		
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		boolean bDesativarCli = false;
		int iCodCli = 0;

		// The client is looked up before anything is deleted, because the order row that links to
		// it is removed below. A zero order code gives client 0, and the try block then does
		// nothing.
		iCodCli = getCodClientePedido( con, iCodPed );

		try {			
			if ( iCodPed != 0 ) {
				
				// With sExcCancelado 'S', items and order are first marked EMMANUT='S'. The string
				// is compared directly, so a null argument raises a NullPointerException, which
				// the generic catch reports.
				if ( sExcCancelado.equals( "S" ) ) {

					// Most statements in this method scope the branch by Aplicativo.iCodFilial
					// rather than getMasterFilial. Stock movements use the EQMOVPROD master
					// branch.
					sSQL.append( "UPDATE VDITPEDIDO IT SET IT.EMMANUT='S' " );
					sSQL.append( "WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODPED=?" );
					ps = con.prepareStatement( sSQL.toString() );
					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, Aplicativo.iCodFilial );
					ps.setInt( 3, iCodPed );
					ps.executeUpdate();
					sSQL.delete( 0, sSQL.length() );

					sSQL.append( "UPDATE VDPEDIDO P SET P.EMMANUT='S' " );
					sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=? " );
					ps = con.prepareStatement( sSQL.toString() );
					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, Aplicativo.iCodFilial );
					ps.setInt( 3, iCodPed );
					ps.executeUpdate();
				}

				// getRecebimentos must run before excluirItensReceber. It appends this order's
				// receivables to the shared vectors, which excluirItensReceber then walks to
				// reverse and delete the installments.
				getRecebimentos( con, iCodPed );
				excluirItensReceber( con, iCodPed );
	
				// If the client is inactive, it is switched active for the deletes and switched
				// back to inactive at the end through bDesativarCli.
				if ( !FuncoesClientes.ativoCli( con, iCodCli ) ) {
					bDesativarCli = true;
					FuncoesClientes.ativacaoCli( con, iCodCli, "S" );
				}

				sSQL.delete( 0, sSQL.length() );
				
				// dados meio de pagamento(cartao)
				sSQL.append( "DELETE FROM VDMEIOSPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPED=? " );

				ps = con.prepareStatement( sSQL.toString() );
				
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, Aplicativo.iCodFilial );
				ps.setInt( 3, iCodPed );
				ps.execute();

				ps = con.prepareStatement( "UPDATE FNITRECEBER SET STATUSITREC='R1', DTPAGOITREC=null WHERE CODREC=? AND NPARCITREC=? AND CODEMP=? AND CODFILIAL=?" );

				// dados contas a receber (os itens são excluídos antes do recebimento em si)
				sSQL.delete( 0, sSQL.length() );
				sSQL.append( "DELETE FROM FNRECEBER WHERE CODEMPPE=? AND CODFILIALPE=? AND CODPED=? " );

				ps = con.prepareStatement( sSQL.toString() );
				
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, Aplicativo.iCodFilial );
				ps.setInt( 3, iCodPed );
				ps.execute();

				//EQMOVPROD
				sSQL.delete( 0, sSQL.length() );
				// Stock movements tied to the order are deleted first, then the items, then the
				// order header, each matched by its own key columns.
				sSQL.append( "DELETE FROM EQMOVPROD WHERE CODEMPPE=? AND CODFILIALPE=? AND CODPED=?" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
				ps.setInt( 3, iCodPed );
				ps.execute();

				sSQL.delete( 0, sSQL.length() );
				sSQL.append( "DELETE FROM VDITPEDIDO WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, Aplicativo.iCodFilial );
				ps.setInt( 3, iCodPed );
				ps.execute();

				sSQL.delete( 0, sSQL.length() );				
				sSQL.append( "DELETE FROM VDPEDIDO WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, Aplicativo.iCodFilial );
				ps.setInt( 3, iCodPed );
				ps.execute();
				
				ps.close();

				if ( bDesativarCli ) {
					FuncoesClientes.ativacaoCli( con, iCodCli, "N" );			
				}

				ps.close();

				// This single commit covers every delete above when auto-commit is off. The
				// installment updates and deletes in excluirItensReceber were already committed
				// one receivable at a time.
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro de SQL excluindo Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro excluindo Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} 
	}	
	/**
	 * Exclusão itens do pedido
	 * @param con
	 * @param iCodPed
	 */
	public static void excluirItens( Connection con, int iCodPed ) {
		
		PreparedStatement ps = null;

		StringBuffer sSQL = new StringBuffer();

		try {
			
			if ( iCodPed != 0 ) {
					
				// Deletes every item of the order but leaves the order row, its totals and its
				// links as they are. A zero code does nothing.
				sSQL.append( "DELETE FROM VDITPEDIDO IT " );
				sSQL.append( "WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODPED=? " );
	
				ps = con.prepareStatement( sSQL.toString() );
	
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, iCodPed );
				ps.executeUpdate();
	
				ps.close();
	
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			
			Funcoes.mensagemErro( null, "Erro de SQL excluindo ítens do Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			
		} catch ( Exception err ) {
			
			Funcoes.mensagemErro( null, "Erro excluindo ítens do Pedido!\n" + err.getMessage(), true, con, err );   
			err.printStackTrace();
		}

	}

	/**
	 * Gera vetores de filial/codrec
	 * @param con
	 * @param iCodPed
	 */
	public static void getRecebimentos( Connection con, int iCodPed ) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSql = new StringBuffer();
		try {
			
			// Selects the branch and code of each receivable that points at the order, ordered by
			// code. The order side is matched on Aplicativo.iCodFilial.
			sSql.append( "SELECT R.CODFILIAL, R.CODREC " );
			sSql.append( "FROM FNRECEBER R " );
			sSql.append( "WHERE R.CODEMPPE=? AND R.CODFILIALPE=? AND R.CODPED=? " );
			sSql.append( "ORDER BY R.CODREC " );
						
			ps = con.prepareStatement( sSql.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setInt( 3, iCodPed );
			rs = ps.executeQuery();
			// Each row appends to both static vectors in the same step, which keeps them the same
			// length and aligned by index.
			while ( rs.next() ) {
				vReceberFil.add( rs.getInt( "CODFILIAL" ) );
				vReceberCod.add( rs.getInt( "CODREC" ) );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao gerar vetor dos Recebimentos!\n" + e.getMessage(), true, con, e );
		} catch ( Exception e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao gerar vetor dos Recebimentos!\n" + e.getMessage(), true, con, e );
		}
	}
	/**
	 * exclusão itens no recebimento correspondente ao pedido
	 * @param con
	 * @param iCodPed
	 */
	public static void excluirItensReceber( Connection con, int iCodPed ) {
		
		int iReceber = 0; 
		int iReceberExcl = 0;

		String sSQL = null;

		PreparedStatement ps = null;
		
		// First pass: every installment of each listed receivable that is not yet 'R1' goes back
		// to 'R1' with no payment date. Rows already 'R1' are excluded by the WHERE clause.
		sSQL = "UPDATE FNITRECEBER SET STATUSITREC='R1', DTPAGOITREC=null WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND STATUSITREC<>'R1' ";
		
		// estorna a baixa dos itens dos recebimentos do pedido
		for ( iReceber = 0;iReceber<vReceberCod.size();iReceber++ ) {
			// Each receivable gets its own statement, commit and catch. A failure on one
			// receivable is reported, and the loop goes on with the next.
			try {
				ps = con.prepareStatement( sSQL );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, vReceberFil.get( iReceber ) );
				ps.setInt( 3, vReceberCod.get( iReceber ) );
				ps.execute();
				ps.close();
		
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
			catch ( SQLException err ) {
				Funcoes.mensagemErro( null, "Erro SQL excluindo itens dos Recebimentos do Pedido!\n" + sSQL+ "\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
			catch ( Exception err ) {
				Funcoes.mensagemErro( null, "Erro excluindo itens dos Recebimentos do Pedido!\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			} finally {
				ps = null;	
			}
		}
		
		// Second pass: deletes all installments of the same receivables after the first pass has
		// reversed them. excluirPedido deletes the receivable headers afterwards.
		sSQL = "DELETE FROM FNITRECEBER WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? ";
		
		// exclui os itens dos recebimentos do pedido
		for ( iReceberExcl  = 0;iReceberExcl<vReceberCod.size();iReceberExcl++ ) {
			try {
				ps = con.prepareStatement( sSQL );
				ps.setInt( 1,Aplicativo.iCodEmp );
				ps.setInt( 2, vReceberFil.get( iReceberExcl ) );
				ps.setInt( 3, vReceberCod.get( iReceberExcl ) );
				ps.execute();
				ps.close();
		
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
			catch ( SQLException err ) {
				Funcoes.mensagemErro( null, "Erro SQL excluindo itens dos Recebimentos do Pedido!\n" + sSQL + "\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
			catch ( Exception err ) {
				Funcoes.mensagemErro( null, "Erro excluindo itens dos Recebimentos do Pedido!\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			} finally {
				ps = null;
			}
		}
	}
	/**
	 * Correção desconto itens pedido
	 * @param con
	 * @param iCodPed
	 * @return
	 */
	public static boolean corrigirDescPedido( Connection con, int iCodPed ) {
		
		// A zero code returns false at once, before any update.
		if ( iCodPed == 0 ) return false;

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		BigDecimal bdVlrDescPedido = new BigDecimal( 0 );
		BigDecimal bdVlrDescItPedido = new BigDecimal( 0 );
		BigDecimal bdDiferenca = new BigDecimal( 0 );
		int iCodItPedido = 0;
		int iQtdItens = 0;
		boolean bAltSegundoItem = false;			
		boolean bRetorno = false;

		try {
			
			// desconto negativo
			sSQL.append( "UPDATE VDITPEDIDO IT SET IT.VLRDESCITPED=0 " );
			sSQL.append( "WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODPED=? AND IT.VLRDESCITPED<0 " );

			ps = con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, iCodPed );

			ps.executeUpdate();

			// desconto zerado mas que deveria ter
			sSQL.delete( 0, sSQL.length() );

			// Step 2: items with a percentage but no discount value get one computed from the
			// product value. Example: VLRPRODITPED 200.00 with PERCDESCITPED 5 gives 200.00 *
			// (5/100) = 10.00.
			sSQL.append( "UPDATE VDITPEDIDO IT SET IT.EMMANUT='S', IT.VLRDESCITPED=IT.VLRPRODITPED*(IT.PERCDESCITPED/100) " );
			sSQL.append( "WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODPED=? AND IT.PERCDESCITPED>0 AND ( IT.VLRDESCITPED=0 OR IT.VLRDESCITPED IS NULL ) " );
			
			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, iCodPed );
			ps.executeUpdate();
			
			// alteraEmManut clears EMMANUT on the order and items and commits. Since they ran on
			// the same connection, this also commits the two item updates above.
			alteraEmManut( con, iCodPed, "N" );
			sSQL.delete( 0, sSQL.length() );
			// Reads the order discount, the item-discount total and their difference. If the order
			// row is missing, all three stay 0 and nothing more happens.
			sSQL.append( "SELECT COALESCE(P.VLRDESCPED,0) VLRDESCPED, COALESCE(P.VLRDESCITPED,0) VLRDESCITPED, COALESCE(P.VLRDESCPED,0)-COALESCE(P.VLRDESCITPED,0) " );
			sSQL.append( "FROM VDPEDIDO P " );
			sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=? " );

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, iCodPed );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			rs = ps.executeQuery();
			if ( rs.next() ) {
				bdVlrDescPedido = rs.getBigDecimal( 1 );
				bdVlrDescItPedido = rs.getBigDecimal( 2 );
				bdDiferenca = rs.getBigDecimal( 3 );
			}
			ps.close();
			// Balancing runs only when both discounts are positive, and in that case the method
			// returns true. Example: order discount 30.00 and item total 25.00 give a difference
			// of 5.00, which is added to the item with the lowest CODITPED.
			if ( ( bdVlrDescPedido.doubleValue() != 0 ) && ( bdVlrDescItPedido.doubleValue() != 0 ) ) {
				
				if ( bdVlrDescPedido.doubleValue() > 0 && bdVlrDescItPedido.doubleValue() > 0 ) {
					
					bRetorno = true;
					sSQL.delete( 0, sSQL.length() );
					// MIN gives the first item code and SUM(1) the item count. The count decides
					// below whether a negative difference may be split over two items.
					sSQL.append( "SELECT MIN(IT.CODITPED), SUM(1) " );
					sSQL.append( "FROM VDITPEDIDO IT " );
					sSQL.append( "WHERE IT.CODPED=? AND IT.CODFILIAL=? AND IT.CODEMP=? " );
					
					ps = con.prepareStatement( sSQL.toString() );

					ps.setInt( 1, iCodPed );
					ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
					ps.setInt( 3, Aplicativo.iCodEmp );

					rs = ps.executeQuery();
					
					if ( rs.next() ) {
						
						iCodItPedido = rs.getInt( 1 );
						iQtdItens = rs.getInt( 2 );
					}
					
					ps.close();
					
					if ( bdDiferenca.doubleValue() != 0 ) {
						if ( bdDiferenca.doubleValue() > 0 ) {
							if ( iCodItPedido > 0 ) {
								
								sSQL.delete( 0, sSQL.length() );
								sSQL.append( "UPDATE VDITPEDIDO IT SET IT.VLRDESCITPED=IT.VLRDESCITPED+? " );
								sSQL.append( "WHERE IT.CODPED=? AND IT.CODITPED=? AND IT.CODFILIAL=? AND IT.CODEMP=? " );
								
								ps = con.prepareStatement( sSQL.toString() );

								ps.setBigDecimal( 1, bdDiferenca );
								ps.setInt( 2, iCodPed );
								ps.setInt( 3, iCodItPedido );
								ps.setInt( 4, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
								ps.setInt( 5, Aplicativo.iCodEmp );
								ps.executeUpdate();
								ps.close();
							}
						} else if ( bdDiferenca.doubleValue() < 0 ) {								

							// A negative difference is taken off the items. Its absolute value is
							// halved: the first item loses dValor1 and the item numbered one above
							// it loses the rest. Example: a difference of -0.50 gives 0.25 and
							// 0.25.
							double dValor = Math.abs( bdDiferenca.doubleValue() );
							double dValor1 = dValor / 2;
							double dValor2 = dValor - dValor1;
							bAltSegundoItem = true;

							// With exactly 0.01, or with a single item, the whole amount comes off
							// the first item and the second update is skipped.
							if ( ( dValor == 0.01 ) || ( iQtdItens == 1 ) ) {
								dValor1 = dValor;
								bAltSegundoItem = false;
							}

							sSQL.delete( 0, sSQL.length() );
							sSQL.append( "UPDATE VDITPEDIDO IT SET IT.VLRDESCITPED=IT.VLRDESCITPED-? " );
							sSQL.append( "WHERE IT.CODPED=? AND IT.CODITPED=? AND IT.CODFILIAL=? AND IT.CODEMP=? " );
							
							ps = con.prepareStatement( sSQL.toString() );

							ps.setBigDecimal( 1, new BigDecimal( dValor1 ) );
							ps.setInt( 2, iCodPed );
							ps.setInt( 3, iCodItPedido );
							ps.setInt( 4, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
							ps.setInt( 5, Aplicativo.iCodEmp );
							ps.executeUpdate();
							ps.close();
							
							if ( bAltSegundoItem ) {
								
								sSQL.delete( 0, sSQL.length() );
								sSQL.append( "UPDATE VDITPEDIDO IT SET IT.VLRDESCITPED=IT.VLRDESCITPED-? " );
								sSQL.append( "WHERE IT.CODPED=? AND IT.CODITPED=? AND IT.CODFILIAL=? AND IT.CODEMP=? " );
								
								ps = con.prepareStatement( sSQL.toString() );

								ps.setBigDecimal( 1, new BigDecimal( dValor2 ) );
								ps.setInt( 2, iCodPed );
								// The second item is addressed as iCodItPedido + 1, so the update
								// touches a row only if an item with that consecutive code exists.
								ps.setInt( 3, iCodItPedido + 1 );
								ps.setInt( 4, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
								ps.setInt( 5, Aplicativo.iCodEmp );
								ps.executeUpdate();
								ps.close();
							}
						}
					}
				}

				sSQL.delete( 0, sSQL.length() );
				sSQL.append( "UPDATE VDPEDIDO P SET P.VLRDESCPED=0 " );
				sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=? AND P.VLRDESCITPED>0 AND P.VLRDESCITPED<0 " );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, iCodPed );
				ps.executeUpdate();

				// Commits the balancing updates when auto-commit is off. If either discount was
				// zero, the block is skipped, and the only commit was the one inside
				// alteraEmManut.
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL corrigir desconto do Pedido!\n" + err.getMessage(), true, con, err );
			
		} catch ( Exception err ) {
			
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro corrigir desconto do Pedido!\n" + err.getMessage(), true, con, err );
			
		} finally {
			
			ps = null;
			sSQL = null;
		}

		return bRetorno;

	}

	/**
	 * Define desconto do pedido
	 * @param con
	 * @param iCodPed
	 * @param bdVlrDesc
	 */
	public static void setDescPedido( Connection con, int iCodPed, BigDecimal bdVlrDesc ) {
		
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();

		try {
		
			if ( iCodPed != 0 ) {
				// Stores the given value as the order discount. Item discounts and VLRLIQPED are
				// not recomputed here.
				sSQL.append( "UPDATE VDPEDIDO P SET P.VLRDESCPED=? " );
				sSQL.append( "WHERE P.CODPED=? AND P.CODFILIAL=? AND P.CODEMP=? " );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setBigDecimal( 1, bdVlrDesc );
				ps.setInt( 2, iCodPed );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 4, Aplicativo.iCodEmp );

				ps.executeUpdate();
				ps.close();

				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch ( SQLException err ) {
			
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL definindo desconto do Pedido!\n" + err.getMessage(), true, con, err );
			
		} catch ( Exception err ) {
			
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro definindo desconto do Pedido!\n" + err.getMessage(), true, con, err );   
			
		} finally {
			
			ps = null;
			sSQL = null;
		}

	}
	
	/**
	 * Coleta proximo código do item para o pedido
	 * @param con
	 * @param iCodPed
	 * @return
	 */
	public static int getProxCodItem( Connection con, int iCodPed ) {

		// A zero order code means a new order with no items yet, so 1 is returned without a query.
		if ( iCodPed == 0 ) {
			
			return 1;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		int iCodItPed = 1;

		try {			
		
			// The next code is the highest existing item code plus one. Items 1, 2 and 5 give 6,
			// and no items give COALESCE 0 and so 1. Gaps in the numbering are not reused.
			sSQL.append( "SELECT COALESCE(MAX(IT.CODITPED),0) " );
			sSQL.append( "FROM VDITPEDIDO IT " );
			sSQL.append( "WHERE IT.CODPED=? AND IT.CODFILIAL=? AND IT.CODEMP=? " );

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1,iCodPed );
			ps.setInt( 2,ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3,Aplicativo.iCodEmp );
			rs = ps.executeQuery();

			if ( rs.next() ) {
				iCodItPed = rs.getInt( 1 ) + 1;
			}

			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL verificando próximo código do ítem do Pedido!\n" + err.getMessage(), true, con, err );
			
		} catch ( Exception err ) {
			
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro verificando próximo código do ítem do Pedido!\n" + err.getMessage(), true, con, err );   
			
		} finally {
			ps = null;
			sSQL = null;
		}

		return iCodItPed;
	}
	
	/**
	 * Coleta proximo código do pedido
	 * @param con
	 * @return proximo código
	 */
	public static int getProxCodPed( Connection con ) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
		int iCodPed = 1;

		try {
			// Same rule for orders across the branch: the highest CODPED plus one. A branch with
			// orders up to 57 gets 58, and an empty one gets 1.
			sSQL.append( "SELECT COALESCE(MAX(P.CODPED), 0) " );
			sSQL.append( "FROM VDPEDIDO P " );
			sSQL.append( "WHERE P.CODFILIAL=? AND P.CODEMP=?" );
			
			ps = con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 2, Aplicativo.iCodEmp );
			rs = ps.executeQuery();

			if ( rs.next() ) {
				
				iCodPed = rs.getInt( 1 ) + 1; 
				
				if ( iCodPed == 0 ) {
					iCodPed = 1;
				}				
			}
			
			rs.close();
			ps.close();
			
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro verificando próximo código do Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
		}

		return iCodPed;

	}

	/**
	 * Coleta ultimo código pedido
	 * @param con
	 * @return
	 */
	public static Integer getUltimoCodPed( Connection con ) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		Integer retorno = new Integer( 0 );
		StringBuffer sSQL = new StringBuffer();
		String sUsaPedSeq = "";

		try {

			// SGPREFERE1.USAPEDSEQ chooses where the last code comes from. A null column reads as
			// 'N', and a missing preference row leaves the empty string, which also takes the MAX
			// branch.
			sSQL.append( "SELECT P.USAPEDSEQ " );
			sSQL.append( "FROM SGPREFERE1 P " );
			sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? " );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				sUsaPedSeq = rs.getString( "USAPEDSEQ" ) != null ? rs.getString( "USAPEDSEQ" ) : "N";
			}
			rs.close();
			ps.close();
			if ( sUsaPedSeq.equals( "S" ) ) {

				sSQL.delete( 0, sSQL.length() );
				// With the preference set to 'S', SPGERANUM is asked for the "PE" sequence, and
				// one is subtracted from a positive result: 120 gives 119. Zero comes back
				// unchanged.
				sSQL.append( "SELECT ISEQ FROM SPGERANUM(?,?,?)" );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setString( 3, "PE" );

				rs = ps.executeQuery();
				rs.next();
				retorno = new Integer( rs.getString( 1 ) );
				
				if( retorno > 0 ) {
					retorno = retorno - 1;
				}				
				rs.close();
				ps.close();
			}
			else {
				sSQL.delete( 0, sSQL.length() );
				// Otherwise the highest stored order code for the branch is returned, or 0 when
				// the branch has none.
				sSQL.append( "SELECT COALESCE(MAX(CODPED),0) FROM VDPEDIDO WHERE CODFILIAL=? AND CODEMP=? " );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 2, Aplicativo.iCodEmp );

				rs = ps.executeQuery();
				rs.next();
				retorno = new Integer( rs.getString( 1 ) );
				rs.close();
				ps.close();
			}
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao pesquisa último código do Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			ps = null;
			rs = null;
		}
		return retorno;
	}
	/**
	 * Aplica desconto ao pedido
	 * @param con
	 * @param iCodPed
	 * @param bDescPedido
	 * @param cTipoDescPedido
	 * @return
	 */
	public static boolean aplicaDesconto( Connection con, final int iCodPed, final BigDecimal bDescPedido, final char cTipoDescPedido ){

		StringBuilder sSQL = new StringBuilder();

		try {
			// Passes the whole discount to the VDDISTRIBDESCPEDIDOSP procedure. The value goes
			// into argument 5 when cTipoDescPedido is 'P' and into argument 4 otherwise, and the
			// other argument is sent as a DECIMAL null.
			sSQL.append( "EXECUTE PROCEDURE VDDISTRIBDESCPEDIDOSP (?, ?, ?, ?, ?)" );

			PreparedStatement ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, iCodPed );

			// Example: 'P' with 10 binds (company, branch, order, NULL, 10). Any other character
			// with 10 binds (company, branch, order, 10, NULL).
			ps.setNull( ( cTipoDescPedido == 'P'? 4: 5 ), Types.DECIMAL );
			ps.setBigDecimal( ( cTipoDescPedido == 'P'? 5: 4 ), bDescPedido );

			ps.execute();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL verificando próximo código do ítem do Pedido!\n" + err.getMessage(), true, con, err );
			// Returns false after showing the error. True means the procedure ran and, when
			// auto-commit is off, was committed.
			return false;
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro verificando próximo código do ítem do Pedido!\n" + err.getMessage(), true, con, err );   
			return false;
		}
		return true;
	}
	
	public static void migrarPedidosParaVendas( Connection con, Date dDataIni, Date dDataFin, 
            Integer pedIni, Integer pedFim,
            String sSomenteProdComNCM, String sSomentePedFechada ) {
    // Salva o estado original do commit para restaurar DEPOIS de tudo
    boolean autoCommitOriginal = false;
  
    PreparedStatement psSelectPed = null;
    ResultSet rsPed = null;
  
	    try {
				// A null connection falls back to Aplicativo.con before the auto-commit state is
				// read, so the saved state belongs to the connection actually used.
				if ( con == null ) {				
					con = Aplicativo.con;
				}				
				//###################################
				// SALVAR O ESTADO ORIGINAL DO COMMIT
				//###################################
				autoCommitOriginal = con.getAutoCommit();
				//###################################
				
				//###################################
				// LIGAR TRANSAÇÂO
				// desliga o autocommit para que os comandos SQL sejam executados como 
				// uma transação única
				//###################################
				con.setAutoCommit( false );
				//###################################
				
				//###################################
				// SELECIONAR PEDIDOS A MIGRAR	
				//###################################
				StringBuffer sSQL = new StringBuffer();	
				// Each selected order becomes one sale. The header totals are sums over the joined
				// items, so they cover only items that pass the product filters also applied in
				// the item query further down.
				sSQL.append( "SELECT PED.CODEMP, PED.CODFILIAL, PED.CODPED, PED.CODEMPVD, PED.CODFILIALVD, PED.CODVEND, " );
				sSQL.append( "PED.CODEMPCL, PED.CODFILIALCL, PED.CODCLI, PED.CODEMPPG, PED.CODFILIALPG, PED.CODPLANOPAG, " );
				sSQL.append( "PED.OBSPED, PED.DTEMITPED, PED.PERCDESCPED, " );
				sSQL.append( "SUM(IT.VLRPRODITPED) AS VLRPRODPED, " );
				sSQL.append( "SUM(IT.VLRDESCITPED) AS VLRDESCPED, " );
				sSQL.append( "SUM(IT.VLRLIQITPED) AS VLRLIQPED " );
				sSQL.append( "FROM VDPEDIDO PED " );
				sSQL.append( "INNER JOIN VDCLIENTE CLI ON CLI.CODEMP = PED.CODEMPCL AND CLI.CODFILIAL = PED.CODFILIALCL AND CLI.CODCLI = PED.CODCLI " );
				sSQL.append( "INNER JOIN VDITPEDIDO IT ON IT.CODEMP = PED.CODEMP AND IT.CODFILIAL = PED.CODFILIAL AND IT.CODPED = PED.CODPED " );
				sSQL.append( "INNER JOIN EQPRODUTO P ON P.CODEMP = IT.CODEMPPD AND P.CODFILIAL = IT.CODFILIALPD AND P.CODPROD = IT.CODPROD " );
				sSQL.append( "WHERE PED.CODEMP = ? AND PED.CODFILIAL = ? AND PED.DTEMITPED BETWEEN ? AND ? " );	
				sSQL.append( "AND CLI.PESSOACLI = 'F' " );
				
				if ( "S".equals( sSomentePedFechada != null ? sSomentePedFechada.trim() : "" ) ) {
					
					sSQL.append( "AND PED.STATUSPED = 'F' " );
				}				
				
				// The code-range clause and the bindings below must follow the same three
				// branches, or placeholders and values fall out of step. Example: pedIni 10 and
				// pedFim 0 add only "CODPED >= ?", bound at position 5 with 10. Both 0 add
				// nothing. pedIni and pedFim must not be null, since intValue is called on them.
				if ( pedIni.intValue() > 0 && pedFim.intValue() > 0 ) {
					
					sSQL.append( "AND PED.CODPED BETWEEN ? AND ? " );
				} else if ( pedIni.intValue() > 0 ) {
					
					sSQL.append( "AND PED.CODPED >= ? " );
				} else if ( pedFim.intValue() > 0 ) {
					
					sSQL.append( "AND PED.CODPED <= ? " );
				}
				// NOT EXISTS skips orders already linked in VDVENDAPED. Running the migration
				// twice over the same range therefore does not create a second sale for an order.
				sSQL.append( "AND NOT EXISTS ( SELECT 1 FROM VDVENDAPED VDP " );
				sSQL.append( "  WHERE VDP.CODEMPPE = PED.CODEMP AND VDP.CODFILIALPE = PED.CODFILIAL AND VDP.CODPED = PED.CODPED ) " );
				
				sSQL.append( "AND P.TIPOPROD != 'S' " );
				
				// With the NCM option, an order counts only through products whose trimmed CODFISC
				// has exactly 8 characters and is neither '00000000' nor '99999999'.
				if ( "S".equals( sSomenteProdComNCM != null ? sSomenteProdComNCM.trim() : "" ) ) {
					sSQL.append( "AND P.CODFISC IS NOT NULL " );
					sSQL.append( "AND CHAR_LENGTH(TRIM(P.CODFISC)) = 8 " );
					sSQL.append( "AND TRIM(P.CODFISC) NOT IN ('00000000', '99999999') " );
				}
				sSQL.append( "GROUP BY PED.CODEMP, PED.CODFILIAL, PED.CODPED, PED.CODEMPVD, PED.CODFILIALVD, PED.CODVEND, " );
				sSQL.append( "PED.CODEMPCL, PED.CODFILIALCL, PED.CODCLI, PED.CODEMPPG, PED.CODFILIALPG, PED.CODPLANOPAG, " );
				sSQL.append( "PED.OBSPED, PED.DTEMITPED, PED.PERCDESCPED " );
				
				psSelectPed = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				
				int p = 1;
				psSelectPed.setInt( p++, Aplicativo.iCodEmp );
				psSelectPed.setInt( p++, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				psSelectPed.setDate( p++, Funcoes.dateToSQLDate( dDataIni ) );
				psSelectPed.setDate( p++, Funcoes.dateToSQLDate( dDataFin ) );
				
				if ( pedIni.intValue() > 0 && pedFim.intValue() > 0 ) {
					
					psSelectPed.setInt( p++, pedIni );
					psSelectPed.setInt( p++, pedFim );
				} else if ( pedIni.intValue() > 0 ) {
					
					psSelectPed.setInt( p++, pedIni );
				} else if ( pedFim.intValue() > 0 ) {
					
					psSelectPed.setInt( p++, pedFim );
				}
				
				rsPed = psSelectPed.executeQuery();
				
				//###################################
				// PARA CADA PEDIDO ENCONTRADO...
				//###################################
				int pedidosConvertidos = 0;
				// All inserts for all orders share one transaction. The commit after the loop
				// makes every migrated order durable at once, and any exception rolls back every
				// order handled so far, not just the failing one.
				while ( rsPed.next() ) {

		    	int codEmpPed = rsPed.getInt( "CODEMP" );
		    	int codFilialPed = rsPed.getInt( "CODFILIAL" );
		    	int codPed = rsPed.getInt( "CODPED" );

		    	// COMEÇO DA ROTINA QUE CRIA UMA VENDA
		    	int novoCodVenda = FuncoesVendas.getProxCodVenda( con, "V" );

		    	//###################################
		      // 1. GERAR CABEÇALHO DA VENDA (VDVENDA)
		      //###################################
		      MakerSQL insertVenda = new MakerSQL( con, 6, "VDVENDA" );

		      // Header values are copied from the order row, except for the fixed document type,
		      // series, movement type and status set here. Emission and exit times take the
		      // current clock time, while both dates take the order's emission date.
		      insertVenda.addCampo( "CODEMP", Aplicativo.iCodEmp );
		      insertVenda.addCampo( "CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
		      insertVenda.addCampo( "TIPOVENDA", "V" );
		      insertVenda.addCampo( "CODVENDA", novoCodVenda );
		      insertVenda.addCampo( "DOCVENDA", novoCodVenda );

		      insertVenda.addCampo( "CODEMPVD", rsPed.getInt( "CODEMPVD" ) );
		      insertVenda.addCampo( "CODFILIALVD", rsPed.getInt( "CODFILIALVD" ) );
		      insertVenda.addCampo( "CODVEND", rsPed.getInt( "CODVEND" ) );

		      insertVenda.addCampo( "CODEMPCL", rsPed.getInt( "CODEMPCL" ) );
		      insertVenda.addCampo( "CODFILIALCL", rsPed.getInt( "CODFILIALCL" ) );
		      insertVenda.addCampo( "CODCLI", rsPed.getInt( "CODCLI" ) );

		      insertVenda.addCampo( "CODEMPPG", rsPed.getInt( "CODEMPPG" ) );
		      insertVenda.addCampo( "CODFILIALPG", rsPed.getInt( "CODFILIALPG" ) );
		      insertVenda.addCampo( "CODPLANOPAG", rsPed.getInt( "CODPLANOPAG" ) );

		      insertVenda.addCampo( "CODEMPSE", Aplicativo.iCodEmp );
		      insertVenda.addCampo( "CODFILIALSE", ListaCampos.getMasterFilial( "SERIE" ) );
		      insertVenda.addCampo( "CODDOCFISC", "65" );
		      insertVenda.addCampo( "SERIE", "1" );

		      insertVenda.addCampo( "CODEMPTM", Aplicativo.iCodEmp );
		      insertVenda.addCampo( "CODFILIALTM", ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
		      insertVenda.addCampo( "CODTIPOMOV", 604 );

		      insertVenda.addCampo( "DTEMITVENDA", rsPed.getDate( "DTEMITPED" ) );
		      insertVenda.addCampo( "HREMITVENDA", new Time( System.currentTimeMillis() ) );
		      insertVenda.addCampo( "DTSAIDAVENDA", rsPed.getDate( "DTEMITPED" ) );
		      insertVenda.addCampo( "HRSAIDAVENDA", new Time( System.currentTimeMillis() ) );

		      insertVenda.addCampo( "VLRPRODVENDA", rsPed.getBigDecimal( "VLRPRODPED" ) );
		      insertVenda.addCampo( "PERCDESCVENDA", rsPed.getBigDecimal( "PERCDESCPED" ) );
		      insertVenda.addCampo( "VLRDESCVENDA", rsPed.getBigDecimal( "VLRDESCPED" ) );
		      insertVenda.addCampo( "VLRVENDA", rsPed.getBigDecimal( "VLRLIQPED" ) ); 
		      insertVenda.addCampo( "VLRLIQVENDA", rsPed.getBigDecimal( "VLRLIQPED" ) ); 

		      // OBSVENDA records the source order code before the order's own note. An empty note
		      // is used when OBSPED is null.
		      insertVenda.addCampo( "OBSVENDA", "Migração de Pedido " + codPed + ": " + ( rsPed.getString( "OBSPED" ) != null ? rsPed.getString( "OBSPED" ) : "" ) );
		      
		      insertVenda.addCampo( "STATUSVENDA", "V1" );
		      insertVenda.addCampo( "CPFNFCE", "" );

		      insertVenda.montaStatement();
		      insertVenda.executaStatement();

		      //###################################
					// 2. GERAR ITENS E VINCULAÇÃO	
		      //###################################
					StringBuffer sSQLItens = new StringBuffer();	
					// The item query repeats the header query's product filters, so the sale items
					// add up to the header totals built from the same rows. If one filter changes,
					// the other must change with it.
					sSQLItens.append( "SELECT " );
					sSQLItens.append( "ITPED.CODEMP, ITPED.CODFILIAL, ITPED.CODPED, ITPED.CODITPED, ITPED.CODEMPPD, ITPED.CODFILIALPD, " );
					sSQLItens.append( "ITPED.CODPROD, ITPED.CODEMPAX, ITPED.CODFILIALAX, ITPED.CODALMOX, ITPED.QTDITPED, " );
					sSQLItens.append( "ITPED.PRECOITPED, ITPED.PERCDESCITPED, ITPED.VLRDESCITPED, ITPED.VLRLIQITPED, ITPED.VLRPRODITPED " );
					sSQLItens.append( "FROM VDITPEDIDO ITPED " );
					sSQLItens.append( "INNER JOIN EQPRODUTO P ON P.CODEMP = ITPED.CODEMPPD AND P.CODFILIAL = ITPED.CODFILIALPD AND P.CODPROD = ITPED.CODPROD " );
					sSQLItens.append( "WHERE ITPED.CODEMP = ? AND ITPED.CODFILIAL = ? AND ITPED.CODPED = ? AND P.TIPOPROD != 'S' " );

					if ( "S".equals( sSomenteProdComNCM != null ? sSomenteProdComNCM.trim() : "" ) ) {
						sSQLItens.append( "AND P.CODFISC IS NOT NULL " );
						sSQLItens.append( "AND CHAR_LENGTH(TRIM(P.CODFISC)) = 8 " );
						sSQLItens.append( "AND TRIM(P.CODFISC) NOT IN ('00000000', '99999999') " );
					}
					
					PreparedStatement psSelectItensPed = null;
					ResultSet rsItensPed = null;

					try {
						
						psSelectItensPed = con.prepareStatement( sSQLItens.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
	
						psSelectItensPed.setInt( 1, codEmpPed );
						psSelectItensPed.setInt( 2, codFilialPed );
						psSelectItensPed.setInt( 3, codPed );
	
						rsItensPed = psSelectItensPed.executeQuery();

						// Sale items are numbered from 1 in the order the rows come back. Each one
						// is linked back to its order item through a VDVENDAPED row with the same
						// CODITVENDA.
						int codItVenda = 1;
						
						while ( rsItensPed.next() ) {
							// A. Gerar Item Venda
							MakerSQL insertItemVenda = new MakerSQL( con, 6, "VDITVENDA" );
							
							insertItemVenda.addCampo( "CODEMP", Aplicativo.iCodEmp );
							insertItemVenda.addCampo( "CODFILIAL", ListaCampos.getMasterFilial( "VDITVENDA" ) );
							insertItemVenda.addCampo( "TIPOVENDA", "V" );
							insertItemVenda.addCampo( "CODVENDA", novoCodVenda );
							insertItemVenda.addCampo( "CODITVENDA", codItVenda );
							
							insertItemVenda.addCampo( "CODEMPNT", Aplicativo.iCodEmp );
							insertItemVenda.addCampo( "CODFILIALNT", ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
							insertItemVenda.addCampo( "CODNAT", "5102" );
							insertItemVenda.addCampo( "CODEMPPD", rsItensPed.getInt( "CODEMPPD" ) );
							insertItemVenda.addCampo( "CODFILIALPD", rsItensPed.getInt( "CODFILIALPD" ) );
							insertItemVenda.addCampo( "CODPROD", rsItensPed.getInt( "CODPROD" ) );
							insertItemVenda.addCampo( "CODEMPAX", rsItensPed.getInt( "CODEMPAX" ) );
							insertItemVenda.addCampo( "CODFILIALAX", rsItensPed.getInt( "CODFILIALAX" ) );
							insertItemVenda.addCampo( "CODALMOX", rsItensPed.getInt( "CODALMOX" ) );
							
							insertItemVenda.addCampo( "QTDITVENDA", rsItensPed.getBigDecimal( "QTDITPED" ) );
							insertItemVenda.addCampo( "PRECOITVENDA", rsItensPed.getBigDecimal( "PRECOITPED" ) );
							insertItemVenda.addCampo( "PERCDESCITVENDA", rsItensPed.getBigDecimal( "PERCDESCITPED" ) );
							insertItemVenda.addCampo( "VLRDESCITVENDA", rsItensPed.getBigDecimal( "VLRDESCITPED" ) );
							insertItemVenda.addCampo( "VLRLIQITVENDA", rsItensPed.getBigDecimal( "VLRLIQITPED" ) );
							insertItemVenda.addCampo( "VLRPRODITVENDA", rsItensPed.getBigDecimal( "VLRPRODITPED" ) );
							
							insertItemVenda.montaStatement();
							insertItemVenda.executaStatement();
							
							//###################################
							// B. Gerar Vínculo VDVENDAPED
							// registro pivô
							//###################################
							MakerSQL insertVinculo = new MakerSQL( con, 6, "VDVENDAPED" );

							insertVinculo.addCampo( "CODEMP", Aplicativo.iCodEmp );
							insertVinculo.addCampo( "CODFILIAL", ListaCampos.getMasterFilial( "VDVENDAPED" ) );
							insertVinculo.addCampo( "TIPOVENDA", "V" );
							insertVinculo.addCampo( "CODVENDA", novoCodVenda );
							insertVinculo.addCampo( "CODITVENDA", codItVenda );
							
							insertVinculo.addCampo( "CODEMPPE", codEmpPed );
							insertVinculo.addCampo( "CODFILIALPE", codFilialPed );
							insertVinculo.addCampo( "CODPED", codPed );
							insertVinculo.addCampo( "CODITPED", rsItensPed.getInt( "CODITPED" ) );
							
							insertVinculo.montaStatement();
							insertVinculo.executaStatement();
							
							codItVenda++;
						} // FIM WHILE ITENS
					} catch ( Exception e ) {
						
						// The error is shown and then rethrown so that the outer catch rolls back
						// the whole migration. The finally block closes this order's item cursor
						// either way.
						Funcoes.mensagemErro( null, "Erro ao processar itens do Pedido " + codPed + "\nErro: " + e.getMessage(), true, con, e );
						throw e;
					} finally {
						
						if ( rsItensPed != null ) rsItensPed.close();
						if ( psSelectItensPed != null ) psSelectItensPed.close();
					}
					
					//###################################
		      // 3. FINALIZAR PEDIDO ORIGINAL (status financeiro fechado)
		      //###################################
		      PreparedStatement psUpdPed = con.prepareStatement( "UPDATE VDPEDIDO SET STATUSFIN='F' WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" );
		      // The source order is marked STATUSFIN='F' in the same transaction as its sale, so a
		      // rollback also leaves it unmarked.
		      psUpdPed.setInt( 1, codEmpPed );
		      psUpdPed.setInt( 2, codFilialPed );
		      psUpdPed.setInt( 3, codPed );
		      psUpdPed.executeUpdate();
		      psUpdPed.close();

		      pedidosConvertidos++;
				} // FIM WHILE PEDIDOS	
				
				// Grava as mudanças no banco
				con.commit();
			} catch ( Exception e ) {

				// Any error from the rollback itself is ignored, and the message then reports the
				// original failure.
				if ( con != null ) {
				
					try { 
						
						con.rollback(); 
					} catch( SQLException e1 ) {
					} 
				}

				Funcoes.mensagemErro( null, "Transação revertida devido a erro: " + e.getMessage() );
				e.printStackTrace();
			} finally {
				
				try {
					
					if ( rsPed != null) rsPed.close();
				} catch ( Exception e ) {
				}
				
				try {
					
					if ( psSelectPed != null ) psSelectPed.close();
				} catch ( Exception e ) {
				}
				
				// Restaura o autocommit original
				if( con != null ) {
					
					try {
						
						// Auto-commit is set back to the saved state in every case, after the
						// order cursor and its statement are closed.
						con.setAutoCommit( autoCommitOriginal );
					} catch ( SQLException e2 ) {
					}
				}
			}
	}
	
	public static int sincronizaPedido( final Connection connOrigem, final Connection connDestino, int iCodPed ) {

		int iCodPedNovo = 0;

		try {
			
			StringBuilder sSQL = new StringBuilder();

			// The source order is read from connOrigem, with CODPED written into the SQL text.
			// Branch and company are added through addCampoWhere.
			sSQL.append( "SELECT * FROM VDPEDIDO WHERE CODPED = " + iCodPed + " AND CODFILIAL=? AND CODEMP=? " );
			
			MakerSQL pedOrigem = new MakerSQL( connOrigem, sSQL.toString(), 9 );
			
			pedOrigem.addCampoWhere( "CODFILIAL", ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			pedOrigem.addCampoWhere( "CODEMP", Aplicativo.iCodEmp );

			pedOrigem.montaStatement();
			pedOrigem.executaStatement();
			
			ResultSet rsPed = pedOrigem.getRS();
			
			String sSQLInsert = "";
			
			if ( rsPed.next() ) {
		      					
				// A source EMMANUT of 'N' is changed to 'S' in the current row of the result set
				// before gerarInsert receives that row. updateRow is not called, so the source
				// table keeps its value.
				if ( rsPed.getString( "EMMANUT" ) != null && rsPed.getString( "EMMANUT" ).equals( "N" ) ) {
					rsPed.updateString( "EMMANUT", "S" );
				}
				// The new code comes from getProxCodPed on the destination connection, which is
				// the destination's highest code plus one.
				iCodPedNovo = getProxCodPed( connDestino );

				Set<String> camposIgnorados = new HashSet<String>();
				
				// Evita copiar status, datas e controles do pedido antigo
				camposIgnorados.add( "BLOQPED" );
				// Columns in this set are left out of the generated INSERT. The code, both
				// statuses and the emission date are then passed to ajustaCampo as the new code,
				// 'A', 'A' and CURRENT_DATE.
				camposIgnorados.add( "IDEXTERNOPED" );
				camposIgnorados.add( "DTEMITPED" );
				camposIgnorados.add( "HREMITPED" );
				camposIgnorados.add( "DATAFECHAM" );
				camposIgnorados.add( "HORAFECHAM" );
				camposIgnorados.add( "STATUSPED" );
				camposIgnorados.add( "STATUSFIN" );
				camposIgnorados.add( "ENVIOPALM" );
				camposIgnorados.add( "DATAPAGTOFAT" );
				camposIgnorados.add( "REABERTO" );
				camposIgnorados.add( "DTREABERTO" );
				camposIgnorados.add( "IDUSUREAB" );
							
				// Auditoria
				camposIgnorados.add( "DTINS" );
				camposIgnorados.add( "HINS" );
				camposIgnorados.add( "IDUSUINS" );
				camposIgnorados.add( "DTALT" );
				camposIgnorados.add( "HALT" );
				camposIgnorados.add( "IDUSUALT" );

				sSQLInsert = pedOrigem.gerarInsert( "VDPEDIDO", rsPed, camposIgnorados );
				
				sSQLInsert = pedOrigem.ajustaCampo( sSQLInsert, "CODPED", iCodPedNovo + "" );
				sSQLInsert = pedOrigem.ajustaCampo( sSQLInsert, "STATUSPED", "'A'" ); 
				sSQLInsert = pedOrigem.ajustaCampo( sSQLInsert, "STATUSFIN", "'A'" );
	        
				sSQLInsert = pedOrigem.ajustaCampo( sSQLInsert, "DTEMITPED", "CURRENT_DATE" );

				MakerSQL pedDestino = new MakerSQL( connDestino, sSQLInsert, 6 );
	
				pedDestino.montaStatement();
				pedDestino.executaStatement();
				
				pedOrigem.encerraStatement();
			} else {
				
				// A missing source order shows a message and returns 0 before any insert.
				Funcoes.mensagemInforma( null, "Pedido não encontrado na origem: " + iCodPed );
				return 0;
			}
			
			sSQL.delete( 0, sSQL.length() );

			sSQL.append( "SELECT * FROM VDITPEDIDO WHERE CODPED = " + iCodPed + " AND CODFILIAL=? AND CODEMP=? ORDER BY CODITPED" );
			
			MakerSQL itensOrigem = new MakerSQL( connOrigem, sSQL.toString(), 9 );
			
			itensOrigem.addCampoWhere( "CODFILIAL", ListaCampos.getMasterFilial( "VDITPEDIDO" ) );
			itensOrigem.addCampoWhere( "CODEMP", Aplicativo.iCodEmp );

			itensOrigem.montaStatement();
			itensOrigem.executaStatement();			
			
			ResultSet rsItens = itensOrigem.getRS();
			
			sSQLInsert = "";
			
			
			// Copied items are renumbered 1, 2, 3 and so on, in source CODITPED order, so gaps in
			// the source numbering disappear. Each item gets the new order code.
			int codItPedNovo = 1;
			
			while( rsItens.next() ) {
				
				if ( rsItens.getString( "EMMANUT" ) != null && rsItens.getString( "EMMANUT" ).equals( "N" ) ) {
					rsItens.updateString( "EMMANUT", "S" );
				}
				
				Set<String> ignoraItens = new HashSet<String>();
				
		      // Auditoria
		      ignoraItens.add( "DTINS" );
		      ignoraItens.add( "HINS" );
		      ignoraItens.add( "IDUSUINS" );
		      ignoraItens.add( "DTALT" );
		      ignoraItens.add( "HALT" );
		      ignoraItens.add( "IDUSUALT" );

				sSQLInsert = itensOrigem.gerarInsert( "VDITPEDIDO", rsItens, ignoraItens );
				
				sSQLInsert = itensOrigem.ajustaCampo( sSQLInsert, "CODPED", iCodPedNovo + "" );
				sSQLInsert = itensOrigem.ajustaCampo( sSQLInsert, "CODITPED", codItPedNovo + "" );
				
				MakerSQL itemDestino = new MakerSQL( connDestino, sSQLInsert, 6 );
				
				itemDestino.montaStatement();

				itemDestino.executaStatement();
				
				codItPedNovo++;
			}

			itensOrigem.encerraStatement();
			
			// Only the destination is committed, with header and items together when auto-commit
			// is off. An exception rolls back the destination.
			if ( !connDestino.getAutoCommit() ) {
				
				connDestino.commit();
			}

			Funcoes.mensagemInforma( null, "Pedido " + iCodPed + " copiado com sucesso para o Pedido " + iCodPedNovo + '.' );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao copiar o Pedido!\n" + err.toString(), true, connOrigem, err );
			err.printStackTrace();
			
			try {
				
				if ( !connDestino.getAutoCommit() ) {
					connDestino.rollback();
				}
			} catch ( Exception e ) {
			}
		}

		return iCodPedNovo;
	}
	
	/**
	 * Procedimento que gera a venda a partir do pedido utilizando a procedure VDADICVENDAPEDSP01( ?, ?, ?, ?, ?, ? ) que copia o cabeçalho 
	 * e para cada item do pedido que não seja serviço, a procedure VDADICITVENDAPEDSP( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) que copia o item.
	 * O método faz uma busca pelo desconto do pedido com a intenção de lançá-lo na venda através de FuncoesVendas.setDescVenda.
	 * O código de atendimento é passado em branco para a procedure dos itens.
	 * O setDescItVenda zera o desconto dos itens da venda antes de aplicar o desconto do pedido.
	 * 
	 * @param iCodPed - Código do Pedido
	 * @param iCodTipoMov - Código do Tipo de movimento da venda a gerar. 
	 * @return Integer - Código da venda gerada (0 em caso de erro).
	 */
	public static Integer gerarVenda( int iCodPed, int iCodTipoMov ) {
		
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		
		int iCodVenda = 0;
		
		try {
			// Primeiro cria a venda com os dados do pedido para dar uma base de geração para os itens.
			sSQL.append( "SELECT IRET FROM VDADICVENDAPEDSP01( ?, ?, ?, ?, ?, ? )" );
			
			// The header procedure takes order, branch, company, type 'V', a null fifth argument
			// and the movement type, and returns the new sale code in IRET. If the code is 0 or no
			// row comes back, no items are added.
			ps = Aplicativo.con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			
			ps.setInt( 1, iCodPed );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setString( 4, "V" );
			ps.setNull( 5, Types.INTEGER );
			ps.setInt( 6, iCodTipoMov );
			
			rs = ps.executeQuery();

			if ( rs.next() ) {
				iCodVenda = rs.getInt( 1 );
			}
			
			rs.close();
			ps.close();
			
			if ( iCodVenda > 0 ) {
				// Depois a gente dá uma passada em todos os itens do pedido.
				sSQL.delete( 0, sSQL.length() );
				
				sSQL.append( "SELECT I.CODITPED, I.QTDITPED, I.PERCDESCITPED, I.VLRDESCITPED " );
				sSQL.append( "FROM VDITPEDIDO I " );
				sSQL.append( "INNER JOIN EQPRODUTO P ON ( P.CODEMP = I.CODEMPPD AND P.CODFILIAL = I.CODFILIALPD AND P.CODPROD = I.CODPROD ) " );
				sSQL.append( "WHERE I.CODPED = ? AND I.CODFILIAL = ? AND I.CODEMP = ? " );
				// COALESCE makes a product with a null TIPOPROD count as not 'S', so such a
				// product is copied.
				sSQL.append( "AND COALESCE(P.TIPOPROD, 'P') <> 'S' " );
				sSQL.append( "ORDER BY I.CODITPED " );

				ps = Aplicativo.con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				
				ps.setInt( 1, iCodPed );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				
				rs = ps.executeQuery();

				StringBuffer sSQLItem = new StringBuffer();
				sSQLItem.append( "EXECUTE PROCEDURE VDADICITVENDAPEDSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
				
				// One prepared call is reused for every item, and all ten arguments are rebound on
				// each row. Argument 8 is an empty string, and a null item percentage is sent as
				// 0.
				ps2 = Aplicativo.con.prepareStatement( sSQLItem.toString() );
				
				while ( rs.next() ) {

					ps2.setInt( 1, ListaCampos.getMasterFilial( "VDVENDA" ) );
					ps2.setInt( 2, iCodVenda );
					ps2.setInt( 3, iCodPed );
					ps2.setInt( 4, rs.getInt( "CODITPED" ) );
					ps2.setInt( 5, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
					ps2.setInt( 6, Aplicativo.iCodEmp );
					ps2.setString( 7, "V" );
					ps2.setString( 8, "" );
					ps2.setBigDecimal( 9, rs.getBigDecimal( "QTDITPED" ) );
					ps2.setBigDecimal( 10, rs.getBigDecimal( "PERCDESCITPED" ) == null ? BigDecimal.ZERO : rs.getBigDecimal( "PERCDESCITPED" ) );
					ps2.execute();
				}
				
				if( ps2 != null ) {
					
					ps2.close();
				}
				
				rs.close();
				ps.close();
			}
				
			sSQL.delete( 0, sSQL.length() );

			// Por último a gente seta o desconto do pedido.
			sSQL.append( "SELECT VLRDESCPED " );
			sSQL.append( "FROM VDPEDIDO " );
			sSQL.append( "WHERE CODPED = ? AND CODFILIAL = ? AND CODEMP = ? " );
			// A row comes back only when VLRDESCPED is positive, so an order without a discount
			// skips the three sale updates below.
			sSQL.append( "AND COALESCE(VLRDESCPED, 0) > 0 " );
			
			ps = Aplicativo.con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, iCodPed );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			
			rs = ps.executeQuery();
			
			if ( rs.next() ) {

				BigDecimal bVlrDescPed = rs.getBigDecimal( "VLRDESCPED" ) == null ? BigDecimal.ZERO : rs.getBigDecimal( "VLRDESCPED" );

				FuncoesVendas.alteraEmManut( Aplicativo.con, "V", iCodVenda, "N" );
				FuncoesVendas.setDescItVenda( Aplicativo.con, iCodVenda, new BigDecimal( 0 ) );
				FuncoesVendas.setDescVenda( Aplicativo.con, iCodVenda, bVlrDescPed );
			}					
			
			rs.close();
			ps.close();
			
			if ( !Aplicativo.con.getAutoCommit() ) {
				
				Aplicativo.con.commit();
			}
			
			// Totals are recalculated and the tax rules applied after the commit, so both work on
			// the final items and discount of the sale.
			FuncoesVendas.corrigirVlrTotVenda( Aplicativo.con, iCodVenda );
			
			// Aplica regras do simples nacional caso a empresa seja simples
			MsgSimplesNacional.aplicaNaVenda( Aplicativo.con, iCodVenda );				

			return iCodVenda;			
			
		} catch ( Exception e ) {
			
			Funcoes.mensagemErro( null, "Erro na geração de Vendas a partir do Pedido! " + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
			// On any error the result is 0, and the finally block closes whichever result set and
			// statements are still open, ignoring errors from those closes.
			iCodVenda = 0;
			
		} finally {
			
			try {
				
				if ( rs != null ) {
					
					rs.close();
				}
			} catch ( Exception e ) { };

			try {
				
				if ( ps != null ) {
					
					ps.close();
				}
			} catch ( Exception e ) { };
			
			try {
				
				if ( ps2 != null ) {
					
					ps2.close();
				}
			} catch ( Exception e ) { };
		}
		
		return iCodVenda;
	}

	public static void setCodCliente( Connection con, int iCodPed, int iCodCli ) {

		PreparedStatement ps = null;

		StringBuffer sSQL = new StringBuffer();

		try {	
			// Only CODCLI changes. The CODEMPCL and CODFILIALCL columns, which other queries here
			// join on, stay as they are. A zero order code does nothing.
			if ( iCodPed != 0 ) {
				sSQL.delete( 0, sSQL.length() );
			    sSQL.append( "UPDATE VDPEDIDO P SET P.CODCLI=? " );
			    sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=?" );
			 	ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodCli );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 4, iCodPed );
				ps.executeUpdate();
				ps.close();

				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro gravando o Código do Cliente do Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}

	public static void setCodPlanoPag( Connection con, int iCodPed, int iCodPlanoPag ) {
		
		PreparedStatement ps = null;

		StringBuffer sSQL = new StringBuffer();

		try {	
			// Only CODPLANOPAG changes, under the same company, branch and order key as
			// setCodCliente. A zero order code does nothing.
			if ( iCodPed != 0 ) {
				sSQL.delete( 0, sSQL.length() );
			    sSQL.append( "UPDATE VDPEDIDO P SET P.CODPLANOPAG=? " );
			    sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=?" );
			 	ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodPlanoPag );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setInt( 4, iCodPed );
				ps.executeUpdate();
				ps.close();

				if ( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro gravando o Código do Plano de pagamento do Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Pega Quantidade de pedidos por período de emissão
	 * @param con
	 * @param dIni
	 * @param dFim
	 * @return
	 */
	public static int getQtdPedidos( Connection con, final Date dIni, final Date dFim ) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		int iRetorno = 0;
		
		try {
			// Counts orders emitted in the inclusive BETWEEN date range. An SQLException is only
			// printed, with no dialog, and the count stays 0.
			ps = con.prepareStatement( "SELECT COUNT(*) FROM VDPEDIDO WHERE CODEMP=? AND CODFILIAL=? AND DTEMITPED BETWEEN ? AND ?" );
			
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( dIni ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( dFim ) );
			
			rs = ps.executeQuery();
			
			if ( rs.next() ) {
				iRetorno = rs.getInt( 1 );
			}
			
			rs.close();
			ps.close();
		} catch ( SQLException err ) {
			
			err.printStackTrace();
		}
		
		return iRetorno;
	}
	
	/**
	 * Pega total dos pedidos emitidos no período
	 * @param con
	 * @param dIni
	 * @param dFim
	 * @return
	 */
	public static BigDecimal getTotalPedidos( Connection con, final Date dIni, final Date dFim ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		BigDecimal bRetorno = BigDecimal.ZERO;
		
		try {
			
			ps = con.prepareStatement( "SELECT SUM(VLRLIQPED) FROM VDPEDIDO WHERE CODEMP=? AND CODFILIAL=? AND DTEMITPED BETWEEN ? AND ?" );
			
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( dIni ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( dFim ) );
			
			rs = ps.executeQuery();
			
			// SUM over no rows is NULL, so an empty period returns BigDecimal.ZERO rather than
			// null.
			if ( rs.next() && rs.getBigDecimal( 1 ) != null ) {
				bRetorno = rs.getBigDecimal( 1 );
			}
			
			rs.close();
			ps.close();
		} catch ( SQLException err ) {
			
			err.printStackTrace();
		}
		
		return bRetorno;
	}
}
