// Stand-in for the SiTef TEF client library (CliSiTef interactive API): a local simulated terminal that approves card/PIX payments.
package br.com.softwareexpress.sitef;

import java.util.ArrayList;
import java.util.List;

/**
 * Simulates the terminal locally: nothing reaches a SiTef server or a card reader, and every
 * positive amount is approved with locally made NSU and authorization numbers, unlike the real
 * CliSiTef client, whose results come from the authorizer.
 */
public class JCliSiTefI {

	private static int pendentes = 0;

	private static long sequencia = System.currentTimeMillis() % 100000;

	private boolean configurado = false;

	private List<Object[]> comandos = new ArrayList<Object[]>();

	private int proximoComando = -1;

	private int tipoCampo = -1;

	private String buffer = "";

	private int continuaNavegacao = 0;

	private int resultado = -9;

	/**
	 * Only checks that the arguments are present and, for store and terminal, at most 8 characters
	 * long, then sets a flag; no link to the server at sEndereco is opened, as the real library
	 * does.
	 */
	public int configuraIntSiTefInterativo( String sEndereco, String sLoja, String sTerminal ) {
		if ( sEndereco == null || sEndereco.trim().length() == 0 ) return 1;
		if ( sLoja == null || sLoja.trim().length() == 0 || sLoja.trim().length() > 8 ) return 2;
		if ( sTerminal == null || sTerminal.trim().length() == 0 || sTerminal.trim().length() > 8 ) return 3;
		configurado = true;
		return 0;
	}

	/** Inicia a transação: valor em centavos, data AAAAMMDD e hora HHMMSS fiscais. */
	public int iniciaFuncaoSiTefInterativo( int iFuncao, String sValor, String sCupom, String sData, String sHora, String sOperador, String sRestricoes ) {
		if ( !configurado ) return -1;
		long centavos;
		try {
			centavos = Long.parseLong( sValor.trim() );
		} catch ( Exception e ) {
			return -20;
		}
		if ( centavos <= 0 || sData == null || sData.length() != 8 || sHora == null || sHora.length() != 6 ) return -41;
		String sModal, sNome;
		switch ( iFuncao ) {
			case 2: sModal = "0100"; sNome = "DEBITO"; break;
			case 26: sModal = "0500"; sNome = "PIX"; break;
			default: sModal = "0200"; sNome = "CREDITO";
		}
		long nsu = ++sequencia;
		String sVlr = String.format( "%d,%02d", centavos / 100, centavos % 100 );
		String sDtHr = sData.substring( 6, 8 ) + "/" + sData.substring( 4, 6 ) + "/" + sData.substring( 0, 4 ) + " " + sHora.substring( 0, 2 ) + ":" + sHora.substring( 2, 4 );
		String sCorpo = sNome + "\nVALOR: R$ " + sVlr + "\nDATA: " + sDtHr + "\nCUPOM: " + sCupom + "\nNSU: " + nsu + "  AUT: " + ( nsu % 1000000 ) + "\n";
		comandos.clear();
		comandos.add( new Object[] { 3, -1, "Insira ou passe o cartao" } );
		comandos.add( new Object[] { 0, 100, sModal } );
		comandos.add( new Object[] { 0, 105, sData + sHora } );
		comandos.add( new Object[] { 0, 133, String.valueOf( nsu ) } );
		comandos.add( new Object[] { 0, 134, String.valueOf( nsu ) } );
		comandos.add( new Object[] { 0, 135, String.valueOf( nsu % 1000000 ) } );
		comandos.add( new Object[] { 0, 156, "REDE LOCAL" } );
		comandos.add( new Object[] { 0, 121, "VIA CLIENTE\n" + sCorpo } );
		comandos.add( new Object[] { 0, 122, "VIA ESTABELECIMENTO\n" + sCorpo + "OPERADOR: " + sOperador + "\n" } );
		comandos.add( new Object[] { 3, -1, "Transacao aprovada" } );
		continuaNavegacao = 0;
		resultado = 10000;
		pendentes++;
		return 10000;
	}

	/** Passa ao próximo comando; 10000 enquanto houver, depois o resultado (0 = aprovada). */
	public int continuaFuncaoSiTefInterativo() {
		if ( resultado != 10000 ) return -9;
		if ( continuaNavegacao == -1 ) {
			comandos.clear();
			pendentes--;
			resultado = -2;
			return resultado;
		}
		if ( comandos.isEmpty() ) {
			resultado = 0;
			return resultado;
		}
		Object[] c = comandos.remove( 0 );
		proximoComando = (Integer) c[ 0 ];
		tipoCampo = (Integer) c[ 1 ];
		buffer = (String) c[ 2 ];
		return 10000;
	}

	public int finalizaFuncaoSiTefInterativo() {
		if ( pendentes > 0 ) pendentes--;
		return 0;
	}

	public int finalizaTransacaoSiTefInterativo( short confirma, String sCupom, String sData, String sHora ) {
		setConfirma( confirma );
		return finalizaFuncaoSiTefInterativo();
	}

	public void setConfirma( short confirma ) {
	}

	/**
	 * Always answers 1 without looking for a device, unlike the real library, which queries the
	 * attached PIN pad.
	 */
	public int verificaPresencaPinPad() {
		return 1;
	}

	/**
	 * Writes nothing anywhere and returns a fixed 1; the real call shows the message on the PIN
	 * pad.
	 */
	public int escreveMensagemPermanentePinPad( String sMensagem ) {
		return 1;
	}

	/**
	 * Ignores the date and the coupon and returns one process-wide counter shared by every
	 * instance.
	 */
	public int obtemQuantidadeTransacoesPendentes( String sData, String sCupom ) {
		return pendentes;
	}

	public int getProximoComando() {
		return proximoComando;
	}

	public int getTipoCampo() {
		return tipoCampo;
	}

	public String getBuffer() {
		return buffer;
	}

	public void setBuffer( String s ) {
		buffer = s == null ? "" : s;
	}

	public void setContinuaNavegacao( int i ) {
		continuaNavegacao = i;
	}

	/**
	 * Fixed bounds of 0 and 20 for every field, whereas the real library gives the limits of the
	 * field being asked for.
	 */
	public int getTamanhoMinimo() {
		return 0;
	}

	public int getTamanhoMaximo() {
		return 20;
	}
}
