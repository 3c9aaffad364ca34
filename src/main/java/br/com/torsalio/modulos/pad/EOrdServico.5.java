package br.com.torsalio.modulos.pad;
import erp.base.DLBuscaEstoq;
import erp.base.DLBuscaProd;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Service order form. The item grid, the field layout and the column widths all change with the
 * oPrefs flags, so these flags must be loaded before montaDetalhe runs.
 */
public class EOrdServico extends EVD implements PostListener,
    CarregaListener, FocusListener, ActionListener, InsertListener,
    DeleteListener, JComboBoxListener {

  // Painéis

  private JPanelPad pinDet = new JPanelPad();

  private JPanelPad pinItensDet = new JPanelPad( 650, 100 );

  private JPanelPad pinComplDet = new JPanelPad( 650, 100 );

  private JPanelPad pinTot = new JPanelPad( 200, 200 );

  private JPanelPad pnItensDet = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 1, 1 ) );

  private JPanelPad pnComplDet = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 1, 1 ) );

  // Caixas de texto

  private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0 );

  private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldPad txtVlrDescOS = new JTextFieldPad( 8, 15, 2 );

  private JTextFieldPad txtVlrAdicOS = new JTextFieldPad( 8, 15, 2 );

  private JTextFieldPad txtVlrLiqOS = new JTextFieldPad( 8, 15, 2 );

  private JTextFieldPad txtVlrProdOS = new JTextFieldPad( 8, 15, 2 );

  private JTextFieldPad txtVlrDescProd = new JTextFieldPad( 7, 15, 2 );

  private JTextFieldPad txtVlrDescServ = new JTextFieldPad( 7, 15, 2 );

  private JTextFieldPad txtCodReq = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldFK txtNomeRequerente = new JTextFieldFK( 0, 40, 0 );

  private JTextFieldPad txtCodExec = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldFK txtNomeExecutor = new JTextFieldFK( 0, 40, 0 );

  private JTextFieldPad txtCodItOS = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldPad txtQtdItOS = new JTextFieldPad( 8, 15, 2 );

  private JTextFieldPad txtPrecoItOS = new JTextFieldPad( 8, 15, 2 );

  private JTextFieldPad txtPercDescItOS = new JTextFieldPad( 8, 6, 2 );

  private JTextFieldPad txtVlrDescItOS = new JTextFieldPad( 8, 15, 2 );

  private JTextFieldPad txtVlrLiqItOS = new JTextFieldPad( 8, 15, 2 );

  private JTextFieldPad txtVlrProdItOS = new JTextFieldPad( 8, 15, 2 );

  private JTextFieldPad txtStrDescItOS = new JTextFieldPad( 0, 500, 0 );

  private JTextFieldPad txtQtdHsItOS = new JTextFieldPad( 8, 6, 2 );

  private JTextFieldPad txtQtdHsPintItOS = new JTextFieldPad( 8, 6, 2 );

  private JTextFieldPad txtStatusItOS = new JTextFieldPad( 0, 2, 0 );

  private JTextFieldPad txtCancItOS = new JTextFieldPad( 0, 1, 0 );

  private JTextFieldPad txtCodAlmoxItOS = new JTextFieldPad( 4, 5, 0 );

  private JTextFieldFK txtDescAlmoxItOS = new JTextFieldFK( 0, 40, 0 );

  private JTextFieldPad txtCodEmpLG = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldPad txtCodFilialLG = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldPad txtCodLog = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldPad txtCodLote = new JTextFieldPad( 0, 20, 0 );

  private JTextFieldFK txtDescLote = new JTextFieldFK( 1, 10, 0 );

  private JTextAreaPad txaObsItOS = new JTextAreaPad( 5000 );

  private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 13, 0 );

  private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

  private JTextFieldFK txtTipoProd = new JTextFieldFK( 0, 1, 0 );

  private JTextFieldPad txtRefProd = new JTextFieldPad( 0, 16, 0 );

  private JTextFieldPad txtCodBarras = new JTextFieldPad( 0, 13, 0 );

  private JTextFieldFK txtSldLiqProd = new JTextFieldFK( 8, 15, casasDec );

  private JTextFieldPad txtVlrTotMaoObrOS = new JTextFieldPad( 7, 15, 2 );

  // Listas de campos para os itens de detalhe

  private ListaCampos lcProd = new ListaCampos( this, "PD" );

  private ListaCampos lcProd2 = new ListaCampos( this, "PD" );

  private ListaCampos lcProd3 = new ListaCampos( this, "PD" );

  private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

  private ListaCampos lcLote = new ListaCampos( this, "LE" );

  // Outros objetos

  private Object[] oPrefs = null;

  /**
   * Builds the "Itens" and "Complemento" detail tabs, the totals panel and the item grid. The grid
   * column widths at the end follow the order in which fields are added here, so adding, removing
   * or reordering a field means changing the widths too.
   */
  private void montaDetalhe() {

    setAltDet( 100 );
    pinDet = new JPanelPad( 740, 100 );
    setPainel( pinItensDet, pnItensDet );
    adicTabDet( "Itens", pnItensDet );

    setListaCampos( lcDet );
    setNavegador( navRod );

    adicCampo( txtCodItOS, 7, 20, 30, 20, "CodItOS", "Ítem", (byte) 1, true );

    // Only one product key is shown: the reference, else the bar code, else the plain product
    // code. CodProd is always bound, and it stays hidden when another key is shown.
    if ( (Boolean) oPrefs[ PrefOS.USAREFPROD.ordinal() ] ) {
      // Usando referência no produto

      txtRefProd.setBuscaAdic( new DLBuscaProd( con, "REFPROD", lcProd2.getWhereAdic() ) );
      adicCampoInvisivel( txtRefProd, "RefProd", "Referência", (byte) -3, true );

      adicCampoInvisivel( txtCodProd, "CodProd", "Cód.Prod.", (byte) 2, txtDescProd, false );

      adic( new JLabelPad( "Referência" ), 40, 0, 100, 20 );
      adic( txtRefProd, 40, 20, 100, 20 );

      txtRefProd.setFK( true );
      txtRefProd.removeKeyListener( this );

      // With a lot, the width is 154, so the field ends at 143+154=297, just before the lot field
      // at 300. Without a lot, the width is 244, so it ends at 387, just before "Tipo" at 391.
      adicDescFK( txtDescProd, 143, 20, ( (Boolean) oPrefs[ PrefOS.USALOTEOS.ordinal() ] ? 154 : 244 ), 20, "DescProd", "Descrição do Produto" );

    }
    else if ( (Boolean) oPrefs[ PrefOS.USABARRPROD.ordinal() ] ) {
      // Usando código de barras no produto

      txtCodBarras.setBuscaAdic( new DLBuscaProd( con, "CODBARPROD", lcProd3.getWhereAdic() ) );

      adicCampoInvisivel( txtCodProd, "CodProd", "Cód.Prod.", (byte) 2, txtDescProd, false );
      adicCampoInvisivel( txtCodBarras, "CodBarProd", "Cód.Barras", (byte) -3, true );

      adic( new JLabelPad( "Cód.Barras" ), 40, 0, 100, 20 );
      adic( txtCodBarras, 40, 20, 100, 20 );

      txtCodBarras.setFK( true );
      txtCodBarras.removeKeyListener( this );

      adicDescFK( txtDescProd, 143, 20, ( (Boolean) oPrefs[ PrefOS.USALOTEOS.ordinal() ] ? 154 : 244 ), 20, "DescProd", "Descrição do Produto" );

    }
    else {
      // Utilizando normalmente o código

      adicCampo( txtCodProd, 40, 20, 67, 20, "CodProd", "Cód.Prod.", (byte) 2, txtDescProd, true );

      txtCodProd.setBuscaAdic( new DLBuscaProd( con, "CODPROD", lcProd.getWhereAdic() ) );
      // Same rule with a start of 110: 110+187=297 leaves room for the lot field, and 110+277=387
      // reaches "Tipo".
      adicDescFK( txtDescProd, 110, 20, ( (Boolean) oPrefs[ PrefOS.USALOTEOS.ordinal() ] ? 187 : 277 ), 20, "DescProd", "Descrição do Produto" );

    }

    // Quantity lookup uses the detail, warehouse and product lists to show stock.
    txtQtdItOS.setBuscaAdic( new DLBuscaEstoq( lcDet, lcAlmox, lcProd, con, "qtditvenda" ) );

    txtCodAlmoxItOS.setAtivo( false );

    // The lot column exists only when the lot preference is on, which is why the description
    // widths above depend on it.
    if ( (Boolean) oPrefs[ PrefOS.USALOTEOS.ordinal() ] ) {
      adicCampo( txtCodLote, 300, 20, 88, 20, "CodLote", "Lote", (byte) 2, txtDescLote, false );
    }

    adic( new JLabelPad( "Tipo" ), 391, 0, 30, 20 );
    adic( txtTipoProd, 391, 20, 30, 20 );

    adicCampo( txtQtdItOS, 424, 20, 60, 20, "QtdItOS", "Qtd.", (byte) -3, true );
    adicCampo( txtPrecoItOS, 487, 20, 80, 20, "PrecoItOS", "Preço", (byte) -3, true );
    adicCampo( txtCodReq, 570, 20, 80, 20, "CodReq", "Cód.Req.", (byte) 2, txtNomeRequerente, false );
    adicDescFK( txtNomeRequerente, 653, 20, 190, 20, "NomeAtend", "Requerente" );
    adicCampo( txtCodExec, 846, 20, 80, 20, "CodExec", "Cód.Exec.", (byte) 2, txtNomeExecutor, false );
    adicDescFK( txtNomeExecutor, 929, 20, 190, 20, "NomeAtend", "Executor Serviço" );

    // When item discount is off, the discount fields are still bound but invisible. The record
    // keeps both columns and the later grid indexes do not move.
    final boolean bPermiteDescItem = (Boolean) oPrefs[ PrefOS.PERMDESCITEMOS.ordinal() ];
    if ( bPermiteDescItem ) {
      adicCampo( txtPercDescItOS, 1122, 20, 47, 20, "PercDescItOS", "% desc.", (byte) -3, false );
      adicCampo( txtVlrDescItOS, 1172, 20, 70, 20, "VlrDescItOS", "Valor desc.", (byte) -3, false );
    }
    else {
      adicCampoInvisivel( txtPercDescItOS, "PercDescItOS", "% desc.", (byte) -3, false );
      adicCampoInvisivel( txtVlrDescItOS, "VlrDescItOS", "Valor desc.", (byte) -3, false );
    }
    adicCampoInvisivel( txtVlrProdItOS, "VlrProdItOS", "Valor bruto", (byte) -3, false );

    // Without the discount fields, the item value moves left into the slot the discount fields
    // would use (1122).
    final int iXVlrLiqItOS = bPermiteDescItem ? 1245 : 1122;
    adicCampo( txtVlrLiqItOS, iXVlrLiqItOS, 20, 80, 20, "VlrLiqItOS", "Valor item", (byte) -3, false );

    adicCampoInvisivel( txtStrDescItOS, "StrDescItOS", "Descrição complementar", (byte) -3, false );

    setPainel( pinComplDet, pnComplDet );
    adicTabDet( "Complemento", pnComplDet );

    setListaCampos( lcDet );
    setNavegador( navRod );

    adicCampo( txtCodAlmoxItOS, 7, 20, 65, 20, "CodAlmox", "Cód.Almox.", (byte) 2, txtDescAlmoxItOS, false );
    adicDescFK( txtDescAlmoxItOS, 75, 20, 222, 20, "DescAlmox", "Descrição do Almoxarifado" );

    adicDescFK( txtSldLiqProd, 300, 20, 88, 20, "SldLiqProd", "Saldo" );

    adicCampo( txtQtdHsItOS, 391, 20, 70, 20, "QtdHs", "Qtd.Horas", (byte) -3, false );
    adicCampo( txtQtdHsPintItOS, 464, 20, 90, 20, "QtdHsPint", "Qtd.Hs.Compl.", (byte) -3, false );

    adicDBLiv( txaObsItOS, "ObsItOS", "Observação", false );

    adicCampoInvisivel( txtCodEmpLG, "CodEmpLG", "Emp.log.", (byte) -3, false );
    adicCampoInvisivel( txtCodFilialLG, "CodFilialLG", "Filial log.", (byte) -3, false );
    adicCampoInvisivel( txtCodLog, "CodLog", "Cód.log.", (byte) -3, false );
    adicCampoInvisivel( txtStatusItOS, "StatusItOS", "Status", (byte) -3, false );
    adicCampoInvisivel( txtCancItOS, "CancItOS", "Cancelado", (byte) -3, false );

    pinTot.adic( new JLabelPad( "Tot.Produtos" ), 7, 0, 90, 20 );
    pinTot.adic( txtVlrProdOS, 7, 18, 100, 20 );
    pinTot.adic( new JLabelPad( "Tot.Serviços" ), 7, 36, 90, 20 );
    pinTot.adic( txtVlrTotMaoObrOS, 7, 54, 100, 20 );
    pinTot.adic( new JLabelPad( "Tot.desc.Prod." ), 7, 72, 90, 20 );
    pinTot.adic( txtVlrDescProd, 7, 90, 100, 20 );
    pinTot.adic( new JLabelPad( "Tot.desc.Serv." ), 7, 108, 90, 20 );
    pinTot.adic( txtVlrDescServ, 7, 126, 100, 20 );
    pinTot.adic( new JLabelPad( "Total adicional" ), 7, 144, 90, 20 );
    pinTot.adic( txtVlrAdicOS, 7, 162, 100, 20 );
    pinTot.adic( new JLabelPad( "Total geral" ), 7, 180, 90, 20 );
    pinTot.adic( txtVlrLiqOS, 7, 198, 100, 20 );

    txtVlrProdOS.setAtivo( false );
    txtVlrTotMaoObrOS.setAtivo( false );
    txtVlrDescOS.setAtivo( false );
    txtVlrAdicOS.setAtivo( false );
    txtVlrAdicOS.setAtivo( false );
    txtVlrLiqOS.setAtivo( false );

    // Binds the detail fields to table ITORDSERVICO with prefix VD.
    setListaCampos( true, "ITORDSERVICO", "VD" );

    lcDet.setOrdem( "CodItOS" );

    montaTab();
    tab.setAutoRol( true );

    // Running column index. Every conditional column must advance it exactly as its field was
    // added, or every later width lands on the wrong column.
    int iInd = 0;
    tab.setTamColuna( 40, iInd++ ); // Codigo

    if ( (Boolean) oPrefs[ PrefOS.USAREFPROD.ordinal() ] ) {
      // Usando referência
      tab.setTamColuna( 110, iInd++ ); // Referência
    }

    tab.setTamColuna( 80, iInd++ ); // Produto
    tab.setTamColuna( 300, iInd++ ); // Descrição

    if ( (Boolean) oPrefs[ PrefOS.USABARRPROD.ordinal() ] ) {
      tab.setTamColuna( 110, iInd++ ); // Cod.Barras
    }

    tab.setTamColuna( 80, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 190, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 190, iInd++ );

    // Discount columns are hidden, not skipped, to match the invisible fields registered above.
    if ( bPermiteDescItem ) {
      tab.setTamColuna( 60, iInd++ ); // Desc.
      tab.setTamColuna( 70, iInd++ ); // Vlr do Desc.
    }
    else {
      tab.setColunaInvisivel( iInd++ ); // Desc.
      tab.setColunaInvisivel( iInd++ ); // Vlr do Desc.
    }

    tab.setTamColuna( 80, iInd++ );
    tab.setTamColuna( 80, iInd++ );
    tab.setTamColuna( 190, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 190, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 250, iInd++ );
  }

  /**
   * A null array leaves the log fields unchanged. Otherwise at least three entries are required:
   * company, branch and log code.
   */
  @Override
  public void setLog( final String[] sValores ) {

    if ( sValores != null ) {

      txtCodEmpLG.setVlrString( sValores[ 0 ] );
      txtCodFilialLG.setVlrString( sValores[ 1 ] );
      txtCodLog.setVlrString( sValores[ 2 ] );
    }
  }

  @Override
  public void setParansPreco( BigDecimal bdPreco ) {

    txtPrecoItOS.setVlrBigDecimal( bdPreco );
  }

  /**
   * Positional list: description text, price, discount value, quantity. Keep this order.
   */
  @Override
  public Vector<JTextFieldPad> getParansDesconto() {

    final Vector<JTextFieldPad> param = new Vector<JTextFieldPad>();

    param.addElement( txtStrDescItOS );
    param.addElement( txtPrecoItOS );
    param.addElement( txtVlrDescItOS );
    param.addElement( txtQtdItOS );

    return param;
  }

  /**
   * Five trimmed entries: a fixed label, order code, item code, product code and gross item value.
   */
  @Override
  public String[] getParansPass() {

    final String[] sRetorno = new String[ 5 ];

    sRetorno[ 0 ] = "Ord.Serviço";
    sRetorno[ 1 ] = txtCodOS.getVlrString().trim();
    sRetorno[ 2 ] = txtCodItOS.getVlrString().trim();
    sRetorno[ 3 ] = txtCodProd.getVlrString().trim();
    sRetorno[ 4 ] = txtVlrProdItOS.getVlrString().trim();

    return sRetorno;
  }

  /**
   * Traduz mensagens técnicas de erro do banco (chave duplicada, FK violada,
   * registro não encontrado) em um texto amigável para o usuário.
   */
  private String humanizaErroBanco( final Exception e ) {

    final String sMsgTec = ( e == null || e.getMessage() == null ) ? "" : e.getMessage();
    final String sMsgMin = sMsgTec.toLowerCase();

    String sAmigavel;

    // Duplicate-key checks come first, so a message that also mentions a foreign key is reported
    // as a duplicate.
    if ( sMsgMin.contains( "violation of primary" ) || sMsgMin.contains( "violation of unique" )
        || sMsgMin.contains( "duplicate key" ) || sMsgMin.contains( "chave primária" ) ) {
      sAmigavel = "⚠ Já existe um registro com esses dados! Verifique e tente novamente.";
    }
    else if ( sMsgMin.contains( "violation of foreign key" ) || sMsgMin.contains( "foreign key constraint" ) ) {
      sAmigavel = "⚠ Não é possível salvar: há um vínculo com outro dado que não existe ou precisa ser cadastrado antes.";
    }
    else if ( sMsgMin.contains( "no rows" ) || sMsgMin.contains( "not found" ) || sMsgMin.contains( "constraint violation" )
        || sMsgMin.contains( "registro não encontrado" ) ) {
      sAmigavel = "⚠ Dado não encontrado ou não pode ser alterado no momento. Atualize a tela e tente de novo.";
    }
    else {
      sAmigavel = "⚠ Não foi possível concluir a operação. Verifique se todos os campos foram preenchidos corretamente.\n"
          + "Se o problema persistir, entre em contato com o suporte.";
    }

    return sAmigavel;
  }

  /** Pega o código da class. de comissão do vendedor. */

  private int getClComiss( int iCodVend ) {

    int iRet = 0;
    try {

      final PreparedStatement ps = con.prepareStatement( "SELECT CODCLCOMIS FROM VDVENDEDOR WHERE CODEMP=? AND CODFILIAL=? AND CODVEND=?" );
      ps.setInt( 1, Aplicativo.iCodEmp );
      ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
      ps.setInt( 3, iCodVend );

      final ResultSet rs = ps.executeQuery();

      if ( rs.next() ) {
        iRet = rs.getInt( "CODCLCOMIS" );
      }
      else {
        if ( !con.getAutoCommit() ) {
          con.commit();
        }
      }
    } catch ( SQLException err ) {
      Funcoes.mensagemErro( this, "Erro ao buscar a Class. da comissão." + humanizaErroBanco( err ), true, con, err );
      err.printStackTrace();
    }

    return iRet;
  }

  /** Pega o codigo de cliente nas preferencias. */

  private int getCodCli() {

    int iRet = 0;
    try {

      final PreparedStatement ps = con.prepareStatement( "SELECT CODCLI FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?" );
      ps.setInt( 1, Aplicativo.iCodEmp );
      ps.setInt( 2, Aplicativo.iCodFilial );

      final ResultSet rs = ps.executeQuery();

      if ( rs.next() ) {
        iRet = rs.getInt( "CODCLI" );
      }

      rs.close();
      ps.close();

      // Outside auto-commit, this commit ends the read transaction opened by the query.
      if ( !con.getAutoCommit() ) {
        con.commit();
      }
    } catch ( SQLException err ) {
      Funcoes.mensagemErro( this, "Erro ao buscar o código do Cliente.\n" + "Provavelmente não foram gravadas corretamente as Preferências!\n" + humanizaErroBanco( err ), true, con, err );
      err.printStackTrace();
    }

    return iRet;
  }

  /** Pega o codigo do tipo de cliente baseado no código de cliente. */

  private int getCodTipoCli() {

    int iRet = 0;
    try {

      final PreparedStatement ps = con.prepareStatement( "SELECT CODTIPOCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?" );

      ps.setInt( 1, Aplicativo.iCodEmp );
      ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
      ps.setInt( 3, txtCodCli.getVlrInteger().intValue() );

      final ResultSet rs = ps.executeQuery();

      if ( rs.next() ) {
        iRet = rs.getInt( "CODTIPOCLI" );
      }

      rs.close();
      ps.close();

      if ( !con.getAutoCommit() ) {
        con.commit();
      }
    } catch ( SQLException err ) {
      Funcoes.mensagemErro( this, "Erro ao buscar o código do Tipo de cliente.\n" + humanizaErroBanco( err ), true, con, err );
      err.printStackTrace();
    }

    return iRet;
  }

  /**
   * Fills the lot from the product and the stock-control preference, then reloads the lot list so
   * its description shows.
   */
  private void getLote() {

    txtCodLote.setVlrString( getLote( txtCodProd.getVlrInteger().intValue(), ( (Boolean) oPrefs[ PrefOS.CONTESTOQ.ordinal() ] ).booleanValue() ) );
    lcLote.carregaDados();
  }

  /**
   * Fixed positions of 15 entries, mostly company/branch pairs per table. 0-1 are product and
   * client, 2-3 the client's company and branch, and 4 the payment plan with its pair at 5-6. 7 is
   * the movement type from preferences with its pair at 8-9. 10-12 are company, branch and order
   * code, and 13-14 the order's pair.
   */
  @Override
  public int[] getParansPreco() {

    // Parâmetros para o preço

    final int[] iRetorno = new int[ 15 ];

    iRetorno[ 0 ] = txtCodProd.getVlrInteger().intValue();
    iRetorno[ 1 ] = txtCodCli.getVlrInteger().intValue();
    iRetorno[ 2 ] = Aplicativo.iCodEmp;
    iRetorno[ 3 ] = ListaCampos.getMasterFilial( "VDCLIENTE" );
    iRetorno[ 4 ] = txtCodPlanoPag.getVlrInteger().intValue();
    iRetorno[ 5 ] = Aplicativo.iCodEmp;
    iRetorno[ 6 ] = ListaCampos.getMasterFilial( "FNPLANOPAG" );
    iRetorno[ 7 ] = (Integer) oPrefs[ PrefOS.CODTIPOMOV2.ordinal() ];
    iRetorno[ 8 ] = Aplicativo.iCodEmp;
    iRetorno[ 9 ] = ListaCampos.getMasterFilial( "EQTIPOMOV" );
    iRetorno[ 10 ] = Aplicativo.iCodEmp;
    iRetorno[ 11 ] = Aplicativo.iCodFilial;
    iRetorno[ 12 ] = txtCodOS.getVlrInteger().intValue();
    iRetorno[ 13 ] = Aplicativo.iCodEmp;
    iRetorno[ 14 ] = ListaCampos.getMasterFilial( "VDORDSERVICO" );

    return iRetorno;
  }
}
