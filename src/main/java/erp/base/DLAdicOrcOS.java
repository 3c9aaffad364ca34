/*
 * A child window that copies quote items into a service order. setConexao reads the OS code from
 * the calling screen's parameters, finds that OS's customer and lists the customer's quotes,
 * newest first. The search button lists quotes for whatever customer code is typed. Importing
 * copies each non-cancelled item of the selected quote into VDITORDSERVICO under new item numbers,
 * commits, reloads the OS screen and closes.
 */
package erp.base;

import br.com.torsalio.modulos.pad.EOrdServico;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/** Busca dos orçamentos de um cliente e importação dos itens do escolhido para a ordem de serviço aberta. */
public class DLAdicOrcOS extends EFilho {

	private static final long serialVersionUID = 1L;

	private final EOrdServico telaOS;

	/**
	 * Zero means there is no saved OS to import into; actionPerformed refuses to import while it
	 * stays zero.
	 */
	private int iCodOS = 0;

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JButton btBusca = new JButton( "Buscar" );

	private JButton btImporta = new JButton( "Importar itens" );

	private Tabela tabOrc = new Tabela();

	public DLAdicOrcOS( EOrdServico telaOS ) {
		super( false );
		this.telaOS = telaOS;
		setTitulo( "Busca Orçamento" );
		setAtribos( 60, 40, 560, 360 );
		JPanelPad pin = new JPanelPad();
		pnCliente.add( pin, BorderLayout.CENTER );
		pin.adic( new JLabelPad( "Cód.cli." ), 7, 5, 80, 20 );
		pin.adic( txtCodCli, 7, 25, 80, 20 );
		pin.adic( btBusca, 90, 25, 100, 20 );
		pin.adic( btImporta, 400, 25, 130, 20 );
		String[] sCols = { "Cód.orç.", "Data", "Status", "Valor" };
		for ( int i = 0; i < sCols.length; i++ ) {
			tabOrc.adicColuna( sCols[ i ] );
			tabOrc.setTamColuna( 110, i );
		}
		pin.adic( new JScrollPane( tabOrc ), 7, 55, 523, 220 );
		btBusca.addActionListener( this );
		btImporta.addActionListener( this );
		adicBotaoSair();
	}

	/** Com a conexão, toma a OS aberta na tela de origem e lista os orçamentos do cliente dela. */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		try {
			// Element 1 of the caller's parameters holds the OS code; any text that is not a
			// number becomes 0.
			iCodOS = Integer.parseInt( telaOS.getParansPass()[ 1 ] );
		} catch ( NumberFormatException e ) {
			iCodOS = 0;
		}
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODCLI FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, iCodOS );
			ResultSet rs = ps.executeQuery();
			// If the OS is not found, the customer field keeps its previous value.
			if ( rs.next() ) txtCodCli.setVlrInteger( rs.getInt( 1 ) );
			rs.close();
			ps.close();
			// With auto-commit off, the commit ends the read transaction.
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar a OS!\n" + err.getMessage(), true, con, err );
		}
		// The list is built even when the OS lookup failed, using whatever customer code the field
		// holds.
		busca();
	}

	private void busca() {
		tabOrc.limpa();
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODORC, DTORC, STATUSORC, VLRLIQORC FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? ORDER BY CODORC DESC" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORCAMENTO" ) );
			ps.setInt( 3, txtCodCli.getVlrInteger() );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				tabOrc.adicLinha( new Object[] { rs.getInt( 1 ), Funcoes.sqlDateToStrDate( rs.getDate( 2 ) ), rs.getString( 3 ), Funcoes.bdToStr( rs.getBigDecimal( 4 ) ) } );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar os orçamentos!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Acrescenta à OS os itens não cancelados do orçamento, numerados após os itens que ela já tem. */
	private void importa( int iCodOrc ) {
		try {
			// The first new item number comes from getProxCodItem, and each inserted row takes the
			// next one; if it returns 4, three items become 4, 5 and 6.
			int iCodIt = FuncoesOrdServicos.getProxCodItem( con, iCodOS );
			// The 14 selected columns are in the same order as insert columns 5 to 18, which the
			// copy loop depends on.
			PreparedStatement psIt = con.prepareStatement( "SELECT CODEMPPD, CODFILIALPD, CODPROD, REFPROD, CODBARPROD, CODEMPAX, CODFILIALAX, CODALMOX, "
					+ "QTDITORC, PRECOITORC, PERCDESCITORC, VLRDESCITORC, VLRPRODITORC, VLRLIQITORC FROM VDITORCAMENTO "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? AND COALESCE(CANCITORC, 'N')<>'S' ORDER BY CODITORC" );
			psIt.setInt( 1, Aplicativo.iCodEmp );
			psIt.setInt( 2, ListaCampos.getMasterFilial( "VDITORCAMENTO" ) );
			psIt.setInt( 3, iCodOrc );
			// Each imported item is written with the fixed values 'OA', 'N' and 'N' for
			// STATUSITOS, CANCITOS and EMMANUT.
			PreparedStatement ps = con.prepareStatement( "INSERT INTO VDITORDSERVICO (CODEMP, CODFILIAL, CODOS, CODITOS, CODEMPPD, CODFILIALPD, CODPROD, REFPROD, "
					+ "CODBARPROD, CODEMPAX, CODFILIALAX, CODALMOX, QTDITOS, PRECOITOS, PERCDESCITOS, VLRDESCITOS, VLRPRODITOS, VLRLIQITOS, STATUSITOS, "
					+ "CANCITOS, EMMANUT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'OA','N','N')" );
			ResultSet rs = psIt.executeQuery();
			int iQtd = 0;
			while ( rs.next() ) {
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDITORDSERVICO" ) );
				ps.setInt( 3, iCodOS );
				ps.setInt( 4, iCodIt++ );
				// Column i of the item query goes to placeholder i + 4; for example, CODPROD at
				// column 3 goes to placeholder 7.
				for ( int i = 1; i <= 14; i++ ) {
					ps.setObject( i + 4, rs.getObject( i ) );
				}
				ps.executeUpdate();
				iQtd++;
			}
			rs.close();
			psIt.close();
			ps.close();
			// All inserted items are committed together; an error before this point goes to the
			// catch, which rolls back every item inserted so far.
			if ( !con.getAutoCommit() ) con.commit();
			Funcoes.mensagemInforma( this, iQtd + " item(ns) do orçamento " + iCodOrc + " importado(s) para a OS " + iCodOS + "." );
			// Reloads the OS so the imported items show there before this window closes.
			telaOS.exec( iCodOS );
			dispose();
		} catch ( Exception err ) {
			try {
				if ( !con.getAutoCommit() ) con.rollback();
			} catch ( Exception e ) {
			}
			Funcoes.mensagemErro( this, "Erro ao importar os itens do orçamento!\n" + err.getMessage(), true, con, err );
		}
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btBusca ) {
			busca();
		}
		else if ( evt.getSource() == btImporta ) {
			// The OS check comes before the selection check.
			if ( iCodOS <= 0 ) {
				Funcoes.mensagemInforma( this, "Grave a ordem de serviço antes de importar um orçamento!" );
			}
			else if ( tabOrc.getLinhaSel() < 0 ) {
				Funcoes.mensagemInforma( this, "Selecione um orçamento!" );
			}
			else {
				// Column 0 holds the quote code as the Integer that busca put there.
				importa( (Integer) tabOrc.getValor( tabOrc.getLinhaSel(), 0 ) );
			}
		}
	}
}
