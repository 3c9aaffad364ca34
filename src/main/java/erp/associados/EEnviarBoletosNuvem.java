/*
 * Copies receivable installments that carry boleto data from the local database into a cobranca
 * table of a MySQL database, one row per installment. The constructor builds the form, loads the
 * boleto model lookup, fills the emission range with the current month and opens the MySQL
 * connection that every later cloud access uses. The send button runs enviar. It validates the
 * form, lets montaSQL rebuild the shared query, binds parameters in the same order, reads each
 * row's client with getDadosAssociado and inserts the installment unless the cloud already holds
 * its CODREC and NPARCITREC. New rows take IDCOBRA and SEQUENCIA as one past the current cloud
 * maxima.
 */
package erp.associados;

import erp.funcoes.Funcoes;
import erp.funcoes.MakerSQL;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Envia os boletos do período para o banco de dados da nuvem.
 */
public class EEnviarBoletosNuvem extends EFilho implements ActionListener, KeyListener, FocusListener {


	private static final long serialVersionUID = 1L;

	private JPanelPad pinGera = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Key of the lcModBol lookup; enviar refuses to run while it is empty and binds its value as
	 * the last query parameter, MB.CODMODBOL.
	 */
	public JTextFieldPad txtCodModBol = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * txtImpInst, txtPreImpModBol and txtClassModBol are filled by lcModBol along with the
	 * description, but montaTela never places them on the form.
	 */
	private JTextFieldPad txtImpInst = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	
	private JTextFieldFK txtPreImpModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldFK txtClassModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );

	/**
	 * Each date pair becomes a BETWEEN filter; a pair is applied only when its end field is
	 * filled, and enviar rejects a pair with just one end.
	 */
	private JTextFieldPad txtDatainiEmis = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatafimEmis = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatainiVenc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatafimVenc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JButton btGerar = new JButton( "Enviar agora!", Icone.novo( "btExecuta.gif" ) );

	private ListaCampos lcModBol  = new ListaCampos( this );

	/**
	 * Its value at montaTela time is put into txtCodModBol before the lookup first loads.
	 */
	private int iCodModBol;

	/**
	 * Client data copied into each cloud row; getDadosAssociado overwrites them for every result
	 * row, and until its first call all of them except sInscCli are null.
	 */
	private String sPessoaCli, sRazCli, sEndCli, sNumCli, sComplCli, sBairCli, sCidCli, sCepCli, sUfCli, sCpfCli, sRgCli, sCnpjCli,sInscCli="";

	private String sTodasParc = "";
	
	/**
	 * Shared query buffer; montaSQL empties and refills it on every send, and enviar prepares its
	 * text right after.
	 */
	private StringBuffer sSQL = new StringBuffer();
  
	/**
	 * Opened once by the constructor and reused for every cloud lookup and insert while the window
	 * is open; null if opening failed.
	 */
	private Connection conMySQL = null;

	public EEnviarBoletosNuvem() {

		super( true );
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );

		pnRod.add( btSair, BorderLayout.EAST );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinGera, BorderLayout.CENTER );

		setAtribos( 50, 50, 370, 300 );
		setTitulo( "Enviar Boletos para o banco de dados da nuvem" );
		// Lookup fields are registered before montaTela, which sets txtCodModBol and asks lcModBol
		// to load data.
		montaListaCampos();
		montaTela();
		conMySQL=conexaoMySQL();
	}
	
	private void montaListaCampos() {

		// CodModBol is the key; the other four fields are only filled from the matching MODBOLETO
		// row.
		lcModBol.add( new GuardaCampo( txtCodModBol, "CodModBol", "Cód.Mod.bol.", ListaCampos.DB_PK, true ) );
		lcModBol.add( new GuardaCampo( txtImpInst, "ImpInfoParc", "Imp.Info.", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtDescModBol, "DescModBol", "Descrição do Modelo de boleto/DP", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtPreImpModBol, "PreImpModBol", "Pré-impr.", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtClassModBol, "ClassModBol", "Classe do modelo", ListaCampos.DB_SI, false ) );
		lcModBol.setReadOnly( true );
		lcModBol.montaSql( false, "MODBOLETO", "FN" );
		
		// Binding the text field to the lookup as a foreign key makes entering a code fill the
		// description fields.
		txtCodModBol.setTabelaExterna( lcModBol );
		txtCodModBol.setFK( true );
		txtCodModBol.setNomeCampo( "CodModBol" );
		// The lookup runs on the application-wide connection, set after its SQL has been built.
		lcModBol.setConexao( Aplicativo.con );
		
	}

	private void montaTela() {
				
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		pinGera.adic( new JLabelPad( "Período de emissão:" ), 7, 0, 200, 20 );
		pinGera.adic( lbLinha, 7, 20, 300, 35 );
		pinGera.adic( new JLabelPad( "De:" ), 15, 30, 30, 20 );
		pinGera.adic( txtDatainiEmis, 45, 30, 95, 20 );
		pinGera.adic( new JLabelPad( "Até:" ), 145, 30, 30, 20 );
		pinGera.adic( txtDatafimEmis, 175, 30, 95, 20 );

		JLabelPad lbLinha1 = new JLabelPad();
		lbLinha1.setBorder( BorderFactory.createEtchedBorder() );
		
		pinGera.adic( new JLabelPad( "Período de vencimento:" ), 7, 60, 200, 20 );
		pinGera.adic( lbLinha1, 7, 80, 300, 35 );
		pinGera.adic( new JLabelPad( "De:" ), 15, 90, 30, 20 );
		pinGera.adic( txtDatainiVenc, 45, 90, 95, 20 );
		pinGera.adic( new JLabelPad( "Até:" ), 145, 90, 30, 20 );
		pinGera.adic( txtDatafimVenc, 175, 90, 95, 20 );

		pinGera.adic( new JLabelPad( "Cód.Mod.bol." ), 7, 120, 80, 20 );
		pinGera.adic( txtCodModBol, 7, 140, 80, 20 );
		// Loading right after placing the code field shows the model's description as soon as the
		// window opens.
		txtCodModBol.setVlrInteger( new Integer( iCodModBol ) );
		lcModBol.carregaDados( false );
		pinGera.adic( new JLabelPad( "Descrição do Modelo de boleto/DP" ), 90, 120, 300, 20 );
		pinGera.adic( txtDescModBol, 90, 140, 250, 20 );
		 

		pinGera.adic( btGerar, 7, 180, 180, 30 );

		// Both calendars start at the current moment; adding zero months keeps them in this month,
		// so cDataIni becomes its first day and cDataFim its last, e.g. 1 to 30 in a 30-day month,
		// with the time of day unchanged.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add( Calendar.MONTH, 0 );
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );
		cDataFim.add( Calendar.MONTH, 0 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		txtDatainiEmis.setVlrDate( cDataIni.getTime() );
		txtDatafimEmis.setVlrDate( cDataFim.getTime() );
		
		// focusGained and focusLost are empty, so this registration has no effect on the date.
		txtDatainiEmis.addFocusListener( this );
		
		btGerar.addActionListener( this );

	}
	
	
	/**
	 * Builds one query joining each installment to its receivable, client, currency, bank, boleto
	 * model, model item, account, collection wallet and preferences, with DESCLOTEAM from a
	 * subquery. Placeholders appear as company, filial, optional emission pair, optional due pair,
	 * then model code; enviar must bind them in this order.
	 */
	private void montaSQL() {
	  sSQL.delete( 0, sSQL.length() );
	  sSQL.append( "SELECT ITR.DTVENCITREC, ITR.DTITREC AS DTEMITVENDA, ITR.NPARCITREC, ITR.VLRITREC, ITR.VLRAPAGITREC, ITR.VLRPARCITREC, " );
	  sSQL.append( "ITR.VLRDESCITREC, ITR.VLRJUROSITREC, ITR.VLRMULTAITREC, ITR.CODBANCO, ITR.OBSITREC OBS, ITR.DESCPONT, " );
	  sSQL.append( "ITR.NUMBOLETOITREC, ITR.CODBARBOLETO, ITR.LINHADIGBOLETO, ITR.DOCBOLETO, ITR.IDENTPARCELAS, " );
	  sSQL.append( "R.DOCREC, R.CODREC, R.NROPARCREC, R.CODVENDALOTE, R.CODLOTEAM, R.CODQUADRA, R.CODLOTE, " );
	  sSQL.append( "C.CODCLI, C.NOMECLI, C.RAZCLI, C.CPFCLI, C.CNPJCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, C.CEPCLI, C.BAIRCLI, C.INSCCLI, C.EMAILCLI, " );
	  sSQL.append( "C.CIDCLI, C.UFCLI, C.ENDCOB, C.NUMCOB, C.COMPLCOB, C.CEPCOB, C.BAIRCOB, C.CIDCOB, C.UFCOB, C.PESSOACLI, " );
	  sSQL.append( "M.CODFBNMOEDA, " );
	  sSQL.append( "B.DVBANCO, B.IMGBOLBANCO LOGOBANCO01, B.IMGBOLBANCO LOGOBANCO02, B.IMGBOLBANCO LOGOBANCO03, B.IMGBOLBANCO LOGOBANCO04, " );
	  sSQL.append( "MB.PREIMPMODBOL, MB.ESPDOCMODBOL ESPDOC, MB.ACEITEMODBOL ACEITE, MB.MDECOB, MB.NUMCONTA, MB.DESCLPMODBOL, MB.INSTPAGMODBOL, MB.CODMODBOL, " );
	  sSQL.append( "IM.CONVCOB, IM.CODCARTCOB, IM.DVCONVCOB, " );
	  sSQL.append( "CT.AGENCIACONTA, CT.CODMOEDA, " );
	  sSQL.append( "TCO.VARIACAOCARTCOB, " );
	  sSQL.append( "P.TAXJUROSBOLETO, " );
	  sSQL.append( "( SELECT LO.DESCLOTEAM FROM LTLOTEAMENTO LO WHERE LO.CODLOTEAM=R.CODLOTEAM AND LO.CODFILIAL=R.CODFILIALLT AND LO.CODEMP=R.CODEMPLT ) DESCLOTEAM " );
	  sSQL.append( "FROM FNITRECEBER ITR, FNRECEBER R, VDCLIENTE C, FNMOEDA M, FNBANCO B, FNMODBOLETO MB, " );
	  sSQL.append( "FNITMODBOLETO IM, FNCONTA CT, FNCARTCOB TCO, SGPREFERE1 P " );
	  sSQL.append( "WHERE " );      
	  sSQL.append( "ITR.CODEMP=? AND ITR.CODFILIAL=? " );

	  // Only the end field is tested here, because enviar has already rejected a range with just
	  // one end.
	  if( txtDatafimEmis.getVlrString().length() > 0 ) {
	    sSQL.append( "AND ITR.DTITREC BETWEEN ? AND ? " );
	  }

	  if( txtDatafimVenc.getVlrString().length() > 0 ) {
	    sSQL.append( "AND ITR.DTVENCITREC BETWEEN ? AND ? " );	  
	  }

	  // Only installments in one of these three status codes are sent.
	  sSQL.append( "AND ITR.STATUSITREC IN ('R1','RL','RB') " );

	  sSQL.append( "AND R.CODEMP=ITR.CODEMP AND R.CODFILIAL=ITR.CODFILIAL AND R.CODREC=ITR.CODREC " );

	  sSQL.append( "AND C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI " );
	  // The currency is reached through the account CT of the boleto model, not through the
	  // installment.
	  sSQL.append( "AND M.CODEMP=CT.CODEMPMA AND M.CODFILIAL=CT.CODFILIALMA AND M.CODMOEDA=CT.CODMOEDA " );
	  sSQL.append( "AND B.CODEMP=ITR.CODEMPBO AND B.CODFILIAL=ITR.CODFILIALBO AND B.CODBANCO=ITR.CODBANCO " );
	  sSQL.append( "AND MB.CODEMP=R.CODEMP AND MB.CODFILIAL=R.CODFILIAL AND MB.CODMODBOL=? " );
	  sSQL.append( "AND IM.CODEMP=MB.CODEMP AND IM.CODFILIAL=MB.CODFILIAL AND IM.CODMODBOL=MB.CODMODBOL " );
	  // The model item must match the installment's bank and wallet, so an installment whose bank
	  // or wallet is not configured in the chosen model is left out of the result.
	  sSQL.append( "AND IM.CODEMPBO=ITR.CODEMPBO AND IM.CODFILIALBO=ITR.CODFILIALBO AND IM.CODBANCO=ITR.CODBANCO " );
	  sSQL.append( "AND IM.CODEMPCB=ITR.CODEMPCB AND IM.CODFILIALCB=ITR.CODFILIALCB AND IM.CODCARTCOB=ITR.CODCARTCOB " );
	  sSQL.append( "AND CT.CODEMP=MB.CODEMPCC AND CT.CODFILIAL=MB.CODFILIALCC AND CT.NUMCONTA=MB.NUMCONTA " );
	  sSQL.append( "AND TCO.CODEMP=ITR.CODEMPCB AND TCO.CODFILIAL=ITR.CODFILIALCB AND TCO.CODCARTCOB=ITR.CODCARTCOB AND TCO.CODBANCO=ITR.CODBANCO " );
	  sSQL.append( "AND P.CODEMP=R.CODEMP AND P.CODFILIAL=R.CODFILIAL " );
	}


	public void enviar(){
	  	   
		if ( txtCodModBol.getVlrString().equals( "" ) ) {
			Funcoes.mensagemInforma( this, "Modelo de Boleto/DP não selecionado!" );
			txtCodModBol.requestFocus();
			return;
		}
		
		// Each range must have both ends or none; this runs before the order checks so getVlrDate
		// is never compared against an empty start.
		if( ( txtDatafimEmis.getVlrString().length() > 0 && txtDatainiEmis.getVlrString().length() == 0 ) || ( txtDatainiEmis.getVlrString().length() > 0 && txtDatafimEmis.getVlrString().length() == 0 ) ) {
			Funcoes.mensagemInforma( this, "Data de vencimento não informada corretamente!" );
			return;
		}
		
		if( ( txtDatafimVenc.getVlrString().length() > 0 && txtDatainiVenc.getVlrString().length() == 0 ) || ( txtDatainiVenc.getVlrString().length() > 0 && txtDatafimVenc.getVlrString().length() == 0 ) ) {
			Funcoes.mensagemInforma( this, "Data de emissão não informada corretamente!" );
			return;			
		}
		
		// before is strict, so equal start and end dates are accepted as a one-day range.
		if ( txtDatafimEmis.getVlrString().length() > 0 ) {
			if ( txtDatafimEmis.getVlrDate().before( txtDatainiEmis.getVlrDate() ) ) {
				Funcoes.mensagemInforma( this, "Data de emissão final menor que a data inicial!" );
				return;
			}
		}
				
		if ( txtDatafimVenc.getVlrString().length() > 0 ) {
			if ( txtDatafimVenc.getVlrDate().before( txtDatainiVenc.getVlrDate() ) ) {
				Funcoes.mensagemInforma( this, "Data de vencimento final menor que a data inicial!" );
				return;
			}
		}		

		montaSQL();

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			int ind = 1;

			ps = con.prepareStatement( sSQL.toString(),ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			// Binding follows montaSQL's placeholder order: with both ranges filled seven
			// parameters are set, with neither only three.
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" )  );
			if ( txtDatafimEmis.getVlrString().length() > 0 ) {
				ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatainiEmis.getVlrDate() ) );
				ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafimEmis.getVlrDate() ) );
			}
			
			if ( txtDatafimVenc.getVlrString().length() > 0 ) {
				ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatainiVenc.getVlrDate() ) );
				ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafimVenc.getVlrDate() ) );
			}
			
			ps.setInt( ind++, txtCodModBol.getVlrInteger().intValue() );

			rs = ps.executeQuery();

			while ( rs.next() ) {
				
			  // Refreshes the s*Cli fields for this row's client; if that read fails it throws,
			  // and the catch below ends the whole send.
			  getDadosAssociado(rs.getInt("CODCLI"));
			  boolean bExists=false;
			  int iSequencia=0;
			  int iIDCobra=0;
			  			  
			  // Looks up a cloud row for the same receivable and installment number; a hit means
			  // this installment is skipped.
			  MakerSQL s0 = new MakerSQL(conMySQL,9,"cobranca");
			  s0.addCampoWhere("CODREC", rs.getString("CODREC"));
			  s0.addCampoWhere("NPARCITREC", rs.getString("NPARCITREC"));
			  s0.montaStatement();
			  s0.executaStatement();
			  
			  // parcela já existente na nuvem não é regravada
			  if (s0.getRS().next() ){
			    bExists=true;
			    iSequencia=s0.getInt("SEQUENCIA", 0);
			    iIDCobra=s0.getInt("IDCOBRA",0);			    
			    s0.encerraStatement();
			  } else {
			    s0.encerraStatement();			  
			    MakerSQL sGravTit;
			    
			    if ( bExists ){
			      sGravTit=new MakerSQL(conMySQL,7,"cobranca");
			    } else {
			      // New rows get the maximum plus one, e.g. maxima 41 and 57 give SEQUENCIA 42 and
			      // IDCOBRA 58; because each insert is committed before the next row, the next row
			      // sees the raised maxima.
			      iSequencia=getProxSeqNuvem();
			      iIDCobra=getProxIDCobraNuvem();			    
			      sGravTit=new MakerSQL(conMySQL,6,"cobranca");
			      sGravTit.addCampo("IDCOBRA", Integer.valueOf(iIDCobra));
			      sGravTit.addCampo("CODREC", rs.getString("CODREC"));
			      sGravTit.addCampo("NPARCITREC", rs.getString("NPARCITREC"));
			    }
			     			    
			    // Fixed values written unchanged into every inserted row.
			    sGravTit.addCampo("EMPRESA", "ABH");
			    sGravTit.addCampo("ORIGEM", "SGA");
			    sGravTit.addCampo("CATEGORIA", "DESKTOP");
			    sGravTit.addCampo("CONVENIO", "BB2");
			    
			    sGravTit.addCampo("SEQUENCIA", Integer.valueOf(iSequencia));
			    sGravTit.addCampo("SACADOTAB", "WUSUARIO");
			    sGravTit.addCampo("SACADOID", Integer.valueOf(rs.getInt("CODCLI")));			    
			    sGravTit.addCampo("DOCUMENTO", rs.getString("DOCBOLETO"));			  			  			  
			  
			    sGravTit.addCampo("NUMBOLETOITREC", rs.getString("NUMBOLETOITREC"));
			    sGravTit.addCampo("CODBARBOLETO", rs.getString("CODBARBOLETO"));
			    sGravTit.addCampo("LINHADIGBOLETO", rs.getString("LINHADIGBOLETO"));
			    sGravTit.addCampo("DOCBOLETO", rs.getString("DOCBOLETO"));
			  			  
			    // Built from the due date's year, so a due date in some year gives Anuidade
			    // followed by that year's four digits; REFERENCIA below uses two-digit month and
			    // year of the same date, e.g. 03/ plus the year's last two digits for a March due
			    // date.
			    sGravTit.addCampo("DESCRICAO", "Anuidade " + new SimpleDateFormat("yyyy").format(rs.getDate("DTVENCITREC")));
	            sGravTit.addCampo("PARCELA", Integer.valueOf(rs.getInt("NPARCITREC")));
	            sGravTit.addCampo("PARCTOT", Integer.valueOf(rs.getInt("NROPARCREC")));
	            
	            sGravTit.addCampo("OBSERVACAO", rs.getString("OBSITREC"));
	            
	            sGravTit.addCampo("VENCIMENTO", rs.getString("DTVENCITREC"));
	            sGravTit.addCampo("VALOR", rs.getString("VLRITREC"));
	            sGravTit.addCampo("DESCONTO", rs.getString("VLRDESCITREC"));
	            // OUTROS, JUROSCALC and COMISSAO are always zero and QTD is always one, so
	            // VALORUNIT equals VALORTOT.
	            sGravTit.addCampo("OUTROS", "0.00");
	            sGravTit.addCampo("JUROS", rs.getString("VLRJUROSITREC"));
	            sGravTit.addCampo("MULTA", rs.getString("VLRMULTAITREC"));
	            sGravTit.addCampo("VALORTOT", rs.getString("VLRPARCITREC"));
	            
	            sGravTit.addCampo("EMISSMOM", rs.getString("DTITREC"));
	            sGravTit.addCampo("JUROSCALC", "0.00");
	            sGravTit.addCampo("COMISSAO", "0.00");
	            sGravTit.addCampo("QTD", "1.0000");
	            sGravTit.addCampo("VALORUNIT", rs.getString("VLRPARCITREC"));
	            sGravTit.addCampo("REFERENCIA", new SimpleDateFormat("MM/yy").format(rs.getDate("DTVENCITREC")));	            
	            
			    // These values come from the fields getDadosAssociado just filled for this row's
			    // client.
			    sGravTit.addCampo("RAZ_SOCIAL", sRazCli);
			    // Only the person type F selects CPFCLI and RGCLI; any other value, including
			    // lowercase f, sends CNPJCLI and INSCCLI instead.
			    if (sPessoaCli.equals("F")){
			      sGravTit.addCampo("CNPJ_CPF", sCpfCli);
			      sGravTit.addCampo("IE_RG", sRgCli); 
			    } else {
			      sGravTit.addCampo("CNPJ_CPF", sCnpjCli);
			      sGravTit.addCampo("IE_RG", sInscCli);
			    }
			    sGravTit.addCampo("CEP", sCepCli);
			    sGravTit.addCampo("ENDERECO", sEndCli);
			    sGravTit.addCampo("NUMERO", sNumCli);
			    sGravTit.addCampo("COMPLEMENT", sComplCli);
			    sGravTit.addCampo("BAIRRO", sBairCli);
			    sGravTit.addCampo("CIDADE", sCidCli);
			    sGravTit.addCampo("ESTADO", sUfCli);
			    sGravTit.addCampo("PAIS", "Brasil");			    
			  			  
			    if (bExists){
			      sGravTit.addCampoWhere("CODREC", rs.getString("CODREC"));
			      sGravTit.addCampoWhere("NPARCITREC", rs.getString("NPARCITREC"));
			      sGravTit.addCampo("CNSALTMOM", new Timestamp(System.currentTimeMillis()));			    
			    } else {
			      // Insertion moment taken from the local machine's clock.
			      sGravTit.addCampo("CNSCADMOM", new Timestamp(System.currentTimeMillis()));			    
			    }
			    
			    
			    sGravTit.montaStatement();
			    sGravTit.executaStatement();
			    sGravTit.encerraStatement();			    
			    // Committing per row keeps every installment already sent in the cloud even if a
			    // later row fails.
			    if ( ! conMySQL.getAutoCommit() ) {
				  conMySQL.commit();
			    }
			  }			     			  			  	
					
				
			}
			rs.close();
			ps.close();
			// The local connection only ran reads here; the commit just ends its transaction when
			// auto-commit is off.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		
			// Shown only after every row was processed without an exception.
			Funcoes.mensagemTemp( "Informações atualizadas!", "Busca de informações na nuvem", 3);

		} catch ( Exception err ) {
			// Any failure in the loop lands here and stops the send; rows inserted before it
			// remain in the cloud.
			Funcoes.mensagemErro( this, "Erro ao buscar dados do Boleto/DP!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Loads the MySQL driver and connects to port 3306 on the host in Aplicativo.strBancoNuvem
	 * with the configured cloud user; on any failure it shows the error and returns null.
	 */
	private Connection conexaoMySQL(){
	  Connection con=null;
	  try {
	    Class.forName("com.mysql.jdbc.Driver");
        DriverManager.setLoginTimeout( 60000 );        
        con = DriverManager.getConnection("jdbc:mysql://" + Aplicativo.strBancoNuvem + ":3306/abh_dados",Aplicativo.strUsuarioNuvem,Aplicativo.strSenhaNuvem);
        return con;
	  } catch (Exception e){
	    Funcoes.mensagemErro( this, "Erro ao criar conexão com o bancos de dados da núvem! " + e.toString(), true, con, e );
		e.printStackTrace();
		return null;
	  }
	}
	
	/**
	 * Returns one past the largest IDCOBRA in cobranca; if no row comes back or the query fails it
	 * shows an error and returns 0, which the caller still writes.
	 */
	private Integer getProxIDCobraNuvem(){
	  int iretorno=0;

	  try{
        MakerSQL s = new MakerSQL(conMySQL,9,"cobranca");
        // Selects the maximum under the alias IDCOBRA so getInt can read it by that name.
        s.addCampo("MAX(IDCOBRA) AS IDCOBRA", "IDCOBRA");        				
        s.montaStatement();
        s.executaStatement();
        if (s.getRS().next()){
          iretorno=s.getInt("IDCOBRA",0)+1;
        } else {
		  Funcoes.mensagemErro(this,"Não foi possível definir ID da Cobrança!");          
        }				
		s.encerraStatement();				
      } catch (Exception ex){
		Funcoes.mensagemErro( this, "Problemas na conexao com a fonte de dados da Cobrança!\n" + ex.toString(), true, con, ex );
		ex.printStackTrace();		
      }	
	  return iretorno;
	}
	
	/**
	 * Same pattern as getProxIDCobraNuvem over SEQUENCIA: a largest value of 41 yields 42, and a
	 * missing row or failed query yields 0 after an error message.
	 */
	private Integer getProxSeqNuvem(){
	  int iretorno=0;

	  try{
        MakerSQL s = new MakerSQL(conMySQL,9,"cobranca");
        s.addCampo("MAX(SEQUENCIA) AS SEQUENCIA", "SEQUENCIA");        				
        s.montaStatement();
        s.executaStatement();
        if (s.getRS().next()){
          iretorno=s.getInt("SEQUENCIA",0)+1;
        } else {
		  Funcoes.mensagemErro(this,"Não foi possível definir Sequencia da Cobrança!");          
        }				
		s.encerraStatement();				
      } catch (Exception ex){
		Funcoes.mensagemErro( this, "Problemas na conexao com a fonte de dados da Cobrança!\n" + ex.toString(), true, con, ex );
		ex.printStackTrace();		
      }	
	  return iretorno;
	}
	
	
	/**
	 * Reads one client by code, filial and company into the s*Cli fields. With several rows the
	 * last one wins. A null PESSOACLI or RAZCLI makes trim() throw, which ends in the error
	 * message and stops the sending.
	 */
	private void getDadosAssociado( final int iCodAssoc ) {

		StringBuilder sSql = new StringBuilder();

		try {

			sSql.delete( 0, sSql.length() );

			// Filial comes from getMasterFilial for VDCLIENTE; when no row matches, the loop never
			// runs and the fields keep what the previous call left.
			sSql.append( "SELECT * FROM VDCLIENTE C " );
			sSql.append( "WHERE C.CODCLI=? AND C.CODFILIAL=? AND C.CODEMP=? " );

			PreparedStatement ps = con.prepareStatement( sSql.toString() );

			ps.setInt( 1, iCodAssoc );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			ResultSet rs = ps.executeQuery();
			
			while ( rs.next() ) {

				sPessoaCli	= rs.getString( "PESSOACLI" ).trim();
				sRazCli		= rs.getString( "RAZCLI" ).trim();
				sEndCli		= rs.getString( "ENDCLI" );
				sNumCli		= rs.getString( "NUMCLI" );
				sComplCli	= rs.getString( "COMPLCLI" );
				sCidCli		= rs.getString( "CIDCLI" );
				sBairCli	= rs.getString( "BAIRCLI" );
				sCepCli		= rs.getString( "CEPCLI" );
				sUfCli		= rs.getString( "UFCLI" );
				sCpfCli		= rs.getString( "CPFCLI" );
				sRgCli		= rs.getString( "RGCLI" );
				sCnpjCli	= rs.getString( "CNPJCLI" );
				sInscCli	= rs.getString( "INSCCLI" );

			}
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao consultar dados do Associado!\n" + sSql.toString() + "\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			// Rethrown unchecked so that enviar's catch stops the whole send after this message.
			throw new RuntimeException( err );
		}
	}
	
    /**
     * Writes bar code, digitable line, NUMBOLETOITREC and document back into one local installment
     * through the connection passed in, keyed by company, master filial, receivable and
     * installment number, and commits when that connection is not in auto-commit. A null string
     * argument makes trim() throw, which is caught and shown as an error, leaving the row
     * unchanged.
     */
    public void gravaDadosBoleto( Connection con, int iCodRec, int iParcRec, String sCodBar, String sLinhaDig, String sNossoNumero, String sDocumento ) {
  		
		PreparedStatement ps = null;
		
		StringBuffer sSQL = new StringBuffer();
		
		try {
	
			int ind = 1;
	
			sSQL.append( "UPDATE FNITRECEBER SET CODBARBOLETO=?, LINHADIGBOLETO=?, NUMBOLETOITREC=?, DOCBOLETO=? " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND NPARCITREC=? " );
	
			ps = con.prepareStatement( sSQL.toString() );
			
			ps.setString( ind++, sCodBar.trim() );
			ps.setString( ind++, sLinhaDig.trim() );
			ps.setString( ind++, sNossoNumero.trim() );
			ps.setString( ind++, sDocumento.trim() );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setInt( ind++, iCodRec );
			ps.setInt( ind++, iParcRec );
			
			ps.execute();
			ps.close();
	
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Não foi possível atualizar o Título!\n" + err.getMessage(), true, con, err );
		}
	}

	
	/**
	 * Key events are accepted but ignored.
	 */
	@Override
	public void keyPressed( KeyEvent arg0 ) {
		
	}

	@Override
	public void keyReleased( KeyEvent arg0 ) {
	}

	@Override
	public void keyTyped( KeyEvent arg0 ) {
	}

	/**
	 * btSair closes the window; btGerar runs the whole send inside this Swing event handler, so
	 * the window does not respond until every row is processed.
	 */
	@Override
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btGerar ) {
			enviar();
		}
	}

	/**
	 * Empty, although montaTela registers this listener on txtDatainiEmis.
	 */
	@Override
	public void focusGained( FocusEvent e ) {
		
	}

	@Override
	public void focusLost( FocusEvent e ) {
		
	}
	
	/**
	 * Only passes the connection to the parent class; the local queries in enviar and
	 * getDadosAssociado run on con, which this class does not declare.
	 */
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
	}
}
