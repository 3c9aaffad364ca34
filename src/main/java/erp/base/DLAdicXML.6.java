package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesProdutos;
import erp.funcoes.PlanoPagXml;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;
import org.w3c.dom.Document;

  /**
   * Dialog that turns a loaded NF-e XML into a purchase, then hands the new purchase code to the
   * screen that opened it.
   */
  public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener, FocusListener, CheckBoxListener {
  /**
   * This is static, so all instances share the key. It is written to CHAVENFECTE and to the import
   * record.
   */
  public static String chavenfe = "";

  Date ddataentcompra = null;

  String[] sDescProd = new String[600];

  private Tabela tab = new Tabela();

  private Tabela tabProd = new Tabela();

  private Map<Integer, Integer> mapIndiceItemTabProd = new HashMap<Integer, Integer>();


  private JTextFieldFK txtArquivoXML = new JTextFieldFK( 0, 100, 0 );

  private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldFK txtSerieCompra = new JTextFieldFK( 0, 6, 0 );

  private JTextFieldFK txtDocCompra = new JTextFieldFK( 0, 10, 0 );

  private JTextFieldFK txtDtEmit = new JTextFieldFK( 1, 10, 0 );

  private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( 8, 15, casasDecFin );

  private JTextFieldPad txtVlrFCPCompra = new JTextFieldPad( 8, 9, casasDecFin );

  private JTextFieldPad txtVlrFCPSTCompra = new JTextFieldPad( 8, 9, casasDecFin );

  private JTextFieldFK txtCNPJ = new JTextFieldFK( 0, 20, 0 );

  private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 70, 0 );

  private JCheckBoxPad cbMoverPastaImp = new JCheckBoxPad( "Mover p/ pasta Importados", "S", "N" );

  private ECompraNFe CompraNFe = null;

  private ECompraNFeM01 CompraNFeM01 = null;

  private String sClasse = "";

  private boolean bPedidoCompra = false;

  /**
   * This is static and shared, and it is passed to the payment-plan decision.
   */
  public static Document doc = null;
    
  
  /**
   * Builds a purchase header and its items from tabProd in one transaction. It returns false on
   * validation failure or error.
   */
  private boolean gerarCompra() {

    boolean bRetorno = false;

    // This check runs before auto-commit is touched, so returning here needs no restore.
    if ( !resolverFatoresConversao() ) {
        return false;
    }

    PreparedStatement ps = null;
    ResultSet rs = null;
    StringBuffer sSQL = new StringBuffer();

    PreparedStatement psSerie = null;
    ResultSet rsSerie = null;
    StringBuffer sSQLSerie = new StringBuffer();

    String sEmManut = "N";

    ddataentcompra = new Date( System.currentTimeMillis() );

    int ind = 1;
    boolean fat = false;
    String sCodDocFisc = "55";
    boolean autoCommitOriginal = true;

    try {

      // The auto-commit state is saved and disabled so that the series, header and items form one
      // transaction. Every exit path restores the saved value.
      autoCommitOriginal = con.getAutoCommit();
      con.setAutoCommit( false );

      // A non-empty tab means products are still unidentified, and the purchase is refused by the
      // else branch.
      if ( tab.getNumLinhas() < 1 ) {

        // An empty tabProd means no XML has been loaded.
        if ( tabProd.getNumLinhas() <= 0 ) {
          Funcoes.mensagemErro( this, "Você deve selecionar o XML desejado para que seja feita a identificação dos Produtos." );
          try {
            con.setAutoCommit( autoCommitOriginal );
          } catch ( SQLException ec ) {
          }
          return false;
        }

        try {

          int icodcompra = 1;
          int icoditcompra = 1;

          SimpleDateFormat format = new SimpleDateFormat( "dd/MM/yyyy" );
          // The emission date must be dd/MM/yyyy. A parse failure lands in the catch below and
          // rolls back.
          Date dataEmit = new Date( format.parse( txtDtEmit.getText() ).getTime() );

          // The payment decision is taken before any write, using the shared doc and today's entry
          // date.
          PlanoPagXml.Decisao decPlano = PlanoPagXml.decide( this, con, doc,
            txtVlrLiqCompra.getVlrBigDecimal(), dataEmit, ddataentcompra,
            txtDocCompra.getVlrString().trim(), txtRazFor.getVlrString() );

          // acao 1: usa o plano indicado pela decisão; acao 2: cria um novo plano antes de gravar a compra
          int iCodPlanoPag = decPlano.acao == 1 ? decPlano.codPlano : PlanoPagXml.planoPadrao( con );

          if ( sSQLSerie.length() > 0 ) {
            sSQLSerie.setLength( 0 );
          }

          if ( sSQL.length() > 0 ) {
            sSQL.setLength( 0 );
          }

          // Purchase orders use series "PC" with fiscal document "99" instead of the NF-e code
          // "55".
          if ( bPedidoCompra ) {
            txtSerieCompra.setVlrString( "PC" );
            sCodDocFisc = "99";
          }

          sSQLSerie.append( "SELECT SERIE FROM LFSERIE WHERE CODEMP=? AND CODFILIAL=? AND CODDOCFISC=? AND SERIE=? " );

          psSerie = con.prepareStatement( sSQLSerie.toString() );
          psSerie.setInt( 1, Aplicativo.iCodEmp );
          psSerie.setInt( 2, ListaCampos.getMasterFilial( "LFSERIE" ) );
          psSerie.setString( 3, sCodDocFisc );
          psSerie.setString( 4, txtSerieCompra.getText() );

          rsSerie = psSerie.executeQuery();

          // A missing series is created inactive, without stock control, and with DOCSERIE 0, so
          // the header insert can reference it.
          if ( !rsSerie.next() ) {

            sSQL.append( "INSERT INTO LFSERIE(SERIE, DOCSERIE, CODDOCFISC, ATIVA, ESTOQUE, CODEMP, CODFILIAL) VALUES(?,?,?,?,?,?,?)" );

            ps = con.prepareStatement( sSQL.toString() );

            ps.setString( 1, txtSerieCompra.getText() );
            ps.setInt( 2, 0 );
            ps.setString( 3, sCodDocFisc );
            ps.setString( 4, "N" );
            ps.setString( 5, "N" );

            ps.setInt( 6, Aplicativo.iCodEmp );
            ps.setInt( 7, ListaCampos.getMasterFilial( "LFSERIE" ) );

            ps.executeUpdate();

          }

          sSQL.setLength( 0 );

          sSQL.append( "SELECT ISEQ FROM SPGERANUM (?, ?, ?) " );

          ps = con.prepareStatement( sSQL.toString() );

          ps.setInt( 1, Aplicativo.iCodEmp );
          ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
          ps.setString( 3, "CP" );

          rs = ps.executeQuery();

          // When the generator returns no row, numbering starts at 1.
          if ( rs.next() ) {
            icodcompra = rs.getInt( 1 );
          }
          else {
            icodcompra = 1;
          }

          boolean bJaExiste = false;
          sSQL.setLength( 0 );

          sSQL.append( "SELECT CODCOMPRA FROM CPCOMPRA WHERE CODCOMPRA=? AND CODFILIAL=? AND CODEMP=? " );

          ps = con.prepareStatement( sSQL.toString() );

          ps.setInt( 1, icodcompra );
          ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
          ps.setInt( 3, Aplicativo.iCodEmp );

          rs = ps.executeQuery();

          if ( rs.next() ) {
            bJaExiste = true;
          }

          // When the number from SPGERANUM is already used, the code falls back to the highest
          // existing CODCOMPRA plus one. For example, if the generator returns 120 but 120 exists
          // and the maximum is 135, the new purchase gets 136.
          if ( bJaExiste ) {

            sSQL.setLength( 0 );
            sSQL.append( "SELECT MAX(CODCOMPRA) FROM CPCOMPRA WHERE CODFILIAL=? AND CODEMP=? " );

            ps = con.prepareStatement( sSQL.toString() );

            ps.setInt( 1, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
            ps.setInt( 2, Aplicativo.iCodEmp );

            rs = ps.executeQuery();

            if ( rs.next() ) {
              icodcompra = rs.getInt( 1 ) + 1;
            }

          }

          rs.close();

          // A new payment plan is created only after numbering is resolved and before the header
          // insert, which references iCodPlanoPag.
          if ( decPlano.acao == 2 ) iCodPlanoPag = PlanoPagXml.cria( con, decPlano );

          sSQL.setLength( 0 );
          sSQL.append( "INSERT INTO CPCOMPRA " );
          sSQL.append( "( CODEMP, CODFILIAL, CODCOMPRA, " );
          sSQL.append( "CODEMPPG, CODFILIALPG, CODPLANOPAG, " );
          sSQL.append( "CODEMPFR, CODFILIALFR, CODFOR, " );
          sSQL.append( "CODEMPTM, CODFILIALTM, CODTIPOMOV, " );
          sSQL.append( "CODEMPSE, CODFILIALSE, CODDOCFISC, SERIE, " );
          sSQL.append( "DOCCOMPRA, STATUSCOMPRA, IMPNOTACOMPRA, BLOQCOMPRA, " );
          sSQL.append( "INDEMITCOMPRA, ADICFRETECOMPRA, ADICADICCOMPRA, VLRFCPCOMPRA, VLRFCPSTCOMPRA, " );
          sSQL.append( "DTEMITCOMPRA, DTENTCOMPRA, CHAVENFECTE, CODSITDOC ) " );
          sSQL.append( "VALUES " );
          sSQL.append( "(?,?,?," );
          sSQL.append( "?,?,?," );
          sSQL.append( "?,?,?," );
          sSQL.append( "?,?,?," );
          sSQL.append( "?,?,?,?," );
          sSQL.append( "?,?,?,?," );
          sSQL.append( "?,?,?,?,?," );
          sSQL.append( "?,?,?,?)" );

          ps = con.prepareStatement( sSQL.toString() );

          // ind advances once per placeholder, so the setter order must match the column list
          // exactly (29 values).
          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
          ps.setInt( ind++, icodcompra );

          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
          ps.setInt( ind++, iCodPlanoPag );

          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "CPFORNECED" ) );
          ps.setInt( ind++, txtCodFor.getVlrInteger() );

          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
          ps.setInt( ind++, txtCodTipoMov.getVlrInteger() );

          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "LFSERIE" ) );
          ps.setString( ind++, sCodDocFisc );
          ps.setString( ind++, txtSerieCompra.getText() );
          ps.setInt( ind++, txtDocCompra.getVlrInteger() );

          ps.setString( ind++, "*" );

          ps.setString( ind++, "N" );

          ps.setString( ind++, "N" );

          ps.setString( ind++, "1" );

          ps.setString( ind++, "N" );

          ps.setString( ind++, "N" );

          ps.setBigDecimal( ind++, txtVlrFCPCompra.getVlrBigDecimal() );

          ps.setBigDecimal( ind++, txtVlrFCPSTCompra.getVlrBigDecimal() );

          ps.setDate( ind++, dataEmit );

          ps.setDate( ind++, Funcoes.dateToSQLDate( new java.util.Date( System.currentTimeMillis() ) ) );

          ps.setString( ind++, chavenfe );
          ps.setString( ind++, "00" );

          ps.executeUpdate();

          int iCodProd = 0;
          String sCodUnid = "";
          BigDecimal bdPrecoBaseProd = null;
          BigDecimal bdPrecoProd = null;

          String sVlrCompra = "";

          // Each row first syncs the product's description, unit and base price with the XML
          // values, then inserts the item.
          for ( int j = 0; j < tabProd.getNumLinhas(); j++ ) {

            iCodProd = Integer.parseInt( tabProd.getValor( j, 0 ).toString() );

            String sDescProd = tabProd.getValor( j, 4 ).toString();

            if ( !FuncoesProdutos.getDescProd( con, iCodProd ).equals( sDescProd ) ) {
              FuncoesProdutos.setDescProd( con, iCodProd, sDescProd );
            }

            sCodUnid = tabProd.getValor( j, 7 ).toString();

            if ( !FuncoesProdutos.getCodUnid( con, iCodProd ).equals( sCodUnid ) ) {
              FuncoesProdutos.setCodUnid( con, iCodProd, sCodUnid );
            }

            // A failure while reading or updating the base price is swallowed, so the item is
            // still inserted.
            try {

              bdPrecoBaseProd = FuncoesProdutos.getPrecoBaseProd( con, iCodProd );

              // An empty or null price is treated as 0, and a decimal comma is converted to a
              // point.
              bdPrecoProd = new BigDecimal( tabProd.getValor( j, 10 ) != null && !tabProd.getValor( j, 10 ).toString().trim().isEmpty() ? tabProd.getValor( j, 10 ).toString().replace( ",", "." ) : "0" );

              // The comparison uses doubleValue, so values that differ only in scale, like 10.0
              // and 10.00, do not trigger an update.
              if ( bdPrecoBaseProd.doubleValue() != bdPrecoProd.doubleValue() ) {
                FuncoesProdutos.setPrecoBaseProd( con, iCodProd, bdPrecoProd );
              }

            } catch ( Exception err ) {
            }


            sSQL.setLength( 0 );
            // Item numbers are MAX+1 within this purchase. For the first item MAX is NULL, getInt
            // returns 0, and the item gets 1.
            sSQL.append( "SELECT MAX(CODITCOMPRA) FROM CPITCOMPRA WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?" );

            ps = con.prepareStatement( sSQL.toString() );

            ps.setInt( 1, Aplicativo.iCodEmp );
            ps.setInt( 2, ListaCampos.getMasterFilial( "CPITCOMPRA" ) );
            ps.setInt( 3, icodcompra );

            rs = ps.executeQuery();

            if ( rs.next() ) {
              icoditcompra = rs.getInt( "MAX" ) + 1;
            }
            else {
              icoditcompra = 1;
            }

            rs.close();

            sSQL.setLength( 0 );

            sSQL.append( "INSERT INTO CPITCOMPRA " );
            sSQL.append( "(CODEMP, CODFILIAL, CODCOMPRA, CODITCOMPRA, " );
            sSQL.append( "CODEMPPD, CODFILIALPD, CODPROD, " );
            sSQL.append( "CODEMPNT, CODFILIALNT, CODNAT, " );
            sSQL.append( "CODEMPAX, CODFILIALAX, CODALMOX, " );
            sSQL.append( "CODEMPTT, CODFILIALTT, CODTRATTRIB, " );
            sSQL.append( "ORIGFISC, TIPOFISC, TIPOST, " );
            sSQL.append( "CSTIPI, VLRBASEIPIITCOMPRA, PERCIPIITCOMPRA, VLRIPIITCOMPRA, VLRFCPITCOMPRA, VLRFCPSTITCOMPRA, " );
            sSQL.append( "QTDITCOMPRA, PRECOITCOMPRA, VLRPRODITCOMPRA, VLRLIQITCOMPRA, VLRDESCITCOMPRA, " );
            sSQL.append( "VLRBASEICMSITCOMPRA, PERCICMSITCOMPRA, VLRICMSITCOMPRA, VLRICMSSTITCOMPRA, " );
            sSQL.append( "VLRBASEICMSSTITCOMPRA, VLROUTRASITCOMPRA, VLRFRETEITCOMPRA, VLRADICITCOMPRA, CFOPNF, EMMANUT ) " );
            sSQL.append( "VALUES " );
            sSQL.append( "(?,?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?,?,?,?," );
            sSQL.append( "?,?,?,?,?, " );
            sSQL.append( "?,?,?,?," );
            sSQL.append( "?,?,?,?,?,?)" );

            ps = con.prepareStatement( sSQL.toString() );

            // ind1 must follow the 40 columns in order. Each value comes from a fixed tabProd
            // column index, so reordering that table's columns changes what is written.
            int ind1 = 1;

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "CPITCOMPRA" ) );
            ps.setInt( ind1++, icodcompra );
            ps.setInt( ind1++, icoditcompra );

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
            ps.setInt( ind1++, iCodProd );

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "LFNATOPER" ) );
            ps.setString( ind1++, tabProd.getValor( j, 13 ).toString() );

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "EQALMOX" ) );
            ps.setInt( ind1++, Integer.parseInt( tabProd.getValor( j, 34 ).toString() ) );

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "LFTRATTRIB" ) );
            ps.setString( ind1++, tabProd.getValor( j, 28 ).toString() );

            ps.setString( ind1++, tabProd.getValor( j, 27 ).toString() );
            ps.setString( ind1++, tabProd.getValor( j, 29 ).toString() );
            ps.setString( ind1++, tabProd.getValor( j, 30 ).toString() );
            ps.setString( ind1++, tabProd.getValor( j, 15 ).toString() );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 16 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 17 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 18 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 36 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 37 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 6 ).toString().replace( ",", "." ) ) );
            try {
              sVlrCompra = tabProd.getValor( j, 8 ).toString().trim();
              // Only the unit price strips "." as a thousands separator before turning the decimal
              // comma into a point, so "1.234,56" becomes "1234.56". The other columns only swap
              // the comma.
              sVlrCompra = sVlrCompra.replace( ".", "" ).replace( ",", "." );
              ps.setBigDecimal( ind1++, new BigDecimal( sVlrCompra ) );
            } catch ( Exception e ) {
              ps.setBigDecimal( ind1++, BigDecimal.ZERO );
              Funcoes.mensagemErro( this, "Erro no preço do item " + icoditcompra + " - Valor: " + tabProd.getValor( j, 8 ) + "\n" + e.getMessage(), true, con, e );
              throw e;
            }
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 11 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 26 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 9 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 19 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 20 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 21 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 22 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 23 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 14 ).toString().replace( ",", "." ) ) );
            String sVlrFrete = "0";
            // An empty freight value becomes 0 instead of failing BigDecimal parsing.
            if ( tabProd.getValor( j, 24 ) != null && !tabProd.getValor( j, 24 ).toString().trim().isEmpty() ) {
              sVlrFrete = tabProd.getValor( j, 24 ).toString().replace( ",", "." );
            }
            ps.setBigDecimal( ind1++, new BigDecimal( sVlrFrete ) );

            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 25 ).toString().replace( ",", "." ) ) );

            ps.setString( ind1++, tabProd.getValor( j, 12 ).toString() );

            ps.setString( ind1++, sEmManut );

            ps.executeUpdate();

          }

          // The header and all items are committed together here. A failure in the steps below
          // rolls back only work done after this point, and the purchase stays saved.
          con.commit();

          ps.close();

          // The tables are cleared after the commit, so a repeated call stops at the "select the
          // XML" check.
          tabProd.limpa();
          mapIndiceItemTabProd.clear();

          tab.limpa();

          // The file is moved only when the box is "S". A non-empty return is shown to the user.
          if ( cbMoverPastaImp.getVlrString().equalsIgnoreCase( "S" ) ) {
              String sMsgMover = moverParaImportados( txtArquivoXML.getVlrString() );
              if ( !sMsgMover.isEmpty() ) {
                  Funcoes.mensagemInforma( this, sMsgMover );
              }
          }

          FuncoesCompras.registraImportacaoNFeDest( con, chavenfe, txtCNPJ.getVlrString().trim(), txtRazFor.getVlrString(),
              dataEmit, txtVlrLiqCompra.getVlrBigDecimal(), Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "CPCOMPRA" ), icodcompra );

          FuncoesCompras.setVlrLiq( con, icodcompra, txtVlrLiqCompra.getVlrBigDecimal() );

          // Any class other than ECompraNFe is handed to CompraNFeM01.
          if ( sClasse.equals( "erp.base.ECompraNFe" ) ) {
            CompraNFe.exec( icodcompra );
          }
          else {
            CompraNFeM01.exec( icodcompra );
          }

          // The dialog is hidden only when every step above completes.
          setVisible( false );

        } catch ( Exception err ) {

          try {
            con.rollback();
          } catch ( SQLException ec ) {
          }
          Funcoes.mensagemErro( this, "Erro ao gerar a Compra!\n" + err.getMessage(), true, con, err );

          err.printStackTrace();

          return false;

        } finally {

          // The caller's auto-commit setting is restored whether the purchase succeeded or failed.
          try {
            con.setAutoCommit( autoCommitOriginal );
          } catch ( SQLException ec ) {
          }

          try {
            if ( rs != null ) {
              rs.close();
            }
          } catch ( SQLException ec ) {
          }

          try {
            if ( ps != null ) {
              ps.close();
            }
          } catch ( SQLException ec ) {
          }

          try {
            if ( rsSerie != null ) {
              rsSerie.close();
            }
          } catch ( SQLException ec ) {
          }

          try {
            if ( psSerie != null ) {
              psSerie.close();
            }
          } catch ( SQLException ec ) {
          }

        }

      }
      else {
        Funcoes.mensagemInforma( null, "Você deve identificar todos os Produtos da segunda tabela para que a Compra possa ser gerada." );
        try {
          con.setAutoCommit( autoCommitOriginal );
        } catch ( SQLException ec ) {
        }
        return false;
      }

    } catch ( Exception geral ) {

      Funcoes.mensagemErro( this, "Falha geral na transação!\n" + geral.getMessage(), true, con, geral );

      geral.printStackTrace();

    }

    return bRetorno;

  }

}
