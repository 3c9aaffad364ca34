/*
 * Prints the bank slip of one receivable parcel using the slip model picked by the caller. The
 * constructor reads the model's description, layout path and info flag into fields, and `imprimir`
 * relies on them. `imprimir` runs one large join for the parcel. If the parcel has no barcode yet,
 * `geraDados` computes it, writes it back and commits, and the query is re-run to pick up the new
 * values. The rows then go to `EPrinterJobNovo` with the layout and parameters, and the result is
 * either previewed or sent straight to the printer.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.boleto.BancodoBrasil;
import erp.funcoes.boleto.Bradesco;
import erp.funcoes.boleto.CrediConquista;
import erp.funcoes.boleto.FuncoesBoletos;
import erp.funcoes.boleto.Itau;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJobNovo;
import erp.telas.FFDialogo;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.ListaCampos;

/** Impressão do boleto de uma parcela a receber, no modelo de boleto (FNMODBOLETO) das preferências. */
public class DLImpBoletoRec extends FFDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns at most one row per parcel by joining parcel, receivable, client, currency, bank,
	 * model, model item (bank plus wallet), account, wallet and preferences. Its five parameters
	 * are company, branch, receivable code, parcel number and model code. If any link is missing,
	 * no row comes back. FATVENC is the count of days between the due date and a fixed base date,
	 * and the bank classes receive it as their due-date factor.
	 */
	private static final String SQL = "SELECT ITR.DTVENCITREC, ITR.DTITREC AS DTEMITVENDA, ITR.NPARCITREC, ITR.VLRAPAGITREC, ITR.VLRPARCITREC, "
			+ "ITR.VLRDESCITREC, (ITR.VLRJUROSITREC+ITR.VLRMULTAITREC) VLRMULTA, ITR.CODBANCO, ITR.OBSITREC OBS, ITR.DESCPONT, "
			+ "(ITR.DTVENCITREC-CAST('07.10.1997' AS DATE)) FATVENC, ITR.NUMBOLETOITREC SEQNOSSONUMERO, ITR.CODBARBOLETO, ITR.LINHADIGBOLETO, "
			+ "ITR.DOCBOLETO, ITR.IDENTPARCELAS, R.DOCREC, R.CODREC, R.NROPARCREC, C.CODCLI, C.NOMECLI, C.RAZCLI, C.CPFCLI, C.CNPJCLI, C.ENDCLI, "
			+ "C.NUMCLI, C.COMPLCLI, C.CEPCLI, C.BAIRCLI, C.INSCCLI, C.EMAILCLI, C.CIDCLI, C.UFCLI, C.ENDCOB, C.NUMCOB, C.COMPLCOB, C.CEPCOB, "
			+ "C.BAIRCOB, C.CIDCOB, C.UFCOB, C.PESSOACLI, M.CODFBNMOEDA, B.DVBANCO, B.IMGBOLBANCO LOGOBANCO01, MB.PREIMPMODBOL, "
			+ "MB.ESPDOCMODBOL ESPDOC, MB.ACEITEMODBOL ACEITE, MB.MDECOB, MB.NUMCONTA, MB.DESCLPMODBOL, MB.INSTPAGMODBOL, MB.CODMODBOL, "
			+ "IM.CONVCOB, IM.CODCARTCOB, IM.DVCONVCOB, CT.AGENCIACONTA, CT.CODMOEDA, TCO.VARIACAOCARTCOB, TCO.CONTRSEQBOLETO, TCO.ATIVCONTRSEQBOL, P.TAXJUROSBOLETO, P.VERSAOCALCBOLETO "
			+ "FROM FNITRECEBER ITR, FNRECEBER R, VDCLIENTE C, FNMOEDA M, FNBANCO B, FNMODBOLETO MB, FNITMODBOLETO IM, FNCONTA CT, FNCARTCOB TCO, SGPREFERE1 P "
			+ "WHERE ITR.CODEMP=? AND ITR.CODFILIAL=? AND ITR.CODREC=? AND ITR.NPARCITREC=? "
			+ "AND R.CODEMP=ITR.CODEMP AND R.CODFILIAL=ITR.CODFILIAL AND R.CODREC=ITR.CODREC "
			+ "AND C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI "
			+ "AND M.CODEMP=CT.CODEMPMA AND M.CODFILIAL=CT.CODFILIALMA AND M.CODMOEDA=CT.CODMOEDA "
			+ "AND B.CODEMP=ITR.CODEMPBO AND B.CODFILIAL=ITR.CODFILIALBO AND B.CODBANCO=ITR.CODBANCO "
			+ "AND MB.CODEMP=R.CODEMP AND MB.CODFILIAL=R.CODFILIAL AND MB.CODMODBOL=? "
			+ "AND IM.CODEMP=MB.CODEMP AND IM.CODFILIAL=MB.CODFILIAL AND IM.CODMODBOL=MB.CODMODBOL "
			+ "AND IM.CODEMPBO=ITR.CODEMPBO AND IM.CODFILIALBO=ITR.CODFILIALBO AND IM.CODBANCO=ITR.CODBANCO "
			+ "AND IM.CODEMPCB=ITR.CODEMPCB AND IM.CODFILIALCB=ITR.CODFILIALCB AND IM.CODCARTCOB=ITR.CODCARTCOB "
			+ "AND CT.CODEMP=MB.CODEMPCC AND CT.CODFILIAL=MB.CODFILIALCC AND CT.NUMCONTA=MB.NUMCONTA "
			+ "AND TCO.CODEMP=ITR.CODEMPCB AND TCO.CODFILIAL=ITR.CODFILIALCB AND TCO.CODCARTCOB=ITR.CODCARTCOB AND TCO.CODBANCO=ITR.CODBANCO "
			+ "AND P.CODEMP=R.CODEMP AND P.CODFILIAL=R.CODFILIAL";

	/**
	 * Parcel and model identity are fixed at construction and reused by both the generation update
	 * and the report parameters.
	 */
	private final int iCodRec;

	private final int iNParc;

	private final int iCodModBol;

	/**
	 * Holds the layout path or bare file name from CLASSMODBOL. It stays empty when the model row
	 * is not found.
	 */
	private String sClassModBol = "";

	/**
	 * Comes from IMPINFOPARC and reaches the layout as the IMPDOC parameter.
	 */
	private String sImpInfo = "";

	private JCheckBoxPad cbVisualizar = new JCheckBoxPad( "Visualizar antes de imprimir", "S", "N" );

	/** sVisualizar ("S"/"N") é a escolha inicial de visualizar antes de imprimir. */
	public DLImpBoletoRec( Component cOrig, Connection cn, int iCodRec, int iNParc, int iCodModBol, String sVisualizar ) {
		this.iCodRec = iCodRec;
		this.iNParc = iNParc;
		this.iCodModBol = iCodModBol;
		setConexao( cn );
		setTitulo( "Impressão de boleto" );
		setAtribos( 400, 200 );
		setLocationRelativeTo( cOrig );
		JPanelPad pin = new JPanelPad( 380, 130 );
		c.add( pin );
		setPainel( pin );
		String sModelo = "";
		try {
			// If no row matches, all three values stay empty and the dialog is still built.
			PreparedStatement ps = con.prepareStatement( "SELECT DESCMODBOL, CLASSMODBOL, IMPINFOPARC FROM FNMODBOLETO WHERE CODEMP=? AND CODFILIAL=? AND CODMODBOL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNMODBOLETO" ) );
			ps.setInt( 3, iCodModBol );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				sModelo = rs.getString( 1 ) == null ? "" : rs.getString( 1 ).trim();
				sClassModBol = rs.getString( 2 ) == null ? "" : rs.getString( 2 ).trim();
				sImpInfo = rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim();
			}
			rs.close();
			ps.close();
		} catch ( Exception err ) {
			// The error is only shown, so the dialog opens with an empty model name and `imprimir`
			// would use an empty layout name.
			Funcoes.mensagemErro( this, "Erro ao buscar o modelo de boleto!\n" + err.getMessage(), true, con, err );
		}
		adic( new JLabelPad( "Recebimento " + iCodRec + " - parcela " + iNParc ), 7, 5, 360, 20 );
		adic( new JLabelPad( "Modelo: " + iCodModBol + " - " + sModelo ), 7, 30, 360, 20 );
		pin.adic( cbVisualizar, 7, 60, 300, 20 );
		// Any value other than "S", null included, starts the checkbox unchecked.
		cbVisualizar.setVlrString( "S".equals( sVisualizar ) ? "S" : "N" );
	}

	/**
	 * Turns a null column into "" and trims everything else, so callers can test `length()`
	 * without null checks.
	 */
	private static String tx( ResultSet rs, String sCol ) throws Exception {
		return rs.getString( sCol ) == null ? "" : rs.getString( sCol ).trim();
	}

	/**
	 * Parcela ainda sem código de barras: calcula pelo banco, como Gerar Boletos (EGeraBoletos), o código de barras, a linha digitável, o
	 * nosso número e o documento (os dois últimos ficam se já gravados em 001 e 237) e os grava na parcela; false se nada foi gravado.
	 */
	private boolean geraDados( ResultSet rs ) throws Exception {
		String sBanco = tx( rs, "CODBANCO" );
		// A stored barcode means the data was already generated. Nothing is recomputed and the
		// sequence counter is not advanced.
		if ( tx( rs, "CODBARBOLETO" ).length() > 0 ) {
			return false;
		}
		long lCodRec = rs.getLong( "CODREC" ), lParc = rs.getLong( "NPARCITREC" ), lFat = rs.getLong( "FATVENC" );
		BigDecimal bdVlr = rs.getBigDecimal( "VLRAPAGITREC" );
		// The wallet sequence counter is used only for codes 341 and 756, and only when
		// ATIVCONTRSEQBOL is "S". For example, CONTRSEQBOLETO 41 gives lSeq 42, which is written
		// back further down. Otherwise lSeq is just the receivable code.
		boolean bSeq = "S".equals( tx( rs, "ATIVCONTRSEQBOL" ) ) && ( "341".equals( sBanco ) || "756".equals( sBanco ) );
		long lSeq = bSeq ? rs.getLong( "CONTRSEQBOLETO" ) + 1 : lCodRec;
		// The default document is DOCREC and the parcel number, each passed through `strZero` with
		// 8 and 2 places and joined by "/". The 341 and 756 branches replace it.
		String sCodBar, sNN = tx( rs, "SEQNOSSONUMERO" ), sDoc = Funcoes.strZero( tx( rs, "DOCREC" ), 8 ) + "/" + Funcoes.strZero( "" + lParc, 2 );
		if ( "001".equals( sBanco ) ) {
			BancodoBrasil banco = new BancodoBrasil();
			sCodBar = banco.geraCodBar( sBanco, tx( rs, "CODMOEDA" ), tx( rs, "DVBANCO" ), lFat, bdVlr, tx( rs, "CONVCOB" ), lCodRec, lParc, tx( rs, "AGENCIACONTA" ),
					tx( rs, "NUMCONTA" ), tx( rs, "CODCARTCOB" ), rs.getString( "MDECOB" ), "" );
			sNN = sNN.length() > 0 ? sNN : banco.geraNossoNumero( rs.getString( "MDECOB" ), tx( rs, "CONVCOB" ), lCodRec, lParc, "", true, true );
		}
		else if ( "237".equals( sBanco ) ) {
			Bradesco banco = new Bradesco( sBanco, tx( rs, "CODMOEDA" ), tx( rs, "DVBANCO" ), lFat, bdVlr, "D", tx( rs, "CONVCOB" ), lCodRec, lCodRec, lCodRec, lParc,
					rs.getDate( "DTEMITVENDA" ), tx( rs, "AGENCIACONTA" ), tx( rs, "NUMCONTA" ), tx( rs, "CODCARTCOB" ), rs.getString( "MDECOB" ), true );
			sCodBar = banco.geraCodBar();
			sNN = sNN.length() > 0 ? sNN : banco.getNossoNumeroFormatted();
		}
		else if ( "341".equals( sBanco ) ) {
			// Code 341 passes "S" or "D" depending on the sequence control and passes lSeq as the
			// sequence number. Its nosso número always comes from the bank object, replacing any
			// stored value.
			Itau banco = new Itau( sBanco, rs.getString( "CODFBNMOEDA" ), rs.getString( "DVBANCO" ), lFat, bdVlr, bSeq ? "S" : "D", rs.getString( "CONVCOB" ), lCodRec,
					lSeq, lCodRec, lParc, rs.getDate( "DTEMITVENDA" ), rs.getString( "AGENCIACONTA" ), rs.getString( "NUMCONTA" ), tx( rs, "CODCARTCOB" ),
					rs.getString( "MDECOB" ) );
			sCodBar = banco.geraCodBar();
			sNN = banco.getNossoNumeroFormatted();
			sDoc = Funcoes.strZero( "" + lCodRec, 7 ) + Funcoes.strZero( "" + lParc, 3 );
		}
		else if ( "756".equals( sBanco ) ) {
			CrediConquista banco = new CrediConquista();
			// The full agreement string is built from CONVCOB, DVCONVCOB and the calculation
			// version in the preferences. The same string feeds both the barcode and the nosso
			// número.
			String sConv = CrediConquista.convenioCompleto( rs.getString( "CONVCOB" ), rs.getString( "DVCONVCOB" ), rs.getString( "VERSAOCALCBOLETO" ) );
			sCodBar = banco.geraCodBar( sBanco, tx( rs, "CODMOEDA" ), lFat, bdVlr, sConv, "D", rs.getLong( "DOCREC" ), 1, lSeq, lParc, rs.getDate( "DTEMITVENDA" ),
					tx( rs, "AGENCIACONTA" ), tx( rs, "NUMCONTA" ), tx( rs, "CODCARTCOB" ), rs.getString( "MDECOB" ), !bSeq );
			sNN = banco.geraNossoNumero( lSeq, lParc, tx( rs, "AGENCIACONTA" ), sConv, !bSeq );
			sDoc = Funcoes.strZero( "" + lCodRec, 7 ) + Funcoes.strZero( "" + lParc, 3 );
		}
		else {
			// For any other bank code nothing is written, and printing continues with whatever is
			// already stored in the parcel columns.
			return false;
		}
		// The digitable line is derived from the new barcode. An existing DOCBOLETO is kept, and
		// the computed document fills the column only when it is empty.
		PreparedStatement ps = con.prepareStatement( "UPDATE FNITRECEBER SET CODBARBOLETO=?, LINHADIGBOLETO=?, NUMBOLETOITREC=?, DOCBOLETO=? "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND NPARCITREC=?" );
		ps.setString( 1, sCodBar );
		ps.setString( 2, FuncoesBoletos.linhaDigitavel( sCodBar ) );
		ps.setString( 3, sNN );
		ps.setString( 4, tx( rs, "DOCBOLETO" ).length() > 0 ? tx( rs, "DOCBOLETO" ) : sDoc );
		ps.setInt( 5, Aplicativo.iCodEmp );
		ps.setInt( 6, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
		ps.setInt( 7, iCodRec );
		ps.setInt( 8, iNParc );
		ps.executeUpdate();
		ps.close();
		// The counter is saved only after the parcel update, so the number just used is the one
		// recorded in FNCARTCOB.
		if ( bSeq ) {
			ps = con.prepareStatement( "UPDATE FNCARTCOB SET CONTRSEQBOLETO=? WHERE CODEMP=? AND CODFILIAL=? AND CODCARTCOB=? AND CODBANCO=?" );
			ps.setLong( 1, lSeq );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "FNCARTCOB" ) );
			ps.setString( 4, tx( rs, "CODCARTCOB" ) );
			ps.setString( 5, sBanco );
			ps.executeUpdate();
			ps.close();
		}
		// Commits when auto-commit is off, so the generated values are committed before `imprimir`
		// re-runs the query.
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
		return true;
	}

	/** Preenche o layout do modelo com a parcela e mostra (ou manda para a impressora). */
	public void imprimir() {
		try {
			// The result set is scrollable so that `beforeFirst` can rewind the cursor after
			// `next()` has already moved it.
			PreparedStatement ps = con.prepareStatement( SQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setInt( 3, iCodRec );
			ps.setInt( 4, iNParc );
			ps.setInt( 5, iCodModBol );
			ResultSet rs = ps.executeQuery();
			if ( !rs.next() ) {
				Funcoes.mensagemInforma( this, "Parcela sem banco, carteira ou conta ligados ao modelo de boleto " + iCodModBol + "!" );
				return;
			}
			// The re-query is needed because the insensitive result set does not show the columns
			// `geraDados` just wrote.
			if ( geraDados( rs ) ) {
				rs.close();
				rs = ps.executeQuery();
			}
			// On the path where nothing was generated, the cursor sits on the first row, so
			// rewinding lets the report read that row.
			rs.beforeFirst();
			HashMap<String, Object> hParam = new HashMap<String, Object>();
			hParam.put( "CODEMP", Aplicativo.iCodEmp );
			hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			hParam.put( "IMPDOC", sImpInfo );
			hParam.put( "CODREC", iCodRec );
			hParam.put( "NPARCITREC", iNParc );
			hParam.put( "CODMODBOL", iCodModBol );
			// A name without "/" is looked up under /erp/layout/bol/, so "X" becomes
			// "/erp/layout/bol/X". A name containing "/" is used as given.
			String sLayout = sClassModBol.indexOf( '/' ) == -1 ? "/erp/layout/bol/" + sClassModBol : sClassModBol;
			EPrinterJobNovo dlGr = new EPrinterJobNovo( sLayout, "Boleto/DP", null, rs, hParam, this );
			rs.close();
			ps.close();
			// Checked shows the preview window. Otherwise `JasperPrintManager.printReport` is
			// called with true, which opens the print dialog.
			if ( "S".equals( cbVisualizar.getVlrString() ) ) {
				dlGr.setVisible( true );
			}
			else {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}
		} catch ( Exception err ) {
			// An error raised after `geraDados` committed leaves the generated data stored, so the
			// next attempt skips generation.
			Funcoes.mensagemErro( this, "Erro ao imprimir o boleto!\n" + err.getMessage(), true, con, err );
		}
	}
}
