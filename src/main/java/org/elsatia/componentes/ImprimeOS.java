package org.elsatia.componentes;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Impressão em modo texto (matricial): say() escreve em linha/coluna da página, eject() fecha a página.
 * O texto fica em memória; preview() o mostra e print() o manda à impressora padrão ou, sem impressora,
 * grava um arquivo na pasta de impressão (pasta do sistema + "/impressao").
 */
public class ImprimeOS implements Printable {

	private static final String COMPRIMIDO = "\u000F", NORMAL = "\u0012", EXPANDIDO = "\u000E", RETIRA_EXPANDIDO = "\u0014";

	private static final String SALTO = "\f";

	private final Connection con;

	private final String sArquivo;

	/** Linhas do documento; uma linha igual a SALTO marca o fim de uma página (salto de formulário). */
	private final List<StringBuilder> linhas = new ArrayList<StringBuilder>();

	/** Índice, em linhas, da linha 0 da página atual. */
	private int iBase = 0;

	private int iRow = 0;

	private int iPags = 0;

	private int iLinPag = 66;

	private boolean bSemAcento = false;

	private String sTitulo = "";

	private final Vector<String> vSubTitulos = new Vector<String>();

	private String[] sValCab = null;

	private List<List<String>> paginasImp = null;

	public ImprimeOS( String sArquivo, Connection con ) {
		this.sArquivo = sArquivo == null ? "" : sArquivo.trim();
		this.con = con;
	}

	public String comprimido() {
		return COMPRIMIDO;
	}

	public String normal() {
		return NORMAL;
	}

	public String expandido() {
		return EXPANDIDO;
	}

	public String retiraExpandido() {
		return RETIRA_EXPANDIDO;
	}

	/** Espaçamento de 1/6": 66 linhas por página. */
	public void sexto() {
		iLinPag = 66;
	}

	public int verifLinPag() {
		return iLinPag;
	}

	public int pRow() {
		return iRow;
	}

	public void setPrc( int iLin, int iCol ) {
		iBase = linhas.size();
		iRow = iLin;
	}

	public void setSemAcento( boolean bSemAcento ) {
		this.bSemAcento = bSemAcento;
	}

	public void setTitulo( String sTitulo ) {
		this.sTitulo = sTitulo == null ? "" : sTitulo;
	}

	public void addSubTitulo( String sSubTitulo ) {
		vSubTitulos.addElement( sSubTitulo == null ? "" : sSubTitulo );
	}

	public void incPags() {
		iPags++;
	}

	public void limpaPags() {
		iPags = 0;
	}

	public int getPagAtual() {
		return iPags;
	}

	private String limpa( String s ) {
		if ( s == null ) {
			return "";
		}
		if ( bSemAcento ) {
			s = Normalizer.normalize( s, Normalizer.Form.NFD ).replaceAll( "\\p{M}", "" );
		}
		// Códigos de controle da impressora não ocupam coluna no texto.
		return s.replaceAll( "[\\x00-\\x1F]", "" );
	}

	private StringBuilder linha( int iLin ) {
		while ( linhas.size() <= iBase + iLin ) {
			linhas.add( new StringBuilder() );
		}
		return linhas.get( iBase + iLin );
	}

	/** Escreve o texto na linha e coluna da página atual, por cima do que houver ali. */
	public void say( int iLin, int iCol, String sTexto ) {
		iRow = Math.max( iLin, 0 );
		StringBuilder sb = linha( iRow );
		String s = limpa( sTexto );
		while ( sb.length() < iCol ) {
			sb.append( ' ' );
		}
		sb.replace( iCol, Math.min( iCol + s.length(), sb.length() ), s );
	}

	/** Escreve na linha atual. */
	public void say( int iCol, String sTexto ) {
		say( iRow, iCol, sTexto );
	}

	public void pulaLinha( int iQtd, String sModo ) {
		say( iRow + iQtd, 0, sModo );
	}

	/** Fecha a página atual; a próxima escrita começa na linha 0 de uma página nova. */
	public void eject() {
		if ( linhas.size() > iBase ) {
			linhas.add( new StringBuilder( SALTO ) );
		}
		iBase = linhas.size();
		iRow = 0;
	}

	public void fechaGravacao() {
		paginasImp = null;
	}

	public void montaCab() {
		sValCab = leCab( "SELECT * FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?", Aplicativo.iCodFilial, "FILIAL" );
	}

	public void montaCabFornec( int iCodFor ) {
		sValCab = leCab( "SELECT * FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?", iCodFor, "FOR" );
	}

	/**
	 * Dados do cabeçalho: 0 razão, 1 fone, 2 fax, 3 e-mail, 4 DDD, 5 CEP, 6 endereço, 7 número, 8 bairro,
	 * 9 cidade, 10 CNPJ, 11 inscrição estadual, 12 UF.
	 */
	public String[] getValCab() {
		if ( sValCab == null ) {
			montaCab();
		}
		return sValCab;
	}

	private String[] leCab( String sSQL, int iCod, String sSufixo ) {
		String[] sCampos = { "RAZ", "FONE", "FAX", "EMAIL", "DDD", "CEP", "END", "NUM", "BAIR", "CID", "CNPJ", "INSC", "UF" };
		String[] sRet = new String[ sCampos.length ];
		Arrays.fill( sRet, "" );
		try {
			PreparedStatement ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			if ( "FOR".equals( sSufixo ) ) {
				ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
				ps.setInt( 3, iCod );
			}
			else {
				ps.setInt( 2, iCod );
			}
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				Set<String> cols = new HashSet<String>();
				for ( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ ) {
					cols.add( rs.getMetaData().getColumnLabel( i ).toUpperCase() );
				}
				for ( int i = 0; i < sCampos.length; i++ ) {
					String sCol = sCampos[ i ] + sSufixo;
					if ( !cols.contains( sCol ) ) {
						sCol = i == 12 && cols.contains( "SIGLAUF" ) ? "SIGLAUF" : i == 4 && cols.contains( "DDDFONE" + sSufixo ) ? "DDDFONE" + sSufixo : null;
					}
					if ( sCol != null && rs.getString( sCol ) != null ) {
						sRet[ i ] = rs.getString( sCol ).trim();
					}
				}
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch ( SQLException err ) {
			err.printStackTrace();
		}
		return sRet;
	}

	private void linhaCab( int iLin, int iLarg, String sEsq, String sDir ) {
		say( iLin, 0, "|" );
		say( iLin, 2, sEsq.length() > iLarg - 4 ? sEsq.substring( 0, iLarg - 4 ) : sEsq );
		if ( sDir != null ) {
			say( iLin, iLarg - 2 - sDir.length(), sDir );
		}
		say( iLin, iLarg - 1, "|" );
	}

	private String centro( String s, int iLarg ) {
		int iEsp = ( iLarg - 4 - s.length() ) / 2;
		return iEsp > 0 ? String.format( "%" + iEsp + "s%s", "", s ) : s;
	}

	/**
	 * Imprime o cabeçalho (empresa, página, título, subtítulos e, com bData, data/hora e usuário) com
	 * iLarg colunas, e deixa a posição numa linha nova logo abaixo.
	 */
	public void impCab( int iLarg, boolean bData ) {
		String[] sVal = getValCab();
		String sSep = "+" + "-".repeat( Math.max( iLarg - 2, 0 ) ) + "+";
		int iLin = ( linha( iRow ).length() == 0 ) ? iRow : iRow + 1;
		say( iLin, 0, sSep );
		linhaCab( ++iLin, iLarg, sVal[ 0 ], "Pagina: " + ( iPags + 1 ) );
		linhaCab( ++iLin, iLarg, centro( limpa( sTitulo ), iLarg ), null );
		for ( String sSub : vSubTitulos ) {
			linhaCab( ++iLin, iLarg, centro( limpa( sSub ), iLarg ), null );
		}
		if ( bData ) {
			linhaCab( ++iLin, iLarg, "Emitido em: " + new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( new Date() ),
					Aplicativo.strUsuario == null ? null : "Usuario: " + Aplicativo.strUsuario );
		}
		say( ++iLin, 0, sSep );
		say( iLin + 1, 0, "" );
	}

	/** Páginas do documento, já separadas pelos saltos e pelo número de linhas por página. */
	private List<List<String>> paginas() {
		List<List<String>> pags = new ArrayList<List<String>>();
		List<String> pag = new ArrayList<String>();
		for ( StringBuilder sb : linhas ) {
			boolean bSalto = SALTO.equals( sb.toString() );
			if ( !bSalto ) {
				pag.add( sb.toString() );
			}
			if ( ( bSalto && !pag.isEmpty() ) || pag.size() == iLinPag ) {
				pags.add( pag );
				pag = new ArrayList<String>();
			}
		}
		if ( !pag.isEmpty() ) {
			pags.add( pag );
		}
		return pags;
	}

	private String getTexto() {
		StringBuilder sb = new StringBuilder();
		for ( StringBuilder lin : linhas ) {
			sb.append( lin ).append( SALTO.equals( lin.toString() ) ? "" : "\n" );
		}
		return sb.toString();
	}

	/** Mostra o texto numa janela, com botão para imprimir. */
	public void preview( Component cOwner ) {
		final JDialog dl = new JDialog( cOwner == null ? null : SwingUtilities.getWindowAncestor( cOwner ), "Visualizar impressão - " + sTitulo );
		StringBuilder sb = new StringBuilder();
		List<List<String>> pags = paginas();
		for ( int i = 0; i < pags.size(); i++ ) {
			if ( i > 0 ) {
				sb.append( "\n======== Página " ).append( i + 1 ).append( " ========\n" );
			}
			for ( String s : pags.get( i ) ) {
				sb.append( s ).append( '\n' );
			}
		}
		JTextArea txa = new JTextArea( sb.toString() );
		txa.setEditable( false );
		txa.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		txa.setCaretPosition( 0 );
		JButton btImp = new JButton( "Imprimir" );
		JButton btSair = new JButton( "Sair" );
		btImp.addActionListener( evt -> print() );
		btSair.addActionListener( evt -> dl.dispose() );
		JPanel pnRod = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		pnRod.add( btImp );
		pnRod.add( btSair );
		dl.getContentPane().add( new JScrollPane( txa ), BorderLayout.CENTER );
		dl.getContentPane().add( pnRod, BorderLayout.SOUTH );
		dl.setSize( 900, 650 );
		dl.setLocationRelativeTo( cOwner );
		dl.setVisible( true );
	}

	/** Imprime na impressora padrão; sem impressora, grava o texto em arquivo. */
	public void print() {
		PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
		try {
			if ( ps == null ) {
				File f = gravaArquivo();
				Funcoes.mensagemInforma( null, "Nenhuma impressora disponível.\nImpressão gravada em: " + f.getAbsolutePath() );
				return;
			}
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService( ps );
			job.setJobName( sTitulo );
			paginasImp = paginas();
			job.setPrintable( this );
			job.print();
		}
		catch ( PrinterException | IOException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro na impressão!\n" + err.getMessage() );
		}
	}

	/** Grava o texto (com saltos de página) no arquivo indicado no construtor ou na pasta de impressão. */
	private File gravaArquivo() throws IOException {
		File f;
		if ( sArquivo.length() > 0 ) {
			f = new File( sArquivo );
		}
		else {
			File fPasta = new File( Aplicativo.pastaSistema, "impressao" );
			f = new File( fPasta, "impressao_" + new SimpleDateFormat( "yyyyMMdd_HHmmss_SSS" ).format( new Date() ) + ".txt" );
		}
		if ( f.getParentFile() != null ) {
			f.getParentFile().mkdirs();
		}
		try ( Writer w = Files.newBufferedWriter( f.toPath(), StandardCharsets.UTF_8 ) ) {
			w.write( getTexto() );
		}
		return f;
	}

	public int print( Graphics g, PageFormat pf, int iPag ) {
		if ( paginasImp == null ) {
			paginasImp = paginas();
		}
		if ( iPag >= paginasImp.size() ) {
			return NO_SUCH_PAGE;
		}
		int iCols = 80;
		for ( List<String> pag : paginasImp ) {
			for ( String s : pag ) {
				iCols = Math.max( iCols, s.length() );
			}
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.translate( pf.getImageableX(), pf.getImageableY() );
		float fAlt = (float) pf.getImageableHeight() / iLinPag;
		float fTam = Math.min( fAlt, (float) pf.getImageableWidth() / ( iCols * 0.6f ) );
		g2.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 1 ).deriveFont( fTam ) );
		List<String> pag = paginasImp.get( iPag );
		for ( int i = 0; i < pag.size(); i++ ) {
			g2.drawString( pag.get( i ), 0, fAlt * ( i + 1 ) );
		}
		return PAGE_EXISTS;
	}

}
