// Stand-in for TConsMDFeNaoEnc (query of MDF-e not closed) of the swconsultoria MDF-e library.
package br.com.swconsultoria.mdfe.schema_300.consMDFeNaoEnc;

import javax.xml.bind.annotation.XmlAttribute;

public class TConsMDFeNaoEnc {

	protected String tpAmb, xServ, CNPJ;
	@XmlAttribute protected String versao;

	public void setTpAmb(String v) { tpAmb = v; }
	public void setXServ(String v) { xServ = v; }
	public void setCNPJ(String v) { CNPJ = v; }
	public void setVersao(String v) { versao = v; }
}
