/*
 * Prints time cards as plain text through a FolhaTexto.Saida. For each collaborator, imprime
 * builds a header block and a list of body lines: one per day of the computed summary, then the
 * period totals and a signature line. It then writes them row by row, starting a new page before
 * every card after the first and whenever a page fills. The header is repeated on each new page.
 * semAcento removes accents from names and other text so they can be printed in text mode.
 */
package erp.pessoal;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Cartao de ponto em texto (136 colunas): um cartao por colaborador, uma linha por dia com as
 * marcacoes, horas e observacao, e o resumo do periodo ao fim.
 */
public class PontoTexto {

	/** Tira os acentos (a impressora em modo texto nao os imprime). */
	public static String semAcento( String s ) {
		// A null value prints as an empty string, so a missing field does not break the line.
		if ( s == null ) return "";
		// NFD splits each accented letter into its base letter plus a combining mark, and the
		// regex drops the marks: "Função" becomes "Funcao".
		return Normalizer.normalize( s, Normalizer.Form.NFD ).replaceAll( "\\p{InCombiningDiacriticalMarks}+", "" );
	}

	/**
	 * Each column is s laid out in width n by FolhaTexto.esq, followed by one separating space, so
	 * a column takes n+1 characters.
	 */
	private static String col( String s, int n ) { return FolhaTexto.esq( s, n ) + " "; }

	public int imprime( FolhaTexto.Saida saida, List<PontoEspelho.ColabPonto> lista, String razaoEmpresa, String cnpj, String periodo ) {
		int n = 0;
		int largura = 130;
		for ( PontoEspelho.ColabPonto c : lista ) {
			// n counts the cards. The page break comes before each card except the first, so
			// output never starts with a blank page.
			if ( n++ > 0 ) saida.novaPagina();
			List<String> cab = new ArrayList<String>();
			cab.add( FolhaTexto.rep( '-', largura ) );
			// The company name fills the first 106 columns and the CNPJ the last 24; a null or
			// empty CNPJ leaves those 24 blank.
			cab.add( FolhaTexto.esq( razaoEmpresa, largura - 24 ) + FolhaTexto.dir( cnpj == null || cnpj.length() == 0 ? "" : "CNPJ " + cnpj, 24 ) );
			cab.add( "CARTAO DE PONTO - PERIODO " + periodo );
			// %05d pads the registration number to five digits, for example 42 prints as "00042".
			cab.add( FolhaTexto.esq( "Matr.: " + String.format( "%05d", c.mat ) + "  Nome: " + semAcento( c.nome ), 70 )
					+ FolhaTexto.esq( "Funcao: " + semAcento( c.funcao ), 40 ) + ( c.admissao == null ? "" : "Admissao: " + PontoEspelho.data( c.admissao ) ) );
			cab.add( FolhaTexto.esq( "Depto.: " + semAcento( c.depto ), 70 ) + ( c.horista ? "Horista" : "Mensalista" ) );
			cab.add( FolhaTexto.rep( '-', largura ) );
			// These widths (10, 3, 5 ×6, 6 ×4) must match the ones used in the day lines below, or
			// the columns will not line up.
			cab.add( col( "Data", 10 ) + col( "Dia", 3 ) + col( "Ent.1", 5 ) + col( "Sai.1", 5 ) + col( "Ent.2", 5 ) + col( "Sai.2", 5 )
					+ col( "Ext.E", 5 ) + col( "Ext.S", 5 ) + col( "Trab.", 6 ) + col( "Ex50%", 6 ) + col( "Ex100", 6 ) + col( "Atraso", 6 ) + "Observacao" );
			List<String> linhas = new ArrayList<String>();
			for ( PontoCalc.Dia d : c.resumo.dias ) {
				linhas.add( col( PontoEspelho.data( d.data ), 10 ) + col( semAcento( d.nomeDia() ), 3 )
						+ col( PontoCalc.hora( d.marcas[ PontoCalc.E1 ] ), 5 ) + col( PontoCalc.hora( d.marcas[ PontoCalc.S1 ] ), 5 )
						+ col( PontoCalc.hora( d.marcas[ PontoCalc.E2 ] ), 5 ) + col( PontoCalc.hora( d.marcas[ PontoCalc.S2 ] ), 5 )
						+ col( PontoCalc.hora( d.marcas[ PontoCalc.H1 ] ), 5 ) + col( PontoCalc.hora( d.marcas[ PontoCalc.H2 ] ), 5 )
						+ col( PontoCalc.duracao( d.trabalhadoMin ), 6 ) + col( PontoCalc.duracao( d.extra50Min ), 6 )
						+ col( PontoCalc.duracao( d.extra100Min ), 6 ) + col( PontoCalc.duracao( d.atrasoMin ), 6 )
						+ semAcento( PontoEspelho.observacao( c, d ) ) );
			}
			PontoCalc.Resumo r = c.resumo;
			linhas.add( FolhaTexto.rep( '-', largura ) );
			linhas.add( "Trabalhadas: " + PontoCalc.duracao( r.trabalhadoMin ) + "  Normais: " + PontoCalc.duracao( r.normalMin )
					+ "  Extras 50%: " + PontoCalc.duracao( r.extra50Min ) + "  Extras 100%: " + PontoCalc.duracao( r.extra100Min )
					+ "  Atrasos: " + PontoCalc.duracao( r.atrasoMin ) + "  Faltas: " + r.faltas + "  Dias trab.: " + r.diasTrabalhados );
			linhas.add( "" );
			linhas.add( "Assinatura: " + FolhaTexto.rep( '_', 50 ) );
			// lin is the row on the current page. Each text row is preceded at the same row by
			// saida.comprimido(), so every line is printed in compressed mode.
			int lin = 0;
			for ( String t : cab ) {
				saida.say( lin, 0, saida.comprimido() );
				saida.say( lin++, 0, t );
			}
			for ( String t : linhas ) {
				// Quebra de pagina repete o cabecalho do cartao.
				if ( lin >= saida.linhasPorPagina() - 1 ) {
					saida.novaPagina();
					lin = 0;
					for ( String h : cab ) {
						saida.say( lin, 0, saida.comprimido() );
						saida.say( lin++, 0, h );
					}
				}
				saida.say( lin, 0, saida.comprimido() );
				saida.say( lin++, 0, t );
			}
		}
		// Returns the number of cards started, which is the size of lista.
		return n;
	}
}
