/*
 * Maintains one monthly raw-material receipt per supplier: 31 daily quantities, a price for each
 * fortnight, advance and purchase deductions and an optional FUNRURAL levy, stored in
 * CPCOLETAPROD. The supplier comes from a read-only lookup on the supplier table. Focus-lost
 * events validate month and year, warn about a duplicate supplier/month/year entry and call
 * calcula, which rebuilds every derived total on screen. Before saving, beforePost refuses changes
 * to a closed month, or to days whose figures come from the daily collection table. Printing needs
 * a saved record; it fills a Jasper report from a fresh query and always writes a PDF copy under
 * the system folder.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDados;
import erp.telas.EPrinterJob;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Data-entry screen that listens to its own buttons, field focus changes and the record cycle of
 * lcCampos (load, insert, post), so all business rules run from those callbacks rather than from
 * explicit calls.
 */
public class ERecebMateriaPrima extends EDados implements ActionListener, FocusListener, CarregaListener, InsertListener, PostListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Primary key of the record. When it is empty, printing is refused, and the duplicate check
	 * compares against 0 so that every existing row counts as another entry.
	 */
	private JTextFieldPad txtCodColeta = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodFor = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	/**
	 * This field and the supplier fields below are filled only by the lcFor lookup and are never
	 * placed on the screen. txtRazFor is the one that is shown.
	 */
	private JTextFieldPad txtPessoaFor =  new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldFK txtRazFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldFK txtNomeFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldFK txtCidFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 30, 0 );
	private JTextFieldFK txtEstFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldFK txtEmailFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );
	private JTextFieldFK txtCnpjFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 14, 0 );
	private JTextFieldFK txtInscFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 20, 0 );
	private JTextFieldFK txtCpfFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 11, 0 );
	private JTextFieldFK txtRgFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 10, 0 );
	/**
	 * Accepted range is 1 to 12, enforced in focusLost.
	 */
	private JTextFieldPad txtMes = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 2, 0 );
	private JTextFieldPad txtAno = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 4, 0 );

	/**
	 * One field per day of the month, with three decimals. calcula and diasDoAplicativoAlterados
	 * both rely on txtDia01..txtDia31 staying in day order, because array position is read as the
	 * day number.
	 */
	private JTextFieldPad txtDia01 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia02 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia03 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia04 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia05 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia06 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia07 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia08 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia09 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia10 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia11 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia12 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia13 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia14 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia15 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia16 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia17 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia18 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia19 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia20 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia21 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia22 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia23 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia24 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia25 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia26 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia27 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia28 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia29 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia30 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );
	private JTextFieldPad txtDia31 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 3 );

	private JTextFieldFK txtTipoPreco = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldPad txtPrecoUnitario = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 9, 2 );
	
	/**
	 * Each fortnight price multiplies only its own fortnight's quantity total (days 1-15 or 16-31)
	 * in calcula.
	 */
	private JTextFieldPad txtPrecoPrimQuin = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 9, 2 );
	private JTextFieldPad txtPrecoSeguQuin = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 9, 2 );
	private JTextFieldPad txtTotalLitros = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 9, 3 );

	private JTextFieldPad txtTotalPrimQuin = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 9, 3 );
	private JTextFieldPad txtTotalSeguQuin = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 9, 3 );
	/**
	 * Gross value, computed by calcula and not editable.
	 */
	private JTextFieldPad txtValorTotal = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 10, 2 );
	/**
	 * Added with adic instead of adicCampo, so it is not tied to a column. Its value exists only
	 * after calcula runs, which is why afterCarrega recalculates.
	 */
	private JTextFieldPad txtValorLiq = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 10, 2 );
	
	private JTextFieldPad txtValorPrimQuin = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 10, 2 );
	private JTextFieldPad txtValorSeguQuin = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 10, 2 );

	private JTextFieldPad txtVlrAdiantamento = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 10, 2 );
	private JTextFieldPad txtVlrCompras = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 10, 2 );

	/**
	 * Filled by calcula as 1.5% of the gross value when cbInsFUNRURAL holds "S", and 0 otherwise.
	 */
	private JTextFieldPad txtVlrFUNRURAL = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 10, 2 );
	/**
	 * Stores "S" when checked and "N" when not. calcula tests for "S", and afterInsert sets it to
	 * "S" on every new record.
	 */
	private JCheckBoxPad cbInsFUNRURAL = new JCheckBoxPad("FUNRURAL", "S","N");

	/**
	 * Read-only lookup that resolves the supplier code into name, city, tax ids and other supplier
	 * data.
	 */
	private ListaCampos lcFor = new ListaCampos( this, "FR" );

	/**
	 * Builds the layout, binds it to COLETAPROD and registers the listeners. The listeners must be
	 * in place before setImprimir so that the print buttons reach actionPerformed.
	 */
	public ERecebMateriaPrima() {

		super();

		setTitulo( "Recebimento de Matéria-Prima" );
		setAtribos( 40, 40, 515, 550 );

		// Configures the supplier lookup and attaches it to txtCodFor before that field is
		// registered as a foreign key.
		montaListaCampos();

		adicCampo( txtCodColeta, 7, 20, 70, 20, "CodColeta", "Cod.Coleta", ListaCampos.DB_PK, true );
		adicCampo( txtCodFor, 80, 20, 77, 20, "CodFor", "Cód.Fornec.", ListaCampos.DB_FK, txtRazFor, true );
		adicDescFK( txtRazFor, 160, 20, 239+20, 20, "RazFor", "Razão Social do Fornecedor" );
		adicCampo( txtMes, 7, 60, 80, 20, "Mes", "Mês",  ListaCampos.DB_SI, true );
		adicCampo( txtAno, 90, 60, 80, 20, "Ano", "Ano", ListaCampos.DB_SI, true );
		adicCampo( txtPrecoPrimQuin, 173, 60, 110, 20, "PrecoPrimQuin", "Preço 1ª Quinzena" , ListaCampos.DB_SI, true );
		adicCampo( txtPrecoSeguQuin, 286, 60, 110, 20, "PrecoSeguQuin", "Preço 2ª Quinzena", ListaCampos.DB_SI, true);
		
		// Day fields are laid out five per row, with rows 40 pixels apart starting at y=110, so
		// day 31 falls on the seventh row beside the FUNRURAL checkbox.
		adicCampo( txtDia01, 7, 110, 80, 20, "Dia01", "Dia 1", ListaCampos.DB_SI, false );
		adicCampo( txtDia02, 90, 110, 80, 20, "Dia02", "Dia 2", ListaCampos.DB_SI, false );
		adicCampo( txtDia03, 173, 110, 80, 20, "Dia03", "Dia 3", ListaCampos.DB_SI, false );
		adicCampo( txtDia04, 256, 110, 80, 20, "Dia04", "Dia 4", ListaCampos.DB_SI, false );
		adicCampo( txtDia05, 339, 110, 80, 20, "Dia05", "Dia 5", ListaCampos.DB_SI, false );
		adicCampo( txtDia06, 7, 150, 80, 20, "Dia06", "Dia 6", ListaCampos.DB_SI, false );
		adicCampo( txtDia07, 90, 150, 80, 20, "Dia07", "Dia 7", ListaCampos.DB_SI, false );
		adicCampo( txtDia08, 173, 150, 80, 20, "Dia08", "Dia 8", ListaCampos.DB_SI, false );
		adicCampo( txtDia09, 256, 150, 80, 20, "Dia09", "Dia 9", ListaCampos.DB_SI, false );
		adicCampo( txtDia10, 339, 150, 80, 20, "Dia10", "Dia 10", ListaCampos.DB_SI, false );
		adicCampo( txtDia11, 7, 190, 80, 20, "Dia11", "Dia 11", ListaCampos.DB_SI, false );
		adicCampo( txtDia12, 90, 190, 80, 20, "Dia12", "Dia 12", ListaCampos.DB_SI, false );
		adicCampo( txtDia13, 173, 190, 80, 20, "Dia13", "Dia 13", ListaCampos.DB_SI, false );
		adicCampo( txtDia14, 256, 190, 80, 20, "Dia14", "Dia 14", ListaCampos.DB_SI, false );
		adicCampo( txtDia15, 339, 190, 80, 20, "Dia15", "Dia 15", ListaCampos.DB_SI, false );
		adicCampo( txtDia16, 7, 230, 80, 20, "Dia16", "Dia 16", ListaCampos.DB_SI, false );
		adicCampo( txtDia17, 90, 230, 80, 20, "Dia17", "Dia 17", ListaCampos.DB_SI, false );
		adicCampo( txtDia18, 173, 230, 80, 20, "Dia18", "Dia 18", ListaCampos.DB_SI, false );
		adicCampo( txtDia19, 256, 230, 80, 20, "Dia19", "Dia 19", ListaCampos.DB_SI, false );
		adicCampo( txtDia20, 339, 230, 80, 20, "Dia20", "Dia 20", ListaCampos.DB_SI, false );
		adicCampo( txtDia21, 7, 270, 80, 20, "Dia21", "Dia 21", ListaCampos.DB_SI, false );
		adicCampo( txtDia22, 90, 270, 80, 20, "Dia22", "Dia 22", ListaCampos.DB_SI, false );
		adicCampo( txtDia23, 173, 270, 80, 20, "Dia23", "Dia 23", ListaCampos.DB_SI, false );
		adicCampo( txtDia24, 256, 270, 80, 20, "Dia24", "Dia 24", ListaCampos.DB_SI, false );
		adicCampo( txtDia25, 339, 270, 80, 20, "Dia25", "Dia 25", ListaCampos.DB_SI, false );
		adicCampo( txtDia26, 7, 310, 80, 20, "Dia26", "Dia 26", ListaCampos.DB_SI, false );
		adicCampo( txtDia27, 90, 310, 80, 20, "Dia27", "Dia 27", ListaCampos.DB_SI, false );
		adicCampo( txtDia28, 173, 310, 80, 20, "Dia28", "Dia 28", ListaCampos.DB_SI, false );
		adicCampo( txtDia29, 256, 310, 80, 20, "Dia29", "Dia 29", ListaCampos.DB_SI, false );
		adicCampo( txtDia30, 339, 310, 80, 20, "Dia30", "Dia 30", ListaCampos.DB_SI, false );
		adicCampo( txtDia31, 7, 350, 80, 20, "Dia31", "Dia 31", ListaCampos.DB_SI, false );

		
		// adicDB binds the checkbox to column InsFUNRURAL with its "S"/"N" values.
		adicDB(cbInsFUNRURAL, 90, 350, 100, 20, "InsFUNRURAL", "FUNRURAL", true );
		adicCampo( txtVlrFUNRURAL, 193, 350, 90, 20, "VlrFUNRURAL", "Vlr.FUNRURAL", ListaCampos.DB_SI, false );

		adicCampo( txtTotalLitros, 7, 390, 90, 20, "TotalLitros", "Total litros", ListaCampos.DB_SI, false );
		adicCampo( txtTotalPrimQuin, 100, 390, 90, 20, "TotalPrimQuin", "Tot.lit.1ª Quinz.", ListaCampos.DB_SI, false );
		adicCampo( txtTotalSeguQuin, 193, 390, 90, 20, "TotalSeguQuin", "Tot.lit.2ª Quinz.", ListaCampos.DB_SI, false );

		adicCampo( txtValorTotal, 7, 430, 90, 20, "VlrTotal", "Vlr.total", ListaCampos.DB_SI, false );
		adicCampo( txtVlrAdiantamento, 100, 430, 90, 20, "VlrAdiantamento", "Adiantamento", ListaCampos.DB_SI, false );
		adicCampo( txtVlrCompras, 193, 430, 90, 20, "VlrCompras", "Vlr.Compras", ListaCampos.DB_SI, false );

		// Label and field are placed by hand because txtValorLiq has no column behind it.
		adic( new JLabelPad( "Vlr.liquido" ), 286, 410, 90, 20 );
		adic( txtValorLiq, 286, 430, 90, 20 );

		// Derived fields are locked so that only calcula writes them. A value typed there would be
		// overwritten on the next recalculation anyway.
		txtVlrFUNRURAL.setAtivo( false );
		
		txtTotalLitros.setAtivo( false );
		
		txtValorTotal.setAtivo( false );
		
		txtValorLiq.setAtivo( false );
		
		// Binds the form to table COLETAPROD with prefix CP, which is the CPCOLETAPROD table that
		// the SQL in this class queries directly.
		setListaCampos( true, "COLETAPROD", "CP" );
		// With query-after-insert turned off, the form keeps its own values after an insert
		// instead of re-reading the row.
		lcCampos.setQueryInsert( false );
		// Navigation order groups records by supplier and then chronologically by year and month.
		lcCampos.setOrdem( "CodFor, Ano, Mes " );
		
		// Both print buttons go through actionPerformed, which validates the record state before
		// choosing preview or print.
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		
		// Month and year are validated on focus loss, and the year is also prefilled on focus
		// gain.
		txtMes.addFocusListener( this );
		txtAno.addFocusListener( this );

		// Every day field triggers calcula when it loses focus, so the totals follow each entry.
		txtDia01.addFocusListener( this );
		txtDia02.addFocusListener( this );
		txtDia03.addFocusListener( this );
		txtDia04.addFocusListener( this );
		txtDia05.addFocusListener( this );
		txtDia06.addFocusListener( this );
		txtDia07.addFocusListener( this );
		txtDia08.addFocusListener( this );
		txtDia09.addFocusListener( this );
		txtDia10.addFocusListener( this );
		txtDia11.addFocusListener( this );
		txtDia12.addFocusListener( this );
		txtDia13.addFocusListener( this );
		txtDia14.addFocusListener( this );
		txtDia15.addFocusListener( this );
		txtDia16.addFocusListener( this );
		txtDia17.addFocusListener( this );
		txtDia18.addFocusListener( this );
		txtDia19.addFocusListener( this );
		txtDia20.addFocusListener( this );
		txtDia21.addFocusListener( this );
		txtDia22.addFocusListener( this );
		txtDia23.addFocusListener( this );
		txtDia24.addFocusListener( this );
		txtDia25.addFocusListener( this );
		txtDia26.addFocusListener( this );
		txtDia27.addFocusListener( this );
		txtDia28.addFocusListener( this );
		txtDia29.addFocusListener( this );
		txtDia30.addFocusListener( this );
		txtDia31.addFocusListener( this );

		// Deductions and prices also trigger calcula, keeping the net value current.
		txtVlrAdiantamento.addFocusListener( this );
		txtVlrCompras.addFocusListener( this );
		txtPrecoUnitario.addFocusListener( this );
		txtPrecoPrimQuin.addFocusListener( this );
		txtPrecoSeguQuin.addFocusListener( this );
		
		
		// Insert sets the FUNRURAL default, load recalculates the totals, and post enforces the
		// closed-month and daily-collection rules.
		lcCampos.addInsertListener( this );
		lcCampos.addCarregaListener( this );
		lcCampos.addPostListener( this );

		setImprimir( true );

	}

	/**
	 * Each GuardaCampo maps a screen field to a supplier column. CodFor is the lookup key, and the
	 * rest are loaded together whenever the code changes.
	 */
	private void montaListaCampos() {

		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", ListaCampos.DB_PK, false ) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão Social do Fornecedor", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtNomeFor, "NomeFor", "Nome do Fornecedor", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtCidFor, "CidFor", "Cidade", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtEstFor, "UFFor", "UF", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtCnpjFor, "CnpjFor", "CNPJ", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtInscFor, "InscFor", "IE", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtCpfFor, "CpfFor", "CPF", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtRgFor, "RgFor", "RG", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtPessoaFor, "PessoaFor", "Pessoa", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtEmailFor, "EmailFor", "Email", ListaCampos.DB_SI, false ) );
		// Generates the lookup SQL for the FORNECED table with prefix CP. The lookup is read-only
		// and does not commit, so it never writes supplier data.
		lcFor.montaSql( false, "FORNECED", "CP" );
		lcFor.setQueryCommit( false );
		lcFor.setReadOnly( true );
		txtCodFor.setTabelaExterna( lcFor );

	}

	/**
	 * Print requests are checked first. A record still being edited or inserted, or no record code
	 * at all, stops the request with a message. Anything else falls through to the inherited
	 * handling.
	 */
	public void actionPerformed( ActionEvent evt ) {
		
		if(evt.getSource() == btPrevimp || evt.getSource() == btImp ) {
			// The report is read from the database, so unsaved edits would not appear in it; the
			// record must be saved first.
			if(lcCampos.getStatus() == ListaCampos.LCS_EDIT || lcCampos.getStatus() == ListaCampos.LCS_INSERT) {
				Funcoes.mensagemInforma( this, "Salve o registro para visualizar ou imprimir!" );
				return;
			}
			else if(txtCodColeta.getVlrString().length() == 0) {
				Funcoes.mensagemInforma( this, "Informe um registro para visualizar!" );
				txtCodColeta.requestFocus();
				return;
			}			
		}
		
		// Preview and print share imprimeGrafico, and only the flag differs.
		if(evt.getSource()==btPrevimp)
			imprimeGrafico( true );
		
		else if(evt.getSource()==btImp)
			imprimeGrafico( false );

		else
			super.actionPerformed( evt );
	}


	/**
	 * Builds an 80-column text report with the supplier, the reference month/year, four days per
	 * line and a totals block, then previews or prints it according to bVisualizar.
	 */
	private void imprimirTexto( boolean bVisualizar ) {

		String sSql = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ImprimeOS imp = null;
		int linPag = 0;

		try {

			imp = new ImprimeOS( "", con );
			// Usable lines per page, one less than the printer's configured count.
			linPag = imp.verifLinPag() - 1;
			imp.montaCab();
			imp.setTitulo( "Coleta de Produtos" );
			imp.limpaPags();
			imp.impCab( 80, false );

			imp.say(imp.pRow( ), 0, imp.normal( ));
			imp.say(imp.pRow( ), 2, "Fornecedor: " + txtCodFor.getVlrInteger( ) + " - " + txtRazFor.getVlrString( ));
			imp.say(imp.pRow( ), 69, "Ref. " + Funcoes.strZero( txtMes.getVlrString( ), 2)+ "/" + txtAno.getVlrString( ) );

			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			// Each day value is right-aligned in 8 characters, and the four columns start at
			// positions 2, 22, 42 and 62.
			imp.say(imp.pRow( ), 2, "Dia 01: " + Funcoes.adicEspacosEsquerda( "" + txtDia01.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 22, "Dia 02: " + Funcoes.adicEspacosEsquerda( "" + txtDia02.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 42, "Dia 03: " + Funcoes.adicEspacosEsquerda( "" + txtDia03.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 62, "Dia 04: " + Funcoes.adicEspacosEsquerda( "" + txtDia04.getVlrInteger( ), 8 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 2, "Dia 05: " + Funcoes.adicEspacosEsquerda( "" + txtDia05.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 22, "Dia 06: " + Funcoes.adicEspacosEsquerda( "" + txtDia06.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 42, "Dia 07: " + Funcoes.adicEspacosEsquerda( "" + txtDia07.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 62, "Dia 08: " + Funcoes.adicEspacosEsquerda( "" + txtDia08.getVlrInteger( ), 8 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 2, "Dia 09: " + Funcoes.adicEspacosEsquerda( "" + txtDia09.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 22, "Dia 10: " + Funcoes.adicEspacosEsquerda( "" + txtDia10.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 42, "Dia 11: " + Funcoes.adicEspacosEsquerda( "" + txtDia11.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 62, "Dia 12: " + Funcoes.adicEspacosEsquerda( "" + txtDia12.getVlrInteger( ), 8 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 2, "Dia 13: " + Funcoes.adicEspacosEsquerda( "" + txtDia13.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 22, "Dia 14: " + Funcoes.adicEspacosEsquerda( "" + txtDia14.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 42, "Dia 15: " + Funcoes.adicEspacosEsquerda( "" + txtDia15.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 62, "Dia 16: " + Funcoes.adicEspacosEsquerda( "" + txtDia16.getVlrInteger( ), 8 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 2, "Dia 17: " + Funcoes.adicEspacosEsquerda( "" + txtDia17.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 22, "Dia 18: " + Funcoes.adicEspacosEsquerda( "" + txtDia18.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 42, "Dia 19: " + Funcoes.adicEspacosEsquerda( "" + txtDia19.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 62, "Dia 20: " + Funcoes.adicEspacosEsquerda( "" + txtDia20.getVlrInteger( ), 8 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 2, "Dia 21: " + Funcoes.adicEspacosEsquerda( "" + txtDia21.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 22, "Dia 22: " + Funcoes.adicEspacosEsquerda( "" + txtDia22.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 42, "Dia 23: " + Funcoes.adicEspacosEsquerda( "" + txtDia23.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 62, "Dia 24: " + Funcoes.adicEspacosEsquerda( "" + txtDia24.getVlrInteger( ), 8 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 2, "Dia 25: " + Funcoes.adicEspacosEsquerda( "" + txtDia25.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 22, "Dia 26: " + Funcoes.adicEspacosEsquerda( "" + txtDia26.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 42, "Dia 27: " + Funcoes.adicEspacosEsquerda( "" + txtDia27.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 62, "Dia 28: " + Funcoes.adicEspacosEsquerda( "" + txtDia28.getVlrInteger( ), 8 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 2, "Dia 29: " + Funcoes.adicEspacosEsquerda( "" + txtDia29.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 22, "Dia 30: " + Funcoes.adicEspacosEsquerda( "" + txtDia30.getVlrInteger( ), 8 ) );
			imp.say(imp.pRow( ), 42, "Dia 31: " + Funcoes.adicEspacosEsquerda( "" + txtDia31.getVlrInteger( ), 8 ) );


			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 0, Funcoes.replicate("-", 79 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 0, Funcoes.alinhaCentro( "T O T A I S", 79 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 0, Funcoes.adicEspacosEsquerda("Total de Litros do mês: " + Funcoes.adicEspacosEsquerda( "" + txtTotalLitros.getVlrDouble(), 15 ) + 
																"Total de Litros da 1ª quinzena: " + Funcoes.adicEspacosEsquerda( "" + txtTotalPrimQuin.getVlrDouble(), 15 ) +
																"Total de Litros da 2ª quinzena: " + Funcoes.adicEspacosEsquerda( "" + txtTotalSeguQuin.getVlrDouble(), 15 ), 79 ) );

			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 0, Funcoes.adicEspacosEsquerda("Preço por Litro 1a.Quinzena: " + Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( txtPrecoPrimQuin.getVlrBigDecimal( ) ) )  + 
																" - Preço por Litro 2a.Quinzena: "+ Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( txtPrecoSeguQuin.getVlrBigDecimal( ) ) ), 79 ) );

			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			// The advance line is printed only when the field has text, so an empty advance adds
			// no line.
			if(txtVlrAdiantamento.getVlrString().length() > 0) {
				imp.say(imp.pRow( ), 0, Funcoes.adicEspacosEsquerda("Adiantamento: " + Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( txtVlrAdiantamento.getVlrBigDecimal( ) ) ), 79 ) );
				imp.say( imp.pRow( )+1, 0, imp.normal( ));
			}
			
			imp.say(imp.pRow( ), 0, Funcoes.adicEspacosEsquerda("VALOR TOTAL DO MÊS: " + Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( txtValorTotal.getVlrBigDecimal( ) ) ), 79 ) );
			imp.say( imp.pRow( )+1, 0, imp.normal( ));

			imp.say(imp.pRow( ), 0, Funcoes.adicEspacosEsquerda("VALOR LIQUIDO DO MÊS: " + Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( txtValorLiq.getVlrBigDecimal( ) ) ), 79 ) );
			
			imp.say( imp.pRow( )+1, 0, imp.normal( ));
			imp.say(imp.pRow( ), 0, Funcoes.replicate("=", 79 ) );

			imp.eject();
			imp.fechaGravacao();

			// Ends any open transaction on the shared connection when auto-commit is off.
			if(!con.getAutoCommit())
				con.commit();

			ps = null;
			rs = null;
			sSql = null;

		} catch(Exception err) {
			Funcoes.mensagemErro( this, "Erro na consulta a tabela de Coleta de Produtos!\n" + err.getMessage() );
			err.printStackTrace();

			ps = null;
			rs = null;
			sSql = null;
		} finally {

			sSql = null;
		}

		// Preview or print runs after the try block, whether or not the report was built without
		// error.
		if(bVisualizar) {
			imp.preview( this );
		}
		else
			imp.print();
	}

	
	/**
	 * When the year field is entered empty, it is prefilled with the current year.
	 */
	public void focusGained( FocusEvent e ) {
		
		if(e.getSource()==txtAno) {
			if( txtAno.getVlrString().length() == 0  ) {
				// java.sql.Date.toString gives yyyy-mm-dd, so the first part of the split on "-"
				// is the four-digit year.
				String[] sDataAtual = new Date( System.currentTimeMillis() ).toString().split( "-" );
				txtAno.setVlrString( sDataAtual[ 0 ] );
			}
		}

	}
			
		
		
	/**
	 * Routes each focus loss by source: the month gets a range check, the year gets a range check
	 * plus the duplicate warning, and the day, price and deduction fields trigger a full
	 * recalculation.
	 */
	public void focusLost( FocusEvent e ) {
		
		if(e.getSource() == txtMes) {
			if(txtMes.getVlrString( ).length( ) > 0) {
				// A month outside 1..12 is cleared and focus is sent back. For example, 13 is
				// rejected and 12 is accepted.
				if( (Integer.valueOf( txtMes.getVlrInteger( ) ) < 1 ) || ( Integer.valueOf( txtMes.getVlrInteger( ) ) > 12 ) ) {
					Funcoes.mensagemErro( this, "Informação do mês inválida! Digite o valor correspondente ao mês." );
					txtMes.setVlrString( "" );
					txtMes.requestFocus();
				}
			}

		} else if(e.getSource()==txtAno) {
			if(txtAno.getVlrString( ).length( ) > 0) {
				// Accepted years are 2015 through 2030. A year in range triggers the duplicate
				// check, while an out-of-range year is cleared and refocused.
				if( (Integer.valueOf( txtAno.getVlrInteger( ) ) < 2015 ) || ( Integer.valueOf( txtAno.getVlrInteger( ) ) > 2030 ) ) {
					Funcoes.mensagemErro( this, "Informação do ano inválida! Digite o valor correspondente ao ano com quatro dígitos." );
					txtAno.setVlrString( "" );
					txtAno.requestFocus();
				}
				else
					verificaColetaDuplicada();
			}

		} else if(e.getSource()==txtPrecoUnitario && txtPrecoUnitario.getVlrDouble( ).doubleValue( ) == 0) {
			// A zero unit price is refused: the field is cleared and refocused.
			Funcoes.mensagemErro( this, "O Preço Unitário deve ser maior que zero!" );
			txtPrecoUnitario.setVlrString( "" );
			txtPrecoUnitario.requestFocus();
			
		} else if(e.getSource()==txtDia01
				|| e.getSource()==txtDia02
				|| e.getSource()==txtDia03
				|| e.getSource()==txtDia04
				|| e.getSource()==txtDia05
				|| e.getSource()==txtDia06
				|| e.getSource()==txtDia07
				|| e.getSource()==txtDia08
				|| e.getSource()==txtDia09
				|| e.getSource()==txtDia10
				|| e.getSource()==txtDia11
				|| e.getSource()==txtDia12
				|| e.getSource()==txtDia13
				|| e.getSource()==txtDia14
				|| e.getSource()==txtDia15
				|| e.getSource()==txtDia16
				|| e.getSource()==txtDia17
				|| e.getSource()==txtDia18
				|| e.getSource()==txtDia19
				|| e.getSource()==txtDia20
				|| e.getSource()==txtDia21
				|| e.getSource()==txtDia22
				|| e.getSource()==txtDia23
				|| e.getSource()==txtDia24
				|| e.getSource()==txtDia25
				|| e.getSource()==txtDia26
				|| e.getSource()==txtDia27
				|| e.getSource()==txtDia28
				|| e.getSource()==txtDia29
				|| e.getSource()==txtDia30
				|| e.getSource()==txtDia31
				|| e.getSource()==txtPrecoPrimQuin
				|| e.getSource()==txtPrecoSeguQuin
				|| e.getSource()==txtPrecoUnitario
				|| e.getSource()==txtVlrAdiantamento
				|| e.getSource()==txtVlrCompras) {
				
				// Every listed field feeds a total, so one recalculation keeps the whole screen
				// consistent.
				calcula();
		}

	}

	/**
	 * Warns when another receipt already exists for the same supplier, month and year. It only
	 * informs and never blocks saving. It does nothing until supplier, month and year are all
	 * filled.
	 */
	private void verificaColetaDuplicada() {
		
		if(txtCodFor.getVlrString( ).length( ) == 0 || txtMes.getVlrString( ).length( ) == 0 ||txtAno.getVlrString( ).length( ) == 0)
			return;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try { 
		
			StringBuilder sSQL = new StringBuilder();
			
			sSQL.append( "SELECT C.CODCOLETA FROM CPCOLETAPROD C " );
			// Rows are limited to this company and branch. The current record is excluded by its
			// code, so editing a record does not report the record itself.
			sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODFOR=? AND C.MES=? AND C.ANO=? AND C.CODCOLETA<>? " );
			
			ps = con.prepareStatement( sSQL.toString() );
			
			int ind=1;
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
			ps.setInt( ind++, txtCodFor.getVlrInteger() );
			ps.setInt( ind++, txtMes.getVlrInteger() );
			ps.setInt( ind++, txtAno.getVlrInteger() );
			// A new record has no code yet, so 0 is used; this leaves every existing code in the
			// comparison.
			ps.setInt( ind++, (txtCodColeta.getVlrString().length()>0 ? txtCodColeta.getVlrInteger():0) );
			
			rs = ps.executeQuery( );
			
			// Only the first match is reported, by its collection number.
			if (rs.next()){
				Funcoes.mensagemInforma( this, "Já existe um lançamento de Recebimento de Matéria-Prima para este fornecedor neste mês/ano!\n" + "Coleta nº " + rs.getInt( "CODCOLETA" ) + "." );
			}
		}
		catch(Exception e) {
			// Query errors are only logged, and the user sees no message in that case.
			e.printStackTrace();
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(Exception err) {}
			}
			if(ps != null) {
				try {
					ps.close();
				} catch(Exception err) {}
			}
		}
	}
	
	/**
	 * Recomputes the derived fields from the day, price and deduction fields. Example: days 1-15
	 * sum to 1500 at 2.10, giving 3150.00, and days 16-31 sum to 1600 at 2.20, giving 3520.00, for
	 * a gross of 6670.00. FUNRURAL is then 100.05, and with an advance of 500 and purchases of 200
	 * the net value is 5869.95.
	 */
	private void calcula() {		
		try {
			//Quinzenas
			BigDecimal totPrimQuin = BigDecimal.ZERO;
			for (JTextFieldPad txt : new JTextFieldPad[]{txtDia01, txtDia02, txtDia03, txtDia04, txtDia05, txtDia06, txtDia07, txtDia08, 
			                                             txtDia09, txtDia10, txtDia11, txtDia12, txtDia13, txtDia14, txtDia15})
				totPrimQuin = totPrimQuin.add( txt.getVlrBigDecimal() );
			// Quantity totals are rounded half-up to three decimals for display only. The
			// unrounded sums feed the money calculations below.
			txtTotalPrimQuin.setVlrBigDecimal( totPrimQuin.setScale( 3, BigDecimal.ROUND_HALF_UP ) );
			BigDecimal totSeguQuin = BigDecimal.ZERO;
			for (JTextFieldPad txt : new JTextFieldPad[]{txtDia16, txtDia17, txtDia18, txtDia19, txtDia20, txtDia21, txtDia22, txtDia23, 
			                                             txtDia24, txtDia25, txtDia26, txtDia27, txtDia28, txtDia29, txtDia30, txtDia31} )
				totSeguQuin = totSeguQuin.add( txt.getVlrBigDecimal() );
			txtTotalSeguQuin.setVlrBigDecimal( totSeguQuin.setScale( 3, BigDecimal.ROUND_HALF_UP ) );
			
			//Total Litros
			BigDecimal totLitros = totPrimQuin.add( totSeguQuin );
			txtTotalLitros.setVlrBigDecimal( totLitros.setScale( 3, BigDecimal.ROUND_HALF_UP ) );
			
			//Vlr. Total Bruto
			BigDecimal vlrBrutoPrim = totPrimQuin.multiply( txtPrecoPrimQuin.getVlrBigDecimal() );
			BigDecimal vlrBrutoSegu = totSeguQuin.multiply( txtPrecoSeguQuin.getVlrBigDecimal() );
			BigDecimal vlrTotalGeral = vlrBrutoPrim.add( vlrBrutoSegu );
			txtValorTotal.setVlrBigDecimal( vlrTotalGeral.setScale( 2, BigDecimal.ROUND_HALF_UP ) );
			
			//FUNRURAL (1.5% sobre o total bruto, se ativo)
			BigDecimal vlrFunrural = BigDecimal.ZERO;
			// The rate 0.015 is applied to the unrounded gross, and the result is rounded half-up
			// to two decimals, as in 6670 × 0.015 = 100.05.
			if (cbInsFUNRURAL.getVlrString().equals("S")) {
				BigDecimal aliqFunrural = new BigDecimal("0.015");
				vlrFunrural = vlrTotalGeral.multiply( aliqFunrural ).setScale( 2, BigDecimal.ROUND_HALF_UP );
			}
			txtVlrFUNRURAL.setVlrBigDecimal( vlrFunrural );
			
			//Vlr. Liquido
			BigDecimal vlrAdiant   = txtVlrAdiantamento.getVlrBigDecimal();
			BigDecimal vlrCompr    = txtVlrCompras.getVlrBigDecimal();
			
			// Net value = gross − advance − purchases − FUNRURAL. It can come out negative when
			// the deductions exceed the gross.
			BigDecimal vlrLiquido = vlrTotalGeral.subtract( vlrAdiant ).subtract( vlrCompr ).subtract( vlrFunrural );
			txtValorLiq.setVlrBigDecimal( vlrLiquido.setScale( 2, BigDecimal.ROUND_HALF_UP ) );
			
			
		} catch (Exception e) {
			// Any failure, such as a field that cannot be read as a number, shows a message and
			// leaves the derived fields as they were.
			Funcoes.mensagemErro( this, "Erro ao calcular os valores da coleta! - " + e.getMessage() );
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the saved record, its supplier and the supplier's bank in one row, and hands the
	 * result set with a filter caption to the report method.
	 */
	private void imprimeGrafico(boolean bVisualizar) {
		StringBuilder sSQL = new StringBuilder();
		ResultSet rs = null;
		StringBuilder sCab = new StringBuilder();
		int iParam=1;
		
		// The caption shows the supplier code and name plus month/year, and it is used both as the
		// report subtitle and as the FILTROS parameter.
		sCab.append( "Fornecedor: " + txtCodFor.getVlrString() + "-" + txtRazFor.getVlrString() );
		sCab.append( " - Referencia: " + txtMes.getVlrString() + "/" + txtAno.getVlrString() );

		sSQL.append( "SELECT COALESCE(C.DIA01,0) DIA01, COALESCE(C.DIA02,0) DIA02, COALESCE(C.DIA03,0) DIA03, " );
		sSQL.append( "COALESCE(C.DIA04,0) DIA04, COALESCE(C.DIA05,0) DIA05, COALESCE(C.DIA06,0) DIA06, " );
		sSQL.append( "COALESCE(C.DIA07,0) DIA07, COALESCE(C.DIA08,0) DIA08, COALESCE(C.DIA09,0) DIA09, " );
		sSQL.append( "COALESCE(C.DIA10,0) DIA10, COALESCE(C.DIA11,0) DIA11, COALESCE(C.DIA12,0) DIA12, " );
		sSQL.append( "COALESCE(C.DIA13,0) DIA13, COALESCE(C.DIA14,0) DIA14, COALESCE(C.DIA15,0) DIA15, " );
		sSQL.append( "COALESCE(C.DIA16,0) DIA16, COALESCE(C.DIA17,0) DIA17, COALESCE(C.DIA18,0) DIA18, " );
		sSQL.append( "COALESCE(C.DIA19,0) DIA19, COALESCE(C.DIA20,0) DIA20, COALESCE(C.DIA21,0) DIA21, " );
		sSQL.append( "COALESCE(C.DIA22,0) DIA22, COALESCE(C.DIA23,0) DIA23, COALESCE(C.DIA24,0) DIA24, " );
		sSQL.append( "COALESCE(C.DIA25,0) DIA25, COALESCE(C.DIA26,0) DIA26, COALESCE(C.DIA27,0) DIA27, " );
		sSQL.append( "COALESCE(C.DIA28,0) DIA28, COALESCE(C.DIA29,0) DIA29, COALESCE(C.DIA30,0) DIA30, " );
		// COALESCE turns missing day and deduction values into 0 so that the report always
		// receives numbers.
		sSQL.append( "COALESCE(C.DIA31,0) DIA31, C.PRECOUNITARIO, C.PRECOPRIMQUIN, C.PRECOSEGUQUIN, COALESCE(C.VLRCOMPRAS,0) VLRCOMPRAS, " );
		sSQL.append( "COALESCE(C.VLRADIANTAMENTO,0) VLRADIANTAMENTO, C.TOTALLITROS, C.TOTALPRIMQUIN, C.TOTALSEGUQUIN, " );
		// LPAD pads the month to two digits, so month 3 is printed as "03".
		sSQL.append( "COALESCE(C.VLRTOTAL,0) VLRTOTAL, C.INSFUNRURAL, C.CODCOLETA, LPAD(C.MES, 2, '0') MES, C.ANO, " );
		sSQL.append( "CASE " );
		// The report's FUNRURAL is recomputed from the stored VLRTOTAL at the same 1.5% rate that
		// calcula uses, and is 0 when INSFUNRURAL is not 'S'.
		sSQL.append( "WHEN C.INSFUNRURAL = 'S' THEN C.VLRTOTAL*0.015 " );
		sSQL.append( "ELSE 0.00 " );
		sSQL.append( "END AS VLRFUNRURAL, " );
		sSQL.append( "F.CODFOR, F.RAZFOR, F.OBSFOR, F.PESSOAFOR, F.CNPJFOR, F.CPFFOR, F.CODBANCO, F.AGENCIABANCO, " );
		sSQL.append( "F.CONTABANCO, F.TITULARCONTA, " );
		sSQL.append( "B.NOMEBANCO " );
		sSQL.append( "FROM CPCOLETAPROD C " );
		// The supplier is matched by the company, branch and code saved in the receipt's FR
		// columns. The inner join means a receipt without a matching supplier returns no row.
		sSQL.append( "INNER JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR " );
		// Left join, so a supplier without a bank still appears, with a null bank name.
		sSQL.append( "LEFT JOIN FNBANCO B ON B.CODEMP=F.CODEMPBO AND B.CODFILIAL=F.CODFILIALBO AND B.CODBANCO=F.CODBANCO " );
		sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODCOLETA=? " );
			
		try {
			PreparedStatement ps = con.prepareStatement( sSQL.toString( ) );

			ps.setInt( iParam++, Aplicativo.iCodEmp );
			ps.setInt( iParam++, ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
			// Only the record currently on screen is fetched, selected by its code.
			ps.setInt( iParam++, txtCodColeta.getVlrInteger() );

			rs = ps.executeQuery( );

		} catch ( Exception e ) {
			e.printStackTrace( );
			Funcoes.mensagemErro( this, "Erro ao buscar dados do Recebimento de Matéria Prima! - " + e.getMessage() );
		}
		// The result set is passed on even if the query failed above, in which case it is null.
		imprimeGrafico(rs, bVisualizar, sCab.toString());
	}

	/**
	 * Builds the report parameters, then either opens the preview dialog or prints through the
	 * print dialog. In both cases it then saves a PDF copy.
	 */
	private void imprimeGrafico(final ResultSet rs, final boolean bVisualizar, final String sCab) {
		EPrinterJob dlGr = null;
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		// The branch parameter comes from the FNCONTA table, not from CPCOLETAPROD.
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "FNCONTA" ) );
		hParam.put( "RAZAOEMP", Aplicativo.sEmpSis );
		hParam.put( "FILTROS", sCab );

		// Fills the compiled RecMatPrima report from the given result set and parameters.
		dlGr = new EPrinterJob( "/erp/relatorios/producao/RecMatPrima.jasper", "Recebimento de Matéria Prima M1", sCab, rs, hParam, this );

		if(bVisualizar) {
			dlGr.setVisible( true );
		} else {
			try {
				// The true argument asks JasperPrintManager to show the print dialog before
				// printing.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão do relatório!" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
		}
		// The PDF is written after both preview and print, so each request stores or overwrites a
		// copy.
		gravaPdfColeta(dlGr);
	}

	/**
	 * Writes the filled report as a PDF under pastaSistema/coletas/<month><year>/. The file name
	 * includes the record code zero-padded to 8 digits, the supplier and the month/year. A record
	 * with code 123 gives a name starting "Coleta Nº 00000123 - ".
	 */
	private void gravaPdfColeta(EPrinterJob dlGr) {
		//Grava o PDF da coleta na pasta do sistema
		try {
			// Two-digit month followed by four-digit year, used both as the folder name and as the
			// file name suffix.
			String sMesAno = Funcoes.strZero( txtMes.getVlrString().trim(), 2 ) + txtAno.getVlrString().trim();
			
			File fPasta = new File( Aplicativo.pastaSistema + "/coletas" );
			// mkdir creates only one level, so the coletas folder is created first and the
			// month/year folder second.
			if(!fPasta.exists())
				fPasta.mkdir();
			fPasta = new File( Aplicativo.pastaSistema + "/coletas/" + sMesAno );
			if(!fPasta.exists())
				fPasta.mkdir();
			
			
			String sFornec = txtCodFor.getVlrString().trim() + " - " + txtRazFor.getVlrString().trim();
			// Characters not allowed in Windows file names are replaced by "-", so a name such as
			// "A/B" becomes "A-B".
			sFornec = sFornec.replaceAll("[\\\\/:*?\"<>|]", "-");
			// The supplier part is cut to 80 characters and trimmed, which keeps long supplier
			// names from producing very long paths.
			if (sFornec.length() > 80)
				sFornec = sFornec.substring( 0, 80 ).trim();
  			
		    String sArqPDF = fPasta.getPath() + "/Coleta Nº " + Funcoes.strZero( txtCodColeta.getVlrString().trim(), 8 ) + " - " + sFornec + " - " + sMesAno + ".pdf";
		    byte[] pdf = JasperExportManager.exportReportToPdf( dlGr.getRelatorio() );
		    // The stream is closed in finally, so the file handle is released even when the write
		    // fails.
		    FileOutputStream fos = new FileOutputStream(sArqPDF);
		    try{
		        fos.write(pdf);
		    }finally{
		        fos.close();
		    }
		}catch(Exception err){
			// Failures go to the user through the error dialog variant that also receives the
			// connection and the exception.
			Funcoes.mensagemErro( this, "Erro ao gravar o PDF da coleta!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}
	
	/**
	 * The supplier lookup needs its own connection, otherwise it cannot query suppliers.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFor.setConexao( cn );

		
	}


	public void beforeCarrega( CarregaEvent cevt ) {

	}


	/**
	 * Recomputes after each load, because txtValorLiq has no column and the stored derived values
	 * may not match the current fields.
	 */
	public void afterCarrega( CarregaEvent cevt ) {
		
		calcula();

	}

	/**
	 * Checks run only when supplier, month and year are filled. The save is cancelled when the
	 * month is closed, or when screen values differ from the daily collection records for the
	 * month.
	 */
	public void beforePost( PostEvent pevt ) {
		if (txtCodFor.getVlrString().length() == 0 || txtMes.getVlrString().length() == 0 || txtAno.getVlrString().length() == 0)
			return;

		int iMes = txtMes.getVlrInteger();
		int iAno = txtAno.getVlrInteger();

		try {
			// Sem a estrutura da coleta instalada nao ha nada a verificar.
			if (!ColetaUtil.estruturaOk(con))
				return;

			// Mes fechado: cancela o POST e so avisa.
			if (ColetaUtil.mesFechado(con, iAno, iMes)) {
				// cancela stops the save, and the message explains how to reopen the month.
				pevt.cancela();
				Funcoes.mensagemInforma(this,
						"O mês " + String.format("%02d/%04d", iMes, iAno) + " da coleta está fechado.\n"
								+ "Reabra o mês em Produção > Parâmetros e fechamento da coleta de leite para alterar.");
				return;
			}

			// Se algum dia que veio do aplicativo foi alterado na tela, nao salva —
			// alterar so pela Conferencia da coleta.
			String sAlterados = diasDoAplicativoAlterados(iAno, iMes);
			// A non-null result lists each conflicting day. The save is refused so that those days
			// are corrected through the daily collection screen instead.
			if (sAlterados != null) {
				pevt.cancela();
				Funcoes.mensagemInforma(this,
						"Dias que vieram do aplicativo não podem ser alterados nesta tela:\n\n"
								+ sAlterados
								+ "\nCorrija pela Conferência da coleta diária (este lançamento acompanha sozinho).\n"
								+ "Se o aplicativo lançou depois que você abriu este registro, feche e abra o lançamento de novo.");
			}
		} catch (SQLException err) {
			// An SQL error is only logged, and the save is not cancelled.
			err.printStackTrace();
		}
	}

	public void afterPost( PostEvent pevt ) {

	}

	public void beforeInsert( InsertEvent ievt ) {

	}
	
	

	/**
	 * Compares each day's screen value with the sum of the active daily collection records for the
	 * supplier and month. It returns a line for each day that differs, or null when all days
	 * match. It applies only when ColetaUtil.modoColeta returns "D".
	 */
	private String diasDoAplicativoAlterados(int iAno, int iMes) throws SQLException {
		if (!"D".equals(ColetaUtil.modoColeta(con)))
			return null; // fora do modo "D" o lancamento da tela pode ser alterado livremente
		JTextFieldPad[] dias = {txtDia01, txtDia02, txtDia03, txtDia04, txtDia05, txtDia06, txtDia07, txtDia08,
				txtDia09, txtDia10, txtDia11, txtDia12, txtDia13, txtDia14, txtDia15, txtDia16, txtDia17, txtDia18,
				txtDia19, txtDia20, txtDia21, txtDia22, txtDia23, txtDia24, txtDia25, txtDia26, txtDia27, txtDia28,
				txtDia29, txtDia30, txtDia31};
		// clear() zeroes the time fields, so both bounds are whole dates. The upper bound is the
		// month's real last day, for example 28 or 29 for February depending on the year.
		Calendar ini = Calendar.getInstance();
		ini.clear();
		ini.set(iAno, iMes - 1, 1);
		Calendar fim = Calendar.getInstance();
		fim.clear();
		fim.set(iAno, iMes - 1, ini.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Rows with STATUS 'A' or null are summed per day of the month. GROUP BY 1 groups by that
		// extracted day.
		PreparedStatement ps = con.prepareStatement("SELECT EXTRACT(DAY FROM DATACOLETA) DIA, SUM(QTDLITROS) LITROS "
				+ "FROM CPCOLETADIARIA WHERE CODEMP=? AND CODEMPFR=? AND CODFILIALFR=? AND CODFOR=? "
				+ "AND COALESCE(STATUS,'A')='A' AND DATACOLETA BETWEEN ? AND ? GROUP BY 1 ORDER BY 1");
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, Aplicativo.iCodEmp);
		// The supplier branch comes from the CPFORNECED master branch, and CODEMPFR reuses the
		// company code.
		ps.setInt(3, ListaCampos.getMasterFilial("CPFORNECED"));
		ps.setInt(4, txtCodFor.getVlrInteger());
		ps.setDate(5, new Date(ini.getTimeInMillis()));
		ps.setDate(6, new Date(fim.getTimeInMillis()));
		ResultSet rs = ps.executeQuery();
		StringBuilder sb = new StringBuilder();
		while (rs.next()) {
			int iDia = rs.getInt("DIA");
			BigDecimal bdApp = rs.getBigDecimal("LITROS").setScale(2, BigDecimal.ROUND_HALF_UP);
			// The day number from the query selects the field at index day − 1, so day 1 maps to
			// txtDia01 and day 31 to txtDia31.
			BigDecimal bdTela = dias[iDia - 1].getVlrBigDecimal().setScale(2, BigDecimal.ROUND_HALF_UP);
			// Both sides are rounded to two decimals. Only a difference larger than 0.01 counts,
			// so 120.50 against 120.00 is listed, while a difference of exactly 0.01 is not.
			if (bdApp.subtract(bdTela).abs().compareTo(new BigDecimal("0.01")) > 0)
				sb.append("Dia ").append(iDia).append(": aplicativo ").append(ColetaUtil.fmtLitros(bdApp))
						.append(" L, na tela ").append(ColetaUtil.fmtLitros(bdTela)).append(" L\n");
		}
		rs.close();
		ps.close();
		// Ends the read transaction when auto-commit is off, so the query does not leave one open.
		if (!con.getAutoCommit())
			con.commit();
		// An empty result becomes null, which beforePost reads as nothing to block.
		return sb.length() > 0 ? sb.toString() : null;
	}


	/**
	 * New records on the main form start with FUNRURAL checked. Events from other lists are
	 * ignored.
	 */
	public void afterInsert( InsertEvent ievt ) {
		
		if(ievt.getListaCampos() == lcCampos)
			cbInsFUNRURAL.setVlrString( "S" );

	}
}
