/*
 * Rebuilds missing authorised NF-e and NFC-e distribution XML files for sales in a chosen date
 * range, optionally copying them to a user-chosen folder. imprimir selects matching sales and
 * skips any whose distribution file already exists, copying it instead. For the rest it calls
 * geraNomesArquivos, which fills the static path fields, regenerates the signed send XML if
 * absent, and writes a return XML from the stored receipt and protocol. gerarNFeProc then merges
 * the signed send XML and that return XML into the distribution file. Every outcome is appended to
 * a text report that Escreve shows at the end.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.FuncoesNFe400;
import erp.nfe.objetosV400.GerarNFeProc;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingConstants;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Report screen whose imprimir action does the rebuild. It listens for focus so leaving the start
 * date can move the end date.
 */
public class EReemissaoXMLsSai extends ERelatorio implements FocusListener {
    private static final long serialVersionUID = 1L;

    /**
     * Start and end of the period. The constructor fills them with the previous month, and the
     * filter radio chooses which sale date column they bound.
     */
    private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

    private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

    /**
     * Optional filters. A code above zero adds an equality test on the sale; zero or empty leaves
     * that filter out.
     */
    private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

    private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

    private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );

    private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

    private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );

    private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

    /**
     * Never added to the layout. They only hold values from the current row so they can be read
     * back as Date and formatted String when building the return XML.
     */
    private JTextFieldPad txtDtEmitVenda = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

    private JTextFieldPad txtHrEmitVenda = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 );

    private JTextFieldPad txtReciboEnvNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

    private JTextFieldPad txtNProtNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

    /**
     * Parallel lists: label at index i maps to value at index i. imprimir reads the value E, S or
     * D to pick the date column.
     */
    private Vector<String> vLabsFiltro = new Vector<String>();

    private Vector<String> vValsFiltro = new Vector<String>();

    private JRadioGroup<String, String> rgFiltro = null;

    /**
     * Read-only lookups that fill each description field from the typed code. setConexao must give
     * them a connection before they can query.
     */
    private ListaCampos lcCli = new ListaCampos( this );

    private ListaCampos lcPlanoPag = new ListaCampos( this );

    private ListaCampos lcMov = new ListaCampos( this, "TM" );

    /**
     * Kept inactive so it is set only through the two buttons. An empty value means files stay in
     * the default folders.
     */
    private JTextFieldPad txtPastaAlt = new JTextFieldPad( JTextFieldPad.TP_STRING, 200, 0 );

    private JButton btEscolherPasta = new JButton( Icone.novo( "btAbrir.gif" ) );

    private JButton btLimparPasta = new JButton( Icone.novo( "btExcluir.gif" ) );

    private EmissorNFeNFCe400 emissorNFe400 = null;
    
	/**
	 * Static, so these paths are shared by every instance of this screen. geraNomesArquivos fills
	 * them for the current sale, and imprimir and gerarNFeProc then read them. They hold the
	 * previous sale's values until overwritten.
	 */
	private static String arquivoXmlEnvNFe = "";
	
	private static String arquivoXmlEnvNFeAssin = "";
	
	private static String arquivoXmlRetEnvNFe = "";
	
	private static String arquivoXmlConsResEnvNFe = "";
	
	private static String arquivoXmlConsNFe = "";
	
	private static String arquivoXmlNFeProc = "";
	
	private static String arquivoXmlNFeRepos = "";
	
	private static String arquivoErrosValid = "";
	
	private static String nomeArqXmlNFeProc = "";

	private static String nomeArqDANFe = "";
	
	private static String EspNF = "";
	
	private static String tpNF = "";
	
	/**
	 * Static status flags shared by all instances. In this class only bAutorizada and bAutPrim are
	 * assigned, before gerarNFeProc runs.
	 */
	private static boolean bConsultaCad = false;
	
	private static boolean bGerada = false;
	
	private static boolean bAssinada = false;
	
	private static boolean bValidada = false;
	
	private static boolean bAutorizada = false;
	
	private static boolean bAutPrim = false;

	private static boolean bNaoAutorizada = false;
	
	private static boolean bEmProcessamento = false;
	
	private static boolean bCadastrada = false;
	
	private static boolean bDANFEEmit = false;
	
	private static boolean bEnviada = false;
	
	private static boolean bProcessada = false;
	
	private static boolean bGeradaNFeProc = false;
	  
	private static boolean bEmailEnviado = false;
	
	/**
	 * Line separator used for every entry in the report text.
	 */
	private String CR = "\r\n";
	
	/**
	 * Report text that imprimir appends to for each sale. It is never reset, so a second run in
	 * the same window adds its lines after those of the first run.
	 */
	private String sObsImp = new StringBuilder("Relatorio de Inconsistencias").append(this.CR).toString();

    /**
     * Builds the form: three lookups, the date-column radio, period fields, alternative-folder
     * controls, and a default period covering the whole previous month.
     */
    public EReemissaoXMLsSai() {

        setTitulo( "Reemissão de XMLs de Saídas" );

        setAtribos( 50, 50, 380, 350 );

        // Code is the primary key and description the shown field. montaSql builds the lookup
        // query from the table and prefix given; setFK plus setTabelaExterna make typing a code
        // trigger that lookup.
        lcMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
        lcMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
        lcMov.montaSql( false, "TIPOMOV", "EQ" );
        lcMov.setQueryCommit( false );
        lcMov.setReadOnly( true );
        txtCodTipoMov.setNomeCampo( "CodTipoMov" );
        txtCodTipoMov.setFK( true );
        txtCodTipoMov.setTabelaExterna( lcMov );

        lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_PK, false ) );
        lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", ListaCampos.DB_SI, false ) );
        txtCodCli.setTabelaExterna( lcCli );
        txtCodCli.setNomeCampo( "CODCLI" );
        txtCodCli.setFK( true );
        lcCli.setReadOnly( true );
        lcCli.montaSql( false, "CLIENTE", "VD" );

        lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_PK, false ) );
        lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", ListaCampos.DB_SI, false ) );
        txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
        txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );
        txtCodPlanoPag.setFK( true );
        lcPlanoPag.setReadOnly( true );
        lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );

        // The labels Emissão, Saída and Digitação map in order to E, S and D. In imprimir these
        // select DTEMITVENDA, DTSAIDAVENDA and DTINS.
        vLabsFiltro.addElement( "Emissão" );
        vLabsFiltro.addElement( "Saída" );
        vLabsFiltro.addElement( "Digitação" );
        vValsFiltro.addElement( "E" );
        vValsFiltro.addElement( "S" );
        vValsFiltro.addElement( "D" );

        rgFiltro = new JRadioGroup<String, String>( 1, 3, vLabsFiltro, vValsFiltro );
        rgFiltro.setVlrString( "R" );

        JLabelPad lbLinha = new JLabelPad();
        lbLinha.setBorder( BorderFactory.createEtchedBorder() );

        JLabelPad lbPeriodo = new JLabelPad( "Período:", SwingConstants.CENTER );
        lbPeriodo.setOpaque( true );

        adic( rgFiltro, 5, 4, 330, 30, "Filtrar por: " );
        adic( lbPeriodo, 7, 30, 80, 20 );
        adic( lbLinha, 5, 40, 330, 40 );

        adic( new JLabelPad( "De:" ), 10, 50, 30, 20 );
        adic( txtDataini, 40, 50, 97, 20 );
        adic( new JLabelPad( "Até:" ), 152, 50, 37, 20 );
        adic( txtDatafim, 190, 50, 100, 20 );

        adic( new JLabelPad( "Cód.Tp.mov." ), 7, 80, 80, 20 );
        adic( txtCodTipoMov, 7, 100, 80, 20 );
        adic( new JLabelPad( "Descrição do Tipo de movimento" ), 90, 80, 235, 20 );
        adic( txtDescTipoMov, 90, 100, 245, 20 );

        adic( new JLabelPad( "Cód.Cliente" ), 7, 120, 80, 20 );
        adic( txtCodCli, 7, 140, 80, 20 );
        adic( new JLabelPad( "Razão Social do Cliente" ), 90, 120, 200, 20 );
        adic( txtRazCli, 90, 140, 245, 20 );

        adic( new JLabelPad( "Cód.Pl.pag." ), 7, 160, 80, 20 );
        adic( txtCodPlanoPag, 7, 180, 80, 20 );
        adic( new JLabelPad( "Descrição do Plano de pagamento" ), 90, 160, 200, 20 );
        adic( txtDescPlanoPag, 90, 180, 245, 20 );

        adic( new JLabelPad( "Pasta alternativa (opcional -- em branco usa a pasta padrão):" ), 7, 210, 340, 20 );
        txtPastaAlt.setAtivo( false );
        adic( txtPastaAlt, 7, 230, 260, 20 );
        adic( btEscolherPasta, 270, 230, 30, 30 );
        adic( btLimparPasta, 303, 230, 30, 30 );

        btEscolherPasta.setToolTipText( "Escolher pasta alternativa" );
        btLimparPasta.setToolTipText( "Limpar pasta alternativa (volta a usar a pasta padrão)" );

        // Opens a directory-only chooser starting in the system folder. Only an approved choice
        // replaces the alternative folder path; cancelling keeps the old one.
        btEscolherPasta.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent evt ) {

                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                fc.setCurrentDirectory( new File( Aplicativo.pastaSistema ) );

                if ( fc.showOpenDialog( EReemissaoXMLsSai.this ) == JFileChooser.APPROVE_OPTION )
                    txtPastaAlt.setVlrString( fc.getSelectedFile().getPath() );
            }
        } );

        // Clearing the path makes imprimir use the default folders again.
        btLimparPasta.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent evt ) {

                txtPastaAlt.setVlrString( "" );
            }
        } );

        // Worked example: on 15 March, cDataIni moves to 15 February and is set to day 1. cDataFim
        // moves to 15 February and is set to its actual maximum, 28 or 29. The period is then the
        // whole of February.
        GregorianCalendar cDataIni = new GregorianCalendar();
        GregorianCalendar cDataFim = new GregorianCalendar();

        cDataIni.add( Calendar.MONTH, -1 );
        cDataIni.set( Calendar.DATE, cDataFim.getActualMinimum( Calendar.DATE ) );

        cDataFim.add( Calendar.MONTH, -1 );
        cDataFim.set( Calendar.DATE, cDataFim.getActualMaximum( Calendar.DATE ) );

        txtDataini.setVlrDate( cDataIni.getTime() );
        txtDatafim.setVlrDate( cDataFim.getTime() );

        // Only the start date is watched; see focusLost.
        txtDataini.addFocusListener( this );
    }

    /**
     * Runs the rebuild. Sales come from VDVENDA filtered by company, filial, period, optional
     * codes, STATUSNFE='N' and EAD other than 'S'. Each is handled on its own, and errors inside
     * the per-sale block skip just that sale.
     */
    public void imprimir( boolean bVisualizar ) {
    	
        // A period whose end falls before its start is rejected before any query runs.
        if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
            Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
            return;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        StringBuilder sSQL = new StringBuilder();
        StringBuilder sWhere = new StringBuilder();
        
    	// IBGE code of the filial's state, passed to GerarXmlRetorno as the state field of the
    	// rebuilt return XML.
    	String codigoDoEstado = "" + Funcoes.getCodUFIBGE(Funcoes.getUFFilial( Aplicativo.con ) );

        // pasta alternativa de saída -- pode estar vazia (usa a pasta padrão em
        // Aplicativo.pastaXmlProc)
        String sPastaAlt = txtPastaAlt.getVlrString().trim();
        // The folder and its parents are created once before the loop, so both copies and rebuilt
        // files can be written into it.
        boolean bTemPastaAlt = !sPastaAlt.isEmpty();
        if ( bTemPastaAlt )
            new File( sPastaAlt ).mkdirs();

        int iparam = 1;

        try {

            // Codes are integers read from the fields, so they are appended straight into the SQL.
            // The other values are bound as parameters.
            if ( txtCodTipoMov.getVlrInteger() > 0 )
                sWhere.append( " AND V.CODTIPOMOV=" ).append( txtCodTipoMov.getVlrInteger() );

            if ( txtCodCli.getVlrInteger() > 0 )
                sWhere.append( " AND V.CODCLI = " ).append( txtCodCli.getVlrInteger() );

            if ( txtCodPlanoPag.getVlrInteger() > 0 )
                sWhere.append( " AND V.CODPLANOPAG = " ).append( txtCodPlanoPag.getVlrInteger() );

            sSQL.append( "SELECT V.CODVENDA, V.CODTIPOMOV, V.SERIE, V.CODDOCFISC, V.DOCVENDA, V.CHAVENFECTE, V.DTEMITVENDA, V.HREMITVENDA, V.RECIBOENVNFE, V.NPROTNFE " );
            sSQL.append( "FROM VDVENDA V " );
            sSQL.append( "INNER JOIN VDCLIENTE C ON (C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI) " );
            sSQL.append( "INNER JOIN FNPLANOPAG PG ON (PG.CODEMP=V.CODEMPPG AND PG.CODFILIAL=V.CODFILIALPG AND PG.CODPLANOPAG=V.CODPLANOPAG) " );
            sSQL.append( "INNER JOIN EQTIPOMOV TM ON (TM.CODTIPOMOV=V.CODTIPOMOV AND TM.CODFILIAL=V.CODFILIALTM AND TM.CODEMP=V.CODEMPTM) " );
            sSQL.append( "WHERE V.CODEMP=? AND V.CODFILIAL=? " );

            // Adds the two date placeholders that become parameters 3 and 4 below. The radio value
            // picks the column compared with the period.
            if ( rgFiltro.getVlrString().equals( "E" ) ) {
                sSQL.append( "AND V.DTEMITVENDA BETWEEN ? AND ? " );
            }
            else if ( rgFiltro.getVlrString().equals( "S" ) ) {
                sSQL.append( "AND V.DTSAIDAVENDA BETWEEN ? AND ? " );
            }
            else if ( rgFiltro.getVlrString().equals( "D" ) ) {
                sSQL.append( "AND V.DTINS BETWEEN ? AND ? " );
            }

            // Limits the query to sales with STATUSNFE 'N' and skips any already marked EAD='S'. A
            // NULL EAD counts as 'N' through COALESCE, so fresh sales are included.
            sSQL.append( "AND V.STATUSNFE='N' " );
            sSQL.append( "AND COALESCE(V.EAD,'N')<>'S' " );
            sSQL.append( sWhere );
            sSQL.append( " ORDER BY V.CODVENDA " );

            // Parameters are bound in placeholder order: company, filial from getMasterFilial,
            // start date, end date.
            ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
            ps.setInt( iparam++, Aplicativo.iCodEmp );
            ps.setInt( iparam++, ListaCampos.getMasterFilial( "VDVENDA" ) );
            ps.setDate( iparam++, Funcoes.strDateToSqlDate( txtDataini.getVlrString() ) );
            ps.setDate( iparam++, Funcoes.strDateToSqlDate( txtDatafim.getVlrString() ) );

            rs = ps.executeQuery();

            // Sales are processed in CODVENDA order. Each row either copies an existing file,
            // rebuilds one, or logs an error and moves on.
            while ( rs.next() ) {

                int iCodVenda = rs.getInt( "CODVENDA" );
                String sCodDocFisc = rs.getString( "CODDOCFISC" );
                // The key from getChaveVenda names the default distribution file. The path is the
                // default folder, then the emission month as MMAAAA from dataMMAAAA, then key plus
                // -nfe.xml for code 55 or -nfce.xml for code 65.
                String chaveNFe = FuncoesVendas.getChaveVenda( con, iCodVenda );
                String sMesAno = Funcoes.dataMMAAAA( rs.getDate( "DTEMITVENDA" ) );

                if ( sCodDocFisc.equals( "55" ) ) {
                    EspNF = "NFe";
                    arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
                }
                else if ( sCodDocFisc.equals( "65" ) ) {
                    EspNF = "NFCe";
                    arquivoXmlNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + sMesAno + "/" + chaveNFe + "-nfce.xml";
                }

                // --- já existe na pasta padrão? então só copia para a pasta
                // alternativa, se houver ---
                String sArquivoPadrao = arquivoXmlNFeProc;
                File fArq1 = new File( sArquivoPadrao );

                // An existing distribution file is never rebuilt. It is only logged and, when an
                // alternative folder is set, copied there with its file name kept, overwriting any
                // file of that name.
                if ( fArq1.exists() ) {
                    sObsImp = sObsImp + "xml da Venda " + String.valueOf( iCodVenda ) + " já existe: " + sArquivoPadrao + this.CR;

                    if ( bTemPastaAlt ) {
                        String sDestinoCopia = sPastaAlt + "/" + fArq1.getName();
                        try {
                            java.nio.file.Files.copy( java.nio.file.Paths.get( sArquivoPadrao ),
                                    java.nio.file.Paths.get( sDestinoCopia ), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
                            sObsImp = sObsImp + "  copiado para: " + sDestinoCopia + this.CR;
                        } catch ( Exception erroCopia ) {
                            sObsImp = sObsImp + "  ERRO ao copiar para " + sDestinoCopia + ": " + erroCopia.getMessage() + this.CR;
                        }
                    }
                    // Existing files do not reach setEAD, so such a sale is not marked and matches
                    // the query again on later runs.
                    continue;
                }

                // --- não existe: reconstrói o procNFe ---
                Aplicativo.IDarqXml = "E" + Funcoes.strZero( String.valueOf( Aplicativo.iCodEmp ), 3 ) + "F"
                        + Funcoes.strZero( String.valueOf( Aplicativo.iCodFilial ), 3 ) + "S"
                        + Funcoes.strZero( rs.getString( "SERIE" ), 3 ) + "D" + Funcoes.strZero( rs.getString( "DOCVENDA" ), 9 );

                // Fills the static paths from series, document code, number and CHAVENFECTE. It
                // sets arquivoXmlNFeProc to a path without the month folder, which the next
                // statement overrides.
                geraNomesArquivos( rs.getString( "SERIE" ), rs.getString( "CODDOCFISC" ), rs.getString( "DOCVENDA" ), rs.getString( "CHAVENFECTE" ) );

                // --- xml reconstruído vai direto para a pasta alternativa; sem ela, para a pasta do mês ---
                arquivoXmlNFeProc = bTemPastaAlt ? sPastaAlt + "/" + nomeArqXmlNFeProc : sArquivoPadrao;

                // The signed send XML is the input for both the return XML and the distribution
                // file. It is regenerated only when missing.
                File fArq0 = new File( arquivoXmlEnvNFeAssin );

                if ( fArq0.exists() ) {
                    sObsImp = sObsImp + "xml de envio da Venda " + String.valueOf( iCodVenda ) + " já existe: " + arquivoXmlNFeProc + this.CR;
                }
                else {
                    emissorNFe400 = null;
                    // Emitter for this sale's document code and type of movement, configured then
                    // asked to generate the send XML. These calls are outside the per-sale try, so
                    // an exception here ends the loop through the outer catch.
                    emissorNFe400 = new EmissorNFeNFCe400( this, rs.getString( "CODDOCFISC" ), "V", rs.getString( "CODTIPOMOV" ) );

                    emissorNFe400.setCon( con );
                    emissorNFe400.setTpNF( "1" );
                    emissorNFe400.setAtualizaDatas( false );
                    emissorNFe400.setParametrosAplic();
                    emissorNFe400.setRsdaVenda( rs.getInt( "CODVENDA" ) );
                    emissorNFe400.montaParamNFe( Aplicativo.IDarqXml, rs.getInt( "CODVENDA" ) );
                    emissorNFe400.setEmitirDANFe( false );
                    emissorNFe400.setNivelMensagens( 0 );
                    emissorNFe400.gerarXMLEnvNFe();
                }

                emissorNFe400 = null;

                // This assignment comes after arquivoXmlNFeProc was built, so it does not change
                // where the current sale's file is written.
                nomeArqXmlNFeProc = FuncoesVendas.getChaveVenda( con, rs.getInt( "CODVENDA" ) ) + "-nfe.xml";
                tpNF = "1";

                // Copies stored emission date and time, receipt number and protocol number into
                // the holder fields. The return XML is rebuilt from these values, not from a new
                // query to the tax service.
                txtDtEmitVenda.setVlrDate( rs.getDate( "DTEMITVENDA" ) );
                txtHrEmitVenda.setVlrTime( rs.getTime( "HREMITVENDA" ) );
                txtReciboEnvNFe.setVlrString( rs.getString( "RECIBOENVNFE" ) );
                txtNProtNFe.setVlrString( rs.getString( "NPROTNFE" ) );

                // Reads the signed send XML and takes its digest value. It then builds a return
                // XML from receipt, state code, emission date and time, protocol, CHAVENFECTE and
                // digest, and writes it where gerarNFeProc expects it.
                String xmlNFe = "";
                try {
                    xmlNFe = FuncoesNFe400.arqXmlToString( arquivoXmlEnvNFeAssin );
                    FuncoesNFe400.obtemDadosNFe( xmlNFe );
                    FuncoesNFe400.getchNFe();
                    String dataReceb = FuncoesNFe400.formatarDataNFe310( txtDtEmitVenda.getVlrDate(), txtHrEmitVenda.getVlrString() );
                    String digestValue = FuncoesNFe400.getDigestValue( xmlNFe );
                    String xml = FuncoesNFe400.GerarXmlRetorno( txtReciboEnvNFe.getVlrString(), codigoDoEstado, dataReceb, txtNProtNFe.getVlrString(), rs.getString( "CHAVENFECTE" ),
                            digestValue );
                    Funcoes.gravaArq( arquivoXmlConsResEnvNFe, xml );
                    // bAutPrim is read by gerarNFeProc to choose its branch.
                    bAutorizada = true;
                    bAutPrim = true;

                    // On failure the sale is logged and skipped before setEAD, so it stays
                    // eligible for a later run.
                    if ( !gerarNFeProc(iCodVenda, rs.getString("CODDOCFISC")) ) {
                        sObsImp = sObsImp + "ERRO ao reconstruir xml da Venda " + String.valueOf( iCodVenda ) + ": " + arquivoXmlNFeProc + this.CR;
                        continue;
                    }

                    sObsImp = sObsImp + "xml da Venda " + String.valueOf( iCodVenda ) + " reconstruido: " + arquivoXmlNFeProc + this.CR;

                } catch ( Exception erro ) {
                    Funcoes.mensagemErro( this, "Erro gerando XML!\n" + erro.getMessage(), true, con, erro );
                    erro.printStackTrace();
                    // Any exception while reading or building the XML shows an error for this sale
                    // and continues with the next. That sale is not marked.
                    continue;
                }

                // The sale is marked EAD='S' only when the rebuild succeeded. The query excludes
                // EAD='S', so a later run will not pick this sale again.
                FuncoesVendas.setEAD( con, "V", iCodVenda, "S" );
            }

            // Reached after all rows are processed.
            Funcoes.mensagemInforma( this, "Processo de recuperação concluído!!" );
            
    		// Because sObsImp starts with its heading line, this test passes and the report is
    		// written and shown on every completed run.
    		if(!this.sObsImp.equals( "" )) {
    			this.Escreve(this.sObsImp);
    		}
            
            return;
        } catch ( Exception err ) {
            // Catches errors outside the per-sale try, such as the query or the emitter calls. The
            // run stops here without writing the report.
            Funcoes.mensagemErro( this, "Erro na consulta da tabela de Vendas!\n" + err.getMessage(), true, con, err );
            err.printStackTrace();
            
        }
    }

    /**
     * Derives every file path for one document into the static fields. Code 55 uses the NF-e
     * folders and suffix -nfe.xml, and code 65 the NFC-e folders and -nfce.xml. Any other code
     * leaves the previous paths in place.
     */
    public void geraNomesArquivos( String serie, String sCodDocFisc, String nNF, String chaveNFe ) {

        try {
            // A missing key only raises a message. Execution continues and the paths are still
            // built with the empty or null key in the name.
            if ( ( chaveNFe == null ) || ( chaveNFe.equals( "" ) ) ) {
                Funcoes.mensagemErro( this, "Documento não possui Chave de acesso!" );
            }

            // The identifier is E + company + F + filial + S + series + D + document number, each
            // zero-padded: 3, 3, 3 and 9 digits. Send, return, query and error-file names embed
            // it.
            Aplicativo.IDarqXml = "E" + Funcoes.strZero( String.valueOf( Aplicativo.iCodEmp ), 3 ) + "F"
                    + Funcoes.strZero( String.valueOf( Aplicativo.iCodFilial ), 3 ) + "S" + FuncoesNFe400.lpadTo( serie, 3, '0' ) + "D"
                    + FuncoesNFe400.lpadTo( String.valueOf( nNF ), 9, '0' );

            // NF-e branch. Signed send, return, query and validation-error files go through
            // arquivoMes on the NF-e send and query folders. The distribution and repository
            // copies are named by access key.
            if ( sCodDocFisc.equals( "55" ) ) {
                EspNF = "NFe";   

                arquivoXmlEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, null, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml" );
                arquivoXmlEnvNFeAssin = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, null, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml" );
                arquivoXmlRetEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, null, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml" );
                arquivoXmlConsResEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlCons, null, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "" + "-nfe.xml" );                
                arquivoXmlConsNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlCons, null, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "" + "-nfe.xml" );
                // Unlike the per-month path built in imprimir, this path has no month folder.
                // imprimir replaces it right after this method returns.
                arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + chaveNFe + "-nfe.xml";
                arquivoXmlNFeRepos = Aplicativo.pastaXmlRepos + "/" + chaveNFe + "-nfe.xml";
                arquivoErrosValid = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, null, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt" );                
                
                // Bare file name, joined by imprimir to the alternative folder when one is set.
                nomeArqXmlNFeProc = chaveNFe + "-nfe.xml";

                // Reads the screen's movement-type filter, not the sale's own type, to choose the
                // label.
                String sTipoDoc = " VENDA ";
                if ( txtCodTipoMov.getVlrString().equals( "603" ) ) {
                    sTipoDoc = " DEVOLUÇÃO ";
                }
                else if ( txtCodTipoMov.getVlrString().equals( "608" ) ) {
                    sTipoDoc = " REMESSA ";
                }
                else if ( txtCodTipoMov.getVlrString().equals( "613" ) ) {
                    sTipoDoc = " SUBSTITUIÇÃO ";
                }
            }
            else if ( sCodDocFisc.equals( "65" ) ) {
                // NFC-e branch: same files as above but in the NFC-e folders, with suffix
                // -nfce.xml.
                EspNF = "NFCe";
                arquivoXmlEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, null, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml" );
                arquivoXmlEnvNFeAssin = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, null, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml" );
                arquivoXmlRetEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, null, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml" );
                arquivoXmlConsResEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlConsNFCe, null, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "" + "-nfce.xml" );                
                arquivoXmlConsNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlConsNFCe, null, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "" + "-nfce.xml" );
                arquivoXmlNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + chaveNFe + "-nfce.xml";
                arquivoXmlNFeRepos = Aplicativo.pastaXmlReposNFCe + "/" + chaveNFe + "-nfce.xml";
                arquivoErrosValid = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, null, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt" );                
                nomeArqXmlNFeProc = chaveNFe + "-nfce.xml";
            }

            nomeArqDANFe = nomeArqDANFe.replace( "/", "" );
            nomeArqDANFe = nomeArqDANFe.replace( "\"", "" );
            nomeArqDANFe = nomeArqDANFe.replace( "&", "" );
            // Logs the identifier together with the NF-e send folder, even in the NFC-e branch.
            Aplicativo.setOcorr( "Gerando a EnviNFe ID: " + Aplicativo.IDarqXml + " na pasta: " + Aplicativo.pastaXmlEnv );
        } catch ( Exception e ) {
            Funcoes.mensagemErro( this, "Erro - Gerando nomes dos arquivos!\n" + e.toString(), true, con, e );
            e.printStackTrace();
        }
    }
    
    /**
     * Gera o XML de distribuição da NF-e/NFC-e.
     */
    private boolean gerarNFeProc( int iCodVenda, String sCodDocFisc) {
        // Returns true only after the distribution XML was built and both files were written. An
        // empty result or any exception gives false, which imprimir logs as a rebuild error.
        boolean bRetorno = false;
        
        try {
            // NivelMensagens above 0 shows a progress message, and above 1 also a message with the
            // output path.
            if ( Aplicativo.NivelMensagens > 0 ) {
                Funcoes.mensagemTemp( "Gerando a " + EspNF + " de distribuição - Aguarde...", "Emissor " + EspNF, 2 );
            }
            Aplicativo.setOcorr( "Gerando a " + EspNF + " de distribuição ID: " + Aplicativo.IDarqXml );
            GerarNFeProc gerarNFeProc = new GerarNFeProc();
            String xmlNFeProc = "";
            // Both branches pass the signed send XML and the rebuilt return XML written by
            // imprimir. The class uses them to build the distribution XML for the given document
            // code.
            if ( bAutPrim ) {
                xmlNFeProc = gerarNFeProc.gerarXmlNFeProc( arquivoXmlEnvNFeAssin, arquivoXmlConsResEnvNFe, sCodDocFisc );
            }
            else {
                xmlNFeProc = gerarNFeProc.gerarXmlNFeProc( arquivoXmlEnvNFeAssin, arquivoXmlConsResEnvNFe, sCodDocFisc );
            }
            // An empty string from the generator means failure; nothing is written.
            if ( xmlNFeProc.equals( "" ) ) {
                return false;
            }

            // Writes the same content twice: to arquivoXmlNFeProc, which is the alternative or
            // per-month default path set in imprimir, and to the repository path from
            // geraNomesArquivos.
            Funcoes.gravaArq( arquivoXmlNFeProc, xmlNFeProc );
            Funcoes.gravaArq( arquivoXmlNFeRepos, xmlNFeProc );
            if ( Aplicativo.NivelMensagens > 1 ) {
                Funcoes.mensagemTemp( EspNF + " de distribuição gerada em:\n" + arquivoXmlNFeProc, "Emissor " + EspNF, 2 );
            }
            bRetorno = true;
        } catch ( Exception e ) {
            Funcoes.mensagemErro( null, "Erro - Gerando NFeProc da " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(), true, con, e );
            Aplicativo.setOcorr( "Erro - Gerando a " + EspNF + " de distribuição ID: " + Aplicativo.IDarqXml );
            e.printStackTrace();
        }
        return bRetorno;
    }
    
	/**
	 * Static, so it uses no screen state and gets its parent as null. It tells the user, writes
	 * the text to export.txt in the system folder and opens it. Errors are only printed.
	 */
	public static void Escreve(String cont) {
		try {
			String arquivo = Aplicativo.pastaSistema + "/export.txt";
			Funcoes.mensagemInforma(null, "A Exportação fez algumas observações importantes e gravou no arquivo:\n"
					+ arquivo + " e será visualizado a seguir.");
			Funcoes.gravaArq(arquivo, cont);
			Funcoes.mostraArq(arquivo, "Visualização das observações");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Passes the connection to the three lookups, which cannot fill their descriptions without it,
     * then puts focus on the start date.
     */
    @Override
    public void setConexao( Connection cn ) {

        super.setConexao( cn );
        lcCli.setConexao( cn );
        lcPlanoPag.setConexao( cn );
        lcMov.setConexao( cn );
        txtDataini.requestFocus();
    }

    /**
     * Required by FocusListener; gaining focus needs no action.
     */
    public void focusGained( FocusEvent fevt ) {

    }

    /**
     * When the start date loses focus with a value, the end date moves to the last day of that
     * month. For example, a start of 10 April gives an end of 30 April. An empty start date leaves
     * the end date unchanged.
     */
    public void focusLost( FocusEvent fevt ) {

        if ( fevt.getSource() == txtDataini && txtDataini.getVlrDate() != null ) {
            GregorianCalendar cDataFim = new GregorianCalendar();
            cDataFim.setTime( txtDataini.getVlrDate() );
            cDataFim.set( Calendar.DATE, cDataFim.getActualMaximum( Calendar.DATE ) );
            txtDatafim.setVlrDate( cDataFim.getTime() );
        }
    }
}
