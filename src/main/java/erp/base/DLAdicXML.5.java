package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

public class DLAdicXML extends EDialogo implements ActionListener,RadioGroupListener, CarregaListener, MouseListener, FocusListener, CheckBoxListener {

	public static   Integer qtdprod = 0;
  public static   String sProdFAT = "";
	/**
	 * These arrays hold at most 600 items, so qtdprod must stay within that.
	 */
	String[] sQtdeTribProd  = new String[600];
  String[] sQtdeProd      = new String[600];
	String[] sDescProd      = new String[600];
	String[] sUNProd        = new String[600];
  String[] sFatorConv     = new String[600];
  private Tabela tabProd = new Tabela();
  private Map<Integer,Integer> mapIndiceItemTabProd = new HashMap<Integer,Integer>();
  private JTextFieldPad txtCodFor = new JTextFieldPad(4,8,0);
  File file = fc.getSelectedFile();

  /**
   * Asks, one item at a time, the conversion factor of the invoice items whose unit
   * differs from the registered one, then reloads the XML.
   * Returns false while any item is still without a factor.
   */
  private boolean resolverFatoresConversao(){
    int iPendentes = 0;
    for(int i = 0;i < qtdprod;i++) {
      if("F".equals(sFatorConv[i]) && mapIndiceItemTabProd.containsKey(i)) iPendentes++;
    }
    if(iPendentes==0) return true;

    String sNomeFor = "";
    try {
      PreparedStatement psFor = con.prepareStatement("SELECT NOMEFOR FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?");
      psFor.setInt(1,Aplicativo.iCodEmp);
      psFor.setInt(2,ListaCampos.getMasterFilial("CPFORNECED"));
      psFor.setInt(3,txtCodFor.getVlrInteger());
      ResultSet rsFor = psFor.executeQuery();
      if(rsFor.next()) sNomeFor = rsFor.getString(1);
      rsFor.close();
      psFor.close();
      if(!con.getAutoCommit()) con.commit();
    } catch(Exception e) { e.printStackTrace(); }

    Funcoes.mensagemInforma(this,
       iPendentes+" item(ns) da nota estão com a unidade diferente da do cadastro e sem fator de conversão.\n"+
       "Será pedido o fator de cada um, um de cada vez.");

    List<Integer> vAjustados = new ArrayList<Integer>();
    for(int i = 0;i < qtdprod;i++) {
      if("F".equals(sFatorConv[i]) && mapIndiceItemTabProd.containsKey(i)) {
        int iLinha = mapIndiceItemTabProd.get(i);
        // Column 0 must hold an integer product code; columns 3 and 4 hold the barcode and
        // description.
        int iCodProd = Integer.parseInt(tabProd.getValor(iLinha,0).toString().trim());
        String sCodBar = tabProd.getValor(iLinha,3).toString().trim();
        String sDescProd = tabProd.getValor(iLinha,4).toString().trim();
        String sCodUnidXML = sUNProd[i];
        BigDecimal bdQCom = new BigDecimal(sQtdeProd[i]);
        BigDecimal bdQTrib = new BigDecimal(sQtdeTribProd[i]);
        BigDecimal bdFatSugerido = BigDecimal.ONE;
        // Suggested factor is taxable quantity over commercial quantity, rounded half-up to 3
        // places; qTrib 12 and qCom 1 give 12.000. A zero or negative qCom keeps the suggestion at
        // 1.
        if(bdQCom.compareTo(BigDecimal.ZERO) > 0) bdFatSugerido = bdQTrib.divide(bdQCom,3,RoundingMode.HALF_UP);
        FuncoesProdutos.cadastroUnid(con,sCodUnidXML,sCodUnidXML+" (CAD.ALT.)",0);
        DLFatConvFornecedor dlFat = new DLFatConvFornecedor(this,con,iCodProd,txtCodFor.getVlrInteger(),sDescProd,sNomeFor,sCodUnidXML,sCodBar,bdFatSugerido);
        dlFat.setVisible(true);
        // Stops at the first item the user leaves without a factor, so the later items stay
        // pending for another pass.
        if(!existeFatorConversao(iCodProd,sCodUnidXML)) break;
        vAjustados.add(i);
      }
    }
    if(vAjustados.size() > 0) {
      for(Integer iAjustado : vAjustados) {
        int iLinhaTira = mapIndiceItemTabProd.remove(iAjustado);
        tabProd.tiraLinha(iLinhaTira);
        // Removing a row shifts the rows below it up by one, so indices above the removed row drop
        // by one to keep the map pointing at the same items.
        for(Map.Entry<Integer,Integer> entrada : mapIndiceItemTabProd.entrySet()) {
          if(entrada.getValue() > iLinhaTira) entrada.setValue(entrada.getValue()-1);
        }
      }
      // Reloading the XML recomputes sFatorConv for the items just adjusted.
      AbrirXML(file);
    }
    // Unlike the count, this checks every item, including those with no row in tabProd.
    for(int i = 0;i < qtdprod;i++) {
      if("F".equals(sFatorConv[i])) {
        Escreve(sProdFAT);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false when no row exists and also when the query throws.
   */
  private boolean existeFatorConversao(int iCodProd,String sCodUnid) {
    boolean bRet = false;
    try {
      PreparedStatement ps = con.prepareStatement("SELECT 1 FROM EQFATCONV WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? AND CODUNID=?");
      ps.setInt(1,Aplicativo.iCodEmp);
      ps.setInt(2,ListaCampos.getMasterFilial("EQFATCONV"));
      ps.setInt(3,iCodProd);
      ps.setString(4,sCodUnid);
      ResultSet rs = ps.executeQuery();
      bRet = rs.next();
      rs.close();
      ps.close();
      if(!con.getAutoCommit()) con.commit();
    } catch(Exception e) { e.printStackTrace(); }
    return bRet;
  }

}
