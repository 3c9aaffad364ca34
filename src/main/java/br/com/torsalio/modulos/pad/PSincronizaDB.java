package br.com.torsalio.modulos.pad;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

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
	
	


	public void actionPerformed( final ActionEvent evt ) {
	
		if ( evt.getSource() == btProcessar ) {
			// Any answer other than OK cancels the run.
			if ( Funcoes.mensagemConfirma( null,
										   "ATENÇÂO!!!\nEsta operação executará a atualização dos bancos de dados da rede e local.\n Deseja continuar?" )
				 != JOptionPane.OK_OPTION ) {
				return;
			}
			// The first Processo only refreshes the status label. The second does the work on the
			// secondary process started by iniciar().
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
											
										
											// First pass copies from con (local connection) to
											// Aplicativo.conR with every flag set except
											// atualizaVen, so it only runs the table groups whose
											// flag is true here.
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
											// atualizaOrc is cleared twice. Either assignment
											// alone leaves it false.
											atualizaOrc = false;
											atualizaOS = false;
											atualizaPrV = false;
											// Second pass reverses direction, conR to con, and
											// enables only atualizaVen. The flags must be set
											// before each processarTudo call because they choose
											// what each pass copies.
											atualizaVen = true;
											
											processarTudo(Aplicativo.conR, con);
											

								            state("Atualização finalizada com sucesso!");
										}
									} );
			// The button is disabled before the run starts so a second click cannot launch an
			// overlapping synchronization. Nothing in this class enables it again.
			bRunProcesso = true;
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
	
}
