/*
 * Swing report screen that re-issues DANFEs for purchase entries whose documents are stored as
 * processed NF-e XML files. The constructor builds the filter form with its three read-only
 * lookups and defaults the period to the previous month. setConexao must run before imprimir,
 * because the lookups and the query both use that connection. imprimir checks the period, asks for
 * an output folder, and queries matching purchases. For each row it configures a fresh
 * EmissorNFeNFCe400 and calls emitirDANFE with the XML path, so the DANFE is saved to the folder
 * and optionally printed.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.nfe.EmissorNFeNFCe400;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Reemissão de DANFes de Entradas
 */
public class EReemissaoDANFesEnt extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );
	
	private JTextFieldFK txtDescFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	
	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );
	
	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	
	/**
	 * Holds "S" or "N"; imprimir reads it into bImprime, which is passed as the print flag of
	 * emitirDANFE.
	 */
	private JCheckBoxPad cbImprimir = new JCheckBoxPad( "Imprimir", "S", "N" );

	/**
	 * Labels and values are parallel by index, so "Emissão" maps to "E", "Entrada" to "R" and
	 * "Digitação" to "D".
	 */
	private Vector<String> vLabsFiltro = new Vector<String>();

	private Vector<String> vValsFiltro = new Vector<String>();

	/**
	 * Chooses which purchase date column the period applies to: E filters DTEMITCOMPRA, R filters
	 * DTENTCOMPRA and D filters DTINS.
	 */
	private JRadioGroup<String, String> rgFiltro = null;

	private ListaCampos lcFor = new ListaCampos( this );

	private ListaCampos lcPlanoPag = new ListaCampos( this );

	private ListaCampos lcMov = new ListaCampos( this, "TM" );

	private EmissorNFeNFCe400 emissorNFe400 = null;

	/**
	 * Full path of the current purchase's processed XML; it is rebuilt for each row in imprimir.
	 */
	private String arquivoXmlNFeProc = "";

	/**
	 * File name alone, without the folder, for the same XML.
	 */
	private String nomeArqXmlNFeProc = "";

	private boolean bImprime = true;
	
	
	public EReemissaoDANFesEnt() {
		
		setTitulo( "Reemissão de DANFes de Entradas" );
		setAtribos( 50, 50, 355, 340 );
				
		lcMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
		lcMov.montaSql( false, "TIPOMOV", "EQ" );
		lcMov.setQueryCommit( false );
		lcMov.setReadOnly( true );
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna( lcMov );

		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", ListaCampos.DB_PK, false ) );
		lcFor.add( new GuardaCampo( txtDescFor, "RazFor", "Razão Social do Fornecedor", ListaCampos.DB_SI, false ) );
		txtCodFor.setTabelaExterna( lcFor );
		txtCodFor.setNomeCampo( "CodFor" );
		txtCodFor.setFK( true );
		lcFor.setReadOnly( true );
		lcFor.montaSql( false, "FORNECED", "CP" );
		
		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_PK, false ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", ListaCampos.DB_SI, false ) );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );
		txtCodPlanoPag.setFK( true );
		lcPlanoPag.setReadOnly( true );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		
		vLabsFiltro.addElement( "Emissão" );
		vLabsFiltro.addElement( "Entrada" );
		vLabsFiltro.addElement( "Digitação" );

		vValsFiltro.addElement( "E" );
		vValsFiltro.addElement( "R" );
		vValsFiltro.addElement( "D" );

		rgFiltro = new JRadioGroup<String, String>( 1, 3, vLabsFiltro, vValsFiltro );
		// Entry date is the default filter.
		rgFiltro.setVlrString( "R" );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		JLabelPad lbPeriodo = new JLabelPad( "Período:", JLabelPad.CENTER );
		lbPeriodo.setOpaque( true );

		adic( rgFiltro, 5, 4, 300, 30, "Filtrar por: " );
		adic( lbPeriodo, 7, 30, 80, 20 );
		adic( lbLinha, 5, 40, 300, 40 );
		adic( new JLabelPad( "De:" ), 10, 50, 30, 20 );
		adic( txtDataini, 40, 50, 97, 20 );
		adic( new JLabelPad( "Até:" ), 152, 50, 37, 20 );
		adic( txtDatafim, 190, 50, 100, 20 );
		adic( new JLabelPad( "Cód.Tp.mov." ), 7, 80, 80, 20 );
		adic( txtCodTipoMov, 7, 100, 80, 20 );
		adic( new JLabelPad( "Descrição do Tipo de movimento" ), 90, 80, 215, 20 );
		adic( txtDescTipoMov, 90, 100, 215, 20 );
		adic( new JLabelPad("Cód.Fornec."), 7, 120, 80, 20 );
		adic( txtCodFor, 7, 140, 80, 20 );
		adic( new JLabelPad("Descrição do Fornecedor"), 90, 120, 200, 20 );
		adic( txtDescFor, 90, 140, 215, 20);
		adic( new JLabelPad("Cód.Pl.pag."), 7, 160, 80, 20 );
		adic( txtCodPlanoPag, 7, 180, 80, 20 );
		adic( new JLabelPad("Descrição do Plano de pagamento"), 90, 160, 200, 20 );
		adic( txtDescPlanoPag, 90, 180, 215, 20);
		adic( cbImprimir, 7, 210, 200, 20 );
		
		cbImprimir.setVlrString( "S" );

		// Default period is the whole previous month: the start moves back one month and sets day
		// 1, and the end moves back one month and takes that month's last day. On 31 March, for
		// example, this gives 1 Feb to 28 or 29 Feb.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add( Calendar.MONTH, - 1 );
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );

		cDataFim.add( Calendar.MONTH, - 1 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafim.setVlrDate( cDataFim.getTime() );

		// Only the start date is watched, so editing it resets the end date (see focusLost).
		txtDataini.addFocusListener( this );
	}
	
	
	@Override
	public void setConexao( Connection cn ) {
		// The lookups get the same connection so the code fields can fill in their descriptions;
		// without it they cannot resolve codes.
		super.setConexao( cn );

		lcFor.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcMov.setConexao( cn );

		txtDataini.requestFocus();
	}
	
	
	@Override
	public void imprimir( boolean bVisualizar ) {

		// A period whose end precedes its start is rejected before any folder dialog or query.
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {

			Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
			return;

		}

		String sPastaDestino = getPastaDestino();
		
		// A null result means the dialog was cancelled, so no query runs.
		if ( sPastaDestino == null || sPastaDestino.equals( "" ) ) { 
			Funcoes.mensagemInforma( this, "Pasta de destino não definida!" );
			return;
		}
		
		if ( cbImprimir.getVlrString().equals( "N" ) ) { 
			bImprime = false;
		}
		else {
			bImprime = true;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
		StringBuilder sWhere = new StringBuilder();
		String sMesAno = null;
		int iparam = 1;

		try {
			
			// A code of zero or less leaves that filter off. Set codes are appended as literals
			// after the date clause, so they add no bind parameters.
			if ( txtCodTipoMov.getVlrInteger() > 0 ) {
				sWhere.append( " AND C.CODTIPOMOV=" + txtCodTipoMov.getVlrInteger() );
			}

			if ( txtCodFor.getVlrInteger() > 0 ) {
				sWhere.append( " AND C.CODFOR = " + txtCodFor.getVlrInteger() );
			}
			
			if ( txtCodPlanoPag.getVlrInteger() > 0 ) {
				sWhere.append( " AND C.CODPLANOPAG = " + txtCodPlanoPag.getVlrInteger() );
			}
			
			sSQL.append( "SELECT C.CODCOMPRA, C.CODTIPOMOV, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA, C.STATUSDANFE, C.DTENTCOMPRA, " );
			sSQL.append( "F.PESSOAFOR, F.NOMEFOR, F.EMAILFOR " );
			sSQL.append( "FROM CPCOMPRA C, EQTIPOMOV TM, CPFORNECED F, FNPLANOPAG PG " );
			// Only purchases with STATUSNFE 'N' and INDEMITCOMPRA '0' are selected, joined to
			// their movement type, supplier and payment plan through the company and branch keys.
			sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.STATUSNFE='N' AND INDEMITCOMPRA='0' " );
			sSQL.append( "AND TM.CODTIPOMOV=C.CODTIPOMOV AND TM.CODFILIAL=C.CODFILIALTM AND TM.CODEMP=C.CODEMPTM " );
			sSQL.append( "AND F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR " ); 
			sSQL.append( "AND PG.CODEMP=C.CODEMPPG AND PG.CODFILIAL=C.CODFILIALPG AND PG.CODPLANOPAG=C.CODPLANOPAG " );
			
			// The three radio values each add a BETWEEN clause, which supplies bind parameters 3
			// and 4 set below.
			if ( rgFiltro.getVlrString().equals( "E" ) ) {
				sSQL.append( "AND C.DTEMITCOMPRA BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "R" ) ) {
				sSQL.append( "AND C.DTENTCOMPRA BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "D" ) ) {
				sSQL.append( "AND C.DTINS BETWEEN ? AND ? " );
			}
	
			sSQL.append( sWhere );
			sSQL.append( " ORDER BY C.CODDOCFISC, C.SERIE, C.DOCCOMPRA " );
			
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			// Bind order must match the SQL: company, branch, start date, end date.
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setDate( iparam++, Funcoes.strDateToSqlDate( txtDataini.getVlrString() ) );
			ps.setDate( iparam++, Funcoes.strDateToSqlDate( txtDatafim.getVlrString() ) );

			rs = ps.executeQuery();

			while ( rs.next() ) {

				// The month folder always comes from the entry date, even when the period filters
				// by emission or typing date.
				sMesAno = Funcoes.dataMMAAAA( rs.getDate( "DTENTCOMPRA" ) );

				emissorNFe400 = null;
				// A new emitter is built for each purchase, with "55", "C" and the row's movement
				// type, so no state carries over between documents.
				emissorNFe400 = new EmissorNFeNFCe400( this, "55", "C", rs.getString( "CODTIPOMOV" ) );

				// Shared static id made of E, company, F, branch, S, series and D, document
				// number, each passed through Funcoes.strZero with widths 3, 3, 3 and 9. It is
				// overwritten for each row and then handed to montaParamNFe.
				Aplicativo.IDarqXml = "E" + Funcoes.strZero( Aplicativo.iCodEmp + "", 3 ) + "F" + Funcoes.strZero( Aplicativo.iCodFilial + "", 3 ) + "S" + Funcoes.strZero( rs.getString( "SERIE" ), 3 ) + "D" + Funcoes.strZero( rs.getString( "DOCCOMPRA" ), 9 );
				// Path is pastaXmlProc/<month folder>/<purchase key>-nfe.xml, with the key looked
				// up per purchase through getChaveCompra.
				arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + FuncoesCompras.getChaveCompra( con, rs.getInt( "CODCOMPRA" ) ) + "-nfe.xml";
				nomeArqXmlNFeProc = FuncoesCompras.getChaveCompra( con, rs.getInt( "CODCOMPRA" ) ) + "-nfe.xml";
								
				File fArq0 = new File( arquivoXmlNFeProc );
				// A missing file only raises an error message; processing of this row continues.
				if ( !fArq0.exists() ) {
					Funcoes.mensagemErro( null, "Arquivo XML da Compra: " + rs.getInt( "CODCOMPRA" ) + " n~so encontrado!\nCaminho: " + arquivoXmlNFeProc );
				}

				// The emitter gets its connection, type "0", two null values and the purchase
				// code, then builds its parameters. After that, emitirDANFE receives the XML path,
				// "D", the purchase code, the destination folder and the print flag.
				emissorNFe400.setCon( con );
				emissorNFe400.setTpNF( "0" );
				String[] sValores = { null, null };
				emissorNFe400.setValores( sValores );
				emissorNFe400.setRsdaCompra( rs.getInt( "CODCOMPRA" ) );
				
				emissorNFe400.montaParamNFe( Aplicativo.IDarqXml, rs.getInt( "CODCOMPRA" ) );
				
				emissorNFe400.emitirDANFE( false, arquivoXmlNFeProc, "D", rs.getInt( "CODCOMPRA" ), sPastaDestino, bImprime );
				
				int i = 0;
				
			}

			// Reached once all rows are processed, including when no purchase matched.
			Funcoes.mensagemInforma( this, "Processo finaizado!" );

		} catch ( SQLException err ) {

			// Any SQL failure, in the query or in a lookup inside the loop, ends the whole run at
			// this point.
			Funcoes.mensagemErro( this, "Erro na consulta da tabela de Compras!" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}
	
	
	/**
	 * Opens a folder-only chooser that starts in Aplicativo.pastaSistema. It returns the chosen
	 * folder's path, or null if the dialog is not approved.
	 */
	private String getPastaDestino() {
		String sPasta = null;
		
		JFileChooser fileChooser = new JFileChooser();
		
		fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		File path = new File( Aplicativo.pastaSistema );
		
		fileChooser.setCurrentDirectory( path );
		
		if ( fileChooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) {
			sPasta = fileChooser.getSelectedFile().getPath();
		}
		
		return sPasta;
	}


	@Override
	public void focusGained( FocusEvent fevt ) {}

	
	/**
	 * When the start date loses focus and holds a date, the end date is set to the last day of the
	 * start's month. For example, a start of 10 April gives an end of 30 April.
	 */
	@Override
	public void focusLost( FocusEvent fevt ) {

		if ( fevt.getSource() == txtDataini && txtDataini.getVlrDate() != null ) {

			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataini.getVlrDate() );

			cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

			txtDatafim.setVlrDate( cDataFim.getTime() );

		}
	}
}
