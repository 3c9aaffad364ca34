/*
 * Plain mutable holder for one branch record: two int codes and three strings, each read and
 * written through a matching getter and setter that store values as given, with no checks.
 */
package erp.funcoes;

public class Filial {
	
	private int codEmp;
	private int codFilial;
	private String razFilial;
	private String nomeFilial;
	private String cnpjFilial;
	/**
	 * Leaves both codes at zero and all three strings null until the setters run.
	 */
	public Filial() {
	}
	public int getCodEmp() {
		return codEmp;
	}
	public void setCodEmp(int codEmp) {
		this.codEmp = codEmp;
	}
	public int getCodFilial() {
		return codFilial;
	}
	public void setCodFilial(int codFilial) {
		this.codFilial = codFilial;
	}
	public String getRazFilial() {
		return razFilial;
	}
	public void setRazFilial(String razFilial) {
		this.razFilial = razFilial;
	}
	public String getNomeFilial() {
		return nomeFilial;
	}
	public void setNomeFilial(String nomeFilial) {
		this.nomeFilial = nomeFilial;
	}
	public String getCnpjFilial() {
		return cnpjFilial;
	}
	public void setCnpjFilial(String cnpjFilial) {
		this.cnpjFilial = cnpjFilial;
	}

	

}
