/*
 * Holds the data of one service order so other code can pass it around as a single object: order
 * codes and dates, customer and payment-plan codes, a free-text note, money totals, an issuer, a
 * customer and a list of items. Every member is a plain field with a getter and setter, and
 * nothing checks, derives or links the values. Until a setter runs, object fields read as null and
 * int fields as 0. Emitente, Cliente and Item are inner (non-static) classes, so each instance of
 * them needs an enclosing OrdemServico, as in os.new Item().
 */
package erp.funcoes;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class OrdemServico {
	/**
	 * Being a primitive int, an order that was never given a code reads as 0, so callers cannot
	 * tell "unset" from a real code of 0.
	 */
	private int codOS;
	/**
	 * The setter keeps the caller's Date object itself and the getter hands that same object back,
	 * so changing the Date outside this class also changes what this order holds. dataFecham below
	 * works the same way.
	 */
	private Date dtOS;
	private Date dataFecham;
	private int codPlanoPag;
	private int codCli;
	private String obsOS;
	
	/**
	 * Each total is stored exactly as given. No line here checks or computes vlrLiqOS from product
	 * value, discounts and additions; for example, 100.00 - 10.00 + 5.00 = 95.00 only if the
	 * caller sets 95.00. Compare these values with compareTo, not equals: BigDecimal.equals also
	 * checks scale, so 95.0 and 95.00 are not equal under it.
	 */
	private BigDecimal vlrProdOS;
	private BigDecimal vlrDescOS;
	private BigDecimal vlrDescItensOS;
	private BigDecimal vlrAdicOS;
	private BigDecimal vlrLiqOS;
	
	private erp.funcoes.Emitente emitente;
	private erp.funcoes.Cliente cliente;
	
	/**
	 * The getter returns the same List the setter received, not a copy, so adding or removing
	 * items through the getter changes this order. The list is null until setItens is called.
	 */
	private List<erp.funcoes.Item> itens;
	
	public int getCodOS() {
		return codOS;
	}

	public void setCodOS( int codOS ) {
		this.codOS = codOS;
	}

	public Date getDtOS() {
		return dtOS;
	}

	public void setDtOS( Date dtOS ) {
		this.dtOS = dtOS;
	}

	public Date getDataFecham() {
		return dataFecham;
	}

	public void setDataFecham( Date dataFecham ) {
		this.dataFecham = dataFecham;
	}

	public int getCodPlanoPag() {
		return codPlanoPag;
	}

	public void setCodPlanoPag( int codPlanoPag ) {
		this.codPlanoPag = codPlanoPag;
	}

	public int getCodCli() {
		return codCli;
	}

	public void setCodCli( int codCli ) {
		this.codCli = codCli;
	}

	public String getObsOS() {
		return obsOS;
	}
	
	public void setObsOS( String obsOS ) {
		this.obsOS = obsOS;
	}
	
	public BigDecimal getVlrProdOS() {
		return vlrProdOS;
	}

	public void setVlrProdOS( BigDecimal vlrProdOS ) {
		this.vlrProdOS = vlrProdOS;
	}

	public BigDecimal getVlrDescOS() {
		return vlrDescOS;
	}

	public void setVlrDescOS( BigDecimal vlrDescOS ) {
		this.vlrDescOS = vlrDescOS;
	}

	public BigDecimal getVlrDescItensOS() {
		return vlrDescItensOS;
	}

	public void setVlrDescItensOS( BigDecimal vlrDescItensOS ) {
		this.vlrDescItensOS = vlrDescItensOS;
	}

	public BigDecimal getVlrAdicOS() {
		return vlrAdicOS;
	}

	public void setVlrAdicOS( BigDecimal vlrAdicOS ) {
		this.vlrAdicOS = vlrAdicOS;
	}

	public BigDecimal getVlrLiqOS() {
		return vlrLiqOS;
	}

	public void setVlrLiqOS( BigDecimal vlrLiqOS ) {
		this.vlrLiqOS = vlrLiqOS;
	}

	public erp.funcoes.Emitente getEmitente() {
		return emitente;
	}
	
	public void setEmitente( erp.funcoes.Emitente emitente ) {
		this.emitente = emitente;
	}
	
	public erp.funcoes.Cliente getCliente() {
		return cliente;
	}

	public void setCliente( erp.funcoes.Cliente cliente ) {
		this.cliente = cliente;
	}

	public List<erp.funcoes.Item> getItens() {
		return itens;
	}

	public void setItens( List<erp.funcoes.Item> itens ) {
		this.itens = itens;
	}



	// Emitente Ordem de Servico 
	public class Emitente {
		/**
		 * Values are kept as given, with no trimming, padding or format check, so whether a CNPJ
		 * or CPF carries its mask depends entirely on the caller.
		 */
		private String tipoEstab;
		private String razaoEmitente;
		private String cnpjCpfEmitente;
		private String inscEstEmitente;
		private String inscMunEmitente;
		private String enderEmitente;
		private String numEnderEmitente;
		private String bairroEmitente;
		private String codCidadeEmitente;
		private String nomeCidadeEmitente;
		private String ufEmitente;
		/**
		 * A CEP held as an Integer loses its leading zeros; for example, 01001000 is stored as
		 * 1001000. Pad it back to 8 digits with String.format("%08d", cep) when printing it.
		 * Because the value may be null, unboxing it to int throws NullPointerException.
		 */
		private Integer cepEmitente;
		private String foneEmitente;
		
		public String getTipoEstab() {
			return tipoEstab;
		}
		public void setTipoEstab( String tipoEstab ) {
			this.tipoEstab = tipoEstab;
		}
		public String getRazaoEmitente() {
			return razaoEmitente;
		}
		public void setRazaoEmitente( String razaoEmitente ) {
			this.razaoEmitente = razaoEmitente;
		}
		public String getCnpjCpfEmitente() {
			return cnpjCpfEmitente;
		}
		public void setCnpjCpfEmitente( String cnpjCpfEmitente ) {
			this.cnpjCpfEmitente = cnpjCpfEmitente;
		}
		public String getInscEstEmitente() {
			return inscEstEmitente;
		}
		public void setInscEstEmitente( String inscEstEmitente ) {
			this.inscEstEmitente = inscEstEmitente;
		}
		public String getInscMunEmitente() {
			return inscMunEmitente;
		}
		public void setInscMunEmitente( String inscMunEmitente ) {
			this.inscMunEmitente = inscMunEmitente;
		}
		public String getEnderEmitente() {
			return enderEmitente;
		}
		public void setEnderEmitente( String enderEmitente ) {
			this.enderEmitente = enderEmitente;
		}
		public String getNumEnderEmitente() {
			return numEnderEmitente;
		}
		public void setNumEnderEmitente( String numEnderEmitente ) {
			this.numEnderEmitente = numEnderEmitente;
		}
		public String getBairroEmitente() {
			return bairroEmitente;
		}
		public void setBairroEmitente( String bairroEmitente ) {
			this.bairroEmitente = bairroEmitente;
		}
		public String getCodCidadeEmitente() {
			return codCidadeEmitente;
		}
		public void setCodCidadeEmitente( String codCidadeEmitente ) {
			this.codCidadeEmitente = codCidadeEmitente;
		}
		public String getNomeCidadeEmitente() {
			return nomeCidadeEmitente;
		}
		public void setNomeCidadeEmitente( String nomeCidadeEmitente ) {
			this.nomeCidadeEmitente = nomeCidadeEmitente;
		}
		public String getUfEmitente() {
			return ufEmitente;
		}
		public void setUfEmitente( String ufEmitente ) {
			this.ufEmitente = ufEmitente;
		}
		public Integer getCepEmitente() {
			return cepEmitente;
		}
		public void setCepEmitente( Integer cepEmitente ) {
			this.cepEmitente = cepEmitente;
		}	
		public String getFoneEmitente() {
			return foneEmitente;
		}
		public void setFoneEmitente( String foneEmitente ) {
			this.foneEmitente = foneEmitente;
		}
	}
	
	//Cliente Ordem de Servico 
	public class Cliente {
		/**
		 * Holds the same kind of address data as Emitente but with no state or municipal
		 * registration field. Values are stored unchecked, exactly as set.
		 */
		private String tipoCliente;
		private String nomeCliente;
		private String cnpjCpfCliente;
		private String enderCliente;
		private String numEnderCliente;
		private String bairroCliente;
		private String codCidadeCliente;
		private String nomeCidadeCliente;
		private String ufCliente;
		/**
		 * The same limits apply as for the issuer's CEP: leading zeros are dropped, and unboxing a
		 * null value to int throws NullPointerException.
		 */
		private Integer cepCliente;
		private String foneCliente;
		
		public String getTipoCliente() {
			return tipoCliente;
		}
		public void setTipoCliente( String tipoCliente ) {
			this.tipoCliente = tipoCliente;
		}
		public String getNomeCliente() {
			return nomeCliente;
		}
		public void setNomeCliente( String nomeCliente ) {
			this.nomeCliente = nomeCliente;
		}
		public String getCnpjCpfCliente() {
			return cnpjCpfCliente;
		}
		public void setCnpjCpfCliente( String cnpjCpfCliente ) {
			this.cnpjCpfCliente = cnpjCpfCliente;
		}
		public String getEnderCliente() {
			return enderCliente;
		}
		public void setEnderCliente( String enderCliente ) {
			this.enderCliente = enderCliente;
		}
		public String getNumEnderCliente() {
			return numEnderCliente;
		}
		public void setNumEnderCliente( String numEnderCliente ) {
			this.numEnderCliente = numEnderCliente;
		}
		public String getBairroCliente() {
			return bairroCliente;
		}
		public void setBairroCliente( String bairroCliente ) {
			this.bairroCliente = bairroCliente;
		}
		public String getCodCidadeCliente() {
			return codCidadeCliente;
		}
		public void setCodCidadeCliente( String codCidadeCliente ) {
			this.codCidadeCliente = codCidadeCliente;
		}
		public String getNomeCidadeCliente() {
			return nomeCidadeCliente;
		}
		public void setNomeCidadeCliente( String nomeCidadeCliente ) {
			this.nomeCidadeCliente = nomeCidadeCliente;
		}
		public String getUfCliente() {
			return ufCliente;
		}
		public void setUfCliente( String ufCliente ) {
			this.ufCliente = ufCliente;
		}
		public Integer getCepCliente() {
			return cepCliente;
		}
		public void setCepCliente( Integer cepCliente ) {
			this.cepCliente = cepCliente;
		}
		public String getFoneCliente() {
			return foneCliente;
		}
		public void setFoneCliente( String foneCliente ) {
			this.foneCliente = foneCliente;
		}		
	}
	
	// Item da Ordem de Servico
	public class Item {
		/**
		 * One line of the order. All three numbers are stored independently: valorItem is not
		 * computed from qtdIt times precoItem, so 2 × 10.50 gives 21.00 only if the caller sets
		 * it.
		 */
		private String refProduto;
		private String nomeProduto;
		private BigDecimal qtdIt;
		private BigDecimal precoItem;
		private BigDecimal valorItem;
		
		public String getRefProduto() {
			return refProduto;
		}
		public void setRefProduto( String refProduto ) {
			this.refProduto = refProduto;
		}
		public String getNomeProduto() {
			return nomeProduto;
		}
		public void setNomeProduto( String nomeProduto ) {
			this.nomeProduto = nomeProduto;
		}
		public BigDecimal getQtdIt() {
			return qtdIt;
		}
		public void setQtdIt( BigDecimal qtdIt ) {
			this.qtdIt = qtdIt;
		}
		public BigDecimal getPrecoItem() {
			return precoItem;
		}
		public void setPrecoItem( BigDecimal precoItem ) {
			this.precoItem = precoItem;
		}
		public BigDecimal getValorItem() {
			return valorItem;
		}
		public void setValorItem( BigDecimal valorItem ) {
			this.valorItem = valorItem;
		}		
	}	
	
	
}
