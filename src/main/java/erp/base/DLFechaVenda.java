/*
 * Closes a sale in three tabs (Pagamento, Frete and Observação) walked by a replacement OK button.
 * Each press moves to the next usable tab, and a press on the last one saves and closes. The
 * constructor takes freight defaults from its parameters; carregaVenda then replaces them with the
 * sale's stored plan, seller, note and freight row and loads the three lookups. grava sets
 * STATUSVENDA 'V2' on VDVENDA and writes the VDFRETEVD row only when freight is enabled, both
 * under one commit. getValores returns codes and options as strings, with the print flags passed
 * through untouched.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.FFDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Fechamento da venda em três etapas, cada OK avança uma: pagamento (plano e comissionado), frete (VDFRETEVD) e
 * observação. No último OK grava a venda como fechada (STATUSVENDA 'V2') e o frete.
 */
public class DLFechaVenda extends FFDialogo {

	private static final long serialVersionUID = 1L;

	/** Público: quem chama pode confirmar as etapas sem mostrar a tela (btOK.doClick()). */
	public JButton btOK = new JButton( "OK" );

	private final int iCodVenda;

	/**
	 * The five print flags, kept only to be returned by getValores.
	 */
	private final String[] sImp;

	/**
	 * True only for sFrete "S"; it enables both the Frete tab and the freight write.
	 */
	private final boolean bFrete;

	private JTabbedPane tpn = new JTabbedPane();

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtNomeVend = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodTran = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtRazTran = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JComboBoxPad cbTipoFrete = null;

	private JCheckBoxPad cbTranspOProprio = new JCheckBoxPad( "Transporte próprio", "S", "N" );

	private JTextFieldPad txtQtdVol = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtEspVol = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtMarcaVol = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtPesoLiq = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 3 );

	private JTextFieldPad txtPesoBrut = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 3 );

	private JTextFieldPad txtPlaca = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private JTextFieldPad txtObsVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 500, 0 );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcVend = new ListaCampos( this, "VD" );

	private ListaCampos lcTran = new ListaCampos( this, "TN" );

	/**
	 * sImpPed..sImpDup: opções de impressão ("S"/"N") que voltam em getValores para quem chamou; sFrete "S" grava o
	 * frete; bAltPlano libera a troca do plano de pagamento da venda.
	 */
	public DLFechaVenda( Connection cn, int iCodVenda, Component cOrig, String sImpPed, String sImpNF, String sImpBol, String sImpRec, String sImpDup,
			int iCodTran, String sTipoFrete, BigDecimal bdQtdVolumes, String sFrete, boolean bAltPlano, boolean bTranspOProprio ) {
		this.iCodVenda = iCodVenda;
		this.sImp = new String[] { sImpPed, sImpNF, sImpBol, sImpRec, sImpDup };
		this.bFrete = "S".equals( sFrete );
		// Set before fk so each lookup receives this connection.
		setConexao( cn );
		setTitulo( "Fechamento da venda " + iCodVenda );
		setAtribos( 520, 300 );
		setLocationRelativeTo( cOrig );
		// The public field shadows the base dialog's btOK. The inherited button is taken out of
		// the footer and this one put first, so presses reach the actionPerformed below.
		pnRodape.remove( super.btOK );
		pnRodape.add( btOK, 0 );
		btOK.addActionListener( this );
		fk( lcPlanoPag, txtCodPlanoPag, "CodPlanoPag", txtDescPlanoPag, "DescPlanoPag", "PLANOPAG", "FN" );
		fk( lcVend, txtCodVend, "CodVend", txtNomeVend, "NomeVend", "VENDEDOR", "VD" );
		fk( lcTran, txtCodTran, "CodTran", txtRazTran, "RazTran", "TRANSP", "VD" );
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "CIF (emitente)" );
		vVals.addElement( "C" );
		vLabs.addElement( "FOB (destinatário)" );
		vVals.addElement( "F" );
		// Shown labels map to the stored values "C" and "F".
		cbTipoFrete = new JComboBoxPad( vLabs, vVals, JComboBoxPad.TP_STRING, 1, 0 );
		c.add( tpn );

		JPanelPad pnPag = new JPanelPad( 500, 200 );
		tpn.addTab( "Pagamento", pnPag );
		// setPainel switches the panel that adic fills, so each block of adic calls lands on the
		// tab set just before it.
		setPainel( pnPag );
		adic( new JLabelPad( "Plano de pagamento" ), 7, 0, 300, 20 );
		adic( txtCodPlanoPag, 7, 20, 80, 20 );
		adic( txtDescPlanoPag, 90, 20, 380, 20 );
		adic( new JLabelPad( "Comissionado" ), 7, 40, 300, 20 );
		adic( txtCodVend, 7, 60, 80, 20 );
		adic( txtNomeVend, 90, 60, 380, 20 );
		txtCodPlanoPag.setAtivo( bAltPlano );

		JPanelPad pnFrete = new JPanelPad( 500, 200 );
		tpn.addTab( "Frete", pnFrete );
		setPainel( pnFrete );
		adic( new JLabelPad( "Transportadora" ), 7, 0, 300, 20 );
		adic( txtCodTran, 7, 20, 80, 20 );
		adic( txtRazTran, 90, 20, 380, 20 );
		adic( new JLabelPad( "Tipo de frete" ), 7, 40, 150, 20 );
		pnFrete.adic( cbTipoFrete, 7, 60, 150, 20 );
		pnFrete.adic( cbTranspOProprio, 160, 60, 200, 20 );
		adic( new JLabelPad( "Volumes" ), 7, 80, 80, 20 );
		adic( txtQtdVol, 7, 100, 80, 20 );
		adic( new JLabelPad( "Espécie" ), 90, 80, 120, 20 );
		adic( txtEspVol, 90, 100, 120, 20 );
		adic( new JLabelPad( "Marca" ), 213, 80, 120, 20 );
		adic( txtMarcaVol, 213, 100, 120, 20 );
		adic( new JLabelPad( "Placa" ), 336, 80, 134, 20 );
		adic( txtPlaca, 336, 100, 134, 20 );
		adic( new JLabelPad( "Peso líquido" ), 7, 120, 100, 20 );
		adic( txtPesoLiq, 7, 140, 100, 20 );
		adic( new JLabelPad( "Peso bruto" ), 110, 120, 100, 20 );
		adic( txtPesoBrut, 110, 140, 100, 20 );

		JPanelPad pnObs = new JPanelPad( 500, 200 );
		tpn.addTab( "Observação", pnObs );
		setPainel( pnObs );
		adic( new JLabelPad( "Observação da venda" ), 7, 0, 300, 20 );
		adic( txtObsVenda, 7, 20, 463, 20 );
		// The Frete tab is disabled when freight is off, and actionPerformed skips it as well.
		tpn.setEnabledAt( 1, bFrete );

		// Parameter values are only defaults; carregaVenda overwrites them when the sale has a
		// VDFRETEVD row.
		txtCodTran.setVlrInteger( iCodTran );
		cbTipoFrete.setVlrString( sTipoFrete );
		txtQtdVol.setVlrBigDecimal( bdQtdVolumes );
		cbTranspOProprio.setVlrString( bTranspOProprio ? "S" : "N" );
		carregaVenda();
	}

	private void fk( ListaCampos lc, JTextFieldPad txtCod, String sCod, JTextFieldFK txtDesc, String sDesc, String sTabela, String sPref ) {
		lc.add( new GuardaCampo( txtCod, sCod, sCod, ListaCampos.DB_PK, false ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, sDesc, ListaCampos.DB_SI, false ) );
		lc.montaSql( false, sTabela, sPref );
		lc.setQueryCommit( false );
		lc.setReadOnly( true );
		txtCod.setTabelaExterna( lc );
		lc.setConexao( con );
	}

	private void carregaVenda() {
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODPLANOPAG, CODVEND, OBSVENDA FROM VDVENDA WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODVENDA=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setInt( 3, iCodVenda );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				// JDBC getInt yields 0 for NULL, so an unset plan or seller shows as code 0, which
				// chave later writes back as NULL keys.
				txtCodPlanoPag.setVlrInteger( rs.getInt( 1 ) );
				txtCodVend.setVlrInteger( rs.getInt( 2 ) );
				txtObsVenda.setVlrString( rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim() );
			}
			rs.close();
			ps.close();
			// Both reads share one try, so a failure in the first skips the freight read and the
			// lookup loads.
			ps = con.prepareStatement( "SELECT CODTRAN, TIPOFRETEVD, QTDFRETEVD, ESPFRETEVD, MARCAFRETEVD, PESOLIQVD, PESOBRUTVD, PLACAFRETEVD, TRANSPOPROPRIO "
					+ "FROM VDFRETEVD WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODVENDA=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDFRETEVD" ) );
			ps.setInt( 3, iCodVenda );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				txtCodTran.setVlrInteger( rs.getInt( 1 ) );
				cbTipoFrete.setVlrString( rs.getString( 2 ) );
				txtQtdVol.setVlrBigDecimal( rs.getBigDecimal( 3 ) );
				txtEspVol.setVlrString( rs.getString( 4 ) == null ? "" : rs.getString( 4 ).trim() );
				txtMarcaVol.setVlrString( rs.getString( 5 ) == null ? "" : rs.getString( 5 ).trim() );
				txtPesoLiq.setVlrBigDecimal( rs.getBigDecimal( 6 ) );
				txtPesoBrut.setVlrBigDecimal( rs.getBigDecimal( 7 ) );
				txtPlaca.setVlrString( rs.getString( 8 ) == null ? "" : rs.getString( 8 ).trim() );
				cbTranspOProprio.setVlrString( rs.getString( 9 ) );
			}
			rs.close();
			ps.close();
			// Loaded after the codes are set, so the descriptions match the stored codes.
			lcPlanoPag.carregaDados();
			lcVend.carregaDados();
			lcTran.carregaDados();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar a venda!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Empresa, filial e código de uma chave estrangeira a partir de ind; código 0 grava as três nulas. */
	private static void chave( PreparedStatement ps, int ind, ListaCampos lc, int iCod ) throws SQLException {
		// chave(ps, 4, lcVend, 12) sets parameters 4 and 5 to the lookup's company and branch and
		// 6 to 12; a code of 0 sets all three to NULL.
		if ( iCod == 0 ) {
			for ( int i = 0; i < 3; i++ ) ps.setNull( ind + i, Types.INTEGER );
		}
		else {
			ps.setInt( ind, lc.getCodEmp() );
			ps.setInt( ind + 1, lc.getCodFilial() );
			ps.setInt( ind + 2, iCod );
		}
	}

	private boolean grava() {
		try {
			// Parameters 1–3 are the plan key, 4–6 the seller key, 7 the note and 8–10 the sale
			// being closed.
			PreparedStatement ps = con.prepareStatement( "UPDATE VDVENDA SET STATUSVENDA='V2', CODEMPPG=?, CODFILIALPG=?, CODPLANOPAG=?, "
					+ "CODEMPVD=?, CODFILIALVD=?, CODVEND=?, OBSVENDA=? WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODVENDA=?" );
			chave( ps, 1, lcPlanoPag, txtCodPlanoPag.getVlrInteger() );
			chave( ps, 4, lcVend, txtCodVend.getVlrInteger() );
			ps.setString( 7, txtObsVenda.getVlrString().trim() );
			ps.setInt( 8, Aplicativo.iCodEmp );
			ps.setInt( 9, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setInt( 10, iCodVenda );
			ps.executeUpdate();
			ps.close();
			if ( bFrete ) {
				// UPDATE OR INSERT ... MATCHING updates the row with this sale's key, or inserts
				// one if none exists, so closing again does not add a second row. TIPOVENDA is the
				// literal 'V', leaving 14 parameters for 15 columns.
				ps = con.prepareStatement( "UPDATE OR INSERT INTO VDFRETEVD (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPTN, CODFILIALTN, CODTRAN, "
						+ "TIPOFRETEVD, QTDFRETEVD, ESPFRETEVD, MARCAFRETEVD, PESOLIQVD, PESOBRUTVD, PLACAFRETEVD, TRANSPOPROPRIO) "
						+ "VALUES (?, ?, 'V', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) MATCHING (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA)" );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDFRETEVD" ) );
				ps.setInt( 3, iCodVenda );
				chave( ps, 4, lcTran, txtCodTran.getVlrInteger() );
				ps.setString( 7, cbTipoFrete.getVlrString() );
				ps.setBigDecimal( 8, txtQtdVol.getVlrBigDecimal() );
				ps.setString( 9, txtEspVol.getVlrString().trim() );
				ps.setString( 10, txtMarcaVol.getVlrString().trim() );
				ps.setBigDecimal( 11, txtPesoLiq.getVlrBigDecimal() );
				ps.setBigDecimal( 12, txtPesoBrut.getVlrBigDecimal() );
				ps.setString( 13, txtPlaca.getVlrString().trim() );
				ps.setString( 14, cbTranspOProprio.getVlrString() );
				ps.executeUpdate();
				ps.close();
			}
			// One commit covers both the sale and the freight writes when autocommit is off.
			if ( !con.getAutoCommit() ) con.commit();
			return true;
		} catch ( Exception err ) {
			try {
				// Undoes both writes; a failure of the rollback itself is dropped so the original
				// error is the one shown.
				if ( !con.getAutoCommit() ) con.rollback();
			} catch ( SQLException errRb ) {
			}
			Funcoes.mensagemErro( this, "Erro ao gravar o fechamento da venda!\n" + err.getMessage(), true, con, err );
			// Returning false keeps the dialog open on the last tab.
			return false;
		}
	}

	/** {plano, comissionado, transportadora, tipo de frete, volumes, transporte próprio, impressões (5)}. */
	public String[] getValores() {
		// Codes come back as the fields' strings, and the print options as given to the
		// constructor.
		return new String[] { txtCodPlanoPag.getVlrString(), txtCodVend.getVlrString(), txtCodTran.getVlrString(), cbTipoFrete.getVlrString(),
				txtQtdVol.getVlrString(), cbTranspOProprio.getVlrString(), sImp[ 0 ], sImp[ 1 ], sImp[ 2 ], sImp[ 3 ], sImp[ 4 ] };
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btOK ) {
			// Once the dialog is confirmed, further presses, including a caller's doClick, do
			// nothing, so the sale is not saved twice.
			if ( OK ) return;
			int iProx = tpn.getSelectedIndex() + 1;
			// Without freight the Frete tab is skipped: a press on Pagamento goes straight to
			// Observação.
			if ( iProx == 1 && !bFrete ) iProx++;
			// From Observação, index 2 plus 1 is 3, equal to the tab count, so the sale is saved;
			// ok only runs when grava succeeded.
			if ( iProx < tpn.getTabCount() ) tpn.setSelectedIndex( iProx );
			else if ( grava() ) ok();
		}
		else super.actionPerformed( evt );
	}
}
