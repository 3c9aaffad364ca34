/*
 * Turns the value of a service order into one receivable. The constructor reads the order's
 * client, payment plan and net value from VDORDSERVICO into the fields. ok() checks the plan and
 * the value, draws a receivable number, and inserts the FNRECEBER header with the installment
 * count from parcelas(). For type "O" it also inserts a FNRECEBEROS link, then commits and raises
 * the flag that getGerou() returns. The constructor already queries, so the connection must be
 * passed there. A failure in ok() rolls back when autocommit is off and leaves the dialog open.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Gera o recebimento (FNRECEBER, parcelas em FNITRECEBER pelo plano de pagamento em FNPARCPAG) do valor de uma
 * ordem de serviço (tipo "O") e o vincula a ela (FNRECEBEROS).
 */
public class DLRecebimentoOS extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Order number, used both as DOCREC of the receivable and as CODOS of the link row.
	 */
	private final int iCodOS;

	/**
	 * Only "O" adds the FNRECEBEROS link; any other value, null included, inserts the receivable
	 * alone.
	 */
	private final String sTipo;

	/**
	 * Stays false until ok() has committed its inserts, so the caller can tell a generated
	 * receivable from a cancelled dialog.
	 */
	private boolean bGerou = false;

	private JTextFieldFK txtCodCli = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtVlrRec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtDataRec = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private ListaCampos lcPlanoPag = new ListaCampos( this );

	public DLRecebimentoOS( Component cOrig, Connection cn, int iCodOS, String sTipo ) {
		super( cOrig );
		this.iCodOS = iCodOS;
		this.sTipo = sTipo;
		setTitulo( "Recebimento da OS " + iCodOS );
		setAtribos( 420, 190 );
		DLCopiaOS.liga( lcPlanoPag, txtCodPlanoPag, txtDescPlanoPag, "CodPlanoPag", "DescPlanoPag", "PLANOPAG", "FN" );
		adic( new JLabelPad( "Cód.cli." ), 7, 5, 80, 20 );
		adic( txtCodCli, 7, 25, 80, 20 );
		adic( new JLabelPad( "Valor" ), 90, 5, 120, 20 );
		adic( txtVlrRec, 90, 25, 120, 20 );
		adic( new JLabelPad( "Emissão" ), 213, 5, 100, 20 );
		adic( txtDataRec, 213, 25, 100, 20 );
		adic( new JLabelPad( "Cód.p.pag." ), 7, 45, 80, 20 );
		adic( txtCodPlanoPag, 7, 65, 80, 20 );
		adic( new JLabelPad( "Plano de pagamento" ), 90, 45, 300, 20 );
		adic( txtDescPlanoPag, 90, 65, 300, 20 );
		// Default emission date; ok() also falls back to today if the field is cleared.
		txtDataRec.setVlrDate( new Date() );
		// Sets con, which the order query right below uses, so this call must come before it.
		setConexao( cn );
		lcPlanoPag.setConexao( cn );
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODCLI, CODPLANOPAG, VLRLIQOS FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, iCodOS );
			ResultSet rs = ps.executeQuery();
			// If the order is not found the fields keep their defaults and must be filled by hand
			// before ok() accepts them.
			if ( rs.next() ) {
				txtCodCli.setVlrInteger( rs.getInt( 1 ) );
				txtCodPlanoPag.setVlrInteger( rs.getInt( 2 ) );
				txtVlrRec.setVlrBigDecimal( rs.getBigDecimal( 3 ) );
			}
			rs.close();
			ps.close();
			// Ends the read transaction when autocommit is off.
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar a OS!\n" + err.getMessage(), true, con, err );
		}
		// Fills the plan description for the plan code just read from the order.
		lcPlanoPag.carregaDados();
		setPrimeiroFoco( txtCodPlanoPag );
	}

	public boolean getGerou() {
		return bGerou;
	}

	/** Número de parcelas do plano (FNPARCPAG); sem parcelas cadastradas, uma à vista. */
	private int parcelas() throws Exception {
		PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM FNPARCPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNPARCPAG" ) );
		ps.setInt( 3, txtCodPlanoPag.getVlrInteger() );
		ResultSet rs = ps.executeQuery();
		int iParc = rs.next() ? rs.getInt( 1 ) : 0;
		rs.close();
		ps.close();
		// A plan with no FNPARCPAG rows counts 0 and becomes 1 (cash); a plan with 3 rows gives 3.
		return Math.max( iParc, 1 );
	}

	/** Grava o recebimento (as parcelas o banco gera pelo plano, FNRECEBERTGAI) e o vínculo com a OS. */
	public void ok() {
		BigDecimal bdVlr = txtVlrRec.getVlrBigDecimal();
		// A zero or negative plan code or value stops here with a message and keeps the dialog
		// open; for example, a value of 0.00 has signum 0 and is refused.
		if ( txtCodPlanoPag.getVlrInteger() <= 0 || bdVlr.signum() <= 0 ) {
			Funcoes.mensagemInforma( this, "Informe o plano de pagamento e o valor do recebimento!" );
			return;
		}
		int iCodEmp = Aplicativo.iCodEmp, iFilial = ListaCampos.getMasterFilial( "FNRECEBER" );
		try {
			int iParc = parcelas();
			// Next receivable number from the 'RC' sequence for this empresa and filial; if no row
			// comes back, the number is 0.
			PreparedStatement ps = con.prepareStatement( "SELECT ISEQ FROM SPGERANUM(?,?,'RC')" );
			ps.setInt( 1, iCodEmp );
			ps.setInt( 2, iFilial );
			ResultSet rs = ps.executeQuery();
			int iCodRec = rs.next() ? rs.getInt( 1 ) : 0;
			rs.close();
			ps.close();
			java.sql.Date dtRec = Funcoes.dateToSQLDate( txtDataRec.getVlrDate() == null ? new Date() : txtDataRec.getVlrDate() );
			// Status R1; the total, installment and to-pay values all get the full amount (for
			// example 150.00 in each), the installment count is iParc, and DOCREC carries the
			// order number.
			ps = con.prepareStatement( "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, "
					+ "DATAREC, STATUSREC, VLRREC, VLRPARCREC, VLRAPAGREC, NROPARCREC, DOCREC) VALUES (?,?,?,?,?,?,?,?,?,?,'R1',?,?,?,?,?)" );
			ps.setInt( 1, iCodEmp );
			ps.setInt( 2, iFilial );
			ps.setInt( 3, iCodRec );
			ps.setInt( 4, iCodEmp );
			ps.setInt( 5, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 6, txtCodCli.getVlrInteger() );
			ps.setInt( 7, iCodEmp );
			ps.setInt( 8, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
			ps.setInt( 9, txtCodPlanoPag.getVlrInteger() );
			ps.setDate( 10, dtRec );
			ps.setBigDecimal( 11, bdVlr );
			ps.setBigDecimal( 12, bdVlr );
			ps.setBigDecimal( 13, bdVlr );
			ps.setInt( 14, iParc );
			ps.setInt( 15, iCodOS );
			ps.executeUpdate();
			ps.close();
			if ( "O".equals( sTipo ) ) {
				// The link always uses item 1 of the new receivable.
				ps = con.prepareStatement( "INSERT INTO FNRECEBEROS (CODEMP, CODFILIAL, CODREC, CODITREC, CODEMPOS, CODFILIALOS, CODOS) VALUES (?,?,?,1,?,?,?)" );
				ps.setInt( 1, iCodEmp );
				ps.setInt( 2, iFilial );
				ps.setInt( 3, iCodRec );
				ps.setInt( 4, iCodEmp );
				ps.setInt( 5, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setInt( 6, iCodOS );
				ps.executeUpdate();
				ps.close();
			}
			// One commit after both inserts, so with autocommit off the header and the link are
			// saved together or not at all.
			if ( !con.getAutoCommit() ) con.commit();
			bGerou = true;
			Funcoes.mensagemInforma( this, "Recebimento " + iCodRec + " gerado em " + iParc + " parcela(s)." );
			// Closes the dialog only after a successful commit.
			super.ok();
		} catch ( Exception err ) {
			try {
				// Undoes a header already inserted when the link fails; a rollback error is
				// ignored so that the original error is the one shown.
				if ( !con.getAutoCommit() ) con.rollback();
			} catch ( Exception e ) {
			}
			Funcoes.mensagemErro( this, "Erro ao gerar o recebimento da OS!\n" + err.getMessage(), true, con, err );
		}
	}
}
