package erp.fiscal;

import erp.base.DLOrientacaoRejeicao;
import erp.base.ECompra;
import erp.base.ECompraNFe;
import erp.base.EOrganizarXMLCompra;
import erp.funcoes.Funcoes;
import erp.nfe.EGeraDANFeAvulso;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.FuncoesNFe400;
import erp.nfe.OrientacaoRejeicao;
import erp.nfe.objetosV400.DistribuicaoDFe;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JButtonPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.Tabela;

/**
 * Tela de consulta de NFes emitidas contra o CNPJ da filial.
 *
 * 1. CAMADA DE COMUNICACAO:
 * - processarConsulta = Consulta a SEFAZ (DistribuicaoDFe) em lotes a partir do ultimo NSU.
 * - baixarXmlCompleto = Solicita o XML pela chave, descompacta o docZip e salva o arquivo .xml na pasta do dia em nfe/recebidas.
 * - processarXmlSefaz = Percorre os documentos do lote: chama processarNotaBancoGrid para cada resumo de nota e atualiza o NSU.
 *
 * 2. CAMADA DE DADOS (GRID + BANCO):
 * - processarNotaBancoGrid = Insere a nota em CPNFEDEST, se ainda nao existir, e recarrega o Grid.
 * - atualizarFlagManif = Altera o status no banco para 'S' (Manifestado).
 * - carregarGridLocal = Alimenta a tabela com dados do banco, filtrando pelas datas informadas.
 * - atualizarNSUNoBanco = Persiste o ultimo NSU consultado na tabela SGPREFERE12.
 *
 * 3. CAMADA DE INTERFACE & CONTROLE:
 * - actionPerformed = Despacha as acoes dos botoes da tela.
 */
public class EConsultaNFeSefaz extends EFilho implements ActionListener {

	private static final long serialVersionUID=1L;

	private boolean bConsumoIndevido = false;
	
	private Tabela tab = new Tabela();

	private JScrollPane spn = new JScrollPane( tab );

	private JTextFieldPad txtUltNSU = new JTextFieldPad( JTextFieldPad.TP_STRING, 15, 0 );

	private JTextFieldPad txtDataIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDataFim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JButtonPad btAtualizar = new JButtonPad( "Atualizar Grid", Icone.novo( "btGerar.gif" ) );

	private JButtonPad btConsultar = new JButtonPad( "Consultar Lote na SEFAZ", Icone.novo( "btGerar.gif" ) );

	private JButtonPad btManifestar = new JButtonPad( "Confirmar Ciência e Baixar XML", Icone.novo( "btGerar.gif" ) );

	private JButton btSelTodos = new JButton( Icone.novo( "btTudo.gif" ) );

	private JButton btDesmTodos = new JButton( Icone.novo( "btCancelar.gif" ) );

	private JButton btOrganizarXML = new JButton( Icone.novo( "btAbrir.gif" ) );

	private JButton btReativarDownload = new JButton( Icone.novo( "btReset.gif" ) );

	private JButton btGerarDanfeXml = new JButton( Icone.novo( "btImprime.gif" ) );

	private Dimension size = Aplicativo.telaPrincipal.getSize();

	public EConsultaNFeSefaz() {

		super( false );
		setTitulo( "Consulta de Notas Emitidas para o CNPJ" );
		
		// This works on the main window's own Dimension object. If getSize returns a shared
		// instance, that shared value is reduced too.
		size.height -= 9;
		size.width -= 9;
		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		tab.adicColuna( "Sel." );
		tab.adicColuna( "NSU" );
		tab.adicColuna( "Emitente" );
		tab.adicColuna( "CNPJ" );
		tab.adicColuna( "Dt.emissão" );
		tab.adicColuna( "Valor" );
		tab.adicColuna( "Chave de Acesso" );
		tab.adicColuna( "Situação" );
		tab.adicColuna( "Manifes." );
		tab.adicColuna( "Download" );
		tab.adicColuna( "Importado" );
		tab.adicColuna( "Cod.Compra" );

		tab.setTamColuna( 40, 0 ); // Sel
		tab.setTamColuna( 120, 1 ); // NSU
		tab.setTamColuna( 290, 2 ); // Emitente
		tab.setTamColuna( 140, 3 ); // CNPJ
		tab.setTamColuna( 100, 4 ); // Dt.Emis
		tab.setTamColuna( 100, 5 ); // Valor
		tab.setTamColuna( 350, 6 ); // Chave
		tab.setTamColuna( 80, 7 ); // Situação
		tab.setTamColuna( 80, 8 ); // Manifest
		tab.setTamColuna( 80, 9 ); // Download
		tab.setTamColuna( 80, 10 ); // Import
		tab.setTamColuna( 80, 11 ); // Cod.Compra

		JPanelPad pinTopo = new JPanelPad( 900, 80 );

		int x = 10;
		int y = 30;
		
		pinTopo.adic( new JLabelPad( "Último NSU:" ), x, y-20, 100, 20 );
		pinTopo.adic( txtUltNSU, x, y, 120, 20 );
		x += 130;
		
		pinTopo.adic( new JLabelPad( "Dt. Inicial:" ), x, y-20, 100, 20 );
		pinTopo.adic( txtDataIni, x, y, 90, 20 );
		x += 100;
		
		pinTopo.adic( new JLabelPad( "Dt. Final:" ), x, y-20, 100, 20 );
		pinTopo.adic( txtDataFim, x, y, 90, 20 );		
		x += 110;
		
		pinTopo.adic( btAtualizar, x, y-5, 180, 30 );
		x += 190;

		pinTopo.adic( btConsultar, x, y-5, 200, 30 );
		x += 210;

		pinTopo.adic( btManifestar, x, y-5, 230, 30 );
		x += 240;
		
		pinTopo.adic( btSelTodos, x, y-5, 30, 30 );
		x += 40;
		
		pinTopo.adic( btDesmTodos, x, y-5, 30, 30 );
		x += 40;

		pinTopo.adic( btOrganizarXML, x, y-5, 30, 30 );
		x += 40;

		pinTopo.adic( btReativarDownload, x, y-5, 30, 30 );
		x += 40;

		pinTopo.adic( btGerarDanfeXml, x, y-5, 30, 30 );

		getContentPane().add( pinTopo, BorderLayout.NORTH );
		getContentPane().add( spn, BorderLayout.CENTER );

		btSelTodos.setToolTipText( "Selecionar Todos" );
		btDesmTodos.setToolTipText( "Desmarcar Todos" );
		btOrganizarXML.setToolTipText("Organizar XMLs de Compra em pastas por Data");
		btGerarDanfeXml.setToolTipText( "Gerar DANFe (PDF) a partir de um arquivo XML de NF-e/NFC-e" );
		btReativarDownload.setToolTipText( "Reativar para download: volta as notas marcadas (Download = S) para não baixadas, para baixar o XML de novo" );

		btAtualizar.addActionListener( this );
		btConsultar.addActionListener( this );
		btManifestar.addActionListener( this );
		btSelTodos.addActionListener( this );
		btDesmTodos.addActionListener( this );
		btOrganizarXML.addActionListener( this );
		btReativarDownload.addActionListener( this );
		btGerarDanfeXml.addActionListener( this );

		tab.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				if ( mevt.getSource() == tab && mevt.getClickCount() == 2 ) {							
					int lin = tab.getLinhaSel();					
					int col = tab.getSelectedColumn();										
					// Double-clicking column 0 toggles the selection. A null cell counts as
					// unselected.
					if ( col == 0 ) {
						Boolean bAtual = (Boolean) tab.getValor( lin, 0 );
						boolean bNovo = ( bAtual == null || ! bAtual );
						tab.setValor( bNovo, lin, 0 );
					}
					else if ( col == 11 ) {
						Object oCodCompra = tab.getValor( lin, 11 );
						// Column 11 holds an Integer only when a purchase is linked. Any other
						// value counts as 0, and nothing is opened.
						int iCodCompra = ( oCodCompra instanceof Number ? ( (Number) oCodCompra ).intValue() : 0 );
						if ( iCodCompra > 0 ) {
							abrirCompra( iCodCompra );
						}
					}
				}
				else if ( mevt.getSource() == tab && mevt.getClickCount() == 1 ) {
					// A single click on any column except NSU and Sel. marks the row as selected
					// but never clears it.
					if ( tab.getSelectedColumn() != 1 && tab.getSelectedColumn() != 0 ) {
						tab.setValor( new Boolean( true ), tab.getLinhaSel(), 0 );
					}
				}
			}
			public void mousePressed( MouseEvent mevt ) {}
			public void mouseReleased( MouseEvent mevt ) {}
			public void mouseEntered( MouseEvent mevt ) {}
			public void mouseExited( MouseEvent mevt ) {}
		} );
	}

	/**
	 * Método para carregar o último NSU salvo no banco de dados assim que a tela abrir.
	 */
	private void carregarNSUPreferencias() {
		try {
			if ( con == null ) {
				return;
			}
			String sql = "SELECT NSUNFECOMPRAS FROM SGPREFERE12 WHERE CODEMP=? AND CODFILIAL=?";
			PreparedStatement ps = con.prepareStatement( sql );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				String nsu = rs.getString( 1 );
				// A NULL NSU in the preferences table starts the queries from "0". If no
				// preferences row exists, the field is left as it was.
				txtUltNSU.setVlrString( nsu != null ? nsu : "0" );
			}
			rs.close();
			ps.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void actionPerformed( ActionEvent e ) {
		if ( e.getSource() == btAtualizar ) {
			carregarGridLocal();
		}
		else if ( e.getSource() == btConsultar ) {
			processarConsulta();
		}
		else if ( e.getSource() == btManifestar ) {
			processarManifestoEDownload();
		}
		else if ( e.getSource() == btSelTodos ) {
			selecionarTodos();
		}
		else if ( e.getSource() == btDesmTodos ) {
			desmarcarTodos();
		}
		else if ( e.getSource() == btOrganizarXML ) {
			abrirOrganizarXML( null );
		}
		else if ( e.getSource() == btReativarDownload ) {
			reativarDownload();
		}
		else if ( e.getSource() == btGerarDanfeXml ) {
			abrirGerarDanfeXml();
		}
	}

	/** Pasta do sistema com os XMLs baixados hoje (a subpasta do dia em nfe/recebidas). */
	private String pastaRecebidasHoje() {
		String subPasta = Funcoes.dataAAAAMMDD( new Date() ).replace( "-", "" );
		return new File( Aplicativo.pastaSistema + "/nfe/recebidas/" + subPasta ).getPath();
	}

	/**
	 * Abre a tela de organizacao dos XMLs em pastas por data, opcionalmente ja com a pasta de origem preenchida.
	 */
	private void abrirOrganizarXML( String pastaOrigem ) {
		String nomeTela = EOrganizarXMLCompra.class.getName();
		EOrganizarXMLCompra tela = (EOrganizarXMLCompra) fPrim.getTela( nomeTela );
		if ( tela == null ) {
			fPrim.criatela( "Organizar XMLs de Compra por Data", new EOrganizarXMLCompra(), con );
			tela = (EOrganizarXMLCompra) fPrim.getTela( nomeTela );
		}
		else {
			fPrim.temTela( nomeTela );
		}
		if ( tela != null && pastaOrigem != null ) {
			tela.setPastaOrigem( pastaOrigem );
		}
	}

	/** Abre a tela de geracao de DANFe (PDF) a partir de um XML de NFe/NFCe. */
	private void abrirGerarDanfeXml() {
		String nomeTela = EGeraDANFeAvulso.class.getName();
		EGeraDANFeAvulso tela = (EGeraDANFeAvulso) fPrim.getTela( nomeTela );
		if ( tela == null ) {
			fPrim.criatela( "Gerar DANFe a partir de XML", new EGeraDANFeAvulso(), con );
		}
		else {
			fPrim.temTela( nomeTela );
		}
	}

	/**
	 * Método para consultar a SEFAZ
	 */
	private void processarConsulta() {
		try {
			String cnpjFilial = Funcoes.getCNPJFilialSemForm( con );
			boolean continua = true;
			int consultasRealizadas = 0;

			// At most 10 batches are fetched per click, even when ultNSU is still below maxNSU.
			// The next click continues from the NSU saved by processarXmlSefaz.
			while ( continua && consultasRealizadas < 10 ) {
				// Each query sends the text field's NSU. processarXmlSefaz updates that field
				// after every batch, so the next loop pass asks for the following batch.
				String respostaXml = DistribuicaoDFe.consultarSefaz( cnpjFilial, txtUltNSU.getVlrString() );

				String cStat = extrairTag( respostaXml, "cStat" );
				String ultNSU = extrairTag( respostaXml, "ultNSU" );
				String maxNSU = extrairTag( respostaXml, "maxNSU" );

				if ( "138".equals( cStat ) ) { // SUCESSO
					processarXmlSefaz( respostaXml );
					consultasRealizadas++;

					// Paging continues only while the batch's ultNSU is below maxNSU. If either
					// tag is missing, new Long(null) throws and the loop ends at the outer catch
					// after the batch has already been processed.
					if ( new Long( ultNSU ) < new Long( maxNSU ) ) {
						continua = true;
						Thread.sleep( 1000 ); // Pausa de segurança
					}
					else {
						continua = false;
					}
				}
				else if ( "137".equals( cStat ) ) { // NÃO ENCONTRADO
					// "Nothing found" is reported only when no batch succeeded first. After one or
					// more successful batches, code 137 just ends the loop quietly.
					if ( consultasRealizadas == 0 ) {
						Funcoes.mensagemInforma( this, "Nenhum documento novo localizado na SEFAZ." );
					}
					continua = false;
				}
				else if ( "656".equals( cStat ) ) { // CONSUMO INDEVIDO
					
					// classifica na ORIENTAÇÃO DE REJEIÇÃO (base) e mostra a orientação (popup);
					// mantém o alerta antigo como fallback se a base não estiver disponível.
					mostraOrientacaoConsulta( respostaXml, 
							"Consumo Indevido. Aguarde 1 hora para consultar novamente." );
					continua = false;
				}
				else { // Outros erros
					String motivo = extrairTag( respostaXml, "xMotivo" );
					
					// classifica na ORIENTAÇÃO DE REJEIÇÃO (base) e mostra a orientação (popup);
					// mantém o alerta antigo como fallback se a base não estiver disponível.
					mostraOrientacaoConsulta( respostaXml, "Aviso da SEFAZ: " + motivo );
					continua = false;
				}
			}
			// The grid is reloaded and the completion message shown after every exit from the
			// loop, including rejections. In those cases both come after the orientation popup.
			carregarGridLocal();
			Funcoes.mensagemInforma( this, "Processamento concluído!" );
		} catch ( Exception ex ) {
			Funcoes.mensagemErro( this, "Falha na comunicação: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	private void processarNotaBancoGrid( String nsu, String xmlNota ) {

		// Values are taken from the first matching tag in the summary. Because of this, "CNPJ" is
		// the first CNPJ present, and CPF is tried only when there is no CNPJ.
		String chave = extrairTag( xmlNota, "chNFe" );
		String cnpj = extrairTag( xmlNota, "CNPJ" );
		if ( cnpj == null ) {
			cnpj = extrairTag( xmlNota, "CPF" );
		}
		String nome = extrairTag( xmlNota, "xNome" );
		// vNF is required here. If it is missing, new BigDecimal(null) throws, processarXmlSefaz's
		// catch ends the whole batch, and the NSU is not saved.
		BigDecimal valor = new BigDecimal( extrairTag( xmlNota, "vNF" ) );
		String cStat = extrairTag( xmlNota, "cSitNFe" );

		String dhEmi = extrairTag( xmlNota, "dhEmi" );
		java.sql.Date dtEmis = null;
		// dhEmi begins with an ISO date (AAAA-MM-DD...). It is rearranged to DD/MM/AAAA before
		// conversion. Example: "2024-03-05T10:00:00-03:00" becomes "05/03/2024". If dhEmi is
		// shorter than 10 characters, the date is stored as null.
		if ( dhEmi != null && dhEmi.length() >= 10 ) {
			dhEmi = dhEmi.substring( 8, 10 ) + "/" + dhEmi.substring( 5, 7 ) + "/" + dhEmi.substring( 0, 4 );
			dtEmis = Funcoes.strDateToSqlDate( dhEmi.substring( 0, 10 ) );
		}

		try {
			String sqlCheck = "SELECT MANIFEST, DOWNLOAD, IMPORT FROM CPNFEDEST " + "WHERE CODEMP=? AND CODFILIAL=? AND CHAVENFE=?";
			PreparedStatement psCheck = con.prepareStatement( sqlCheck );
			psCheck.setInt( 1, Aplicativo.iCodEmp );
			psCheck.setInt( 2, Aplicativo.iCodFilial );
			psCheck.setString( 3, chave );
			ResultSet rsCheck = psCheck.executeQuery();

			// A row is inserted only when the access key is not already stored for this company
			// and branch. A repeated key keeps its existing flags and NSU.
			if ( ! rsCheck.next() ) {
				String sqlIns = "INSERT INTO CPNFEDEST (CODEMP, CODFILIAL, CHAVENFE, NSU, CNPJEMIT, RAZAOEMIT, VLRTOTAL, SITUACAO, DTEEMIS, IDUSUINS) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				PreparedStatement psIns = con.prepareStatement( sqlIns );
				psIns.setInt( 1, Aplicativo.iCodEmp );
				psIns.setInt( 2, Aplicativo.iCodFilial );
				psIns.setString( 3, chave );
				psIns.setString( 4, nsu );
				psIns.setString( 5, cnpj );
				psIns.setString( 6, nome );
				psIns.setBigDecimal( 7, valor );
				psIns.setString( 8, cStat );
				psIns.setDate( 9, dtEmis );
				psIns.setString( 10, Aplicativo.strUsuario );
				psIns.executeUpdate();
				psIns.close();
			}
			rsCheck.close();
			psCheck.close();

			// Agora carregamos o Grid considerando o filtro selecionado!
			carregarGridLocal();

		} catch ( SQLException ex ) {
			Funcoes.mensagemErro( this, "Erro inserindo NFes no Banco de Dados: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	/**
	 * Método para filtrar as notas na tabela com base nas datas das inicial e
	 * final
	 */
	private void carregarGridLocal() {
		try {
			tab.limpa();

			StringBuilder sql = new StringBuilder();
			sql.append( "SELECT NSU, CHAVENFE, RAZAOEMIT, CNPJEMIT, DTEEMIS, VLRTOTAL, SITUACAO, MANIFEST, DOWNLOAD, IMPORT, CODCOMPRA " );
			sql.append( "FROM CPNFEDEST " );
			sql.append( "WHERE CODEMP=? AND CODFILIAL=? " );

			// Se os campos de data forem preenchidos
			if ( txtDataIni.getVlrDate() != null && txtDataFim.getVlrDate() != null ) {
				sql.append( "AND DTEEMIS BETWEEN ? AND ? " );
			}
			sql.append( "ORDER BY DTEEMIS DESC, NSU DESC" ); // Mais recentes primeiro

			PreparedStatement ps = con.prepareStatement( sql.toString() );
			int i = 1;
			ps.setInt( i++, Aplicativo.iCodEmp );
			ps.setInt( i++, Aplicativo.iCodFilial );

			// Parâmetros da data, se houver
			if ( txtDataIni.getVlrDate() != null && txtDataFim.getVlrDate() != null ) {
				ps.setDate( i++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
				ps.setDate( i++, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			}

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {

				tab.adicLinha();

				int lin = tab.getNumLinhas() - 1;
				String codSit = rs.getString( "SITUACAO" );
				// Any situation code other than "1" or "3", including null, is shown as
				// "Denegada".
				String descSit = "1".equals( codSit ) ? "Autorizada" : ( "3".equals( codSit ) ? "Cancelada" : "Denegada" );

				tab.setValor( false, lin, 0 );
				tab.setValor( rs.getString( "NSU" ), lin, 1 );
				tab.setValor( rs.getString( "RAZAOEMIT" ), lin, 2 );
				tab.setValor( rs.getString( "CNPJEMIT" ), lin, 3 );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTEEMIS" ) ), lin, 4 );
				tab.setValor( rs.getBigDecimal( "VLRTOTAL" ), lin, 5 );
				tab.setValor( rs.getString( "CHAVENFE" ), lin, 6 );
				tab.setValor( descSit, lin, 7 );
				tab.setValor( rs.getString( "MANIFEST" ), lin, 8 );
				tab.setValor( rs.getString( "DOWNLOAD" ), lin, 9 );
				tab.setValor( rs.getString( "IMPORT" ), lin, 10 );
				int iCodCompra = rs.getInt( "CODCOMPRA" );
				// A purchase code of 0 (getInt returns 0 for SQL NULL) leaves the cell empty. The
				// double-click handler then opens nothing for that row.
				tab.setValor( iCodCompra > 0 ? Integer.valueOf( iCodCompra ) : null, lin, 11 );

			}
			
			rs.close();
			ps.close();			
			
		} catch ( SQLException ex ) {
			Funcoes.mensagemErro( this, "Erro ao filtrar notas locais: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	/**
	 * Grava o último NSU consultado nas preferências (SGPREFERE12).
	 */
	private void atualizarNSUNoBanco( String novoNSU ) {
		try {
			// If no SGPREFERE12 row exists for the company and branch, nothing is updated and the
			// NSU lives only in the text field until the screen closes.
			String sql = "UPDATE SGPREFERE12 SET NSUNFECOMPRAS=? WHERE CODEMP=? AND CODFILIAL=?";
			PreparedStatement ps = con.prepareStatement( sql );
			ps.setString( 1, novoNSU );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, Aplicativo.iCodFilial );
			ps.executeUpdate();
			con.commit();
		} catch ( Exception ex ) {
			Funcoes.mensagemErro( this, "Erro atualizando o NSU no Banco de Dados: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	private void processarXmlSefaz( String xmlBruto ) {		
		try {			
			// Splitting on the opening "<docZip" leaves the text before the first document in
			// element 0, so the loop starts at 1. Each later block starts with the attributes of
			// its own docZip element.
			String[] documentos = xmlBruto.split( "<docZip" );			
			for ( int i = 1; i < documentos.length; i++ ) {

				String blocoDoc = documentos[ i ];
				String nsu = extrairAtributo( blocoDoc, "NSU" );
				// The Base64 content starts after the first '>' of the block, which closes the
				// docZip opening tag, and ends at "</docZip>". If a block has no closing tag,
				// fimBase64 is -1 and substring throws, so the batch stops at the outer catch and
				// the NSU is not saved.
				int inicioBase64 = blocoDoc.indexOf( ">" ) + 1;
				int fimBase64 = blocoDoc.indexOf( "</docZip>" );
				String conteudoBase64 = blocoDoc.substring( inicioBase64, fimBase64 );

				String xmlDoc = DistribuicaoDFe.lerDocZip( conteudoBase64 );

				// Only summary documents (resNFe) are inserted. Any other document type in the
				// batch is skipped, but the NSU still advances past it.
				if ( xmlDoc.contains( "<resNFe" ) ) {
					processarNotaBancoGrid( nsu, xmlDoc );
				}
			}
			// The NSU is saved only after every document in the batch has been read. If the batch
			// fails part way, the saved NSU stays put and the next query asks for the same batch
			// again. Documents already inserted are not duplicated, because processarNotaBancoGrid
			// checks the key first.
			String ultNSU = extrairTag( xmlBruto, "ultNSU" );
			if ( ultNSU != null ) {
				txtUltNSU.setVlrString( ultNSU );
				atualizarNSUNoBanco( ultNSU );
			}
		} catch ( Exception ex ) {
			Funcoes.mensagemErro( this, "Erro ao processar lote da SEFAZ: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	/**
	 * This is a plain text search for the first <tag>...</tag> pair, with no XML parsing. A tag
	 * with attributes or a namespace prefix is not found, and for a tag that repeats only the
	 * first occurrence is returned. It returns null when the tag is absent, when the close tag
	 * comes before the open tag, or when xml is null. Example:
	 * extrairTag("<a><cStat>138</cStat></a>", "cStat") gives "138".
	 */
	private String extrairTag( String xml, String tag ) {
		try {
			int i = xml.indexOf( "<" + tag + ">" );
			int f = xml.indexOf( "</" + tag + ">" );
			return ( i > - 1 && f > i ) ? xml.substring( i + tag.length() + 2, f ) : null;
		} catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Takes the first value written as atrib="..." in the text. If the attribute is absent, i is
	 * -1 and the result is null. Also note that "NSU" would match the end of any longer attribute
	 * name that ends in NSU.
	 */
	private String extrairAtributo( String xml, String atrib ) {
		try {
			int i = xml.indexOf( atrib + "=\"" );
			int f = xml.indexOf( "\"", i + atrib.length() + 2 );
			return ( i > - 1 ) ? xml.substring( i + atrib.length() + 2, f ) : null;
		} catch ( Exception e ) {
			return null;
		}
	}

	// rejeicoes do lote classificadas pela ORIENTACAO_REJEICAO (acumuladas por
	// codigo/motivo e mostradas juntas ao final do processamento).
	private Map<String, OrientacaoRejeicao> mapRejOri = new LinkedHashMap<String, OrientacaoRejeicao>();
	private Map<String, List<String>>    mapRejChaves = new LinkedHashMap<String, List<String>>();

	/** classifica a rejeicao e a acumula para mostrar no lote. */
	private void registraRejeicaoLote( String chave, String sCodFallback, String sMotivoFallback ) {
		OrientacaoRejeicao o = FuncoesNFe400.getOrientacaoRejeicao();
		if ( o == null )
			o = OrientacaoRejeicao.de( sCodFallback, sMotivoFallback );
		// Rejections are grouped by code. When there is no code, the SEFAZ reason text is added to
		// the key so that different reasons without a code are not merged.
		String sChave = ( o.getCodigo() ) + ( o.getCodigo().length() == 0 ? o.getMotivoSefaz() : "" );
		if ( ! mapRejOri.containsKey( sChave ) ) {
			mapRejOri.put( sChave, o );
			mapRejChaves.put( sChave, new ArrayList<String>() );
		}
		mapRejChaves.get(sChave).add( chave );
	}

	/** mostra, num popup unico, o que fazer para cada tipo de rejeicao do lote. */
	private void mostraRejeicoesLote() {
		DLOrientacaoRejeicao.mostraLote( this, con, "Orientação - Rejeições da SEFAZ", "A SEFAZ recusou algumas notas. Veja abaixo o que fazer:", mapRejOri, mapRejChaves );
		mapRejOri.clear();
		mapRejChaves.clear();
	}

	/** classifica, registra e mostra a orientacao de uma rejeicao unica da consulta.
	 *  Usa a ORIENTACAO DE REJEICAO da base (pelo codigo retornado pela SEFAZ);
	 *  se nao houver, mostra o alerta antigo (sFallback) como plano B. */
	private void mostraOrientacaoConsulta( String respostaXml, String sFallback ) {
		FuncoesNFe400.obtemRetorno( respostaXml );
		FuncoesNFe400.limpaRejeicao();
		// The argument "1" is used here for the consultation; baixarXmlCompleto uses "2" for
		// download returns.
		FuncoesNFe400.registraRejeicaoDoRetornoAtual( "1" );
		if ( ! DLOrientacaoRejeicao.mostra( this, con, "a consulta de notas" ) )
			Funcoes.mensagemInforma( this, sFallback );
	}

	private void processarManifestoEDownload() {

		int notasProcessadas = 0;
		int limiteSefaz = 20;
		this.bConsumoIndevido = false;

		// Limpa as rejeicoes acumuladas do disparo anterior; elas serao mostradas
		// (uma vez, no fim) pelo mostraRejeicoesLote().
		mapRejOri.clear();
		mapRejChaves.clear();

		// dispara os avisos/diálogos dos métodos necessários antes de entrar no Loop
		EmissorNFeNFCe400 emissor = new EmissorNFeNFCe400( con );
		// This is called once, before the loop, so the setup and any dialogs it brings up do not
		// repeat for every note.
		emissor.setParametrosAplic(); // executa apenas 01 vez antes do Loop

		try {
			for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
				// Every row must hold a Boolean in column 0, because unboxing a null here throws
				// and the outer catch stops the loop. carregarGridLocal always fills it with
				// false.
				if ( (Boolean) tab.getValor( i, 0 ) ) {
					// The limit is checked before each selected note and counts only successful
					// downloads. Skipped notes and failed notes do not use up the 20 slots.
					if ( notasProcessadas >= limiteSefaz ) {
						Funcoes.mensagemInforma( this, "Atingido o limite de 20 downloads por hora permitido pela SEFAZ.\n" + "O processamento foi interrompido para evitar bloqueio do seu certificado." );
						break;
					}
					String chave = (String) tab.getValor( i, 6 );
					String manifest = (String) tab.getValor( i, 8 );
					String download = (String) tab.getValor( i, 9 );

					// ignora registros que já estejam 100% completos ou que tenham tido erro de prazo
					if ( "S".equals( download.trim() ) || "X".equals( download.trim() ) ){
						continue;
					}
					// se não estiver manifestado, faz o Evento 210210
					if ( ! manifest.trim().equals( "S" )) {
						String arqEnv = emissor.gerarXmlEnvEvento( 0, "210210", "", chave.trim(), "", "55", false );
						if ( arqEnv != null && emissor.assinarXMLEnvEvento( arqEnv ) ) {
							String arqAss = arqEnv.replace( ".xml", "_Ass.xml" );
							String arqRet = arqEnv.replace( "/EnvEventoNFe", "/RetEnvEventoNFe" );
							String urlEvento = Aplicativo.AmbienteNFe.equals( "1" ) ? "https://www.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx" : "https://hom.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";
							
							// limpa a rejeicao do evento anterior e registra a deste 210210
							FuncoesNFe400.limpaRejeicao();
							if ( emissor.enviarXMLEnvEvento( arqAss, arqRet, "210210", urlEvento ) ){
								String stsManif = FuncoesNFe400.getcStat2();
								// Code 135 (event registered) and code 573 (duplicate event) both
								// count as manifested, so the manifest flag is saved before the
								// download is attempted.
								if ( stsManif.equals( "135" ) || stsManif.equals( "573" ) ) {
									atualizarFlagManif( chave );
									if ( baixarXmlCompleto( chave ) )  {
										atualizarFlagBaixado( chave );
										notasProcessadas++;
									}
								}
								else {
									// rejeicao do 210210: registra (classifica pela ORIENTACAO
									// DE REJEICAO da base) para mostrar no lote, ao final.
									String sMotivoManif = FuncoesNFe400.getMotivo2();

									// SE A SEFAZ participar o Consumo Indevido dos downloads,
									// ativamos o limite de acesso
									if ( sMotivoManif != null && sMotivoManif.toUpperCase().contains( "CONSUMO INDEVIDO" ) ) {
										this.bConsumoIndevido = true;
										// Quebramos agora o loop for logo após esta nota!
									}
									else {
										registraRejeicaoLote( chave, FuncoesNFe400.getcStat2(), sMotivoManif );
									}
								}
							}
						}
					}
					else {
						if ( baixarXmlCompleto( chave )) {
							atualizarFlagBaixado( chave );
							notasProcessadas++;
						}
					}
					// bloqueia o próximo item do seu For de seleção de Notas
					if ( this.bConsumoIndevido ) {
						Funcoes.mensagemInforma( this, "Consumo Indevido: limite de 20 consultas por hora da SEFAZ atingido.\n" + "Processamento interrompido -- aguarde 1 hora para continuar." );
						break;
					}
				}
			}
			// mostra, num popup unico e claro, o que fazer para os tipos de rejeicao ocorridos
			// no lote (manifestacao e/ou download), cada um com suas notas.
			mostraRejeicoesLote();

			if ( notasProcessadas > 0 ) {
				carregarGridLocal();
				Funcoes.mensagemInforma( this, notasProcessadas + " nota(s) baixada(s) e salva(s) na pasta!" );
				// abre a tela de organizacao dos XMLs na pasta recem baixada
				abrirOrganizarXML( pastaRecebidasHoje() );
			}
		} catch ( Exception ex ) {
			Funcoes.mensagemErro( this, "Erro no processamento: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	private void atualizarFlagManif( String chave ) {
		try {
			String sql = "UPDATE CPNFEDEST SET MANIFEST='S' WHERE CODEMP=? AND CODFILIAL=? AND CHAVENFE=?";
			PreparedStatement ps = con.prepareStatement( sql );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setString( 3, chave );
			ps.executeUpdate();
			con.commit();
		} catch ( SQLException ex ) {
			Funcoes.mensagemErro( this, "Erro Gravar o Flag da Baixa: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}
	
	// marca a nota como "X" no banco de dados, o que impede novas tentativas de Download ou Manifesto
	private void marcarDownloadExpirado( String chave ) {
		try {
			String sql = "UPDATE CPNFEDEST SET DOWNLOAD='X' WHERE CODEMP=? AND CODFILIAL=? AND CHAVENFE=?";
			PreparedStatement ps = con.prepareStatement( sql );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setString( 3, chave );
			ps.executeUpdate();
			con.commit();
		} catch ( SQLException ex ) {
			Funcoes.mensagemErro( this, "Erro Gravar o Flag de Download expirado: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	private void atualizarFlagBaixado( String chave ) {
		try {
			String sql = "UPDATE CPNFEDEST SET MANIFEST='S', DOWNLOAD='S' WHERE CODEMP=? AND CODFILIAL=? AND CHAVENFE=?";
			PreparedStatement ps = con.prepareStatement( sql );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setString( 3, chave );
			ps.executeUpdate();
			con.commit();
		} catch ( SQLException ex ) {
			Funcoes.mensagemErro( this, "Erro Gravar o Flag da Baixa: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	private boolean baixarXmlCompleto( String chave ) {
		try {

			String cnpj = Funcoes.getCNPJFilialSemForm( con );
			// The access key is passed in the same argument that processarConsulta uses for the
			// NSU.
			String retorno = DistribuicaoDFe.consultarSefaz( cnpj, chave );
			// se não tiver o Base64, registra o aviso e não quebra o código
			if ( ! retorno.contains( "<docZip" ) ) {
				String xMotivo = extrairTag( retorno, "xMotivo" );
				String sCodRet = extrairTag( retorno, "cStat" );

				// classifica o retorno (rejeicoes acumuladas) para mostrar no lote, ao final
				FuncoesNFe400.obtemRetorno( retorno );
				FuncoesNFe400.limpaRejeicao();
				FuncoesNFe400.registraRejeicaoDoRetornoAtual( "2" );

				// se for o erro de consumo indevido, retornamos 'false' e
				// avisamos o laço 'for' da tela principal para parar na hora!
				if ( xMotivo != null && xMotivo.toUpperCase().contains( "CONSUMO INDEVIDO" ) ) {
					this.bConsumoIndevido = true; // Avisa a tela principal para parar!
					return false;
				}
				// se for erro de prazo esgotado, marca no banco o Flag X
				if ( xMotivo != null && xMotivo.toUpperCase().contains( "PRAZO" ) ) {
					marcarDownloadExpirado( chave );
					registraRejeicaoLote( chave, sCodRet, xMotivo );
					return false;
				}
				registraRejeicaoLote( chave, sCodRet, xMotivo );
				return false;
			}
			// Recorta o conteúdo Base64 do docZip
			int tagDocZip = retorno.indexOf( "<docZip" );
			int inicioConteudo = retorno.indexOf( ">", tagDocZip ) + 1;
			int fimConteudo = retorno.indexOf( "</docZip>", inicioConteudo );

			// If the content markers are not found, or the content is empty, the method falls
			// through and returns false without a message.
			if ( inicioConteudo > 0 && fimConteudo > inicioConteudo ) {
				String base64 = retorno.substring( inicioConteudo, fimConteudo ).trim();

				// DESCOMPACTA O ZIP EM MEMÓRIA! AQUI O ARQUIVO COMPLETO È APROVEITADO
				String xmlFinal = DistribuicaoDFe.lerDocZip( base64 );

				if ( xmlFinal != null && !xmlFinal.isEmpty() ) {
					// salva o conteúdo completo dentro de uma pasta separada
					
					// Verifica e cria a pasta 'recebidas' dentro de nfe
					String dir = Aplicativo.pastaSistema + "/nfe/recebidas";
					java.io.File folder = new java.io.File( dir );
					if ( ! folder.exists() ) {
						folder.mkdirs();                        
					}
					
					// Cria a Subpasta do Dia (AAAAMMDD)
					String subPasta = Funcoes.dataAAAAMMDD( new java.util.Date() ).replace( "-", "" );
					dir = Aplicativo.pastaSistema + "/nfe/recebidas/" + subPasta;
					folder = new java.io.File( dir );
					if ( ! folder.exists() ) {
						folder.mkdirs();
					}                        						
					
					// Salva o XML completo dentro da pasta
					String path = dir + "/" + chave + "-nfe.xml";					
					
					if ( Funcoes.gravaArq( path, xmlFinal ) ) {
						return true;
					}					
				}
			}
		} catch ( Exception ex ) {
			Funcoes.mensagemErro( this, "Erro ao baixar XML da chave " + chave + ": " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Método para selecionar APENAS as notas que precisam de processamento.
	 */
	private void selecionarTodos() {
		try {
			int iPulados = 0;
			for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
				String sManif = (String) tab.getValor( i, 8 );
				String sDownl = (String) tab.getValor( i, 9 );
				// Only rows with both manifest and download set to 'S' are left unselected. Rows
				// marked 'X' are still selected, but processarManifestoEDownload skips them.
				boolean bJaConcluido = "S".equals( sManif != null ? sManif.trim() : null ) && "S".equals( sDownl != null ? sDownl.trim() : null );

				if ( bJaConcluido ) {
					tab.setValor( new Boolean( false ), i, 0 );
					iPulados++;
				}
				else {
					tab.setValor( new Boolean( true ), i, 0 );
				}
			}
			Funcoes.mensagemTemp( "NFes selecionadas! (" + iPulados + " ja manifestada(s)/baixada(s), ignorada(s))", "Sistema", 2 );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao selecionar NFes!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Desmarca apenas o checkbox "Sel." (coluna 0) de todas as linhas do grid.
	 * NAO altera as flags MANIFEST/DOWNLOAD do banco: se alguma nota ja estiver
	 * manifestada e baixada, continua a ser ignorada pelo botao "Confirmar
	 * Ciencia e Baixar XML".
	 */
	private void desmarcarTodos() {
		try {
			for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
				tab.setValor( new Boolean( false ), i, 0 );
			}
			Funcoes.mensagemTemp( "Selecao removida de todas as NFes!", "Sistema", 2 );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao desmarcar NFes!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Reativa o download das notas marcadas (checkbox "Sel." na coluna 0) que ja
	 * constam como baixadas (flag DOWNLOAD='S' no banco): seta DOWNLOAD de volta
	 * para 'N' (nao baixada). Assim o botao "Confirmar Ciencia e Baixar XML"
	 * volta a trata-las normalmente: baixa o XML de novo pela SEFAZ.
	 *
	 * <p>Nao mexe em manifestacao nem em importacao de compras. Notas
	 * marcadas com prazo esgotado (X) nao viram 'N' -- sao apenas ignoradas,
	 * com aviso.
	 *
	 * <p>So notas JA baixadas (DOWNLOAD='S') podem ser reativadas; notas ainda
	 * nao baixadas marcadas sao ignoradas aqui (para baixar basta o botao
	 * principal, sem precisar de reativacao).
	 */
	private void reativarDownload() {
		List<String> chaves = new ArrayList<String>();
		int iPrazoEsgotado = 0;
		try {
			for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
				Boolean bSel = (Boolean) tab.getValor( i, 0 );
				if ( bSel == null || ! bSel ) {
					continue;
				}
				String sDownl = (String) tab.getValor( i, 9 );
				String sChave = (String) tab.getValor( i, 6 );
				if ( sDownl == null || sChave == null ) {
					continue;
				}
				if ( "S".equals( sDownl.trim() ) ) {
					chaves.add( sChave.trim() );
				}
				else if ( "X".equals( sDownl.trim() ) ) {
					iPrazoEsgotado++;
				}
			}

			if ( chaves.size() == 0 ) {
				Funcoes.mensagemInforma( this, "Marque as notas que já constam como baixadas (Download = S) para reativar o download."
						+ ( iPrazoEsgotado > 0 ? "\n\n" + iPrazoEsgotado + " nota(s) marcada(s) estão com o prazo de download esgotado (X) e não podem ser reativadas." : "" ) );
				return;
			}

			if ( Funcoes.mensagemConfirma( this, "Reativar o download de " + chaves.size() + " nota(s) marcada(s)?\n\n" + "Elas voltam para \"não baixada\" e poderão ser baixadas de novo pelo botão \"Confirmar Ciência e Baixar XML\".\n" + "A manifestação não é refeita e a importação da compra não é alterada." ) != JOptionPane.YES_OPTION ) {
				return;
			}

			int iReativadas = 0;
			PreparedStatement ps = null;
			try {
				// The AND DOWNLOAD='S' condition keeps a row that changed in the database since
				// the grid loaded from being reset. iReativadas therefore counts only rows
				// actually changed and may be lower than chaves.size().
				ps = con.prepareStatement( "UPDATE CPNFEDEST SET DOWNLOAD='N' WHERE CODEMP=? AND CODFILIAL=? AND CHAVENFE=? AND DOWNLOAD='S'" );
				for ( String sChave : chaves ) {
					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, Aplicativo.iCodFilial );
					ps.setString( 3, sChave );
					iReativadas += ps.executeUpdate();
				}
				con.commit();
			} catch ( SQLException err ) {
				// nao deixa a transacao pendurada se algum UPDATE falhar
				try {
					// All changes are rolled back together if any UPDATE fails, so no partial
					// reactivation is committed.
					con.rollback();
				} catch ( SQLException errRb ) {
					errRb.printStackTrace();
				}
				throw err;
			} finally {
				if ( ps != null ) {
					ps.close();
				}
			}

			// Atualiza a tela do banco (mas nao desmarca a selecao) para refletir o
			// DOWNLOAD='N' e o checkbox continua marcado -- assim fica claro que a
			// nota segue pendente, pronta para baixar pelo botao "Confirmar Ciencia
			// e Baixar XML".
			carregarGridLocal();
			for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
				String sChave = (String) tab.getValor( i, 6 );
				if ( sChave != null && chaves.contains( sChave.trim() ) ) {
					tab.setValor( new Boolean( true ), i, 0 );
				}
			}

			Funcoes.mensagemInforma( this, iReativadas + " nota(s) reativada(s) para download.\n"
					+ "Elas continuam marcadas: use \"Confirmar Ciência e Baixar XML\" para baixar de novo.\n" + "(A SEFAZ aceita 20 downloads por hora; as demais ficam para a próxima rodada.)"
					+ ( iPrazoEsgotado > 0 ? "\n\n" + iPrazoEsgotado + " nota(s) marcada(s) com prazo esgotado (X) foram ignoradas." : "" ) );
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao reativar o download das NFes!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Abre a compra associada em outra tela, reaproveitando a tela "Compra" ja aberta se houver.
	 */
	private void abrirCompra( int iCodCompra ) {
		// A "Compra" screen that is already open is reused as it is. It is not moved to
		// iCodCompra.
		if ( ! fPrim.temTela( "Compra" ) ) {
			if ( Aplicativo.bEmitNFe ) {
				ECompraNFe tela = new ECompraNFe();
				fPrim.criatela( "Compra", tela, con );
				tela.exec( iCodCompra );
			}
			else {
				ECompra tela = new ECompra();
				fPrim.criatela( "Compra", tela, con );
				tela.exec( iCodCompra );
			}
		}
	}
	
	@Override
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		// The NSU and the grid need the connection, so they are loaded here rather than in the
		// constructor, where con is not set yet.
		carregarNSUPreferencias();
		carregarGridLocal();
	}
}
