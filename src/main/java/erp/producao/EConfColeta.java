/*
 * Screen for reviewing daily collection records from CPCOLETADIARIA over a period, optionally
 * filtered by supplier, status and origin. executar builds the filtered query, fills the grid and
 * writes the totals line. The action buttons read the id, status text, date and supplier from the
 * selected grid row, so they depend on a prior run of executar. Corrections, cancellations,
 * restorations and new entries all write through executaAlteracao and then call executar again to
 * refresh the grid. setConexao must run before use, because it connects the supplier lookup and
 * enables the buttons only when ColetaUtil.estruturaOk accepts the database.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Conferência da coleta diária.
 * Mostra as coletas da CPCOLETADIARIA do período e permite corrigir litros,
 * cancelar ou restaurar uma coleta, lançar uma coleta no ERP e
 * reconsolidar o mês de um fornecedor no lançamento mensal.
 * Requer o script Script_Coleta_Diaria.sql aplicado.
 */
public class EConfColeta extends ERelatorio implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Grid column indexes. Their values follow the order of the adicColuna calls in the
	 * constructor, and columns 2 and 7 to 14 are addressed by literal numbers elsewhere, so
	 * reordering columns means updating both the constants and those literals.
	 */
	private static final int COL_ID = 0;
	private static final int COL_DATA = 1;
	private static final int COL_CODFOR = 3;
	private static final int COL_NOMEFOR = 4;
	private static final int COL_LITROS = 5;
	private static final int COL_SITUACAO = 6;

	/**
	 * Status texts shown in the Situação column; corrigir, cancelar and restaurar compare the grid
	 * cell against these same strings, so the displayed text and the checks must stay identical.
	 */
	private static final String SIT_ACEITA = "Aceita";
	private static final String SIT_RECUSADA = "Recusada";
	private static final String SIT_CANCELADA = "Cancelada";

	private JPanelPad pnCli = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	private JPanelPad pinCab = new JPanelPad( 800, 120 );

	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtCodFor = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtRazFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JComboBoxPad cbSituacao = null;
	private JComboBoxPad cbOrigem = null;
	private JButton btExec = new JButton( Icone.novo( "btExecuta.gif" ) );
	private JButton btNova = new JButton( "Nova coleta..." );
	private JButton btCorrige = new JButton( "Corrigir litros..." );
	private JButton btCancela = new JButton( "Cancelar coleta..." );
	private JButton btRestaura = new JButton( "Restaurar" );
	private JButton btRecons = new JButton( "Reconsolidar mês" );
	private JLabelPad lbTotais = new JLabelPad( " " );
	private Tabela tab = new Tabela();
	private JScrollPane spnTab = new JScrollPane( tab );

	/**
	 * Read-only supplier lookup bound to txtCodFor; typing a code fills txtRazFor with the
	 * supplier name.
	 */
	private ListaCampos lcFor = new ListaCampos( this, "FR" );

	public EConfColeta()
	{
		super();

		Dimension tamTela = Aplicativo.telaPrincipal.getSize();
		// Window size follows the main window, e.g. a 1024x768 main window gives a 1004x634
		// screen.
		setAtribos( 0, 0, tamTela.width - 20, tamTela.height - 134 );

		setTitulo( "Conferência da coleta diária" );

		Vector<String> vLabSit = new Vector<String>();
		Vector<String> vValSit = new Vector<String>();
		vLabSit.addElement( "Todas" );
		vLabSit.addElement( "Aceitas" );
		vLabSit.addElement( "Recusadas" );
		vLabSit.addElement( "Canceladas" );
		// An empty value means no filter: executar only adds the status condition when the
		// selected value is non-empty.
		vValSit.addElement( "" );
		vValSit.addElement( "A" );
		vValSit.addElement( "R" );
		vValSit.addElement( "C" );
		cbSituacao = new JComboBoxPad( vLabSit, vValSit, JComboBoxPad.TP_STRING, 1, 0 );

		Vector<String> vLabOri = new Vector<String>();
		Vector<String> vValOri = new Vector<String>();
		vLabOri.addElement( "Todas" );
		vLabOri.addElement( "Aplicativo" );
		vLabOri.addElement( "Digitadas no ERP" );
		// S marks collections synced from the app and N those typed in the ERP; the query compares
		// against COALESCE(SYNC_APP,'N'), so a null origin counts as typed in the ERP.
		vValOri.addElement( "" );
		vValOri.addElement( "S" );
		vValOri.addElement( "N" );
		cbOrigem = new JComboBoxPad( vLabOri, vValOri, JComboBoxPad.TP_STRING, 1, 0 );

		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", ListaCampos.DB_PK, false ) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão Social do Fornecedor", ListaCampos.DB_SI, false ) );
		lcFor.montaSql( false, "FORNECED", "CP" );
		lcFor.setQueryCommit( false );
		lcFor.setReadOnly( true );
		txtCodFor.setTabelaExterna( lcFor );
		txtCodFor.setNomeCampo( "CodFor" );
		txtCodFor.setFK( true );

		Container cTela = getTela();
		cTela.add( pnCli, BorderLayout.CENTER );

		pnCli.add( pinCab, BorderLayout.NORTH );
		pnCli.add( spnTab, BorderLayout.CENTER );

		setPainel( pinCab );
		adic( new JLabelPad( "Período" ), 7, 5, 100, 20 );
		adic( txtDataini, 7, 25, 100, 20 );
		adic( new JLabelPad( "até" ), 110, 5, 100, 20 );
		adic( txtDatafim, 110, 25, 100, 20 );
		adic( new JLabelPad( "Cód.Fornec." ), 223, 5, 80, 20 );
		adic( txtCodFor, 223, 25, 80, 20 );
		adic( new JLabelPad( "Fornecedor (vazio = todos)" ), 306, 5, 250, 20 );
		adic( txtRazFor, 306, 25, 250, 20 );
		adic( new JLabelPad( "Situação" ), 566, 5, 100, 20 );
		adic( cbSituacao, 566, 25, 110, 20 );
		adic( new JLabelPad( "Origem" ), 686, 5, 100, 20 );
		adic( cbOrigem, 686, 25, 130, 20 );
		adic( btExec, 826, 15, 30, 30 );
		btExec.setToolTipText( "Atualiza a lista." );

		adic( btNova, 7, 55, 125, 25 );
		adic( btCorrige, 137, 55, 125, 25 );
		adic( btCancela, 267, 55, 135, 25 );
		adic( btRestaura, 407, 55, 100, 25 );
		adic( btRecons, 512, 55, 130, 25 );
		adic( lbTotais, 7, 85, 800, 25 );

		btNova.setToolTipText( "Lança uma coleta digitada no ERP (origem ERP)." );
		btCorrige.setToolTipText( "Corrige os litros da coleta selecionada (fica registrado na observação)." );
		btCancela.setToolTipText( "Cancela a coleta selecionada: ela deixa de somar no lançamento mensal." );
		btRestaura.setToolTipText( "Volta a aceitar uma coleta cancelada." );
		btRecons.setToolTipText( "Refaz no lançamento mensal os dias do fornecedor da linha selecionada." );

		tab.adicColuna( "Cód." );
		tab.adicColuna( "Data" );
		tab.adicColuna( "Hora" );
		tab.adicColuna( "Cód.For." );
		tab.adicColuna( "Fornecedor" );
		tab.adicColuna( "Litros" );
		tab.adicColuna( "Situação" );
		tab.adicColuna( "Origem" );
		tab.adicColuna( "Coletor" );
		tab.adicColuna( "Temp." );
		tab.adicColuna( "Acidez" );
		tab.adicColuna( "Motivo / Observação" );
		tab.adicColuna( "Anexos" );
		tab.adicColuna( "Alterado em" );
		tab.adicColuna( "Alterado por" );

		tab.setTamColuna( 60, 0 );
		tab.setTamColuna( 80, 1 );
		tab.setTamColuna( 60, 2 );
		tab.setTamColuna( 70, 3 );
		tab.setTamColuna( 230, 4 );
		tab.setTamColuna( 90, 5 );
		tab.setTamColuna( 80, 6 );
		tab.setTamColuna( 100, 7 );
		tab.setTamColuna( 120, 8 );
		tab.setTamColuna( 50, 9 );
		tab.setTamColuna( 50, 10 );
		tab.setTamColuna( 300, 11 );
		tab.setTamColuna( 55, 12 );
		tab.setTamColuna( 80, 13 );
		tab.setTamColuna( 90, 14 );

		btExec.addActionListener( this );
		btNova.addActionListener( this );
		btCorrige.addActionListener( this );
		btCancela.addActionListener( this );
		btRestaura.addActionListener( this );
		btRecons.addActionListener( this );

		// Default period runs from the first day of the current month to today; for example, on
		// day 17 the range is day 1 through day 17 of that month.
		Calendar cal = Calendar.getInstance();
		txtDatafim.setVlrDate( cal.getTime() );
		cal.set( Calendar.DAY_OF_MONTH, 1 );
		txtDataini.setVlrDate( cal.getTime() );
	}

	/**
	 * Maps a status code to its display text: R and C have their own texts, and any other value,
	 * including A, becomes Aceita.
	 */
	private static String textoSituacao( final String sStatus )
	{
		if ( "R".equals( sStatus ) ) {
			return EConfColeta.SIT_RECUSADA;
		}
		else if ( "C".equals( sStatus ) ) {
			return EConfColeta.SIT_CANCELADA;
		}
		return EConfColeta.SIT_ACEITA;
	}

	private void executar()
	{
		// Both dates are required and the end may not precede the start; in either case the grid
		// is left as it was.
		if ( ( txtDataini.getVlrDate() == null ) || ( txtDatafim.getVlrDate() == null ) ) {
			Funcoes.mensagemInforma( this, "Informe o período." );
			return;
		}
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "A data final é anterior à data inicial!" );
			return;
		}

		StringBuilder sSQL = new StringBuilder();
		sSQL.append( "SELECT D.IDCOLETA, D.DATACOLETA, D.HORACOLETA, D.CODFOR, F.RAZFOR, D.QTDLITROS, " );
		// Null STATUS is read as A and null SYNC_APP as N, and the filters below use the same
		// COALESCE expressions, so filtering and display agree on null rows.
		sSQL.append( "COALESCE(D.STATUS,'A') STATUS, COALESCE(D.SYNC_APP,'N') SYNC_APP, " );
		sSQL.append( "C.NOMECOLETOR, D.TEMPERATURA, D.ACIDEZ, D.MOTIVO, D.OBS, D.DTALT, D.IDUSUALT, " );
		// Correlated subquery counting the attachments of each collection, keyed by company,
		// branch and collection id.
		sSQL.append( "(SELECT COUNT(*) FROM CPCOLETAANEXO A WHERE A.CODEMP=D.CODEMP AND A.CODFILIAL=D.CODFILIAL AND A.IDCOLETA=D.IDCOLETA) ANEXOS " );
		sSQL.append( "FROM CPCOLETADIARIA D " );
		// LEFT JOINs keep collections whose supplier or collector row is missing; RAZFOR and
		// NOMECOLETOR then come back null and are shown as empty text.
		sSQL.append( "LEFT JOIN CPFORNECED F ON F.CODEMP=D.CODEMPFR AND F.CODFILIAL=D.CODFILIALFR AND F.CODFOR=D.CODFOR " );
		sSQL.append( "LEFT JOIN CPCOLETOR C ON C.CODEMP=D.CODEMP AND C.CODFILIAL=D.CODFILIAL AND C.CODCOLETOR=D.CODCOLETOR " );
		sSQL.append( "WHERE D.CODEMP=? AND D.DATACOLETA BETWEEN ? AND ? " );

		boolean bFor = txtCodFor.getVlrString().length() > 0;
		String sSit = cbSituacao.getVlrString();
		String sOri = cbOrigem.getVlrString();

		if ( bFor ) {
			sSQL.append( "AND D.CODFOR=? " );
		}
		if ( ( sSit != null ) && ( sSit.length() > 0 ) ) {
			sSQL.append( "AND COALESCE(D.STATUS,'A')=? " );
		}
		if ( ( sOri != null ) && ( sOri.length() > 0 ) ) {
			sSQL.append( "AND COALESCE(D.SYNC_APP,'N')=? " );
		}
		sSQL.append( "ORDER BY D.DATACOLETA, D.HORACOLETA, D.IDCOLETA" );

		try {
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			// Parameters are bound in the same order the optional conditions were appended. With a
			// supplier and a status chosen and origin left as Todas: 1 company, 2 start, 3 end, 4
			// supplier, 5 status.
			int p = 1;
			ps.setInt( p++, Aplicativo.iCodEmp );
			ps.setDate( p++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( p++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			if ( bFor ) {
				ps.setInt( p++, txtCodFor.getVlrInteger() );
			}
			if ( ( sSit != null ) && ( sSit.length() > 0 ) ) {
				ps.setString( p++, sSit );
			}
			if ( ( sOri != null ) && ( sOri.length() > 0 ) ) {
				ps.setString( p++, sOri );
			}
			ResultSet rs = ps.executeQuery();
			// The grid is cleared only after the query succeeds, so an SQL error leaves the
			// previous listing on screen.
			tab.limpa();
			int iLinha = 0;
			int iAceitas = 0;
			int iRecusadas = 0;
			int iCanceladas = 0;
			BigDecimal bdLitros = BigDecimal.ZERO;
			while ( rs.next() ) {
				// Only accepted collections add their liters to the total; refused ones are
				// counted, and any other status is counted as cancelled.
				String sStatus = rs.getString( "STATUS" ).trim();
				if ( "A".equals( sStatus ) ) {
					iAceitas++;
					bdLitros = bdLitros.add( rs.getBigDecimal( "QTDLITROS" ) );
				}
				else if ( "R".equals( sStatus ) ) {
					iRecusadas++;
				}
				else {
					iCanceladas++;
				}
				String sMotivo = ( rs.getString( "MOTIVO" ) != null ? rs.getString( "MOTIVO" ).trim() : "" );
				String sObs = ( rs.getString( "OBS" ) != null ? rs.getString( "OBS" ).trim() : "" );
				tab.adicLinha();
				tab.setValor( String.valueOf( rs.getLong( "IDCOLETA" ) ), iLinha, EConfColeta.COL_ID );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DATACOLETA" ) ), iLinha, EConfColeta.COL_DATA );
				// Time.toString gives HH:mm:ss, and the substring keeps HH:mm.
				tab.setValor( ( rs.getTime( "HORACOLETA" ) != null ? rs.getTime( "HORACOLETA" ).toString().substring( 0, 5 ) : "" ), iLinha, 2 );
				tab.setValor( String.valueOf( rs.getInt( "CODFOR" ) ), iLinha, EConfColeta.COL_CODFOR );
				tab.setValor( ( rs.getString( "RAZFOR" ) != null ? rs.getString( "RAZFOR" ).trim() : "" ), iLinha, EConfColeta.COL_NOMEFOR );
				tab.setValor( ColetaUtil.fmtLitros( rs.getBigDecimal( "QTDLITROS" ) ), iLinha, EConfColeta.COL_LITROS );
				tab.setValor( EConfColeta.textoSituacao( sStatus ), iLinha, EConfColeta.COL_SITUACAO );
				tab.setValor( "S".equals( rs.getString( "SYNC_APP" ).trim() ) ? "Aplicativo" : "Digitada no ERP", iLinha, 7 );
				tab.setValor( ( rs.getString( "NOMECOLETOR" ) != null ? rs.getString( "NOMECOLETOR" ).trim() : "" ), iLinha, 8 );
				// The null test uses getString, so a missing value shows as blank; toPlainString
				// avoids exponent notation for the decimal.
				tab.setValor( ( rs.getString( "TEMPERATURA" ) != null ? rs.getBigDecimal( "TEMPERATURA" ).toPlainString() : "" ), iLinha, 9 );
				tab.setValor( ( rs.getString( "ACIDEZ" ) != null ? rs.getBigDecimal( "ACIDEZ" ).toPlainString() : "" ), iLinha, 10 );
				// Reason and note are joined with " | " only when both are non-empty; otherwise
				// whichever one exists is shown on its own.
				tab.setValor( ( ( sMotivo.length() > 0 ) && ( sObs.length() > 0 ) ? sMotivo + " | " + sObs : sMotivo + sObs ), iLinha, 11 );
				// A collection without attachments shows a blank cell instead of 0.
				tab.setValor( ( rs.getInt( "ANEXOS" ) > 0 ? String.valueOf( rs.getInt( "ANEXOS" ) ) : "" ), iLinha, 12 );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTALT" ) ), iLinha, 13 );
				tab.setValor( ( rs.getString( "IDUSUALT" ) != null ? rs.getString( "IDUSUALT" ).trim() : "" ), iLinha, 14 );
				iLinha++;
			}
			rs.close();
			ps.close();
			// On a connection without auto-commit, the commit ends the transaction opened by the
			// read.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			lbTotais.setText( "Aceitas: " + iAceitas + " coleta(s), " + ColetaUtil.fmtLitros( bdLitros ) + " litros" + "   |   Recusadas: " + iRecusadas + "   |   Canceladas: " + iCanceladas );
		}
		catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao consultar a coleta diária!\n" + err.getMessage() );
		}
	}

	/**
	 * Returns the selected row or -1; on -1 it has already told the user, so callers simply
	 * return.
	 */
	private int linhaSelecionada()
	{
		int iLinha = tab.getSelectedRow();
		if ( iLinha < 0 ) {
			Funcoes.mensagemInforma( this, "Selecione uma coleta na lista." );
		}
		return iLinha;
	}

	/**
	 * Reads the collection id back from column 0, where executar wrote IDCOLETA as plain digits.
	 */
	private long idSelecionado( final int iLinha )
	{
		return Long.parseLong( String.valueOf( tab.getValor( iLinha, EConfColeta.COL_ID ) ).trim() );
	}

	private String situacaoSelecionada( final int iLinha )
	{
		return String.valueOf( tab.getValor( iLinha, EConfColeta.COL_SITUACAO ) ).trim();
	}

	/**
	 * Parses liters in Brazilian notation: dots are dropped as thousands separators and the comma
	 * becomes the decimal point, so "1.234,5" becomes 1234.5. Input such as "412.5" loses its dot
	 * and becomes 4125. Negative or unparseable input returns null; zero passes through, and
	 * callers reject it themselves.
	 */
	private BigDecimal leLitros( final String s )
	{
		try {
			BigDecimal bd = new BigDecimal( s.trim().replace( ".", "" ).replace( ',', '.' ) );
			return ( bd.signum() < 0 ? null : bd );
		}
		catch ( NumberFormatException err ) {
			return null;
		}
	}

	/**
	 * Runs one INSERT or UPDATE with positional parameters bound by setObject. It commits when
	 * auto-commit is off, and on failure it rolls back and reports the error text from
	 * ColetaUtil.mensagemBanco. Callers refresh the grid only when it returns true.
	 */
	private boolean executaAlteracao( final String sSQL, final Object... params )
	{
		try {
			PreparedStatement ps = con.prepareStatement( sSQL );
			for ( int i = 0; i < params.length; i++ ) {
				ps.setObject( i + 1, params[ i ] );
			}
			ps.executeUpdate();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			return true;
		}
		catch ( SQLException err ) {
			err.printStackTrace();
			try {
				if ( !con.getAutoCommit() ) {
					con.rollback();
				}
			}
			catch ( SQLException e ) {
				e.printStackTrace();
			}
			Funcoes.mensagemErro( this, "Não foi possível gravar!\n" + ColetaUtil.mensagemBanco( err ) );
			return false;
		}
	}

	/**
	 * Returns null when the dialog is dismissed or the text is blank, which callers treat as
	 * abort. Longer reasons are cut to 90 characters.
	 */
	private String pedeMotivo( final String sPergunta )
	{
		String s = JOptionPane.showInputDialog( this, sPergunta );
		if ( s == null ) {
			return null;
		}
		s = s.trim();
		if ( s.length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o motivo." );
			return null;
		}
		return ( s.length() > 90 ? s.substring( 0, 90 ) : s );
	}

	/**
	 * Changes the liters of an accepted collection after asking for a positive value and a reason;
	 * refused and cancelled rows are rejected before any dialog appears.
	 */
	private void corrigir()
	{
		int iLinha = linhaSelecionada();
		if ( iLinha < 0 ) {
			return;
		}
		if ( !EConfColeta.SIT_ACEITA.equals( situacaoSelecionada( iLinha ) ) ) {
			Funcoes.mensagemInforma( this, "Só dá para corrigir os litros de uma coleta aceita." );
			return;
		}
		String sAtual = String.valueOf( tab.getValor( iLinha, EConfColeta.COL_LITROS ) ).trim();
		String sNovo = JOptionPane.showInputDialog( this, "Novo total de litros da coleta (atual: " + sAtual + "):", sAtual );
		if ( sNovo == null ) {
			return;
		}
		BigDecimal bdNovo = leLitros( sNovo );
		if ( ( bdNovo == null ) || ( bdNovo.signum() == 0 ) ) {
			Funcoes.mensagemInforma( this, "Litros inválidos. Informe um valor maior que zero, por exemplo 412,5." );
			return;
		}
		String sMotivo = pedeMotivo( "Motivo da correção:" );
		if ( sMotivo == null ) {
			return;
		}
		// The audit note records the old display value, the new formatted value, the user, the day
		// and month, and the reason. It is capped at 200 characters to fit the CAST to
		// VARCHAR(200) in the update.
		String sNota = "Corrigido de " + sAtual + " para " + ColetaUtil.fmtLitros( bdNovo ) + " por " + Aplicativo.strUsuario + " em " + new SimpleDateFormat( "dd/MM" ).format( new Date() ) + ": " + sMotivo;
		if ( sNota.length() > 200 ) {
			sNota = sNota.substring( 0, 200 );
		}
		// The note is appended to OBS after " | ". When OBS is null, OBS || ' | ' is null and
		// COALESCE turns it into an empty string, so only the note is stored. The whole result is
		// cut to 250 characters.
		if ( executaAlteracao( "UPDATE CPCOLETADIARIA SET QTDLITROS=?, OBS=SUBSTRING(COALESCE(OBS || ' | ', '') || CAST(? AS VARCHAR(200)) FROM 1 FOR 250) WHERE CODEMP=? AND IDCOLETA=?", bdNovo, sNota, Aplicativo.iCodEmp, idSelecionado( iLinha ) ) ) {
			executar();
		}
	}

	/**
	 * Any collection not already cancelled, refused ones included, can be cancelled. The update
	 * sets STATUS to C and overwrites MOTIVO with the new reason.
	 */
	private void cancelar()
	{
		int iLinha = linhaSelecionada();
		if ( iLinha < 0 ) {
			return;
		}
		if ( EConfColeta.SIT_CANCELADA.equals( situacaoSelecionada( iLinha ) ) ) {
			Funcoes.mensagemInforma( this, "Esta coleta já está cancelada." );
			return;
		}
		String sMotivo = pedeMotivo( "Motivo do cancelamento:" );
		if ( sMotivo == null ) {
			return;
		}
		if ( executaAlteracao( "UPDATE CPCOLETADIARIA SET STATUS='C', MOTIVO=? WHERE CODEMP=? AND IDCOLETA=?", sMotivo, Aplicativo.iCodEmp, idSelecionado( iLinha ) ) ) {
			executar();
		}
	}

	/**
	 * Only cancelled rows qualify, and the user must confirm. MOTIVO is left as the cancellation
	 * wrote it.
	 */
	private void restaurar()
	{
		int iLinha = linhaSelecionada();
		if ( iLinha < 0 ) {
			return;
		}
		if ( !EConfColeta.SIT_CANCELADA.equals( situacaoSelecionada( iLinha ) ) ) {
			Funcoes.mensagemInforma( this, "Só uma coleta cancelada pode ser restaurada." );
			return;
		}
		if ( Funcoes.mensagemConfirma( this, "Voltar a aceitar a coleta selecionada?" ) != JOptionPane.YES_OPTION ) {
			return;
		}
		// Volta ao status natural conforme os litros: zerada vira recusada.
		if ( executaAlteracao( "UPDATE CPCOLETADIARIA SET STATUS=CASE WHEN QTDLITROS=0 THEN 'R' ELSE 'A' END WHERE CODEMP=? AND IDCOLETA=?", Aplicativo.iCodEmp, idSelecionado( iLinha ) ) ) {
			executar();
		}
	}

	/**
	 * Takes the supplier code and name and the month and year from the selected row, and passes
	 * them to ColetaUtil.reconsolidaMes.
	 */
	private void reconsolidar()
	{
		int iLinha = linhaSelecionada();
		if ( iLinha < 0 ) {
			return;
		}
		// The Data cell is split on "/": in dd/mm/yyyy the third part is the year and the second
		// the month. Text not in three parts returns without a message.
		String[] sData = String.valueOf( tab.getValor( iLinha, EConfColeta.COL_DATA ) ).trim().split( "/" );
		if ( sData.length != 3 ) {
			return;
		}
		ColetaUtil.reconsolidaMes( this, con, Integer.parseInt( String.valueOf( tab.getValor( iLinha, EConfColeta.COL_CODFOR ) ).trim() ),
				String.valueOf( tab.getValor( iLinha, EConfColeta.COL_NOMEFOR ) ).trim(), Integer.parseInt( sData[ 2 ] ), Integer.parseInt( sData[ 1 ] ) );
	}

	// Lança uma coleta digitada no ERP (origem ERP).
	private void novaColeta()
	{
		// Builds the entry form in code; the date field starts with today's date and the other
		// fields start empty.
		JTextField txtF = new JTextField( 8 );
		JTextField txtD = new JTextField( new SimpleDateFormat( "dd/MM/yyyy" ).format( new Date() ), 10 );
		JTextField txtL = new JTextField( 10 );
		JTextField txtO = new JTextField( 30 );
		JPanel pn = new JPanel( new GridLayout( 8, 1, 0, 3 ) );
		pn.add( new JLabel( "Código do fornecedor (produtor):" ) );
		pn.add( txtF );
		pn.add( new JLabel( "Data da coleta (dd/mm/aaaa):" ) );
		pn.add( txtD );
		pn.add( new JLabel( "Litros:" ) );
		pn.add( txtL );
		pn.add( new JLabel( "Observação (opcional):" ) );
		pn.add( txtO );
		pn.setPreferredSize( new Dimension( 340, 250 ) );

		if ( JOptionPane.showConfirmDialog( this, pn, "Nova coleta digitada no ERP", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION ) {
			return;
		}
		int iCodFor;
		try {
			iCodFor = Integer.parseInt( txtF.getText().trim() );
		}
		catch ( NumberFormatException err ) {
			Funcoes.mensagemInforma( this, "Código do fornecedor inválido." );
			return;
		}
		Date dData;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );
			// Strict parsing rejects impossible dates such as day 32 instead of rolling them into
			// the next month.
			sdf.setLenient( false );
			dData = sdf.parse( txtD.getText().trim() );
		}
		catch ( ParseException err ) {
			Funcoes.mensagemInforma( this, "Data inválida. Use dd/mm/aaaa." );
			return;
		}
		BigDecimal bdLitros = leLitros( txtL.getText() );
		if ( ( bdLitros == null ) || ( bdLitros.signum() == 0 ) ) {
			Funcoes.mensagemInforma( this, "Litros inválidos. Informe um valor maior que zero." );
			return;
		}
		String sObs = txtO.getText().trim();
		// The note is cut to 250 characters before being inserted.
		if ( sObs.length() > 250 ) {
			sObs = sObs.substring( 0, 250 );
		}
		// Confere se o fornecedor existe e está ativo.
		try {
			// The supplier is looked up in the master branch of CPFORNECED. sRaz stays null when
			// no row exists. Only ATIVOFOR equal to N counts as inactive, so a null flag is
			// treated as active.
			PreparedStatement ps = con.prepareStatement( "SELECT RAZFOR, ATIVOFOR FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
			ps.setInt( 3, iCodFor );
			ResultSet rs = ps.executeQuery();
			String sRaz = null;
			boolean bAtivo = true;
			if ( rs.next() ) {
				sRaz = ( rs.getString( 1 ) != null ? rs.getString( 1 ).trim() : "" );
				bAtivo = ( rs.getString( 2 ) == null || !"N".equals( rs.getString( 2 ).trim() ) );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			if ( sRaz == null ) {
				Funcoes.mensagemInforma( this, "Fornecedor " + iCodFor + " não encontrado." );
				return;
			}
			if ( !bAtivo ) {
				Funcoes.mensagemInforma( this, "O fornecedor " + iCodFor + " - " + sRaz + " está inativo." );
				return;
			}
			// A final confirmation shows the formatted liters, the supplier and the date;
			// declining leaves the database untouched.
			if ( Funcoes.mensagemConfirma( this, "Lançar " + ColetaUtil.fmtLitros( bdLitros ) + " litros de " + iCodFor + " - " + sRaz + " em " + new SimpleDateFormat( "dd/MM/yyyy" ).format( dData ) + "?" ) != JOptionPane.YES_OPTION ) {
				return;
			}
		}
		catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao conferir o fornecedor!\n" + err.getMessage() );
			return;
		}
		// The new row is stored as accepted with origin N. Its time comes from the database
		// CURRENT_TIME, and an empty note is stored as NULL. No IDCOLETA is supplied in this
		// insert. The supplier key reuses the current company plus the master branch of
		// CPFORNECED.
		if ( executaAlteracao( "INSERT INTO CPCOLETADIARIA (CODEMP, CODFILIAL, CODEMPFR, CODFILIALFR, CODFOR, DATACOLETA, HORACOLETA, QTDLITROS, STATUS, SYNC_APP, OBS) "
				+ "VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIME, ?, 'A', 'N', ?)",
				Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "CPCOLETADIARIA" ), Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "CPFORNECED" ),
				iCodFor, new java.sql.Date( dData.getTime() ), bdLitros, ( sObs.length() > 0 ? sObs : null ) ) ) {
			executar();
		}
	}

	/**
	 * Prints what the grid currently holds, not a fresh query, so the report matches the last
	 * executar. The filter header adds the supplier only when a code is filled in.
	 */
	@Override
	public void imprimir( final boolean bVisualizar )
	{
		String sFiltro = "PERIODO DE: " + txtDataini.getVlrString() + " ATÉ: " + txtDatafim.getVlrString();
		if ( txtCodFor.getVlrString().length() > 0 ) {
			sFiltro += "   FORNECEDOR: " + txtCodFor.getVlrString() + " - " + txtRazFor.getVlrString().trim();
		}
		// The index array picks grid columns 1, 3, 4, 5, 6, 7 and 8 for the report headers in
		// order, with the matching widths in the next array.
		ColetaUtil.imprimeGrade( this, con, tab, "CONFERENCIA DA COLETA DIARIA", sFiltro,
				new String[] { "Data", "Cód.", "Fornecedor", "Litros", "Situação", "Origem", "Coletor" },
				new int[] { 1, 3, 4, 5, 6, 7, 8 }, new int[] { 10, 6, 40, 12, 10, 15, 20 }, new boolean[] { false, true, false, true, false, false, false }, bVisualizar );
	}

	/**
	 * Routes each button to its handler, then passes the event to the base class so its own
	 * buttons keep working.
	 */
	@Override
	public void actionPerformed( final ActionEvent evt )
	{
		if ( evt.getSource() == btExec ) {
			executar();
		}
		else if ( evt.getSource() == btNova ) {
			novaColeta();
		}
		else if ( evt.getSource() == btCorrige ) {
			corrigir();
		}
		else if ( evt.getSource() == btCancela ) {
			cancelar();
		}
		else if ( evt.getSource() == btRestaura ) {
			restaurar();
		}
		else if ( evt.getSource() == btRecons ) {
			reconsolidar();
		}
		super.actionPerformed( evt );
	}

	/**
	 * Connects the supplier lookup as well. All action buttons are enabled only when
	 * ColetaUtil.estruturaOk accepts the connection; otherwise the totals line explains which
	 * script is missing.
	 */
	@Override
	public void setConexao( final Connection cn )
	{
		super.setConexao( cn );
		lcFor.setConexao( cn );
		boolean bOk = ColetaUtil.estruturaOk( cn );
		btExec.setEnabled( bOk );
		btNova.setEnabled( bOk );
		btCorrige.setEnabled( bOk );
		btCancela.setEnabled( bOk );
		btRestaura.setEnabled( bOk );
		btRecons.setEnabled( bOk );
		if ( !bOk ) {
			lbTotais.setText( "Estrutura ausente: aplique o script Script_Coleta_Diaria.sql no banco." );
		}
	}
}
