package erp.funcoes;

import erp.fiscal.EREntradasContM1;
import erp.fiscal.ERVendasCont;
import erp.telas.Aplicativo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.elsatia.componentes.ListaCampos;

/**
 * Funções auxiliares da rotina de Entrega de Documentos à Contabilidade.
 * Centraliza a lógica de geração do nome do tipo de documento (mapeando o
 * código de movimento de estoque via preferências do sistema) e a cópia de
 * arquivos (XML/PDF) para as pastas destino do pacote.
 */
public class FuncoesEntregaDocsCont {

	/**
	 * Line break used in the log text returned to the caller.
	 */
	private static final String CR = "\r\n";

	// Formato do nome dos eventos fiscais salvos localmente: EnvEventoNFe + código do evento + chave
	private static final String PREFIXO_EVENTO = "EnvEventoNFe";
	/**
	 * Length of the event code in the file name, right after the prefix.
	 */
	private static final int TAM_COD_EVENTO = 6;
	/**
	 * Length of the access key in the file name, right after the event code.
	 */
	private static final int TAM_CHAVE_NFE = 44;
	private static final String COD_EVENTO_CANCELAMENTO = "110111";
	private static final String COD_EVENTO_CCE = "110110";

	/**
	 * Mapeia o código de movimento de estoque para um rótulo amigável do tipo
	 * de documento (COMPRA, VENDA, DEVOLUÇÃO, REMESSA, BONIFICAÇÃO, SUBSTITUIÇÃO
	 * ou GARANTIA).
	 *
	 * A configuração é baseada nos códigos de movimento parametrizados em
	 * SGPREFERE12:
	 *  - ENTRADA: CODTIPOMOV1 = devolução de entrada (Dev. compra)
	 *  - SAÍDA:   CODTIPOMOV  = devolução de saída (Dev. venda),
	 *             CODTIPOMOV2 = remessa, CODTIPOMOV3 = bonificação,
	 *             CODTIPOMOV4 = substituição.
	 *  - Ambos:   CODTIPOMOV5 = garantia.
	 *
	 * Qualquer código não mapeado recebe o rótulo padrão do lado da operação
	 * (COMPRA ou VENDA); sem código informado ou sem preferências cadastradas,
	 * usa o rótulo genérico (ENTRADA ou SAIDA).
	 *
	 * @param pCon        Conexão com o banco.
	 * @param pCodTipoMov Código do tipo de movimento de estoque.
	 * @param pEntrada    {@code true} para entrada (compra), {@code false} para saída (venda).
	 * @return Rótulo descritivo do tipo de documento.
	 */
	public static String getRotuloTipoDoc( final Connection pCon, 
										   final String pCodTipoMov, 
										   final boolean pEntrada ) {

		String sRotulo = pEntrada ? "ENTRADA" : "SAIDA";

		// A missing connection, or a code that is empty or "0", means no type was chosen, so the
		// generic label is returned without querying the database.
		if ( (pCon == null) || (pCodTipoMov == null) || pCodTipoMov.trim().isEmpty() || "0".equals( pCodTipoMov.trim() ) ) {
			return sRotulo;
		}

		String sCod = pCodTipoMov.trim();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sSQL = new StringBuilder();
			sSQL.append( "SELECT CODTIPOMOV, CODTIPOMOV1, CODTIPOMOV2, CODTIPOMOV3, CODTIPOMOV4, CODTIPOMOV5 " );
			sSQL.append( "FROM SGPREFERE12 WHERE CODEMP=? AND CODFILIAL=?" );

			ps = pCon.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE12" ) );
			rs = ps.executeQuery();

			// With no preferences row, the generic ENTRADA/SAIDA label stays. With a row, an
			// unmatched code becomes COMPRA/VENDA instead.
			if ( rs.next() ) {
				// Códigos com rótulo específico (a garantia vale para entrada e saída)
				if ( !pEntrada && sCod.equals( vazioSeNulo( rs.getString( "CODTIPOMOV" ) ) ) ) {
					sRotulo = "DEVOLUÇÃO";
				}
				else if ( pEntrada && sCod.equals( vazioSeNulo( rs.getString( "CODTIPOMOV1" ) ) ) ) {
					sRotulo = "DEVOLUÇÃO";
				}
				else if ( !pEntrada && sCod.equals( vazioSeNulo( rs.getString( "CODTIPOMOV2" ) ) ) ) {
					sRotulo = "REMESSA";
				}
				else if ( !pEntrada && sCod.equals( vazioSeNulo( rs.getString( "CODTIPOMOV3" ) ) ) ) {
					sRotulo = "BONIFICAÇÃO";
				}
				else if ( !pEntrada && sCod.equals( vazioSeNulo( rs.getString( "CODTIPOMOV4" ) ) ) ) {
					sRotulo = "SUBSTITUIÇÃO";
				}
				else if ( sCod.equals( vazioSeNulo( rs.getString( "CODTIPOMOV5" ) ) ) ) {
					sRotulo = "GARANTIA";
				}
				else {
					// Sem mapeamento específico: usa o rótulo padrão do lado da operação
					sRotulo = pEntrada ? "COMPRA" : "VENDA";
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			try { if ( rs != null ) rs.close(); } catch ( Exception ignored ) {}
			try { if ( ps != null ) ps.close(); } catch ( Exception ignored ) {}
		}

		return sRotulo;
	}

	/**
	 * Null-safe trim used to compare preference columns.
	 */
	private static String vazioSeNulo( final String pValor ) {
		// Turns a null column into "" so equals never fails. A trimmed code is never empty here,
		// so a null column never matches.
		return ( pValor == null ) ? "" : pValor.trim();
	}

	/**
	 * Copia todos os arquivos de uma pasta local para uma pasta destino.
	 *
	 * @param pOrigem  Caminho da pasta origem.
	 * @param pDestino Caminho da pasta destino (será criada se não existir).
	 * @return Linhas de log dos arquivos que não puderam ser copiados (vazio se nenhum falhou).
	 */
	public static String copiarArquivosLocais( final String pOrigem, final String pDestino ) {
		StringBuilder sLog = new StringBuilder();
		File fOrigem = new File( pOrigem );
		if ( !fOrigem.exists() || !fOrigem.isDirectory() ) {
			return sLog.toString();
		}

		File fDestino = new File( pDestino );
		// mkdirs failure is not checked; the copy then throws and is only logged.
		if ( !fDestino.exists() ) {
			fDestino.mkdirs();
		}

		File[] arquivos = fOrigem.listFiles();
		if ( arquivos == null ) {
			return sLog.toString();
		}

		for ( File arquivo : arquivos ) {
			if ( arquivo.isFile() ) {
				Path sourcePath = Paths.get( arquivo.getAbsolutePath() );
				// Files with the same name overwrite any existing file in the destination.
				Path targetPath = Paths.get( fDestino.getAbsolutePath() + "/" + arquivo.getName() );
				// A file that fails goes to the log and the others are still copied.
				try {
					Files.copy( sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING );
				} catch ( IOException e ) {
					sLog.append( "Erro copiando arquivos de " ).append( pOrigem ).append( ": " ).append( e.getMessage() ).append( CR );
				}
			}
		}
		return sLog.toString();
	}

	/**
	 * Compacta uma pasta inteira em ZIP usando {@link Funcoes#compactarPasta(String, String)}.
	 *
	 * @param pPastaOrigem       Pasta local com os arquivos a compactar.
	 * @param pArquivoDestinoZip Caminho completo do arquivo ZIP destino.
	 * @return true se a compactação ocorreu com sucesso.
	 */
	public static boolean compactarESalvar( final String pPastaOrigem, final String pArquivoDestinoZip ) {
		try {
			return Funcoes.compactarPasta( pPastaOrigem, pArquivoDestinoZip );
		} catch ( IOException e ) {
			Funcoes.mensagemErro( null, "Falha ao gravar o arquivo ZIP no destino:\n" + e.getMessage() );
			return false;
		}
	}

	/**
	 * Copia para a pasta destino o XML da NF-e/NFCe (procNFe) e os arquivos de
	 * eventos fiscais cujo nome contenha a chave de acesso, localizando-os nas
	 * pastas de origem configuradas em {@link Aplicativo}. Arquivos de origem
	 * inexistentes são ignorados silenciosamente.
	 *
	 * @param pChaveNFe   Chave de acesso da nota.
	 * @param pIsNFCe     {@code true} para NFCe (usa as pastas de NFCe).
	 * @param pMesAno     Pasta do mês.
	 * @param pPastaDest  Caminho da pasta destino dos arquivos copiados.
	 */
	public static void copiarXmlEEventoPorChave( final String pChaveNFe, final boolean pIsNFCe, final String pMesAno, final String pPastaDest ) {
		if ( (pChaveNFe == null) || pChaveNFe.trim().isEmpty() ) {
			return;
		}
		String sChaveTrim = pChaveNFe.trim();
		// XML autorizado (procNFe): {pastaProc}/{mesAno}/{chave}-nfe.xml ou -nfce.xml
		String sPastaProc = ( pIsNFCe ? Aplicativo.pastaXmlProcNFCe : Aplicativo.pastaXmlProc ) + "/" + pMesAno;
		String sSufixoProc = pIsNFCe ? "-nfce.xml" : "-nfe.xml";
		copiarArquivoSeExiste( sPastaProc + "/" + sChaveTrim + sSufixoProc, pPastaDest );

		// Eventos fiscais: {pastaEvento}/{mesAno}/*{chave}*
		String sPastaEvento = ( pIsNFCe ? Aplicativo.pastaXmlEventoNFCe : Aplicativo.pastaXmlEvento ) + "/" + pMesAno;
		copiarArquivosContendoNoNome( sPastaEvento, sChaveTrim, pPastaDest );
	}

	/** Copia um arquivo se ele existir; ignora silenciosamente se não existir. Devolve true se o copiou. */
	private static boolean copiarArquivoSeExiste( final String pArquivoOrigem, final String pPastaDest ) {
		try {
			File fOrigem = new File( pArquivoOrigem );
			if ( !fOrigem.exists() || !fOrigem.isFile() ) {
				return false;
			}
			File fDest = new File( pPastaDest );
			if ( !fDest.exists() ) fDest.mkdirs();
			Files.copy( Paths.get( fOrigem.getAbsolutePath() ), Paths.get( pPastaDest + "/" + fOrigem.getName() ), StandardCopyOption.REPLACE_EXISTING );
			return true;
		} catch ( IOException e ) {
			System.err.println( "Erro copiando " + pArquivoOrigem + ": " + e.getMessage() );
			return false;
		}
	}

	/** Copia todos os arquivos de uma pasta cujo nome contenha o trecho informado. */
	private static void copiarArquivosContendoNoNome( final String pPastaOrigem, final String pTrecho, final String pPastaDest ) {
		File fOrigem = new File( pPastaOrigem );
		if ( !fOrigem.exists() || !fOrigem.isDirectory() ) return;
		File[] arquivos = fOrigem.listFiles();
		if ( arquivos == null ) return;
		File fDest = new File( pPastaDest );
		for ( File arquivo : arquivos ) {
			// Plain substring match on the key; any file whose name contains it is copied,
			// whatever the event type.
			if ( arquivo.isFile() && arquivo.getName().contains( pTrecho ) ) {
				// The destination is created only when a matching file exists, so no empty
				// folder is left when there is none.
				if ( !fDest.exists() ) fDest.mkdirs();
				// A file that fails is logged and the others are still copied.
				try {
					Files.copy( Paths.get( arquivo.getAbsolutePath() ), Paths.get( pPastaDest + "/" + arquivo.getName() ), StandardCopyOption.REPLACE_EXISTING );
				} catch ( IOException e ) {
					System.err.println( "Erro copiando eventos de " + pPastaOrigem + ": " + e.getMessage() );
				}
			}
		}
	}

	/** Copia XMLs (procNFe + eventos) de uma lista de chaves de acesso. */
	public static void copiarXmlsDaLista( final List<String> pChaves, final String pMesAno, final String pPastaDest ) {
		// A null list throws NullPointerException; the caller must pass a list, even an empty one.
		for ( String chave : pChaves ) {
			// Each key is looked up in both the NF-e and the NFC-e folders, because the caller
			// does not say which model it is; the folder that has no file adds nothing.
			copiarXmlEEventoPorChave( chave, false, pMesAno, pPastaDest );
			copiarXmlEEventoPorChave( chave, true, pMesAno, pPastaDest );
		}
	}

	/**
	 * Processa UMA linha da tabela de categorias:
	 * gera os relatórios PDF (Vendas/Entradas) e, no layout completo, copia os
	 * XMLs para a pasta da categoria.
	 *
	 * A geração dos PDFs é delegada aos métodos públicos de impressão de {@link ERVendasCont} e
	 * {@link EREntradasContM1}.
	 *
	 * @param pCon               Conexão com o banco.
	 * @param pNome              Nome da pasta da categoria.
	 * @param pCodTipoMovVenda   Código do tipo de movimento de venda (SAIDA) dessa categoria.
	 * @param pCodTipoMovCompra  Código do tipo de movimento de compra (ENTRADA) dessa categoria.
	 * @param pSomenteCanceladas Se true, considera apenas as notas canceladas.
	 * @param pIni               Data inicial.
	 * @param pFin               Data final.
	 * @param pPastaSaida        Pasta local de saída.
	 * @param pLayoutCompleto    Se true, gera os relatórios na pasta da categoria e copia os XMLs.
	 * @param pMesAno            Período (para nomear pastas de XML).
	 * @param pRazFilial         Razão social da filial (para nomear PDF do relatório).
	 * @return Mensagem de log da linha processada.
	 */
	public static String processarCategoria( final Connection pCon,
								 final String pNome,
			 					 final String pCodTipoMovVenda,
									 final String pCodTipoMovCompra,
									 final boolean pSomenteCanceladas,
									 final String pIni,
									 final String pFin,
									 final String pPastaSaida,
									 final boolean pLayoutCompleto,
									 final String pMesAno,
									 final String pRazFilial ) {
		StringBuilder sLog = new StringBuilder();

		// In the complete layout the reports go into the category folder; otherwise they go
		// directly into the output folder. XMLs always go to the category folder, but are only
		// copied in the complete layout.
		String sPastaRelatorio = pLayoutCompleto ? ( pPastaSaida + "/" + pNome ) : pPastaSaida;
		String sPastaXmls = pPastaSaida + "/" + pNome;

		// somente canceladas dispensa o tipo de movimento configurado
		boolean bVendaValida = pSomenteCanceladas || tipoMovConfigurado( pCodTipoMovVenda );
		boolean bCompraValida = pSomenteCanceladas || tipoMovConfigurado( pCodTipoMovCompra );

		// The category is skipped only when neither side is valid; one valid side is enough to
		// process it.
		if ( !bVendaValida && !bCompraValida ) {
			sLog.append( "Ignorado: " ).append( pNome ).append( " -- tipo de movimento nao configurado em Preferencias." ).append( CR );
			return sLog.toString();
		}

		// The folder is created before either report runs, even if both later find no data.
		new File( sPastaRelatorio ).mkdirs();

		// VENDAS de saída - chama o método público diretamente
		if ( bVendaValida ) {
			// No separator is put between pNome and "Vendas", so for example name "X" and period
			// "012024" give "...- XVendas_012024.pdf".
			String sArquivo = sPastaRelatorio + "/RELATORIO (" + pRazFilial + ") - " + pNome + "Vendas_" + pMesAno + ".pdf";

			boolean bGerou = ERVendasCont.impressaoExterna(
					pCon,
					pCodTipoMovVenda,
					"G",
					pIni,
					pFin,
					sPastaRelatorio,
					sArquivo,
					pSomenteCanceladas,
					false,
					false
			);
			if ( bGerou ) {
				sLog.append( "Gerado: Relatorio de " ).append( pNome ).append( " (Vendas)." ).append( CR );
				if ( pLayoutCompleto ) {
					// Keys are fetched only after the report is generated; with no report, no XMLs
					// are copied for that side.
					java.util.List<String> chaves = ERVendasCont.getChavesParaEntrega( pCon, pCodTipoMovVenda, pIni, pFin, pSomenteCanceladas );
					copiarXmlsDaLista( chaves, pMesAno, sPastaXmls );
					// This logs the number of keys, not the number of files actually found and
					// copied.
					sLog.append( "  XMLs copiados: " ).append( chaves.size() ).append( CR );
				}
			} else {
				sLog.append( "Ignorado: " ).append( pNome ).append( " (Vendas) -- sem dados no periodo." ).append( CR );
			}
		}

		// ENTRADAS / compras - chama o método público diretamente
		if ( bCompraValida ) {
			String sArquivo = sPastaRelatorio + "/RELATORIO (" + pRazFilial + ") - " + pNome + "Entradas_" + pMesAno + ".pdf";

			boolean bGerou = EREntradasContM1.impressaoExterna(
					pCon,
					pCodTipoMovCompra,
					"G",
					pIni,
					pFin,
					sPastaRelatorio,
					sArquivo,
					pSomenteCanceladas,
					false,
					false
			);
			if ( bGerou ) {
				sLog.append( "Gerado: Relatorio de " ).append( pNome ).append( " (Entradas)." ).append( CR );
				if ( pLayoutCompleto ) {
					java.util.List<String> chaves = EREntradasContM1.getChavesParaEntrega( pCon, pCodTipoMovCompra, pIni, pFin, pSomenteCanceladas );
					copiarXmlsDaLista( chaves, pMesAno, sPastaXmls );
					sLog.append( "  XMLs copiados: " ).append( chaves.size() ).append( CR );
				}
			} else {
				sLog.append( "Ignorado: " ).append( pNome ).append( " (Entradas) -- sem dados no periodo." ).append( CR );
			}
		}

		return sLog.toString();
	}

	/** true se o código de movimento foi informado (não nulo/vazio/zero). */
	private static boolean tipoMovConfigurado( final String pCod ) {
		// Uses the same rule as getRotuloTipoDoc: null, empty or "0" means not configured.
		if ( pCod == null ) return false;
		String t = pCod.trim();
		return !( t.isEmpty() || t.equals( "0" ) );
	}

	/**
	 * Varre a pasta de XMLs de Compras do período ({@code <pPastaXmlCompras>/<pMesAno>})
	 * e a subpasta {@code importados}, coleta os arquivos XML e PDF e:
	 * <ul>
	 *   <li>No layout completo: copia os XMLs para
	 *       {@code <pPastaSaida>/NFE COMPRA/XML} e os PDFs para
	 *       {@code <pPastaSaida>/NFE COMPRA/PDF}.</li>
	 *   <li>No layout compactado: compacta os XMLs em um zip único
	 *       {@code XMLNFE<pMesAno>-Compras.zip} na pasta de saída.</li>
	 * </ul>
	 *
	 * @param pPastaXmlCompras Caminho base da pasta de XMLs de Compras.
	 * @param pMesAno          Período.
	 * @param pPastaSaida      Pasta local de saída.
	 * @param pLayoutCompleto  true = layout completo (XML/PDF); false = compactado (ZIP).
	 * @return Mensagem de log.
	 */
	public static String processarXmlCompras( final String pPastaXmlCompras,
								 final String pMesAno,
								 final String pPastaSaida,
								 final boolean pLayoutCompleto ) {
		StringBuilder sLog = new StringBuilder();
		if ( (pPastaXmlCompras == null) || pPastaXmlCompras.trim().isEmpty() ) {
			sLog.append( "Ignorado: XMLs de Compras -- pasta não configurada em Preferências." ).append( CR );
			return sLog.toString();
		}

		String sPastaMes = pPastaXmlCompras.trim() + "/" + pMesAno;
		String sPastaImportados = sPastaMes + "/importados";
		// The folder for the period must exist; a missing importados subfolder is fine and just
		// adds nothing.
		if ( !new File( sPastaMes ).exists() ) {
			sLog.append( "Ignorado: XMLs de Compras -- pasta do período não encontrada (" ).append( sPastaMes ).append( ")." ).append( CR );
			return sLog.toString();
		}

		List<File> xmls = new ArrayList<File>();
		List<File> pdfs = new ArrayList<File>();
		// pasta do mês + pasta "importados"
		listaArquivosPorExtensao( sPastaMes, ".xml", xmls );
		listaArquivosPorExtensao( sPastaMes, ".pdf", pdfs );
		listaArquivosPorExtensao( sPastaImportados, ".xml", xmls );
		listaArquivosPorExtensao( sPastaImportados, ".pdf", pdfs );

		// PDFs are never delivered on their own: with no XML, the whole step is skipped.
		if ( xmls.isEmpty() ) {
			sLog.append( "Ignorado: XMLs de Compras -- nenhum XML encontrado em " ).append( sPastaMes ).append( " (nem em importados)." ).append( CR );
			return sLog.toString();
		}

		if ( pLayoutCompleto ) {
			// XML e PDF em pastas separadas dentro de NFE COMPRA
			int nXmls = copiarArquivos( xmls, pPastaSaida + "/NFE COMPRA/XML", sLog );
			sLog.append( "Copiado XMLs de Compras: " ).append( nXmls ).append( CR );
			if ( !pdfs.isEmpty() ) {
				int nPdfs = copiarArquivos( pdfs, pPastaSaida + "/NFE COMPRA/PDF", sLog );
				sLog.append( "Copiado PDFs de Compras: " ).append( nPdfs ).append( CR );
			}
		} else {
			// Compactar: copia XMLs para pasta temporária e então zipa tudo
			File pastaTemp = new File( pPastaSaida + "/_tmp_xml_compras" );
			try {
				int nXmls = copiarArquivos( xmls, pastaTemp.getAbsolutePath(), sLog );
				String sArquivoZip = pPastaSaida + "/XMLNFE" + pMesAno + "-Compras.zip";
				if ( compactarESalvar( pastaTemp.getAbsolutePath(), sArquivoZip ) ) {
					sLog.append( "Gerado: XMLs de Compras compactados (" ).append( nXmls ).append( " arquivo(s))." ).append( CR );
				} else {
					sLog.append( "Ignorado: XMLs de Compras -- falha ao compactar." ).append( CR );
				}
			} finally {
				// Deleted even if the copy or the compression fails, so no temporary files stay in
				// the output package.
				apagaPastaRecursiva( pastaTemp );
			}
		}

		return sLog.toString();
	}

	/** Lista os arquivos de uma pasta (sem subpastas) com a extensão informada. */
	private static void listaArquivosPorExtensao( final String pPasta, final String pExtensao, final List<File> pDest ) {
		File fPasta = new File( pPasta );
		if ( !fPasta.exists() || !fPasta.isDirectory() ) return;
		File[] arquivos = fPasta.listFiles();
		if ( arquivos == null ) return;
		for ( File a : arquivos ) {
			// The extension check ignores case, so ".XML" counts too; subfolders are not searched.
			if ( a.isFile() && a.getName().toLowerCase().endsWith( pExtensao ) ) {
				pDest.add( a );
			}
		}
	}

	/** Copia uma lista de arquivos para a pasta destino; um arquivo que falha vai para o log e não interrompe os demais. Devolve quantos foram copiados. */
	private static int copiarArquivos( final List<File> pArquivos, final String pPastaDest, final StringBuilder pLog ) {
		int nCopiados = 0;
		File fDest = new File( pPastaDest );
		if ( !fDest.exists() ) fDest.mkdirs();
		for ( File a : pArquivos ) {
			try {
				Files.copy( Paths.get( a.getAbsolutePath() ), Paths.get( pPastaDest + "/" + a.getName() ), StandardCopyOption.REPLACE_EXISTING );
				nCopiados++;
			} catch ( IOException e ) {
				pLog.append( "Erro copiando XMLs de Compras: " ).append( a.getName() ).append( " -- " ).append( e.getMessage() ).append( CR );
			}
		}
		return nCopiados;
	}

	/** Remove uma pasta e seu conteúdo (uso pontual em pastas temporárias). */
	private static void apagaPastaRecursiva( final File pPasta ) {
		if ( pPasta == null || !pPasta.exists() ) return;
		File[] arquivos = pPasta.listFiles();
		if ( arquivos != null ) {
			for ( File a : arquivos ) {
				if ( a.isDirectory() ) apagaPastaRecursiva( a );
				else a.delete();
			}
		}
		pPasta.delete();
	}

	// =========================================================================================
	// Eventos fiscais salvos localmente
	// =========================================================================================

	/**
	 * Varre a pasta local de eventos dos XMLs ({@code Aplicativo.pastaXmlEvento},
	 * incluindo as subpastas mensais) e copia para a pasta de saída:
	 * <ul>
	 *   <li>Cancelamentos (evento {@code 110111}) de uma venda ou compra do período → {@code Canceladas/Eventos};</li>
	 *   <li>Cartas de Correção (evento {@code 110110}) → {@code XMLs/NFE/Eventos}
	 *       se a chave for de uma venda do período, ou {@code NFE COMPRA/Eventos}
	 *       se for de uma compra do período;</li>
	 *   <li>Arquivos de Inutilização (pasta {@code Aplicativo.pastaXmlInut}) dos meses do período → {@code Inutilizacao}.</li>
	 * </ul>
	 * O código do evento e a chave de 44 dígitos são lidos do nome do arquivo
	 * ({@code EnvEventoNFe<evento><chave>...}). Outros eventos são ignorados.
	 *
	 * @param con           Conexão com o banco (para achar a venda ou compra do cancelamento e da CC-e).
	 * @param pPastaDestino Pasta de saída.
	 * @param pIni          Data inicial da entrega.
	 * @param pFin          Data final da entrega.
	 * @return Resumo do log da operação.
	 */
	public static String copiarEventosFiscais( final Connection con, final String pPastaDestino,
			final String pIni, final String pFin ) {
		StringBuilder sLog = new StringBuilder();
		int nCancelamento = 0, nCCeVenda = 0, nCCeCompra = 0;

		File[] arquivosEventos = listaArquivosComMeses( Aplicativo.pastaXmlEvento );
		// Minimum name length so both substrings below stay in range: 12 characters of prefix + 6
		// of event code + 44 of key = 62. Shorter names are skipped, not cut.
		int tamMinimo = PREFIXO_EVENTO.length() + TAM_COD_EVENTO + TAM_CHAVE_NFE;
		if ( arquivosEventos != null ) {
			for ( File arquivo : arquivosEventos ) {
				if ( !arquivo.isFile() || !arquivo.getName().toLowerCase().endsWith( ".xml" ) ) continue;

				String sNome = arquivo.getName();
				// O código do evento e a chave vêm do nome do arquivo
				if ( !sNome.startsWith( PREFIXO_EVENTO ) || sNome.length() < tamMinimo ) {
					continue;
				}
				// Fixed positions: characters 12 to 17 are the event code and characters 18 to 61
				// are the access key. Anything after the key, such as a sequence number or the
				// extension, is not read.
				String sCodEvento = sNome.substring( PREFIXO_EVENTO.length(), PREFIXO_EVENTO.length() + TAM_COD_EVENTO );
				String sChave = sNome.substring( PREFIXO_EVENTO.length() + TAM_COD_EVENTO, PREFIXO_EVENTO.length() + TAM_COD_EVENTO + TAM_CHAVE_NFE );

				if ( COD_EVENTO_CANCELAMENTO.equals( sCodEvento ) ) {
					// Like the correction letters below, only the cancellation of a sale or purchase
					// of the period is copied; those of other months stay out of the package.
					if ( chaveExisteEmPeriodo( con, "VDVENDA", "DTEMITVENDA", sChave, pIni, pFin ) || chaveExisteEmPeriodo( con, "CPCOMPRA", "DTENTCOMPRA", sChave, pIni, pFin ) ) {
						if ( copiarArquivoSeExiste( arquivo.getAbsolutePath(), pPastaDestino + "/Canceladas/Eventos" ) ) nCancelamento++;
					}
				} else if ( COD_EVENTO_CCE.equals( sCodEvento ) ) {
					// Sales are checked first, so a key found in both VDVENDA and CPCOMPRA for the
					// period is counted only as a sale. A correction letter whose key matches
					// neither table in the period is not copied and not counted.
					if ( chaveExisteEmPeriodo( con, "VDVENDA", "DTEMITVENDA", sChave, pIni, pFin ) ) {
						if ( copiarArquivoSeExiste( arquivo.getAbsolutePath(), pPastaDestino + "/XMLs/NFE/Eventos" ) ) nCCeVenda++;
					} else if ( chaveExisteEmPeriodo( con, "CPCOMPRA", "DTENTCOMPRA", sChave, pIni, pFin ) ) {
						if ( copiarArquivoSeExiste( arquivo.getAbsolutePath(), pPastaDestino + "/NFE COMPRA/Eventos" ) ) nCCeCompra++;
					}
				}
				// outros eventos fiscais não têm pasta de destino
			}
		}

		// Counts are per file copied; a copy that failed is only logged.
		if ( nCancelamento > 0 )   sLog.append( "Copiado eventos de Cancelamento: " ).append( nCancelamento ).append( CR );
		if ( nCCeVenda > 0 )       sLog.append( "Copiado eventos de Carta de Correção (Venda): " ).append( nCCeVenda ).append( CR );
		if ( nCCeCompra > 0 )      sLog.append( "Copiado eventos de Carta de Correção (Compra): " ).append( nCCeCompra ).append( CR );

		// --- Arquivos de Inutilização
		File fPastaInut = new File( Aplicativo.pastaXmlInut );
		// Unlike the event folder, existence is checked first; the inutilization XMLs of the monthly
		// subfolders of the period are copied, and those in the folder itself.
		if ( fPastaInut.exists() ) {
			File[] arquivosInut = listaArquivosComMeses( Aplicativo.pastaXmlInut );
			int nInut = 0;
			if ( arquivosInut != null ) {
				for ( File arquivo : arquivosInut ) {
					if ( arquivo.isFile() && arquivo.getName().toLowerCase().endsWith( ".xml" ) && mesNoPeriodo( arquivo, pIni, pFin ) ) {
						if ( copiarArquivoSeExiste( arquivo.getAbsolutePath(), pPastaDestino + "/Inutilizacao" ) ) nInut++;
					}
				}
			}
			if ( nInut > 0 )       sLog.append( "Copiado arquivos de Inutilização: " ).append( nInut ).append( CR );
		}
		return sLog.toString();
	}

	/** Lista todos os arquivos de uma pasta local, incluindo as subpastas mensais
	 * com nome de 6 dígitos. Devolve um array vazio se a pasta não existir. */
	private static File[] listaArquivosComMeses( final String pPasta ) {
		List<File> lista = new ArrayList<File>();
		// listFiles returns null when the path does not exist or is not a folder, which gives an
		// empty array instead of an error.
		File[] itens = new File( pPasta ).listFiles();
		if ( itens == null ) return lista.toArray( new File[ 0 ] );
		for ( File item : itens ) {
			if ( item.isFile() ) {
				lista.add( item );
			} else if ( item.isDirectory() && item.getName().matches( "\\d{6}" ) ) {
				File[] doMes = item.listFiles();
				if ( doMes == null ) continue;
				for ( File f : doMes ) {
					if ( f.isFile() ) lista.add( f );
				}
			}
		}
		return lista.toArray( new File[ 0 ] );
	}

	/** true se o arquivo não está numa subpasta mensal (MMAAAA) ou se o mês dela cruza o período. */
	private static boolean mesNoPeriodo( final File pArquivo, final String pIni, final String pFin ) {
		String sMes = pArquivo.getParentFile().getName();
		if ( !sMes.matches( "(0[1-9]|1[0-2])\\d{4}" ) ) return true;
		String[] dias = Funcoes.getPrimeiroEUltimoDiaMes( sMes );
		return !Funcoes.strDateToDate( dias[ 1 ] ).before( Funcoes.strDateToDate( pIni ) ) && !Funcoes.strDateToDate( dias[ 0 ] ).after( Funcoes.strDateToDate( pFin ) );
	}

	/** Verifica se a chave existe em pTab com a data informada dentro do período. */
	private static boolean chaveExisteEmPeriodo( final Connection con, final String pTab, final String pCampoData,
			final String pChave, final String pIni, final String pFin ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Only pTab and pCampoData are joined into the SQL text; the key and dates are bound
			// as parameters. Both names must come from fixed values inside this class.
			String sSQL = "SELECT 1 FROM " + pTab + " WHERE CODEMP=? AND CODFILIAL=? AND CHAVENFECTE=? AND " + pCampoData + " BETWEEN ? AND ?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( pTab ) );
			ps.setString( 3, pChave );
			// The dates arrive as text and are converted here; the period bounds are inclusive on
			// both ends (BETWEEN).
			ps.setDate( 4, Funcoes.dateToSQLDate( Funcoes.strDateToDate( pIni ) ) );
			ps.setDate( 5, Funcoes.dateToSQLDate( Funcoes.strDateToDate( pFin ) ) );
			rs = ps.executeQuery();
			return rs.next();
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		} finally {
			try { if ( rs != null ) rs.close(); } catch ( Exception ignored ) {}
			try { if ( ps != null ) ps.close(); } catch ( Exception ignored ) {}
		}
	}
}
