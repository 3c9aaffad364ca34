package erp.base;

import erp.telas.EDados;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro de classificações fiscais (LFCLFISCAL) e a descrição do NCM (LFNCM). */
public class ECLFiscal extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );

	private JTextFieldPad txtDescFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtCodNCM = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private JTextFieldFK txtDescNCM = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtOrigFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JCheckBoxPad cbAtivoFisc = new JCheckBoxPad( "Ativo", "S", "N" );

	private ListaCampos lcNCM = new ListaCampos( this );

	public ECLFiscal() {
		super();
		setTitulo( "Classificação Fiscal" );
		setAtribos( 50, 50, 600, 200 );
		lcNCM.setUsaME( false );
		lcNCM.add( new GuardaCampo( txtCodNCM, "CodNCM", "Cód.NCM", (byte) 1, false ) );
		lcNCM.add( new GuardaCampo( txtDescNCM, "DescNCM", "Descrição do NCM", (byte) -3, false ) );
		lcNCM.montaSql( false, "NCM", "LF" );
		lcNCM.setQueryCommit( false );
		lcNCM.setReadOnly( true );
		txtCodNCM.setTabelaExterna( lcNCM );
		adicCampo( txtCodFisc, 7, 20, 100, 20, "CodFisc", "Cód.Fiscal", (byte) 1, true );
		adicCampo( txtDescFisc, 110, 20, 460, 20, "DescFisc", "Descrição da classificação fiscal", (byte) -3, true );
		adicCampo( txtCodNCM, 7, 60, 100, 20, "CodNCM", "NCM", (byte) 2, txtDescNCM, false );
		adicDescFK( txtDescNCM, 110, 60, 460, 20, "DescNCM", "Descrição do NCM" );
		adicCampo( txtOrigFisc, 7, 100, 100, 20, "OrigFisc", "Origem", (byte) -3, false );
		adicDB( cbAtivoFisc, 110, 100, 100, 20, "AtivoFisc", "", true );
		setListaCampos( false, "CLFISCAL", "LF" );
	}

	/** Descrição do NCM (pelos dígitos, sem pontos); vazio se não houver. */
	public static String buscaDescricaoNCM( Connection con, String sNCM ) {
		String sRet = "";
		if ( sNCM == null ) return sRet;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT DESCNCM FROM LFNCM WHERE CODNCM=?" );
			ps.setString( 1, sNCM.replace( ".", "" ).trim() );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() && rs.getString( 1 ) != null ) sRet = rs.getString( 1 ).trim();
			rs.close();
			ps.close();
		} catch ( SQLException err ) {
			err.printStackTrace();
		}
		return sRet;
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcNCM.setConexao( cn );
	}
}
