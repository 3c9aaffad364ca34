/*
 * Shows the photos stored for one document and lets the user add or delete them. The constructor
 * builds a read-only ListaCampos over the photo table and hangs it under the document's
 * ListaCampos as a detail. monta lays out the table, preview and buttons and wires the buttons to
 * adiciona and exclui. Those two methods write straight through JDBC on con and then run montaTab
 * to rebuild the list. Each action asks the Fonte for the document key at that moment, so it works
 * on whatever record the screen shows. Construct, optionally call setConexao, then call monta
 * once.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.PainelImagem;
import org.elsatia.componentes.Tabela;

/**
 * Fotos de um documento (sigla), numa tabela prefixo+tabela cuja chave é a do documento (Fonte.getChave) mais CODFOTO,
 * com DESCFOTO e a imagem em FOTO. A lista das fotos acompanha o registro da lista do documento.
 */
public class PainelFotos {

	/** O documento dono das fotos, informado pela tela. */
	public interface Fonte {

		/** O documento está gravado e pode receber fotos. */
		boolean documentoSalvo();

		/** Colunas e valores da chave do documento, em ordem. */
		LinkedHashMap<String, Object> getChave();

		String getTituloDoc();
	}

	/**
	 * Parent for every dialog opened here and owner of the photo ListaCampos.
	 */
	private final Component cOrig;

	private final JPanelPad pnFotos;

	/**
	 * Full table name with the prefix already joined; used in the SQL written by hand in adiciona
	 * and exclui.
	 */
	private final String sTabela;

	private final Fonte fonte;

	/**
	 * Connection for the direct insert and delete; it starts as the application's main connection
	 * until setConexao replaces it.
	 */
	private Connection con = Aplicativo.con;

	private ListaCampos lcFotos;

	private JTextFieldPad txtCodFoto = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDescFoto = new JTextFieldPad( JTextFieldPad.TP_STRING, 100, 0 );

	private PainelImagem imgFoto = new PainelImagem( 5000000 );

	private Tabela tabFotos = new Tabela();

	private JButton btAdic = new JButton( "Adicionar" );

	private JButton btExc = new JButton( "Excluir" );

	public PainelFotos( Component cOrig, ListaCampos lcDoc, JPanelPad pnFotos, String sPrefixo, String sTabela, String sSigla, Fonte fonte ) {
		this.cOrig = cOrig;
		this.pnFotos = pnFotos;
		this.sTabela = sPrefixo + sTabela;
		this.fonte = fonte;
		lcFotos = new ListaCampos( cOrig );
		lcFotos.add( new GuardaCampo( txtCodFoto, "CodFoto", "Seq.", ListaCampos.DB_PK, false ) );
		lcFotos.add( new GuardaCampo( txtDescFoto, "DescFoto", "Descrição da foto", ListaCampos.DB_SI, false ) );
		lcFotos.add( new GuardaCampo( imgFoto, "Foto", "Foto", ListaCampos.DB_SI, false ) );
		// montaSql gets the bare table name and the prefix separately, while the hand-written SQL
		// uses the joined sTabela field.
		lcFotos.montaSql( false, sTabela, sPrefixo );
		lcFotos.setReadOnly( true );
		// Master and detail are linked both ways so the photo list follows the document record.
		// The list is read-only because rows are written only by adiciona and exclui.
		lcFotos.setMaster( lcDoc );
		lcDoc.adicDetalhe( lcFotos );
		lcFotos.setTabela( tabFotos );
		// The preview only shows the photo of the selected row and takes no input.
		imgFoto.setEnabled( false );
	}

	public ListaCampos getListaCampos() {
		return lcFotos;
	}

	public void setConexao( Connection cn ) {
		con = cn;
		lcFotos.setConexao( cn );
	}

	/** Monta no painel a tabela das fotos, a foto escolhida e os botões de incluir e excluir. */
	public void monta() {
		// Columns follow the order the fields were added (0 CodFoto, 1 DescFoto, 2 Foto), so the
		// image column is hidden and exclui reads the sequence from column 0.
		lcFotos.montaTab();
		tabFotos.setTamColuna( 40, 0 );
		tabFotos.setTamColuna( 250, 1 );
		tabFotos.setColunaInvisivel( 2 );
		pnFotos.adic( new JScrollPane( tabFotos ), 7, 5, 320, 100 );
		pnFotos.adic( btAdic, 335, 5, 100, 25 );
		pnFotos.adic( btExc, 335, 35, 100, 25 );
		pnFotos.adic( imgFoto, 445, 5, 130, 100 );
		// Listeners are added on every call, so a second call to monta would make each click run
		// twice.
		btAdic.addActionListener( e -> adiciona() );
		btExc.addActionListener( e -> exclui() );
	}

	/**
	 * Builds the filter from the key columns in map order; keys CODEMP and CODPED give " WHERE
	 * CODEMP=? AND CODPED=?". The key needs at least one column for the SQL to be valid.
	 */
	private String where( Map<String, Object> chave ) {
		List<String> lCond = new ArrayList<String>();
		for ( String sCol : chave.keySet() ) {
			lCond.add( sCol + "=?" );
		}
		return " WHERE " + String.join( " AND ", lCond );
	}

	/**
	 * Binds the key values in the same order where wrote the columns, starting at 1, and returns
	 * the next free index (3 for a two-column key).
	 */
	private int setChave( PreparedStatement ps, Map<String, Object> chave ) throws Exception {
		int iParam = 1;
		for ( Object o : chave.values() ) {
			ps.setObject( iParam++, o );
		}
		return iParam;
	}

	/** Grava como nova foto do documento a imagem escolhida num arquivo, com o nome do arquivo como descrição. */
	private void adiciona() {
		// Photo rows carry the document key, so an unsaved document has nothing to attach them to.
		if ( !fonte.documentoSalvo() ) {
			Funcoes.mensagemInforma( cOrig, "Grave o documento antes de adicionar fotos!" );
			return;
		}
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle( "Foto para " + fonte.getTituloDoc() );
		if ( fc.showOpenDialog( cOrig ) != JFileChooser.APPROVE_OPTION ) return;
		LinkedHashMap<String, Object> chave = fonte.getChave();
		try {
			byte[] bFoto = Files.readAllBytes( fc.getSelectedFile().toPath() );
			// The next sequence is counted within this document only. Existing CODFOTO 1, 2 and 5
			// give 6, and a document with no photos gives COALESCE(NULL, 0) + 1 = 1.
			PreparedStatement ps = con.prepareStatement( "SELECT COALESCE(MAX(CODFOTO), 0) + 1 FROM " + sTabela + where( chave ) );
			setChave( ps, chave );
			ResultSet rs = ps.executeQuery();
			int iSeq = rs.next() ? rs.getInt( 1 ) : 1;
			rs.close();
			ps.close();
			String sCols = String.join( ", ", chave.keySet() );
			// One placeholder per key column plus four for CODFOTO, DESCFOTO, FOTO and IDUSUINS,
			// bound below in that same order.
			ps = con.prepareStatement( "INSERT INTO " + sTabela + " (" + sCols + ", CODFOTO, DESCFOTO, FOTO, IDUSUINS) VALUES ("
					+ "?, ".repeat( chave.size() ) + "?, ?, ?, ?)" );
			int iParam = setChave( ps, chave );
			ps.setInt( iParam++, iSeq );
			String sNome = fc.getSelectedFile().getName();
			// The file name becomes the description, cut to 100 characters, the width of the
			// DescFoto field.
			ps.setString( iParam++, sNome.length() > 100 ? sNome.substring( 0, 100 ) : sNome );
			ps.setBytes( iParam++, bFoto );
			ps.setString( iParam, Aplicativo.strUsuario );
			ps.executeUpdate();
			ps.close();
			// Commits only when auto-commit is off, then rebuilds the table so the new row
			// appears.
			if ( !con.getAutoCommit() ) con.commit();
			lcFotos.montaTab();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( cOrig, "Erro ao gravar a foto de " + fonte.getTituloDoc() + "!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Exclui a foto escolhida na tabela. */
	private void exclui() {
		int iLin = tabFotos.getLinhaSel();
		// With no row selected (-1) the method returns before asking, so the confirmation appears
		// only for a selected row.
		if ( iLin < 0 || Funcoes.mensagemConfirma( cOrig, "Excluir a foto selecionada de " + fonte.getTituloDoc() + "?" ) != javax.swing.JOptionPane.YES_OPTION ) return;
		LinkedHashMap<String, Object> chave = fonte.getChave();
		try {
			PreparedStatement ps = con.prepareStatement( "DELETE FROM " + sTabela + where( chave ) + " AND CODFOTO=?" );
			// The CODFOTO placeholder comes right after the key parameters, at the index setChave
			// returns. Its value is column 0 of the selected row.
			ps.setObject( setChave( ps, chave ), tabFotos.getValor( iLin, 0 ) );
			ps.executeUpdate();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
			// The preview is cleared because the photo it shows may be the one just deleted.
			imgFoto.limpa();
			lcFotos.montaTab();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( cOrig, "Erro ao excluir a foto!\n" + err.getMessage(), true, con, err );
		}
	}
}
