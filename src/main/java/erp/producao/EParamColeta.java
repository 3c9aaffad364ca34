/*
 * Lets a manager switch the milk-collection mode between monthly ("M") and daily ("D") and close
 * or reopen months of daily collections, all against the shared connection `con` inherited from
 * ERelatorio. setConexao drives the start: it checks that the required tables and column exist,
 * enables or disables the three buttons to match, and then loads the current mode and the list of
 * closed months. Each button reaches actionPerformed, which calls gravaModo, fecharMes or
 * reabrirMes. Each of these first checks manager permission, writes to the database, commits when
 * autocommit is off, and reloads the affected part of the screen.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/** Tela <b>Parâmetros e fechamento da coleta de leite</b>.
 *
 *  Centraliza os dois controles da coleta diária do aplicativo NGColeta:
 *  <ul>
 *    <li>SGPREFERE1.COLETAMODO (M = mensal / D = diário): em modo diário, o lançamento mensal
 *        do fornecedor passa a ser somado automaticamente com as coletas de CPCOLETADIARIA.</li>
 *    <li>Fechamento do mês (CPCOLETAFECHAMENTO): depois que o mês é fechado, ninguém cria,
 *        altera ou exclui coleta diária daquele mês e o lançamento mensal gravado também não muda.</li>
 *  </ul>
 *
 *  Enquanto o script Script_Coleta_Diaria.sql não tiver sido aplicado, os botões da tela
 *  ficam desabilitados. */
public class EParamColeta extends ERelatorio implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Indexes of the year and month columns; reabrirMes reads these two cells back from the
	 * selected row to know which month to delete.
	 */
	private static final int COL_ANO = 0;
	private static final int COL_MES = 1;

	private JPanelPad pnCli = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	private JPanelPad pinCab = new JPanelPad( 600,175 );
	private JRadioGroup<String, String> rgModo = null;
	private JButton btGravaModo = new JButton( "Gravar modo" );
	private JButton btFechar = new JButton( "Fechar mês..." );
	private JButton btReabrir = new JButton( "Reabrir mês" );
	private JLabelPad lbAviso = new JLabelPad( " " );
	private Tabela tab = new Tabela();
	private JScrollPane spnTab = new JScrollPane( tab );

	/**
	 * Set by setConexao from verificaEstrutura; false keeps every button disabled and skips both
	 * loads.
	 */
	private boolean bEstrutura = false;

	public EParamColeta() {
		setTitulo( "Parâmetros e fechamento da coleta de leite" );
		setAtribos( 50, 50, 640, 450 );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement("Mensal: a coleta é digitada na tela Recebimento de Matéria-Prima (como hoje)");
		vLabs.addElement("Diário: as coletas do aplicativo NGColeta somam sozinhas no lançamento mensal");
		vVals.addElement("M");
		vVals.addElement("D");
		// Labels and values pair by position, so the first option returns "M" and the second
		// returns "D".
		rgModo = new JRadioGroup<String, String>( 2, 1, vLabs, vVals );
		// Shown until carregaModo replaces it with the stored value.
		rgModo.setVlrString( "M" );

		Container cTela = getTela();
		cTela.add( pnCli, BorderLayout.CENTER );
		pnCli.add( pinCab, BorderLayout.NORTH );
		pnCli.add( spnTab, BorderLayout.CENTER );

		setPainel( pinCab );
		adic( new JLabelPad( "Modo da coleta de leite" ), 7, 5, 300, 20 );
		adic( rgModo, 7, 25, 590, 60 );
		adic( btGravaModo, 7, 90, 130, 25 );
		adic( lbAviso, 145, 90, 450, 25 );
		adic( new JLabelPad( "Meses fechados (ninguém altera a coleta do mês: nem o aplicativo, nem a tela de Recebimento de Matéria-Prima)" ), 7, 125, 590, 20 );
		adic( btFechar, 7, 145, 130, 25 );
		adic( btReabrir, 145, 145, 130, 25 );

		tab.adicColuna( "Ano" );
		tab.adicColuna( "Mês" );
		tab.adicColuna( "Fechado em" );
		tab.adicColuna( "Fechado por" );
		tab.adicColuna( "Coletas aceitas" );
		tab.adicColuna( "Litros" );
		tab.setTamColuna( 60, COL_ANO );
		tab.setTamColuna( 50, COL_MES );
		tab.setTamColuna( 90, 2 );
		tab.setTamColuna( 100, 3 );
		tab.setTamColuna( 110, 4 );
		tab.setTamColuna( 130, 5 );

		btGravaModo.addActionListener( this );
		btFechar.addActionListener( this );
		btReabrir.addActionListener( this );

		btFechar.setToolTipText( "Fecha um mês: as coletas diárias dele não podem mais ser criadas, alteradas ou excluídas, nem o lançamento mensal gravado." );
		btReabrir.setToolTipText( "Reabre o mês selecionado na lista." );
	}

	/** Verifica se a estrutura do script de coleta diária já está no banco. */
	private boolean verificaEstrutura() {
		boolean bOk = false;
		try {
			// Reads the Firebird system tables in a single row taken from RDB$DATABASE: the first
			// count is for the closing table, the second for the COLETAMODO column in SGPREFERE1.
			PreparedStatement ps = con.prepareStatement(
					"SELECT (SELECT COUNT(*) FROM RDB$RELATIONS WHERE RDB$RELATION_NAME='CPCOLETAFECHAMENTO'),"
					+ " (SELECT COUNT(*) FROM RDB$RELATION_FIELDS WHERE RDB$RELATION_NAME='SGPREFERE1' AND RDB$FIELD_NAME='COLETAMODO')"
					+ " FROM RDB$DATABASE" );
			ResultSet rs = ps.executeQuery();
			// The check passes only when the row exists and both counts are positive; a missing
			// table or a missing column alone makes it false.
			bOk = rs.next() && rs.getInt( 1 ) > 0 && rs.getInt( 2 ) > 0;
			rs.close();
			ps.close();

			// Ends the read transaction when the connection does not autocommit; the other reads
			// and writes in this class repeat the same step.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch (SQLException err) {
			// A failed query leaves bOk false, so the screen behaves as if the script had not been
			// applied.
			err.printStackTrace();
		}
		return bOk;
	}

	/** Carrega SGPREFERE1.COLETAMODO da filial master da empresa. */
	private void carregaModo() {
		try {
			PreparedStatement ps = con.prepareStatement(
					"SELECT COLETAMODO FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ResultSet rs = ps.executeQuery();

			// A missing row, a null value or a blank value all fall back to monthly mode.
			String sModo = "M";
			if ( rs.next() && rs.getString( 1 ) != null && rs.getString( 1 ).trim().length() > 0 ) {
				sModo = rs.getString( 1 ).trim();
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			rgModo.setVlrString( sModo );
			// Any stored value other than "D" is reported as monthly.
			lbAviso.setText( "D".equals( sModo ) ? "Modo atual: Diário (aplicativo)." : "Modo atual: Mensal (digitação na tela)." );
		}
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao ler o modo da coleta!\n" + err.getMessage() );
		}
	}

	/** Lista os meses já fechados com as coletas aceitas e os litros de cada um. */
	private void carregaMeses() {
		// Clears the table first so that reloading after a close or reopen does not duplicate
		// rows.
		tab.limpa();
		// Both subqueries count only collections of the same company whose status is 'A' or null,
		// and match the collection date's year and month to the closed month; newest months come
		// first.
		String sSQL = "SELECT F.ANO, F.MES, F.DTFECHAMENTO, F.IDUSUINS,"
				+ " (SELECT COUNT(*) FROM CPCOLETADIARIA D WHERE D.CODEMP=F.CODEMP AND COALESCE(D.STATUS,'A')='A'"
				+ " AND EXTRACT(YEAR FROM D.DATACOLETA)=F.ANO AND EXTRACT(MONTH FROM D.DATACOLETA)=F.MES) COLETAS,"
				+ " (SELECT COALESCE(SUM(D.QTDLITROS),0) FROM CPCOLETADIARIA D WHERE D.CODEMP=F.CODEMP AND COALESCE(D.STATUS,'A')='A'"
				+ " AND EXTRACT(YEAR FROM D.DATACOLETA)=F.ANO AND EXTRACT(MONTH FROM D.DATACOLETA)=F.MES) LITROS"
				+ " FROM CPCOLETAFECHAMENTO F WHERE F.CODEMP=? ORDER BY F.ANO DESC, F.MES DESC";
		try {
			PreparedStatement ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ResultSet rs = ps.executeQuery();
			// Grouped thousands and up to three decimals, using the default locale's symbols, for
			// example 1234.5 is displayed as 1,234.5 or 1.234,5.
			DecimalFormat df = new DecimalFormat( "#,##0.###" );

			int iLinha = 0;
			while ( rs.next() ) {
				tab.adicLinha();
				tab.setValor( String.valueOf( rs.getInt( "ANO" ) ), iLinha, COL_ANO );
				// The month is zero-padded, so 3 is shown as "03"; reabrirMes parses it back to 3.
				tab.setValor( String.format( "%02d", rs.getInt( "MES" ) ), iLinha, COL_MES );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTFECHAMENTO" ) ), iLinha, 2 );
				tab.setValor( rs.getString( "IDUSUINS" ) != null ? rs.getString( "IDUSUINS" ).trim() : "", iLinha, 3 );
				tab.setValor( String.valueOf( rs.getInt( "COLETAS" ) ), iLinha, 4 );
				tab.setValor( df.format( rs.getBigDecimal( "LITROS" ) ), iLinha, 5 );
				iLinha++;
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao listar os meses fechados!\n" + err.getMessage() );
		}
	}

	/** Fechar/reabrir o mês e gravar o modo exigem permissão gerencial. */
	private boolean exigeGerencia() {
		if ( !Aplicativo.bPermicoesGeren ) {
			Funcoes.mensagemInforma( this, "Somente usuário com permissões de gerência pode fazer isto." );
			return false;
		}
		return true;
	}

	private void gravaModo() {
		if ( !exigeGerencia() ) {
			return;
		}

		// Holds the value of the selected option, "M" or "D".
		String sModo = rgModo.getVlrString();

		// Only switching to daily asks for confirmation, and answering no leaves the database
		// unchanged; monthly is written without asking.
		if ( "D".equals( sModo ) && Funcoes.mensagemConfirma( this, "No modo Diário, cada coleta enviada pelo aplicativo é somada automaticamente\n"
				+ "no lançamento mensal do fornecedor (Recebimento de Matéria-Prima).\n\nAtivar o modo Diário?" ) != JOptionPane.YES_OPTION ) {
			return;
		}

		try {
			// Updates the row of the master branch for SGPREFERE1; if that row does not exist, no
			// row changes and no error is raised.
			PreparedStatement ps = con.prepareStatement(
					"UPDATE SGPREFERE1 SET COLETAMODO=? WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setString( 1, sModo );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			// Reloads from the database so the radio group and the label show what was actually
			// stored.
			carregaModo();
		}
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao gravar o modo da coleta!\n" + err.getMessage() );
		}
	}

	private void fecharMes() {
		if ( !exigeGerencia() ) {
			return;
		}

		/** Sugere o mês anterior ao atual. */
		Calendar cal = Calendar.getInstance();
		// Suggests the previous month; in January the year rolls back too, so January 2026
		// suggests "12/2025".
		cal.add( Calendar.MONTH, -1 );
		String sSugestao = String.format( "%02d/%04d", cal.get( Calendar.MONTH ) + 1, cal.get( Calendar.YEAR ) );

		String sInformado = JOptionPane.showInputDialog( this, "Mês a fechar (MM/AAAA):", sSugestao );
		if ( sInformado == null ) {
			return;
		}

		// Accepts one- or two-digit months and four-digit years, with surrounding spaces allowed:
		// " 3/2026 " yields month 3 and year 2026.
		Matcher m = Pattern.compile( "^\\s*(\\d{1,2})/(\\d{4})\\s*$" ).matcher( sInformado );
		if ( !m.matches() ) {
			Funcoes.mensagemInforma( this, "Informe o mês no formato MM/AAAA, por exemplo 10/2026." );
			return;
		}

		int iMes = Integer.parseInt( m.group( 1 ) );
		int iAno = Integer.parseInt( m.group( 2 ) );

		// Rejects month 13 or 0 and years outside 2000 to 2100 before any query runs.
		if ( iMes < 1 || iMes > 12 || iAno < 2000 || iAno > 2100 ) {
			Funcoes.mensagemInforma( this, "Mês ou ano inválido." );
			return;
		}

		/** Período do primeiro ao último dia do mês informado, pela data da coleta. */
		Calendar ini = Calendar.getInstance();
		// clear() zeroes the time fields, so both bounds fall at midnight and BETWEEN covers whole
		// dates.
		ini.clear();
		ini.set( iAno, iMes - 1, 1 );
		Calendar fim = Calendar.getInstance();
		fim.clear();
		// The last day comes from ini, which already holds the chosen month: February 2024 gives
		// 29, so the range is 2024-02-01 to 2024-02-29.
		fim.set( iAno, iMes - 1, ini.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		try {
			/** Resumo do mês para conferência antes de confirmar o fechamento. */
			PreparedStatement ps = con.prepareStatement(
					"SELECT (SELECT COUNT(*) FROM CPCOLETAFECHAMENTO WHERE CODEMP=? AND ANO=? AND MES=?),"
					+ " COUNT(*), COALESCE(SUM(QTDLITROS),0)"
					+ " FROM CPCOLETADIARIA WHERE CODEMP=? AND COALESCE(STATUS,'A')='A'"
					+ " AND DATACOLETA BETWEEN ? AND ?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iAno );
			ps.setInt( 3, iMes );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.setDate( 5, new Date( ini.getTimeInMillis() ) );
			ps.setDate( 6, new Date( fim.getTimeInMillis() ) );
			ResultSet rs = ps.executeQuery();
			rs.next();

			boolean bJaFechado = rs.getInt( 1 ) > 0;
			int iColetas = rs.getInt( 2 );
			String sLitros = new DecimalFormat( "#,##0.###" ).format( rs.getBigDecimal( 3 ) );

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			// A month that is already closed is reported before the confirmation dialog, so no
			// duplicate insert is attempted.
			if ( bJaFechado ) {
				Funcoes.mensagemInforma( this, "O mês " + String.format( "%02d/%04d", iMes, iAno ) + " já está fechado." );
				return;
			}

			if ( Funcoes.mensagemConfirma( this, "Fechar a coleta de " + String.format( "%02d/%04d", iMes, iAno ) + "?\n\n"
					+ "Coletas aceitas no mês: " + iColetas + " (" + sLitros + " litros).\n\n"
					+ "Depois de fechado, ninguém cria, altera ou exclui coleta diária desse mês"
					+ " (nem o aplicativo) e a tela de Recebimento de Matéria-Prima não grava esse mês,"
					+ " até ele ser reaberto." ) != JOptionPane.YES_OPTION ) {
				return;
			}

			// Only company, branch, year and month are supplied; the branch comes from the master
			// branch for CPCOLETAFECHAMENTO.
			ps = con.prepareStatement(
					"INSERT INTO CPCOLETAFECHAMENTO (CODEMP, CODFILIAL, ANO, MES) VALUES (?, ?, ?, ?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOLETAFECHAMENTO" ) );
			ps.setInt( 3, iAno );
			ps.setInt( 4, iMes );
			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			// Refreshes the list so the newly closed month appears at its sorted position.
			carregaMeses();
		}
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao fechar o mês!\n" + err.getMessage() );
		}
	}

	private void reabrirMes() {
		if ( !exigeGerencia() ) {
			return;
		}

		// Returns -1 when no row is selected, which stops the method with a prompt.
		int iLinha = tab.getSelectedRow();
		if ( iLinha < 0 ) {
			Funcoes.mensagemInforma( this, "Selecione na lista o mês a reabrir." );
			return;
		}

		// Year and month come from the displayed cells, so the zero-padded "03" parses to 3.
		int iAno = Integer.parseInt( String.valueOf( tab.getValor( iLinha, COL_ANO ) ).trim() );
		int iMes = Integer.parseInt( String.valueOf( tab.getValor( iLinha, COL_MES ) ).trim() );

		if ( Funcoes.mensagemConfirma( this, "Reabrir a coleta de " + String.format( "%02d/%04d", iMes, iAno ) + "?\n\n"
				+ "As coletas diárias desse mês voltam a poder ser criadas, alteradas e excluídas." ) != JOptionPane.YES_OPTION ) {
			return;
		}

		try {
			// Deletes by company, year and month without the branch, so any closing row of that
			// month for the company is removed.
			PreparedStatement ps = con.prepareStatement(
					"DELETE FROM CPCOLETAFECHAMENTO WHERE CODEMP=? AND ANO=? AND MES=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iAno );
			ps.setInt( 3, iMes );
			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			carregaMeses();
		}
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao reabrir o mês!\n" + err.getMessage() );
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Runs the matching action and then always passes the event to the base class so it can
		// handle its own buttons.
		if ( evt.getSource() == btGravaModo ) {
			gravaModo();
		} else if ( evt.getSource() == btFechar ) {
			fecharMes();
		} else if ( evt.getSource() == btReabrir ) {
			reabrirMes();
		}

		super.actionPerformed( evt );
	}

	@Override
	public void imprimir(boolean bVisualizar) {
		// Replaces the inherited report printing with a notice, because this screen produces no
		// report.
		Funcoes.mensagemInforma( this, "Esta tela não tem impressão." );
	}

	@Override
	public void setConexao(Connection cn) {
		// The base class is called first so that `con` is set before the structure check and the
		// loads run.
		super.setConexao( cn );

		// When the structure is missing, all three buttons are disabled and the method returns
		// before reading the mode or the months.
		bEstrutura = verificaEstrutura();
		btGravaModo.setEnabled( bEstrutura );
		btFechar.setEnabled( bEstrutura );
		btReabrir.setEnabled( bEstrutura );

		if ( !bEstrutura ) {
			lbAviso.setText( "Estrutura ausente: aplique o script Script_Coleta_Diaria.sql no banco." );
			return;
		}

		carregaModo();
		carregaMeses();
	}
}
