/*
 * Swing dialog that, once the user confirms, copies one company's rows between the dialog's own
 * connection and the network connection on a ProcessoSec. The button handler sets the group flags
 * and calls processarTudo from local to network for everything except sales, then resets them and
 * calls it from network to local for sales only. processarTudo turns the flags into an ordered
 * table list and upserts each table's rows into the destination. The flags are shared fields, so
 * each call copies whatever groups were set just before it.
 */
package br.com.torsalio.modulos.pad;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.Processo;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.ProcessoSec;

/*
 * Dialog that synchronizes the network and local databases.
 */
public class PSincronizaDB extends erp.telas.EEDialogo implements ActionListener, CarregaListener {
	
	
	private JButton btProcessar = new JButton("Executar agora!", Icone.novo("btExecuta.gif")); 
	
	private JLabelPad lbStatus = new JLabelPad();

	

	boolean bRunProcesso = false;
	
	
	
	/**
	 * Each flag selects a table group for the next processarTudo call; they act as parameters held
	 * in fields.
	 */
	boolean atualizaCli = false;
	boolean atualizaClf = false;
	boolean atualizaPro = false;
	boolean atualizaMar = false;
	boolean atualizaGrp = false;
	boolean atualizaUni = false;
	boolean atualizaFor = false;
	boolean atualizaCom = false;
	boolean atualizaOrc = false;
	boolean atualizaOS = false;
	boolean atualizaPrV = false;
	boolean atualizaVen = false;
	
	public PSincronizaDB() {
		setTitulo( "Sincroniza bancos de dados" );
		setAtribos( 350, 160 );
		adic( btProcessar, 10, 15, 180, 30 );
		adic( lbStatus, 10, 55, 320, 20 );
		adicBotaoSair();
		btProcessar.addActionListener( this );
		// The network connection is opened once and kept in Aplicativo.conR; if it is still null,
		// processarTudo shows an error and copies nothing.
		if ( Aplicativo.conR == null ) {
			Aplicativo.conR = Aplicativo.conexaoRede();
		}
		state( "Aguardando..." );
	}


	public void actionPerformed( final ActionEvent evt ) {
	
		if ( evt.getSource() == btProcessar ) {
			// Any answer other than OK leaves the dialog unchanged and starts nothing.
			if ( Funcoes.mensagemConfirma( null,
										   "ATENÇÂO!!!\nEsta operação executará a atualização dos bancos de dados da rede e local.\n Deseja continuar?" )
				 != JOptionPane.OK_OPTION ) {
				return;
			}
			// ProcessoSec receives two Processo objects: one that repaints the status label and
			// one that runs both synchronization passes.
			final ProcessoSec pSec = new ProcessoSec( 100,
										  new Processo() {
		
										public void run() {
											lbStatus.updateUI();
										}
									},
									new Processo() {
				
										public void run() {
											atualizaCli = true;
											atualizaClf = true;
											atualizaPro = true;
											atualizaMar = true;
											atualizaGrp = true;
											atualizaUni = true;
											atualizaFor = true;
											atualizaCom = true;
											atualizaOrc = true;
											atualizaOS = true;
											atualizaPrV = true;
											atualizaVen = false;
											
										
											// First pass, local to network: registers, quotes,
											// service orders and pre-sales, but not sales.
											processarTudo(con, Aplicativo.conR);
											
							                atualizaCli = false;
								           	atualizaOrc = false;
								           	atualizaClf = false;
											atualizaPro = false;
											atualizaMar = false;
											atualizaGrp = false;
											atualizaUni = false;
											atualizaFor = false;
											atualizaCom = false;
											atualizaOrc = false;
											atualizaOS = false;
											atualizaPrV = false;
											// Second pass, network to local: only sales and their
											// items.
											atualizaVen = true;
											
											processarTudo(Aplicativo.conR, con);
											

								            state("Atualização finalizada com sucesso!");
										}
									} );
			bRunProcesso = true;
			// The button is disabled once the process starts, so it cannot be launched twice from
			// this dialog.
			btProcessar.setEnabled( false );
			pSec.iniciar();
		}
	}
	public void state(String sStatus){
		lbStatus.setText( sStatus );
	}
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
	}

	
	public void beforeCarrega( final CarregaEvent cevt ) {

	}

	public void afterCarrega( final CarregaEvent cevt ) {

	}
	
	/** Inclui ou atualiza (pela chave primária) no destino as linhas da empresa das tabelas dos grupos marcados. */
	private void processarTudo( Connection conOrig, Connection conDest ) {
		if ( conOrig == null || conDest == null ) {
			Funcoes.mensagemErro( this, "Erro ao processar!\nBanco de dados da rede não conectado. Operação abortada." );
			return;
		}
		// List order is the copy order: units, brands and groups come before products, and each
		// document header table comes before its item table.
		List<String> tabs = new ArrayList<String>();
		if ( atualizaUni ) tabs.add( "EQUNIDADE" );
		if ( atualizaMar ) tabs.add( "EQMARCA" );
		if ( atualizaGrp ) tabs.add( "EQGRUPO" );
		if ( atualizaClf ) tabs.add( "VDCLASCLI" );
		if ( atualizaCli ) tabs.add( "VDCLIENTE" );
		if ( atualizaFor ) tabs.add( "CPFORNECED" );
		if ( atualizaCom ) tabs.add( "VDVENDEDOR" );
		if ( atualizaPro ) tabs.add( "EQPRODUTO" );
		if ( atualizaOrc ) Collections.addAll( tabs, "VDORCAMENTO", "VDITORCAMENTO" );
		if ( atualizaOS ) Collections.addAll( tabs, "VDORDSERVICO", "VDITORDSERVICO" );
		if ( atualizaPrV ) Collections.addAll( tabs, "VDPREVENDA", "VDITPREVENDA" );
		if ( atualizaVen ) Collections.addAll( tabs, "VDVENDA", "VDITVENDA" );
		// Declared outside the try so that the catch can name the table that failed.
		String sTab = "";
		try {
			for ( int t = 0; t < tabs.size(); t++ ) {
				sTab = tabs.get( t );
				state( "Atualizando " + sTab + "..." );
				List<String> cols = new ArrayList<String>();
				// Column names come from the destination's metadata, minus generated columns, so
				// only columns the destination can write are copied; the source must have columns
				// with the same names.
				ResultSet rs = conDest.getMetaData().getColumns( null, null, sTab, null );
				while ( rs.next() ) {
					if ( !"YES".equals( rs.getString( "IS_GENERATEDCOLUMN" ) ) ) {
						cols.add( rs.getString( "COLUMN_NAME" ).trim() );
					}
				}
				rs.close();
				// A table for which the destination reports no columns is skipped.
				if ( cols.isEmpty() ) {
					continue;
				}
				String sCols = String.join( ",", cols );
				PreparedStatement psOrig = conOrig.prepareStatement( "SELECT " + sCols + " FROM " + sTab + " WHERE CODEMP=?" );
				// Placeholder list for 3 columns: "?,".repeat(2) + "?" gives "?,?,?".
				PreparedStatement psDest = conDest.prepareStatement( "UPDATE OR INSERT INTO " + sTab + " (" + sCols + ") VALUES (" + "?,".repeat( cols.size() - 1 ) + "?)" );
				psOrig.setInt( 1, Aplicativo.iCodEmp );
				rs = psOrig.executeQuery();
				while ( rs.next() ) {
					// Positions line up because the SELECT lists the columns in the same order as
					// the upsert.
					for ( int i = 1; i <= cols.size(); i++ ) {
						psDest.setObject( i, rs.getObject( i ) );
					}
					psDest.executeUpdate();
				}
				rs.close();
				psOrig.close();
				psDest.close();
			}
			// Both commits come only after every table is copied, so nothing is committed until
			// all tables succeed.
			conOrig.commit();
			conDest.commit();
		}
		catch ( SQLException err ) {
			try {
				// Only the destination is rolled back; the source was only read.
				conDest.rollback();
			}
			catch ( SQLException e ) {
			}
			state( "Erro ao atualizar " + sTab );
			Funcoes.mensagemErro( this, "Erro ao atualizar a tabela " + sTab + "!\n" + err.getMessage(), true, conDest, err );
		}
	}

}
