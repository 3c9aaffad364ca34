package erp.telas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JPanelPad;

/**
 * Tela de relatório: painel de filtros (adic no painel atual, trocado por setPainel) e rodapé com Visualizar, Imprimir,
 * Excel (só depois de setGerarExcel) e Sair. Visualizar e Imprimir chamam imprimir(boolean), que a subclasse escreve.
 */
public class ERelatorio extends EFilho {

	private static final long serialVersionUID = 1L;

	protected JButton btPrevimp = new JButton( "Visualizar", Icone.novo( "btPrevimp.gif" ) );

	protected JButton btImp = new JButton( "Imprimir", Icone.novo( "btImprime.gif" ) );

	/** A subclasse que chama setGerarExcel trata o clique deste botão. */
	protected JButton btExcel = new JButton( "Excel", Icone.novo( "btExcel1.png" ) );

	private JPanelPad pnAtual = new JPanelPad( 0, 0 );

	public ERelatorio() {
		this( false );
	}

	public ERelatorio( boolean bRedim ) {
		super( bRedim );
		pnCliente.add( pnAtual, BorderLayout.CENTER );
		btPrevimp.setToolTipText( "Visualizar impressão" );
		btImp.setToolTipText( "Imprimir" );
		btExcel.setToolTipText( "Gerar planilha" );
		// The button stays hidden until setGerarExcel is called.
		btExcel.setVisible( false );
		JPanel pnBotoes = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 2 ) );
		pnBotoes.add( btPrevimp );
		pnBotoes.add( btImp );
		pnBotoes.add( btExcel );
		pnRod.add( pnBotoes, BorderLayout.WEST );
		adicBotaoSair();
		// btExcel is not registered here, so its clicks never reach actionPerformed below.
		btPrevimp.addActionListener( this );
		btImp.addActionListener( this );
	}

	/** Painel onde os próximos adic() colocam os componentes. */
	public void setPainel( JPanelPad pn ) {
		// Only later adic calls go to pn. pn does not replace the old panel in pnCliente, so the
		// caller must place it in the window.
		pnAtual = pn;
	}

	public void adic( Component comp, int iX, int iY, int iLarg, int iAlt ) {
		pnAtual.adic( comp, iX, iY, iLarg, iAlt );
	}

	public void adic( Component comp, int iX, int iY, int iLarg, int iAlt, String sLabel ) {
		pnAtual.adic( comp, iX, iY, iLarg, iAlt, sLabel );
	}

	public void setGerarExcel() {
		btExcel.setVisible( true );
	}

	/** Monta o relatório: bVisualizar mostra na tela, senão imprime. */
	public void imprimir( boolean bVisualizar ) {
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btPrevimp ) {
			imprimir( true );
		}
		else if ( evt.getSource() == btImp ) {
			imprimir( false );
		}
		else {
			// Any other source is left to EFilho.
			super.actionPerformed( evt );
		}
	}

}
