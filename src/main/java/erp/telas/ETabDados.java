package erp.telas;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** EDados whose fields are spread over tabs: each adicTab panel is filled after setPainel names it. */
public class ETabDados extends EDados {

	private static final long serialVersionUID = 1L;

	protected JTabbedPane tpn = new JTabbedPane();

	public ETabDados() {
		this( false );
	}

	public ETabDados( boolean bRedim ) {
		super( bRedim );
		// This drops what EDados placed in pnCliente, so the tabs fill it alone.
		pnCliente.removeAll();
		pnCliente.add( tpn, BorderLayout.CENTER );
	}

	public void adicTab( String sTitulo, JPanel pn ) {
		// Tabs appear in the order they are added.
		tpn.addTab( sTitulo, pn );
	}

}
