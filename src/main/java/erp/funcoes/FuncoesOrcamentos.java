package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Holds no fields: all shared state comes from the Aplicativo statics and the connections passed
 * in. Every method except transformarOrcamentoEmVenda is static, so that one needs an instance.
 */
public class FuncoesOrcamentos {

	/**
	 * Returns the commission class code (CODCLCOMIS) of seller iCodVend, or 0 when the seller row
	 * is missing, the column is SQL NULL (getInt maps NULL to 0) or the query fails.
	 */
	public static int getClComiss( Connection con, int iCodVend ) {

		int iRet = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT CODCLCOMIS FROM VDVENDEDOR " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODVEND=?" );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The seller lookup takes its branch from the VDCLIENTE master branch, not from a
			// VDVENDEDOR entry.
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, iCodVend );
			rs = ps.executeQuery();
			// Only this not-found branch commits before returning; when a row is found, the method
			// returns without committing.
			if( !rs.next() ) {
				if( !con.getAutoCommit() ) {
					con.commit();
				}
				return iRet;
			}
			iRet = rs.getInt( "CODCLCOMIS" );
		} catch( SQLException err ) {
			// Nothing is rethrown, so after a failure the caller only sees the default 0.
			Funcoes.mensagemErro( null, "Erro ao buscar a Class. da comissão." + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return iRet;
	}

	/**
	 * Reads the default client code from SGPREFERE4 for the session branch Aplicativo.iCodFilial.
	 * Returns 0 when the preference row is missing, its CODCLI is NULL, or the read fails.
	 */
	public static int getCodCli( Connection con ) {

		int iRet = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT CODCLI FROM SGPREFERE4 " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=?" );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if( rs.next() ) {
				iRet = rs.getInt( "CODCLI" );
			}
			rs.close();
			ps.close();
			// With auto-commit off, this commit ends the transaction the query ran in.
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar o código do Cliente.\nProvavelmente não foram gravadas corretamente as preferências!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return iRet;
	}

	/**
	 * Returns the client-type code for client iCodCli, scoped by the VDCLIENTE master branch. It
	 * gives 0 for a missing client, a NULL type or an error.
	 */
	public static int getCodTipoCli( Connection con, int iCodCli ) {

		int iRet = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT CODTIPOCLI FROM VDCLIENTE " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?" );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, iCodCli );
			rs = ps.executeQuery();
			if( rs.next() ) {
				iRet = rs.getInt( "CODTIPOCLI" );
			}
			rs.close();
			ps.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar o código do Tipo de cliente.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return iRet;
	}

	/**
	 * Reads a preference flag from SGPREFERE1 that defaults to true: only a stored value that
	 * trims to exactly "N" gives false. Worked cases: NULL or "S" give true and "N " gives false.
	 * A missing preference row or an SQL error also leaves true.
	 */
	public static boolean getBloqPrecoOrc( Connection con ) {

		boolean bRet = true;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT BLOQPRECOORC FROM SGPREFERE1 " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=?" );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();
			if( rs.next() ) {
				// getString is read twice from the same column; the first read only guards the
				// trim against NULL.
				bRet = ( rs.getString( 1 ) == null || !rs.getString( 1 ).trim().equals( "N" ) );
			}
			rs.close();
			ps.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar preferências.\nProvavelmente não foram gravadas corretamente!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return bRet;
	}

	/**
	 * Applies the same true-unless-"N" rule as getBloqPrecoOrc to PRECOPRODPLANOPAGORC, with the
	 * same true result when the row is missing or the query fails.
	 */
	public static boolean getPrecoProdPlanoPagOrc( Connection con ) {

		boolean bRet = true;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT PRECOPRODPLANOPAGORC FROM SGPREFERE1 " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=?" );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();
			if( rs.next() ) {
				bRet = ( rs.getString( 1 ) == null || !rs.getString( 1 ).trim().equals( "N" ) );
			}
			rs.close();
			ps.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar preferências.\nProvavelmente não foram gravadas corretamente!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return bRet;
	}

	/**
	 * Applies the same true-unless-"N" rule to BLOQDESCORC; a missing row or a failure yields
	 * true.
	 */
	public static boolean getBloqDescOrc( Connection con ) {

		boolean bRet = true;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT BLOQDESCORC FROM SGPREFERE1 " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=?" );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();
			if( rs.next() ) {
				bRet = ( rs.getString( 1 ) == null || !rs.getString( 1 ).trim().equals( "N" ) );
			}
			rs.close();
			ps.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar preferências.\nProvavelmente não foram gravadas corretamente!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return bRet;
	}

	/**
	 * Returns true only when the budget's STATUSORC is exactly "OC", the value completarOrc
	 * writes. A code of 0 skips the query and returns false.
	 */
	public static boolean getOrcCompleto( Connection con, int iCodOrc ) {

		boolean retorno = false;
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			if( iCodOrc != 0 ) {
				sSQL.append( "SELECT STATUSORC FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=?" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps.setInt( 3, iCodOrc );
				rs = ps.executeQuery();
				if( rs.next() ) {
					// A NULL status makes equals throw NullPointerException, which the generic
					// catch below reports, and false is returned.
					if( rs.getString( 1 ).equals( "OC" ) ) {
						retorno = true;
					}
				}
				rs.close();
				ps.close();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL consultando fechamento do Orçamento!\n" + err.getMessage(), true, con, err );
		} catch( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro consultando fechamento do Orçamento!\n" + err.getMessage(), true, con, err );
		}
		finally {
			rs = null;
			ps = null;
			sSQL = null;
		}
		return retorno;
	}

	/**
	 * Returns the next budget code as MAX(CODORC)+1 for the session branch Aplicativo.iCodFilial.
	 * An empty branch gives MAX = NULL, which getInt reads as 0, so the result is 1; a highest
	 * code of 41 gives 42. On failure it returns 0. The code is only read, not reserved, and no
	 * commit is issued here.
	 */
	public static int getProxCodOrc( Connection con ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		int iCodOrc = 0;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT MAX(CODORC) FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? " );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if( rs.next() ) {
				iCodOrc = rs.getInt( 1 );
				iCodOrc++;
			}
			rs.close();
			ps.close();
			ps = null;
			rs = null;
			sSQL = null;
		} catch( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Não foi possível verificar o próximo código do orçamento!\n" + err.getMessage(), true, con, err );
			ps = null;
			rs = null;
			sSQL = null;
		} catch( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Não foi possível verificar o próximo código do orçamento!\n" + err.getMessage(), true, con, err );
			ps = null;
			rs = null;
			sSQL = null;
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return iCodOrc;
	}

	/**
	 * Returns the next item number for a budget as the highest CODITORC plus one. COALESCE turns
	 * the empty case into 0, so a budget without items gets 1, and items 1, 2 and 5 give 6. A code
	 * of 0 skips the query and also yields 1, as does a failure before the row is read.
	 */
	public static int getProxCodItem( Connection con, int iCodOrc ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		BigDecimal iPrxItem = new BigDecimal( 0 );
		int iCodItOrc = 1;
		try {
			if( iCodOrc != 0 ) {
				// The parameters follow this WHERE order (CODORC, CODFILIAL, CODEMP), unlike most
				// queries in this class, which start with CODEMP.
				sSQL.append( "SELECT COALESCE(MAX(IT.CODITORC),0) " );
				sSQL.append( "FROM VDITORCAMENTO IT " );
				sSQL.append( "WHERE IT.CODORC=? AND IT.CODFILIAL=? AND IT.CODEMP=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodOrc );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				rs = ps.executeQuery();
				if( rs.next() ) {
					iCodItOrc = rs.getInt( 1 ) + 1;
				}
				ps.close();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL verificando próximo código do ítem do Orçamento!\n" + err.getMessage(), true, con, err );
		} catch( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro verificando próximo código do ítem do Orçamento!\n" + err.getMessage(), true, con, err );
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return iCodItOrc;
	}

	/**
	 * Computes the due date for a new budget as today plus the DIASVENCORC days stored in
	 * SGPREFERE1 for the session branch. With 15 stored, a call on the 20th of a 30-day month
	 * gives the 5th of the next month, because GregorianCalendar.add rolls over months. A NULL
	 * value reads as 0 and gives today. Returns null when the preference row is missing or the
	 * query fails.
	 */
	public static Date getVencimento( Connection con ) {

		Date dtRet = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT DIASVENCORC FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if( rs.next() ) {
				GregorianCalendar clVenc = new GregorianCalendar();
				// The calendar starts at the current date and time, so the returned Date also
				// carries the time of the call.
				clVenc.add( GregorianCalendar.DATE, rs.getInt( "DIASVENCORC" ) );
				dtRet = clVenc.getTime();
			}
			rs.close();
			ps.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar a data de vencimento.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return dtRet;
	}

	/**
	 * Reads the default payment-plan code from SGPREFERE1 for the session branch. Returns 0 when
	 * the row is missing, the value is NULL, or the read fails.
	 */
	public static int getPlanoPag( Connection con ) {

		int iRet = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT CODPLANOPAG FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=? " );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if( rs.next() ) {
				iRet = rs.getInt( "CODPLANOPAG" );
			}
			rs.close();
			ps.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar o Plano de pagamento.\nProvavelmente não foram gravadas corretamente as Preferências!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return iRet;
	}

	/**
	 * Reads the default term (PRAZO) from SGPREFERE1 for the session branch, with the same 0
	 * fallbacks as getPlanoPag.
	 */
	public static int getPrazo( Connection con ) {

		int iRet = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT PRAZO FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=? " );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if( rs.next() ) {
				iRet = rs.getInt( "PRAZO" );
			}
			rs.close();
			ps.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar o prazo.\nProvavelmente não foram gravadas corretamente as Preferências!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return iRet;
	}

	/**
	 * Finds the seller for a client: the client's own CODVEND wins. Only when no client row exists
	 * does it fall back to the seller linked to the logged-in user in ATATENDENTE. A client row
	 * whose CODVEND is NULL returns 0 without trying the fallback.
	 */
	public static int getVendedor( Connection con, int iCodCli ) {

		int iRet = 0;
		String sSQL1 = "SELECT CODVEND FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?";
		String sSQL2 = "SELECT CODVEND FROM ATATENDENTE WHERE IDUSU=? AND CODEMPUS=? AND CODFILIALUS=?";
		try {
			// try-with-resources closes both statements and result sets on every path, including
			// the early return below.
			try (PreparedStatement ps1 = con.prepareStatement( sSQL1 )) {
				ps1.setInt( 1, Aplicativo.iCodEmp );
				ps1.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
				ps1.setInt( 3, iCodCli );
				try (ResultSet rs1 = ps1.executeQuery()) {
					if( rs1.next() ) {
						// Returning here skips the commit at the end of this block, so a found
						// client ends without a commit.
						return rs1.getInt( "CODVEND" );
					}
				}
				try (PreparedStatement ps2 = con.prepareStatement( sSQL2 )) {
					// The fallback keys on the user name Aplicativo.strUsuario and the default
					// branch iCodFilialPad, not on the master branch used for the client.
					ps2.setString( 1, Aplicativo.strUsuario );
					ps2.setInt( 2, Aplicativo.iCodEmp );
					ps2.setInt( 3, Aplicativo.iCodFilialPad );
					try (ResultSet rs2 = ps2.executeQuery()) {
						if( rs2.next() ) {
							iRet = rs2.getInt( "CODVEND" );
						}
					}
				}
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch( SQLException errIg ) {
			// Errors from either query land here; the message names the logged-in user because the
			// fallback depends on that user, and 0 is returned.
			Funcoes.mensagemErro( null, "Erro ao buscar Comissionado.\nUsuário '" + Aplicativo.strUsuario + "' é um Comissionado?\n" + errIg.getMessage(), true, con, errIg );
		}
		return iRet;
	}

	/**
	 * Sums the purchase prices of a budget's items. COALESCE covers items with NULL prices, but a
	 * budget with no item rows makes SUM return SQL NULL, and getBigDecimal then hands back null,
	 * so callers get null in that case. A code of 0 returns zero without a query.
	 */
	public static BigDecimal getVlrCompra( Connection con, int iCodOrc ) {

		BigDecimal bdRetorno = new BigDecimal( 0 );
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			if( iCodOrc != 0 ) {
				sSQL.append( "SELECT SUM(COALESCE(PRCCOMPRAITORC,0)) VLRCOMPRA FROM VDITORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=?" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDITORCAMENTO" ) );
				ps.setInt( 3, iCodOrc );
				rs = ps.executeQuery();
				if( rs.next() ) {
					bdRetorno = rs.getBigDecimal( 1 );
				}
				rs.close();
				ps.close();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro de SQL coletando o valor da compra do Orçamento!\n" + err.getMessage(), true, con, err );
		} catch( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro coletando o valor da compra do Orçamento!\n" + err.getMessage(), true, con, err );
		}
		finally {
			rs = null;
			ps = null;
			sSQL = null;
		}
		return bdRetorno;
	}

	/**
	 * Loads everything needed to print a budget into one scrollable, read-only result set on
	 * Aplicativo.con. There is one row per item, and each row repeats the header, client, product,
	 * branch, seller, payment plan, the seller's function description and message code 1; QTDITENS
	 * counts the items of the same budget and type. Because all joins are inner, a budget with no
	 * items, or without a matching client, product, seller, plan or branch row, yields an empty
	 * result. The caller owns the returned result set and its statement; null is returned on any
	 * failure.
	 */
	public static ResultSet getRsOrc( int iCodOrc, String sOrdem ) {

		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT (SELECT COUNT(IO.CODITORC) FROM VDITORCAMENTO IO WHERE IO.CODORC=O.CODORC AND IO.CODEMP=O.CODEMP AND IO.CODFILIAL=O.CODFILIAL AND IO.TIPOORC=O.TIPOORC) QTDITENS, " );
			sSQL.append( "O.CODORC, O.DTORC, O.CODPLANOPAG, O.CODCLI, O.OBSORC, O.VLRPRODORC, O.VLRDESCORC, O.VLRDESCITORC VLRDESCITENSORC, O.VLRADICORC, O.VLRTROCAORC, O.VLRLIQORC, O.PRAZOENTORC, " );
			sSQL.append( "O.DESCSERVORC, O.GARANSERVORC, O.TECNSERVORC, O.PREVCONCSERVORC, O.DTENTREGAORC, O.HRENTREGAORC, O.DTVENCORC, O.HINS, O.CODVEND, " );
			sSQL.append( "O.DESCVEICORC, O.DESCCORVEICORC, O.PLACAVEICORC, O.CHASSIVEICORC, O.MOTORVEICORC, O.KMVEICORC, O.MOTORISVEICORC, " );
			sSQL.append( "C.RAZCLI, C.CONTCLI, C.CNPJCLI, C.CPFCLI, C.RGCLI, C.INSCCLI, C.SITECLI, C.EMAILCLI, C.ENDCLI, C.NUMCLI, C.CELCLI, " );
			sSQL.append( "C.BAIRCLI, C.CIDCLI, C.UFCLI, C.CEPCLI, C.DDDCLI, C.FONECLI, C.FAXCLI, C.PESSOACLI, C.NOMECLI, C.COMPLCLI, C.PONTOREF, " );
			sSQL.append( "I.CODITORC, I.CODPROD, I.QTDITORC, I.PRECOITORC, I.VLRPRODITORC, I.VLRLIQITORC, I.VLRDESCITORC, I.OBSITORC, I.NUMDENTE, I.OBSITORC, I.PRCCOMPRAITORC, " );
			sSQL.append( "I.TIPOCALCITORC, I.TAMHORIZITORC, I.TAMVERTIITORC, I.TEMPOITORC, " );
			sSQL.append( "P.REFPROD, P.CODBARPROD, P.DESCPROD, P.DESCCOMPPROD, P.CODUNID, P.TIPOPROD, P.LOCALPROD, P.PESOLIQPROD, P.PESOBRUTPROD, " );
			sSQL.append( "F.RAZFILIAL, F.NOMEFILIAL, F.CNPJFILIAL, F.INSCFILIAL, F.ENDFILIAL, F.NUMFILIAL, F.BAIRFILIAL, F.CIDFILIAL, F.CEPFILIAL, F.FONEFILIAL, F.FAXFILIAL, F.CELFILIAL, F.EMAILFILIAL, F.SIGLAUF, " );
			sSQL.append( "VEND.NOMEVEND, VEND.EMAILVEND, " );
			sSQL.append( "PG.DESCPLANOPAG, " );
			sSQL.append( "(SELECT FN.DESCFUNC FROM RHFUNCAO FN WHERE FN.CODEMP=VEND.CODEMPFU AND FN.CODFILIAL=VEND.CODFILIALFU AND FN.CODFUNC=VEND.CODFUNC), " );
			sSQL.append( "(SELECT ME.MENS FROM SGMENSAGEM ME WHERE ME.CODMENS=1) MENS " );
			sSQL.append( "FROM VDORCAMENTO O " );
			sSQL.append( "INNER JOIN VDCLIENTE C ON (C.CODEMP=O.CODEMPCL AND C.CODFILIAL=O.CODFILIALCL AND C.CODCLI=O.CODCLI) " );
			sSQL.append( "INNER JOIN VDITORCAMENTO I ON (I.CODEMP=O.CODEMP AND I.CODFILIAL=O.CODFILIAL AND I.CODORC=O.CODORC AND I.TIPOORC=O.TIPOORC) " );
			sSQL.append( "INNER JOIN EQPRODUTO P ON (P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD) " );
			sSQL.append( "INNER JOIN VDVENDEDOR VEND ON (VEND.CODEMP=O.CODEMPVD AND VEND.CODFILIAL=O.CODFILIALVD AND VEND.CODVEND=O.CODVEND) " );
			sSQL.append( "INNER JOIN FNPLANOPAG PG ON (PG.CODEMP=O.CODEMPPG AND PG.CODFILIAL=O.CODFILIALPG AND PG.CODPLANOPAG=O.CODPLANOPAG) " );
			sSQL.append( "INNER JOIN SGFILIAL F ON (F.CODEMP=O.CODEMP AND F.CODFILIAL=O.CODFILIAL) " );
			sSQL.append( "WHERE O.CODORC=? AND O.CODFILIAL=? AND O.CODEMP=? " );
			// Only a comma-separated list of plain column names, each optionally followed by ASC
			// or DESC in any case, is accepted before it is pasted into ORDER BY. For example,
			// "I.CODITORC" and "p.descprod desc, i.coditorc" pass. Null, an empty string, or
			// anything with quotes, parentheses or semicolons throws IllegalArgumentException,
			// which the catch below reports before null is returned.
			if( sOrdem == null || !sOrdem.matches( "(?i)\\s*[A-Za-z0-9_$.]+(\\s+(ASC|DESC))?\\s*(,\\s*[A-Za-z0-9_$.]+(\\s+(ASC|DESC))?\\s*)*" ) ) {
				throw new IllegalArgumentException( "Ordem inválida: " + sOrdem );
			}
			// P.DESCPROD is always appended as the last sort key, so items tied on sOrdem come out
			// in product-description order.
			sSQL.append( "ORDER BY "+sOrdem+", P.DESCPROD" );
			
			ps = Aplicativo.con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, iCodOrc );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			rs = ps.executeQuery();
			// Dropping the reference does not close the statement, so the returned result set
			// stays usable.
			ps = null;
		} catch( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao pesquisa dos dados do Orçamento!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
		}
		return rs;
	}

	/**
	 * Sets the client of an existing budget; a code of 0 is a no-op, and errors are reported, not
	 * thrown. Nothing checks that the budget exists, so an unknown code updates zero rows without
	 * any message.
	 */
	public static void setCodCliente( Connection con, int iCodOrc, int iCodCli ) {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			if( iCodOrc != 0 ) {
				sSQL.delete( 0, sSQL.length() );
				sSQL.append( "UPDATE VDORCAMENTO O SET O.CODCLI=? " );
				sSQL.append( "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODORC=?" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodCli );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps.setInt( 4, iCodOrc );
				ps.executeUpdate();
				ps.close();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch( Exception err ) {
			Funcoes.mensagemErro( null, "Erro gravando o Código do Cliente do Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Sets the payment-plan code of a budget, following the same pattern and rules as
	 * setCodCliente.
	 */
	public static void setCodPlanoPag( Connection con, int iCodOrc, int iCodPlanoPag ) {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			if( iCodOrc != 0 ) {
				sSQL.delete( 0, sSQL.length() );
				sSQL.append( "UPDATE VDORCAMENTO O SET O.CODPLANOPAG=? " );
				sSQL.append( "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODORC=?" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, iCodPlanoPag );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps.setInt( 4, iCodOrc );
				ps.executeUpdate();
				ps.close();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch( Exception err ) {
			Funcoes.mensagemErro( null, "Erro gravando o Código do Plano de pagamento do Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Writes STATUSORC for one budget; gerarVenda uses it with "OV". A code of 0 is a no-op, and
	 * the status string is stored as given, with no check against known values.
	 */
	public static void setStatusOrc( Connection con, int iCodOrc, String sStatus ) {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			if( iCodOrc != 0 ) {
				sSQL.append( "UPDATE VDORCAMENTO O SET O.STATUSORC=? " );
				sSQL.append( "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODORC=?" );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setString( 1, sStatus );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps.setInt( 4, iCodOrc );
				ps.executeUpdate();
				ps.close();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro de SQL atualizando status do Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} catch( Exception err ) {
			Funcoes.mensagemErro( null, "Erro atualizando status do Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Marks a budget as complete in two separately committed steps. First, every item gets
	 * ACEITEITORC and APROVITORC set to 'S'; then the header gets STATUSORC "OC", the value
	 * getOrcCompleto tests for. Each step has its own catch, so a failure in the item update is
	 * reported and the header update still runs. With auto-commit off, a failure in the second
	 * step leaves the first already committed. There is no guard for a code of 0.
	 */
	public static void completarOrc( Connection con, int iCodOrc ) {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		String status = "OC";
		try {
			sSQL.append( "UPDATE VDITORCAMENTO SET ACEITEITORC='S', APROVITORC='S' " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? " );
			try {
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDITORCAMENTO" ) );
				ps.setInt( 3, iCodOrc );
				ps.execute();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			} catch( SQLException err ) {
				Funcoes.mensagemErro( null, "Erro ao completar a tabela ITORCAMENTO!\n" + err.getMessage(), true, con, err );
			}
			try {
				// The buffer is cleared before the second statement is built, so the two UPDATE
				// texts are not joined into one.
				sSQL.replace( 0, sSQL.length(), "" );
				sSQL.append( "UPDATE VDORCAMENTO SET STATUSORC=? " );
				sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setString( 1, status );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps.setInt( 4, iCodOrc );
				ps.execute();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			} catch( SQLException err ) {
				Funcoes.mensagemErro( null, "Erro ao completar a tabela ORCAMENTO!\n" + err.getMessage(), true, con, err );
			}
		} catch( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao completar Orçamento!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		finally {
			ps = null;
			sSQL = null;
		}
	}

	/**
	 * Reverses completarOrc: items get ACEITEITORC, APROVITORC and EMITITORC set to 'N', then the
	 * header gets STATUSORC "OA", the same status inserirItens gives new items. As in
	 * completarOrc, the two steps are committed and caught separately.
	 */
	public static void abrirOrc( Connection con, int iCodOrc ) {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		String status = "OA";
		try {
			sSQL.append( "UPDATE VDITORCAMENTO SET ACEITEITORC='N', APROVITORC='N', EMITITORC='N' " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? " );
			try {
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDITORCAMENTO" ) );
				ps.setInt( 3, iCodOrc );
				ps.execute();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			} catch( SQLException err ) {
				Funcoes.mensagemErro( null, "Erro ao abrir a tabela ITORCAMENTO!\n" + err.getMessage(), true, con, err );
			}
			try {
				// Clearing the buffer keeps the second UPDATE from being appended to the first.
				sSQL.replace( 0, sSQL.length(), "" );
				sSQL.append( "UPDATE VDORCAMENTO SET STATUSORC=? " );
				sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? " );
				ps = con.prepareStatement( sSQL.toString() );
				ps.setString( 1, status );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps.setInt( 4, iCodOrc );
				ps.execute();
				if( !con.getAutoCommit() ) {
					con.commit();
				}
			} catch( SQLException err ) {
				Funcoes.mensagemErro( null, "Erro ao abrir a tabela ORCAMENTO!\n" + err.getMessage(), true, con, err );
			}
		} catch( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao abrir Orçamento!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		finally {
			ps = null;
			sSQL = null;
		}
	}

	/**
	 * Builds a one-line text that starts with "Parcelas: " and adds one "Parc.:" plus number, "
	 * Vlr:" plus value and " | " segment per installment of the plan, in NROPARCPAG order. Each
	 * value is bdVlrLiq times PERCPAG/100: for a net value of 300 and installments of 50, 30 and
	 * 20 percent, the values before formatting are 150, 90 and 60. A plan with no installments
	 * returns just "Parcelas: ". On failure, a temporary message is shown and the text built so
	 * far is returned.
	 */
	public static String informacoesParcelas( int iCodPlanoPag, BigDecimal bdVlrLiq, Date dData ) {

		StringBuffer sSql = new StringBuffer();
		String sParcelas = "";
		boolean bRec = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		sParcelas = "Parcelas: ";
		Calendar cDataIni = null;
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
			// The query runs on Aplicativo.con, and the plan's branch comes from the FNPARCPAG
			// master branch.
			ps = Aplicativo.con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, iCodPlanoPag );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPARCPAG" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			rs = ps.executeQuery();
			while( rs.next() ) {
				cDataIni = Calendar.getInstance();
				cDataIni.setTime( dData );
				if( rs.getInt( "DIASPAG" ) > 0 ) {
					cDataIni.add( Calendar.DAY_OF_MONTH, rs.getInt( "DIASPAG" ) );
				}
				txtDataVenc.setVlrDate( cDataIni.getTime() );
				// The installment number is trimmed and passed to Funcoes.strZero with width 3; a
				// NULL NROPARCPAG throws before that call and ends the loop through the catch.
				sNum = Funcoes.strZero( rs.getString( "NROPARCPAG" ).trim(), 3 );
				// Dividing by 100 always terminates, so BigDecimal.divide without a MathContext
				// cannot throw here. A NULL PERCPAG, however, throws NullPointerException and ends
				// the loop through the catch.
				bdVlrParc = bdVlrLiq.multiply( rs.getBigDecimal( "PERCPAG" ).divide( new BigDecimal( 100 ) ) );
				if( bdVlrParc != null ) {
					vParc = Funcoes.transValor( bdVlrParc.toString(), 2, false );
				}
				sParcelas += "Parc.:" + sNum + " Vlr:" + vParc + " | ";
			}
			ps = null;
			rs = null;
			sSql = null;
		} catch( Exception e ) {
			Funcoes.mensagemTemp( "Erro - Consultando as Parcelas do Recebimento do Orçamento!\n" + e.toString(), "Orçamento", 5 );
			e.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSql = null;
		}
		
		return sParcelas;
	}

	/**
	 * Inserts one budget header with TIPOORC 'O' and ORIGORC 'A'. The seller, route, client and
	 * payment-plan key pairs all reuse this budget's company and master branch, so they point at
	 * rows under that same branch. Errors are reported, not thrown, so a caller that needs the row
	 * must check afterwards, as copiarOrcEspParaOrc does with existeOrc.
	 */
	public static void inserirOrc( Connection con, int iCodOrc, java.sql.Date dDtOrc, java.sql.Date dDtVenc, String Status, int iCodRota, int iCodVend, int iCodCli, int iCodPlanoPag, BigDecimal bdVlrProd, BigDecimal bdVlrTroca, BigDecimal bdVlrLiq, String SolicitaNFe, int iCodOrcMobile, String sObsOrc ) {

		StringBuffer sSQLIncOrc = new StringBuffer();
		PreparedStatement psIncOrc = null;
		int iCodEmp = Aplicativo.iCodEmp;
		int iCodFilial = ListaCampos.getMasterFilial( "VDORCAMENTO" );
		int iCodAlmox = 1;
		try {
			sSQLIncOrc.append( "INSERT INTO VDORCAMENTO (CODEMP, CODFILIAL, TIPOORC, CODORC, DTORC, " );
			sSQLIncOrc.append( "DTVENCORC, STATUSORC, CODEMPVD, CODFILIALVD, CODVEND, CODEMPRO, CODFILIALRO, CODROTA," );
			sSQLIncOrc.append( "CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, " );
			sSQLIncOrc.append( "VLRPRODORC, VLRTROCAORC, VLRLIQORC, ORIGORC, SOLICITANFE, CODORCMOBILE, OBSORC )" );
			// The 26 placeholders match the 26 listed columns. The ind counter below binds them
			// strictly in column order, so a column added to the list needs its setter inserted at
			// the same position.
			sSQLIncOrc.append( "VALUES ( ?, ?, ?, ?, ?, " );
			sSQLIncOrc.append( "?, ?, ?, ?, ?, ?, ?, ?, " );
			sSQLIncOrc.append( "?, ?, ?, ?, ?, ?, " );
			sSQLIncOrc.append( "?, ?, ?, ?, ?, ?, ? ) " );
			
			psIncOrc = con.prepareStatement( sSQLIncOrc.toString() );
			int ind = 1;
			psIncOrc.setInt( ind++, iCodEmp );
			psIncOrc.setInt( ind++, iCodFilial );
			psIncOrc.setString( ind++, "O" );
			psIncOrc.setInt( ind++, iCodOrc );
			psIncOrc.setDate( ind++, dDtOrc );
			
			psIncOrc.setDate( ind++, dDtVenc );
			psIncOrc.setString( ind++, Status );
			
			
			psIncOrc.setInt( ind++, iCodEmp );
			psIncOrc.setInt( ind++, iCodFilial ); 
			psIncOrc.setInt( ind++, iCodVend );
			
			// A route code of 0 or less stores NULL in all three route columns. The ind counter
			// still advances three places, so the later parameters stay aligned.
			if( iCodRota > 0 ){
				psIncOrc.setInt( ind++, iCodEmp );
				psIncOrc.setInt( ind++, iCodFilial ); 
				psIncOrc.setInt( ind++, iCodRota );
			}
			else{
				psIncOrc.setNull( ind++, Types.INTEGER );
				psIncOrc.setNull( ind++, Types.INTEGER ); 
				psIncOrc.setNull( ind++, Types.INTEGER );
			}
			
			psIncOrc.setInt( ind++, iCodEmp );
			psIncOrc.setInt( ind++, iCodFilial );
			psIncOrc.setInt( ind++, iCodCli );
			
			psIncOrc.setInt( ind++, iCodEmp );
			psIncOrc.setInt( ind++, iCodFilial );
			psIncOrc.setInt( ind++, iCodPlanoPag );
			
			psIncOrc.setBigDecimal( ind++, bdVlrProd );
			psIncOrc.setBigDecimal( ind++, bdVlrTroca );
			psIncOrc.setBigDecimal( ind++, bdVlrLiq );
			psIncOrc.setString( ind++, "A" );
			psIncOrc.setString( ind++, SolicitaNFe);
			psIncOrc.setInt( ind++, iCodOrcMobile);
			psIncOrc.setString( ind++, sObsOrc );
			psIncOrc.execute();
			psIncOrc.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro inserindo Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			psIncOrc = null;
			sSQLIncOrc = null;
		}
	}

	/**
	 * Inserts one budget item with fixed initial flags: accepted and approved 'S', emitted 'N',
	 * status "OA", SITENTITORC 'N', SITTERMRITORC 'E', cancelled and invoiced 'N'. Product and
	 * warehouse keys reuse the budget's company and master branch, and the warehouse code is
	 * always 1. Failures, including runtime exceptions, are reported rather than thrown.
	 */
	public static void inserirItens( Connection con, int iCodOrc, int iCodItOrc, int iCodProd, BigDecimal bdQtd, BigDecimal bdPreco, BigDecimal bdPercDesc, BigDecimal bdVlrDesc, BigDecimal bdVlrLiq, BigDecimal bdVlrProd, String sObsItOrc ) {

		StringBuffer sSQLIncItOrc = new StringBuffer();
		PreparedStatement psIncItOrc = null;
		int iCodEmp = Aplicativo.iCodEmp;
		int iCodFilial = ListaCampos.getMasterFilial( "VDORCAMENTO" );
		int iCodAlmox = 1;
		try {
			sSQLIncItOrc.append( "INSERT INTO VDITORCAMENTO (CODEMP, CODFILIAL, TIPOORC, CODORC, CODITORC, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, QTDITORC, PRECOITORC, " );
			sSQLIncItOrc.append( "PERCDESCITORC, VLRDESCITORC, VLRLIQITORC, VLRPRODITORC, ACEITEITORC, APROVITORC, EMITITORC, " );
			sSQLIncItOrc.append( "STATUSITORC, SITENTITORC, SITTERMRITORC, CANCITORC, FATITORC, OBSITORC ) " );
			// There are 26 placeholders for the 26 columns, bound in the same order by the ind
			// counter.
			sSQLIncItOrc.append( "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " );
			sSQLIncItOrc.append( "?, ?, ?, ?, ?, ?, ?, " );
			sSQLIncItOrc.append( "?, ?, ?, ?, ?, ? ) " );
			psIncItOrc = con.prepareStatement( sSQLIncItOrc.toString() );
			int ind = 1;
			psIncItOrc.setInt( ind++, iCodEmp );
			psIncItOrc.setInt( ind++, iCodFilial );
			psIncItOrc.setString( ind++, "O" );
			psIncItOrc.setInt( ind++, iCodOrc );
			psIncItOrc.setInt( ind++, iCodItOrc );
			psIncItOrc.setInt( ind++, iCodEmp );
			psIncItOrc.setInt( ind++, iCodFilial );
			psIncItOrc.setInt( ind++, iCodProd );
			psIncItOrc.setInt( ind++, iCodEmp );
			psIncItOrc.setInt( ind++, iCodFilial );
			psIncItOrc.setInt( ind++, iCodAlmox );
			psIncItOrc.setBigDecimal( ind++, bdQtd );
			psIncItOrc.setBigDecimal( ind++, bdPreco );
			psIncItOrc.setBigDecimal( ind++, bdPercDesc );
			psIncItOrc.setBigDecimal( ind++, bdVlrDesc );
			psIncItOrc.setBigDecimal( ind++, bdVlrLiq );
			psIncItOrc.setBigDecimal( ind++, bdVlrProd );
			psIncItOrc.setString( ind++, "S" );
			psIncItOrc.setString( ind++, "S" );
			psIncItOrc.setString( ind++, "N" );
			
			psIncItOrc.setString( ind++, "OA" );
			psIncItOrc.setString( ind++, "N" );
			psIncItOrc.setString( ind++, "E" );
			psIncItOrc.setString( ind++, "N" );
			psIncItOrc.setString( ind++, "N" );
			psIncItOrc.setString( ind++, sObsItOrc );
			
			
			
			psIncItOrc.execute();
			psIncItOrc.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( Exception err ) {
			Funcoes.mensagemErro( null, "Erro inserindo Ítem do Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			psIncItOrc = null;
			sSQLIncItOrc = null;
		}
	}

	/**
	 * Looks up by the VDORCAMENTO master branch, the same branch used by inserirOrc.
	 */
	public static boolean existeOrc( Connection con, int iCodOrc ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT CODORC FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? " );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setInt( 3, iCodOrc );
			rs = ps.executeQuery();
			// False covers both an absent budget and a failed query, so a caller cannot tell the
			// two apart from the result.
			if( rs.next() ) {
				bRetorno = true;
			}
			rs.close();
			ps.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao pesquisa Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return bRetorno;
	}

	/**
	 * Returns true when the item exists under the budget. The item table is filtered with the
	 * VDORCAMENTO master branch, the same branch inserirItens writes. It returns false on error as
	 * well as when the item is absent.
	 */
	public static boolean existeItOrc( Connection con, int iCodOrc, int iCodItOrc ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "SELECT CODORC FROM VDITORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? AND CODITORC=? " );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setInt( 3, iCodOrc );
			ps.setInt( 4, iCodItOrc );
			rs = ps.executeQuery();
			if( rs.next() ) {
				bRetorno = true;
			}
			rs.close();
			ps.close();
			if( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao pesquisa Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		return bRetorno;
	}

	/**
	 * Copies mirror budgets (MOORCAMENTO and MOITORCAMENTO) whose DTORC falls in the range into
	 * new VDORCAMENTO budgets. Only mirror rows with STATUSVENDA other than 'CV', BLOQVENDA 'S'
	 * and ENVIOPALM other than 'S' are taken. Each gets a new code from Funcoes.getUltimoCod plus
	 * one, and its items keep their numbers. Funcoes.setEnvioEsp is then called with the mirror
	 * code.
	 */
	public static void copiarOrcEspParaOrc( Connection con, java.sql.Date dDtIni, java.sql.Date dDtFim, String sCodOrc, String sCodVend ) {

		String sSolicitaNFe = "N";
		// Equal dates pass because before is strict; BETWEEN then selects that single day.
		if( dDtFim.before( dDtIni ) ) {
			Funcoes.mensagemInforma( null, "Data final inferior a inicial!" );
			return;
		}
		// The first dialog cancels the whole copy on any answer but Yes; the second only chooses
		// between 'S' and 'N' for SOLICITANFE on every copied header.
		if( Funcoes.mensagemConfirma( null, "Confirma a cópia do(s) Orçamento(s) do Espelho Mobile para Orçamentos?" ) != JOptionPane.YES_OPTION ) {
			return;
		}
		if( Funcoes.mensagemConfirma( null, "Atenção!!\nDeseja Solicitar emissão de NFe para os Orçamentos que serão copiados?" ) == JOptionPane.YES_OPTION ) {
			sSolicitaNFe = "S";
		}
		StringBuffer sWhere = new StringBuffer();
		// Each optional filter is added only for a non-blank field, and its placeholders are bound
		// below in the same order. With both filters set, the query has 4 + 1 + 3 = 8 parameters.
		if( sCodOrc.trim().length() > 0 ) {
			sWhere.append( "AND CODORC=? " );
		}
		if( sCodVend.trim().length() > 0 ) {
			sWhere.append( "AND CODVEND=? AND CODFILIALVD=? AND CODEMPVD=? " );
		}
		StringBuffer sSQLOrcEsp = new StringBuffer();
		StringBuffer sSQLItOrcEsp = new StringBuffer();
		PreparedStatement psOrcEsp = null;
		PreparedStatement psItOrcEsp = null;
		int iCodEmp = Aplicativo.iCodEmp;
		int iCodFilial = ListaCampos.getMasterFilial( "VDORCAMENTO" );
		int iCodAlmox = 1;
		int iCodOrc = 0;
		try {
			sSQLOrcEsp.append( "SELECT * FROM MOORCAMENTO " );
			sSQLOrcEsp.append( "WHERE CODEMP=? AND CODFILIAL=? AND DTORC BETWEEN ? AND ? AND " );
			sSQLOrcEsp.append( "STATUSVENDA<>'CV' AND BLOQVENDA='S' AND ENVIOPALM<>'S' " );
			sSQLOrcEsp.append( sWhere.toString() );
			sSQLOrcEsp.append( "ORDER BY CODORC " );
			sSQLItOrcEsp.append( "SELECT * FROM MOITORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? ORDER BY CODITORC " );
			psOrcEsp = con.prepareStatement( sSQLOrcEsp.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			int ind = 1;
			psOrcEsp.setInt( ind++, Aplicativo.iCodEmp );
			psOrcEsp.setInt( ind++, ListaCampos.getMasterFilial( "MOORCAMENTO" ) );
			psOrcEsp.setDate( ind++, Funcoes.dateToSQLDate( dDtIni ) );
			psOrcEsp.setDate( ind++, Funcoes.dateToSQLDate( dDtFim ) );
			if( sCodOrc.trim().length() > 0 ) {
				// A non-numeric code throws NumberFormatException, which the SQLException catch
				// does not handle, so it leaves the method to the caller.
				psOrcEsp.setInt( ind++, Integer.parseInt( sCodOrc ) );
			}
			if( sCodVend.trim().length() > 0 ) {
				psOrcEsp.setInt( ind++, Integer.parseInt( sCodVend ) );
				psOrcEsp.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDEDOR" ) );
				psOrcEsp.setInt( ind++, Aplicativo.iCodEmp );
			}
			final ResultSet rsOrcEsp = psOrcEsp.executeQuery();
			int codItOrcEsp;
			int iCodItOrc;
			ResultSet rsItOrcEsp;
			while( rsOrcEsp.next() ) {
				// getUltimoCod is called again for each mirror budget, after the previous header
				// has already been inserted by inserirOrc.
				iCodOrc = Funcoes.getUltimoCod( con ) + 1;
				// Inserts the budget when it is not found in the database, and stops the copy if it
				// is still missing afterwards
				if( !existeOrc( con, iCodOrc ) ) {
					inserirOrc( con, iCodOrc, rsOrcEsp.getDate( "DTORC" ), rsOrcEsp.getDate( "DTVENCORC" ), rsOrcEsp.getString( "STATUSORC" ), rsOrcEsp.getInt( "CODROTA" ), rsOrcEsp.getInt( "CODVEND" ), rsOrcEsp.getInt( "CODCLI" ), rsOrcEsp.getInt( "CODPLANOPAG" ),
							rsOrcEsp.getBigDecimal( "VLRPRODORC" ), rsOrcEsp.getBigDecimal( "VLRTROCAORC" ), rsOrcEsp.getBigDecimal( "VLRLIQORC" ), sSolicitaNFe,rsOrcEsp.getInt( "CODORCMOBILE" ), "" );
				}
				if( !existeOrc( con, iCodOrc ) ) {
					throw new SQLException( "Orçamento não gravado: CODORC=" + iCodOrc );
				}
				// The item statement is prepared again for every header and bound to the mirror
				// budget's own CODORC, not to the new code.
				psItOrcEsp = con.prepareStatement( sSQLItOrcEsp.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				ind = 1;
				psItOrcEsp.setInt( ind++, Aplicativo.iCodEmp );
				psItOrcEsp.setInt( ind++, ListaCampos.getMasterFilial( "MOITORCAMENTO" ) );
				psItOrcEsp.setInt( ind++, rsOrcEsp.getInt( "CODORC" ) );
				rsItOrcEsp = psItOrcEsp.executeQuery();
				while( rsItOrcEsp.next() ) {
					codItOrcEsp = rsItOrcEsp.getInt( "CODITORC" );
					// Same check as the header: the item is inserted only when this code does not
					// yet exist under the new budget, and the copy stops if it is still missing.
					// The item keeps its mirror CODITORC.
					iCodItOrc = codItOrcEsp;
					if( !existeItOrc( con, iCodOrc, iCodItOrc ) ) {
						inserirItens( con, iCodOrc, iCodItOrc, rsItOrcEsp.getInt( "CODPROD" ), rsItOrcEsp.getBigDecimal( "QTDITORC" ), rsItOrcEsp.getBigDecimal( "PRECOITORC" ), rsItOrcEsp.getBigDecimal( "PERCDESCITORC" ), rsItOrcEsp.getBigDecimal( "VLRDESCITORC" ), rsItOrcEsp.getBigDecimal( "VLRLIQITORC" ),
								rsItOrcEsp.getBigDecimal( "VLRPRODITORC" ), "" );
					}
					if( !existeItOrc( con, iCodOrc, iCodItOrc ) ) {
						throw new SQLException( "Ítem do Orçamento não gravado: CODITORC=" + iCodItOrc );
					}
				}
				// setEnvioEsp receives the mirror CODORC, not the new code. It runs only after all
				// items of that budget were confirmed, so a thrown error leaves the failing mirror
				// budget without the call, while budgets copied before it stay stored.
				Funcoes.setEnvioEsp( con, rsOrcEsp.getInt( "CODORC" ) );
			}
			psOrcEsp.close();
			if( psItOrcEsp != null ) {
				psItOrcEsp.close();
			}
			// inserirOrc, inserirItens and the existence checks already commit after each call
			// when auto-commit is off, so this last commit only ends the work still open at this
			// point.
			if( !con.getAutoCommit() ) {
				con.commit();
			}
			Funcoes.mensagemInforma( null, "Cópia concluida!" );
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro copiando Orçamento do Espelho Mobile!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			psOrcEsp = null;
			psItOrcEsp = null;
			sSQLOrcEsp = null;
			sSQLItOrcEsp = null;
			sWhere = null;
		}
	}

	/**
	 * Duplicates one VDORCAMENTO budget under a new code from Funcoes.getUltimoCod plus one, after
	 * two confirmations; the second one sets SOLICITANFE on the copy. The header keeps its
	 * original status, dates, seller, client, plan and totals, and the items keep their CODITORC.
	 * Unlike copiarOrcEspParaOrc, this method does not verify the header insert before adding
	 * items.
	 */
	public static void copiarOrcParaOS( Connection con, String sCodOrc ) {

		// Only the empty string returns early and silently. A blank or non-numeric code goes
		// through both dialogs, then reaches Integer.parseInt and throws NumberFormatException out
		// of the method.
		if( sCodOrc.equals( "" ) ) {
			return;
		}
		String sSolicitaNFe = "N";
		if( Funcoes.mensagemConfirma( null, "Confirma a cópia do Orçamento para Ordem de Serviço?" ) != JOptionPane.YES_OPTION ) {
			return;
		}
		if( Funcoes.mensagemConfirma( null, "Atenção!!\nDeseja Solicitar emissão de NFe para a Ordem de Serviço que será copiada?" ) == JOptionPane.YES_OPTION ) {
			sSolicitaNFe = "S";
		}
		StringBuffer sWhere = new StringBuffer();
		StringBuffer sSQLOrc = new StringBuffer();
		StringBuffer sSQLItOrc = new StringBuffer();
		PreparedStatement psOrc = null;
		PreparedStatement psItOrc = null;
		int iCodEmp = Aplicativo.iCodEmp;
		int iCodFilial = ListaCampos.getMasterFilial( "VDORCAMENTO" );
		int iCodAlmox = 1;
		int iCodOrc = 0;
		try {
			sSQLOrc.append( "SELECT * FROM VDORCAMENTO " );
			sSQLOrc.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? " );
			sSQLItOrc.append( "SELECT * FROM VDITORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? ORDER BY CODITORC " );
			psOrc = con.prepareStatement( sSQLOrc.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			int ind = 1;
			psOrc.setInt( ind++, Aplicativo.iCodEmp );
			psOrc.setInt( ind++, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			psOrc.setInt( ind++, Integer.parseInt( sCodOrc ) );
			int iCodItOrc;
			final ResultSet rsOrc = psOrc.executeQuery();
			// The header query is keyed by company, branch and code, and every row it returns is
			// copied under its own new code.
			while( rsOrc.next() ) {
				iCodOrc = Funcoes.getUltimoCod( con ) + 1;

				inserirOrc( con, iCodOrc, rsOrc.getDate( "DTORC" ), rsOrc.getDate( "DTVENCORC" ), rsOrc.getString( "STATUSORC" ), rsOrc.getInt( "CODROTA" ), rsOrc.getInt( "CODVEND" ), rsOrc.getInt( "CODCLI" ), rsOrc.getInt( "CODPLANOPAG" ), rsOrc.getBigDecimal( "VLRPRODORC" ),
						rsOrc.getBigDecimal( "VLRTROCAORC" ), rsOrc.getBigDecimal( "VLRLIQORC" ), sSolicitaNFe,rsOrc.getInt( "CODORCMOBILE" ), "" );
				psItOrc = con.prepareStatement( sSQLItOrc.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				ind = 1;
				psItOrc.setInt( ind++, Aplicativo.iCodEmp );
				psItOrc.setInt( ind++, ListaCampos.getMasterFilial( "VDITORCAMENTO" ) );
				// Items are read using the source budget code, and Funcoes.setEnvioEsp below is
				// also called with that source code.
				psItOrc.setInt( ind++, rsOrc.getInt( "CODORC" ) );
				final ResultSet rsItOrc = psItOrc.executeQuery();

				while( rsItOrc.next() ) {
					iCodItOrc = rsItOrc.getInt( "CODITORC" );
					// An item number already present under the new code is left as it is rather
					// than inserted again.
					if( !existeItOrc( con, iCodOrc, iCodItOrc ) ) {
						inserirItens( con, iCodOrc, iCodItOrc, rsItOrc.getInt( "CODPROD" ), rsItOrc.getBigDecimal( "QTDITORC" ), rsItOrc.getBigDecimal( "PRECOITORC" ), rsItOrc.getBigDecimal( "PERCDESCITORC" ), rsItOrc.getBigDecimal( "VLRDESCITORC" ), rsItOrc.getBigDecimal( "VLRLIQITORC" ),
								rsItOrc.getBigDecimal( "VLRPRODITORC" ), "" );
					}
				}
				Funcoes.setEnvioEsp( con, rsOrc.getInt( "CODORC" ) );
			}
			psOrc.close();
			if( psItOrc != null ) {
				psItOrc.close();
			}
			if( !con.getAutoCommit() ) {
				con.commit();
			}
			Funcoes.mensagemInforma( null, "Cópia concluida!" );
		} catch( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro copiando Orçamento do Espelho Mobile!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			psOrc = null;
			psItOrc = null;
			sSQLOrc = null;
			sSQLItOrc = null;
			sWhere = null;
		}
	}

	/**
	 * Generates a sale from a budget through database procedures and returns its code, or 0 on
	 * failure. VDADICVENDAORCSP01 creates the sale and returns its code in IRET; each item is then
	 * passed to VDADICITVENDAORCSP with its quantity and percent discount. The budget is then
	 * marked "OV", the header discounts are copied, and the sale is passed to
	 * FuncoesVendas.corrigirVlrTotVenda and MsgSimplesNacional.aplicaNaVenda. All statements run
	 * on Aplicativo.con.
	 */
	public static Integer gerarVenda( int iCodOrc, int iCodTipoMov ) {

		StringBuffer sSql = new StringBuffer();
		int iCodVenda = 0;
		try {
			// The parameters are budget code, branch, company, type "V", a NULL fifth argument and
			// the movement type.
			sSql.append( "SELECT IRET FROM VDADICVENDAORCSP01( ?, ?, ?, ?, ?, ? )" );
			PreparedStatement ps = Aplicativo.con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, iCodOrc );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setString( 4, "V" );
			ps.setNull( 5, java.sql.Types.INTEGER );
			ps.setInt( 6, iCodTipoMov );
			ResultSet rs = ps.executeQuery();
			if( rs.next() ) {
				iCodVenda = rs.getInt( 1 );
			}
			ps.close();
			// A result of 0, or no row, skips item creation, yet the status update below still
			// runs.
			if( iCodVenda > 0 ) {
				sSql.delete( 0, sSql.length() );
				sSql.append( "SELECT CODITORC, QTDITORC, PERCDESCITORC, VLRDESCITORC " );
				sSql.append( "FROM VDITORCAMENTO " );
				sSql.append( "WHERE CODORC = ? AND CODFILIAL = ? AND CODEMP = ? ORDER BY CODITORC " );
				ps = Aplicativo.con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				ps.setInt( 1, iCodOrc );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				rs = ps.executeQuery();
				while( rs.next() ) {

					sSql.delete( 0, sSql.length() );
					sSql.append( "EXECUTE PROCEDURE VDADICITVENDAORCSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
					PreparedStatement ps2 = Aplicativo.con.prepareStatement( sSql.toString() );
					ps2.setInt( 1, ListaCampos.getMasterFilial( "VDVENDA" ) );
					ps2.setInt( 2, iCodVenda );
					ps2.setInt( 3, iCodOrc );
					ps2.setInt( 4, rs.getInt( "CODITORC" ) );
					ps2.setInt( 5, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
					ps2.setInt( 6, Aplicativo.iCodEmp );
					ps2.setString( 7, "V" );
					// The eighth argument is an empty string. The tenth sends the item's percent
					// discount, with NULL replaced by 0.00.
					ps2.setString( 8, "" );
					ps2.setBigDecimal( 9, rs.getBigDecimal( "QTDITORC" ) );
					ps2.setBigDecimal( 10, rs.getString( "PERCDESCITORC" ) == null ? new BigDecimal( "0.00" ) : rs.getBigDecimal( "PERCDESCITORC" ) );
					ps2.execute();
					ps2.close();
				}
				rs.close();
				ps.close();
			}
			// setStatusOrc commits on its own when auto-commit is off, so "OV" is stored even if a
			// later step throws and the method returns 0.
			setStatusOrc( Aplicativo.con, iCodOrc, "OV" );
			sSql.delete( 0, sSql.length() );
			sSql.append( "SELECT PERCDESCORC, VLRDESCORC, VLRDESCITORC " );
			sSql.append( "FROM VDORCAMENTO " );
			sSql.append( "WHERE CODORC = ? AND CODFILIAL = ? AND CODEMP = ? " );
			// The header is selected only when it has a value or percent discount above zero; a
			// budget with both NULL or zero skips the discount step.
			sSql.append( "AND ( ( COALESCE( VLRDESCORC, 0 ) > 0 ) OR ( COALESCE( PERCDESCORC, 0 ) > 0 ) )" );
			ps = Aplicativo.con.prepareStatement( sSql.toString() );
			ps.setInt( 1, iCodOrc );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			rs = ps.executeQuery();
			if( rs.next() ) {
				// NULL columns are detected through getString and replaced by zero before use.
				final BigDecimal bVlrDescOrc = rs.getString( "VLRDESCORC" ) == null ? new BigDecimal( 0 ) : rs.getBigDecimal( "VLRDESCORC" );
				final BigDecimal bVlrDescItOrc = rs.getString( "VLRDESCITORC" ) == null ? new BigDecimal( 0 ) : rs.getBigDecimal( "VLRDESCITORC" );
				final BigDecimal bPercDescOrc = rs.getString( "PERCDESCORC" ) == null ? new BigDecimal( 0 ) : rs.getBigDecimal( "PERCDESCORC" );

				// alteraEmManut is called with "N" for the sale before setDescVenda receives the
				// budget's value discount and its item-discount total.
				FuncoesVendas.alteraEmManut( Aplicativo.con, "V", iCodVenda, "N" );
				FuncoesVendas.setDescVenda( Aplicativo.con, iCodVenda, bVlrDescOrc, bVlrDescItOrc );
			}
			ps.close();
			if( !Aplicativo.con.getAutoCommit() ) {
				Aplicativo.con.commit();
			}
			// These two calls run after the commit above, on the same connection.
			FuncoesVendas.corrigirVlrTotVenda( Aplicativo.con, iCodVenda );
			MsgSimplesNacional.aplicaNaVenda( Aplicativo.con, iCodVenda );
		} catch( Exception e ) {
			Funcoes.mensagemErro( null, "Erro na geração de Vendas a partir do Orçamento! " + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
			// Resetting to 0 tells the caller the generation failed, even if a sale was already
			// created by the first procedure.
			iCodVenda = 0;
		}
		return new Integer( iCodVenda );
	}

	/**
	 * For every budget item whose product has TIPOPROD 'F', calls EQGERAPRODACABORCSP with the
	 * product, its quantity, a zero value and the budget keys. It uses the given delivery date and
	 * time when sDtEntrega is not empty, and otherwise the ones stored on the budget. Returns true
	 * after the loop and the commit; with no qualifying items, the success message still appears,
	 * naming product 0. Errors are reported and give false.
	 */
	public static boolean gerarProdAcab( int iCodOrc, final String sDtEntrega, final String sHrEntrega ) {

		StringBuffer sSql = new StringBuffer();
		int iCodProdAcab = 0;
		int iSeqProdAcab = 0;
		boolean bRetorno = false;
		try {
			sSql.delete( 0, sSql.length() );
			sSql.append( "SELECT IT.CODORC, IT.CODITORC, IT.CODPROD, IT.QTDITORC, IT.VLRPRODITORC, O.DTENTREGAORC, O.HRENTREGAORC " );
			sSql.append( "FROM VDITORCAMENTO IT, EQPRODUTO P, VDORCAMENTO O " );
			sSql.append( "WHERE IT.CODORC = ? AND IT.CODFILIAL = ? AND IT.CODEMP = ? AND " );
			sSql.append( "O.CODORC=IT.CODORC AND O.CODFILIAL=IT.CODFILIAL AND O.CODEMP=IT.CODEMP AND " );
			sSql.append( "P.CODEMP=IT.CODEMP AND P.CODFILIAL=IT.CODFILIAL AND P.CODPROD=IT.CODPROD AND P.TIPOPROD='F' " );
			PreparedStatement ps = Aplicativo.con.prepareStatement( sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, iCodOrc );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			final ResultSet rs = ps.executeQuery();
			while( rs.next() ) {

				iCodProdAcab = rs.getInt( "CODPROD" );

				sSql.delete( 0, sSql.length() );
				sSql.append( "EXECUTE PROCEDURE EQGERAPRODACABORCSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
				PreparedStatement ps2 = Aplicativo.con.prepareStatement( sSql.toString() );
				ps2.setInt( 1, rs.getInt( "CODPROD" ) );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
				ps2.setBigDecimal( 4, rs.getBigDecimal( "QTDITORC" ) );
				ps2.setBigDecimal( 5, new BigDecimal( 0 ) );
				ps2.setInt( 6, Aplicativo.iCodEmp );
				ps2.setInt( 7, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps2.setInt( 8, rs.getInt( "CODORC" ) );
				// Only sDtEntrega is tested; when it is filled, sHrEntrega is converted without a
				// check of its own.
				if( ( sDtEntrega != null ) && ( !sDtEntrega.equals( "" ) ) ) {
					ps2.setDate( 9, Funcoes.strDateToSqlDate( sDtEntrega ) );
					ps2.setTime( 10, Funcoes.strTimeTosqlTime( sHrEntrega ) );
				} else {
					ps2.setDate( 9, rs.getDate( "DTENTREGAORC" ) );
					ps2.setTime( 10, rs.getTime( "HRENTREGAORC" ) );
				}
				ps2.execute();
				ps2.close();
			}
			rs.close();
			ps.close();
			if( !Aplicativo.con.getAutoCommit() ) {
				Aplicativo.con.commit();
			}
			// iCodProdAcab holds the product of the last processed item, so with several items the
			// message names only the last one.
			Funcoes.mensagemInforma( null, "Produto acabado " + iCodProdAcab + " gerada com sucesso!" );
			bRetorno = true;
		} catch( Exception e ) {
			Funcoes.mensagemErro( null, "Erro na geração do Produto acabado a partir do Orçamento! " + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
		}
		return bRetorno;
	}

	/**
	 * Copies a budget into a new sale inside one transaction. The header goes into VDVENDA with a
	 * code from FuncoesVendas.getProxCodVenda, and each item goes into VDITVENDA with the fiscal
	 * nature passed in. The caller's auto-commit setting is saved, turned off for the work, and
	 * restored after the commit or rollback. Returns the new sale code, or 0 when the budget is
	 * missing or an SQL step fails; in that case the inserts made here are rolled back.
	 */
	public long transformarOrcamentoEmVenda( Connection conn, int codOrc, char tipoOrc, String codDocFisc, String serie, int codTipoMov, int codEmpNt, short codFilialNt, String codNat ) {

		int iCodVenda = 0;
		boolean autoCommit = false;
		try {
			autoCommit = conn.getAutoCommit();
			// The work starts only after auto-commit is off, so the header and item inserts below
			// commit or roll back together.
			conn.setAutoCommit( false );
		} catch( SQLException e ) {
			Funcoes.mensagemErro( null, "Erro preparando transação de venda!\n" + e.getMessage(), true, conn, e );
			e.printStackTrace();
			return 0;
		}
		try {
			StringBuffer sCab = new StringBuffer();
			sCab.append( "SELECT CODEMP, CODFILIAL, TIPOORC, CODORC, CODEMPVD, CODFILIALVD, CODVEND, " );
			sCab.append( "CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, " );
			sCab.append( "DTORC, VLRPRODORC, PERCDESCORC, VLRDESCORC, VLRDESCITORC, VLRLIQORC, " );
			sCab.append( "OBSORC " );
			sCab.append( "FROM VDORCAMENTO " );
			sCab.append( "WHERE CODORC=? AND TIPOORC=? AND CODFILIAL=? AND CODEMP=? " );
			try (PreparedStatement ps = conn.prepareStatement( sCab.toString() )) {
				ps.setInt( 1, codOrc );
				ps.setString( 2, String.valueOf( tipoOrc ) );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				ps.setInt( 4, Aplicativo.iCodEmp );
				try (ResultSet rs = ps.executeQuery()) {
					// The sale code is drawn only after the budget is found; a missing budget
					// throws below and reaches the rollback.
					if( rs.next() ) {
						iCodVenda = FuncoesVendas.getProxCodVenda( conn, "V" );
						StringBuffer sInsCab = new StringBuffer();
						sInsCab.append( "INSERT INTO VDVENDA (" );
						sInsCab.append( "  CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, " );
						sInsCab.append( "  CODEMPVD, CODFILIALVD, CODVEND, " );
						sInsCab.append( "  CODEMPCL, CODFILIALCL, CODCLI, " );
						sInsCab.append( "  CODEMPPG, CODFILIALPG, CODPLANOPAG, " );
						sInsCab.append( "  CODEMPSE, CODFILIALSE, CODDOCFISC, SERIE, " );
						sInsCab.append( "  CODEMPTM, CODFILIALTM, CODTIPOMOV, " );
						sInsCab.append( "  DOCVENDA, DTEMITVENDA, VLRPRODVENDA, " );
						sInsCab.append( "  PERCDESCVENDA, VLRDESCVENDA, VLRDESCITVENDA, " );
						sInsCab.append( "  VLRVENDA, VLRLIQVENDA, OBSVENDA, STATUSVENDA " );
						sInsCab.append( ") VALUES (" );
						// TIPOVENDA 'V' and, at the end, STATUSVENDA 'A' are literals in the SQL
						// and take no placeholders, so 28 values are bound by position for the 30
						// columns.
						sInsCab.append( "  ?, ?, 'V', ?, " );
						sInsCab.append( "  ?, ?, ?, " );
						sInsCab.append( "  ?, ?, ?, " );
						sInsCab.append( "  ?, ?, ?, " );
						sInsCab.append( "  ?, ?, ?, ?, " );
						sInsCab.append( "  ?, ?, ?, " );
						sInsCab.append( "  ?, ?, ?, " );
						sInsCab.append( "  ?, ?, ?, " );
						sInsCab.append( "  ?, ?, ?, 'A'" );
						sInsCab.append( ")" );
						try (PreparedStatement ins = conn.prepareStatement( sInsCab.toString() )) {
							int i = 1;
							ins.setInt( i++, Aplicativo.iCodEmp );
							ins.setInt( i++, ListaCampos.getMasterFilial( "VDVENDA" ) );
							ins.setLong( i++, iCodVenda );
							ins.setInt( i++, rs.getInt( "CODEMPVD" ) );
							ins.setInt( i++, rs.getInt( "CODFILIALVD" ) );
							ins.setInt( i++, rs.getInt( "CODVEND" ) );
							ins.setInt( i++, rs.getInt( "CODEMPCL" ) );
							ins.setInt( i++, rs.getInt( "CODFILIALCL" ) );
							ins.setInt( i++, rs.getInt( "CODCLI" ) );
							// Positions 11 and 12 of the SELECT are CODEMPPG and CODFILIALPG.
							ins.setInt( i++, rs.getInt( 11 ) );
							ins.setInt( i++, rs.getInt( 12 ) );
							ins.setInt( i++, rs.getInt( "CODPLANOPAG" ) );
							ins.setInt( i++, Aplicativo.iCodEmp );
							ins.setInt( i++, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
							ins.setString( i++, codDocFisc );
							ins.setString( i++, serie );
							ins.setInt( i++, Aplicativo.iCodEmp );
							ins.setInt( i++, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
							ins.setInt( i++, codTipoMov );
							// The budget code becomes the sale's DOCVENDA, and DTORC becomes its
							// emission date.
							ins.setInt( i++, rs.getInt( "CODORC" ) );
							ins.setDate( i++, rs.getDate( "DTORC" ) );
							ins.setBigDecimal( i++, rs.getBigDecimal( "VLRPRODORC" ) );
							ins.setBigDecimal( i++, rs.getBigDecimal( "PERCDESCORC" ) );
							ins.setBigDecimal( i++, rs.getBigDecimal( "VLRDESCORC" ) );
							ins.setBigDecimal( i++, rs.getBigDecimal( "VLRDESCITORC" ) );
							// VLRLIQORC fills both VLRVENDA and VLRLIQVENDA.
							ins.setBigDecimal( i++, rs.getBigDecimal( "VLRLIQORC" ) );
							ins.setBigDecimal( i++, rs.getBigDecimal( "VLRLIQORC" ) );
							ins.setString( i++, rs.getString( "OBSORC" ) );
							ins.executeUpdate();
						}
					}
					else {
						throw new SQLException( "Orçamento não encontrado: CODORC=" + codOrc );
					}
				}
			}
			StringBuffer sSelIt = new StringBuffer();
			sSelIt.append( "SELECT CODITORC, CODEMPPD, CODFILIALPD, CODPROD, " );
			sSelIt.append( "CODEMPAX, CODFILIALAX, CODALMOX, CODBARPROD, REFPROD, QTDITORC, PRECOITORC, " );
			sSelIt.append( "PERCDESCITORC, VLRDESCITORC, VLRLIQITORC, VLRPRODITORC " );
			sSelIt.append( "FROM VDITORCAMENTO " );
			sSelIt.append( "WHERE CODEMP=? AND CODFILIAL=? AND TIPOORC=? AND CODORC=? " );
			sSelIt.append( "ORDER BY CODITORC" );
			try (PreparedStatement psIt = conn.prepareStatement( sSelIt.toString() )) {
				psIt.setInt( 1, Aplicativo.iCodEmp );
				psIt.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
				psIt.setString( 3, String.valueOf( tipoOrc ) );
				psIt.setInt( 4, codOrc );
				try (ResultSet rsIt = psIt.executeQuery()) {
					int seqIt = 0;
					StringBuffer sInsIt = new StringBuffer();
					sInsIt.append( "INSERT INTO VDITVENDA (" );
					sInsIt.append( "  CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, " );
					sInsIt.append( "  CODEMPNT, CODFILIALNT, CODNAT, " );
					sInsIt.append( "  CODEMPPD, CODFILIALPD, CODPROD, " );
					sInsIt.append( "  CODEMPAX, CODFILIALAX, CODALMOX, " );
					sInsIt.append( "  CODBARPROD, REFPROD, " );
					sInsIt.append( "  QTDITVENDA, PRECOITVENDA, PERCDESCITVENDA, VLRDESCITVENDA, " );
					sInsIt.append( "  VLRPRODITVENDA, VLRLIQITVENDA " );
					sInsIt.append( ") VALUES (" );
					sInsIt.append( "  ?, ?, 'V', ?, ?, " );
					sInsIt.append( "  ?, ?, ?, " );
					sInsIt.append( "  ?, ?, ?, " );
					sInsIt.append( "  ?, ?, ?, " );
					sInsIt.append( "  ?, ?, " );
					sInsIt.append( "  ?, ?, ?, ?, " );
					sInsIt.append( "  ?, ? " );
					sInsIt.append( ")" );
					try (PreparedStatement insIt = conn.prepareStatement( sInsIt.toString() )) {
						while( rsIt.next() ) {
							// Sale items are renumbered from 1 in CODITORC order, independent of
							// the budget's numbers: items 2, 5 and 9 become 1, 2 and 3.
							seqIt++;
							int i = 1;
							insIt.setInt( i++, Aplicativo.iCodEmp );
							insIt.setInt( i++, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
							insIt.setLong( i++, iCodVenda );
							insIt.setInt( i++, seqIt );
							// Every item gets the same fiscal nature, taken from the parameters
							// codEmpNt, codFilialNt and codNat.
							insIt.setInt( i++, codEmpNt );
							insIt.setInt( i++, codFilialNt );
							insIt.setString( i++, codNat );
							insIt.setInt( i++, rsIt.getInt( "CODEMPPD" ) );
							insIt.setInt( i++, rsIt.getInt( "CODFILIALPD" ) );
							insIt.setInt( i++, rsIt.getInt( "CODPROD" ) );
							insIt.setInt( i++, rsIt.getInt( "CODEMPAX" ) );
							insIt.setInt( i++, rsIt.getInt( "CODFILIALAX" ) );
							insIt.setInt( i++, rsIt.getInt( "CODALMOX" ) );
							insIt.setString( i++, rsIt.getString( "CODBARPROD" ) );
							insIt.setString( i++, rsIt.getString( "REFPROD" ) );
							insIt.setBigDecimal( i++, rsIt.getBigDecimal( "QTDITORC" ) );
							insIt.setBigDecimal( i++, rsIt.getBigDecimal( "PRECOITORC" ) );
							insIt.setBigDecimal( i++, rsIt.getBigDecimal( "PERCDESCITORC" ) );
							insIt.setBigDecimal( i++, rsIt.getBigDecimal( "VLRDESCITORC" ) );
							insIt.setBigDecimal( i++, rsIt.getBigDecimal( "VLRPRODITORC" ) );
							insIt.setBigDecimal( i++, rsIt.getBigDecimal( "VLRLIQITORC" ) );
							insIt.executeUpdate();
						}
					}
				}
			}
			// The commit happens once, after every item is inserted, and then the caller's
			// auto-commit mode is restored.
			conn.commit();
			conn.setAutoCommit( autoCommit );
			return iCodVenda;
		} catch( SQLException e ) {
			// Only an SQLException reaches this rollback, which undoes the header and the items
			// inserted so far. A failure during the rollback is only printed; the original error
			// is still reported and 0 returned.
			try {
				conn.rollback();
				conn.setAutoCommit( autoCommit );
			} catch( SQLException e2 ) {
				e2.printStackTrace();
			}
			Funcoes.mensagemErro( null, "Erro transformando orçamento em venda!\n" + e.getMessage(), true, conn, e );
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Copies one budget and its items from connOrigem to connDestino under a new code from
	 * getProxCodOrc on the destination. It returns that code, or 0 when the budget is missing or
	 * any step fails. Each source row is read through MakerSQL, turned into an INSERT by
	 * gerarInsert without the listed columns, adjusted with ajustaCampo, and run on the
	 * destination. The destination is committed once at the end, or rolled back on failure, when
	 * it is not in auto-commit mode.
	 */
	public static int sincronizaOrcamento(Connection connOrigem, Connection connDestino, int iCodOrc) {

		int iCodOrcNovo = 0;

		try {
			StringBuilder	sSQL = new StringBuilder();

			// The budget code is written into the SQL text, while branch and company are bound
			// through addCampoWhere.
			sSQL.append("SELECT * FROM VDORCAMENTO WHERE CODORC = " + iCodOrc + " AND CODFILIAL=? AND CODEMP=? ");

			MakerSQL orcOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);

			orcOrigem.addCampoWhere( "CODFILIAL", ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			orcOrigem.addCampoWhere( "CODEMP", Aplicativo.iCodEmp );
			
			orcOrigem.montaStatement();                 
			orcOrigem.executaStatement();

			ResultSet rsOrc = orcOrigem.getRS();
			String sSQLInsert = "";
			if (rsOrc.next()) {

				// Only a stored "N" is changed. The update is made on the source result-set row
				// before that row is passed to gerarInsert, and updateRow is not called in this
				// method.
				if( ( rsOrc.getString( "EMMANUT" ) != null ) && ( rsOrc.getString( "EMMANUT" ).equals( "N" ) ) ) {

					rsOrc.updateString( "EMMANUT", "S" );
				}	                    
				// getProxCodOrc scopes MAX(CODORC) by the session branch Aplicativo.iCodFilial on
				// the destination. It returns 0 if it fails, and that 0 is then used as the new
				// code.
				iCodOrcNovo = getProxCodOrc( connDestino );

				// The columns in this set are passed to gerarInsert as ignored. The copy gets its
				// new code, status 'A' and CURRENT_DATE as DTORC through ajustaCampo below.
				Set<String> camposIgnorados = new HashSet<String>();	                    
				camposIgnorados.add( "BLOQORC" );
				camposIgnorados.add( "DTORC");
				camposIgnorados.add( "DATAFECHAM" );
				camposIgnorados.add( "HORAFECHAM" );
				camposIgnorados.add( "STATUSORC" );
				camposIgnorados.add( "DATAPAGTOFAT" );
				camposIgnorados.add( "REABERTO" );
				camposIgnorados.add( "DTREABERTO" );
				camposIgnorados.add( "IDUSUREAB" );
				camposIgnorados.add( "CHAVENFE" );
				camposIgnorados.add( "SERIE" );
				camposIgnorados.add( "DOCVENDA" );
				camposIgnorados.add( "EXPORTADO" );
				camposIgnorados.add( "DTINS" );
				camposIgnorados.add( "HINS" );
				camposIgnorados.add( "IDUSUINS" );
				camposIgnorados.add( "DTALT" );
				camposIgnorados.add( "HALT" );
				camposIgnorados.add( "IDUSUALT" );

				sSQLInsert = orcOrigem.gerarInsert( "VDORCAMENTO", rsOrc, camposIgnorados );

				// ajustaCampo overrides CODORC, STATUSORC and DTORC in the generated text. Values
				// are passed as SQL literal text, hence the quotes around 'A' and the bare
				// CURRENT_DATE.
				sSQLInsert = orcOrigem.ajustaCampo( sSQLInsert, "CODORC", iCodOrcNovo+"" );
				sSQLInsert = orcOrigem.ajustaCampo( sSQLInsert, "STATUSORC", "'A'" );
				sSQLInsert = orcOrigem.ajustaCampo( sSQLInsert, "DTORC", "CURRENT_DATE" );

				MakerSQL orcDestino = new MakerSQL( connDestino, sSQLInsert, 6);

				orcDestino.montaStatement();
				orcDestino.executaStatement();
				// The source statement is ended only after the destination insert has run, because
				// rsOrc was obtained from it.
				orcOrigem.encerraStatement();

				sSQL.delete( 0, sSQL.length() );
				sSQL.append( "SELECT * FROM VDITORCAMENTO WHERE CODORC = " + iCodOrc + " AND CODFILIAL=? AND CODEMP=? ORDER BY CODITORC" );

				MakerSQL itensOrigem = new MakerSQL( connOrigem, sSQL.toString(), 9);

				itensOrigem.addCampoWhere( "CODFILIAL", ListaCampos.getMasterFilial( "VDITORCAMENTO" ) );
				itensOrigem.addCampoWhere( "CODEMP", Aplicativo.iCodEmp );

				itensOrigem.montaStatement();
				itensOrigem.executaStatement();

				ResultSet rsItens = itensOrigem.getRS();
				sSQLInsert = "";
				// Destination items are renumbered from 1 in source CODITORC order; for example,
				// source items 3, 4 and 7 become 1, 2 and 3.
				int codItOrcNovo = 1;

				while (rsItens.next()) {

					if( ( rsItens.getString( "EMMANUT" ) != null ) && ( rsItens.getString( "EMMANUT" ).equals( "N" ) ) ) {

						rsItens.updateString( "EMMANUT", "S" );
					}
					
					// Approval, emission, cancel, invoice and status flags, and the insert and
					// alteration columns, are passed as ignored. ajustaCampo below then sets
					// CANCITORC, ACEITEITORC, APROVITORC and FATITORC to 'N' and STATUSITORC to
					// 'A'.
					Set<String> ignoraItens = new HashSet<String>();
					ignoraItens.add( "ACEITEITORC" );
					ignoraItens.add( "APROVITORC" );
					ignoraItens.add( "EMITITORC" );
					ignoraItens.add( "CANCITORC" );
					ignoraItens.add( "FATITORC" );
					ignoraItens.add( "STATUSITORC" );
					ignoraItens.add( "DTINS" );					
					ignoraItens.add( "HINS" );					
					ignoraItens.add( "IDUSUINS" );					
					ignoraItens.add( "DTALT" );					
					ignoraItens.add( "HALT" );					
					ignoraItens.add( "IDUSUALT" );					

					
					sSQLInsert = itensOrigem.gerarInsert( "VDITORCAMENTO", rsItens , ignoraItens );
					sSQLInsert = itensOrigem.ajustaCampo( sSQLInsert, "CODORC", iCodOrcNovo+"" );
					sSQLInsert = itensOrigem.ajustaCampo( sSQLInsert, "CODITORC",  codItOrcNovo+"");
					sSQLInsert = itensOrigem.ajustaCampo( sSQLInsert, "CANCITORC", "'N'" );
					
					sSQLInsert = itensOrigem.ajustaCampo( sSQLInsert, "ACEITEITORC", "'N'" );
					sSQLInsert = itensOrigem.ajustaCampo( sSQLInsert, "APROVITORC", "'N'" );
					sSQLInsert = itensOrigem.ajustaCampo( sSQLInsert, "FATITORC", "'N'" );
					sSQLInsert = itensOrigem.ajustaCampo( sSQLInsert, "STATUSITORC", "'A'" );
						

					MakerSQL itemDestino = new MakerSQL(connDestino, sSQLInsert, 6);

					itemDestino.montaStatement();
					itemDestino.executaStatement();
					codItOrcNovo++;
				}
				itensOrigem.encerraStatement();
				
				
				// Header and items on the destination are committed together here; an exception
				// before this point leads to the rollback in the catch.
				if( !connDestino.getAutoCommit() ) {
					connDestino.commit();
				}

				Funcoes.mensagemInforma( null, "Orçamento " + iCodOrc + " copiado com sucesso para o nº " + iCodOrcNovo + "." );
			} else {
				Funcoes.mensagemInforma( null, "Orçamento não encontrado na origem: " + iCodOrc );
				iCodOrcNovo = 0;
			}
		} catch( Exception err ) {

			// The error is reported against connOrigem, and any failure during the destination
			// rollback is swallowed.
			Funcoes.mensagemErro(null, "Erro ao copiar o Orçamento!\n"	+ err.toString(), true, connOrigem, err);

			err.printStackTrace();

			iCodOrcNovo = 0;

			try {
				if (!connDestino.getAutoCommit()) {
					connDestino.rollback();
				}
			} catch (Exception e) {

			}

		}

		return iCodOrcNovo;	
	}

	/**
	 * Counts budgets of the company and VDORCAMENTO master branch with DTORC in the range, both
	 * ends included by BETWEEN. Errors are only printed and give 0, and no commit is issued.
	 */
	public static int getQtdOrcamentos(Connection con, Date dIni, Date dFim ){
		PreparedStatement ps = null;
		ResultSet rs = null;
		int iRetorno = 0;
		try {			
			ps = con.prepareStatement( "SELECT COUNT(*) FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND DTORC BETWEEN ? AND ?");

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setDate(3, Funcoes.dateToSQLDate(dIni));
			ps.setDate(4, Funcoes.dateToSQLDate(dFim));

			rs = ps.executeQuery();

			if (rs.next()){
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
	 * Sums VLRLIQORC for the same range and scope as getQtdOrcamentos. An empty range makes SUM
	 * return SQL NULL, which is returned as BigDecimal.ZERO; errors are only printed and also give
	 * zero.
	 */
	public static BigDecimal getTotalOrcamentos(Connection con, Date dIni, Date dFim ){
		PreparedStatement ps = null;
		ResultSet rs = null;
		BigDecimal bRetorno = BigDecimal.ZERO;
		try {			
			ps = con.prepareStatement( "SELECT SUM(VLRLIQORC) FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND DTORC BETWEEN ? AND ?");

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setDate(3, Funcoes.dateToSQLDate(dIni));
			ps.setDate(4, Funcoes.dateToSQLDate(dFim));

			rs = ps.executeQuery();

			if (rs.next()){
				// getBigDecimal is read twice; the first read only tests for NULL.
				if (rs.getBigDecimal( 1 )!=null) {
					bRetorno = rs.getBigDecimal(1);	
				}
				
			}
			rs.close();
			ps.close();			

		} catch (SQLException err) {
			err.printStackTrace();				
		}
		return bRetorno;

	}
	

}
