/*
 * Turns a SEFAZ rejection code into a sentence telling the user what to do. A static table, filled
 * once when the class loads, maps codes to guidance. The two factories build an instance holding
 * the trimmed code, the SEFAZ motive and the guidance. Codes missing from the table get a generic
 * sentence that names the document. ehRejeicao checks only the form of a code and does not consult
 * the table.
 */
package erp.nfe;

import java.util.HashMap;
import java.util.Map;

/** O que o usuário deve fazer diante de um código de rejeição da SEFAZ (NF-e, NFC-e ou MDF-e). */
public class OrientacaoRejeicao {

	/**
	 * Keys are bare three-digit strings with no padding. Lookups use the trimmed code, so " 204"
	 * matches but "0204" falls through to the generic text.
	 */
	private static final Map<String, String> ORIENTACOES = new HashMap<String, String>();

	static {
		ORIENTACOES.put("204", "Este número e série já foram autorizados na SEFAZ. Consulte a situação pela chave de acesso: se o documento é este, recupere o XML autorizado; se é outro, emita com o próximo número.");
		ORIENTACOES.put("539", "Este número e série já foram autorizados com outra chave de acesso. Consulte o documento autorizado e, se ele não for este, emita com o próximo número.");
		ORIENTACOES.put("215", "O XML não segue o leiaute da SEFAZ. Confira os campos apontados na validação (cadastros do emitente, destinatário e produtos) e gere o documento de novo.");
		ORIENTACOES.put("225", "O XML do lote não segue o leiaute da SEFAZ. Confira os campos apontados na validação e gere o documento de novo.");
		ORIENTACOES.put("217", "A SEFAZ não encontrou o documento desta chave. Confira a chave de acesso ou transmita o documento antes de consultá-lo.");
		ORIENTACOES.put("218", "O documento já está cancelado na SEFAZ. Atualize a situação no sistema; não é preciso cancelar de novo.");
		ORIENTACOES.put("220", "O prazo para cancelar terminou. Para desfazer a operação emita uma nota de entrada (devolução).");
		ORIENTACOES.put("252", "O ambiente (produção ou homologação) do documento não é o do serviço. Confira o ambiente nas preferências fiscais.");
		ORIENTACOES.put("280", "O certificado digital do transmissor é inválido. Confira o arquivo e a senha do certificado nas preferências.");
		ORIENTACOES.put("281", "O certificado digital está vencido. Renove o certificado e configure o novo arquivo e a senha.");
		ORIENTACOES.put("297", "A assinatura não confere com o conteúdo do XML. Gere e assine o documento de novo, sem alterar o arquivo assinado.");
		ORIENTACOES.put("301", "Uso denegado por irregularidade fiscal do emitente. Regularize a inscrição estadual junto à SEFAZ.");
		ORIENTACOES.put("302", "Uso denegado por irregularidade fiscal do destinatário. Confira a situação cadastral do cliente antes de emitir para ele.");
		ORIENTACOES.put("573", "Este evento já foi registrado antes na SEFAZ; nada mais a fazer.");
		ORIENTACOES.put("593", "O CNPJ consultado não é o do certificado digital. Use o certificado da própria empresa.");
		ORIENTACOES.put("632", "O prazo para baixar o XML desta nota terminou. Peça o XML ao emitente.");
		ORIENTACOES.put("656", "Consumo indevido: muitas consultas em pouco tempo. Aguarde uma hora antes de consultar de novo.");
		// 999 has its own entry, so it never gets the generic fallback, even though it is a
		// catch-all code on the SEFAZ side.
		ORIENTACOES.put("999", "Erro não catalogado na SEFAZ. Aguarde alguns minutos e transmita de novo; se persistir, procure a SEFAZ.");
	}

	private final String codigo;
	private final String motivoSefaz;
	private final String orientacao;

	private OrientacaoRejeicao(String sCod, String sMotivo, String sDoc) {
		// A null code becomes empty, which no key matches, so the guidance falls back to the
		// generic sentence.
		codigo = sCod == null ? "" : sCod.trim();
		motivoSefaz = sMotivo == null ? "" : sMotivo.trim();
		String texto = ORIENTACOES.get(codigo);
		// Example: deMdfe("123", m) finds no entry and yields "A SEFAZ recusou o MDF-e. Corrija o
		// que o motivo acima aponta…". The document argument shapes only this fallback text.
		orientacao = texto != null ? texto : "A SEFAZ recusou " + sDoc + ". Corrija o que o motivo acima aponta (cadastros ou dados do documento) e transmita de novo.";
	}

	/** Rejeição da NF-e/NFC-e. */
	public static OrientacaoRejeicao de(String sCod, String sMotivo) {
		return new OrientacaoRejeicao(sCod, sMotivo, "a NF-e");
	}

	/** Rejeição do MDF-e. */
	public static OrientacaoRejeicao deMdfe(String sCod, String sMotivo) {
		return new OrientacaoRejeicao(sCod, sMotivo, "o MDF-e");
	}

	/** Códigos de 200 em diante são rejeições (ou denegações); abaixo disso, processamento ou sucesso. */
	public static boolean ehRejeicao(String sCod) {
		// The pattern demands exactly three digits with the first from 2 to 9. So "204" and " 539
		// " are true, while "100", "150", "1000" and null are false.
		return sCod != null && sCod.trim().matches("[2-9]\\d\\d");
	}

	public String getCodigo() {
		return codigo;
	}

	public String getMotivoSefaz() {
		return motivoSefaz;
	}

	public String getOrientacao() {
		return orientacao;
	}
}
