/*
 * Builds and shows a modal TEF prompt in its constructor, so the call returns only after the
 * operator leaves it; getStatus and getBuffer are read afterwards. With options, a single-choice
 * list appears and a double click confirms. Otherwise a text field takes the data and Enter in it
 * confirms. OK is passed on to the dialog only when valida accepts the input and fills the buffer.
 */
package erp.telas;

import erp.funcoes.Funcoes;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Pergunta do TEF ao operador, mostrada (modal) ao construir: escolha numa lista de opções ("código:texto") ou
 * digitação de um dado com tamanho mínimo e máximo. getStatus() diz se foi confirmado, se voltou ou se cancelou.
 */
public class TEFMessage extends FFDialogo {

	private static final long serialVersionUID = 1L;

	public static final int STATUS_OK = 0;

	public static final int STATUS_VOLTAR = 1;

	public static final int STATUS_CANCELAR = -1;

	/** Modo de digitação de valor: só algarismos, vírgula e ponto. */
	public static final int MODO_VALOR = 7;

	private final JButton btVoltar = new JButton( "Voltar" );

	private final JTextField txtDado = new JTextField();

	private JList<String> lsOpcoes = null;

	private String[] sOpcoes = null;

	private final int iModo, iTamMin, iTamMax;

	/**
	 * Stays CANCELAR when the window is closed without using any button.
	 */
	private int iStatus = STATUS_CANCELAR;

	private String sBuffer = "";

	/** Menu: o buffer devolvido é o código da opção escolhida. */
	public TEFMessage( String sMensagem, String[] sOpcoes, int iTamMin, int iTamMax ) {
		// iModo is 0 here, and valida does not apply the length limits while a list is shown.
		this( sMensagem, sOpcoes, 0, iTamMin, iTamMax );
	}

	public TEFMessage( String sMensagem, int iTamMin, int iTamMax ) {
		this( sMensagem, null, 0, iTamMin, iTamMax );
	}

	public TEFMessage( String sMensagem, int iModo, int iTamMin, int iTamMax ) {
		this( sMensagem, null, iModo, iTamMin, iTamMax );
	}

	private TEFMessage( String sMensagem, String[] sOpcoes, int iModo, int iTamMin, int iTamMax ) {
		this.sOpcoes = sOpcoes;
		this.iModo = iModo;
		this.iTamMin = iTamMin;
		this.iTamMax = iTamMax;
		setTitulo( "TEF" );
		setAtribos( 420, sOpcoes == null ? 200 : 340 );
		JLabel lbMsg = new JLabel( "<html>" + ( sMensagem == null ? "" : sMensagem.replace( "\n", "<br>" ) ) + "</html>" );
		lbMsg.setBorder( BorderFactory.createEmptyBorder( 7, 7, 7, 7 ) );
		JPanel pnCentro = new JPanel( new BorderLayout() );
		pnCentro.add( lbMsg, BorderLayout.NORTH );
		if ( sOpcoes != null ) {
			lsOpcoes = new JList<String>( sOpcoes );
			lsOpcoes.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			// The first option is preselected; with an empty array nothing is selected, and OK
			// then does nothing.
			lsOpcoes.setSelectedIndex( 0 );
			lsOpcoes.addMouseListener( new MouseAdapter() {
				public void mouseClicked( MouseEvent mevt ) {
					if ( mevt.getClickCount() == 2 ) {
						btOK.doClick();
					}
				}
			} );
			lsOpcoes.addKeyListener( this );
			pnCentro.add( new JScrollPane( lsOpcoes ), BorderLayout.CENTER );
		}
		else {
			JPanel pnDado = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
			txtDado.setColumns( 25 );
			txtDado.addKeyListener( this );
			txtDado.addActionListener( evt -> btOK.doClick() );
			pnDado.add( txtDado );
			pnCentro.add( pnDado, BorderLayout.CENTER );
		}
		c.add( pnCentro, BorderLayout.CENTER );
		// Index 1 puts Voltar between OK and Cancelar, which FFDialogo added first.
		pnRodape.add( btVoltar, 1 );
		btVoltar.addActionListener( this );
		// Must stay last: showing the modal dialog blocks here, so every component and listener
		// has to be in place first.
		setVisible( true );
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btVoltar ) {
			iStatus = STATUS_VOLTAR;
			cancel();
		}
		else if ( evt.getSource() == btOK ) {
			if ( valida() ) {
				iStatus = STATUS_OK;
				super.actionPerformed( evt );
			}
		}
		else {
			// Any other action, such as Cancelar, records CANCELAR before the dialog handles it.
			iStatus = STATUS_CANCELAR;
			super.actionPerformed( evt );
		}
	}

	private boolean valida() {
		if ( lsOpcoes != null ) {
			int i = lsOpcoes.getSelectedIndex();
			if ( i < 0 ) {
				return false;
			}
			int iPos = sOpcoes[ i ].indexOf( ':' );
			// Takes the code before the first colon, or else the 1-based position: '03:Crédito'
			// gives '03', while 'Crédito' or ':x' at index 2 gives '3'.
			sBuffer = iPos > 0 ? sOpcoes[ i ].substring( 0, iPos ).trim() : String.valueOf( i + 1 );
			return true;
		}
		String s = txtDado.getText().trim();
		// In MODO_VALOR only digits, comma and point pass; an empty field also passes this test.
		if ( iModo == MODO_VALOR && !s.matches( "[0-9.,]*" ) ) {
			Funcoes.mensagemErro( this, "Informe somente o valor!" );
			return false;
		}
		// iTamMax 0 means no upper limit; with limits 4 and 6, '123' and '1234567' fail and '1234'
		// passes.
		if ( s.length() < iTamMin || ( iTamMax > 0 && s.length() > iTamMax ) ) {
			Funcoes.mensagemErro( this, "O dado deve ter de " + iTamMin + " a " + iTamMax + " caracteres!" );
			return false;
		}
		sBuffer = s;
		return true;
	}

	public String getBuffer() {
		return sBuffer;
	}

	public int getStatus() {
		return iStatus;
	}

}
