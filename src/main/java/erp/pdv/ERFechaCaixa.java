/*
 * Builds the cash-register closing screen and prints two reports from it: a summary by payment
 * form and the closing report itself. imprimir runs a fixed chain of queries against PVMOVCAIXA
 * and the sales tables. getSaldoAtualCaixa and getAberturaCaixa must run first, because they set
 * iNroMovIni and iNroMovFin, which the later queries use as their movement-number window in mode
 * "M". In mode "P" those queries filter by the HINS time window from the hour fields instead. Each
 * query leaves its totals in instance fields or hidden FK fields, which imprimirFechamentoCaixa
 * hands to the Jasper layout as named parameters.
 */
package erp.pdv;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.acao.RadioGroupEvent;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Registers itself as listener of its own radio group, so switching the report mode turns the hour
 * fields on or off through valorAlterado.
 */
public class ERFechaCaixa extends ERelatorio implements RadioGroupListener {

	private static final long serialVersionUID = 1L;
	
	private JTextFieldPad txtDataFechamento = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
	private JTextFieldPad txtHoraFechamento = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 );

	private JTextFieldPad txtDataAbertura = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
	private JTextFieldPad txtHoraAbertura = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 );
	
	/**
	 * The four money fields below are never placed on the screen by montaTela; they only carry
	 * query results to the report parameters.
	 */
	private final JTextFieldFK txtVlrSaldoCaixa = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 12, 2 );

	private final JTextFieldFK txtVlrAberturaCaixa = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 12, 2 );

	private final JTextFieldFK txtVlrSuprimento = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 12, 2 );

	private final JTextFieldFK txtVlrSangria = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 12, 2 );

	/**
	 * Holds the current date so that its string form can be passed as both the start and the end
	 * of the pending NF-e count in imprimirFechamentoCaixa.
	 */
	private JTextFieldFK txtDataHoje = new JTextFieldFK( JTextFieldPad.TP_DATE, 10, 0 );
	
	/**
	 * Movement-number window used by the range queries in mode "M": iNroMovIni comes from the
	 * latest 'A' movement on the opening date, iNroMovFin from the latest movement of any type on
	 * the closing date. Either is 0 when its query finds no row.
	 */
	private Integer iNroMovIni = 0, iNroMovFin = 0;
	
	/**
	 * First and last DOCVENDA of the sales in the window whose CODDOCFISC is '55' (NFe pair) or
	 * '65' (NFCe pair); both stay 0 when no such sale exists.
	 */
	private int iPrimDoctoNFe = 0, iUltDoctoNFe = 0, iPrimDoctoNFCe = 0, iUltDoctoNFCe = 0; 

	/**
	 * Starts as the logged-in user; getSaldoAtualCaixa replaces it with IDUSUINS of the last
	 * movement on the closing date, and the closing report prints it as OPERADOR.
	 */
	private String sOperador = Aplicativo.strUsuario;
	
	/**
	 * Totals filled by getVendasCanceladas, getVendasExcluidas and getValoresVendas and passed
	 * unchanged to the closing report; each is reset to zero when its query returns no row.
	 */
	private BigDecimal bdQtdItCanc = new BigDecimal( 0 ),
					   bdVlrItCanc = new BigDecimal( 0 ),
					   bdQtdItExcl = new BigDecimal( 0 ),
					   bdVlrItExcl = new BigDecimal( 0 ), 
					   bdVlrLiqVenda = new BigDecimal( 0 ), 
					   bdVlrDescItVenda = new BigDecimal( 0 ), 
					   bdVlrDescVenda = new BigDecimal( 0 ), 
					   bdVlrProdVenda = new BigDecimal( 0 );
	
	/**
	 * Value "M" restricts the range queries by movement number, "P" by insertion time (HINS);
	 * built in montaTela.
	 */
	private JRadioGroup<String, String> rgTipoRel = null;

	private JTextFieldPad txtCodCaixa = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescCaixa = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	private JTextFieldPad txtIdUsu = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );	

	/**
	 * Lookup over the registers, bound to txtCodCaixa as foreign key so that a code loads its
	 * description into txtDescCaixa.
	 */
	private ListaCampos lcCaixa = new ListaCampos( this ); 
	
	public ERFechaCaixa() {

			super( false );
			setTitulo( "Fechamento de Caixa" );
			setAtribos( 80, 80, 405, 270 );

			// The lookup must be built before montaTela places txtCodCaixa on the screen.
			montaListaCampos();
			montaTela();
	}

	private void montaListaCampos() {

		lcCaixa.add( new GuardaCampo( txtCodCaixa, "CodCaixa", "Cód.Caixa", ListaCampos.DB_PK, false ) );
		lcCaixa.add( new GuardaCampo( txtDescCaixa, "DescCaixa", "Descrição do Caixa", ListaCampos.DB_SI, false ) );
		
		// Restricts the lookup to registers flagged ATIVOCAIXA='S'.
		String sWhereAdicCaixa = "ATIVOCAIXA='S' ";
        
        lcCaixa.setWhereAdic( sWhereAdicCaixa );
        
		lcCaixa.montaSql( false, "CAIXA", "PV" );
		// Read-only: the screen only looks registers up and never writes them back.
		lcCaixa.setReadOnly( true );
		txtCodCaixa.setTabelaExterna( lcCaixa );
		txtCodCaixa.setFK(true); 
		txtCodCaixa.setNomeCampo( "CodCaixa" ); 
		
	}

	private void montaTela() {
		
		Vector<String> vVals = new Vector<String>();
		Vector<String> vLabs = new Vector<String>();
		vVals.addElement( "M" );
		vVals.addElement( "P" );
		vLabs.addElement( "Último movimento" );
		vLabs.addElement( "Somente período"  );
		// One row with two options; vLabs and vVals must stay the same length and in matching
		// order, since the label at index i selects the value at index i.
		rgTipoRel = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		// Default mode is "M", the window between the opening movement and the last movement.
		rgTipoRel.setVlrString( "M" );
		rgTipoRel.addRadioGroupListener( this );
		adic( rgTipoRel, 1, 5, 380, 25 );
		
		adic( new JLabelPad( "Cód.Caixa" ), 7, 30, 90, 20 );
		adic( txtCodCaixa, 7, 50, 90, 20 );

		adic( new JLabelPad( "Descrição do Caixa" ), 100, 30, 280, 20 );
		adic( txtDescCaixa, 100, 50, 280, 20 );

		adic( new JLabelPad( "Data e Hora Abertura: "), 7, 70, 150, 20 );
		adic( txtDataAbertura, 7, 90, 80, 20 );
		adic( txtHoraAbertura, 90, 90, 70, 20 );		

		adic( new JLabelPad( "Data e Hora Fechamento: "), 167, 70, 150, 20 );
		adic( txtDataFechamento, 167, 90, 80, 20 );
		adic( txtHoraFechamento, 250, 90, 70, 20 );		
		
		adic( new JLabelPad( "Usuário" ), 7, 110, 100, 20 );
		adic( txtIdUsu, 7, 130, 153, 20 );

		rgTipoRel.addRadioGroupListener( this );
		
	} 

	/**
	 * Reads the newest movement of the closing date (FIRST 1 with NROMOV descending, since DTAMOV
	 * is fixed by equality). Its NROMOV becomes the upper bound iNroMovFin, its VLRSLDMOV the
	 * register balance, and its IDUSUINS the operator. It must run before any range query in mode
	 * "M".
	 */
	private void getSaldoAtualCaixa() {

		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT FIRST 1 NROMOV, DTAMOV, HINS, VLRSLDMOV, IDUSUINS FROM PVMOVCAIXA ");
		sql.append("WHERE CODEMP=? AND CODFILIAL=? AND CODCAIXA=? AND DTAMOV=? ");
		sql.append("ORDER BY DTAMOV DESC, NROMOV DESC ");

		try {
			PreparedStatement ps = con.prepareStatement( sql.toString() );

			// Binds in the order of the WHERE clause: company, filial (Aplicativo.iCodFilial here,
			// not getMasterFilial), register, closing date.
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setInt( 3, txtCodCaixa.getVlrInteger() );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataFechamento.getVlrDate() ) );

			ResultSet rs = ps.executeQuery();

			// When the day has no movement, iNroMovFin becomes 0, the saldo field becomes zero and
			// sOperador returns to the logged-in user.
			if ( rs.next() ) {
				// NROMOV is tested for SQL NULL through getString because getInt would return 0
				// for a NULL without telling it apart.
				iNroMovFin = rs.getString( "NROMOV" ) != null ? rs.getInt( "NROMOV" ) : 0;
				txtVlrSaldoCaixa.setVlrBigDecimal( new BigDecimal( rs.getBigDecimal( "VLRSLDMOV" ) != null ? rs.getDouble( "VLRSLDMOV" ) : 0 ) );
				sOperador = rs.getString( "IDUSUINS" );
			} 
			else {
				iNroMovFin = 0;
				txtVlrSaldoCaixa.setVlrBigDecimal( new BigDecimal( 0 ) );
				sOperador = Aplicativo.strUsuario;
			}

			rs.close();
			ps.close();

			// The select is followed by a commit when auto-commit is off; every query method in
			// this class repeats the same step.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Não foi possível buscar o saldo atual.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Reads the latest 'A' movement on the opening date. Its NROMOV becomes the lower bound
	 * iNroMovIni and its VLRSLDMOV the opening amount. With no such movement both are 0, so in
	 * mode "M" the window starts at movement 0.
	 */
	private void getAberturaCaixa() {

		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT FIRST 1 NROMOV, DTAMOV, HINS, VLRMOV, VLRSLDMOV FROM PVMOVCAIXA ");
		sql.append("WHERE CODEMP=? AND CODFILIAL=? AND CODCAIXA=? AND TIPOMOV='A' AND DTAMOV=? ");
		sql.append("ORDER BY DTAMOV DESC, NROMOV DESC ");

		try {
			PreparedStatement ps = con.prepareStatement( sql.toString() );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setInt( 3, txtCodCaixa.getVlrInteger() );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataAbertura.getVlrDate() ) );

			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				iNroMovIni = rs.getString( "NROMOV" ) != null ? rs.getInt( "NROMOV" ) : 0;
				txtVlrAberturaCaixa.setVlrBigDecimal( new BigDecimal( rs.getBigDecimal( "VLRSLDMOV" ) != null ? rs.getDouble( "VLRSLDMOV" ) : 0 ) );
			}
			else {
				iNroMovIni = 0;
				txtVlrAberturaCaixa.setVlrBigDecimal( new BigDecimal( 0 ) );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Não foi possível buscar o saldo atual.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Sums VLRMOV of the 'U' movements in the window into txtVlrSuprimento. Placeholders 6 and 7
	 * are the two NROMOV bounds in mode "M" and the two HINS times in mode "P". For example, with
	 * iNroMovIni 10 and iNroMovFin 25, only movements 10 to 25 inside the date span are summed.
	 */
	private void getSuprimento() {
		
		StringBuilder sSQL = new StringBuilder();
		
		sSQL.append("SELECT CODCAIXA, COALESCE(SUM(VLRMOV),0) AS VLRSUPRIMENTO FROM PVMOVCAIXA ");
		sSQL.append("WHERE CODCAIXA=? AND CODFILIAL=? AND CODEMP=? AND TIPOMOV='U' AND DTAMOV BETWEEN ? AND ? ");

		// The same mode test is made again when binding; both tests must agree, or the
		// placeholders would receive the wrong types.
		if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
			sSQL.append("AND NROMOV BETWEEN ? AND ? ");
		}
		else {
			sSQL.append("AND HINS BETWEEN ? AND ? ");
		}
		
		// GROUP BY yields no row when nothing matches, so the field is then set to zero
		// explicitly.
		sSQL.append("GROUP BY 1 ");
		
		try {
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			
			// Binding order follows this SQL, register first and company third, which differs from
			// getSaldoAtualCaixa.
			ps.setInt( 1, txtCodCaixa.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial("PVMOVCAIXA") );  
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataAbertura.getVlrDate() ) );
			ps.setDate( 5, Funcoes.dateToSQLDate( txtDataFechamento.getVlrDate() ) );
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
				ps.setInt( 6, iNroMovIni );
				ps.setInt( 7, iNroMovFin );
			}
			else {  
				// In mode "P" the hour strings, for instance the defaults "06:00:00" and
				// "21:00:00", become SQL TIME values compared with HINS.
				ps.setTime( 6, Funcoes.strTimeTosqlTime( txtHoraAbertura.getVlrString() ) );
				ps.setTime( 7, Funcoes.strTimeTosqlTime( txtHoraFechamento.getVlrString() ) );
			}
			
			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				txtVlrSuprimento.setVlrBigDecimal( new BigDecimal( rs.getBigDecimal( "VLRSUPRIMENTO" ) != null ? rs.getDouble( "VLRSUPRIMENTO" ) : 0 ) );
			}
			else {
				txtVlrSuprimento.setVlrBigDecimal( new BigDecimal( 0 ) );
			}
			
			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Não foi possível buscar o valor do Suprimento.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Same structure as getSuprimento, but it sums the 'S' movements into txtVlrSangria; the
	 * single-row-or-none handling is identical.
	 */
	private void getSangria() {
		
		StringBuilder sSQL = new StringBuilder();
		
		sSQL.append("SELECT CODCAIXA, COALESCE(SUM(VLRMOV),0) AS VLRSANGRIA FROM PVMOVCAIXA ");
		sSQL.append("WHERE CODCAIXA=? AND CODFILIAL=? AND CODEMP=? AND TIPOMOV='S' AND DTAMOV BETWEEN ? AND ? ");

		if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
			sSQL.append("AND NROMOV BETWEEN ? AND ? ");
		}
		else {
			sSQL.append("AND HINS BETWEEN ? AND ? ");
		}
		
		sSQL.append("GROUP BY 1 ");
		
		try {
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, txtCodCaixa.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial("PVMOVCAIXA") );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataAbertura.getVlrDate() ) );
			ps.setDate( 5, Funcoes.dateToSQLDate( txtDataFechamento.getVlrDate() ) );
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
				ps.setInt( 6, iNroMovIni );
				ps.setInt( 7, iNroMovFin );
			}
			else {
				ps.setTime( 6, Funcoes.strTimeTosqlTime( txtHoraAbertura.getVlrString() ) );
				ps.setTime( 7, Funcoes.strTimeTosqlTime( txtHoraFechamento.getVlrString() ) );
			}
			
			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				txtVlrSangria.setVlrBigDecimal( new BigDecimal( rs.getBigDecimal( "VLRSANGRIA" ) != null ? rs.getDouble( "VLRSANGRIA" ) : 0 ) );
			}
			else {
				txtVlrSangria.setVlrBigDecimal( new BigDecimal( 0 ) );
			}
			
			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Não foi possível buscar o valor da Sangria.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Totals the quantity and net value of sale items flagged CANCITVENDA='S'. It joins VDVENDA to
	 * VDITVENDA for sales whose code appears in a 'V' movement of the window. The subquery carries
	 * placeholders 1 to 7, so the join conditions after it add no parameters.
	 */
	private void getVendasCanceladas() {

		StringBuilder sSQL = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			sSQL.delete( 0, sSQL.length() );
			sSQL.append("SELECT V.CODCAIXA, ");
			sSQL.append("COALESCE(SUM(IV.QTDITVENDA),0) AS QTDITCANC, ");
			sSQL.append("COALESCE(SUM(IV.VLRLIQITVENDA),0) AS VLRITCANC ");
			sSQL.append("FROM VDVENDA V, VDITVENDA IV ");
			sSQL.append("WHERE V.TIPOVENDA='V' AND V.CODVENDA IN ");
			sSQL.append("( SELECT M.CODVENDA FROM PVMOVCAIXA M WHERE M.CODCAIXA=? AND M.CODFILIAL=? AND M.CODEMP=? AND M.TIPOMOV='V' AND M.DTAMOV BETWEEN ? AND ? ");
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) { 
				sSQL.append("AND M.NROMOV BETWEEN ? AND ? ) ");
			}
			else {
				sSQL.append("AND M.HINS BETWEEN ? AND ? ) ");
			}
			 
			// Matches items to their sale on company, filial, sale type and code, so items of
			// another filial with the same CODVENDA are not counted.
			sSQL.append("AND IV.CODEMP=V.CODEMP AND IV.CODFILIAL=V.CODFILIAL AND IV.TIPOVENDA=V.TIPOVENDA "); 
			sSQL.append("AND IV.CODVENDA=V.CODVENDA AND IV.CANCITVENDA='S' ");
			sSQL.append("GROUP BY 1 ");

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, txtCodCaixa.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PVMOVCAIXA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataAbertura.getVlrDate() ) );
			ps.setDate( 5, Funcoes.dateToSQLDate( txtDataFechamento.getVlrDate() ) );
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
				ps.setInt( 6, iNroMovIni );
				ps.setInt( 7, iNroMovFin );
			}
			else {
				ps.setTime( 6, Funcoes.strTimeTosqlTime( txtHoraAbertura.getVlrString() ) );
				ps.setTime( 7, Funcoes.strTimeTosqlTime( txtHoraFechamento.getVlrString() ) );
			}
			
			rs = ps.executeQuery();

			// With no matching rows nothing is returned, so quantity and value are reset to
			// zero.
			if ( rs.next() ) {
				bdQtdItCanc = rs.getBigDecimal( "QTDITCANC" );
				bdVlrItCanc = rs.getBigDecimal( "VLRITCANC" );
			}
			else {
				bdQtdItCanc = new BigDecimal( 0 );
				bdVlrItCanc = new BigDecimal( 0 );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Não foi possível buscar o Vendas canceladas.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}		
	}

	/**
	 * Totals quantity and net value from VDITVENDAEXC for sales referenced by 'V' movements of the
	 * window. The items are filtered only by TIPOVENDA and CODVENDA, and the result is grouped by
	 * CODEMP.
	 */
	private void getVendasExcluidas() {

		StringBuilder sSQL = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			sSQL.delete( 0, sSQL.length() );
			sSQL.append("SELECT IVE.CODEMP, ");
			sSQL.append("COALESCE(SUM(IVE.QTDITVENDA),0) AS QTDITEXCL, ");
			sSQL.append("COALESCE(SUM(IVE.VLRLIQITVENDA),0) AS VLRITEXCL ");
			sSQL.append("FROM VDITVENDAEXC IVE ");
			sSQL.append("WHERE IVE.TIPOVENDA='V' AND IVE.CODVENDA IN ");
			sSQL.append("( SELECT M.CODVENDA FROM PVMOVCAIXA M WHERE M.CODCAIXA=? AND M.CODFILIAL=? AND M.CODEMP=? AND M.TIPOMOV='V' AND M.DTAMOV BETWEEN ? AND ? ");
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) { 
				sSQL.append("AND M.NROMOV BETWEEN ? AND ? ) ");
			}
			else {
				sSQL.append("AND M.HINS BETWEEN ? AND ? ) ");
			}
			 
			sSQL.append("GROUP BY 1 ");

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, txtCodCaixa.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PVMOVCAIXA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataAbertura.getVlrDate() ) );
			ps.setDate( 5, Funcoes.dateToSQLDate( txtDataFechamento.getVlrDate() ) );
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
				ps.setInt( 6, iNroMovIni );
				ps.setInt( 7, iNroMovFin );
			}
			else {
				ps.setTime( 6, Funcoes.strTimeTosqlTime( txtHoraAbertura.getVlrString() ) );
				ps.setTime( 7, Funcoes.strTimeTosqlTime( txtHoraFechamento.getVlrString() ) );
			}
			
			rs = ps.executeQuery();

			if ( rs.next() ) {
				bdQtdItExcl = rs.getBigDecimal( "QTDITEXCL" );
				bdVlrItExcl = rs.getBigDecimal( "VLRITEXCL" );
			}
			else {
				bdQtdItExcl = new BigDecimal( 0 );
				bdVlrItExcl = new BigDecimal( 0 );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Não foi possível buscar o Vendas excluidas.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}		
	}
	
	/**
	 * Sums net value, item discounts, sale discount and product value over VDVENDA for the sales
	 * referenced by 'V' movements in the window. The four results fill the bdVlr* fields.
	 */
	private void getValoresVendas() {

		StringBuilder sSQL = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			sSQL.delete( 0, sSQL.length() );
			sSQL.append("SELECT V.CODCAIXA, ");
			sSQL.append("COALESCE(SUM(V.VLRLIQVENDA),0) AS VLRLIQVENDA,  "); 
			sSQL.append("COALESCE(SUM(V.VLRDESCITVENDA),0) AS VLRDESCITVENDA, ");
			sSQL.append("COALESCE(SUM(V.VLRDESCVENDA),0) AS VLRDESCVENDA, ");
			sSQL.append("COALESCE(SUM(V.VLRPRODVENDA),0) AS VLRPRODVENDA ");
			sSQL.append("FROM VDVENDA V ");
			sSQL.append("WHERE V.TIPOVENDA='V' AND V.CODVENDA IN ");
			sSQL.append("( SELECT M.CODVENDA FROM PVMOVCAIXA M WHERE M.CODCAIXA=? AND M.CODFILIAL=? AND M.CODEMP=? AND M.TIPOMOV='V' AND M.DTAMOV BETWEEN ? AND ? ");

			// Sem movimento final encontrado, filtra pelo intervalo de horas
			if ( rgTipoRel.getVlrString().equals( "M" ) && iNroMovFin != null && iNroMovFin!=0 ) {	
				sSQL.append("AND M.NROMOV BETWEEN ? AND ? ) ");
			}
			else {
				sSQL.append("AND M.HINS BETWEEN ? AND ? ) ");
			}
			 
			sSQL.append("GROUP BY 1 ");

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, txtCodCaixa.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PVMOVCAIXA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataAbertura.getVlrDate() ) );
			ps.setDate( 5, Funcoes.dateToSQLDate( txtDataFechamento.getVlrDate() ) );

			// This condition must match the one used to build the SQL. Unlike the other range
			// queries, mode "M" with iNroMovFin 0 binds the two hour fields here, so a closing
			// date with no movement still yields totals for the hour window.
			if ( rgTipoRel.getVlrString().equals( "M" ) && iNroMovFin != null && iNroMovFin!=0 ) {	
				ps.setInt( 6, iNroMovIni );
				ps.setInt( 7, iNroMovFin );
			}
			else {
				ps.setTime( 6, Funcoes.strTimeTosqlTime( txtHoraAbertura.getVlrString() ) );
				ps.setTime( 7, Funcoes.strTimeTosqlTime( txtHoraFechamento.getVlrString() ) );
			}
			
			rs = ps.executeQuery();

			if ( rs.next() ) {
				bdVlrLiqVenda = rs.getBigDecimal( "VLRLIQVENDA" );
				bdVlrDescItVenda = rs.getBigDecimal( "VLRDESCITVENDA" );
				bdVlrDescVenda = rs.getBigDecimal( "VLRDESCVENDA" );
				bdVlrProdVenda = rs.getBigDecimal( "VLRPRODVENDA" );
			}
			else {
				bdVlrLiqVenda = new BigDecimal( 0 );
				bdVlrDescItVenda = new BigDecimal( 0 );
				bdVlrDescVenda = new BigDecimal( 0 );
				bdVlrProdVenda = new BigDecimal( 0 );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Não foi possível buscar o Vendas excluidas.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}		
	}
	
	/**
	 * Finds the lowest and highest DOCVENDA among the window's sales whose CODDOCFISC is '55'.
	 * COALESCE turns an all-NULL column into 0.
	 */
	private void getNumerosNFe() {
		
		StringBuilder sSQL = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			sSQL.delete( 0, sSQL.length() );
			sSQL.append("SELECT V.CODCAIXA, ");
			sSQL.append("COALESCE(MIN(V.DOCVENDA),0) AS PRIMDOCTONFE, "); 
			sSQL.append("COALESCE(MAX(V.DOCVENDA),0) AS ULTDOCTONFE ");
			sSQL.append("FROM VDVENDA V ");
			sSQL.append("WHERE V.TIPOVENDA='V' AND V.CODDOCFISC='55' AND V.CODVENDA IN ");
			sSQL.append("( SELECT M.CODVENDA FROM PVMOVCAIXA M WHERE M.CODCAIXA=? AND M.CODFILIAL=? AND M.CODEMP=? AND M.TIPOMOV='V' AND M.DTAMOV BETWEEN ? AND ? ");
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) { 
				sSQL.append("AND M.NROMOV BETWEEN ? AND ? ) ");
			}
			else {
				sSQL.append("AND M.HINS BETWEEN ? AND ? ) ");
			}

			sSQL.append("GROUP BY 1 ");

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, txtCodCaixa.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PVMOVCAIXA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataAbertura.getVlrDate() ) );
			ps.setDate( 5, Funcoes.dateToSQLDate( txtDataFechamento.getVlrDate() ) );
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
				ps.setInt( 6, iNroMovIni );
				ps.setInt( 7, iNroMovFin );
			}
			else {
				ps.setTime( 6, Funcoes.strTimeTosqlTime( txtHoraAbertura.getVlrString() ) );
				ps.setTime( 7, Funcoes.strTimeTosqlTime( txtHoraFechamento.getVlrString() ) );
			}
			
			rs = ps.executeQuery();

			if ( rs.next() ) {
				iPrimDoctoNFe = rs.getInt( "PRIMDOCTONFE" );
				iUltDoctoNFe = rs.getInt( "ULTDOCTONFE" );
			}
			else {
				iPrimDoctoNFe = 0;
				iUltDoctoNFe = 0;
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Não foi possível buscar os números das NFes.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}		
	}

	/**
	 * Same as getNumerosNFe for CODDOCFISC '65', filling the NFCe pair.
	 */
	private void getNumerosNFCe() {
		
		StringBuilder sSQL = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			sSQL.delete( 0, sSQL.length() );
			sSQL.append("SELECT V.CODCAIXA, ");
			sSQL.append("COALESCE(MIN(V.DOCVENDA),0) AS PRIMDOCTONFCE,  ");
			sSQL.append("COALESCE(MAX(V.DOCVENDA),0) AS ULTDOCTONFCE ");
			sSQL.append("FROM VDVENDA V ");
			sSQL.append("WHERE V.TIPOVENDA='V' AND V.CODDOCFISC='65' AND V.CODVENDA IN ");
			sSQL.append("( SELECT M.CODVENDA FROM PVMOVCAIXA M WHERE M.CODCAIXA=? AND M.CODFILIAL=? AND M.CODEMP=? AND M.TIPOMOV='V' AND M.DTAMOV BETWEEN ? AND ? ");
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
				sSQL.append("AND M.NROMOV BETWEEN ? AND ? ) ");
			}
			else {
				sSQL.append("AND M.HINS BETWEEN ? AND ? ) ");
			}
			 
			sSQL.append("GROUP BY 1 ");

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, txtCodCaixa.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PVMOVCAIXA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataAbertura.getVlrDate() ) );
			ps.setDate( 5, Funcoes.dateToSQLDate( txtDataFechamento.getVlrDate() ) );
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
				ps.setInt( 6, iNroMovIni );
				ps.setInt( 7, iNroMovFin );
			}
			else {
				ps.setTime( 6, Funcoes.strTimeTosqlTime( txtHoraAbertura.getVlrString() ) );
				ps.setTime( 7, Funcoes.strTimeTosqlTime( txtHoraFechamento.getVlrString() ) );
			}
			
			rs = ps.executeQuery();

			if ( rs.next() ) {
				iPrimDoctoNFCe = rs.getInt( "PRIMDOCTONFCE" );
				iUltDoctoNFCe = rs.getInt( "ULTDOCTONFCE" );
			}
			else {
				iPrimDoctoNFCe = 0;
				iUltDoctoNFCe = 0;
			}

			rs.close();
			ps.close();
			
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Não foi possível buscar os números das NFCes.\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}		
	}

	
	/**
	 * Each step reads fields set by the earlier ones, so the order matters. Balance and opening
	 * set the movement window, the range queries fill the totals, and the two reports come last,
	 * with the payment-form summary before the closing report. Each helper reports its own SQL
	 * errors; an exception that still escapes ends the chain here without a message.
	 */
	public void imprimir( boolean bVisualizar ) {
		
		try {
			getSaldoAtualCaixa();			  
			getAberturaCaixa();
			getSuprimento();
			getSangria();
			getVendasCanceladas();
			getVendasExcluidas();
			getValoresVendas();
			getNumerosNFe();
			getNumerosNFCe();
			ImprimirResFormaPagto(bVisualizar);
			imprimirFechamentoCaixa(bVisualizar);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Builds the parameter map for the closing layout and previews, exports or prints it. The data
	 * source passed to EPrinterJob is the filial name query; every figure shown comes through
	 * hParam.
	 */
	public void imprimirFechamentoCaixa(final boolean bVisualizar) {
		
		boolean actionReturn=false;

		StringBuilder sSQL = new StringBuilder();
		StringBuilder sCab = new StringBuilder();
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs2 = null;

		int iQtdNFsPend=0;
		int iQtdGerNFsPend=0;

		txtDataHoje.setVlrDate( new Date() );
		try {

			// Counts pending NF-es for today only, plus a general pending count; any failure
			// leaves both counts at 0 so the report still prints.
			iQtdNFsPend = FuncoesVendas.getQtdNFesPendentes( con, txtDataHoje.getVlrString(), txtDataHoje.getVlrString() );
			iQtdGerNFsPend = FuncoesVendas.getQtdGerNFesPendentes( con );
		} catch (Exception e) {
			iQtdNFsPend = 0;
			iQtdGerNFsPend = 0;
		}

		try {
			
			sSQL.delete( 0, sSQL.length() );
			sSQL.append("SELECT F.RAZFILIAL FROM SGFILIAL F ");
			sSQL.append("WHERE F.CODEMP=? AND F.CODFILIAL=? ");
						
			// This query runs on Aplicativo.con, while the report connection passed in
			// REPORT_CONNECTION is this screen's con.
			ps2 = Aplicativo.con.prepareStatement( sSQL.toString() );
			ps2.setInt( 1, Aplicativo.iCodEmp );
			ps2.setInt( 2, Aplicativo.iCodFilial );

			rs2 = ps2.executeQuery();

			// Starts from the company values returned by getAll and adds the closing figures; each
			// key must match a parameter name declared in RFechamentoPDV.jasper.
			HashMap<String, Object> hParam = Aplicativo.empresa.getAll();
			// sCab is never appended to, so FILTROS and the EPrinterJob header are empty strings.
			hParam.put( "FILTROS", sCab.toString() );
			hParam.put( "TITULO", "FECHAMENTO PDV" );
			hParam.put( "CODCAIXA", txtCodCaixa.getVlrInteger() );
			hParam.put( "QTDNFEPENDENTE", iQtdNFsPend );
			hParam.put( "QTDGERNFEPEND", iQtdGerNFsPend );
			hParam.put( "OPERADOR", sOperador );
			hParam.put( "DATAABERTURA", txtDataAbertura.getVlrString() );
			hParam.put( "HORAABERTURA", txtHoraAbertura.getVlrString() );
			
			hParam.put( "DATAFECHAMENTO", txtDataFechamento.getVlrString() );
			hParam.put( "HORAFECHAMENTO", txtHoraFechamento.getVlrString() );

			hParam.put( "PRIMDOCTONFE", iPrimDoctoNFe );
			hParam.put( "ULTDOCTONFE", iUltDoctoNFe );

			hParam.put( "PRIMDOCTONFCE", iPrimDoctoNFCe );
			hParam.put( "ULTDOCTONFCE", iUltDoctoNFCe );

			hParam.put( "QTDITENSCANC", bdQtdItCanc );
			hParam.put( "VLRITENSCANC", bdVlrItCanc );

			hParam.put( "QTDITENSEXCL", bdQtdItExcl );
			hParam.put( "VLRITENSEXCL", bdVlrItExcl );

			hParam.put( "VLRSALDOCAIXA", txtVlrSaldoCaixa.getVlrBigDecimal() );
			hParam.put( "VLRABERTURA", txtVlrAberturaCaixa.getVlrBigDecimal() );
			hParam.put( "VLRSUPRIMENTO", txtVlrSuprimento.getVlrBigDecimal() );
			hParam.put( "VLRSANGRIA", txtVlrSangria.getVlrBigDecimal() );
			
			hParam.put( "VLRLIQVENDA", bdVlrLiqVenda );
			hParam.put( "VLRDESCITVENDA", bdVlrDescItVenda  );
			hParam.put( "VLRDESCVENDA", bdVlrDescVenda  );
			hParam.put( "VLRPRODVENDA", bdVlrProdVenda );	
			hParam.put( "CODEMP", Aplicativo.iCodEmp );
			hParam.put( "CODFILIAL", Aplicativo.iCodFilial );
			
			hParam.put( "DATAINI", txtDataAbertura.getVlrDate() );
			hParam.put( "DATAFIN", txtDataFechamento.getVlrDate() );

			hParam.put( "TAB", "" );
			hParam.put( "WHERE", "" );
			
			hParam.put( "REPORT_CONNECTION", con );

			// Relative directory from which the layout loads its subreports.
			hParam.put( "SUBREPORT_DIR", "erp/relatorios/saidas/" );
			
			String sLayout = "/erp/relatorios/saidas/RFechamentoPDV.jasper";
			
			EPrinterJob dlGr = new EPrinterJob( sLayout, "Fechamento de Caixa", sCab.toString(), rs2, hParam, this );

			// Three outputs: preview when bVisualizar is true, otherwise a PDF export when
			// omiteImpressaoAberturaFechamentoCaixa returns true, otherwise direct printing.
			if (bVisualizar) {
				dlGr.setVisible( true );
			} else {
				if(Funcoes.omiteImpressaoAberturaFechamentoCaixa(con)) {

					Funcoes.exportarJasperParaPdf(dlGr.getRelatorio(),Funcoes.gerarCaminhoPdfCaixa("FechamentoCaixa"));

				}
				else {

					try {
						// The true argument makes JasperPrintManager open the print dialog before
						// printing.
						JasperPrintManager.printReport(dlGr.getRelatorio(), true);
					} catch (Exception err) {
						Funcoes.mensagemErro( this, "Erro na impressão de relatório de Fechamento de Caixa!" + err.getMessage(), true, con, err );
						err.printStackTrace();
					}
				}
			}

			ps2.close();

			if (!con.getAutoCommit())
				con.commit();
		} catch (Exception e) {

			Funcoes.mensagemErro( null, "Erro na impressão de relatório de Fechamento do Caixa!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}

	/**
	 * Prints the totals by payment form: received amount and change, grouped by DESCFORMAPAG, for
	 * the sales referenced by 'V' movements in the window. Change is VLRACUM minus the sale's net
	 * value when the payment row exceeds it. For example, a sale of 80.00 paid with 100.00 adds
	 * 20.00 to TOTVLRTROCO.
	 */
	private void ImprimirResFormaPagto( boolean bVisualizar ) {
		
		StringBuilder sSQL = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		int param = 1;
		
		try {
			
			sSQL.delete( 0, sSQL.length() );
			sSQL.append("SELECT F.DESCFORMAPAG, SUM( M.VLRACUM ) TOTVLR, SUM( ( CASE WHEN V.VLRLIQVENDA < M.VLRACUM THEN M.VLRACUM-V.VLRLIQVENDA ELSE 0 END ) ) TOTVLRTROCO ");
			sSQL.append("FROM VDVENDA V, PVMEIOSPAG M, FNFORMAPAG F ");
			sSQL.append("WHERE V.TIPOVENDA='V' AND V.CODVENDA IN ");
			// Inside the subquery the alias M is PVMOVCAIXA; outside it M is the PVMEIOSPAG
			// payment row, so the join conditions that follow use the payment table.
			sSQL.append("( SELECT M.CODVENDA FROM PVMOVCAIXA M WHERE M.CODCAIXA=? AND M.CODFILIAL=? AND M.CODEMP=? AND M.TIPOMOV='V' AND M.DTAMOV BETWEEN ? AND ? ");

			if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
				sSQL.append("AND M.NROMOV BETWEEN ? AND ? ) ");
			}
			else {
				sSQL.append("AND M.HINS BETWEEN ? AND ? ) ");
			}
			 
			sSQL.append("AND M.CODVENDA=V.CODVENDA AND M.TIPOVENDA=V.TIPOVENDA AND M.CODFILIAL=V.CODFILIAL AND M.CODEMP=V.CODEMP ");
			sSQL.append("AND F.CODEMP=M.CODEMPFP AND F.CODFILIAL=M.CODFILIALFP AND F.CODFORMAPAG=M.CODFORMAPAG "); 
			sSQL.append("GROUP BY 1 ");

			ps = con.prepareStatement( sSQL.toString() );

			// The param counter runs from 1 to 7 in the same order as the placeholders, so a new
			// placeholder only needs its setter added at the matching point.
			ps.setInt( param++, txtCodCaixa.getVlrInteger() );
			ps.setInt( param++, ListaCampos.getMasterFilial( "PVMOVCAIXA" ) );
			ps.setInt( param++, Aplicativo.iCodEmp );
			ps.setDate( param++, Funcoes.dateToSQLDate( txtDataAbertura.getVlrDate() ) );
			ps.setDate( param++, Funcoes.dateToSQLDate( txtDataFechamento.getVlrDate() ) );
			
			if ( rgTipoRel.getVlrString().equals( "M" ) ) {	
				ps.setInt( param++, iNroMovIni );
				ps.setInt( param++, iNroMovFin );
			}
			else {
				ps.setTime( param++, Funcoes.strTimeTosqlTime( txtHoraAbertura.getVlrString() ) );
				ps.setTime( param++, Funcoes.strTimeTosqlTime( txtHoraFechamento.getVlrString() ) );
			}
			
			rs = ps.executeQuery();

			HashMap<String, Object> hParam = Aplicativo.empresa.getAll();

			hParam.put( "CODCAIXA", txtCodCaixa.getVlrInteger() );
			// The summary prints the logged-in user as operator, while the closing report uses
			// sOperador from the last movement.
			hParam.put( "OPERADOR", Aplicativo.strUsuario );
			
			hParam.put( "CODEMP", Aplicativo.iCodEmp );
			hParam.put( "CODFILIAL", Aplicativo.iCodFilial );
			
			hParam.put( "DATAINI", txtDataAbertura.getVlrDate() );
			hParam.put( "DATAFIN", txtDataFechamento.getVlrDate() );
			
			hParam.put( "TAB", "" );
			hParam.put( "WHERE", "" );
			
			hParam.put( "REPORT_CONNECTION", con );

			hParam.put( "SUBREPORT_DIR", "erp/relatorios/saidas/" );
			
			String sLayout = "/erp/relatorios/saidas/ResumoDiarioFormaPagto40c.jasper";
			
			// The query result is the report's data source, so rs is closed only after the report
			// has been previewed, exported or printed.
			EPrinterJob dlGr = new EPrinterJob( sLayout, "Totais por Formas de pagamento", "", rs, hParam, this );
			
			if ( bVisualizar ) {
				dlGr.setVisible( true );
			}
			else {
				
				if(Funcoes.omiteImpressaoAberturaFechamentoCaixa(con)) {
					Funcoes.exportarJasperParaPdf(dlGr.getRelatorio(),Funcoes.gerarCaminhoPdfCaixa("ResumoFormaPagto"));
					
				}
				else {
					
					try {
						
						JasperPrintManager.printReport( dlGr.getRelatorio(), true );
					} catch (Exception err) {
						Funcoes.mensagemErro( this, "Erro na impressão de relatório de Fechamento de Caixa!" + err.getMessage(), true, con, err );
						err.printStackTrace();
					}
				}
			}
			
			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro na impressão dos Totais por Formas de pagamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}		
	}
	

	/**
	 * Fills the screen defaults once the connection exists: the register code from
	 * Aplicativo.iNumEst, both dates set to today, and the hour window 06:00:00 to 21:00:00.
	 */
	public void setConexao( Connection cn ) {

		// The parent must receive the connection first, because lcCaixa and every later query use
		// it.
		super.setConexao( cn );

		lcCaixa.setConexao( cn );
		
		txtCodCaixa.setVlrInteger( Aplicativo.iNumEst );
		
		txtDataAbertura.setVlrDate( new Date() );
		txtDataFechamento.setVlrDate( new Date() );
		txtHoraAbertura.setVlrString( "06:00:00" );
		txtHoraFechamento.setVlrString( "21:00:00" );

		// Loads the description of the default register into txtDescCaixa through the lookup.
		lcCaixa.carregaDados( false );
	}

	/**
	 * Mode "M" disables the hour fields, since its queries filter by movement number; mode "P"
	 * enables them for the HINS window. getValoresVendas still reads the hour fields in mode "M"
	 * when iNroMovFin is 0.
	 */
	public void valorAlterado( RadioGroupEvent evt ) {

		if ( evt.getSource() == rgTipoRel ) {
			if ( rgTipoRel.getVlrString().equals( "M" ) ) {
				txtHoraAbertura.setAtivo( false );
				txtHoraFechamento.setAtivo( false );
			} else {
				txtHoraAbertura.setAtivo( true );
				txtHoraFechamento.setAtivo( true );
			}
		}
	}
}
