/*
 * Edits an existing receivable installment and its parent receivable, and looks up a client's
 * latest receivable code. editar takes the row values indexed by EColEdit and shows them in a
 * DLEditaRec dialog. When the user confirms, it reads the dialog's values indexed by EColRet and
 * writes them with two UPDATE statements: first FNITRECEBER for the installment, then FNRECEBER
 * for client, seller and route. Every key is scoped by Aplicativo.iCodEmp and by the branch that
 * ListaCampos.getMasterFilial gives for the referenced table. Errors are reported through
 * Funcoes.mensagemErro and are not rethrown.
 */
package erp.funcoes;

import erp.base.DLEditaRec;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import javax.swing.ImageIcon;

import org.elsatia.componentes.ListaCampos;

public class FuncoesRecebimentos {
	
	/**
	 * Positions of the values in the array editar receives and hands to the dialog; the constant
	 * order is the array index, so reordering or inserting constants shifts every lookup.
	 */
	public enum EColEdit{
		CODCLI, RAZCLI, NUMCONTA, CODPLAN, CODCC, DOC, DTEMIS, DTVENC, VLRJUROS, VLRDESC, VLRDEVOLUCAO, VLRPARC, OBS, CODBANCO, CODTPCOB, DESCTPCOB,
		CODVEND, CODCARTCOB, DESCCARTCOB, CODROTA, NUMBOLETOITREC, DESCPONT, INSTREMESSA, CODRETORNO, DOCBOLETO, DTREMESSA, DTRETORNO;
	}
	
	/**
	 * Positions of the values the dialog returns, in a different order from EColEdit; editar reads
	 * each field by ordinal, so this order has to line up with the array DLEditaRec.getValores
	 * returns.
	 */
	public enum EColRet{
		NUMCONTA, CODPLAN, CODCC, DOC, VLRJUROS, VLRDESC, VLRDEVOLUCAO, DTVENC, OBS, CODBANCO, CODTPCOB,
		CODVEND, CODCARTCOB, CODROTA, NUMBOLETOITREC, DESCPONT, VLRPARC, DTEMIS, INSTREMESSA, CODRETORNO, DOCBOLETO, DTREMESSA, CODCLI;
	}
	
	/**
	 * Returns the highest CODREC for the client within the current company and the FNRECEBER
	 * master branch, or 0 when the query fails or finds no receivable (MAX yields SQL NULL, which
	 * getInt reads as 0); for example, receivables 10 and 15 give 15.
	 */
	public static int getCodRec(Connection con, int iCodCli) {
		int iRetorno = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		sSQL.append("SELECT MAX(CODREC) FROM FNRECEBER WHERE CODCLI=? AND CODEMPCL=? AND CODFILIALCL=? ");
		try {
			ps = con.prepareStatement( sSQL.toString() );
		    ps.setInt( 1, iCodCli );
		    ps.setInt( 2, Aplicativo.iCodEmp );
		    ps.setInt( 3, ListaCampos.getMasterFilial( "FNRECEBER" ) );
		    rs = ps.executeQuery();
	        if ( rs.next() )
	        	iRetorno = rs.getInt( 1 );
	        // Commits when auto-commit is off, ending the transaction this read opened.
	        if ( !con.getAutoCommit() )
	    		con.commit();
		}
		catch (SQLException err) {
		    err.printStackTrace();
		    Funcoes.mensagemErro( null, "Erro ao buscar o código da Conta a receber!\n"+ err.getMessage(), true, con, err );
		}
		finally{
			// Closes the result set before the statement; close errors are only printed, so the
			// returned value is unaffected.
			try {
				if(rs != null) rs.close();
				if(ps != null) ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		return iRetorno;
	}
	
	/**
	 * Edits installment iNParcItRec of receivable iCodRec; nothing is written unless the user
	 * confirms the dialog, and a status of "RP" refuses the edit with an error message.
	 */
	public static void editar(Component comp, Connection con, String sStatus, int iCodRec, int iNParcItRec, Object[] sVals){
		
		// Runs before the status check, so this message appears on every call.
		Funcoes.mensagemInforma(null, "Chegamos em FuncoesRecebimentos.editar()...");
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		Object[] sRets = null;
		DLEditaRec dl = null;
		ImageIcon imgStatusAt = null;
		BigDecimal VLREMPARCPAG = new BigDecimal( 0 );
		
		try {
			
			// sStatus must not be null, or equals throws and the outer catch only prints the trace
			// and returns.
			if ( sStatus.equals( "RP" ) ) {
			
				Funcoes.mensagemErro( comp, "NÃO É POSSIVEL EDITAR.\nA PARCELA JÁ FOI PAGA.");
			} 
			else{
				// The bank code from the input row is cast to String for the dialog constructor;
				// any other type throws ClassCastException, which the outer handler catches.
				dl = new DLEditaRec( comp, true, (String) sVals[EColEdit.CODBANCO.ordinal()]);
				dl.setValores( sVals );
				dl.setConexao( con );
				dl.setVisible( true );
				// dl.OK is read right after setVisible(true) returns; when it is false nothing is
				// updated and the dialog is just disposed.
				if (dl.OK) {
					sRets = dl.getValores();
				
					/***************************
					 * EDIÇÃO DA TABELA ITRECEBER *
					 ***************************/
					sSQL.append( "UPDATE FNITRECEBER SET ");
					// The statement has thirty-five placeholders, 31 SET values then four keys,
					// and the binding below fills them with ind in this exact column order, so a
					// new column needs its setter at the matching position.
					sSQL.append( "NUMCONTA=?, CODEMPCA=?, CODFILIALCA=?, CODPLAN=?, CODEMPPN=?, CODFILIALPN=?, " );
					sSQL.append( "CODCC=?, CODEMPCC=?, CODFILIALCC=?, DOCLANCAITREC=?, VLRJUROSITREC=?, VLRDEVITREC=?, ");
					sSQL.append( "VLRDESCITREC=?, DTVENCITREC=?, OBSITREC=?, CODEMPBO=?, CODFILIALBO=?, CODBANCO=?, " );
					sSQL.append( "CODEMPTC=?, CODFILIALTC=?,CODTIPOCOB=?, " );
					sSQL.append( "CODEMPCB=?, CODFILIALCB=?, CODCARTCOB=?, NUMBOLETOITREC=?, DESCPONT=?, " );
					sSQL.append( "VLRPARCITREC=?, DTITREC=?, INSTREMESSA=?, DOCBOLETO=?, DTREMESSA=? " );
					sSQL.append( "WHERE CODREC=? AND NPARCITREC=? AND CODEMP=? AND CODFILIAL=?");
												
					try {
						ps = con.prepareStatement( sSQL.toString() );
						// ind advances once per placeholder in both branches of each field, so an
						// empty field still uses up its slots; after the WHERE keys it ends at 36.
						int ind = 1;
						// Foreign keys are bound as a group: an empty code nulls the code and its
						// company and branch columns together, otherwise all three are set.
						if ( "".equals( sRets[ EColRet.NUMCONTA.ordinal() ] ) ){
							ps.setNull( ind++, Types.CHAR );
							ps.setNull( ind++, Types.INTEGER );
							ps.setNull( ind++, Types.INTEGER );
						}else{
							ps.setString( ind++, (String) sRets[ EColRet.NUMCONTA.ordinal() ]);
							ps.setInt( ind++, Aplicativo.iCodEmp );
							ps.setInt( ind++, ListaCampos.getMasterFilial( "FNCONTA" ) );
						}
						// CODPLAN, CODCC, DOC and INSTREMESSA are compared after String.valueOf
						// and trim, so whitespace-only text counts as empty; the other fields
						// match only the exact empty string.
						if ( "".equals( String.valueOf( sRets[ EColRet.CODPLAN.ordinal() ] ).trim() )){
							ps.setNull( ind++, Types.CHAR );
							ps.setNull( ind++, Types.INTEGER );
							ps.setNull( ind++, Types.INTEGER );
						}else{
							ps.setString( ind++, (String) sRets[ EColRet.CODPLAN.ordinal() ] );
							ps.setInt( ind++, Aplicativo.iCodEmp );
							ps.setInt( ind++, ListaCampos.getMasterFilial( "FNPLANEJAMENTO" ) );
						}
						if ( "".equals( String.valueOf(sRets[ EColRet.CODCC.ordinal() ] ).trim() )){
							ps.setNull( ind++, Types.CHAR );
							ps.setNull( ind++, Types.INTEGER );
							ps.setNull( ind++, Types.INTEGER );
						}else{
							ps.setString( ind++, (String) sRets[ EColRet.CODCC.ordinal() ]);
							ps.setInt( ind++, Aplicativo.iCodEmp );
							ps.setInt( ind++, ListaCampos.getMasterFilial( "FNCC" ) );
						}
						if ( "".equals( String.valueOf(sRets[ EColRet.DOC.ordinal() ]).trim() )){
							ps.setNull( ind++, Types.CHAR );
						}else{
							ps.setString( ind++, (String) sRets[ EColRet.DOC.ordinal() ]);
						}
						// A BigDecimal never equals "", so numeric values go to setBigDecimal;
						// only an empty string from the dialog becomes NULL.
						if ( "".equals( sRets[ EColRet.VLRJUROS.ordinal() ]) ){
							ps.setNull( ind++, Types.DECIMAL);	
						}else {
							ps.setBigDecimal( ind++, (BigDecimal) sRets[ EColRet.VLRJUROS.ordinal() ]);	
						}
						if ( "".equals( sRets[ EColRet.VLRDEVOLUCAO.ordinal() ]) ){
							ps.setNull( ind++, Types.DECIMAL);	
						}else {
							ps.setBigDecimal( ind++, (BigDecimal)sRets[ EColRet.VLRDEVOLUCAO.ordinal() ]);	
						}
						if ( "".equals( sRets[ EColRet.VLRDESC.ordinal() ]) ){
							ps.setNull( ind++, Types.DECIMAL);	
						}else {
							ps.setBigDecimal( ind++, (BigDecimal)sRets[ EColRet.VLRDESC.ordinal() ]);	
						}
						// Dates become NULL when missing or empty; otherwise they must be
						// java.util.Date and are converted with Funcoes.dateToSQLDate.
						if (( sRets[ EColRet.DTVENC.ordinal() ] == null ) || ( "".equals( sRets[ EColRet.DTVENC.ordinal() ]) )) {
							ps.setNull( ind++, Types.DATE);
						}else{
							ps.setDate( ind++, Funcoes.dateToSQLDate((Date)sRets[ EColRet.DTVENC.ordinal() ]));
						}
						if ( "".equals( sRets[ EColRet.OBS.ordinal() ]) ){
							ps.setNull( ind++, Types.CHAR);	
						}else {
							ps.setString( ind++, (String) sRets[ EColRet.OBS.ordinal() ]);	
						}
						// Here company and branch come before the bank code, matching CODEMPBO,
						// CODFILIALBO, CODBANCO in the SQL, unlike the account, plan and cost
						// center groups, where the code comes first.
						if ( "".equals( sRets[ EColRet.CODBANCO.ordinal() ] )){
							ps.setNull( ind++, Types.INTEGER );
							ps.setNull( ind++, Types.INTEGER );
							ps.setNull( ind++, Types.CHAR );
						}else{
							ps.setInt( ind++, Aplicativo.iCodEmp );
							ps.setInt( ind++, ListaCampos.getMasterFilial( "FNBANCO" ) );
							ps.setString( ind++, (String) sRets[ EColRet.CODBANCO.ordinal() ]);
						}
						if ( "".equals( sRets[ EColRet.CODTPCOB.ordinal() ]) ){
							ps.setNull( ind++, Types.INTEGER);
							ps.setNull( ind++, Types.INTEGER);
							ps.setNull( ind++, Types.INTEGER);
						}else{
							ps.setInt( ind++, Aplicativo.iCodEmp );
							ps.setInt( ind++, ListaCampos.getMasterFilial( "FNTIPOCOB" ) );
							// The collection type code is parsed to int; a non-numeric value
							// throws NumberFormatException, caught below, and the installment
							// update is skipped with an error message.
							ps.setInt( ind++, Integer.parseInt( (String) sRets[ EColRet.CODTPCOB.ordinal()] ));
						}
						if ( "".equals( sRets[ EColRet.CODCARTCOB.ordinal() ] )){
							ps.setNull( ind++, Types.INTEGER );
							ps.setNull( ind++, Types.INTEGER );
							ps.setNull( ind++, Types.CHAR );
						}else{
							ps.setInt( ind++, Aplicativo.iCodEmp );
							ps.setInt( ind++, ListaCampos.getMasterFilial( "FNCARTCOB" ) );
							ps.setString( ind++, (String) sRets[ EColRet.CODCARTCOB.ordinal() ]);
						}
						if ( "".equals( sRets[ EColRet.NUMBOLETOITREC.ordinal()] )){
							ps.setNull( ind++, Types.CHAR);
						}else{
							ps.setString( ind++, (String) sRets[ EColRet.NUMBOLETOITREC.ordinal() ]);
						}
						if ( "".equals( sRets[ EColRet.DESCPONT.ordinal() ] ) ){
							ps.setNull( ind++, Types.CHAR);
						}else{
							ps.setString( ind++, (String) sRets[ EColRet.DESCPONT.ordinal() ]);
						}
						if ( "".equals( sRets[ EColRet.VLRPARC.ordinal()] )){
							ps.setNull( ind++, Types.DECIMAL);	
						}else{
							ps.setBigDecimal( ind++, (BigDecimal)sRets[ EColRet.VLRPARC.ordinal() ]);	
						}
						if (( sRets[ EColRet.DTEMIS.ordinal() ] == null ) || ( "".equals( sRets[ EColRet.DTEMIS.ordinal()] )) ) {
							ps.setNull( ind++, java.sql.Types.DATE );
						}else{
							ps.setDate( ind++, Funcoes.dateToSQLDate((Date)sRets[ EColRet.DTEMIS.ordinal() ]));
						}
						if ( "".equals( String.valueOf(sRets[ EColRet.INSTREMESSA.ordinal() ]).trim() )){
							ps.setNull( ind++, Types.CHAR );
						}else{
							ps.setString( ind++, (String) sRets[ EColRet.INSTREMESSA.ordinal() ]);
						}
						if ( "".equals( sRets[ EColRet.DOCBOLETO.ordinal()] )){
							ps.setNull( ind++, Types.CHAR);
						}else{
							ps.setString( ind++, (String) sRets[ EColRet.DOCBOLETO.ordinal() ]);
						}
						if (( sRets[ EColRet.DTREMESSA.ordinal() ] == null ) || ( "".equals( sRets[ EColRet.DTREMESSA.ordinal()] )) ) {
							ps.setNull( ind++, java.sql.Types.DATE );
						}else{
							ps.setDate( ind++, Funcoes.dateToSQLDate((Date)sRets[ EColRet.DTREMESSA.ordinal() ]));
						}
						
						// Row key: receivable code, installment number, company and the FNRECEBER
						// master branch.
						ps.setInt( ind++, iCodRec );
						ps.setInt( ind++, iNParcItRec );
						ps.setInt( ind++, Aplicativo.iCodEmp );
						ps.setInt( ind++, ListaCampos.getMasterFilial( "FNRECEBER" ) );
						ps.executeUpdate();		
					} catch (Exception err) {
						Funcoes.mensagemErro( comp, "Erro ao editar parcela!\n"+err.getMessage(), true, con, err );
						err.printStackTrace();
					}
										
					/***************************
					 * EDIÇÃO DA TABELA RECEBER *
					 ***************************/
					sSQL.delete( 0, sSQL.length() );
					// The buffer was emptied just before, so this same StringBuffer holds only the
					// second statement.
					sSQL.append("UPDATE FNRECEBER SET ");
					// Twelve placeholders: the client, seller and route groups (each company,
					// branch, code), then the three key columns.
					sSQL.append("CODEMPCL=?, CODFILIALCL=?, CODCLI=?, CODEMPVD=?, CODFILIALVD=?, CODVEND=?, ");
					sSQL.append("CODEMPRO=?, CODFILIALRO=?, CODROTA=? ");
					sSQL.append("WHERE CODREC=? AND CODEMP=? AND CODFILIAL=?");
										
					try {
						ps = con.prepareStatement( sSQL.toString() );
						int ind = 1;
						ps.setInt( ind++, Aplicativo.iCodEmp );
	    				ps.setInt( ind++, ListaCampos.getMasterFilial( "VDCLIENTE" ));
	    				// The client code has no empty branch and is always parsed, so an empty or
	    				// non-numeric value throws and this update is skipped with an error.
	    				ps.setInt( ind++, Integer.parseInt( (String) sRets[ EColRet.CODCLI.ordinal() ] ));
	    				if ( "".equals( sRets[ EColRet.CODVEND.ordinal() ] ) ){
	    					ps.setNull( ind++, Types.INTEGER );
	    					ps.setNull( ind++, Types.INTEGER );
	    					ps.setNull( ind++, Types.INTEGER );
						}else{
							ps.setInt( ind++, Aplicativo.iCodEmp );
							ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDEDOR" ) );
							ps.setInt( ind++, Integer.parseInt( (String) sRets[ EColRet.CODVEND.ordinal() ] ));
						}
						if ( "".equals( sRets[ EColRet.CODROTA.ordinal() ] ) ){
							ps.setNull( ind++, Types.INTEGER );
							ps.setNull( ind++, Types.INTEGER );
							ps.setNull( ind++, Types.INTEGER );
						}else{
							ps.setInt( ind++, Aplicativo.iCodEmp );
							ps.setInt( ind++, ListaCampos.getMasterFilial( "VDROTA" ));
							ps.setInt( ind++, Integer.parseInt( (String) sRets[ EColRet.CODROTA.ordinal() ] ));
						}
						ps.setInt( ind++, iCodRec );
						ps.setInt( ind++, Aplicativo.iCodEmp );
						ps.setInt( ind++, ListaCampos.getMasterFilial( "FNRECEBER" ) );
						ps.executeUpdate();
					} catch (Exception err) {
						Funcoes.mensagemErro( comp, "Erro ao editar Recebimento!\n"+err.getMessage(), true, con, err );
						err.printStackTrace();
					}
				}
				// Disposed whether or not the user confirmed.
				dl.dispose();
			}
		}catch(Exception e){
			// Exceptions outside the two update blocks are only printed; the method returns
			// without showing a message.
			e.printStackTrace();
			return;
		}finally{
			ps = null;
			sSQL = null;
			sVals = new String[13];
			sRets = null;
			dl = null;
			imgStatusAt = null;
			VLREMPARCPAG = null;
		}
	}
}
