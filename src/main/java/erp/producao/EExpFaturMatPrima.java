/*
 * Writes the month's consolidated milk purchase rows to a JSON file for invoicing. gerarJSON
 * selects one monthly row per supplier for the company, the master branch, the month and the year,
 * keeps only suppliers flagged EMITENFECOMPRA = 'S' and, if the check box is ticked, only rows
 * with FUNRURAL. It builds the JSON array by hand, with nested liters, prices and financial
 * objects per supplier, plus a derived average price and net value. The text is then written under
 * the system's temp folder, and imprimir does nothing, so the export button is the only way in.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.awt.event.ActionEvent;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JButtonPad;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Janela para exportação do lançamento de matéria-prima em formato JSON para faturamento. Inclui somente o
 * lançamento do leite para faturamento.
 */
public class EExpFaturMatPrima extends ERelatorio {

	private static final long serialVersionUID = 1L;
	private JTextFieldPad txtMes = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 2, 0 );
	/**
	 * A string field; gerarJSON tests it for emptiness and reuses its text in the output file
	 * name.
	 */
	private JTextFieldPad txtAno = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	/**
	 * Ticked gives "S"; the query then gets an extra INSFUNRURAL = 'S' condition.
	 */
	private JCheckBoxPad cbFiltroFunrural = new JCheckBoxPad( "Somente com FUNRURAL", "S", "N" );
	private JButtonPad btExportar = new JButtonPad( "Gerar Arquivo JSON", Icone.novo( "btGerar.gif" ) );

	public EExpFaturMatPrima() {

		setTitulo( "Exportação para Faturamento de Matéria-prima" );
		setAtribos( 50, 50, 400, 220 );

		int x = 10;
		int y = 20;

		adic( new JLabelPad( "Mês:" ), x, y, 40, 20 );
		adic( txtMes, x + 35, y, 50, 20 );

		adic( new JLabelPad( "Ano:" ), x + 100, y, 40, 20 );
		adic( txtAno, x + 135, y, 70, 20 );

		y += 40;

		adic( cbFiltroFunrural, x, y, 200, 20 );

		y += 30;

		adic( btExportar, x, y, 200, 30 );

		btExportar.addActionListener( this );

		// Data atual
		String[] sDataAtual = new Date( System.currentTimeMillis() ).toString().split( "-" );
		txtMes.setVlrString( sDataAtual[ 1 ] );
		txtAno.setVlrString( sDataAtual[ 0 ] );
	}

	@Override
	public void imprimir( boolean bVisualizar ) {

		// Não utilizado para exportação
	}

	@Override
	public void actionPerformed( ActionEvent e ) {

		// Only the export button is handled here; every other source goes to the base class.
		if ( e.getSource() == btExportar ) {
			gerarJSON();
		}
		else {
			super.actionPerformed( e );
		}
	}

	private void gerarJSON() {

		// A month of 0 or an empty year stops the export before any query is run.
		if ( txtMes.getVlrInteger() == 0 || txtAno.getVlrString().isEmpty() ) {
			Funcoes.mensagemInforma( this, "Informe Mês e Ano corretamente." );
			return;
		}

		StringBuilder sSQL = new StringBuilder();

		sSQL.append( "SELECT F.CODFOR, F.RAZFOR, F.PESSOAFOR, F.CNPJFOR, F.CPFFOR, F.INSCFOR, " );
		// COALESCE to 0 makes each numeric column non-null, so the arithmetic and the output below
		// never meet a null BigDecimal.
		sSQL.append( "C.MES, C.ANO, COALESCE(C.TOTALLITROS,0) AS TOTALLITROS, " );
		sSQL.append( "COALESCE(C.TOTALPRIMQUIN,0) AS TOTALPRIMQUIN, COALESCE(C.TOTALSEGUQUIN,0) AS TOTALSEGUQUIN, " );
		sSQL.append( "COALESCE(C.PRECOPRIMQUIN,0) AS PRECO1Q, COALESCE(C.PRECOSEGUQUIN,0) AS PRECO2Q, " );
		sSQL.append( "COALESCE(C.VLRTOTAL,0) AS BRUTO, COALESCE(C.VLRADIANTAMENTO,0) AS ADIANT, " );
		sSQL.append( "COALESCE(C.VLRCOMPRAS,0) AS COMPRAS, COALESCE(C.VLRFUNRURAL,0) AS FUNRURAL, " );
		sSQL.append( "C.INSFUNRURAL " );
		sSQL.append( "FROM CPCOLETAPROD C " );
		sSQL.append( "INNER JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR " );
		// The inner join drops monthly rows with no matching supplier, and a null EMITENFECOMPRA
		// counts as 'N'.
		sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.MES=? AND C.ANO=? AND COALESCE(F.EMITENFECOMPRA,'N')='S' " );

		// The optional condition adds no placeholder, so the four parameter positions stay the
		// same either way.
		if ( cbFiltroFunrural.isSelected() ) {
			sSQL.append( "AND C.INSFUNRURAL = 'S' " );
		}

		try ( PreparedStatement ps = con.prepareStatement( sSQL.toString() ) ) {

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
			ps.setInt( 3, txtMes.getVlrInteger() );
			ps.setInt( 4, txtAno.getVlrInteger() );

			ResultSet rs = ps.executeQuery();
			StringBuilder json = new StringBuilder();
			json.append( "[\n" );
			// Puts a comma before every object except the first; with no rows the output is "[", a
			// blank line and "]", an empty array.
			boolean primeiro = true;

			while ( rs.next() ) {
				if ( !primeiro )
					json.append( ",\n" );

				// --- Cálculo do Preço Médio Real ---
				// Total Bruto / Total Litros Geral
				BigDecimal totalLitros = rs.getBigDecimal( "TOTALLITROS" );
				BigDecimal bruto = rs.getBigDecimal( "BRUTO" );
				BigDecimal adiant = rs.getBigDecimal( "ADIANT" );
				BigDecimal compras = rs.getBigDecimal( "COMPRAS" );
				BigDecimal funrural = rs.getBigDecimal( "FUNRURAL" );

				BigDecimal preco1Q = rs.getBigDecimal( "PRECO1Q" );
				BigDecimal preco2Q = rs.getBigDecimal( "PRECO2Q" );

				BigDecimal precoMedio = BigDecimal.ZERO;
				// Average price is gross divided by liters, rounded half-up to 4 places, so
				// 1000.00 over 400 liters gives 2.5000; zero liters keeps 0 and skips the
				// division.
				if ( totalLitros.compareTo( BigDecimal.ZERO ) > 0 ) {
					precoMedio = bruto.divide( totalLitros, 4, BigDecimal.ROUND_HALF_UP );
				}

				// Valor Líquido
				BigDecimal liquido = bruto.subtract( adiant ).subtract( compras ).subtract( funrural );

				// Tratamento de String nula
				String sPessoa = rs.getString( "PESSOAFOR" ) != null ? rs.getString( "PESSOAFOR" ).trim() : "F";
				String sCpf = rs.getString( "CPFFOR" ) != null ? rs.getString( "CPFFOR" ).trim() : "";
				String sCnpj = rs.getString( "CNPJFOR" ) != null ? rs.getString( "CNPJFOR" ).trim() : "";
				String sInsc = rs.getString( "INSCFOR" ) != null ? rs.getString( "INSCFOR" ).trim() : "";

				json.append( "  {\n" );
				json.append( "    \"codigo_fornecedor\": " ).append( rs.getInt( "CODFOR" ) ).append( ",\n" );
				// Only the company name passes through escapaJson; the other text values are
				// appended as read.
				json.append( "    \"razao_social\": \"" ).append( escapaJson( rs.getString( "RAZFOR" ).trim() ) ).append( "\",\n" );
				json.append( "    \"tipo_pessoa\": \"" ).append( sPessoa ).append( "\",\n" );

				// Separação de Documentos
				json.append( "    \"cpf\": \"" ).append( sCpf ).append( "\",\n" );
				json.append( "    \"cnpj\": \"" ).append( sCnpj ).append( "\",\n" );
				json.append( "    \"inscricao_estadual\": \"" ).append( sInsc ).append( "\",\n" );

				// The month is padded to two digits and the year is not, so month 3 gives "03/"
				// followed by the year.
				json.append( "    \"referencia\": \"" ).append( String.format( "%02d/%d", rs.getInt( "MES" ), rs.getInt( "ANO" ) ) ).append( "\",\n" );
				json.append( "    \"incide_funrural\": \"" ).append( rs.getString( "INSFUNRURAL" ) ).append( "\",\n" );

				// Litros
				json.append( "    \"litros\": {\n" );
				// BigDecimal values go in unquoted through toString, keeping the scale returned by
				// the database.
				json.append( "      \"total\": " ).append( totalLitros ).append( ",\n" );
				json.append( "      \"quinzena_1\": " ).append( rs.getBigDecimal( "TOTALPRIMQUIN" ) ).append( ",\n" );
				json.append( "      \"quinzena_2\": " ).append( rs.getBigDecimal( "TOTALSEGUQUIN" ) ).append( "\n" );
				json.append( "    },\n" );

				// Preços (Incluindo o Médio Real)
				json.append( "    \"precos\": {\n" );
				json.append( "      \"preco_1_quinzena\": " ).append( preco1Q ).append( ",\n" );
				json.append( "      \"preco_2_quinzena\": " ).append( preco2Q ).append( ",\n" );
				json.append( "      \"preco_medio_real\": " ).append( precoMedio ).append( "\n" );
				json.append( "    },\n" );

				// Financeiro
				json.append( "    \"financeiro\": {\n" );
				json.append( "      \"valor_bruto\": " ).append( bruto ).append( ",\n" );
				json.append( "      \"adiantamento\": " ).append( adiant ).append( ",\n" );
				json.append( "      \"compras\": " ).append( compras ).append( ",\n" );
				json.append( "      \"funrural\": " ).append( funrural ).append( ",\n" );
				json.append( "      \"valor_liquido\": " ).append( liquido ).append( "\n" );
				json.append( "    }\n" );

				json.append( "  }" );
				primeiro = false;
			}
			json.append( "\n]" );

			// Gravação do arquivo
			String path = Aplicativo.pastaSistema + "/temp/faturamento_materia_prima_" + txtMes.getVlrString() + "_" + txtAno.getVlrString() + ".json";
			FileWriter fw = new FileWriter( path );
			fw.write( json.toString() );
			fw.close();

			Funcoes.mensagemInforma( this, "Arquivo JSON de faturamento gerado!\nPreço Médio calculado com sucesso.\nDestino: " + path );

		}
		catch ( Exception err ) {
			// Any failure, whether SQL or file writing, ends here with an error message, and no
			// success message is shown.
			Funcoes.mensagemErro( this, "Erro ao exportar JSON: " + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	// Escapa aspas, barras e caracteres de controle para uso dentro de uma string JSON
	private static String escapaJson( String s ) {

		StringBuilder sb = new StringBuilder();
		for ( char c : s.toCharArray() ) {
			if ( c == '"' || c == '\\' ) {
				sb.append( '\\' ).append( c );
			}
			else if ( c < 0x20 ) {
				sb.append( String.format( "\\u%04x", (int) c ) );
			}
			else {
				sb.append( c );
			}
		}
		return sb.toString();
	}
}
