/*
 * A mutable holder for six string fields identifying a branch. It has a no-argument constructor, a
 * constructor that sets all six fields, and a getter and setter for each field. No value is
 * checked, trimmed or required, so any field may be null.
 */
package erp.funcoes;

public class Emitente {
	
	private String razFilial;
	
	private String nomeFilial;
	
	private String cnpjFilial;
	
	private String inscFilial;
	
	private String foneFilial;
	
	private String emailFilial;
	
	/**
	 * Leaves all six fields null until the setters are called.
	 */
	public Emitente() {
		
	}

	/**
	 * Stores the arguments in the order given, with no validation; passing them in the wrong order
	 * swaps fields silently, since all six are strings.
	 */
	public Emitente( final String razFilial, final String nomeFilial, final String cnpjFilial, final String inscFilial, final String foneFilial, final String emailFilial) {
		
		this.razFilial = razFilial;
		
		this.nomeFilial = nomeFilial;
		
		this.cnpjFilial = cnpjFilial;
		
		this.inscFilial = inscFilial;
		
		this.foneFilial = foneFilial;
		
		this.emailFilial = emailFilial;
	}
	
	/**
	 * Getters return the stored reference as is, which may be null.
	 */
	public String getRazFilial() {
		return razFilial;
	}

	/**
	 * Setters overwrite the field unconditionally, with no format or null checks.
	 */
	public void setRazFilial( final String razFilial ) {
		this.razFilial = razFilial;
	}

	public String getNomeFilial() {
		return nomeFilial;
	}

	public void setNomeFilial( final String nomeFilial ) {
		this.nomeFilial = nomeFilial;
	}

	public String getCnpjFilial() {
		return cnpjFilial;
	}

	public void setCnpjFilial( final String cnpjFilial ) {
		this.cnpjFilial = cnpjFilial;
	}

	public String getInscFilial() {
		return inscFilial;
	}

	public void setInscFilial( final String inscFilial ) {
		this.inscFilial = inscFilial;
	}

	public String getFoneFilial() {
		return foneFilial;
	}

	public void setFoneFilial( final String foneFilial ) {
		this.foneFilial = foneFilial;
	}

	public String getEmailFilial() {
		return emailFilial;
	}

	public void setEmailFilial( final String emailFilial ) {
		this.emailFilial = emailFilial;
	}

}
