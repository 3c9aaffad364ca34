/*
 * Mutable holder of one customer's data, filled field by field through its setters.
 */
package erp.funcoes;

/** Holder for the customer data of an odontological service order (written to its XML). */
public class Cliente {

	/**
	 * All fields start null and stay null until their setter is called.
	 */
	private String razCli;
	private String contCli;
	private String cnpjCli;
	private String cpfCli;
	private String rgCli;
	private String inscCli;
	private String siteCli;
	private String emailCli;
	private String endCli;
	private String numCli;
	private String bairCli;
	private String cidCli;
	private String ufCli;
	private String cepCli;
	private String dddCli;
	private String foneCli;
	private String faxCli;
	private String pessoaCli;
	private String nomeCli;

	/**
	 * Each setter stores the value exactly as given, with no trimming, validation or null
	 * replacement, so any clean-up is up to the caller.
	 */
	public void setRazCli( String razCli ) {
		this.razCli = razCli;
	}

	public void setContCli( String contCli ) {
		this.contCli = contCli;
	}

	public void setCnpjCli( String cnpjCli ) {
		this.cnpjCli = cnpjCli;
	}

	public void setCpfCli( String cpfCli ) {
		this.cpfCli = cpfCli;
	}

	public void setRgCli( String rgCli ) {
		this.rgCli = rgCli;
	}

	public void setInscCli( String inscCli ) {
		this.inscCli = inscCli;
	}

	public void setSiteCli( String siteCli ) {
		this.siteCli = siteCli;
	}

	public void setEmailCli( String emailCli ) {
		this.emailCli = emailCli;
	}

	public void setEndCli( String endCli ) {
		this.endCli = endCli;
	}

	public void setNumCli( String numCli ) {
		this.numCli = numCli;
	}

	public void setBairCli( String bairCli ) {
		this.bairCli = bairCli;
	}

	public void setCidCli( String cidCli ) {
		this.cidCli = cidCli;
	}

	public void setUfCli( String ufCli ) {
		this.ufCli = ufCli;
	}

	public void setCepCli( String cepCli ) {
		this.cepCli = cepCli;
	}

	public void setDddCli( String dddCli ) {
		this.dddCli = dddCli;
	}

	public void setFoneCli( String foneCli ) {
		this.foneCli = foneCli;
	}

	public void setFaxCli( String faxCli ) {
		this.faxCli = faxCli;
	}

	public void setPessoaCli( String pessoaCli ) {
		this.pessoaCli = pessoaCli;
	}

	public void setNomeCli( String nomeCli ) {
		this.nomeCli = nomeCli;
	}

}
