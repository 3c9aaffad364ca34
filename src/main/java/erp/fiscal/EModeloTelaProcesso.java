/*
 * Shows a small dialog whose single button runs a processing routine on a background thread while
 * a status label reads "Aguardando...". Pressing the button reaches actionPerformed, which calls
 * iniciarProcesso. That starts one thread that refreshes the label and another that runs
 * executaProcesso, which passes the report text to Escreve to be saved as Relatorio.txt in the
 * system folder and displayed, and then shows a completion message.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;

public class EModeloTelaProcesso extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCaptura = new JPanelPad( 700, 490 );

	private JButton btProcessar = new JButton( "Processar!", Icone.novo( "btProcessar.gif" ) );

	private JLabelPad lbAnd = new JLabelPad();

	/**
	 * Line terminator used to build the report text, so lines in the written file end with CR LF.
	 */
	private String CR = "\r\n";

	/**
	 * Report text. executaProcesso writes it only when non-empty, and as initialized here it
	 * already holds a heading line, so each run writes the file.
	 */
	private String sObsReimp = "Relatorio do Processamento" + CR;

	private int iCodEmp = Aplicativo.iCodEmp;;

	private int iCodFilial = Aplicativo.iCodFilial;

	public EModeloTelaProcesso() {

		setTitulo( "Modelo de Tela de Processo" );
		setAtribos( 50, 50, 480, 255 );

		btProcessar.setToolTipText( "Processar..." );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		adicBotaoSair();
		
		c.add( pinCaptura, BorderLayout.CENTER );
		
		pinCaptura.adic( btProcessar, 10, 120, 180, 30 );
		pinCaptura.adic( lbAnd, 7, 160, 680, 20 );
		
		lbAnd.setForeground( Color.BLUE );
		lbAnd.setText( "Aguardando..." );
		
		btProcessar.addActionListener( this );
		
		
	}
	
	/**
	 * Starts both threads without waiting for them, so this returns at once and the button handler
	 * is not held up; the order in which the two threads run is not fixed. The catch covers only
	 * failures while starting them.
	 */
	public void iniciarProcesso() {

		Thread th1 = new Thread( new Runnable() {

			public void run() {

				lbAnd.updateUI();
			}
		} );

		Thread th2 = new Thread( new Runnable() {

			public void run() {

				executaProcesso();

				// Reached after executaProcesso returns, including when it caught and reported its
				// own exception, so the completion message also follows an error message.
				Funcoes.mensagemInforma( null, "Processo concluido!!" );

			}
			
		} );
		
		try {

			th1.start();
			th2.start();
			
		} catch ( Exception err ) {

			Funcoes.mensagemInforma( this, "Não foi possível criar processo!\n" + err.getMessage() );

			err.printStackTrace();
		}
	}
	
	public void executaProcesso() {

		try {
			
			// Colocar o processo aqui
			
			// Escrevendo observaçoes de reimportação
			if ( !sObsReimp.equals( "" ) ) {
				
				 Escreve( sObsReimp );
				
			}

		} catch ( Exception e ) {

			// con is the connection inherited from the dialog base class, set through setConexao.
			Funcoes.mensagemErro( this, "Erro na leitura : " + e.getMessage(), true, con, e );

			e.printStackTrace();
		}

	}
	
	
	/**
	 * Tells the user where the file goes, writes cont there through Funcoes.gravaArq, and then
	 * opens it in a viewer, in that order. Any exception is only printed and never reaches the
	 * caller.
	 */
	public static void Escreve( String cont ) {

		try {
			
			String arquivo = Aplicativo.pastaSistema + "/" + "Relatorio.txt";

			Funcoes.mensagemInforma( null, "O Processo fez algumas observações importantes e gravou no arquivo:\n" + arquivo + " e será visualizado a seguir." );
			Funcoes.gravaArq( arquivo, cont );
			Funcoes.mostraArq( arquivo, "Visualização das observações" );

		} catch ( Exception e ) {

			e.printStackTrace();
		}
	}
	
	
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btProcessar )
			iniciarProcesso();
	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
	}
	

}
