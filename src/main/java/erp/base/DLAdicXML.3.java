package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.ImpostosXml;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an electronic invoice XML file and fills the dialog fields, supplier
 * data and product arrays from it.
 */
public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener,
        FocusListener, CheckBoxListener {

    /**
     * Static members are shared by every instance. Each AbrirXML overwrites the item count,
     * document, key and collected supplier data for all of them.
     */
    public static Integer qtdprod = 0;

    public static Document doc = null;

    public static String sNomeForCad = "";

    public static String sEndForCad = "";

    public static String sNumForCad = "";

    public static String sComplForCad = "";

    public static String sBairroForCad = "";

    public static String sCEPForCad = "";

    public static String sCNPJForCad = "";

    public static String sCPFForCad = "";

    public static String sIEForCad = "";

    public static String sCidForCad = "";

    public static String sUFForCad = "";

    public static String sDDDForCad = "";

    public static String sFoneForCad = "";

    public static String sCodMunForCad = "";

    public static String chavenfe = "";

    String sDescCompra = "";

    String sCodCompra = "";

    /**
     * Per-item arrays hold up to 600 products, indexed by the order of prod elements in the file.
     */
    String sCodProdFor[] = new String[600];

    String sCodBarrProdFor[] = new String[600];

    String sQtdeTribProd[] = new String[600];

    String sQtdeProd[] = new String[600];

    String sPrecoProd[] = new String[600];

    String sDescProd[] = new String[600];

    String sNCMProd[] = new String[600];

    String sCustoProd[] = new String[600];

    String sCFOPProd[] = new String[600];

    String sCSTIPIProd[] = new String[600];

    String sBASEIPIProd[] = new String[600];

    String sPERCIPIProd[] = new String[600];

    String sVLRIPIProd[] = new String[600];

    String sBASEICMSProd[] = new String[600];

    String sBASEICMSSTProd[] = new String[600];

    String sVLRICMSSTProd[] = new String[600];

    String sPERCFCPProd[] = new String[600];

    String sVLRFCPProd[] = new String[600];

    String sVLRFCPSTProd[] = new String[600];

    String sVLROUTRASProd[] = new String[600];

    String sOrigProd[] = new String[600];

    String sCSTICMSProd[] = new String[600];

    String sCSOSNProd[] = new String[600];

    String sPERCICMSProd[] = new String[600];

    String sPERCREDICMSProd[] = new String[600];

    String sVLRICMSProd[] = new String[600];

    String sVLRProd[] = new String[600];

    String sVLRDescProd[] = new String[600];

    String sUNProd[] = new String[600];

    String sFatorConv[] = new String[600];

    private Tabela tab = new Tabela();

    private Tabela tabProd = new Tabela();

    /**
     * Cleared only when a file with a different path is opened.
     */
    private Map<Integer, Integer> mapIndiceItemTabProd = new HashMap<Integer, Integer>();

    private JTextFieldFK txtVersaoXML = new JTextFieldFK( 0, 6, 0 );

    private JTextFieldFK txtArquivoXML = new JTextFieldFK( 0, 100, 0 );

    private JTextFieldFK txtSerieCompra = new JTextFieldFK( 0, 6, 0 );

    private JTextFieldFK txtDocCompra = new JTextFieldFK( 0, 10, 0 );

    private JTextFieldFK txtDtEmit = new JTextFieldFK( 1, 10, 0 );

    private JTextFieldFK txtDtEnt = new JTextFieldFK( 1, 10, 0 );

    private JTextFieldPad txtVlrProdCompra = new JTextFieldPad( 8, 15, casasDecFin );

    private JTextFieldPad txtVlrDescCompra = new JTextFieldPad( 8, 10, casasDecFin );

    private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( 8, 15, casasDecFin );

    private JTextFieldPad txtVlrBaseICMSCompra = new JTextFieldPad( 8, 10, casasDecFin );

    private JTextFieldPad txtVlrICMSCompra = new JTextFieldPad( 8, 10, casasDecFin );

    private JTextFieldPad txtVlrICMSSTCompra = new JTextFieldPad( 8, 10, casasDecFin );

    private JTextFieldPad txtVlrIPICompra = new JTextFieldPad( 8, 10, casasDecFin );

    private JTextFieldPad txtVlrFCPCompra = new JTextFieldPad( 8, 9, casasDecFin );

    private JTextFieldPad txtVlrFCPSTCompra = new JTextFieldPad( 8, 9, casasDecFin );

    private JTextFieldPad txtVlrOutrasCompra = new JTextFieldPad( 8, 10, casasDecFin );

    private JTextFieldPad txtVlrFreteCompra = new JTextFieldPad( 8, 10, casasDecFin );

    private JTextFieldPad txtVlrAdicCompra = new JTextFieldPad( 8, 10, casasDecFin );

    private JTextFieldFK txtCNPJ = new JTextFieldFK( 0, 20, 0 );

    private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

    private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 70, 0 );

    /**
     * The value is "S" when checked. Shown here, the move happens only when the purchase already
     * exists.
     */
    private JCheckBoxPad cbMoverPastaImp = new JCheckBoxPad( "Mover p/ pasta Importados", "S", "N" );

    /**
     * Set true only when the user accepts a file whose recipient CNPJ differs from the branch.
     */
    private boolean bPedidoCompra = false;

    JFileChooser fc = new JFileChooser();

    /**
     * Read at construction, before any choice is made. AbrirXML refreshes it from the chooser.
     */
    File file = fc.getSelectedFile();

    /**
     * Path of the last parsed file. Starting empty makes the first open clear everything.
     */
    private String sArquivoAnterior = "";

    /***
     * Função para abrir o arquivo xml e ler todas as configurações que foi
     * requerida
     * 
     * @param f arquivo xml a ser aberto
     */

    private void AbrirXML( File f ) {

        // Steps run in a fixed order: parse, clear the grids, check the recipient, read the header
        // and totals, then the supplier. Only when the supplier exists and the purchase is new
        // does it go on to the item arrays and the grid. Any uncaught exception jumps to the outer
        // catch, so fields filled before the failure keep their new values.
        try {

            String temp = null;

            // file follows the chooser's selection, but parsing always uses the parameter f.
            file = fc.getSelectedFile();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            // Bloqueia DOCTYPE para evitar entidades externas
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );

            // Because DOCTYPE is disallowed, a file that declares one fails in parse and is
            // reported by the outer catch.
            DocumentBuilder builder = factory.newDocumentBuilder();

            doc = builder.parse( f );

            // The item count restarts at zero here, before the prod loop increments it once per
            // product.
            qtdprod = 0;

            String sCaminhoAtual = f.getAbsolutePath();

            // A different file clears both grids and the item-to-row map. Reopening the same path
            // clears only tab, so rows in tabProd and their map entries survive a reload.
            if ( !( sCaminhoAtual.equals( sArquivoAnterior ) ) ) {

                tabProd.limpa();

                tab.limpa();

                mapIndiceItemTabProd.clear();

                sArquivoAnterior = sCaminhoAtual; // Tem que ser após a
                                                  // operação

            }
            else {
                tab.limpa();

            }

            // Punctuation is stripped so the branch CNPJ compares with the digits-only XML value,
            // e.g. 11.222.333/0001-44 becomes 11222333000144.
            String sCNPJFilial = Funcoes.getCNPJFilial( con );

            sCNPJFilial = sCNPJFilial.replace( "-", "" );
            sCNPJFilial = sCNPJFilial.replace( "/", "" );
            sCNPJFilial = sCNPJFilial.replace( ".", "" );

            String sCNPJXML = "";

            NodeList nfeProc = doc.getElementsByTagName( "nfeProc" );

            // Only files wrapped in nfeProc are accepted. Without it linhav is null, and reading
            // versao throws into the outer catch.
            Element linhav = (Element) nfeProc.item( 0 );

            txtVersaoXML.setVlrString( linhav.getAttribute( "versao" ) );

            NodeList nodes = doc.getElementsByTagName( "dest" );
            sCNPJXML = "";

            // A recipient with CPF instead of CNPJ throws here and is swallowed, leaving sCNPJXML
            // empty, which always triggers the divergence prompt. With several dest elements, the
            // last one wins.
            try {

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );
                    NodeList cnpjemit = elemento.getElementsByTagName( "CNPJ" );
                    Element linha = (Element) cnpjemit.item( 0 );

                    sCNPJXML = linha.getTextContent();

                }

            } catch ( Exception e ) {
            }

            nodes = doc.getElementsByTagName( "infProt" );

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );
                NodeList node = elemento.getElementsByTagName( "chNFe" );
                Element linha = (Element) node.item( 0 );

                // chavenfe is static and is assigned only inside this loop, so a file without
                // infProt keeps the key left by the previously read file.
                chavenfe = linha.getTextContent();

            }

            bPedidoCompra = false;

            // Answer 1 hides the dialog and stops the import. Any other answer continues and marks
            // bPedidoCompra.
            if ( !sCNPJFilial.equals( sCNPJXML ) ) {

                if ( Funcoes.mensagemConfirma( null, "O XML Selecionado está com Destinatário divergente da empresa atual\n"
                        + "Deseja importar mesmo assim?" ) == 1 ) {

                    setVisible( false );

                    return;

                }
                else {

                    bPedidoCompra = true;
                }
            }

            nodes = doc.getElementsByTagName( "ide" );

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "nNF" );

                Element linha = (Element) node.item( 0 );

                txtDocCompra.setText( linha.getTextContent() );

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList serie = elemento.getElementsByTagName( "serie" );

                Element linha = (Element) serie.item( 0 );

                txtSerieCompra.setText( linha.getTextContent() );

            }

            // Layout 2.00 carries the issue date in dEmi. Every other version is read from dhEmi,
            // and only its first ten characters are used.
            if ( txtVersaoXML.getVlrString().trim().equals( "2.00" ) ) {

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList dtemit = elemento.getElementsByTagName( "dEmi" );

                    Element linha = (Element) dtemit.item( 0 );

                    temp = linha.getTextContent();

                    // Rebuilds an ISO date as day/month/year, e.g. 2011-03-15 becomes 15/03/2011.
                    // A value shorter than ten characters throws into the outer catch.
                    temp = temp.substring( 8, 10 ) + "/" + temp.substring( 5, 7 ) + "/"
                            + temp.substring( 0, 4 );

                    txtDtEmit.setVlrString( temp );

                    // The entry date starts equal to the issue date.
                    txtDtEnt.setVlrString( temp );

                }

            }
            else {

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList dtemit = elemento.getElementsByTagName( "dhEmi" );

                    Element linha = (Element) dtemit.item( 0 );

                    temp = linha.getTextContent();

                    temp = temp.substring( 8, 10 ) + "/" + temp.substring( 5, 7 ) + "/"
                            + temp.substring( 0, 4 );

                    txtDtEmit.setVlrString( temp );

                    txtDtEnt.setVlrString( temp );

                }

            }

            nodes = doc.getElementsByTagName( "emit" );

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList uf = elemento.getElementsByTagName( "CNPJ" );

                    Element linha = (Element) uf.item( 0 );

                    sCNPJForCad = linha.getTextContent();

                    txtCNPJ.setVlrString( sCNPJForCad );

                } catch ( Exception e ) {

                    sCNPJForCad = "";

                }

            }

            // This runs after the CNPJ loop, so for an issuer identified by CPF the field shows
            // the CPF and sCNPJForCad has already fallen back to empty.
            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList uf = elemento.getElementsByTagName( "CPF" );

                    Element linha = (Element) uf.item( 0 );

                    sCPFForCad = linha.getTextContent();

                    txtCNPJ.setVlrString( sCPFForCad );

                } catch ( Exception e ) {

                    sCPFForCad = "";

                }

            }

            nodes = doc.getElementsByTagName( "total" );

            // Total de produtos

            nodes = doc.getElementsByTagName( "ICMSTot" );

            // Every total below is read without a guard. A missing tag or a non-numeric text ends
            // the whole import with the error message.
            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vProd" );

                Element linha = (Element) node.item( 0 );

                txtVlrProdCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Base de ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vBC" );

                Element linha = (Element) node.item( 0 );

                txtVlrBaseICMSCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor de ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vICMS" );

                Element linha = (Element) node.item( 0 );

                txtVlrICMSCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor de ICMS ST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vST" );

                Element linha = (Element) node.item( 0 );

                txtVlrICMSSTCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor de IPI

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vIPI" );

                Element linha = (Element) node.item( 0 );

                txtVlrIPICompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor Frete

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vFrete" );

                Element linha = (Element) node.item( 0 );

                txtVlrFreteCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor Adicional

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vSeg" );

                Element linha = (Element) node.item( 0 );

                txtVlrAdicCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor do DESCONTO

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vDesc" );

                Element linha = (Element) node.item( 0 );

                txtVlrDescCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor do FCP

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vFCP" );

                Element linha = (Element) node.item( 0 );

                txtVlrFCPCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor do FCPST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vFCPST" );

                Element linha = (Element) node.item( 0 );

                txtVlrFCPSTCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor de Outros

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vOutro" );

                Element linha = (Element) node.item( 0 );

                txtVlrOutrasCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Outras Despesas inclui os valores FCP.

            txtVlrOutrasCompra.setVlrBigDecimal( txtVlrOutrasCompra.getVlrBigDecimal().add(
                    txtVlrFCPCompra.getVlrBigDecimal() ) );

            // The sum starts from the vOutro value reread from the file, so reopening does not
            // accumulate. Example: vOutro 10.00, vFCP 2.00 and vFCPST 1.50 give 13.50.
            txtVlrOutrasCompra.setVlrBigDecimal( txtVlrOutrasCompra.getVlrBigDecimal().add(
                    txtVlrFCPSTCompra.getVlrBigDecimal() ) );

            // Valor da NF xLiq

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vNF" );

                Element linha = (Element) node.item( 0 );

                txtVlrLiqCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Pegando o nome do fornecedor

            if ( !consultaFor( sCNPJForCad ) ) {

                Funcoes.mensagemInforma( this, "Fornecedor não identificado!\n"
                        + "Tentaremos coletar os dados do mesmo no xml para\n"
                        + "efeturar o cadastro.\n"
                        + "Caso apareça uma mensagem informando que foi coletado\n"
                        + "os dados, clique no icone para efetuar o cadastro.\n"
                        + "Com o cadastro do Fornecedor efetuado, tentaremos abrir\n"
                        + "o xml novamente, caso não ocorra, volte a abrir o xml e tentar\n"
                        + "a importação." );

                // Collected fields are reset to null first. A read that fails below leaves the
                // later fields null rather than holding values from another file.
                sNomeForCad = null;
                sEndForCad = null;
                sNumForCad = null;
                sComplForCad = null;
                sBairroForCad = null;
                sCEPForCad = null;
                sIEForCad = null;
                sCidForCad = null;
                sUFForCad = null;
                sDDDForCad = null;
                sFoneForCad = null;
                sCodMunForCad = null;

                nodes = doc.getElementsByTagName( "emit" );

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "IE" );

                    Element linha = (Element) node.item( 0 );

                    // IE, xNome, xLgr, xBairro, cMun, xMun, UF and CEP have no local guard, so a
                    // missing one ends collection in the outer catch. Only nro, xCpl and fone fall
                    // back to empty strings.
                    sIEForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "xNome" );

                    Element linha = (Element) node.item( 0 );

                    sNomeForCad = linha.getTextContent();

                    txtRazFor.setVlrString( sNomeForCad );

                }

                nodes = doc.getElementsByTagName( "enderEmit" );

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "xLgr" );

                    Element linha = (Element) node.item( 0 );

                    sEndForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    try {

                        Element elemento = (Element) nodes.item( i );

                        NodeList node = elemento.getElementsByTagName( "nro" );

                        Element linha = (Element) node.item( 0 );

                        sNumForCad = linha.getTextContent();

                    } catch ( Exception e ) {
                        sNumForCad = "";
                    }

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    try {

                        Element elemento = (Element) nodes.item( i );

                        NodeList node = elemento.getElementsByTagName( "xCpl" );

                        Element linha = (Element) node.item( 0 );

                        sComplForCad = linha.getTextContent();

                    } catch ( Exception e ) {
                        sComplForCad = "";
                    }

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "xBairro" );

                    Element linha = (Element) node.item( 0 );

                    sBairroForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "cMun" );

                    Element linha = (Element) node.item( 0 );

                    // Drops the first two digits of the municipality code, e.g. 3550308 becomes
                    // 50308.
                    sCodMunForCad = linha.getTextContent().substring( 2 );

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "xMun" );

                    Element linha = (Element) node.item( 0 );

                    sCidForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "UF" );

                    Element linha = (Element) node.item( 0 );

                    sUFForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "CEP" );

                    Element linha = (Element) node.item( 0 );

                    sCEPForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "fone" );

                    Element linha = (Element) node.item( 0 );

                    try {

                        // The first two digits become the area code and the rest the number, e.g.
                        // 1133334444 gives 11 and 33334444. A missing or one-character phone
                        // leaves both empty.
                        sDDDForCad = linha.getTextContent().substring( 0, 2 );

                        sFoneForCad = linha.getTextContent().substring( 2 );

                    } catch ( Exception e ) {

                        sDDDForCad = "";
                        sFoneForCad = "";

                    }

                }

                Funcoes.mensagemInforma( this, "Informações do Fornecedor coletadas com sucesso!" );

                // Ends without loading items. The collected fields stay in the static members for
                // the supplier registration, and the file has to be opened again afterwards.
                return;

            }
            else { // existe o Fornecedor

                // sUFForCad is static and is assigned in this method only on the collection path.
                // The import continues only when it holds a non-empty value.
                if ( ( sUFForCad != null ) && !sUFForCad.equals( "" ) ) {

                    // A purchase counts as existing when document number, series and supplier code
                    // all match. In that case the import is recorded and the method ends without
                    // loading items.
                    if ( consultaDocCompra( txtDocCompra.getVlrString(),
                            txtSerieCompra.getVlrString(),
                            txtCodFor.getVlrString() ) ) {

                        Funcoes.mensagemInforma( this,
                                "Esta Compra já existe no Sistema, a operação será cancelada!\n"
                                        + "Cód.Compra: " + sCodCompra + " Fornecedor: "
                                        + txtCodFor.getVlrString() + " Série: "
                                        + txtSerieCompra.getVlrString()
                                        + " Nº Documento: " + txtDocCompra.getVlrString() );

                        // When sCodCompra is null or blank, the registration receives purchase
                        // code 0.
                        FuncoesCompras.registraImportacaoNFeDest( con,
                                chavenfe,
                                txtCNPJ.getVlrString().trim(),
                                txtRazFor.getVlrString(),
                                Funcoes.dateToSQLDate( txtDtEmit.getVlrDate() ),
                                txtVlrLiqCompra.getVlrBigDecimal(),
                                Aplicativo.iCodEmp,
                                ListaCampos.getMasterFilial( "CPCOMPRA" ),
                                sCodCompra != null && sCodCompra.trim().length() > 0 ? Integer.parseInt( sCodCompra.trim() ) : 0 );

                        if ( cbMoverPastaImp.getVlrString().equalsIgnoreCase( "S" ) ) {

                            String sMsgMover = moverParaImportados( txtArquivoXML.getVlrString() );

                            // A non-empty return from the move is shown to the user. The method
                            // returns on both paths.
                            if ( !sMsgMover.isEmpty() ) {
                                Funcoes.mensagemInforma( this, sMsgMover );
                                return;
                            }
                        }

                        return;

                    }

                }
                else {

                    Funcoes.mensagemErro( this, "Não foi informado a UF no cadastro do Fornecedor!\n" );
                    return;

                }

            }

            // Product arrays are indexed by the order of prod elements. A note with more than 600
            // items overflows them and ends in the outer catch.
            nodes = doc.getElementsByTagName( "prod" );

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );
                NodeList node = elemento.getElementsByTagName( "cProd" );
                Element linha = (Element) node.item( 0 );

                sCodProdFor[ i ] = linha.getTextContent();

                // qtdprod ends equal to the number of prod elements and sets how far the defaults
                // below are filled.
                qtdprod++;

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "cEANTrib" );

                Element linha = (Element) node.item( 0 );

                sCodBarrProdFor[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "qCom" );

                Element linha = (Element) node.item( 0 );

                sQtdeProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "uCom" );

                Element linha = (Element) node.item( 0 );

                sUNProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vUnCom" );

                Element linha = (Element) node.item( 0 );

                // The unit commercial value seeds both the cost and the price of the item.
                sCustoProd[ i ] = linha.getTextContent();

                sPrecoProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "qTrib" );

                Element linha = (Element) node.item( 0 );

                sQtdeTribProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vProd" );

                Element element = (Element) node.item( 0 );

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "xProd" );

                Element linha = (Element) node.item( 0 );

                sDescProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "NCM" );

                Element linha = (Element) node.item( 0 );

                sNCMProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "CFOP" );

                Element linha = (Element) node.item( 0 );

                sCFOPProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vProd" );

                Element linha = (Element) node.item( 0 );

                sVLRProd[ i ] = linha.getTextContent();

            }

            // Item discount and other charges are optional per item, so absence falls back to 0.00
            // instead of aborting.
            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vDesc" );

                    Element linha = (Element) node.item( 0 );

                    sVLRDescProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRDescProd[ i ] = "0.00";

                }

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vOutro" );

                    Element linha = (Element) node.item( 0 );

                    sVLROUTRASProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLROUTRASProd[ i ] = "0.00";

                }

            }

            // Defaults must be written before the IPI and ICMS readers, which overwrite only the
            // slots they find. The bound includes qtdprod itself, so three products fill slots 0
            // to 3.
            for ( int c = 0; c <= qtdprod; c++ ) {

                sFatorConv[ c ] = "N";

                // Inicializando o IPI com CST 49 e valores zerados

                sCSTIPIProd[ c ] = "49";
                sBASEIPIProd[ c ] = "0.00";
                sPERCIPIProd[ c ] = "0.00";
                sVLRIPIProd[ c ] = "0.00";

                sBASEICMSProd[ c ] = "0.00";
                sBASEICMSSTProd[ c ] = "0.00";
                sVLRICMSSTProd[ c ] = "0.00";

                sPERCICMSProd[ c ] = "0.00";
                sVLRICMSProd[ c ] = "0.00";

                sDescCompra = "0.00";

            }

            // IPI por item

            String[][] ipiItens = ImpostosXml.ipiPorItem( doc );
            // Items beyond the rows returned for IPI keep the CST 49 defaults with zero values.
            // The array length also caps the copy at 600.
            for (int i = 0; i < ipiItens.length && i < sCSTIPIProd.length; i++) {
                sCSTIPIProd[ i ] = ipiItens[ i ][ 0 ];
                sBASEIPIProd[ i ] = ipiItens[ i ][ 1 ];
                sPERCIPIProd[ i ] = ipiItens[ i ][ 2 ];
                sVLRIPIProd[ i ] = ipiItens[ i ][ 3 ];
            }

            // Informações do ICMS

            nodes = doc.getElementsByTagName( "ICMS" );

            // Base do ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                // Every ICMS field has a per-item fallback. An item that lacks a tag gets zero,
                // origin 0, or an empty CST or CSOSN, and the import goes on.
                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vBC" );

                    Element linha = (Element) node.item( 0 );

                    sBASEICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sBASEICMSProd[ i ] = "0.00";

                }

            }

            // Origem

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "orig" );

                    Element linha = (Element) node.item( 0 );

                    sOrigProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sOrigProd[ i ] = "0";

                }

            }

            // CST do ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "CST" );

                    Element linha = (Element) node.item( 0 );

                    sCSTICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    // An item normally carries either CST or CSOSN, so one of the two ends up
                    // empty.
                    sCSTICMSProd[ i ] = "";

                }

            }

            // CSOSN Indicativo

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "CSOSN" );

                    Element linha = (Element) node.item( 0 );

                    sCSOSNProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sCSOSNProd[ i ] = "";

                }

            }

            // Percentual de redução da Base

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "pRedBC" );

                    Element linha = (Element) node.item( 0 );

                    sPERCREDICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sPERCREDICMSProd[ i ] = "0";

                }

            }

            // Percentual de ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "pICMS" );

                    Element linha = (Element) node.item( 0 );

                    sPERCICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sPERCICMSProd[ i ] = "0.00";

                }

            }

            // Valor de ICMS Por item

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vICMS" );

                    Element linha = (Element) node.item( 0 );

                    sVLRICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRICMSProd[ i ] = "0.00";

                }

            }

            // Valor de ICMS ST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vICMSST" );

                    Element linha = (Element) node.item( 0 );

                    sVLRICMSSTProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRICMSSTProd[ i ] = "0.00";

                }

            }

            // Base de ICMS ST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vBCST" );

                    Element linha = (Element) node.item( 0 );

                    sBASEICMSSTProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sBASEICMSSTProd[ i ] = "0.00";

                }

            }

            // Percentual de FCP

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "pFCP" );

                    Element linha = (Element) node.item( 0 );

                    sPERCFCPProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sPERCFCPProd[ i ] = "0.00";

                }

            }

            // Valor do FCP

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vFCP" );

                    Element linha = (Element) node.item( 0 );

                    sVLRFCPProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRFCPProd[ i ] = "0.00";

                }

            }

            // Valor do FCPST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vFCPST" );

                    Element linha = (Element) node.item( 0 );

                    sVLRFCPSTProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRFCPSTProd[ i ] = "0.00";

                }

            }

            // The grid is filled only on the path where the supplier exists and the purchase is
            // new.
            carregaGridManut();

        } catch ( Exception e ) {

            // Parse errors, missing required tags and array overflow all end here, after any
            // fields already set were updated.
            Funcoes.mensagemErro( this, "Erro - Lendo o XML!\n" + e.toString(), true, con, e );

            e.printStackTrace();

        }

    }
}
