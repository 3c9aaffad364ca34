/*
 * Writes an authorised NF-e process document (NFe plus protNFe) to a temporary file and runs the
 * portrait DANFE layout through EPrinterJob. XMLNFE gives the layout the file's path and BASEXML
 * the det element path. The text returned by relatorio() must then contain the access key, both
 * parties, the protocol number, one pipe-separated line per item and the note total.
 */
package erp.nfe;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.telas.EPrinterJob;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The portrait DANFE of an authorised NF-e shown as emitirDANFE shows it (EPrinterJob over the layout's own query, XMLNFE and BASEXML). */
class DanfeRetratoTest {

	@Test
	void danfeMostraANotaDoNfeProc() throws Exception {
		inicia();
		// The layout reads the XML by file path, so it is written to disk, and deleteOnExit
		// removes it when the JVM ends.
		File xml = File.createTempFile( "nfeproc", ".xml" );
		xml.deleteOnExit();
		// The item values add up: 3 x 2.50 = 7.50 and 1 x 12.00 = 12.00, which gives the 19.50
		// used as both vProd and vNF.
		Files.writeString( xml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe "
				+ "versao=\"4.00\" Id=\"NFe35250111222333000181550010000000421000000421\"><ide><natOp>VENDA</natOp><serie>1</serie><nNF>42</nNF><dhEmi>2025-01-20T10:00:00-03:00</dhEmi></ide>"
				+ "<emit><CNPJ>11222333000181</CNPJ><xNome>EMPRESA PADRAO LTDA</xNome><enderEmit><xLgr>RUA PRINCIPAL</xLgr><nro>100</nro><xBairro>CENTRO</xBairro><xMun>SAO PAULO</xMun>"
				+ "<UF>SP</UF></enderEmit><IE>ISENTO</IE></emit><dest><CNPJ>11444777000161</CNPJ><xNome>CLIENTE DO DANFE</xNome></dest>"
				+ "<det nItem=\"1\"><prod><cProd>P1</cProd><xProd>CANETA AZUL</xProd><NCM>96081000</NCM><CFOP>5102</CFOP><uCom>UN</uCom><qCom>3.0000</qCom><vUnCom>2.5000</vUnCom><vProd>7.50</vProd></prod></det>"
				+ "<det nItem=\"2\"><prod><cProd>P2</cProd><xProd>LAPIS PRETO</xProd><NCM>96091000</NCM><CFOP>5102</CFOP><uCom>CX</uCom><qCom>1.0000</qCom><vUnCom>12.0000</vUnCom><vProd>12.00</vProd></prod></det>"
				+ "<total><ICMSTot><vProd>19.50</vProd><vFrete>0.00</vFrete><vDesc>0.00</vDesc><vNF>19.50</vNF></ICMSTot></total></infNFe></NFe>"
				+ "<protNFe versao=\"4.00\"><infProt><nProt>135250000000042</nProt><dhRecbto>2025-01-20T10:00:05-03:00</dhRecbto><cStat>100</cStat></infProt></protNFe></nfeProc>" );
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "XMLNFE", xml.getPath() );
		// The det path is the record path of the layout, and the two item-line assertions depend
		// on it.
		hParam.put( "BASEXML", "/nfeProc/NFe/infNFe/det" );
		edt( () -> new EPrinterJob( "/erp/nfe/danfe/danfeR1V01.jasper", "DANFe - Retrato", "", null, hParam, conecta() ).setVisible( true ) );

		String s = relatorio();
		// The failure message adds mensagens, so a failed key check also shows what was collected
		// while the report ran.
		assertTrue( s.contains( "Chave de acesso: 35250111222333000181550010000000421000000421" ), s + mensagens );
		assertTrue( s.contains( "EMPRESA PADRAO LTDA" ) && s.contains( "CLIENTE DO DANFE" ) && s.contains( "135250000000042" ), s );
		// Item fields come out joined by |, and quantity and unit price keep the four decimals
		// from the XML.
		assertTrue( s.contains( "|CANETA AZUL|96081000|5102|UN|3.0000|2.5000|7.50|" ) && s.contains( "|LAPIS PRETO|96091000|5102|CX|1.0000|12.0000|12.00|" ), s );
		assertTrue( s.contains( "Valor total da nota 19.50" ), s );
	}
}
