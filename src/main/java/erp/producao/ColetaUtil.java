package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Utilitarios da coleta de leite.
 */
public final class ColetaUtil {

	private ColetaUtil() { }

	/** Formata litros com ate 3 casas decimais; null vale zero. */
	public static String fmtLitros(BigDecimal bd) {

		return new DecimalFormat("#,##0.###").format(bd == null ? BigDecimal.ZERO : bd);

	}

	/**
	 * Resume a mensagem de erro do banco: em uma linha, do primeiro '[' ate
	 * antes de " At ", ou a mensagem inteira se nao houver '['.
	 */
	public static String mensagemBanco(SQLException err) {

		// Line breaks become spaces so that the summary fits on one line of a dialog.
		String s = err.getMessage() == null ? "" : err.getMessage().replace("\n", " ").replace("\r", " ");

		int i = s.indexOf('[');

		if (i >= 0) {
			// The search starts at the '[' so that any " At " before it is ignored. If there is no
			// " At " after it, the message runs to the end.
			int j = s.indexOf(" At ", i);
			return s.substring(i, j > 0 ? j : s.length()).trim();
		}

		return s;

	}

	/**
	 * Verifica se o banco ja tem a estrutura da coleta (campo IDAPP, tabela CPCOLETASOLIC
	 * e procedure CPCOLETACONSOLIDAMESSP).
	 */
	public static boolean estruturaOk(Connection con) {

		boolean bOk = false;

		try {

			PreparedStatement ps = con.prepareStatement(
					"SELECT (SELECT COUNT(*) FROM RDB$RELATION_FIELDS WHERE RDB$RELATION_NAME='CPCOLETADIARIA' AND RDB$FIELD_NAME='IDAPP'), "
					+ "(SELECT COUNT(*) FROM RDB$RELATIONS WHERE RDB$RELATION_NAME='CPCOLETASOLIC'), "
					+ "(SELECT COUNT(*) FROM RDB$PROCEDURES WHERE RDB$PROCEDURE_NAME='CPCOLETACONSOLIDAMESSP') "
					+ "FROM RDB$DATABASE");

			ResultSet rs = ps.executeQuery();

			// All three counts must be positive. A missing row counts as missing structure, and so
			// does any SQL error.
			bOk = rs.next() && rs.getInt( 1 ) > 0 && rs.getInt( 2 ) > 0 && rs.getInt( 3 ) > 0;

			rs.close();
			ps.close();

			// This commits even a read-only query when auto-commit is off, so no transaction is
			// left open on the shared connection.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch (SQLException err) {
			err.printStackTrace();
		}

		return bOk;

	}

	/**
	 * Modo de coleta definido em Preferencias (M = Mensal, D = Diario).
	 * Retorna "M" se a preferencia estiver vazia ou nao puder ser lida.
	 */
	public static String modoColeta(Connection con) {

		String sModo = "M";

		try {

			PreparedStatement ps = con.prepareStatement(
					"SELECT COLETAMODO FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );

			ResultSet rs = ps.executeQuery();

			// A null or blank preference keeps the default "M".
			if (rs.next() && rs.getString(1) != null && rs.getString(1).trim().length()>0) {
				sModo = rs.getString(1).trim();
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch (SQLException err) {
			err.printStackTrace();
		}

		return sModo;

	}

	/** Indica se o mes esta fechado (procedure CPCOLETAMESFECHADOSP). */
	public static boolean mesFechado(Connection con, int iAno, int iMes) throws SQLException {

		PreparedStatement ps = con.prepareStatement(
				"SELECT CFECHADO FROM CPCOLETAMESFECHADOSP(?,?,?)");

		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, iAno );
		ps.setInt( 3, iMes );

		ResultSet rs = ps.executeQuery();

		// Only "S" counts as closed. No row, or any other value, counts as open.
		boolean bFechado = rs.next() && "S".equals( rs.getString( 1 ) );

		rs.close();
		ps.close();

		if ( !con.getAutoCommit() ) {
			con.commit();
		}

		return bFechado;

	}

	/**
	 * Refaz no lancamento mensal os dias que tem coleta no diario para o fornecedor
	 * no mes, via procedure CPCOLETACONSOLIDAMESSP. So atua no modo Diario e com o
	 * mes aberto; os dias digitados a mao na tela mensal, sem coleta no diario,
	 * nao sao alterados.
	 */
	public static void reconsolidaMes(Component pai, Connection con, int iCodFor, String sNomeFor, int iAno, int iMes) {

		String sMes = String.format( "%02d/%04d", iMes, iAno );

		// Anything other than exactly "D", including a read failure that falls back to "M", blocks
		// the reconsolidation.
		if (!"D".equals(modoColeta(con))) {

			Funcoes.mensagemInforma( pai, "O modo da coleta é Mensal: as coletas do diário não são somadas no lançamento mensal.\n"
					+ "Mude para Diário em Produção > Parâmetros e fechamento da coleta de leite." );
			return;

		}

		try {

			// An SQL error here falls into the catch below, which rolls back and shows the
			// summarized message.
			if ( mesFechado( con, iAno, iMes ) ) {

				Funcoes.mensagemInforma( pai, "O mês " + sMes + " está fechado. Reabra o mês para reconsolidar." );
				return;

			}

			// Any answer other than 0, the first option, cancels.
			if ( Funcoes.mensagemConfirma( pai, "Refazer no lançamento mensal de " + sMes + " os dias com coleta do fornecedor\n"
					+ iCodFor + " - " + sNomeFor + "?\n\n"
					+ "Dias digitados à mão na tela mensal, sem coleta no diário, não são alterados." ) != JOptionPane.YES_OPTION ) {
				return;
			}

			PreparedStatement ps = con.prepareStatement(
					"SELECT IDIAS FROM CPCOLETACONSOLIDAMESSP(?,?,?,?,?,?)");

			// The company code goes to both the first and the second parameter of the procedure.
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "CPFORNECED" ) );
			ps.setInt( 4, iCodFor );
			ps.setInt( 5, iAno );
			ps.setInt( 6, iMes );

			ResultSet rs = ps.executeQuery();

			// If the procedure returns no row, the count shown is 0.
			int iDias = rs.next() ? rs.getInt( 1 ) : 0;

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			Funcoes.mensagemInforma( pai, "Lançamento mensal refeito: " + iDias + " dia(s) com coleta no diário." );

		} catch (SQLException err) {

			err.printStackTrace();

			try {

				// The rollback undoes whatever the procedure may have written before the error.
				// Any failure of the rollback itself is only logged.
				if ( !con.getAutoCommit() ) {
					con.rollback();
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}

			Funcoes.mensagemErro( pai, "Erro ao reconsolidar o mês!\n" + mensagemBanco( err ) );

		}

	}

	/** Ajuste de texto por coluna para a impressao do grid (ImprimeOS). */
	private static String ajusta(Object oVal, int iTam, boolean bDireita) {

		// Values longer than the width are cut on the right, even when they are right aligned.
		// That means a large number loses its last digits rather than its first.
		String s = oVal == null ? "" : String.valueOf( oVal ).trim();

		if ( s.length() > iTam ) {
			s = s.substring( 0, iTam );
		}

		StringBuilder sb = new StringBuilder();

		if ( bDireita ) {

			for (int i = s.length(); i < iTam; i++) {
				sb.append( ' ' );
			}

			sb.append( s );

		} else {

			sb.append( s );

			for (int i = s.length(); i < iTam; i++) {
				sb.append( ' ' );
			}

		}

		return sb.toString();

	}

	/**
	 * Imprime (ou visualiza) o conteudo atual da grade. cab = rotulos de cabecalho;
	 * col = coluna de origem de cada campo na grade; larg = largura do campo no
	 * relatorio; dir = alinhamento a direita.
	 */
	public static void imprimeGrade(JInternalFrame pai, Connection con, Tabela tab, String sTitulo, String sFiltro,
									String[] cab, int[] col, int[] larg, boolean[] dir, boolean bVisualizar) {

		// With an empty grid nothing is printed and the report is not even opened.
		if ( tab.getNumLinhas() == 0 ) {

			Funcoes.mensagemInforma( pai, "Não há dados na lista. Atualize a consulta antes de imprimir." );
			return;

		}

		ImprimeOS imp = new ImprimeOS( "", con );
		// One line is held back from the page size so that the closing separator still fits before
		// the eject.
		int linPag = imp.verifLinPag() - 1;

		imp.montaCab();
		imp.setTitulo( sTitulo );

		if ( sFiltro != null && sFiltro.trim().length() > 0 ) {
			imp.addSubTitulo( sFiltro );
		}

		imp.impCab( 136, true );
		imp.limpaPags();

		/* largura total do relatorio para montar separador e cabecalho alinhados */
		int iTotal = 1;
		StringBuilder sbCab = new StringBuilder( "|" );

		// The loop counts on col, so cab, larg and dir need at least as many entries as col.
		for (int c = 0; c < col.length; c++) {
			// Each column takes its width plus 3 characters (a leading space, a trailing space and
			// a bar), which the iTotal sum below mirrors. With widths 10 and 5, iTotal = 1 + 13 +
			// 8 = 22.
			sbCab.append( " " ).append( ajusta( cab[ c ], larg[ c ], dir[ c ] ) ).append( " |" );
			iTotal += larg[ c ] + 3;
		}

		// The separator is as wide as a row: 22 characters means "+", 20 dashes, "+".
		String sSep = "+" + Funcoes.replicate( "-", iTotal - 2 ) + "+";

		for (int i = 0; i < tab.getNumLinhas(); i++) {

			// When the page is full, it is closed with a separator and a new one is started. The
			// header is printed only before the first row, so later pages carry no column header.
			if ( imp.pRow() == linPag ) {

				imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
				imp.say( imp.pRow() + 0, 0, sSep );

				imp.eject();
				imp.incPags();

			}

			if ( i == 0 ) {

				imp.say( imp.pRow() + 0, 0, "" + imp.comprimido() );
				imp.say( imp.pRow() + 0, 0, sbCab.toString() );
				imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
				imp.say( imp.pRow() + 0, 0, sSep );

			}

			StringBuilder sb = new StringBuilder( "|" );

			for (int c = 0; c < col.length; c++) {
				sb.append( " " ).append( ajusta( tab.getValor( i, col[ c ] ), larg[ c ], dir[ c ] ) ).append( " |" );
			}

			imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
			imp.say( imp.pRow() + 0, 0, sb.toString() );

		}

		imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
		imp.say( imp.pRow() + 0, 0, sSep );

		imp.eject();

		imp.fechaGravacao();

		if ( bVisualizar ) {
			imp.preview( pai );
		} else {
			imp.print();
		}

	}

}
