/*
 * Swing child window with an eight-column table for NF-e entries, a last-NSU field, and buttons to
 * query SEFAZ and to manifest and download. The constructor builds the columns, places the field
 * and buttons on a top panel above the scrolling table, registers itself as the listener of both
 * buttons, and only then loads the stored NSU.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.Tabela;

public class CopyOfEConsultaNFeSefaz extends EFilho implements ActionListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Its constants follow the same order as the eight table columns added in the constructor,
	 * from the selection column to status.
	 */
	private enum EColSefaz {
		SEL, NSU, EMITENTE, CNPJ, DATA, VALOR, CHAVE, STATUS
	}
	
	private Tabela tab = new Tabela();
	private JScrollPane spn = new JScrollPane( tab );
	private JTextFieldPad txtUltNSU = new JTextFieldPad( 0, 15, 0 );
	private JButton btConsultar = new JButton( "Consultar SEFAZ", Icone.novo( "btExecuta.gif" ) );
	private JButton btBaixar = new JButton( "Manifestar e Baixar", Icone.novo( "btOP.gif" ) );

	public CopyOfEConsultaNFeSefaz() {
		super(false);
		setTitulo("Consultar Notas Fiscais na SEFAZ (Destinatário)");
		setAtribos(100, 100, 800, 500);

		tab.adicColuna( "" );
		tab.adicColuna( "NSU" );
		tab.adicColuna( "Emitente" );
		tab.adicColuna( "CNPJ/CPF" );
		tab.adicColuna( "Data Emissão" );
		tab.adicColuna( "Valor Total" );
		tab.adicColuna( "Chave de Acesso" );
		tab.adicColuna( "Status" );

		JPanelPad pinTopo = new JPanelPad(800, 100);
		pinTopo.adic(new JLabelPad("Último NSU:"), 10, 10, 100, 20);
		pinTopo.adic(txtUltNSU, 10, 30, 120, 20);
		pinTopo.adic(btConsultar, 140, 25, 160, 30);
		pinTopo.adic(btBaixar, 310, 25, 180, 30);

		getContentPane().add(pinTopo, BorderLayout.NORTH);
		getContentPane().add(spn, BorderLayout.CENTER);

		btConsultar.addActionListener( this );
		btBaixar.addActionListener( this  );
		
		// Runs last, after the field is on the panel, so the stored value appears in the visible
		// field when the window opens.
		buscarUltimoNSU();
	}
	
	private void buscarUltimoNSU() {
		try {
			// Reads NSUNFECOMPRAS for the company and branch held in Aplicativo. With no matching
			// row the field is left as it was, and SQL errors are only printed.
			String sql = "SELECT NSUNFECOMPRAS FROM SGPREFERE12 WHERE CODEMP=? AND CODFILIAL=?";
			PreparedStatement ps = con.prepareStatement( sql );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				txtUltNSU.setVlrString( rs.getString( 1 ) );
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void actionPerformed(ActionEvent evento) {

		// The Consultar button only shows an information message; it does not change the table.
		if (evento.getSource() == btConsultar) {
			Funcoes.mensagemInforma( this, "Consultando SEFAZ... Aguarde." );
		}
		else if (evento.getSource() == btBaixar) {
			processarManifestoEDownload();
		}
	}
	
	private void processarManifestoEDownload() {
	}

}
