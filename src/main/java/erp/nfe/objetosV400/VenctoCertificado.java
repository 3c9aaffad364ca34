package erp.nfe.objetosV400;

import erp.funcoes.CertificadoDigital;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * <p>
 * Procedimento para aviso do vencimento do CERTIFICADO DIGITAL
 * por tipo (A1 ou A3)
 *
 */
public class VenctoCertificado {

  /**
   * SimpleDateFormat is not thread-safe, and this shared static instance is used without locking.
   */
  private static  SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	
  /*
   * Método centralizado para verificar vencimento do CERTIFICADO DIGITAL
   * possibilitando controlar tipos A1 ou A3 conforme padrões escolhidos. 
   * Deve alimentar a variável global 'ks' da classe Aplicativo (App) com o conteúdo do certificado
   * para uso em outras funções. Importante: Considera o uso de certificado padrão (A1) ou tokens (A3) conforme configurado.
   * @parameters String sCodDocFisc - parâmetro 'tipo de documento fiscal' para identificação/escolha entre NFEs ou NFCEs.
   * @return boolean bRetorno - boolean com retorna status de validade do certificado.
   */
	public boolean infoVenctoCert( String sCodDocFisc ){
		// Checks every alias in Aplicativo.ks, which Conectar fills. Each alias overwrites
		// iQtdDiasVenc and the result, so the last certificate decides.
		boolean bRetorno = false;
		
		try {
			
			CertificadoDigital.Conectar(sCodDocFisc);// Conecta no certificado digital para pegar ks
			Aplicativo.ks.getProvider();   
			String alias = null;
			Enumeration<String> al= Aplicativo.ks.aliases();
			while(al.hasMoreElements()){
				alias = al.nextElement() ;
			
				if ( Aplicativo.ks.containsAlias(alias) ) {            	
					X509Certificate cert = (X509Certificate) Aplicativo.ks.getCertificate(alias);  	
					// The format-then-parse round trip cuts the expiry down to midnight of that
					// day, so the day count ignores the time of day.
					Date dataLimite = dateFormat.parse(dateFormat.format(cert.getNotAfter()));
		        	// Quantidade de dias para o vencimento de um certificado.
					Aplicativo.iQtdDiasVenc = Funcoes.dataDiff(new Date(), dataLimite );						
					// Verifica a data de validade do certificado
		        	if ( dataLimite.after(new Date()) ){
		        		// Warns when fewer than 60 days are left, but still treats the certificate
		        		// as valid.
		        		if (Aplicativo.iQtdDiasVenc < 60)
		        			Funcoes.mensagemInforma(null,"Certificado Digital vencerá à "+Aplicativo.iQtdDiasVenc+" dias!");									
						
		        		bRetorno = true;
		        	} else if ( dataLimite.before(new Date()) ){
		        		
		        		Funcoes.mensagemErro(null,"Certificado Digital vencido à "+Aplicativo.iQtdDiasVenc+" dias!");									
						bRetorno = false;
		        	}
				}else{									
					Funcoes.mensagemInforma(null,"Certificado Digital não possue alias!");
				}					
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(null,"Erro - Verificando vencimento do Certificado Digital!\n"+e.toString(),true,Aplicativo.con,e);
			e.printStackTrace();
		}
			
		return bRetorno;
	}


}
