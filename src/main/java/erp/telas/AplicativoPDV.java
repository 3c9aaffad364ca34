/*
 * Static helpers for the PDV module. They provide constants for a sale's origin document and the
 * paths of the files exchanged with the TEF manager under Aplicativo.pastaSistema. lancaMeioPagTEF
 * copies the fields of a TEF response file into one payment row: it reads each field through
 * TEFDial, binds them in the column order of an UPDATE OR INSERT ... MATCHING statement, and
 * commits when the connection is not in auto-commit. texto and numero turn blank or unparsable
 * response fields into SQL NULL.
 */
package erp.telas;

import erp.funcoes.Funcoes;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.elsatia.componentes.ListaCampos;

/**
 * Estado do módulo PDV: tipos de documento de origem da venda e arquivos de troca com o gerenciador TEF (pasta
 * TEF_DIAL dentro da pasta do sistema), e o lançamento de um pagamento TEF aprovado.
 */
public class AplicativoPDV {

	/** Venda vinda de orçamento (DAV). */
	public static final int DAV = 1;

	/** Venda vinda de ordem de serviço. */
	public static final int DAVOS = 2;

	public static final int PREVENDA = 3;

	/**
	 * The path is rebuilt on every call, so the getters below follow any change to
	 * Aplicativo.pastaSistema.
	 */
	private static String pastaTef() {
		return Aplicativo.pastaSistema + "/TEF_DIAL";
	}

	/**
	 * The request file is written under REQ; the status and response files are read from RESP, for
	 * example pastaSistema/TEF_DIAL/RESP/INTPOS.STS.
	 */
	public static String getEndArqReq001Tef() {
		return pastaTef() + "/REQ/INTPOS.001";
	}

	public static String getEndArqRespStsTef() {
		return pastaTef() + "/RESP/INTPOS.STS";
	}

	public static String getEndArqResp001Tef() {
		return pastaTef() + "/RESP/INTPOS.001";
	}

	/**
	 * Grava o pagamento TEF descrito na resposta sEndArqResp: em PVMEIOSPAG quando há tipo de venda (venda do PDV) ou
	 * em FNITRECMEIOSPAG quando não há (recebimento iCodDocto). bImpCCD diz se o comprovante já foi impresso.
	 */
	public static boolean lancaMeioPagTEF( int iCodOperadora, String sTipoVenda, int iCodDocto, int iCodFormaPag, Integer iCodItFormaPag,
			String sEndArqResp, Connection con, TEFDial cTef, boolean bImpCCD, int iCodCaixa ) {
		// A null or whitespace-only sTipoVenda counts as no sale, so the row goes to
		// FNITRECMEIOSPAG with iCodDocto as CODREC.
		boolean bVenda = sTipoVenda != null && sTipoVenda.trim().length() > 0;
		StringBuilder sSQL = new StringBuilder( "UPDATE OR INSERT INTO " );
		// Only the sale table has TIPOVENDA, which accounts for the extra placeholder and the
		// extra setString below: 34 values for a sale, 33 for a receivable. The column list and
		// the binding order below must stay in step.
		sSQL.append( bVenda ? "PVMEIOSPAG (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, " : "FNITRECMEIOSPAG (CODEMP, CODFILIAL, CODREC, " );
		sSQL.append( "CODEMPFP, CODFILIALFP, CODFORMAPAG, CODITFORMAPAG, CODEMPCX, CODFILIALCX, CODCAIXA, VLRACUM, DATAREF, " );
		sSQL.append( "STATUSTRANS, NOMEREDE, TIPOTRANS, NUMTRANSNSU, CODAUTTRANS, TIMESTAMPTRANSHOST, TIMESTAMPTRANSLOCAL, " );
		sSQL.append( "TIPOPARCELAMENTO, NUMPARC, NUMTRANSCANCELNSU, TIMESTAMPTRANSCANCEL, FINALIZACAO, NUMLINHASCOMPROVANTE, " );
		sSQL.append( "IMAGEMCOMPROVANTE, TEXTOESPOPERADOR, TEXTOESPCLIENTE, ESPELHOINTPOS, HEADER, DATATRANSCOMPROVANTE, " );
		sSQL.append( "HORATRANSCOMPROVANTE, IMPCCD) VALUES (" ).append( bVenda ? "?, " : "" );
		sSQL.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " );
		// Matching on the document key plus form of payment and its item means a second response
		// for the same document and item updates the existing row instead of adding another.
		sSQL.append( bVenda ? "MATCHING (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, " : "MATCHING (CODEMP, CODFILIAL, CODREC, " );
		sSQL.append( "CODEMPFP, CODFILIALFP, CODFORMAPAG, CODITFORMAPAG)" );
		try {
			BigDecimal bdValor = cTef.getInfoCampoBD( sEndArqResp, TEFDial.VALOR_TOTAL );
			String sLinhas = cTef.getInfoCampo( sEndArqResp, TEFDial.QUANTIDADE_LINHAS_COMPROVANTE );
			String sImagem = null;
			// Receipt image lines are read only when the response gives a line count. They are
			// joined with "#" into one text; otherwise IMAGEMCOMPROVANTE is stored as NULL.
			if ( sLinhas != null && sLinhas.trim().length() > 0 ) {
				sImagem = String.join( "#", cTef.getInfoCampo( sEndArqResp, TEFDial.QUANTIDADE_LINHAS_COMPROVANTE, TEFDial.IMAGEM_LINHA_COMPROVANTE ) );
			}
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			int i = 1;
			ps.setInt( i++, Aplicativo.iCodEmp );
			// Each CODFILIAL comes from ListaCampos.getMasterFilial for the table that owns that
			// key: sale or receivable, form of payment, or cash register.
			ps.setInt( i++, ListaCampos.getMasterFilial( bVenda ? "VDVENDA" : "FNRECEBER" ) );
			if ( bVenda ) {
				ps.setString( i++, sTipoVenda );
			}
			ps.setInt( i++, iCodDocto );
			ps.setInt( i++, Aplicativo.iCodEmp );
			ps.setInt( i++, ListaCampos.getMasterFilial( "FNFORMAPAG" ) );
			ps.setInt( i++, iCodFormaPag );
			ps.setInt( i++, iCodItFormaPag );
			ps.setInt( i++, Aplicativo.iCodEmp );
			ps.setInt( i++, ListaCampos.getMasterFilial( "PVCAIXA" ) );
			ps.setInt( i++, iCodCaixa );
			// A missing total is stored as 0 rather than NULL.
			ps.setBigDecimal( i++, bdValor == null ? new BigDecimal( 0 ) : bdValor );
			// DATAREF is the local date at recording time; the transaction's own date and time
			// from the response go to the DATATRANSCOMPROVANTE and HORATRANSCOMPROVANTE columns.
			ps.setDate( i++, new Date( System.currentTimeMillis() ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.STATUS_DA_TRANSACAO ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.NOME_DA_REDE ) );
			numero( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.TIPO_DA_TRANSACAO ) );
			numero( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.NUMERO_DA_TRANSACAO_NSU ) );
			numero( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.CODIGO_AUTORIZACAO_TRANSACAO ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.TIMESTAMP_TRANSACAO_HOST ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.TIMESTAMP_TRANSACAO_LOCAL ) );
			numero( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.TIPO_PARCELAMENTO ) );
			numero( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.QUANTIDADE_DE_PARCELAS ) );
			numero( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.NUMERO_TRANSACAO_CANCELADA_NSU ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.TIMESTAMP_TRANSACAO_CANCELADA ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.FINALIZACAO ) );
			numero( ps, i++, sLinhas );
			texto( ps, i++, sImagem );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.TEXTO_ESPECIAL_OPERADOR ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.TEXTO_ESPECIAL_CLIENTE ) );
			texto( ps, i++, cTef.getConteudoArquivo( sEndArqResp, "#" ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.HEADER ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.DATA_TRANSACAO_COMPROVANTE ) );
			texto( ps, i++, cTef.getInfoCampo( sEndArqResp, TEFDial.HORA_TRANSACAO_COMPROVANTE ) );
			// The printed-receipt flag is stored as "S" or "N".
			ps.setString( i++, bImpCCD ? "S" : "N" );
			ps.executeUpdate();
			ps.close();
			// With auto-commit off, the commit here also commits any other pending work on con.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			return true;
		}
		catch ( SQLException err ) {
			// On failure nothing is committed here. The error is shown and false is returned,
			// leaving the caller to decide how to continue.
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao gravar o pagamento TEF!\n" + err.getMessage(), true, con, err );
			return false;
		}
	}

	private static void texto( PreparedStatement ps, int i, String s ) throws SQLException {
		// Null or blank values become NULL; any other value is stored trimmed.
		if ( s == null || s.trim().length() == 0 ) {
			ps.setNull( i, Types.VARCHAR );
		}
		else {
			ps.setString( i, s.trim() );
		}
	}

	private static void numero( PreparedStatement ps, int i, String s ) throws SQLException {
		// A null s throws NullPointerException, and text that is not a whole number throws
		// NumberFormatException. Both are RuntimeException, so both store NULL: " 12 " stores 12,
		// while "12,5" or "" store NULL.
		try {
			ps.setLong( i, Long.parseLong( s.trim() ) );
		}
		catch ( RuntimeException err ) {
			ps.setNull( i, Types.BIGINT );
		}
	}

}
