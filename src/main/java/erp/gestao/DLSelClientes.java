/*
 * A dialog for building a list of client codes from searches on VDCLIENTE, plus a choice between
 * reporting only the listed clients or all clients except them. The caller passes in any previous
 * codes and mode, then reads getCodigos and isSomenteLista afterwards. The constructor preloads
 * the given codes one query at a time. Each search builds its SQL from the kind of text typed,
 * adds only clients not already listed and reports counts in lbInfo. The table's first column,
 * holding the code as text, is the single record behind both duplicate checks and getCodigos.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 *
 * DL de selecao de clientes.
 *
 * Monta uma lista de clientes a partir de consultas parciais (razao social /
 * fantasia, CNPJ/CPF, inclusive digitos parciais de CNPJ/CPF, ou codigo) e
 * informa se o relatorio deve trazer somente os clientes da lista ou todos
 * exceto os da lista.
 *
 */
public class DLSelClientes extends EEDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Maximum number of rows one search can add; the query asks for one extra row so that going
	 * over the limit can be detected.
	 */
	private static final int LIMITE_BUSCA = 500;

	/**
	 * Holds "S" for list-only and "E" for all-except-list; isSomenteLista is true only for "S".
	 */
	private JRadioGroup<?, ?> rgModo = null;

	private JTextFieldPad txtBusca = new JTextFieldPad( JTextFieldPad.TP_STRING, 40, 0 );

	private JButton btAdicionar = new JButton( "Adicionar", Icone.novo( "btNovo.gif" ) );

	private JButton btRemover = new JButton( "Remover", Icone.novo( "btExcluir.gif" ) );

	private JButton btLimpar = new JButton( "Limpar lista" );

	private JLabelPad lbInfo = new JLabelPad( "" );

	private Tabela tab = new Tabela();

	private JScrollPane spTab = new JScrollPane( tab );

	/**
	 * Supplied by the caller and used by every query; the dialog commits on it when auto-commit is
	 * off but never closes it.
	 */
	private Connection con = null;

	public DLSelClientes( Component cOrig, Connection cn, List<Integer> codigos, boolean somenteLista ) {

		super( cOrig );

		con = cn;

		setTitulo( "Seleção de clientes" );
		setAtribos( 700, 460 );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();

		vLabs.addElement( "Somente os clientes da lista" );
		vLabs.addElement( "Todos os clientes, EXCETO os da lista" );

		vVals.addElement( "S" );
		vVals.addElement( "E" );

		rgModo = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		rgModo.setVlrString( somenteLista ? "S" : "E" );

		tab.adicColuna( "Cód." );
		tab.adicColuna( "Razão social" );
		tab.adicColuna( "Nome fantasia" );
		tab.adicColuna( "CNPJ / CPF" );
		tab.adicColuna( "Cidade" );

		tab.setTamColuna( 60, 0 );
		tab.setTamColuna( 230, 1 );
		tab.setTamColuna( 150, 2 );
		tab.setTamColuna( 120, 3 );
		tab.setTamColuna( 100, 4 );

		adic( new JLabelPad( "O relatório deve trazer:" ), 7, 0, 250, 15 );
		adic( rgModo, 7, 17, 670, 30 );

		adic( new JLabelPad( "Parte do nome, CNPJ/CPF (ou raiz do CNPJ) ou código do cliente:" ), 7, 55, 450, 15 );
		adic( txtBusca, 7, 72, 450, 20 );
		adic( btAdicionar, 465, 68, 110, 28 );

		adic( lbInfo, 7, 98, 670, 15 );
		adic( spTab, 7, 117, 670, 255 );

		adic( btRemover, 7, 378, 110, 28 );
		adic( btLimpar, 122, 378, 110, 28 );

		btAdicionar.addActionListener( this );
		btRemover.addActionListener( this );
		btLimpar.addActionListener( this );

		txtBusca.addKeyListener( new KeyAdapter() {

			public void keyPressed( KeyEvent e ) {

				// Pressing Enter in the search field runs the same search as the Adicionar button.
				if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {

					adicionar();

				}

			}

		} );

		// Preloading runs only for a non-empty list; codes with no matching client are skipped
		// without notice.
		if ( codigos != null && codigos.size() > 0 ) {

			carregaCodigos( codigos );

		}

		// Shows the current row count straight away, before any search.
		atualizaInfo( "" );

	}

	/**
	 * Codigos dos clientes atualmente na lista.
	 */
	public List<Integer> getCodigos() {

		// Parses each code back from column 0 in table order; adicionaLinha always writes a
		// numeric string there, so the parse holds for rows added by this class.
		List<Integer> lista = new ArrayList<Integer>();

		for ( int i = 0; i < tab.getNumLinhas(); i++ ) {

			lista.add( Integer.valueOf( String.valueOf( tab.getValor( i, 0 ) ).trim() ) );

		}

		return lista;

	}

	public boolean isSomenteLista() {

		return "S".equals( rgModo.getVlrString() );

	}

	/**
	 * Carrega na tabela os clientes dos codigos informados.
	 */
	private void carregaCodigos( List<Integer> codigos ) {

		try {

			PreparedStatement ps = con.prepareStatement(
					"SELECT CODCLI, RAZCLI, NOMECLI, CNPJCLI, CPFCLI, CIDCLI "
							+ "FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?" );

			// One statement is reused for every code. Unlike adicionar, no duplicate check is made
			// here, so a code repeated in the input produces repeated rows.
			for ( Integer cod : codigos ) {

				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
				ps.setInt( 3, cod );

				ResultSet rs = ps.executeQuery();

				if ( rs.next() ) {

					adicionaLinha( rs );

				}

				rs.close();

			}

			ps.close();

			// Ends the read transaction when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() ) {

				con.commit();

			}

		} catch ( Exception err ) {

			// An error stops loading the remaining codes; rows already added stay in the table.
			Funcoes.mensagemErro( this, "Erro carregando os clientes da lista!\n" + err.getMessage(), true, con, err );

		}

	}

	/**
	 * The CNPJ is used when it has non-blank text, otherwise the CPF, and an empty string when
	 * both are null. The code is stored as a string so that the duplicate checks compare text.
	 */
	private void adicionaLinha( ResultSet rs ) throws Exception {

		String sDoc = rs.getString( "CNPJCLI" );

		if ( sDoc == null || sDoc.trim().length() == 0 ) {

			sDoc = rs.getString( "CPFCLI" );

		}

		Vector<Object> vLinha = new Vector<Object>();
		vLinha.addElement( String.valueOf( rs.getInt( "CODCLI" ) ) );
		vLinha.addElement( rs.getString( "RAZCLI" ) );
		vLinha.addElement( rs.getString( "NOMECLI" ) );
		vLinha.addElement( sDoc == null ? "" : sDoc.trim() );
		vLinha.addElement( rs.getString( "CIDCLI" ) );

		tab.adicLinha( vLinha );

	}

	/**
	 * Busca pelo termo digitado e adiciona os clientes encontrados (sem duplicar).
	 */
	private void adicionar() {

		// A blank search returns without querying or changing the info line.
		String sBusca = txtBusca.getVlrString().trim();

		if ( sBusca.length() == 0 ) {

			return;

		}

		String sUpper = sBusca.toUpperCase();
		String sDigitos = apenasDigitos( sBusca );
		// True only when the text is digits plus the separators . - / and spaces. For example,
		// "12.345.678/0001" gives 12 digits and 12 characters after stripping, so it is true,
		// while "ABC 12" is false.
		boolean bSoDigitos = sDigitos.length() > 0 && sDigitos.length() == sBusca.replace( ".", "" ).replace( "-", "" ).replace( "/", "" ).replace( " ", "" ).length(); 
	
		StringBuffer sSQL = new StringBuffer();
		// FIRST caps the result at LIMITE_BUSCA + 1 = 501 rows, ordered by corporate name.
		sSQL.append( "SELECT FIRST " ).append( LIMITE_BUSCA + 1 ).append( " CODCLI, RAZCLI, NOMECLI, CNPJCLI, CPFCLI, CIDCLI " );
		sSQL.append( "FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND ( " );
		// Both name columns get a case-insensitive contains match, and this applies to digit
		// searches too.
		sSQL.append( "UPPER(RAZCLI) LIKE ? OR UPPER(NOMECLI) LIKE ?" );

		if ( bSoDigitos ) {

			// digitos = raiz/documento de CNPJ/CPF (match por prefixo) OU codigo do cliente.
			sSQL.append( " OR CNPJCLI LIKE ? OR CPFCLI LIKE ?" );

			// The code comparison is added only for up to 9 digits, so Integer.parseInt below
			// cannot overflow: 999,999,999 fits in an int, but 10 digits may not.
			if ( sDigitos.length() <= 9 ) {

				sSQL.append( " OR CODCLI=?" );

			}

		}

		sSQL.append( " ) ORDER BY RAZCLI" );

		try {

			PreparedStatement ps = con.prepareStatement( sSQL.toString() );

			// Parameters must be bound in the same order and under the same conditions the SQL was
			// built with. The running index yields 4, 6 or 7 parameters.
			int iParam = 1;
			ps.setInt( iParam++, Aplicativo.iCodEmp );
			ps.setInt( iParam++, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setString( iParam++, "%" + sUpper + "%" );
			ps.setString( iParam++, "%" + sUpper + "%" );

			if ( bSoDigitos ) {

				ps.setString( iParam++, sDigitos + "%" );
				ps.setString( iParam++, sDigitos + "%" );

				if ( sDigitos.length() <= 9 ) {

					ps.setInt( iParam++, Integer.parseInt( sDigitos ) );

				}

			}

			ResultSet rs = ps.executeQuery();

			// Seeded with the codes already in the table, so both repeated searches and repeated
			// rows in one result are added once.
			HashSet<String> jaNaLista = new HashSet<String>();

			for ( int i = 0; i < tab.getNumLinhas(); i++ ) {

				jaNaLista.add( String.valueOf( tab.getValor( i, 0 ) ).trim() );

			}

			int iAdic = 0;
			int iAchou = 0;

			while ( rs.next() ) {

				// Counts every row found, including those already listed; the 501st row only
				// signals overflow and is never added.
				iAchou++;

				if ( iAchou > LIMITE_BUSCA ) {

					break;

				}

				// HashSet.add returns false for a code already present, so one call both tests and
				// records it.
				if ( jaNaLista.add( String.valueOf( rs.getInt( "CODCLI" ) ) ) ) {

					adicionaLinha( rs );
					iAdic++;

				}

			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {

				con.commit();

			}

			// For example, 10 found with 7 new shows "7 cliente(s) adicionado(s), 3 já estava(m)
			// na lista."; past the limit the message does not report how many were added.
			if ( iAchou == 0 ) {

				atualizaInfo( "Nenhum cliente encontrado para \"" + sBusca + "\"." );

			}
			else if ( iAchou > LIMITE_BUSCA ) {

				atualizaInfo( "Mais de " + LIMITE_BUSCA + " clientes encontrados: foram adicionados os primeiros. Refine a busca." );

			}
			else {

				atualizaInfo( iAdic + " cliente(s) adicionado(s)" + ( iAdic < iAchou ? ", " + ( iAchou - iAdic ) + " já estava(m) na lista." : "." ) );

			}

			// The search text is cleared and refocused only after success; on an error it stays so
			// it can be corrected.
			txtBusca.setVlrString( "" );
			txtBusca.requestFocus();

		} catch ( Exception err ) {

			Funcoes.mensagemErro( this, "Erro buscando clientes!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();

		}

	}

	/**
	 * Keeps digit characters in order, e.g. "12.345-6" becomes "123456", and returns an empty
	 * string when there are none.
	 */
	private String apenasDigitos( String s ) {

		StringBuffer sb = new StringBuffer();

		for ( int i = 0; i < s.length(); i++ ) {

			if ( Character.isDigit( s.charAt( i ) ) ) {

				sb.append( s.charAt( i ) );

			}

		}

		return sb.toString();

	}

	private void atualizaInfo( String sMsg ) {

		String sQtd = tab.getNumLinhas() + " cliente(s) na lista.";
		// The row count is always shown, with the optional message placed before it.
		lbInfo.setText( sMsg.length() > 0 ? sMsg + "  " + sQtd : sQtd );

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btAdicionar ) {

			adicionar();

		}
		else if ( evt.getSource() == btRemover ) {

			// A negative index means no row is selected, and then nothing is removed.
			int iLin = tab.getLinhaSel();

			if ( iLin >= 0 ) {

				tab.tiraLinha( iLin );
				atualizaInfo( "" );

			}

		}
		else if ( evt.getSource() == btLimpar ) {

			tab.limpa();
			atualizaInfo( "" );

		}

		// Every event is also passed to the superclass handler, including those handled above.
		super.actionPerformed( evt );

	}

}
