// Stand-in for TEndeEmi (emitter address) of the swconsultoria MDF-e library.
package br.com.swconsultoria.mdfe.schema_300.mdfe;

public class TEndeEmi {

	protected String xLgr, nro, xCpl, xBairro, cMun, xMun, CEP;
	protected TUf UF;
	protected String fone, email;

	public void setXLgr(String v) { xLgr = v; }
	public void setNro(String v) { nro = v; }
	public void setXCpl(String v) { xCpl = v; }
	public void setXBairro(String v) { xBairro = v; }
	public void setCMun(String v) { cMun = v; }
	public void setXMun(String v) { xMun = v; }
	public void setCEP(String v) { CEP = v; }
	public void setUF(TUf v) { UF = v; }
	public void setFone(String v) { fone = v; }
	public void setEmail(String v) { email = v; }
}
