package erp.funcoes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImpostosXml {
	
	public static final String CST_IPI_PADRAO = "49";
	
	private ImpostosXml(){}
	
	/**
	 * Text of the first descendant with this tag, trimmed; null when absent or blank.
	 */
	private static String texto(Element pai, String tag){
		NodeList nl = pai.getElementsByTagName(tag);
		if(nl.getLength()==0)
			return null;
		Node n = nl.item(0);
		String s = n.getTextContent();
		return s!=null && s.trim().length()!=0 ? s.trim(): null;
	}
	
	// {IPI_CST, IPI_BC, IPI_ALIQ, IPI_VLR}
	public static String[][] ipiPorItem(Document doc){
		NodeList dets = doc.getElementsByTagName("det");
		String[][] ret = new String[dets.getLength()][];
		for(int i=0;i<dets.getLength();i++){
			// Defaults: standard CST "49" and zero base, rate and value.
			String[] v = {CST_IPI_PADRAO, "0.00", "0.00", "0.00"};
			Element det = (Element) dets.item(i);
			NodeList ipis = det.getElementsByTagName("IPI");
			if(ipis.getLength()>0){
				Element ipi = (Element) ipis.item(0);
				String cst = texto(ipi, "CST");
				if(cst!=null)
					v[0] = cst;
				// Base, rate and value are read only from IPITrib; another IPI child leaves them
				// at "0.00".
				if(ipi.getElementsByTagName("IPITrib").getLength()>0){
					Element trib = (Element) ipi.getElementsByTagName("IPITrib").item(0);
					String s = texto(trib, "vBC");
					v[1] = s!=null ? s : "0.00";
					s = texto(trib, "pIPI");
					v[2] = s!=null ? s : "0.00";
					s = texto(trib, "vIPI");
					v[3] = s!=null ? s : "0.00";
				}
			}
			ret[i]=v;
		}
		return ret;
	}
	
	/** Converte o CST de saída no CST de entrada correspondente (5x -> 0x, para x de 0 a 5).
	 * Se esse valor for {@code 99 ou 09}, ou não for um CST cabível, retorna o cst padrão - '49'.
	 * @param cst cst de saída
	 * @return Cst padrão de entrada
	 */
	public static String cstIPIEntrada(String cst){
		if(cst==null)
			return CST_IPI_PADRAO;
		cst = cst.trim();
		if(cst.length()!=2)
			return CST_IPI_PADRAO;
		if(cst.equals("99") || cst.equals("09"))
			return CST_IPI_PADRAO;
		// Example: "52" becomes "02"; "56" falls through to the default.
		if(cst.charAt(0)=='5' && cst.charAt(1)>='0' && cst.charAt(1)<='5')
			return "0"+cst.charAt(1);
		// Entry codes "00" to "05" and "49" pass through unchanged.
		if(cst.equals(CST_IPI_PADRAO) || (cst.charAt(0)=='0' && cst.charAt(1)>='0' && cst.charAt(1)<='5'))
			return cst;
		return CST_IPI_PADRAO;
	}
	
}
