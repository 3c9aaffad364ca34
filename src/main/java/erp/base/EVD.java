/*
 * Shared base for sales-document forms that have a header and item lines. Subclasses supply the
 * document keys, the item's discount fields and the password texts through the abstract getters.
 * This class does the lookups and calculations on the inherited connection con and detail list
 * lcDet. Value helpers round to the financial decimal places. Queries bind company and master
 * branch through setChave, find a table's own key column through the database metadata, and commit
 * after reading when auto-commit is off. SQL errors are shown to the user, and the method returns
 * its default instead of throwing.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;
import erp.telas.EPasswordM1;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ObjetoCustosProd;

/** Base das telas de documento de venda (cabeçalho e itens): preço, desconto, senha, observações e códigos. */
public abstract class EVD extends EDetalhe {

	private static final long serialVersionUID = 1L;

	/**
	 * Quantity and financial decimal places are copied from Aplicativo when the form is built; the
	 * value helpers round to casasDecFin.
	 */
	protected int casasDec = Aplicativo.casasDec;

	protected int casasDecFin = Aplicativo.casasDecFin;

	protected boolean bDescItemEmVerificacao = false;

	protected boolean bDescItemValidado = false;

	protected boolean bDescItemVerificado = false;

	/**
	 * Only stored and returned here, through setReCalcPreco and podeReCalcPreco; starts false.
	 */
	private boolean bReCalcPreco = false;

	/** Produto, cliente, plano de pagamento, tipo de movimento e documento, com empresa e filial de cada um. */
	public abstract int[] getParansPreco();

	public abstract void setParansPreco( BigDecimal bdPreco );

	public abstract void setLog( String[] sValores );

	/** Campos do item: texto do desconto, preço, valor do desconto e quantidade. */
	public abstract Vector<?> getParansDesconto();

	public abstract String[] getParansPass();

	public void setReCalcPreco( boolean bReCalc ) {
		bReCalcPreco = bReCalc;
	}

	public boolean podeReCalcPreco() {
		return bReCalcPreco;
	}

	/**
	 * A null price or quantity counts as zero. For example, 2.50 times 3 gives 7.50, rounded half
	 * up to casasDecFin places.
	 */
	protected BigDecimal calcVlrProd( BigDecimal bdPreco, BigDecimal bdQtd ) {
		return nz( bdPreco ).multiply( nz( bdQtd ) ).setScale( casasDecFin, RoundingMode.HALF_UP );
	}

	/**
	 * Gross value minus discount, with nulls as zero: 7.50 less 0.75 gives 6.75.
	 */
	protected BigDecimal calcVlrTotalProd( BigDecimal bdVlrProd, BigDecimal bdVlrDesc ) {
		return nz( bdVlrProd ).subtract( nz( bdVlrDesc ) ).setScale( casasDecFin, RoundingMode.HALF_UP );
	}

	/**
	 * Sem tabela, põe no item o preço base do produto. Com a tabela do documento, refaz preço e valores
	 * de todos os itens gravados do documento (tabela de itens VDIT...).
	 */
	protected void calcVlrItem( String sTabela, boolean bTodos ) {
		// Index 0 is read as the product code, and indices 12, 13 and 14 as the document code,
		// company and branch.
		int[] iParans = getParansPreco();
		try {
			// Without a table, or when only the current item is wanted, the item gets the
			// product's base price through setParansPreco and nothing is written.
			if ( sTabela == null || !bTodos ) {
				setParansPreco( getPrecoBase( iParans[ 0 ] ) );
				return;
			}
			// Table and column names are built from the key. For a table VDOS keyed by CODOS, the
			// suffix is OS, the items table is VDITOS, and the columns are CODITOS, QTDITOS,
			// VLRDESCITOS, PRECOITOS, VLRPRODITOS and VLRLIQITOS.
			String sSuf = getColunaPK( sTabela ).substring( 3 );
			String sTabIt = sTabela.substring( 0, 2 ) + "IT" + sTabela.substring( 2 );
			String sIt = "IT" + sSuf;
			PreparedStatement ps = con.prepareStatement( "SELECT COD" + sIt + ", CODPROD, QTD" + sIt + ", VLRDESC" + sIt + " FROM " + sTabIt
					+ " WHERE CODEMP=? AND CODFILIAL=? AND COD" + sSuf + "=?" );
			PreparedStatement psUp = con.prepareStatement( "UPDATE " + sTabIt + " SET PRECO" + sIt + "=?, VLRPROD" + sIt + "=?, VLRLIQ" + sIt
					+ "=? WHERE CODEMP=? AND CODFILIAL=? AND COD" + sSuf + "=? AND COD" + sIt + "=?" );
			ps.setInt( 1, iParans[ 13 ] );
			ps.setInt( 2, iParans[ 14 ] );
			ps.setInt( 3, iParans[ 12 ] );
			ResultSet rs = ps.executeQuery();
			// Items are read into memory and the select is closed before any update runs on the
			// same table, so the updates never run while that result set is open.
			Vector<Object[]> vItens = new Vector<Object[]>();
			while ( rs.next() ) {
				vItens.add( new Object[] { rs.getInt( 1 ), rs.getInt( 2 ), rs.getBigDecimal( 3 ), rs.getBigDecimal( 4 ) } );
			}
			rs.close();
			ps.close();
			// Each stored item gets its product's base price again. The gross value is recomputed
			// from the stored quantity, and the net value keeps the stored discount: base 10.00,
			// quantity 4 and discount 5.00 give 40.00 and 35.00.
			for ( Object[] oIt : vItens ) {
				BigDecimal bdPreco = getPrecoBase( (Integer) oIt[ 1 ] );
				BigDecimal bdVlrProd = calcVlrProd( bdPreco, (BigDecimal) oIt[ 2 ] );
				psUp.setBigDecimal( 1, bdPreco );
				psUp.setBigDecimal( 2, bdVlrProd );
				psUp.setBigDecimal( 3, calcVlrTotalProd( bdVlrProd, (BigDecimal) oIt[ 3 ] ) );
				psUp.setInt( 4, iParans[ 13 ] );
				psUp.setInt( 5, iParans[ 14 ] );
				psUp.setInt( 6, iParans[ 12 ] );
				psUp.setInt( 7, (Integer) oIt[ 0 ] );
				psUp.executeUpdate();
			}
			psUp.close();
			// Commit only when the connection leaves transactions to the caller; with auto-commit,
			// each update was already final.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao calcular o preço dos itens!\n" + err.getMessage(), true, con, err );
		}
	}

	/**
	 * Reads the base price from EQPRODUTO under the product table's master branch. Returns zero
	 * when the product is missing or has no price, so callers never get null.
	 */
	private BigDecimal getPrecoBase( int iCodProd ) throws SQLException {
		BigDecimal bdPreco = BigDecimal.ZERO;
		PreparedStatement ps = con.prepareStatement( "SELECT PRECOBASEPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
		ps.setInt( 3, iCodProd );
		ResultSet rs = ps.executeQuery();
		if ( rs.next() && rs.getBigDecimal( 1 ) != null ) {
			bdPreco = rs.getBigDecimal( 1 );
		}
		rs.close();
		ps.close();
		return bdPreco;
	}

	/** Lote do produto que vence primeiro; com bSaldo, só entre os lotes com saldo. Vazio se não houver. */
	protected String getLote( int iCodProd, boolean bSaldo ) {
		// Stays empty when no lot matches or the query fails.
		String sLote = "";
		try {
			// Earliest expiry comes first, so FIRST 1 picks the lot that expires soonest. With
			// bSaldo, only lots with a positive net balance qualify.
			PreparedStatement ps = con.prepareStatement( "SELECT FIRST 1 CODLOTE FROM EQLOTE WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?"
					+ ( bSaldo ? " AND SLDLIQLOTE>0" : "" ) + " ORDER BY VENCTOLOTE" );
			setChave( ps, 1, "EQLOTE", iCodProd );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				sLote = rs.getString( 1 ).trim();
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o lote do produto!\n" + err.getMessage(), true, con, err );
		}
		return sLote;
	}

	/** Produto, almoxarifado e preço: recusa o preço abaixo do custo médio do produto. */
	protected boolean testaLucro( Object[] oParans ) {
		// oParans[1] and oParans[0] go to ObjetoCustosProd in that order. The price at index 2,
		// null as zero, is then compared with the cost it returns.
		BigDecimal bdCusto = new ObjetoCustosProd( (Integer) oParans[ 1 ], (Integer) oParans[ 0 ], con ).getCustoMPMProd();
		// A price equal to the cost passes; only a lower one is refused, after the user is told
		// the cost.
		if ( nz( (BigDecimal) oParans[ 2 ] ).compareTo( bdCusto ) < 0 ) {
			Funcoes.mensagemInforma( this, "Preço abaixo do custo do produto (" + bdCusto + ")!" );
			return false;
		}
		return true;
	}

	/** Descontos em cascata (ex.: 10+5) sobre o valor bruto do item; grava o texto e o valor do desconto. */
	protected void mostraTelaDesconto() {
		// Vector order: 0 is the discount text field, 1 the price, 2 the discount value, 3 the
		// quantity.
		Vector<?> vParans = getParansDesconto();
		JTextFieldPad txtStrDesc = (JTextFieldPad) vParans.elementAt( 0 );
		String sDesc = JOptionPane.showInputDialog( this, "Descontos em % (ex.: 10+5):", txtStrDesc.getVlrString().trim() );
		// Cancel returns null and leaves both fields unchanged.
		if ( sDesc == null ) {
			return;
		}
		BigDecimal bdBruto = calcVlrProd( ( (JTextFieldPad) vParans.elementAt( 1 ) ).getVlrBigDecimal(), ( (JTextFieldPad) vParans.elementAt( 3 ) ).getVlrBigDecimal() );
		BigDecimal bdResto = bdBruto;
		try {
			// Each percentage applies to what is left after the previous one: gross 200.00 with
			// 10+5 gives 180.00, then 171.00, so the discount is 29.00, not 30.00. Blank parts, as
			// in 10++5, are skipped, and a comma is read as the decimal point.
			for ( String sPerc : sDesc.split( "\\+" ) ) {
				if ( sPerc.trim().length() > 0 ) {
					bdResto = bdResto.subtract( bdResto.multiply( new BigDecimal( sPerc.trim().replace( ',', '.' ) ) ).divide( new BigDecimal( 100 ) ) );
				}
			}
		} catch ( NumberFormatException err ) {
			Funcoes.mensagemErro( this, "Desconto inválido: " + sDesc );
			return;
		}
		// The text is stored trimmed. The discount value is the gross minus the remainder, rounded
		// to casasDecFin places.
		txtStrDesc.setVlrString( sDesc.trim() );
		( (JTextFieldPad) vParans.elementAt( 2 ) ).setVlrBigDecimal( bdBruto.subtract( bdResto ).setScale( casasDecFin, RoundingMode.HALF_UP ) );
	}

	/** Edita a descrição complementar do item; vazia, começa pela descrição do produto. */
	protected void mostraTelaDescricao( JTextAreaPad txaDesc, Integer iCodProd, String sDescProd ) {
		String sTexto = txaDesc.getVlrString();
		// An empty or blank stored description starts the editor with the product description;
		// otherwise the stored text is edited.
		JTextArea txa = new JTextArea( sTexto == null || sTexto.trim().equals( "" ) ? sDescProd : sTexto, 8, 50 );
		txa.setLineWrap( true );
		if ( JOptionPane.showConfirmDialog( this, new JScrollPane( txa ), "Descrição complementar do produto " + iCodProd,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) == JOptionPane.OK_OPTION ) {
			// The item list is put in edit mode before the text changes, unless it is already
			// editing or inserting, so the change is posted with the item.
			if ( lcDet.getStatus() != ListaCampos.LCS_EDIT && lcDet.getStatus() != ListaCampos.LCS_INSERT ) {
				lcDet.edit();
			}
			txaDesc.setVlrString( txa.getText() );
		}
	}

	/** Percentual acima do máximo: só passa com a senha de gerente. */
	protected boolean aprovarDescontoSePermitido( Component cOrig, BigDecimal bdPerc, String[] sParansPass, Connection cn ) {
		// Always asks for the password. The percentage and the two texts of sParansPass only build
		// the message, and the result is the dialog's OK flag read before it is disposed.
		EPasswordM1 fpw = new EPasswordM1( cOrig, 6, "Desconto de " + nz( bdPerc ) + "% no " + sParansPass[ 0 ] + " " + sParansPass[ 1 ], cn );
		fpw.execShow();
		boolean bRet = fpw.OK;
		fpw.dispose();
		return bRet;
	}

	/** Observação do documento (coluna OBS + sufixo da chave, ex.: CODOS -> OBSOS), editada e gravada. */
	protected void mostraObs( String sTabela, Integer iCod ) {
		// A null or zero code means no document is loaded, so nothing is read or shown.
		if ( iCod == null || iCod.intValue() == 0 ) {
			return;
		}
		try {
			String sPK = getColunaPK( sTabela );
			// The column name comes from the key column minus its first three letters: CODOS gives
			// OBSOS.
			String sObs = "OBS" + sPK.substring( 3 );
			String sWhere = " WHERE CODEMP=? AND CODFILIAL=? AND " + sPK + "=?";
			PreparedStatement ps = con.prepareStatement( "SELECT " + sObs + " FROM " + sTabela + sWhere );
			setChave( ps, 1, sTabela, iCod );
			ResultSet rs = ps.executeQuery();
			// A missing row or null column starts the editor empty.
			JTextArea txa = new JTextArea( rs.next() && rs.getString( 1 ) != null ? rs.getString( 1 ) : "", 10, 50 );
			rs.close();
			ps.close();
			txa.setLineWrap( true );
			if ( JOptionPane.showConfirmDialog( this, new JScrollPane( txa ), "Observações", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE ) == JOptionPane.OK_OPTION ) {
				// The text is written back only on OK. Its parameter comes first, so the key binds
				// from position 2.
				ps = con.prepareStatement( "UPDATE " + sTabela + " SET " + sObs + "=?" + sWhere );
				ps.setString( 1, txa.getText() );
				setChave( ps, 2, sTabela, iCod );
				ps.executeUpdate();
				ps.close();
			}
			// Commit runs even when the dialog was cancelled, ending the read when auto-commit is
			// off.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao gravar as observações!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Mostra as observações do cadastro do cliente, se houver, na posição e tamanho dados. */
	protected void mostraObsCli( int iCodCli, Point pPos, Dimension dTam ) {
		String sObs = null;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT OBSCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?" );
			setChave( ps, 1, "VDCLIENTE", iCodCli );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				sObs = rs.getString( 1 );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar as observações do cliente!\n" + err.getMessage(), true, con, err );
		}
		// No dialog opens when the client has no observations, the text is blank, or the query
		// failed.
		if ( sObs == null || sObs.trim().equals( "" ) ) {
			return;
		}
		JTextArea txa = new JTextArea( sObs );
		txa.setEditable( false );
		txa.setLineWrap( true );
		JDialog dl = new JDialog( SwingUtilities.getWindowAncestor( this ), "Observações do cliente" );
		dl.add( new JScrollPane( txa ) );
		// pPos is taken as relative to the parent and converted in place to screen coordinates, so
		// the caller's Point changes. When the parent isn't showing, the point is used as given.
		if ( getParent() != null && getParent().isShowing() ) {
			SwingUtilities.convertPointToScreen( pPos, getParent() );
		}
		dl.setBounds( pPos.x, pPos.y, dTam.width, dTam.height );
		// The dialog is modeless and read-only, so the form stays usable while it is open.
		dl.setVisible( true );
	}

	/** Maior código gravado na tabela para a empresa e filial (0 se vazia). */
	protected Integer getUltCodigo( String sTabela ) {
		int iRet = 0;
		try {
			// MAX over no rows gives NULL, which getInt reads as 0; an error also leaves 0.
			PreparedStatement ps = con.prepareStatement( "SELECT MAX(" + getColunaPK( sTabela ) + ") FROM " + sTabela + " WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( sTabela ) );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				iRet = rs.getInt( 1 );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o último código de " + sTabela + "!\n" + err.getMessage(), true, con, err );
		}
		return Integer.valueOf( iRet );
	}

	/** Próximo código livre da tabela. */
	protected Integer testaCodPK( String sTabela ) {
		// One above the current maximum: 41 gives 42. An empty table or a failed query gives 1.
		return Integer.valueOf( getUltCodigo( sTabela ).intValue() + 1 );
	}

	/** Coluna da chave primária que não é CODEMP nem CODFILIAL. */
	private String getColunaPK( String sTabela ) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		// Keeps the last key column that isn't CODEMP or CODFILIAL. A table with none throws, and
		// callers report that as an SQL error.
		ResultSet rs = md.getPrimaryKeys( null, null, sTabela );
		String sCol = null;
		while ( rs.next() ) {
			String s = rs.getString( "COLUMN_NAME" ).trim();
			if ( !s.equals( "CODEMP" ) && !s.equals( "CODFILIAL" ) ) {
				sCol = s;
			}
		}
		rs.close();
		if ( sCol == null ) {
			throw new SQLException( "Tabela sem chave primária: " + sTabela );
		}
		return sCol;
	}

	/**
	 * Binds the company, the table's master branch and the code to three consecutive parameters
	 * starting at iPos.
	 */
	private void setChave( PreparedStatement ps, int iPos, String sTabela, int iCod ) throws SQLException {
		ps.setInt( iPos, Aplicativo.iCodEmp );
		ps.setInt( iPos + 1, ListaCampos.getMasterFilial( sTabela ) );
		ps.setInt( iPos + 2, iCod );
	}

	private static BigDecimal nz( BigDecimal bd ) {
		return bd == null ? BigDecimal.ZERO : bd;
	}

}
