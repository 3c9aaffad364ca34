package org.elsatia.componentes;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.elsatia.acao.Processo;

/** Executa um Processo numa thread secundária, repetindo outro (visual) a cada intervalo enquanto ela roda. */
public class ProcessoSec {

	private final int iTempo;

	private final Processo pVisual;

	private final Processo pSec;

	public ProcessoSec( int iTempo, Processo pVisual, Processo pSec ) {
		this.iTempo = iTempo;
		this.pVisual = pVisual;
		this.pSec = pSec;
	}

	public void iniciar() {
		// The Timer runs pVisual on the Swing event thread every iTempo milliseconds.
		final Timer tim = new Timer( iTempo, evt -> pVisual.run() );
		Thread th = new Thread( () -> {
			try {
				pSec.run();
			}
			finally {
				// The stop and the final pVisual run happen on the event thread even if pSec
				// throws, so the display always ends in its last state.
				SwingUtilities.invokeLater( () -> {
					tim.stop();
					pVisual.run();
				} );
			}
		}, "ProcessoSec" );
		tim.start();
		th.start();
	}

}
