/*
 * Manages which pedidos (FNRECEBERPED) and service orders (FNRECEBEROS) are tied to one
 * receivable. carrega() fills the grid from both link tables in one UNION query. vincula() checks
 * that the typed document exists, takes the next item number in the chosen link table and inserts
 * the link. exclui() deletes the link of the selected row by its item number. Each change commits
 * when autocommit is off and is followed by carrega(), so the grid is reread even after an error.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.FFDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/** Vínculo de pedidos (FNRECEBERPED) e ordens de serviço (FNRECEBEROS) a um recebimento. */
public class DLVincDocRec extends FFDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Receivable whose links are shown; fixed for the life of the dialog.
	 */
	private final int iCodRec;

	/**
	 * Built in the constructor with the values "P" and "O", the codes that tabelas() expects.
	 */
	private JComboBoxPad cbTipo = null;

	private JTextFieldPad txtCodDoc = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JButton btAdic = new JButton( "Vincular" );

	private JButton btExcluir = new JButton( "Excluir" );

	/**
	 * Columns are type label, document number, value and item number; exclui() reads columns 0 and
	 * 3 by position.
	 */
	private Tabela tab = new Tabela();

	public DLVincDocRec( Component cOrig, Connection cn, int iCodRec ) {
		this.iCodRec = iCodRec;
		// The connection must be set before carrega() runs at the end of the constructor.
		setConexao( cn );
		setTitulo( "Vincular pedidos / O.S. ao recebimento " + iCodRec );
		setAtribos( 480, 380 );
		setLocationRelativeTo( cOrig );
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Pedido" );
		vVals.addElement( "P" );
		vLabs.addElement( "O.S." );
		vVals.addElement( "O" );
		cbTipo = new JComboBoxPad( vLabs, vVals, JComboBoxPad.TP_STRING, 1, 0 );
		JPanelPad pin = new JPanelPad( 460, 300 );
		c.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "Tipo" ), 7, 0, 100, 20 );
		pin.adic( cbTipo, 7, 20, 100, 20 );
		adic( new JLabelPad( "Número" ), 110, 0, 90, 20 );
		adic( txtCodDoc, 110, 20, 90, 20 );
		adic( btAdic, 203, 20, 100, 20 );
		adic( btExcluir, 306, 20, 100, 20 );
		tab.adicColuna( "Tipo" );
		tab.adicColuna( "Número" );
		tab.adicColuna( "Valor" );
		tab.adicColuna( "Item" );
		tab.setTamColuna( 80, 0 );
		tab.setTamColuna( 100, 1 );
		tab.setTamColuna( 120, 2 );
		tab.setTamColuna( 60, 3 );
		adic( new JScrollPane( tab ), 7, 50, 440, 230 );
		btAdic.addActionListener( this );
		btExcluir.addActionListener( this );
		carrega();
	}

	private void carrega() {
		tab.limpa();
		try {
			// The LEFT JOIN keeps links whose document row is gone, with a null value; rows sort
			// by type label, then by number.
			PreparedStatement ps = con.prepareStatement( "SELECT 'Pedido', RP.CODPED, P.VLRLIQPED, RP.CODITREC FROM FNRECEBERPED RP "
					+ "LEFT JOIN VDPEDIDO P ON P.CODEMP=RP.CODEMPPE AND P.CODFILIAL=RP.CODFILIALPE AND P.CODPED=RP.CODPED "
					+ "WHERE RP.CODEMP=? AND RP.CODFILIAL=? AND RP.CODREC=? UNION ALL "
					+ "SELECT 'O.S.', RO.CODOS, O.VLRLIQOS, RO.CODITREC FROM FNRECEBEROS RO "
					+ "LEFT JOIN VDORDSERVICO O ON O.CODEMP=RO.CODEMPOS AND O.CODFILIAL=RO.CODFILIALOS AND O.CODOS=RO.CODOS "
					+ "WHERE RO.CODEMP=? AND RO.CODFILIAL=? AND RO.CODREC=? ORDER BY 1, 2" );
			// Each half of the UNION has three placeholders: i=0 fills 1 to 3 and i=1 fills 4 to
			// 6, with the same empresa, filial and receivable.
			for ( int i = 0; i < 2; i++ ) {
				ps.setInt( i * 3 + 1, Aplicativo.iCodEmp );
				ps.setInt( i * 3 + 2, ListaCampos.getMasterFilial( "FNRECEBER" ) );
				ps.setInt( i * 3 + 3, iCodRec );
			}
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				tab.adicLinha( new Object[] { rs.getString( 1 ), rs.getInt( 2 ), Funcoes.bdToStr( rs.getBigDecimal( 3 ) ), rs.getInt( 4 ) } );
			}
			rs.close();
			ps.close();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar os vínculos!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Tabela de vínculo e colunas do documento para o tipo escolhido ("P" pedido, "O" O.S.). */
	private static String[] tabelas( String sTipo ) {
		// Index 0 is the link table, 1 and 2 its empresa and filial columns for the document, 3
		// the document key column and 4 the document table; any value other than "P" maps to O.S.
		return "P".equals( sTipo ) ? new String[] { "FNRECEBERPED", "CODEMPPE", "CODFILIALPE", "CODPED", "VDPEDIDO" }
				: new String[] { "FNRECEBEROS", "CODEMPOS", "CODFILIALOS", "CODOS", "VDORDSERVICO" };
	}

	private void vincula() {
		if ( txtCodDoc.getVlrInteger() <= 0 ) {
			Funcoes.mensagemInforma( this, "Informe o número do documento!" );
			return;
		}
		String[] t = tabelas( cbTipo.getVlrString() );
		try {
			// Table and column names come from the fixed arrays of tabelas(); only the number is
			// bound.
			PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM " + t[ 4 ] + " WHERE CODEMP=? AND CODFILIAL=? AND " + t[ 3 ] + "=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( t[ 4 ] ) );
			ps.setInt( 3, txtCodDoc.getVlrInteger() );
			ResultSet rs = ps.executeQuery();
			boolean bExiste = rs.next();
			rs.close();
			ps.close();
			if ( !bExiste ) {
				Funcoes.mensagemInforma( this, "Documento não encontrado!" );
				return;
			}
			// Item numbers run per link table: existing items 1 and 2 give 3, and none gives 1, so
			// a pedido and an O.S. can share the same item number.
			ps = con.prepareStatement( "SELECT COALESCE(MAX(CODITREC),0)+1 FROM " + t[ 0 ] + " WHERE CODEMP=? AND CODFILIAL=? AND CODREC=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( 3, iCodRec );
			rs = ps.executeQuery();
			// An aggregate query always returns one row.
			rs.next();
			int iCodItRec = rs.getInt( 1 );
			rs.close();
			ps.close();
			ps = con.prepareStatement( "INSERT INTO " + t[ 0 ] + " (CODEMP, CODFILIAL, CODREC, CODITREC, " + t[ 1 ] + ", " + t[ 2 ] + ", " + t[ 3 ]
					+ ") VALUES (?, ?, ?, ?, ?, ?, ?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( 3, iCodRec );
			ps.setInt( 4, iCodItRec );
			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, ListaCampos.getMasterFilial( t[ 4 ] ) );
			ps.setInt( 7, txtCodDoc.getVlrInteger() );
			ps.executeUpdate();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
			// Cleared only after a successful insert, so a number that failed stays in the field
			// for correction.
			txtCodDoc.setVlrString( "" );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao vincular o documento!\n" + err.getMessage(), true, con, err );
		}
		carrega();
	}

	private void exclui() {
		int iLin = tab.getLinhaSel();
		// With no selected row there is nothing to delete.
		if ( iLin < 0 ) return;
		// The type is taken from the grid label, because the item number alone does not say which
		// link table the row belongs to.
		String[] t = tabelas( "Pedido".equals( tab.getValor( iLin, 0 ) ) ? "P" : "O" );
		try {
			PreparedStatement ps = con.prepareStatement( "DELETE FROM " + t[ 0 ] + " WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND CODITREC=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( 3, iCodRec );
			// carrega() stores the item through rs.getInt, which is boxed to Integer, so this cast
			// holds.
			ps.setInt( 4, (Integer) tab.getValor( iLin, 3 ) );
			ps.executeUpdate();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao excluir o vínculo!\n" + err.getMessage(), true, con, err );
		}
		carrega();
	}

	public void actionPerformed( ActionEvent evt ) {
		// Events from other sources go to FFDialogo.
		if ( evt.getSource() == btAdic ) vincula();
		else if ( evt.getSource() == btExcluir ) exclui();
		else super.actionPerformed( evt );
	}
}
