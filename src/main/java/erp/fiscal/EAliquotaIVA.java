/*
 * Maintenance screen for IBS/CBS tax rates by destination state and municipality within a validity
 * period, kept through the main field list of EDados in ALIQUOTAIVA. Two read-only lookup lists
 * resolve country and state codes to names, and the UF field is tied to the state lookup. The
 * print and preview buttons run a query over all rows of LFALIQUOTAIVA and write a text report
 * through ImprimeOS. actionPerformed handles printing first and then passes every event to the
 * superclass.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.EDados;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EAliquotaIVA extends EDados implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	private JTextFieldPad txtId = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );
	private JTextFieldPad txtUF = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldPad txtCodMunic = new JTextFieldPad( JTextFieldPad.TP_STRING, 7, 0 );
	private JTextFieldPad txtAliqCBS = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 4 );
	private JTextFieldPad txtAliqIbsUF = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 4 );
	private JTextFieldPad txtAliqIbsMun = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 4 );
	private JTextFieldPad txtDtInicio = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDtFim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldFK txtNomeUF = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );
	private JTextFieldPad txtCodPais = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );
	private JTextFieldFK txtNomePais = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );
	private ListaCampos lcPais = new ListaCampos( this );
	private ListaCampos lcUF = new ListaCampos( this );
	
	public EAliquotaIVA() {
		
		super();
		setTitulo( "Cadastro de Alíquotas IBS/CBS por Localidade (Destino)" );
		setAtribos( 50, 50, 650, 300 );
		
		lcPais.setUsaME( false );
		lcPais.add( new GuardaCampo( txtCodPais, "CodPais", "Cód.País", ListaCampos.DB_PK, false ) );
		lcPais.add( new GuardaCampo( txtNomePais, "NomePais", "Descrição do País", ListaCampos.DB_SI, false ) );
		lcPais.montaSql( false, "PAIS", "SG" );
		lcPais.setQueryCommit( false );
		lcPais.setReadOnly( true );
		// Linking the field to the lookup list makes a typed code fill the matching name field.
		txtCodPais.setTabelaExterna( lcPais );
		// con is inherited from EDados and is already open when the constructor runs.
		lcPais.setConexao( con );
		
		lcUF.setUsaME( false );
		lcUF.add( new GuardaCampo( txtUF, "SiglaUf", "Sigla UF", ListaCampos.DB_PK, false ) );
		lcUF.add( new GuardaCampo( txtNomeUF, "NomeUF", "Nome UF", ListaCampos.DB_SI, false ) );
		lcUF.montaSql( false, "UF", "SG" );
		lcUF.setQueryCommit( false );
		lcUF.setReadOnly( true );
		txtUF.setTabelaExterna( lcUF );
		lcUF.setConexao( con );
		
		lcCampos.setUsaME( false );
		
		// Linha 1
		adicCampo( txtId, 7, 20, 80, 20, "ID", "ID", ListaCampos.DB_PK, null, true );
		adicCampo( txtDtInicio, 160, 20, 100, 20, "DTINICIO", "Vigência Início", ListaCampos.DB_SI, null, true );
		adicCampo( txtDtFim, 263, 20, 100, 20, "DTFIM", "Vigência Fim", ListaCampos.DB_SI, null, false );
		
		// Linha 2: UF e Município
		adicCampo( txtUF, 7, 60, 50, 20, "UF", "UF", ListaCampos.DB_FK, null, true );
		adicDescFK( txtNomeUF, 60, 60, 200, 20, "NomeUF", "Nome da UF" ); 
		adicCampo( txtNomeUF, 60, 60, 200, 20, "NOMEUF", "", ListaCampos.DB_SI, null, false );
		// The label beside this field marks 9999999 as the state-wide rule instead of a single
		// municipality.
		adicCampo( txtCodMunic, 263, 60, 100, 20, "CODMUNIC", "Cód. IBGE (7)", ListaCampos.DB_SI, null, true );
		adic( new JLabelPad( "(Use 9999999 para regra geral do Estado)" ), 380, 60, 250, 20 );
		
		adic( new JLabelPad( "--- Definição das Alíquotas (%) ---" ), 200, 100, 300, 20 );
		
		// Linha 3: Alíquotas
		adicCampo( txtAliqCBS, 7, 140, 100, 20, "ALIQCBS", "% CBS (Fed)", ListaCampos.DB_SI, null, true );
		adicCampo( txtAliqIbsUF, 110, 140, 100, 20, "ALIQIBSUF", "% IBS (Est)", ListaCampos.DB_SI, null, true );
		adicCampo( txtAliqIbsMun, 213, 140, 100, 20, "ALIQIBSMUNIC", "% IBS (Mun)", ListaCampos.DB_SI, null, true );
		
		// Builds the main field list over the fields added above for table ALIQUOTAIVA with prefix
		// LF; fields must be added before this call.
		setListaCampos( false, "ALIQUOTAIVA", "LF" );
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		setImprimir( true );
	}
	
	
	public void actionPerformed( ActionEvent evt ) {
		
		if (evt.getSource() == btPrevimp) {
			
			imprimir( true );
		}
		else if (evt.getSource() == btImp) {
			imprimir( false );
		}
		
		// The superclass still receives every event, including the two print buttons handled
		// above.
		super.actionPerformed( evt );
	}
	
	private void imprimir( boolean bVisualizar ) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		
		try {
			
			// Reads every row with no filter on the validity dates, ordered by UF and then
			// municipality so a state's rows print together.
			sSQL = "SELECT UF, CODMUNIC, ALIQCBS, ALIQIBSUF, ALIQIBSMUNIC FROM LFALIQUOTAIVA ORDER BY UF, CODMUNIC";
			
			ps = con.prepareStatement( sSQL );
			rs = ps.executeQuery();
			
			imprimirTexto( bVisualizar, rs );
			
			// The result set is read fully by imprimirTexto before it is closed here.
			rs.close();
			ps.close();
			
		}
		catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao montar relatorio!", true, con, err );
		}
	}
	
	
	private void imprimirTexto( boolean bVisualizar, ResultSet rs ) {
		
		ImprimeOS imp = new ImprimeOS( "", con );
		imp.montaCab();
		imp.setTitulo( "Relatório de Alíquotas Geográficas (IBS/CBS)" );
		
		
		try {
			
			imp.limpaPags();
			
			while (rs.next()) {
				
				// Header and column titles are written whenever the current row is 0, which
				// includes the first record.
				if (imp.pRow() == 0) {
					
					imp.impCab( 80, false );
					imp.say( imp.pRow() + 0, 0, "" + imp.normal() );
					// Column titles line up with the offsets used below: 2, 7, 16, 24 and 32.
					imp.say( imp.pRow() + 0, 2, "UF   IBGE       % CBS   % Est.  % Mun." );
					imp.say( imp.pRow() + 1, 0, Funcoes.replicate( "-", 80 ) );
					
				}
				
				imp.say( imp.pRow() + 1, 2, rs.getString( "UF" ) );
				imp.say( imp.pRow() + 0, 7, rs.getString( "CODMUNIC" ) );
				// Each rate is formatted to width 7 with 4 decimals, fitting the 8-column spacing.
				imp.say( imp.pRow() + 0, 16, Funcoes.transValor( rs.getString( "ALIQCBS" ), 7, 4, false ) );
				imp.say( imp.pRow() + 0, 24, Funcoes.transValor( rs.getString( "ALIQIBSUF" ), 7, 4, false ) );
				imp.say( imp.pRow() + 0, 32, Funcoes.transValor( rs.getString( "ALIQIBSMUNIC" ), 7, 4, false ) );
				
			}
			
			// Recording is closed before the report is shown or sent to the printer.
			imp.fechaGravacao();
			
			if (bVisualizar) {
				
				imp.preview( this );
				
			}
			else {
				
				imp.print();
				
			}
			
		}
		catch (Exception err) {
			// Errors here only go to the stack trace; no message is shown to the user.
			err.printStackTrace();
		}
	}
}
