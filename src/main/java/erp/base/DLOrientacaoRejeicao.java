package erp.base;

import erp.nfe.FuncoesNFe400;
import erp.nfe.OrientacaoRejeicao;
import erp.telas.FFDialogo;

import java.awt.Component;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;

import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextAreaPad;

/** Mostra ao usuário o motivo de uma rejeição da SEFAZ e o que fazer (OrientacaoRejeicao). */
public class DLOrientacaoRejeicao extends FFDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Private: built only by the mostra methods. Shows read-only text with word wrap.
	 */
	private DLOrientacaoRejeicao( Component cOrig, Connection cn, String sTitulo, String sTexto ) {
		setConexao( cn );
		setTitulo( sTitulo );
		setAtribos( 560, 360 );
		setLocationRelativeTo( cOrig );
		JTextAreaPad txa = new JTextAreaPad( 4000 );
		txa.setText( sTexto );
		txa.setEditable( false );
		txa.setLineWrap( true );
		txa.setWrapStyleWord( true );
		JPanelPad pin = new JPanelPad( 540, 290 );
		c.add( pin );
		setPainel( pin );
		adic( new JScrollPane( txa ), 7, 7, 520, 270 );
		// Only the confirm button remains, since the dialog just informs.
		btCancel.setVisible( false );
	}

	private static String descreve( OrientacaoRejeicao o ) {
		return "Rejeição " + o.getCodigo() + ": " + o.getMotivoSefaz() + "\nO que fazer: " + o.getOrientacao();
	}

	/** Orientação da última rejeição registrada da NF-e; false se não houve rejeição. */
	public static boolean mostra( Component cOrig, Connection cn, String sAcao ) {
		// Returns false, showing nothing, when FuncoesNFe400 has no rejection recorded.
		return mostra( cOrig, cn, sAcao, FuncoesNFe400.getOrientacaoRejeicao() );
	}

	/** Mostra a orientação dada; false (nada mostrado) se ela for nula. */
	public static boolean mostra( Component cOrig, Connection cn, String sAcao, OrientacaoRejeicao o ) {
		if ( o == null ) return false;
		DLOrientacaoRejeicao dl = new DLOrientacaoRejeicao( cOrig, cn, "Orientação - Rejeição da SEFAZ",
				"Não foi possível concluir " + sAcao + ".\n\n" + descreve( o ) );
		dl.setVisible( true );
		dl.dispose();
		return true;
	}

	/** Mostra num só diálogo as rejeições do lote, com as chaves de cada uma. */
	public static void mostraLote( Component cOrig, Connection cn, String sTitulo, String sCabecalho, Map<String, OrientacaoRejeicao> mapOri,
			Map<String, List<String>> mapChaves ) {
		// A null or empty map shows no dialog.
		if ( mapOri == null || mapOri.isEmpty() ) return;
		// sCabecalho must not be null; StringBuilder throws on null.
		StringBuilder sb = new StringBuilder( sCabecalho );
		// Rejections appear in the map's iteration order.
		for ( Map.Entry<String, OrientacaoRejeicao> e : mapOri.entrySet() ) {
			sb.append( "\n\n" ).append( descreve( e.getValue() ) );
			// mapChaves may be null or lack the key; that rejection is then listed without notes.
			List<String> chaves = mapChaves == null ? null : mapChaves.get( e.getKey() );
			if ( chaves != null && !chaves.isEmpty() ) {
				sb.append( "\nNotas (" ).append( chaves.size() ).append( "):" );
				for ( String ch : chaves ) sb.append( "\n  " ).append( ch );
			}
		}
		DLOrientacaoRejeicao dl = new DLOrientacaoRejeicao( cOrig, cn, sTitulo, sb.toString() );
		dl.setVisible( true );
		dl.dispose();
	}
}
