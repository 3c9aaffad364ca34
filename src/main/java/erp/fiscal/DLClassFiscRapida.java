/*
 * Registers a fiscal classification for a given NCM code in one step. The constructor sets the
 * code as read-only and looks up its description in LFNCM. It also fills the code lists and
 * default ICMS values, then lays out the screen. Pressing OK checks that a description is present
 * and calls gravarClassificacao, which inserts one CLFISCAL row from the shown fields plus fixed
 * defaults for the hidden tax columns. The public OK flag, getCodFisc and getDescFisc give the
 * caller the outcome once the dialog is disposed.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Dialog para Classificação Fiscal Rápida.
 * Os campos fiscais não exibidos são preenchidos com valores padrão.
 */
public class DLClassFiscRapida extends EDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Result flag for the caller: set true only after a successful insert in actionPerformed, and
	 * false on Cancel.
	 */
	public boolean OK = false;

	private JPanelPad pin = new JPanelPad( 520, 360 );

	private JTextFieldPad txtCodFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

	private JTextFieldFK txtDescFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtDescAuxFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 80, 0 );

	private JComboBoxPad cbOrigem;

	private JComboBoxPad cbCSTICMS;

	private JComboBoxPad cbCSTPisEnt;

	private JComboBoxPad cbCSTPisSai;

	private JComboBoxPad cbCSOSN;

	private JTextFieldPad txtAliqICMS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 6, 2 );

	private JTextFieldPad txtRedICMS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 6, 2 );

	/**
	 * Field list bound to the dialog fields; it also keeps the connection that actionPerformed
	 * later passes to gravarClassificacao, while the insert itself is written by hand.
	 */
	private ListaCampos lcFisc = new ListaCampos( this, "FC" );

	/**
	 * sNCM is used as given, mask included, for the code field; con serves the description lookup
	 * right away and is kept in lcFisc for the later save.
	 */
	public DLClassFiscRapida( final String sNCM, final Connection con ) {
		super();

		setTitulo( "Classificação Fiscal Rápida", getClass().getName() );
		setAtribos( 530, 370 );

		// Each list takes code/label pairs, and the first argument is the field width, matching
		// the code length: 1 for origin, 2 for the CSTs, 3 for CSOSN.
		cbOrigem = combo( 1, "0", "Nacional", "1", "Estrangeira - importação direta", "2", "Estrangeira - mercado interno",
				"3", "Nacional - importação de 40% a 70%", "4", "Nacional - processos produtivos básicos", "5", "Nacional - importação até 40%",
				"6", "Estrangeira direta - sem similar (CAMEX)", "7", "Estrangeira interna - sem similar (CAMEX)", "8", "Nacional - importação acima de 70%" );
		cbCSTICMS = combo( 2, "00", "Tributada integralmente", "10", "Tributada com ICMS-ST", "20", "Com redução de base de cálculo",
				"30", "Isenta ou não tributada com ICMS-ST", "40", "Isenta", "41", "Não tributada", "50", "Suspensão", "51", "Diferimento",
				"60", "ICMS cobrado anteriormente por ST", "70", "Redução de base de cálculo e ICMS-ST", "90", "Outras" );
		cbCSTPisEnt = combo( 2, "50", "Crédito - receita tributada", "51", "Crédito - receita não tributada", "52", "Crédito - exportação",
				"53", "Crédito - tributada e não tributada", "54", "Crédito - tributada e exportação", "55", "Crédito - não tributada e exportação",
				"56", "Crédito - tributada, não tributada e exportação", "60", "Créd.presumido - receita tributada",
				"61", "Créd.presumido - receita não tributada", "62", "Créd.presumido - exportação", "63", "Créd.presumido - tributada e não tributada",
				"64", "Créd.presumido - tributada e exportação", "65", "Créd.presumido - não tributada e exportação",
				"66", "Créd.presumido - tributada, não tributada e exportação", "67", "Créd.presumido - outras operações",
				"70", "Aquisição sem direito a crédito", "71", "Aquisição com isenção", "72", "Aquisição com suspensão", "73", "Aquisição a alíquota zero",
				"74", "Aquisição sem incidência", "75", "Aquisição por substituição tributária", "98", "Outras operações de entrada", "99", "Outras operações" );
		cbCSTPisSai = combo( 2, "01", "Tributável - alíquota básica", "02", "Tributável - alíquota diferenciada", "03", "Tributável - alíquota por unidade",
				"04", "Monofásica - revenda a alíquota zero", "05", "Substituição tributária", "06", "Alíquota zero", "07", "Isenta",
				"08", "Sem incidência", "09", "Suspensão", "49", "Outras operações de saída", "99", "Outras operações" );
		cbCSOSN = combo( 3, "101", "Tributada com permissão de crédito", "102", "Tributada sem permissão de crédito", "103", "Isenção por faixa de receita bruta",
				"201", "Com crédito e com ICMS-ST", "202", "Sem crédito e com ICMS-ST", "203", "Isenção e ICMS-ST", "300", "Imune", "400", "Não tributada",
				"500", "ICMS cobrado anteriormente por ST", "900", "Outros" );

		// Configuração do ListaCampos para a tabela LFCLFISCAL
		lcFisc.add( new GuardaCampo( txtCodFisc, "CodFisc", "Cód.Classif.", ListaCampos.DB_PK, true ) );
		lcFisc.add( new GuardaCampo( txtDescFisc, "DescFisc", "Descrição", ListaCampos.DB_SI, false ) );
		lcFisc.add( new GuardaCampo( txtDescAuxFisc, "DescAuxFisc", "Descrição Aux.", ListaCampos.DB_SI, false ) );
		lcFisc.add( new GuardaCampo( cbOrigem, "OrigMercad", "Origem", ListaCampos.DB_SI, false ) );
		lcFisc.add( new GuardaCampo( cbCSTICMS, "Csticms", "CST ICMS", ListaCampos.DB_SI, false ) );
		lcFisc.add( new GuardaCampo( cbCSTPisEnt, "CstPisEnt", "CST PIS Entrada", ListaCampos.DB_SI, false ) );
		lcFisc.add( new GuardaCampo( cbCSTPisSai, "CstPisSai", "CST PIS Saída", ListaCampos.DB_SI, false ) );
		lcFisc.add( new GuardaCampo( cbCSOSN, "CSOSN", "CSOSN", ListaCampos.DB_SI, false ) );
		lcFisc.add( new GuardaCampo( txtAliqICMS, "AliqIcms", "Alíq.ICMS %", ListaCampos.DB_SI, false ) );
		lcFisc.add( new GuardaCampo( txtRedICMS, "RedIcms", "Redução %", ListaCampos.DB_SI, false ) );

		lcFisc.montaSql( false, "CLFISCAL", "LF" );
		// This stored connection is the one actionPerformed retrieves through lcFisc.getConexao()
		// for the insert.
		lcFisc.setConexao( con );

		// Valores iniciais
		txtCodFisc.setVlrString( sNCM );
		txtCodFisc.setSoLeitura( true ); // NCM recebido não deve ser alterado aqui

		// A null or empty result leaves both description fields blank, so OK refuses to save until
		// the user types a description.
		String sDescNCM = buscarDescricaoNCM( sNCM, con );
		if ( sDescNCM != null && !sDescNCM.isEmpty() ) {
			txtDescFisc.setVlrString( sDescNCM );
			txtDescAuxFisc.setVlrString( sDescNCM );
		}
		// Default rates are set as text in comma-decimal form and parsed by the double fields; the
		// user may change them before saving.
		txtAliqICMS.setVlrString( "18,00" );
		txtRedICMS.setVlrString( "0,00" );

		montaTela();

		// Both inherited buttons report to this dialog, and actionPerformed tells them apart by
		// event source.
		btOK.addActionListener( this );
		btCancel.addActionListener( this );
	}

	// Lista de códigos: pares código, descrição; o rótulo mostra os dois e o campo guarda o código.
	private static JComboBoxPad combo( int iTam, String... sOpcoes ) {
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		for ( int i = 0; i < sOpcoes.length; i += 2 ) {
			vLabs.addElement( sOpcoes[ i ] + " - " + sOpcoes[ i + 1 ] );
			vVals.addElement( sOpcoes[ i ] );
		}
		return new JComboBoxPad( vLabs, vVals, JComboBoxPad.TP_STRING, iTam, 0 );
	}

	// Constrói a tela com layout mínimo
	private void montaTela() {

		c.add( pin );

		// Painel com borda
		JLabel lbIdent = new JLabel();
		lbIdent.setBorder( BorderFactory.createTitledBorder( "Dados da Classificação Fiscal" ) );
		// An empty label sized 505x255 only draws the titled border around the field area.
		pin.adic( lbIdent, 7, 0, 505, 255 );

		// Linha 1 - Código e Descrição
		pin.adic( new JLabelPad( "Cód.Classificação (NCM)" ), 17, 20, 130, 20 );
		pin.adic( txtCodFisc, 17, 40, 100, 20 );

		pin.adic( new JLabelPad( "Descrição da Classificação" ), 125, 20, 380, 20 );
		pin.adic( txtDescFisc, 125, 40, 380, 20 );

		// Linha 2 - Descrição Auxiliar
		pin.adic( new JLabelPad( "Descrição Auxiliar" ), 17, 60, 480, 20 );
		pin.adic( txtDescAuxFisc, 17, 80, 480, 20 );

		// Linha 3 - Origem e CST ICMS
		pin.adic( new JLabelPad( "Origem" ), 17, 100, 100, 20 );
		pin.adic( cbOrigem, 17, 120, 100, 20 );

		pin.adic( new JLabelPad( "CST ICMS" ), 125, 100, 100, 20 );
		pin.adic( cbCSTICMS, 125, 120, 100, 20 );

		pin.adic( new JLabelPad( "Alíq.ICMS %" ), 233, 100, 100, 20 );
		pin.adic( txtAliqICMS, 233, 120, 100, 20 );

		pin.adic( new JLabelPad( "Redução %" ), 341, 100, 100, 20 );
		pin.adic( txtRedICMS, 341, 120, 100, 20 );

		// Linha 4 - PIS
		pin.adic( new JLabelPad( "CST PIS Entrada" ), 17, 140, 140, 20 );
		pin.adic( cbCSTPisEnt, 17, 160, 140, 20 );

		pin.adic( new JLabelPad( "CST PIS Saída" ), 165, 140, 140, 20 );
		pin.adic( cbCSTPisSai, 165, 160, 140, 20 );

		pin.adic( new JLabelPad( "CSOSN" ), 313, 140, 100, 20 );
		pin.adic( cbCSOSN, 313, 160, 100, 20 );

		// Observação
		pin.adic( new JLabelPad( "<html><i>Os demais campos fiscais serão preenchidos" +
			" com valores padrão da legislação.</i></html>" ), 17, 190, 480, 40 );

		// Pale yellow marks the description, which OK requires, and the CST ICMS choice.
		txtDescFisc.setBackground( new Color( 255, 255, 200 ) );
		cbCSTICMS.setBackground( new Color( 255, 255, 200 ) );
	}

	// Remove os pontos da máscara do NCM e busca na LFNCM a descrição do código NCM.
	private String buscarDescricaoNCM( final String sNCM, final Connection con ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sDesc = null;

		try {
			final String sSQL = "SELECT DESCNCM FROM LFNCM WHERE CODNCM = ? ";
			ps = con.prepareStatement( sSQL );
			// Dots are stripped before matching, e.g. "8471.30.12" is searched as "84713012".
			ps.setString( 1, sNCM.replace( ".", "" ) );
			rs = ps.executeQuery();
			// Only the first matching row is read; no match keeps sDesc null.
			if ( rs.next() ) {
				sDesc = rs.getString( "DESCNCM" );
			}
		}
		catch ( Exception e ) {
			// Não faz nada, a descrição do NCM fica nula.
		}
		finally {
			// Each close has its own try so a failure closing the result set still lets the
			// statement close.
			try {
				if ( rs != null ) {
					rs.close();
				}
			}
			catch ( Exception e ) {} // Não faz nada
			try {
				if ( ps != null ) {
					ps.close();
				}
			}
			catch ( Exception e ) {} // Não faz nada
		}

		// Null when there is no match or when any step of the query failed.
		return sDesc;
	}

	// insert direto na tabela, desamarrado da lista de campos.
	public boolean gravarClassificacao( final Connection con ) {
		// Returns true only if executeUpdate finishes without an exception; on failure the error
		// is shown and false is returned, so the caller keeps the dialog open.
		boolean bOk = false;
		PreparedStatement ps = null;
		try {

			StringBuffer sSQL = new StringBuffer();

			sSQL.append( " INSERT INTO CLFISCAL ( " );
			sSQL.append( "   CODEMP, CODFILIAL, CODFISC, DESCFISC, DESCAXFISC, ORIGMERCAD, " );
			sSQL.append( "   CSTICMS, CSTPISENT, CSTPISSAI, CSOSN, ALIQICMS, REDICMS, " );
			sSQL.append( "   ALIQIPI, REDIPI, ALIQPIS, REDPIS, ALIQCOF, REDCOF, ALIQII, ALIQFCP, " );
			sSQL.append( "   NATREC, CODTIPTRIBUT, ATIVOFISC, DTINS, HINS, IDUSUINS " );
			// The twelve placeholders are bound below in the column order listed. The rest get
			// literals: zero rates and reductions for IPI, PIS, COFINS, II and FCP, '000' for
			// NATREC, '01' for CODTIPTRIBUT, 'S' for ATIVOFISC, 'NOW' for DTINS and HINS, and USER
			// for IDUSUINS.
			sSQL.append( " ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " );
			sSQL.append( "   0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, " );
			sSQL.append( "   '000', '01', 'S', 'NOW', 'NOW', USER ) " );

			ps = con.prepareStatement( sSQL.toString() );

			// i advances with each set call, so the order of the calls below must match the column
			// list.
			int i = 1;
			ps.setInt( i++, Aplicativo.iCodEmp );
			ps.setInt( i++, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
			ps.setString( i++, txtCodFisc.getVlrString().trim() );
			ps.setString( i++, txtDescFisc.getVlrString().trim() );
			ps.setString( i++, txtDescAuxFisc.getVlrString().trim() );
			// The code lists return the stored code, not the "code - label" text shown.
			ps.setString( i++, cbOrigem.getVlrString() );
			ps.setString( i++, cbCSTICMS.getVlrString() );
			ps.setString( i++, cbCSTPisEnt.getVlrString() );
			ps.setString( i++, cbCSTPisSai.getVlrString() );
			ps.setString( i++, cbCSOSN.getVlrString() );
			ps.setBigDecimal( i++, txtAliqICMS.getVlrBigDecimal() );
			ps.setBigDecimal( i++, txtRedICMS.getVlrBigDecimal() );

			ps.executeUpdate();

			bOk = true;
		}
		catch ( Exception e ) {
			// The database driver's message is appended so the user sees why the insert failed.
			Funcoes.mensagemErro( this, "Erro ao cadastrar Classificação Fiscal:\n" + e.getMessage() );
		}
		finally {
			try {
				if ( ps != null ) {
					ps.close();
				}
			}
			catch ( Exception e ) {} // Não faz nada
		}
		return bOk;
	}

	/**
	 * Trimmed code, read by the caller after OK to use the new classification.
	 */
	public String getCodFisc() {
		return txtCodFisc.getVlrString().trim();
	}

	public String getDescFisc() {
		return txtDescFisc.getVlrString().trim();
	}

	// Tratamento do evento de Clicar nos dois botões da tela, OK ou Cancelar.
	public void actionPerformed( final ActionEvent evt ) {
		if ( evt.getSource() == btOK ) {
			// A blank or all-space description stops the save and puts the cursor back on the
			// field.
			if ( txtDescFisc.getVlrString().trim().isEmpty() ) {
				Funcoes.mensagemErro( this, "Descrição da Classificação é obrigatória!" );
				txtDescFisc.requestFocus();
				return;
			}

			// The dialog closes only on a successful insert; after a failure it stays open for
			// correction or Cancel.
			if ( gravarClassificacao( lcFisc.getConexao() ) ) {
				Funcoes.mensagemInforma( this, "Classificação Fiscal cadastrada com sucesso!" );
				OK = true;
				dispose();
			}
		}
		else if ( evt.getSource() == btCancel ) {
			OK = false;
			dispose();
		}
	}
}
