package org.elsatia.layout.componentes;

import erp.funcoes.Funcoes;

import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Leiaute gráfico: a subclasse desenha as páginas em print(Graphics, PageFormat, int), usando a conexão e os
 * parâmetros por posição recebidos em setParam.
 */
public abstract class LeiauteGR extends JPanel implements Printable {

	private static final long serialVersionUID = 1L;

	protected Connection con = null;

	protected Vector<Object> vParam = new Vector<Object>();

	public void setConexao( Connection cn ) {
		con = cn;
	}

	public void setParam( Vector<Object> vParam ) {
		// The vector itself is kept, not copied, so later changes by the caller appear in the
		// printout.
		this.vParam = vParam;
	}

	/** Imprime na impressora padrão; com bDialogo, pergunta antes pela impressora. */
	public void imprimir( boolean bDialogo ) {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable( this );
		try {
			// Without the dialog it prints at once. A cancelled dialog prints nothing.
			if ( !bDialogo || job.printDialog() ) {
				job.print();
			}
		}
		catch ( PrinterException err ) {
			// A printer failure is shown to the user and is not rethrown.
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro na impressão!\n" + err.getMessage() );
		}
	}

}
