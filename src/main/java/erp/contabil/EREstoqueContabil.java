/*
 * Builds a report screen that lists products with a positive inventory count on a chosen reference
 * date, each paired with the purchase invoice lines entered up to that date, and exports the rows
 * to a spreadsheet. The constructor links four read-only lookups (almoxarifado, group, brand,
 * fiscal class) to their code fields and lays out the filter form. setConexao has to pass the
 * connection on to every lookup so that typing a code can fill its description. imprimir adds one
 * SQL condition per filled filter and binds the parameters in the same order. It then hands the
 * result set and a text summary of the filters to imprimirExcel, which writes the file and can
 * open it.
 */
package erp.contabil;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EREstoqueContabil extends ERelatorio {

	private static final long serialVersionUID = 1L;

	/**
	 * Reference date in dd/MM/yyyy text. The constructor defaults it to the last day of the
	 * previous year, and imprimir uses it for the inventory date and the purchase entry cutoff.
	 */
	private JTextFieldPad txtDataRef = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Almoxarifado code. A value of zero or an empty field is treated as no filter.
	 */
	private JTextFieldPad txtCodAlmox = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescAlmox = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0); //---Texto Descrição do Almoxarifado

	/**
	 * Group code stored as text. The filter matches it as a prefix through LIKE, so it selects
	 * that group and every code that starts with it.
	 */
	private JTextFieldPad txtCodGrup = new JTextFieldPad(JTextFieldPad.TP_STRING, 14, 0);

	private JTextFieldPad txtDescGrup = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0); //---Texto Descrição do Grupo

	private JTextFieldPad txtCodMarca = new JTextFieldPad(JTextFieldPad.TP_STRING, 6, 0);

	private JTextFieldPad txtDescMarca = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0); //---Texto Descrição da Marca

	/**
	 * Fiscal class code. Its lookup only offers rows with ATIVOFISC = 'S'.
	 */
	private JTextFieldPad txtCodFisc = new JTextFieldPad(JTextFieldPad.TP_STRING, 13, 0);

	private JTextFieldFK txtDescFisc= new JTextFieldFK(JTextFieldPad.TP_STRING,50,0); // Texto Descrição da Classificação Fiscal

	private JLabelPad lbCodAlmox = new JLabelPad("Cód.Almox.");

	private JLabelPad lbDescAlmox = new JLabelPad("Descrição do Almoxarifado");

	private JLabelPad lbCodGrup = new JLabelPad("Cód.Grupo");

	private JLabelPad lbDescGrup = new JLabelPad("Descrição do Grupo");

	private JLabelPad lbCodMarca = new JLabelPad("Cód.Marca");

	private JLabelPad lbDescMarca = new JLabelPad("Descrição da Marca");

	private JLabelPad lbCodClFisc = new JLabelPad("Cód.Cl.fisc.");

	private JLabelPad lbDescClFisc = new JLabelPad("Descrição da Classif.fiscal");

	private JRadioGroup<?, ?> rgTipo = null;

	/**
	 * Product type selector. Each label in vLabs2 is paired by position with the one-letter code
	 * in vVals2, and "T" means no type filter.
	 */
	private JComboBoxPad rgProduto= null;

	private Vector<String> vLabs = new Vector<String>( 2 );

	private Vector<String> vVals = new Vector<String>( 2 );

	private Vector<String> vLabs2 = new Vector<String>();

	private Vector<String> vVals2 = new Vector<String>();

	private ListaCampos lcAlmox = new ListaCampos( this );

	private ListaCampos lcGrup = new ListaCampos(this);

	private ListaCampos lcMarca = new ListaCampos(this);

	private ListaCampos lcFisc = new ListaCampos( this );

	public EREstoqueContabil() {

		setTitulo( "Relatório de Estoque para Contabilidade" );
		setAtribos( 10, 10, 680, 320 );


		// vLabs2 and vVals2 hold 16 entries each and are matched by index. Inserting into one list
		// without the other shifts every label onto the wrong code.
		vLabs2.addElement( "Comércio" );
		vLabs2.addElement( "Serviço" );
		vLabs2.addElement( "Fabricação" );
		vLabs2.addElement( "Mat.Prima" );
		vLabs2.addElement( "Mat.prima/Com." );
		vLabs2.addElement( "Embalagem" );
		vLabs2.addElement( "Patrimônio" );
		vLabs2.addElement( "Consumo" );
		vLabs2.addElement( "Manut.Veículo" );
		vLabs2.addElement( "Manut.Equipamentos" );
		vLabs2.addElement( "Manut.Imóveis" );
		vLabs2.addElement( "Mat.Escritório" );
		vLabs2.addElement( "Desp.Diversas" );
		vLabs2.addElement( "Bonif./Brinde" );
		vLabs2.addElement( "Perda" );
		vLabs2.addElement( "Todos" );


		vVals2.addElement( "P" );
		vVals2.addElement( "S" );
		vVals2.addElement( "F" );
		vVals2.addElement( "M" );
		vVals2.addElement( "N" );
		vVals2.addElement( "E" );
		vVals2.addElement( "O" );
		vVals2.addElement( "C" );
		vVals2.addElement( "V" );
		vVals2.addElement( "Q" );
		vVals2.addElement( "I" );
		vVals2.addElement( "L" );
		vVals2.addElement( "D" );
		vVals2.addElement( "B" );
		vVals2.addElement( "R" );
		vVals2.addElement( "T" );

		rgProduto = new JComboBoxPad( vLabs2, vVals2, JComboBoxPad.TP_STRING, 1, 0 );
		rgProduto.setVlrString( "T" );

		JLabelPad lbLinha = new JLabelPad();
		// Empty label used only as a titled frame drawn around the date field placed inside it at
		// 17,25.
		lbLinha.setBorder( BorderFactory.createTitledBorder( "Posição do dia:" ) );

		// The PK field is the code the user types, and the DB_SI field is the description the
		// lookup fills in. setReadOnly keeps the lookup from writing back to its table.
		lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.Almox.", ListaCampos.DB_PK, false ));
		lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do Almoxarifado", ListaCampos.DB_SI, false ));
		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		lcAlmox.setReadOnly( true );
		lcAlmox.setQueryCommit( false );
		txtCodAlmox.setTabelaExterna( lcAlmox );

		lcGrup.add(new GuardaCampo(txtCodGrup, "CodGrup", "Cód.Grupo", ListaCampos.DB_PK,false));
		lcGrup.add(new GuardaCampo(txtDescGrup, "DescGrup", "Descrição do Grupo", ListaCampos.DB_SI,false));
		lcGrup.montaSql(false, "GRUPO", "EQ");
		lcGrup.setReadOnly(true);
		txtCodGrup.setTabelaExterna(lcGrup);
		txtCodGrup.setFK(true);
		txtCodGrup.setNomeCampo("CodGrup");

		lcMarca.add(new GuardaCampo(txtCodMarca, "CodMarca", "Cód.Marca", ListaCampos.DB_PK,false));
		lcMarca.add(new GuardaCampo(txtDescMarca, "DescMarca", "Descrição da Marca", ListaCampos.DB_SI,false));
		lcMarca.montaSql(false, "MARCA", "EQ");
		lcMarca.setReadOnly(true);
		txtCodMarca.setTabelaExterna(lcMarca);
		txtCodMarca.setFK(true);
		txtCodMarca.setNomeCampo("CodMarca");

		lcFisc.add( new GuardaCampo(txtCodFisc,"CodFisc", "Cód.C.fisc.", ListaCampos.DB_PK,false));
		lcFisc.add( new GuardaCampo(txtDescFisc,"DescFisc", "Descrição da Classificação fiscal", ListaCampos.DB_SI,false));
		// The extra condition limits the fiscal class lookup to active classes.
		lcFisc.setWhereAdic( "ATIVOFISC = 'S' ");
		lcFisc.montaSql( false, "CLFISCAL", "LF" );
		lcFisc.setReadOnly( true );
		lcFisc.setQueryCommit( false );
		txtCodFisc.setFK( true );
		txtCodFisc.setNomeCampo( "CodFisc" );
		txtCodFisc.setTabelaExterna( lcFisc );

		adic( lbLinha, 7, 0, 300, 60 );

		adic( txtDataRef, 17, 25, 75, 20 );

		adic( lbCodAlmox, 7, 60, 80, 20 );
		adic( txtCodAlmox, 7, 80, 80, 20 );
		adic( lbDescAlmox, 90, 60, 216, 20 );
		adic( txtDescAlmox, 90, 80, 216, 20 );

		adic( lbCodGrup, 7, 100, 80, 20 );
		adic( txtCodGrup, 7, 120, 80, 20 );
		adic( lbDescGrup, 90, 100, 216, 20 );
		adic( txtDescGrup, 90, 120, 216, 20 );

		adic( lbCodMarca, 7, 140, 80, 20 );
		adic( txtCodMarca, 7, 160, 80, 20 );
		adic( lbDescMarca, 90, 140, 216, 20 );
		adic( txtDescMarca, 90, 160, 216, 20 );

		adic( lbCodClFisc, 7, 180, 80, 20 );
		adic( txtCodFisc, 7, 200, 80, 20 );
		adic( lbDescClFisc, 90, 180, 216, 20 );
		adic( txtDescFisc, 90, 200, 216, 20 );

		adic( new JLabelPad( "Tipo de Produto:"), 317, 0, 200, 20 );
		adic( rgProduto, 317, 20, 300, 20 );

		// Funcoes.getAno of today minus one gives the previous year, so the text becomes "31/12/"
		// followed by that year.
		txtDataRef.setVlrString( "31/12/" + ( Funcoes.getAno( new Date( )) - 1 ));

	}

	/**
	 * Builds the SQL in three steps: the fixed select and joins, then the optional filter
	 * conditions gathered in sWhere, then the type literal and ordering. It binds the parameters,
	 * runs the query and sends the rows to the spreadsheet export. Any failure, including an
	 * unparsable date, ends in the catch block with an error dialog.
	 */
	@Override
	public void imprimir( boolean bVisualizar ) {

		StringBuilder sql = new StringBuilder( );
		StringBuilder filtros = new StringBuilder( );
		StringBuilder sWhere = new StringBuilder();


		// Fixed list of fiscal codes that every run is limited to. The optional fiscal class
		// filter below can only narrow it further.
		sWhere.append( " AND P.CODFISC IN ( '82121020', '82122010', '19053100', '19059020', '19053200', '23099010', '23091000', '23099030' ) ");

		// Each filled filter adds readable text to filtros for the report header and a placeholder
		// to sWhere. The binding section repeats the same four tests to fill those placeholders.
		if ( txtCodAlmox.getVlrInteger() > 0 ) {
			filtros.append( "ALMOX.: " ).append( txtCodAlmox.getVlrString().trim() ).append( " - " ).append( txtDescAlmox.getVlrString().trim() ).append( "  " );
			sWhere.append( " AND P.CODALMOX=? " );
		}

		if ( txtCodGrup.getVlrInteger() > 0 ) {
			filtros.append( "  GRUPO: " ).append( txtCodGrup.getVlrString().trim() ).append( " - " ).append( txtDescGrup.getVlrString().trim() ).append( "  " );
			sWhere.append( " AND P.CODGRUP LIKE ? " );
		}

		if ( txtCodMarca.getVlrString().trim().length() > 0 ) {
			filtros.append( "  MARCA: " ).append( txtCodMarca.getVlrString().trim() ).append( " - " ).append( txtDescMarca.getVlrString().trim() ).append( "  " );
			sWhere.append( " AND P.CODMARCA=? " );
		}

		if ( txtCodFisc.getVlrInteger() > 0) {
			filtros.append( "  CL.FISCAL: " ).append( txtCodFisc.getVlrString().trim() ).append( " - " ).append( txtDescFisc.getVlrString().trim() ).append( "  " );
			sWhere.append( " AND P.CODFISC = ? " );
		}

		try {

			// Parses with a dd/MM/yyyy pattern. An empty or malformed field throws ParseException
			// before any SQL runs.
			java.sql.Date dataRef = new java.sql.Date( new SimpleDateFormat( "dd/MM/yyyy" ).parse( txtDataRef.getVlrString().trim() ).getTime() );

			sql.append("SELECT ");
			sql.append("    P.CODPROD AS Codigo_do_Produto, ");
			sql.append("    P.DESCPROD AS Descricao, ");
			sql.append("    P.CODFISC AS NCM, ");
			sql.append("    CL.CEST, ");
			sql.append("    P.CODUNID AS UNIDADE_DE_MEDIDA, ");
			sql.append("    EQ.QTDINVP AS Qtd_em_estoque_31_12_2023, ");
			sql.append("    C.DOCCOMPRA AS N_NOTA_FISCAL, ");
			sql.append("    C.CHAVENFECTE AS CHAVE_DE_ACESSO_ULTIMA_NOTA, ");
			sql.append("    F.UFFOR AS UF_EMISSOR_DA_NF, ");
			sql.append("    IC.QTDITCOMPRA AS Quantidade_adquirida_nessa_nota, ");
			sql.append("    IC.PERCICMSITCOMPRA AS ALIQ_ICMS_NORMAL_DESTACADA_NF, ");
			sql.append("    IC.VLRICMSITCOMPRA AS VLR_ICMS_NORMAL_DESTACADO_NOTA, ");
			sql.append("    IC.VLRICMSSTITCOMPRA AS ICMS_ST_DESTACADO_ITEM_NA_NOTA, ");
			// Unit value is the net line total divided by the quantity, with zero quantity
			// replaced by 1 to avoid dividing by zero. For example, a net of 100.00 over 4 units
			// gives 25.00, and a quantity of 0 returns the whole 100.00.
			sql.append("    (IC.VLRLIQITCOMPRA / (CASE WHEN IC.QTDITCOMPRA=0 THEN 1 ELSE IC.QTDITCOMPRA END)) AS Valor_unitario_NF, ");
			sql.append("    IC.VLRLIQITCOMPRA AS Valor_total_DESTE_ITEM_NA_NF ");
			sql.append("FROM ");
			sql.append("    EQPRODUTO P ");

			sql.append("INNER JOIN ");
			sql.append("    LFCLFISCAL CL ON (CL.CODFISC = P.CODFISC AND CL.CODFILIAL = P.CODFILIAL AND CL.CODEMP = P.CODEMP) ");

			sql.append("INNER JOIN ");
			sql.append("    CPITCOMPRA IC ON (IC.CODPROD=P.CODPROD AND IC.CODFILIALPD=P.CODFILIAL AND IC.CODEMPPD = P.CODEMP) ");

			sql.append("INNER JOIN ");
			// Only purchases whose entry date is on or before the reference date join in. This is
			// the first placeholder.
			sql.append("    CPCOMPRA C ON (C.CODCOMPRA=IC.CODCOMPRA AND C.CODFILIAL=IC.CODFILIAL AND C.CODEMP=IC.CODEMP  AND C.DTENTCOMPRA<=?) ");

			sql.append("INNER JOIN ");
			sql.append("    CPFORNECED F ON (F.CODFOR=C.CODFOR AND F.CODFILIAL=C.CODFILIALFR AND F.CODEMP=C.CODEMPFR) ");

			sql.append("INNER JOIN ");
			// Requires an inventory row dated exactly on the reference date. Products without one
			// drop out entirely.
			sql.append("    EQINVPROD EQ ON (EQ.CODPROD = P.CODPROD AND EQ.CODFILIALPD = P.CODFILIAL AND EQ.CODEMPPD = P.CODEMP AND EQ.DATAINVP = ?) ");
			sql.append("WHERE ");
			sql.append("    P.CODEMP = ?  ");
			sql.append("    AND P.CODFILIAL = ? ");
			sql.append("    AND EQ.QTDINVP > 0 ");
			// The correlated subquery sums this product's quantity within the same purchase C
			// only. A purchase is kept only when that sum does not exceed the inventory count. For
			// example, with inventory 10, a purchase holding lines of 6 and 5 sums to 11 and is
			// excluded.
			sql.append("    AND ( ");
			sql.append("        SELECT SUM(IC2.QTDITCOMPRA) ");
			sql.append("        FROM CPITCOMPRA IC2 ");
			sql.append("        WHERE IC2.CODPROD = P.CODPROD ");
			sql.append("        AND IC2.CODFILIALPD = P.CODFILIAL ");
			sql.append("        AND IC2.CODEMPPD = P.CODEMP ");
			sql.append("        AND C.CODCOMPRA = IC2.CODCOMPRA ");
			sql.append("        AND C.CODFILIAL = IC2.CODFILIAL ");
			sql.append("        AND C.CODEMP = IC2.CODEMP ");
			sql.append("        AND C.DTENTCOMPRA <= ? ");
			sql.append("    ) <= EQ.QTDINVP ");
			// sWhere always starts with the fixed fiscal code list, followed by the placeholders
			// of whichever filters were filled.
			sql.append( sWhere );


			// The type letter is written into the SQL as a literal rather than bound, so it uses
			// no placeholder index.
			if ( !"T".equals( rgProduto.getVlrString())) {
					sql.append(" " + " AND P.TIPOPROD='" + rgProduto.getVlrString() + "' ");
			}

			// Sorted by product, newest entry first, so the first row of each product is its
			// latest qualifying purchase.
			sql.append( "ORDER BY P.CODPROD, C.DTENTCOMPRA DESC " );

			PreparedStatement ps = con.prepareStatement( sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			// Bind order must match the order in which the placeholders were appended: the two join
			// reference dates, the company and branch, the subquery's reference date, then sWhere
			// (almox, group, brand, fiscal class). Each test here has to stay identical to the one
			// above, or the indexes shift onto the wrong placeholder.
			int iparam = 1;
			ps.setDate( iparam ++, dataRef );
			ps.setDate( iparam ++, dataRef );
			ps.setInt( iparam ++, Aplicativo.iCodEmp );
			// Branch of EQPRODUTO, which fills the P.CODFILIAL placeholder.
			ps.setInt( iparam ++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setDate( iparam ++, dataRef );
			if ( txtCodAlmox.getVlrInteger() > 0 ) {
				ps.setInt( iparam ++, txtCodAlmox.getVlrInteger() );
			}

			if ( txtCodGrup.getVlrInteger() > 0) {
				// The trailing "%" turns the group code into a prefix match. For example, "01"
				// becomes "01%".
				ps.setString( iparam++,(txtCodGrup.getVlrString().trim()) + "%");
			}

			if ( txtCodMarca.getVlrString().trim().length() > 0 ) {
				ps.setString( iparam++, txtCodMarca.getVlrString().trim());
			}

			if (txtCodFisc.getVlrInteger() > 0) {
				ps.setString( iparam ++, txtCodFisc.getVlrString().trim() );
			}

			ResultSet rs = ps.executeQuery( );

					imprimirExcel( bVisualizar, rs, filtros.toString( ) );
		} catch ( Exception err ) {
			// Shows the exception message to the user and also prints the stack trace to the
			// console.
			Funcoes.mensagemErro( this, "Erro Gerando Relatório de Estoque para Contabilidade!\n" + err.getMessage( ), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Writes the rows to a spreadsheet with a fixed file name, using the report title and the
	 * filter summary. It opens the file only when preview was requested, and an IOException from
	 * opening becomes an information dialog rather than an error.
	 */
	private void imprimirExcel( boolean bVisualizar, ResultSet rs, String sFiltros ) {

		String arquivo = "REstoqueCont.xls";

		Funcoes.geraRsToExcel( arquivo, rs, "S", "Relatório de Estoque para Contabilidade", sFiltros );

		if ( bVisualizar ) {

			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch ( IOException e ) {
				Funcoes.mensagemInforma( null,  "Não possível executar o programa!\nContacte a assistencia!" );
			}
		}
	}

	/**
	 * Each ListaCampos keeps its own connection. A lookup that is left out here cannot fetch
	 * descriptions when its code is typed.
	 */
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcAlmox.setConexao( cn );
		lcGrup.setConexao(cn);
		lcMarca.setConexao(cn);
		lcFisc.setConexao( cn );

	}

}
