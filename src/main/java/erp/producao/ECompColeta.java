/*
 * Builds, for one month, a per-supplier comparison between the daily collection rows and the
 * monthly consolidated row, and fills the table and a totals label with the result. executar runs
 * a single query that pairs both sides by company, branch and supplier, classifies each pair and
 * adds up the liters. reconsolidar takes the supplier code from the selected table row, hands the
 * rebuild to ColetaUtil.reconsolidaMes and then reruns executar. setConexao turns both buttons on
 * only when ColetaUtil.estruturaOk accepts the connection, and imprimir sends the filled table to
 * ColetaUtil.imprimeGrade. The column indices tie together the table setup, filling, reading and
 * printing.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.Tabela;

/**
 * Relatório de conferência do módulo de coleta de leite: compara o total de
 * litros registrado nas coletas diárias (CPCOLETADIARIA, lançadas pelo
 * aplicativo) com o total consolidado no lançamento mensal
 * (CPCOLETAPROD), fornecedor a fornecedor, e aponta as divergências.
 *
 * Também pode reconsolidar, a partir do diário, o mês de um fornecedor
 * específico.
 *
 */

public class ECompColeta extends ERelatorio implements ActionListener {

	private static final long serialVersionUID = 1L;

	/** Diferença em litros aceitável como "bate" (arredondamento). */
	private static final BigDecimal TOLERANCIA = new BigDecimal( "0.20" );

	/**
	 * Column positions shared by the table setup, executar, reconsolidar and imprimir; columns 2
	 * to 6 are written as literals in those places, so reordering columns means updating every one
	 * of them.
	 */
	private static final int COL_CODFOR = 0;
	private static final int COL_NOMEFOR = 1;

	private final JPanelPad pnCli = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	private final JPanelPad pinCab = new JPanelPad( 700, 90 );
	/**
	 * Integer fields of two and four digits; the constructor fills them with the current month and
	 * year.
	 */
	private final JTextFieldPad txtMes = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 2, 0 );
	private final JTextFieldPad txtAno = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 4, 0 );

	private final JButton btExec = new JButton( Icone.novo( "btExecuta.gif" ) );
	private final JButton btRecons = new JButton( "Reconsolidar fornecedor" );

	private final JLabelPad lbTotais = new JLabelPad( " " );

	private final Tabela tab = new Tabela();
	private final JScrollPane spnTab = new JScrollPane( tab );

	public ECompColeta() {

		super();

		Dimension size = Aplicativo.telaPrincipal.getSize();
		setAtribos( 0, 0, size.width - 20, size.height - 134 );

		setTitulo( "Comparativo diário x mensal da coleta de leite" );

		Container cTela = getTela();
		cTela.add( pnCli, BorderLayout.CENTER );

		pnCli.add( pinCab, BorderLayout.NORTH );
		pnCli.add( spnTab, BorderLayout.CENTER );

		setPainel( pinCab );

		adic( new JLabelPad( "Mês" ), 7, 5, 60, 20 );
		adic( txtMes, 7, 25, 60, 20 );
		adic( new JLabelPad( "Ano" ), 70, 5, 70, 20 );
		adic( txtAno, 70, 25, 80, 20 );
		adic( btExec, 160, 15, 30, 30 );

		btExec.setToolTipText( "Atualiza o comparativo." );

		adic( btRecons, 7, 55, 170, 25 );
		btRecons.setToolTipText( "Refaz no lançamento mensal os dias do fornecedor selecionado que têm coleta no diário." );

		adic( lbTotais, 185, 55, 500, 25 );

		tab.adicColuna( "Cód.For." );
		tab.adicColuna( "Fornecedor" );
		tab.adicColuna( "Coletas no diário" );
		tab.adicColuna( "Litros no diário" );
		tab.adicColuna( "Litros no mensal" );
		tab.adicColuna( "Diferença" );
		tab.adicColuna( "Situação" );

		tab.setTamColuna( 70, COL_CODFOR );
		tab.setTamColuna( 280, COL_NOMEFOR );
		tab.setTamColuna( 110, 2 );
		tab.setTamColuna( 120, 3 );
		tab.setTamColuna( 120, 4 );
		tab.setTamColuna( 110, 5 );
		tab.setTamColuna( 160, 6 );

		btExec.addActionListener( this );
		btRecons.addActionListener( this );

		// mês/ano padrão: o vigente
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so the value for March is 2 and becomes 3 here.
		txtMes.setVlrInteger( cal.get( Calendar.MONTH ) + 1 );
		txtAno.setVlrInteger( cal.get( Calendar.YEAR ) );
	}

	private void executar() {

		// Checked before getVlrInteger so an empty field shows a message instead of being read as
		// a number.
		if ( txtMes.getVlrString().length() == 0 || txtAno.getVlrString().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o mês e o ano." );
			return;
		}

		int iMes = txtMes.getVlrInteger();
		int iAno = txtAno.getVlrInteger();

		// Rejects month 0 or 13 and any year outside 2000 to 2100 before any date is built.
		if ( iMes < 1 || iMes > 12 || iAno < 2000 || iAno > 2100 ) {
			Funcoes.mensagemInforma( this, "Mês ou ano inválido." );
			return;
		}

		// clear() drops the time fields, so both bounds fall at midnight; getActualMaximum gives
		// the true last day, for example 29 for month 2 of a leap year, making the BETWEEN cover
		// day 1 to 29.
		Calendar ini = Calendar.getInstance();
		ini.clear();
		ini.set( iAno, iMes - 1, 1 );
		Calendar fim = Calendar.getInstance();
		fim.clear();
		fim.set( iAno, iMes - 1, ini.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		StringBuilder sSQL = new StringBuilder();
		// The daily side counts and sums only rows whose STATUS is 'A' or null, one group per
		// supplier key. The full outer join keeps suppliers found on just one side, COALESCE takes
		// the key from whichever side exists, and the left join leaves RAZFOR null when no
		// supplier row matches.
		sSQL.append( "SELECT COALESCE(D.CODFOR, P.CODFOR) CODFOR, F.RAZFOR, D.COLETAS, D.LITROS DIARIO, P.TOTALLITROS MENSAL " );
		sSQL.append( "FROM (SELECT CODEMPFR, CODFILIALFR, CODFOR, COUNT(*) COLETAS, SUM(QTDLITROS) LITROS FROM CPCOLETADIARIA " );
		sSQL.append( "WHERE CODEMP=? AND COALESCE(STATUS,'A')='A' AND DATACOLETA BETWEEN ? AND ? GROUP BY CODEMPFR, CODFILIALFR, CODFOR) D " );
		sSQL.append( "FULL OUTER JOIN (SELECT CODEMPFR, CODFILIALFR, CODFOR, TOTALLITROS FROM CPCOLETAPROD WHERE CODEMP=? AND MES=? AND ANO=?) P " );
		sSQL.append( "ON P.CODEMPFR=D.CODEMPFR AND P.CODFILIALFR=D.CODFILIALFR AND P.CODFOR=D.CODFOR " );
		sSQL.append( "LEFT JOIN CPFORNECED F ON F.CODEMP=COALESCE(D.CODEMPFR, P.CODEMPFR) AND F.CODFILIAL=COALESCE(D.CODFILIALFR, P.CODFILIALFR) AND F.CODFOR=COALESCE(D.CODFOR, P.CODFOR) " );
		sSQL.append( "ORDER BY F.RAZFOR" );

		try {

			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			// Parameters follow the placeholders in order; the company code is bound twice because
			// each subquery filters on it.
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setDate( 2, new Date( ini.getTimeInMillis() ) );
			ps.setDate( 3, new Date( fim.getTimeInMillis() ) );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.setInt( 5, iMes );
			ps.setInt( 6, iAno );

			ResultSet rs = ps.executeQuery();

			// The table is cleared only after the query has run, so a failure in prepare or
			// execute leaves the earlier result on screen.
			tab.limpa();

			int iLinha = 0;

			int iDiverge = 0;
			BigDecimal bdDiario = BigDecimal.ZERO;
			BigDecimal bdMensal = BigDecimal.ZERO;

			while ( rs.next() ) {

				// A null column means that side is absent from the outer join, which is not the
				// same as zero liters; an absent side counts as zero in the difference and in the
				// totals.
				boolean bTemDiario = rs.getString( "DIARIO" ) != null;
				boolean bTemMensal = rs.getString( "MENSAL" ) != null;

				BigDecimal bdD = bTemDiario ? rs.getBigDecimal( "DIARIO" ) : BigDecimal.ZERO;
				BigDecimal bdM = bTemMensal ? rs.getBigDecimal( "MENSAL" ) : BigDecimal.ZERO;
				BigDecimal bdDif = bdD.subtract( bdM );

				String sSit;
				// The branches are tested in order. Daily only is a divergence. Monthly only with
				// zero liters is not. Monthly only with liters is a divergence. When both exist, a
				// daily total of 1500.15 against a monthly total of 1500.00 gives 0.15, which is
				// within the 0.20 tolerance and reads "Confere", while 0.25 reads "DIVERGE".
				if ( bTemDiario && !bTemMensal ) {
					sSit = "Só no diário (aplicativo)";
					iDiverge++;
				}
				else if ( !bTemDiario && bdM.signum() == 0 ) {
					// mensal zerado e sem diário: nada a conferir, não é divergência
					sSit = "Só no mensal (sem litros)";
				}
				else if ( !bTemDiario ) {
					sSit = "Só no mensal (digitação)";
					iDiverge++;
				}
				else if ( bdDif.abs().compareTo( TOLERANCIA ) <= 0 ) {
					sSit = "Confere";
				}
				else {
					sSit = "DIVERGE";
					iDiverge++;
				}

				// Every row goes into both totals, whether or not it diverges.
				bdDiario = bdDiario.add( bdD );
				bdMensal = bdMensal.add( bdM );

				tab.adicLinha();
				tab.setValor( String.valueOf( rs.getInt( "CODFOR" ) ), iLinha, COL_CODFOR );
				tab.setValor( rs.getString( "RAZFOR" ) != null ? rs.getString( "RAZFOR" ).trim() : "", iLinha, COL_NOMEFOR );
				// The count of collections stays blank when the supplier has no daily rows.
				tab.setValor( bTemDiario ? String.valueOf( rs.getInt( "COLETAS" ) ) : "", iLinha, 2 );
				tab.setValor( ColetaUtil.fmtLitros( bdD ), iLinha, 3 );
				tab.setValor( ColetaUtil.fmtLitros( bdM ), iLinha, 4 );
				tab.setValor( ColetaUtil.fmtLitros( bdDif ), iLinha, 5 );
				tab.setValor( sSit, iLinha, 6 );

				iLinha++;

			}

			rs.close();
			ps.close();

			// Ends the read transaction when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			// iLinha now equals the number of rows shown, so it gives the "of N" in the divergence
			// count.
			lbTotais.setText( "Diário: " + ColetaUtil.fmtLitros( bdDiario ) + " L   |   Mensal: " + ColetaUtil.fmtLitros( bdMensal ) + " L   |   Fornecedores com diferença: " + iDiverge + " de " + iLinha );

		}
		catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao montar o comparativo!\n" + err.getMessage() );
		}

	}

	private void reconsolidar() {

		int iLinha = tab.getSelectedRow();

		if ( iLinha < 0 ) {
			Funcoes.mensagemInforma( this, "Selecione um fornecedor na lista." );
			return;
		}

		// Column 0 holds the text that executar wrote with String.valueOf of the integer code, so
		// it parses back to that code.
		int iCodFor = Integer.parseInt( String.valueOf( tab.getValor( iLinha, COL_CODFOR ) ).trim() );
		String sFor = String.valueOf( tab.getValor( iLinha, COL_NOMEFOR ) ).trim();

		// Month and year are read from the fields as they are at click time, and executar then
		// redraws the comparison with the rebuilt values.
		ColetaUtil.reconsolidaMes( this, con, iCodFor, sFor, txtAno.getVlrInteger(), txtMes.getVlrInteger() );

		// atualiza o comparativo para refletir a reconsolidação
		executar();

	}

	@Override
	public void imprimir( boolean bVisualizar ) {

		// Month 3 is printed as "03", followed by the year padded to four digits; the current
		// totals label text is appended to the header.
		String sPer = "MES/ANO: " + String.format( "%02d/%04d", txtMes.getVlrInteger(), txtAno.getVlrInteger() ) + "   " + lbTotais.getText();
		String[] sTit = { "Cód.", "Fornecedor", "Coletas", "Diário", "Mensal", "Diferença", "Situação" };
		// Parallel arrays with one entry per table column: the printed title, the source column,
		// the print width and whether the column is totaled.
		int[] iCol = { COL_CODFOR, COL_NOMEFOR, 2, 3, 4, 5, 6 };
		int[] iTam = { 6, 34, 7, 13, 13, 12, 26 };
		boolean[] bTot = { true, false, true, true, true, true, false };

		ColetaUtil.imprimeGrade( this, con, tab, "COMPARATIVO DIARIO X MENSAL DA COLETA DE LEITE", sPer, sTit, iCol, iTam, bTot, bVisualizar );
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {

		// super.actionPerformed still runs for every event, so the base report buttons keep
		// working alongside these two.
		if ( evt.getSource() == btExec ) {
			executar();
		}
		else if ( evt.getSource() == btRecons ) {
			reconsolidar();
		}

		super.actionPerformed( evt );
	}

	@Override
	public void setConexao( Connection cn ) {

		// The base connection is set first, then the structure check decides whether the screen
		// can be used at all.
		super.setConexao( cn );

		// sem a estrutura do diário no banco não há o que comparar
		boolean bOk = ColetaUtil.estruturaOk( cn );
		// When the check fails, both buttons stay disabled and the label shows the setup message
		// in place of totals.
		btExec.setEnabled( bOk );
		btRecons.setEnabled( bOk );

		if ( !bOk ) {
			lbTotais.setText( "Estrutura ausente: aplique o script Script_Coleta_Diaria.sql no banco." );
		}

	}
}
