/*
 * Edits one fiscal classification row of LFCLFISCAL: identification, CEST, ICMS, IPI, MVA, PIS and
 * COFINS data, and three radio groups for the fiscal, substitution and reduction types. The NCM
 * code has a read-only LFNCM lookup that fills its description. radio() builds the three groups
 * from label and value pairs. buscaDescricaoNCM() is a static lookup of an NCM description that
 * ignores dots. setConexao() passes the form's connection on to lcNCM as well.
 */
package erp.base;

import erp.telas.EDados;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Cadastro de classificações fiscais (LFCLFISCAL), com a tributação que LFBUSCAFISCALSP entrega aos documentos e à importação de XML,
 * e a descrição do NCM (LFNCM).
 */
public class ECLFiscal extends EDados {

	private static final long serialVersionUID = 1L;

	/**
	 * Text key of up to 13 characters, not a number.
	 */
	private JTextFieldPad txtCodFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );

	private JTextFieldPad txtDescFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	/**
	 * Key into LFNCM; the description beside it is filled by lcNCM, not typed.
	 */
	private JTextFieldPad txtCodNCM = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private JTextFieldFK txtDescNCM = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtOrigFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldPad txtCodTratTrib = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtCSOSN = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

	/**
	 * Percentages keep two decimals, like the other rate fields.
	 */
	private JTextFieldPad txtAliqFisc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	private JTextFieldPad txtRedFisc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	private JTextFieldPad txtAliqIPIFisc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	private JTextFieldPad txtMargemVlAgr = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	private JTextFieldPad txtCEST = new JTextFieldPad( JTextFieldPad.TP_STRING, 9, 0 );

	private JTextFieldPad txtCSTPISSai = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtAliqPISSai = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	private JTextFieldPad txtCSTCOFINSSai = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtAliqCOFINSSai = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	/** Tributado, isento, não tributado ou substituição tributária (o que os cálculos de ICMS dos itens testam). */
	private JRadioGroup<String, String> rgTipoFisc = radio( "Tributado", "TT", "Isento", "II", "Não tributado", "NN", "Substituição", "FF" );

	/** Na substituição tributária: substituído (ICMS já retido) ou substituto (retém o ICMS-ST). */
	private JRadioGroup<String, String> rgTipoST = radio( "Substituído", "SI", "Substituto", "SU" );

	/** A redução do ICMS incide sobre a base ou sobre o valor do imposto. */
	private JRadioGroup<String, String> rgTpRedIcmsFisc = radio( "Na base", "B", "No valor", "V" );

	private JCheckBoxPad cbAtivoFisc = new JCheckBoxPad( "Ativo", "S", "N" );

	private ListaCampos lcNCM = new ListaCampos( this );

	public ECLFiscal() {
		super();
		setTitulo( "Classificação Fiscal" );
		setAtribos( 50, 50, 600, 370 );
		lcNCM.setUsaME( false );
		lcNCM.add( new GuardaCampo( txtCodNCM, "CodNCM", "Cód.NCM", ListaCampos.DB_PK, false ) );
		lcNCM.add( new GuardaCampo( txtDescNCM, "DescNCM", "Descrição do NCM", ListaCampos.DB_SI, false ) );
		lcNCM.montaSql( false, "NCM", "LF" );
		lcNCM.setQueryCommit( false );
		// The NCM lookup only reads; the classification stores just the code.
		lcNCM.setReadOnly( true );
		lcNCM.setIgnoraNaChave( "." );
		txtCodNCM.setTabelaExterna( lcNCM );
		adicCampo( txtCodFisc, 7, 20, 100, 20, "CodFisc", "Cód.Fiscal", ListaCampos.DB_PK, true );
		adicCampo( txtDescFisc, 110, 20, 460, 20, "DescFisc", "Descrição da classificação fiscal", ListaCampos.DB_SI, true );
		// Stored as a foreign key, with txtDescNCM as its description field.
		adicCampo( txtCodNCM, 7, 60, 100, 20, "CodNCM", "NCM", ListaCampos.DB_FK, txtDescNCM, false );
		adicDescFK( txtDescNCM, 110, 60, 360, 20, "DescNCM", "Descrição do NCM" );
		adicCampo( txtCEST, 473, 60, 97, 20, "CEST", "CEST", ListaCampos.DB_SI, false );
		adicCampo( txtOrigFisc, 7, 100, 50, 20, "OrigFisc", "Origem", ListaCampos.DB_SI, false );
		adicCampo( txtCodTratTrib, 60, 100, 65, 20, "CodTratTrib", "CST ICMS", ListaCampos.DB_SI, false );
		adicCampo( txtCSOSN, 128, 100, 55, 20, "CSOSN", "CSOSN", ListaCampos.DB_SI, false );
		adicCampo( txtAliqFisc, 186, 100, 75, 20, "AliqFisc", "% ICMS", ListaCampos.DB_SI, false );
		adicCampo( txtRedFisc, 264, 100, 75, 20, "RedFisc", "% Redução", ListaCampos.DB_SI, false );
		adicCampo( txtAliqIPIFisc, 342, 100, 75, 20, "AliqIPIFisc", "% IPI", ListaCampos.DB_SI, false );
		adicCampo( txtMargemVlAgr, 420, 100, 80, 20, "MargemVlAgr", "% MVA (ST)", ListaCampos.DB_SI, false );
		// Stores "S" when checked and "N" otherwise.
		adicDB( cbAtivoFisc, 503, 100, 67, 20, "AtivoFisc", "", true );
		// Stores one of TT, II, NN or FF.
		adicDB( rgTipoFisc, 7, 140, 563, 30, "TipoFisc", "Tipo fiscal", true );
		adicDB( rgTipoST, 7, 190, 279, 30, "TipoST", "Substituição tributária", true );
		adicDB( rgTpRedIcmsFisc, 291, 190, 279, 30, "TpRedIcmsFisc", "Redução do ICMS", true );
		adicCampo( txtCSTPISSai, 7, 240, 100, 20, "CSTPISSai", "CST PIS saída", ListaCampos.DB_SI, false );
		adicCampo( txtAliqPISSai, 110, 240, 100, 20, "AliqPISSai", "% PIS saída", ListaCampos.DB_SI, false );
		adicCampo( txtCSTCOFINSSai, 213, 240, 120, 20, "CSTCOFINSSai", "CST COFINS saída", ListaCampos.DB_SI, false );
		adicCampo( txtAliqCOFINSSai, 336, 240, 120, 20, "AliqCOFINSSai", "% COFINS saída", ListaCampos.DB_SI, false );
		setListaCampos( false, "CLFISCAL", "LF" );
	}

	private static JRadioGroup<String, String> radio( String... sOpcoes ) {
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		// Arguments alternate label and value, so their count must be even, since each step reads
		// sOpcoes[i + 1]; for example ("Na base","B","No valor","V") gives labels [Na base, No
		// valor] and values [B, V].
		for ( int i = 0; i < sOpcoes.length; i += 2 ) {
			vLabs.addElement( sOpcoes[ i ] );
			vVals.addElement( sOpcoes[ i + 1 ] );
		}
		return new JRadioGroup<String, String>( 1, vLabs.size(), vLabs, vVals );
	}

	/** Descrição do NCM (pelos dígitos, sem pontos); vazio se não houver. */
	public static String buscaDescricaoNCM( Connection con, String sNCM ) {
		String sRet = "";
		// With no NCM given the result is the empty description, with no query.
		if ( sNCM == null ) return sRet;
		try {
			// Dots are stripped on both sides, so "8471.30.12" and "84713012" match the same row
			// whichever form is stored.
			PreparedStatement ps = con.prepareStatement( "SELECT DESCNCM FROM LFNCM WHERE REPLACE( CODNCM, '.', '' )=?" );
			ps.setString( 1, sNCM.replace( ".", "" ).trim() );
			ResultSet rs = ps.executeQuery();
			// No row, or a null description, leaves the empty result.
			if ( rs.next() && rs.getString( 1 ) != null ) sRet = rs.getString( 1 ).trim();
			rs.close();
			ps.close();
		} catch ( SQLException err ) {
			// SQL errors are only printed; the caller gets the empty string.
			err.printStackTrace();
		}
		return sRet;
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcNCM.setConexao( cn );
	}
}
