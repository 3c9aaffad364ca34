/*
 * Edits LFNCMTRIB records that link an NCM code to a tax classification (cClassTrib), a reduction
 * percentage, an ICMS CST, an IBS/CBS CST with fixed rates, and an IS CST with its rate. Four
 * read-only lookup lists fill description fields from the NCM, CLASSTRIB, CSTIBSCBS and CSTIS
 * tables. The main field list, built by adicCampo and setListaCampos, binds the edit fields to the
 * record. After each record load, afterCarrega formats the NCM and refreshes two of the lookups.
 * The print and preview buttons query every record and produce a fixed-width text report through
 * ImprimeOS.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Tela de vinculação de NCM com as novas tributações (IBS, CBS, IS).
 *
 */
public class ENCMTrib extends EDados implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Record key, stored unformatted in up to 8 characters. afterCarrega copies a formatted form
	 * into txtCodNCM for the NCM lookup.
	 */
	private JTextFieldPad txtNCM = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	private JTextFieldPad txtCodClassTrib = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );
	private JTextFieldFK txtDescClassTrib = new JTextFieldFK( JTextFieldPad.TP_STRING, 300, 0 );
	/**
	 * Decimal fields of length 7 with 4 decimal places; the same layout is used for all rate
	 * fields below.
	 */
	private JTextFieldPad txtPercReducao = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 4 );
	private JTextFieldPad txtCSTIBSCBS = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );
	private JTextFieldFK txtDescCSTIBSCBS = new JTextFieldFK( JTextFieldPad.TP_STRING, 100, 0 );
	private JTextFieldPad txtAliqIbsNcm = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 4 );
	private JTextFieldPad txtAliqCbsNcm = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 4 );
	private JTextFieldPad txtCstIcms = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );
	private JTextFieldPad txtCSTIS = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );
	private JTextFieldFK txtDescCSTIS = new JTextFieldFK( JTextFieldPad.TP_STRING, 100, 0 );
	private JTextFieldPad txtAliqIsNcm = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 4 );
	/**
	 * Key of the NCM lookup. It is wider than txtNCM because it holds the formatted code, and it
	 * is not bound to the edited record.
	 */
	private JTextFieldPad txtCodNCM = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );
	private JTextFieldFK txtDescNCM = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );
	/**
	 * Lookup lists for NCM, classification, IBS/CBS CST and IS CST. Each reads a key and a
	 * description and fills the description field that matches the key.
	 */
	private ListaCampos lcNCM = new ListaCampos( this );
	private ListaCampos lcClassTrib = new ListaCampos( this );
	private ListaCampos lcCSTIBSCBS = new ListaCampos( this );
	private ListaCampos lcCSTIS = new ListaCampos( this );

	public ENCMTrib() {

		setTitulo( "Vinculação NCM x Tributação (Contabilidade)" );
		setAtribos( 50, 50, 750, 340 );

		// ---- Configuração da Tabela Externa NCM -------------------------------------------------------------
		lcNCM.setUsaME( false );
		lcNCM.add( new GuardaCampo( txtCodNCM, "CodNCM", "Cód.NCM", ListaCampos.DB_PK, txtDescNCM, false ) );
		lcNCM.add( new GuardaCampo( txtDescNCM, "DescNCM", "Descrição da Nomeclatura Comum do Mercosul",
				ListaCampos.DB_SI, null, false ) );
		// Builds the lookup query over NCM with the LF prefix, just as setListaCampos later does
		// for NCMTRIB, which the report reads as LFNCMTRIB.
		lcNCM.montaSql( false, "NCM", "LF" );
		lcNCM.setQueryCommit( false );
		// With no commit and read-only set, this lookup only fetches descriptions; the four
		// lookups are configured the same way.
		lcNCM.setReadOnly( true );
		txtCodNCM.setTabelaExterna( lcNCM );
		// Each lookup is bound here to the application-wide connection Aplicativo.con.
		lcNCM.setConexao( Aplicativo.con );
		// ------------------------------------------------------------------------------------------------------

		// ---- Configuração da Tabela Externa ClasTrib --------------------------------------------------------
		lcClassTrib.setUsaME( false );
		lcClassTrib.add( new GuardaCampo( txtCodClassTrib, "Codigo", "cClassTrib", ListaCampos.DB_PK, false ) );
		lcClassTrib.add( new GuardaCampo( txtDescClassTrib, "Descricao",
				"Descrição da Classificação Tributária (cClassTrib)", ListaCampos.DB_SI, false ) );
		lcClassTrib.montaSql( false, "CLASSTRIB", "LF" );
		lcClassTrib.setQueryCommit( false );
		lcClassTrib.setReadOnly( true );
		txtCodClassTrib.setTabelaExterna( lcClassTrib );
		lcClassTrib.setConexao( Aplicativo.con );
		// ------------------------------------------------------------------------------------------------------
		
		// ---- Configuração da Tabela Externa CST IBS/CBS ----------------------------------------------------
        lcCSTIBSCBS.setUsaME( false );
        lcCSTIBSCBS.add( new GuardaCampo( txtCSTIBSCBS, "Codigo", "CST IBS/CBS", 
                                                ListaCampos.DB_PK, false ) );
        lcCSTIBSCBS.add( new GuardaCampo( txtDescCSTIBSCBS, "Descricao", 
                                                "Descrição do CST do IBS/CBS", 
                                                ListaCampos.DB_SI, false ) );
        lcCSTIBSCBS.montaSql( false, "CSTIBSCBS", "LF" );
        lcCSTIBSCBS.setQueryCommit( false );
        lcCSTIBSCBS.setReadOnly( true );
        txtCSTIBSCBS.setTabelaExterna( lcCSTIBSCBS );

        // The description field is also attached to its lookup list, as is the IS description
        // below.
        txtDescCSTIBSCBS.setListaCampos(lcCSTIBSCBS);
        
        lcCSTIBSCBS.setConexao( Aplicativo.con );
        // ----------------------------------------------------------------------------------------------------

        // ---- Configuração da Tabela Externa CST IS ----------------------------------------------------
        lcCSTIS.setUsaME( false );
        lcCSTIS.add( new GuardaCampo( txtCSTIS, "Codigo", "CST IS", 
                                                ListaCampos.DB_PK, false ) );
        lcCSTIS.add( new GuardaCampo( txtDescCSTIS, "Descricao", 
                                                "Descrição do CST do Imposto Seletivo", 
                                                ListaCampos.DB_SI, false ) );
        lcCSTIS.montaSql( false, "CSTIS", "LF" );
        lcCSTIS.setQueryCommit( false );
        lcCSTIS.setReadOnly( true );
        txtCSTIS.setTabelaExterna( lcCSTIS );

        txtDescCSTIS.setListaCampos(lcCSTIS);

        lcCSTIS.setConexao( Aplicativo.con );
        // ----------------------------------------------------------------------------------------------------

		lcCampos.setUsaME( false );

		// Campos de vinculação
		adicCampo( txtNCM, 7, 20, 90, 20, "NCM", "NCM", ListaCampos.DB_PK, null, true );
		adicDescFK( txtDescNCM, 100, 20, 450, 20, "DescNCM", "Descrição da Nomeclatura Comum do Mercosul" );
		
		// Required foreign key into CLASSTRIB, shown with its description field.
		adicCampo( txtCodClassTrib, 7, 60, 90, 20, "CODCLASSTRIB", "cClassTrib", ListaCampos.DB_FK, txtDescClassTrib, true );
		adicDescFK( txtDescClassTrib, 100, 60, 450, 20, "Descricao", "Descrição Classificação Tributária (cClassTrib)" );
        adicCampo( txtPercReducao, 553, 60, 80, 20, "PERCREDUCAO", "% Redução", ListaCampos.DB_SI, null, false );
        adicCampo( txtCstIcms, 636, 60, 65, 20, "CSTICMS", "CST ICMS", ListaCampos.DB_SI, null, false );

        adic( new JLabelPad("--- Reforma (IBS / CBS) ---"), 200, 100, 200, 20);
        // Optional foreign key; the IS CST below is optional as well.
        adicCampo( txtCSTIBSCBS, 7, 140, 60, 20, "CSTIBSCBS", "CST Novo", ListaCampos.DB_FK, txtDescCSTIBSCBS, false );
        adicDescFK( txtDescCSTIBSCBS, 70, 140, 310, 20, "DESCCSTIBS", "Descrição da CST IBS/CBS" );
        adicCampo( txtAliqIbsNcm, 383, 140, 90, 20, "ALIQIBSNCM", "Aliq. IBS Fixa", ListaCampos.DB_SI, null, false );
        adicCampo( txtAliqCbsNcm, 476, 140, 90, 20, "ALIQCBSNCM", "Aliq. CBS Fixa", ListaCampos.DB_SI, null, false );

        adic( new JLabelPad("--- Imposto Seletivo (IS) ---"), 200, 160, 200, 20 );
        adicCampo( txtCSTIS, 7, 200, 60, 20, "CSTIS", "CST IS", ListaCampos.DB_FK, txtDescCSTIS, false );
        adicDescFK( txtDescCSTIS, 70, 200, 310, 20, "DESCCSTIS", "Descrição da CST IS" );
        adicCampo( txtAliqIsNcm, 383, 200, 90, 20, "ALIQISNCM", "Aliq. IS (%)", ListaCampos.DB_SI, null, false );

		// Binds all fields added above to table NCMTRIB with prefix LF.
		setListaCampos( false, "NCMTRIB", "LF" );
		// Registers afterCarrega to run whenever a record is loaded.
		lcCampos.addCarregaListener( this );

		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );

		setImprimir( true );
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {

		// Handles the two print buttons, then passes every event on to the base class so its own
		// buttons keep working.
		if ( evt.getSource() == btPrevimp ) {
			imprimir( true );
		}
		else if ( evt.getSource() == btImp ) {
			imprimir( false );
		}

		super.actionPerformed( evt );
	}

	/**
	 * Rotina de impressão do relatório completo em modo texto
	 * 
	 * @param bVisualizar
	 */
	private void imprimir( boolean bVisualizar ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;

		try {

			// Only five columns are read, ordered by NCM; the IBS/CBS and IS rates and the IS CST
			// do not appear in the report.
			sSQL = "SELECT N.NCM, N.CODCLASSTRIB, N.PERCREDUCAO, N.CSTIBSCBS, N.CSTICMS" 
			     + " FROM LFNCMTRIB N ORDER BY N.NCM";

			ps = con.prepareStatement( sSQL );
			rs = ps.executeQuery();

			imprimirTexto( bVisualizar, rs );
			
			rs.close();
			ps.close();

		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao montar relatorio!", true, con, err );
		}
	}

	/***
	 * Rotina de impressão via ImprimeOS
	 * @param bVisualizar
	 * @param rs
	 */
	private void imprimirTexto( boolean bVisualizar, ResultSet rs ) {
		
		ImprimeOS imp = new ImprimeOS( "", con );

		imp.montaCab();
		imp.setTitulo( "Relatório NCM x Tributação (Completo)" );

		try {
			imp.limpaPags();

			while ( rs.next() ) {
				// The header goes out when the current row is 0, as for the first record. The
				// caption columns line up with the data offsets: "NCM" sits at 2, and each caption
				// starts 10, 10 and 12 characters after the previous one, at 12, 22, 32 and 44.
				if ( imp.pRow() == 0 ) {
					imp.impCab( 80, false );
					imp.say( imp.pRow() + 0, 0, "" + imp.normal() );

					imp.say( imp.pRow() + 0, 2, "NCM       Class.    CST Novo  CST Antigo  % Redução" );
					imp.say( imp.pRow() + 1, 0, Funcoes.replicate( "-", 80 ) );
				}
				
				// Each record advances one row; the other columns print on that same row at fixed
				// offsets 12, 22, 32 and 44.
				imp.say( imp.pRow() + 1, 2, rs.getString( "NCM" ) );
				imp.say( imp.pRow() + 0, 12, rs.getString( "CODCLASSTRIB" ) );
				imp.say( imp.pRow() + 0, 22, rs.getString( "CSTIBSCBS" ) );
				imp.say( imp.pRow() + 0, 32, rs.getString( "CSTICMS" ) );
				// Formats the percentage into 9 positions with 2 decimals, although the field
				// holds 4.
				imp.say( imp.pRow() + 0, 44, Funcoes.transValor( rs.getString( "PERCREDUCAO" ), 9, 2, false ) );
			}
			// Recording is closed before the result goes either to preview or to the printer.
			imp.fechaGravacao();

			if ( bVisualizar ) {
				imp.preview( this );
			}
			else {
				imp.print();
			}

		} catch ( Exception err ) {
			err.printStackTrace();
		}
	}

	/**
	 * Empty, but required by CarregaListener.
	 */
	public void beforeCarrega( CarregaEvent cevt ) {
		// Método não utilizado.
	}

	public void afterCarrega( CarregaEvent cevt ) {
		if ( cevt.getListaCampos() == lcCampos ) { // Se o objeto for o mesmo de setListaCampos
			// txtNCM holds the bare code, so formatNCM converts it into the lookup's key form
			// before the NCM and classification descriptions are reloaded. The CST lookups are not
			// reloaded here.
			txtCodNCM.setVlrString( FuncoesProdutos.formatNCM( txtNCM.getVlrString() ) );
			lcNCM.carregaDados( false );
			lcClassTrib.carregaDados( false );
		}
	}
	
}
