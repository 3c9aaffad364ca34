/*
 * Provides a screen that regenerates DANFe PDF files for outgoing sales in a chosen period from
 * their stored, already processed XML files. The constructor binds read-only lookup lists for
 * movement type, customer, payment plan and product to their code fields and lays out the filters.
 * setConexao must then give the same connection to the screen and to each lookup list. imprimir
 * asks for a target folder and queries the matching sales. For each sale it builds the expected
 * PDF name through getArqDANFe, skips sales whose PDF already exists or whose XML is absent, and
 * hands the rest to the NFe/NFCe emitter; notes on skipped sales build up in a shared text that
 * Escreve saves and shows.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.SwingConstants;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Tela para reemissão de DANFes de saídas (Vendas).
 */

public class EReemissaoDANFesSai extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructor sets this to the first day of the previous month. Leaving it moves
	 * txtDatafim to the last day of the same month (see focusLost).
	 */
	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Document-number range. The BETWEEN clause is added only when this start field has text, and
	 * both ends are then bound.
	 */
	private JTextFieldPad txtDocIni = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDocFim = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );

	private JTextFieldPad txtRefProd = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtCodBarras = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Filled by imprimir with the number of sales the last query returned, before any of them is
	 * processed.
	 */
	private JTextFieldFK txtQtdReg = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 10, 0 );

	/**
	 * Stores "S" or "N" and starts as "N". imprimir treats any value other than "N" as a request
	 * to print.
	 */
	private JCheckBoxPad cbImprimir = new JCheckBoxPad( "Imprimir", "S", "N" );

	/**
	 * Labels and codes for rgFiltro are paired by index: Emissão/E, Saída/S, Digitação/D.
	 */
	private Vector<String> vLabsFiltro = new Vector<String>();

	private Vector<String> vValsFiltro = new Vector<String>();

	private JRadioGroup<String, String> rgFiltro = null;

	private ListaCampos lcCli = new ListaCampos( this );

	private ListaCampos lcPlanoPag = new ListaCampos( this );

	private ListaCampos lcMov = new ListaCampos( this, "TM" );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	/**
	 * Replaced by a new emitter instance for every sale that reaches emission.
	 */
	private EmissorNFeNFCe400 emissorNFe400 = null;

	/**
	 * Full path of the processed XML for the current row. It is cleared at the start of each row's
	 * lookup.
	 */
	private String arquivoXmlNFeProc = "";

	private String nomeArqXmlNFeProc = "";

	/**
	 * Written by getArqDANFe and read by imprimir right after that call, so the call must come
	 * before the existence check.
	 */
	private String nomeArqDANFe = "";

	private boolean bImprime = true;

	private String CR = "\r\n";

	/**
	 * Starts with a heading line followed by CRLF. imprimir appends one line per skipped sale and
	 * does not reset it between runs.
	 */
	private String sObsImp = "Relatorio de Inconsistencias" + CR;

	public EReemissaoDANFesSai() {

		setTitulo( "Reemissão de DANFes de Saídas" );
		setAtribos( 50, 50, 355, 450 );

		/*****************
		 * Tipo de Movimento *
		 *****************/
		lcMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
		lcMov.montaSql( false, "TIPOMOV", "EQ" );
		lcMov.setQueryCommit( false );
		lcMov.setReadOnly( true );
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna( lcMov );

		/************
		 * Cliente *
		 ************/

		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_PK, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", ListaCampos.DB_SI, false ) );
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setNomeCampo( "CODCLI" );
		txtCodCli.setFK( true );
		lcCli.setReadOnly( true );
		lcCli.montaSql( false, "CLIENTE", "VD" );

		/***********************
		 * Plano de pagamento *
		 ***********************/

		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_PK, false ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", ListaCampos.DB_SI, false ) );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );
		txtCodPlanoPag.setFK( true );
		lcPlanoPag.setReadOnly( true );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );

		/*************
		 * Produtos *
		 *************/

		/*Código do produto*/
		lcProd.add( new GuardaCampo( txtCodProd, "codprod", "Cód.Prod.", ListaCampos.DB_PK, false ) );
		/*Descrição do produto*/
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produtos", ListaCampos.DB_SI, false ) );
		/*Código de barras do produto*/
		lcProd.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", ListaCampos.DB_SI, false ) );
		/*Referência do produto*/
		lcProd.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", ListaCampos.DB_SI, false ) );
		/*Monta a string SQL para coleta dos produtos*/
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		/*Determina que a consulta não é do tipo Commit*/
		lcProd.setQueryCommit( false );
		/*Determina que a lista de campos é somente leitura*/
		lcProd.setReadOnly( true );
		/*Vincula o campo à lista de campos de produtos*/
		txtCodProd.setTabelaExterna( lcProd );
		/*Define o tamanho do campo com a descrição do produto*/
		txtDescProd.setSize( 360, 20 );
		/*Define o tamanho do campo com o código de barras do produto*/
		txtCodBarras.setSize( 120, 20 );
		/*Define o tamanho do campo coma Referência do produto*/
		txtRefProd.setSize( 100, 20 );

		vLabsFiltro.addElement( "Emissão" );
		vLabsFiltro.addElement( "Saída" );
		vLabsFiltro.addElement( "Digitação" );

		vValsFiltro.addElement( "E" );
		vValsFiltro.addElement( "S" );
		vValsFiltro.addElement( "D" );

		// One row of three options. The selected code decides which date column (emission,
		// departure or insertion) the period filters on.
		rgFiltro = new JRadioGroup<String, String>( 1, 3, vLabsFiltro, vValsFiltro );
		rgFiltro.setVlrString( "R" );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		JLabelPad lbPeriodo = new JLabelPad( "Período:", SwingConstants.CENTER );
		lbPeriodo.setOpaque( true );

		adic( rgFiltro, 5, 15, 300, 30, "Filtrar por: " );
		adic( lbPeriodo, 7, 45, 80, 20 );
		adic( lbLinha, 5, 55, 300, 40 );
		adic( new JLabelPad( "De:" ), 10, 65, 30, 20 );
		adic( txtDataini, 40, 65, 97, 20 );
		adic( new JLabelPad( "Até:" ), 152, 65, 37, 20 );
		adic( txtDatafim, 190, 65, 100, 20 );

		JLabelPad lbLinha1 = new JLabelPad();
		lbLinha1.setBorder( BorderFactory.createEtchedBorder() );

		JLabelPad lbSequencia = new JLabelPad( "Sequência de documentos:", SwingConstants.LEFT );
		lbSequencia.setOpaque( true );
		adic( lbSequencia, 17, 90, 160, 20 );
		adic( lbLinha1, 5, 100, 300, 40 );
		adic( new JLabelPad( "De:" ), 13, 110, 30, 20 );
		adic( txtDocIni, 40, 110, 97, 20 );
		adic( new JLabelPad( "Até:" ), 152, 110, 37, 20 );
		adic( txtDocFim, 190, 110, 100, 20 );
		adic( new JLabelPad( "Cód.Tp.mov." ), 7, 140, 80, 20 );
		adic( txtCodTipoMov, 7, 160, 80, 20 );
		adic( new JLabelPad( "Descrição do Tipo de movimento" ), 90, 140, 215, 20 );
		adic( txtDescTipoMov, 90, 160, 215, 20 );
		adic( new JLabelPad( "Cód.Cliente" ), 7, 180, 80, 20 );
		adic( txtCodCli, 7, 200, 80, 20 );
		adic( new JLabelPad( "Razão Social do Cliente" ), 90, 180, 200, 20 );
		adic( txtRazCli, 90, 200, 215, 20 );
		adic( new JLabelPad( "Cód.Pl.pag." ), 7, 220, 80, 20 );
		adic( txtCodPlanoPag, 7, 240, 80, 20 );
		adic( new JLabelPad( "Descrição do Plano de pagamento" ), 90, 220, 200, 20 );
		adic( txtDescPlanoPag, 90, 240, 215, 20 );
		adic( new JLabelPad( "Cód.Prod." ), 7, 260, 80, 20 );
		adic( txtCodProd, 7, 280, 80, 20 );
		adic( new JLabelPad( "Descrição do Produto" ), 90, 260, 200, 20 );
		adic( txtDescProd, 90, 280, 215, 20 );

		adic( new JLabelPad( "Qtd.Registros:" ), 7, 310, 80, 20 );
		adic( txtQtdReg, 90, 310, 70, 20 );

		adic( cbImprimir, 7, 330, 200, 20 );
		cbImprimir.setVlrString( "N" );

		// Example: on the 15th of a month, cDataIni goes back one month and is set to day 1.
		// cDataFim goes back one month and is set to that month's last day, so the default period
		// covers the whole previous month.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add( Calendar.MONTH, -1 );
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );
		cDataFim.add( Calendar.MONTH, -1 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafim.setVlrDate( cDataFim.getTime() );
		// Only the start date listens for focus, so editing it resets the end date but editing the
		// end date changes nothing else.
		txtDataini.addFocusListener( this );

	}

	public void imprimir( boolean bVisualizar ) {

		// Rejects an end date earlier than the start date before the folder dialog appears.
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {

			Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
			return;
		}

		String sPastaDestino = getPastaDestino();

		// getPastaDestino returns null when the dialog is cancelled, so cancelling ends the run
		// here.
		if ( sPastaDestino == null || sPastaDestino.equals( "" ) ) {
			Funcoes.mensagemInforma( this, "Pasta de destino não definida!" );
			return;
		}

		bImprime = !cbImprimir.getVlrString().equals( "N" );

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = "";
		String sWhere = "";
		String sMesAno = "";
		int iQtdReg = 0;
		int iparam = 1;

		try {

			// The clause comes from this check, and its two placeholders come after the date pair
			// in the final SQL, which matches the bind order below.
			if ( txtDocIni.getVlrString().length() > 0 ) {
				sWhere += " AND V.DOCVENDA BETWEEN ? AND ? ";
			}

			// Each code filter is applied only when its field holds a value above zero. The value
			// is appended to the SQL as an integer.
			if ( txtCodTipoMov.getVlrInteger() > 0 ) {
				sWhere += " AND V.CODTIPOMOV=" + txtCodTipoMov.getVlrInteger();
			}

			if ( txtCodCli.getVlrInteger() > 0 ) {
				sWhere += " AND V.CODCLI = " + txtCodCli.getVlrInteger();
			}

			if ( txtCodPlanoPag.getVlrInteger() > 0 ) {
				sWhere += " AND V.CODPLANOPAG = " + txtCodPlanoPag.getVlrInteger();
			}

			if ( txtCodProd.getVlrInteger() > 0 ) {
				sWhere += " AND IT.CODPROD = " + txtCodProd.getVlrInteger();
			}

			// The product join is added only when a product is chosen; otherwise the query starts
			// from VDVENDA alone. Only sales with STATUSNFE 'N' are selected, ordered by fiscal
			// document code, series and document number.
			sSQL = "SELECT V.CODVENDA, V.CODTIPOMOV, V.CODDOCFISC, V.SERIE, V.DOCVENDA, V.STATUSDANFE, V.DTEMITVENDA, " +
			       "C.PESSOACLI, C.RAZCLI, C.NOMECLI, C.EMAILCLI " +
			       ( txtCodProd.getVlrInteger() > 0 ? "FROM VDITVENDA IT, VDVENDA V, EQTIPOMOV TM, VDCLIENTE C, FNPLANOPAG PG " +
			                                          "WHERE IT.CODEMP=? AND IT.CODFILIAL=? " : "FROM VDVENDA V, EQTIPOMOV TM, VDCLIENTE C, FNPLANOPAG PG " +
			                                                                                     "WHERE V.CODEMP=? AND V.CODFILIAL=? " ) +
			       (
			       //Somente quando filtrado por produto:
			       txtCodProd.getVlrInteger() > 0 ? "AND V.CODVENDA=IT.CODVENDA AND V.TIPOVENDA=IT.TIPOVENDA " + "AND V.CODFILIAL=IT.CODFILIAL AND V.CODEMP=IT.CODEMP " : "" ) +
			       "AND TM.CODTIPOMOV=V.CODTIPOMOV AND TM.CODFILIAL=V.CODFILIALTM AND TM.CODEMP=V.CODEMPTM " + "AND C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI " + "AND PG.CODEMP=V.CODEMPPG " + "AND PG.CODFILIAL=V.CODFILIALPG " + "AND PG.CODPLANOPAG=V.CODPLANOPAG " +
			       ( rgFiltro.getVlrString().equals( "E" ) ? "AND V.DTEMITVENDA BETWEEN ? AND ? " : rgFiltro.getVlrString().equals( "S" ) ? "AND V.DTSAIDAVENDA BETWEEN ? AND ? " : rgFiltro.getVlrString().equals( "D" ) ? "AND V.DTINS BETWEEN ? AND ? " : "" ) + "AND V.STATUSNFE='N' " +
			       sWhere + " ORDER BY V.CODDOCFISC, V.SERIE, V.DOCVENDA ";

			// A scroll-insensitive result set is needed so the rows can be counted with last() and
			// then rewound with beforeFirst().
			ps = con.prepareStatement( sSQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			// Bind order must follow the placeholders: company, branch, period start and end, then
			// the optional document range.
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setDate( iparam++, Funcoes.strDateToSqlDate( txtDataini.getVlrString() ) );
			ps.setDate( iparam++, Funcoes.strDateToSqlDate( txtDatafim.getVlrString() ) );

			if ( txtDocIni.getVlrString().length() > 0 ) {
				ps.setInt( iparam++, txtDocIni.getVlrInteger() );
				ps.setInt( iparam++, txtDocFim.getVlrInteger() );
			}

			rs = ps.executeQuery();

			rs.last();
			iQtdReg = rs.getRow();
			txtQtdReg.setVlrInteger( iQtdReg );
			rs.beforeFirst();

			while ( rs.next() ) {

				// The month-year string names the subfolder under the processed-XML folder where
				// this sale's XML is looked for.
				sMesAno = Funcoes.dataMMAAAA( rs.getDate( "DTEMITVENDA" ) );

				// Montando o Id do arquivo da nota:
				Aplicativo.IDarqXml = "E" + Funcoes.strZero( "" + Aplicativo.iCodEmp, 3 ) + "F" + Funcoes.strZero( "" + Aplicativo.iCodFilial, 3 ) + "S" + Funcoes.strZero( rs.getString( "SERIE" ), 3 ) + "D" + Funcoes.strZero( rs.getString( "DOCVENDA" ), 9 );

				// Sets nomeArqDANFe for this row; the PDF existence check below depends on it.
				getArqDANFe( Aplicativo.IDarqXml, rs.getString( "SERIE" ), rs.getInt( "DOCVENDA" ), rs.getString( "CODTIPOMOV" ), rs.getString( "RAZCLI" ), rs.getDate( "DTEMITVENDA" ), sMesAno, "NFe" );

				File fArq0 = new File( sPastaDestino + "/" + nomeArqDANFe );

				// An existing PDF is never overwritten. The sale is noted in sObsImp and the loop
				// moves on to the next row.
				if ( fArq0.exists() ) {
					sObsImp += "Arquivo do DANFe da Venda: " + rs.getInt( "CODVENDA" ) + " já existe!! - " + "Arquivo: " + nomeArqDANFe + CR;
					continue;
				}
				else {

					// When the fiscal document code is neither "55" nor "65", the path stays
					// empty, new File("").exists() is false, and the sale is reported as XML not
					// found.
					arquivoXmlNFeProc = "";

					// Caso, seja uma NFe:
					if ( rs.getString( "CODDOCFISC" ).equals( "55" ) ) {
						// The path is the NFe XML folder, then the month-year subfolder, then the
						// sale key with "-nfe.xml". The key is fetched once for the path and again
						// for the bare file name.
						arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + FuncoesVendas.getChaveVenda( con, rs.getInt( "CODVENDA" ) ) + "-nfe.xml";
						nomeArqXmlNFeProc = FuncoesVendas.getChaveVenda( con, rs.getInt( "CODVENDA" ) ) + "-nfe.xml";
					}
					// Caso, seja uma NFCe:
					else if ( rs.getString( "CODDOCFISC" ).equals( "65" ) ) {
						// Same layout for the "65" branch, using the NFCe XML folder and the
						// "-nfce.xml" suffix.
						arquivoXmlNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + sMesAno + "/" + FuncoesVendas.getChaveVenda( con, rs.getInt( "CODVENDA" ) ) + "-nfce.xml";
						nomeArqXmlNFeProc = FuncoesVendas.getChaveVenda( con, rs.getInt( "CODVENDA" ) ) + "-nfce.xml";
					}

					fArq0 = new File( arquivoXmlNFeProc );

					// Sales without a processed XML are noted and skipped, so only sales with an
					// XML on disk reach the emitter.
					if ( !fArq0.exists() ) {
						sObsImp += "Arquivo XML da Venda: " + rs.getInt( "CODVENDA" ) + " não encontrado! - " + arquivoXmlNFeProc + CR;
						continue;
					}
				}

				// Zerando o objeto:
				emissorNFe400 = null;

				// Instanciando o emissor da NFe:
				emissorNFe400 = new EmissorNFeNFCe400( this, rs.getString( "CODDOCFISC" ), "V", rs.getString( "CODTIPOMOV" ) );

				// Setando a Conexão:
				emissorNFe400.setCon( con );

				// Setando o Tipo de NF:
				emissorNFe400.setTpNF( "1" ); // na saída.

				// Setando valores do pedido.
				String sValores[] = new String[2];
				// Both entries are left null before being passed to the emitter.
				sValores[0] = null;
				sValores[1] = null;

				// Setando os valores:
				emissorNFe400.setValores( sValores );

				// Enviando o código da Venda:
				emissorNFe400.setRsdaVenda( rs.getInt( "CODVENDA" ) );

				// Buscando os parâmetros para a montagem da NFe:
				emissorNFe400.montaParamNFe( Aplicativo.IDarqXml, rs.getInt( "CODVENDA" ) );

				// Generates the DANFe from the located XML into the chosen folder; bImprime
				// carries the checkbox choice through.
				emissorNFe400.emitirDANFE( false, arquivoXmlNFeProc, "D", rs.getInt( "CODVENDA" ), sPastaDestino, bImprime );

				int i = 0;

			}

			// Shown after the loop whether or not any DANFe was generated.
			Funcoes.mensagemInforma( this, "Processo de recuperação concluído!!" );

			// sObsImp always holds at least its heading line here, so the notes file is written
			// and shown on every run that reaches this point.
			if ( !sObsImp.equals( "" ) ) {
				Escreve( sObsImp );
			}

		} catch ( SQLException err ) {
			// An SQL failure ends the loop. Files written for earlier rows stay in place.
			Funcoes.mensagemErro( this, "Erro na consulta da tabela de Vendas!" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}

	/**
	 * Builds the PDF file name from series, document number, movement type, customer name and
	 * emission date. Example: EspNF "NFe" with movement "601" gives a name starting "DANFe - Série
	 * " and ending " - " + the date with dashes + ".pdf", with the label " VENDA " between the
	 * document number and the customer name.
	 */
	public void getArqDANFe( String IDarqXmlEnv, String sSerie, int iDocVenda, String sCodTipoMov, String sRazCli, Date dDtEmitVenda, String sMesAno, String EspNF ) {

		try {

			String sTipoDoc = "";

			// Movement codes not listed below keep the label " SAIDA ".
			sTipoDoc = " SAIDA ";

			if ( sCodTipoMov.equals( "601" ) ) {
				sTipoDoc = " VENDA ";
			}
			else if ( sCodTipoMov.equals( "603" ) ) {
				sTipoDoc = " DEVOLUÇÃO ";
			}
			else if ( sCodTipoMov.equals( "608" ) ) {
				sTipoDoc = " REMESSA ";
			}
			else if ( sCodTipoMov.equals( "613" ) ) {
				sTipoDoc = " SUBSTITUIÇÃO ";
			}

			// Slashes in the customer name and in the date become dashes, and special characters
			// are stripped from the uppercased name, so the result can be used as a single file
			// name.
			nomeArqDANFe = "DA" + EspNF + " - Série " + Funcoes.strZero( sSerie, 3 ) + " - " + EspNF + " " + Funcoes.strZero( iDocVenda + "", 9 ) + " - " + sTipoDoc + " - " + Funcoes.tirarCaracEsp( sRazCli.trim().toUpperCase().replace( "/", "-" ) ) + " - " + Funcoes.dateToStrDate( dDtEmitVenda ).replace( "/", "-" ) + ".pdf";

			// Removes any remaining slash, double quote and ampersand from the whole name.
			nomeArqDANFe = nomeArqDANFe.replace( "/", "" );
			nomeArqDANFe = nomeArqDANFe.replace( "\"", "" );
			nomeArqDANFe = nomeArqDANFe.replace( "&", "" );

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro - Gerando o nome do Arquivo de DANFe da " + EspNF + "!\n" + e.toString(), true, con, e );
			e.printStackTrace();
		}
	}

	/**
	 * Opens a folder-only chooser starting at the system folder. It returns the chosen path, or
	 * null if the user does not approve.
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

	public void focusGained( FocusEvent fevt ) {
	}

	/**
	 * Example: a start date in a 30-day month sets the end date to the 30th of that month. A null
	 * start date leaves the end date unchanged.
	 */
	public void focusLost( FocusEvent fevt ) {

		if ( fevt.getSource() == txtDataini && txtDataini.getVlrDate() != null ) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataini.getVlrDate() );
			cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );
			txtDatafim.setVlrDate( cDataFim.getTime() );
		}

	}

	/**
	 * Static, so it does not use screen state. It writes the text to reemissaoDANFes.txt in the
	 * system folder after an informing message, then opens it for viewing. Exceptions are only
	 * printed.
	 */
	public static void Escreve( String cont ) {

		try {

			String arquivo = Aplicativo.pastaSistema + "/" + "reemissaoDANFes.txt";

			Funcoes.mensagemInforma( null, "A Exportação fez algumas observações importantes e gravou no arquivo:" + "\n" + arquivo + " e será visualizado a seguir." );

			Funcoes.gravaArq( arquivo, cont );

			Funcoes.mostraArq( arquivo, "Visualização das observações" );

		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The lookup lists cannot query until they receive the connection, so each one gets it here
	 * along with the screen. Focus then moves to the start date.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcMov.setConexao( cn );
		lcProd.setConexao( cn );
		txtDataini.requestFocus();

	}
}
