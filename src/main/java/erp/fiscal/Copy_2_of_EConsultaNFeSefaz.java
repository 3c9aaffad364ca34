/*
 * Screen that queries the SEFAZ document-distribution service for the branch CNPJ, starting from a
 * stored NSU. It unpacks each returned docZip block and stores the resNFe summaries in CPNFEDEST.
 * It then redraws the grid from that table and saves the returned ultNSU in SGPREFERE12. The user
 * ticks rows, and each ticked key gets an event XML that is generated, signed and sent; when the
 * returned status is 135 or 573, the full note XML is downloaded to disk. setConexao must run
 * before any button is used, because every query relies on the inherited connection con.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.FuncoesNFe400;
import erp.nfe.objetosV400.DistribuicaoDFe;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JScrollPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JButtonPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.Tabela;

public class Copy_2_of_EConsultaNFeSefaz extends EFilho implements ActionListener {

	private static final long serialVersionUID = 1L;

	private Tabela tab = new Tabela();

	private JScrollPane spn = new JScrollPane( tab );

	private JTextFieldPad txtUltNSU = new JTextFieldPad( 0, 15, 0 );

	private JButtonPad btConsultar = new JButtonPad( "Consultar Lote na SEFAZ", Icone.novo( "btGerar.gif" ) );

	private JButtonPad btManifestar = new JButtonPad( "Confirmar Ciência e Baixar XML", Icone.novo( "btGerar.gif" ) );


	/**
	 * Holds the main window size when the screen is built; the constructor shrinks it to size this
	 * child frame.
	 */
	private Dimension size = Aplicativo.telaPrincipal.getSize();

	public Copy_2_of_EConsultaNFeSefaz() {
		super( false );
		setTitulo( "Consulta de Notas Emitidas para o CNPJ" );

		size.height -= 9;
		size.width -= 9;
		// The frame starts at 0,0. For a main window of 1000x700 it becomes 980 wide (1000-9-11)
		// and 566 tall (700-9-125).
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
		
		// setTamColuna takes the width first and then the column index, which matches the order of
		// the adicColuna calls above.
		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 110, 1 );
		tab.setTamColuna( 270, 2 );
		tab.setTamColuna( 140, 3 );
		tab.setTamColuna( 100, 4 );
		tab.setTamColuna( 100, 5 );
		tab.setTamColuna( 350, 6 );
		tab.setTamColuna( 80, 7 );
		tab.setTamColuna( 80, 8 );
		tab.setTamColuna( 80, 9 );
		tab.setTamColuna( 80, 10 );

		JPanelPad pinTopo = new JPanelPad( 900, 80 );
		pinTopo.adic( new JLabelPad( "Último NSU processado:" ), 10, 10, 150, 20 );
		pinTopo.adic( txtUltNSU, 10, 30, 130, 20 );
		
		pinTopo.adic( btConsultar, 150, 25, 200, 30 );
		pinTopo.adic( btManifestar, 360, 25, 300, 30 );
		
		getContentPane().add( pinTopo, BorderLayout.NORTH );
		getContentPane().add( spn, BorderLayout.CENTER );

		// Both buttons share this listener, and actionPerformed tells them apart by event source.
		btConsultar.addActionListener( this );
		btManifestar.addActionListener( this );
	}

	private void carregarNSUPreferencias() {
		try {
			// Without a connection the NSU field keeps whatever it already holds.
			if (con == null) {
				return;
			}
			String sql = "SELECT NSUNFECOMPRAS FROM SGPREFERE12 WHERE CODEMP=? AND CODFILIAL=?";
			PreparedStatement ps = con.prepareStatement( sql );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				String nsu = rs.getString( 1 );
				// A null column shows "0". When no preference row exists, the field is left
				// unchanged.
				txtUltNSU.setVlrString( nsu != null ? nsu : "0" );
			}
			rs.close();
			ps.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btConsultar) {
			processarConsulta();
		}
		else if (e.getSource() == btManifestar) {
			processarManifestoEDownload();
		}
	}

	private void processarConsulta() {
		try {
			// 1. Consulta a SEFAZ a partir do último NSU
			String cnpjFilial = Funcoes.getCNPJFilialSemForm( con );
			// The text currently in the NSU field is sent as the starting point, so any edit the
			// user makes to it changes what is fetched.
			String respostaXml = DistribuicaoDFe.consultarSefaz( cnpjFilial, txtUltNSU.getVlrString() );


			// Verifica o status da resposta
			if (respostaXml.contains( "<cStat>138</cStat>" )) {
				// Tem documentos novos!
				processarXmlSefaz( respostaXml );
			}
			else if (respostaXml.contains( "<cStat>137</cStat>" )) {
				Funcoes.mensagemInforma( this, "Nenhum documento novo localizado na SEFAZ." );
			}
			else {
				// Any status other than 138 or 137 shows the SEFAZ xMotivo text, or "null" when
				// that tag is absent.
				String motivo = extrairTag( respostaXml, "xMotivo" );
				Funcoes.mensagemInforma( this, "Aviso da SEFAZ: " + motivo );
			}

			// This message appears after every branch above that did not throw.
			Funcoes.mensagemInforma( this, "Lote consultado! NSU atualizado." );
		}
		catch (Exception ex) {
			Funcoes.mensagemErro( this, "Falha na comunicação: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	// Recebe o NSU e o XML separados
	private void processarNotaBancoGrid(String nsu, String xmlNota) {
		String chave = extrairTag( xmlNota, "chNFe" );
		String cnpj = extrairTag( xmlNota, "CNPJ" );
		// Falls back to the CPF tag only when no CNPJ tag is found; the first CNPJ occurrence in
		// the summary is used.
		if (cnpj == null) cnpj = extrairTag( xmlNota, "CPF" );
		String nome = extrairTag( xmlNota, "xNome" );
		// vNF must be present and numeric. Otherwise the BigDecimal constructor throws outside the
		// try, and processarXmlSefaz reports the error for the whole batch.
		BigDecimal valor = new BigDecimal( extrairTag( xmlNota, "vNF" ) );
		String cStat = extrairTag( xmlNota, "cSitNFe" );

		String dhEmi = extrairTag( xmlNota, "dhEmi" );
		Date dtEmis = null;
		if (dhEmi != null && dhEmi.length() >= 10) {
			// Reorders the leading YYYY-MM-DD of dhEmi into DD/MM/YYYY before conversion. When
			// dhEmi is missing or shorter than 10 characters, DTEEMIS is stored as null.
			dhEmi = dhEmi.substring( 8, 10 ) + "/" + dhEmi.substring( 5, 7 ) + "/" + dhEmi.substring( 0, 4 );
			dtEmis = Funcoes.strDateToSqlDate( dhEmi.substring( 0, 10 ) );
		}

		try {
			String sqlCheck = "SELECT MANIFEST, DOWNLOAD, IMPORT FROM CPNFEDEST WHERE CODEMP=? AND CODFILIAL=? AND CHAVENFE=?";
			PreparedStatement psCheck = con.prepareStatement( sqlCheck );
			psCheck.setInt( 1, Aplicativo.iCodEmp );
			psCheck.setInt( 2, Aplicativo.iCodFilial);
			psCheck.setString( 3, chave );
			ResultSet rsCheck = psCheck.executeQuery();

			// Inserts only keys not yet stored for this company and branch, so a summary received
			// again is skipped and its stored flags are kept.
			if (!rsCheck.next()) {
				// Salva o NSU junto com a nota
				String sqlIns = "INSERT INTO CPNFEDEST (CODEMP, CODFILIAL, CHAVENFE, NSU, CNPJEMIT, RAZAOEMIT, VLRTOTAL, SITUACAO, DTEEMIS, IDUSUINS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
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
				// ABAIXO USA O USUÁRIO DO APLICATIVO LOGADO
				psIns.setString( 10, Aplicativo.strUsuario );
				psIns.executeUpdate();
				psIns.close();
			}

			rsCheck.close();
			psCheck.close();

			// Recarrega a tabela com tudo que está no Banco de Dados!
			carregarGridLocal();

		}
		catch (SQLException ex) {
			Funcoes.mensagemErro( this, "Erro inserindo NFes no Banco de Dados: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	// Lê do Banco e popula o Grid
	private void carregarGridLocal() {
		try {
			// Clears the table first, because the whole grid is rebuilt from the database on every
			// call.
			tab.limpa(); // Limpa a tela para não duplicar

			String sql = "SELECT NSU, CHAVENFE, RAZAOEMIT, CNPJEMIT, DTEEMIS, VLRTOTAL, SITUACAO, MANIFEST, DOWNLOAD, IMPORT FROM CPNFEDEST WHERE CODEMP=? AND CODFILIAL=? ORDER BY DTINS DESC";
			PreparedStatement ps = con.prepareStatement( sql );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				tab.adicLinha();
				int lin = tab.getNumLinhas() - 1;

				// Converte o código de Situação para Texto
				String codSit = rs.getString( "SITUACAO" );
				String descSit = "Desconhecida";
				// Codes other than 1, 2 or 3, including null, display as "Desconhecida".
				if ("1".equals( codSit ))
					descSit = "Autorizada";
				else if ("2".equals( codSit ))
					descSit = "Denegada";
				else if ("3".equals( codSit )) descSit = "Cancelada";

				// processarManifestoEDownload casts column 0 to Boolean, so each row must start
				// with a Boolean here.
				tab.setValor( false, lin, 0 ); // Começa desmarcado
				tab.setValor( rs.getString( "NSU" ), lin, 1 );
				tab.setValor( rs.getString( "RAZAOEMIT" ), lin, 2 );
				tab.setValor( rs.getString( "CNPJEMIT" ), lin, 3 );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTEEMIS" ) ), lin, 4 );
				tab.setValor( rs.getBigDecimal( "VLRTOTAL" ), lin, 5 );
				tab.setValor( rs.getString( "CHAVENFE" ), lin, 6 );
				tab.setValor( descSit, lin, 7 );
				tab.setValor( rs.getString( "MANIFEST" ), lin, 8 );
				tab.setValor( rs.getString( "DOWNLOAD" ), lin, 9 );
				tab.setValor( rs.getString( "IMPORT" ), lin, 10);
			}

			rs.close();
			ps.close();

		}
		catch (SQLException ex) {
			Funcoes.mensagemErro( this, "Erro carregando o grid da tabela: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	// Salva o NSU no Banco de Dados
	private void atualizarNSUNoBanco(String novoNSU) {
		try {
			String sql = "UPDATE SGPREFERE12 SET NSUNFECOMPRAS=? WHERE CODEMP=? AND CODFILIAL=?";
			PreparedStatement ps = con.prepareStatement( sql );
			ps.setString( 1, novoNSU );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, Aplicativo.iCodFilial );
			ps.executeUpdate();
			// The explicit commit also covers any CPNFEDEST inserts made earlier on the same
			// connection.
			con.commit();

		}
		catch (Exception ex) {
			Funcoes.mensagemErro( this, "Erro atualizando o NSU no Banco de Dados: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		}
	}

	private void processarXmlSefaz(String xmlBruto) {
		try {
			// Separa todos os blocos <docZip> que vieram na resposta
			String[] documentos = xmlBruto.split( "<docZip" );

			// Index 0 holds the text before the first docZip tag, so the loop starts at 1.
			for (int i = 1; i < documentos.length; i++) {
				String blocoDoc = documentos[ i ];

				// Extrai o NSU e o Base64 do documento
				String nsu = extrairAtributo( blocoDoc, "NSU" );
				// The Base64 content runs from the ">" that closes the start tag to "</docZip>";
				// with split, the NSU attribute sits before that ">".
				int inicioBase64 = blocoDoc.indexOf( ">" ) + 1;
				int fimBase64 = blocoDoc.indexOf( "</docZip>" );
				String conteudoBase64 = blocoDoc.substring( inicioBase64, fimBase64 );

				// Descompacta
				String xmlDoc = DistribuicaoDFe.lerDocZip( conteudoBase64 );

				// Se for RESUMO (resNFe), joga para o Grid!
				if (xmlDoc.contains( "<resNFe" )) {
					// Only resNFe summaries are stored; every other unpacked document type is
					// ignored.
					processarNotaBancoGrid( nsu, xmlDoc );
				}
			}

			// Atualiza a tela e o banco com o último NSU
			String ultNSU = extrairTag( xmlBruto, "ultNSU" );
			// When ultNSU is absent, both the field and SGPREFERE12 keep their previous value.
			if (ultNSU != null) {
				txtUltNSU.setVlrString( ultNSU );
				atualizarNSUNoBanco( ultNSU );
			}

		}
		catch (Exception ex) {
			Funcoes.mensagemErro( this, "Erro ao processar lote da SEFAZ: " + ex.getMessage() );
			ex.printStackTrace();
		}
	}

	// --- MÉTODOS AUXILIARES DE TEXTO ---

	private String extrairTag(String xml, String tag) {
		try {
			int i = xml.indexOf( "<" + tag + ">" );
			int f = xml.indexOf( "</" + tag + ">" );
			// Content starts after "<", the tag and ">". For "<vNF>10.00</vNF>", i=0, content
			// starts at 0+3+2=5 and f=10, which gives "10.00". It returns null when either tag is
			// missing or the closing tag comes before the opening one.
			return (i > -1 && f > i) ? xml.substring( i + tag.length() + 2, f ) : null;
		}
		catch (Exception e) {
			return null;
		}
	}

	private String extrairAtributo(String xml, String atrib) {
		try {
			int i = xml.indexOf( atrib + "=\"" );
			int f = xml.indexOf( "\"", i + atrib.length() + 2 );
			// For a block beginning ' NSU="42"', i=1, the value starts at 1+3+2=6 and the closing
			// quote is at 8, which gives "42". It returns null when the attribute is absent.
			return (i > -1) ? xml.substring( i + atrib.length() + 2, f ) : null;
		}
		catch (Exception e) {
			return null;
		}
	}

	private void processarManifestoEDownload() {
		int notasProcessadas = 0;
		EmissorNFeNFCe400 emissor = new EmissorNFeNFCe400( con );
		emissor.setParametrosAplic();

		try {
			for (int i = 0; i < tab.getNumLinhas(); i++) {
				// Verifica se a caixinha "Sel." está marcada na coluna 0
				if ((Boolean) tab.getValor( i, 0 )) {

					String chave = (String) tab.getValor( i, 6 );
					String nsu = (String) tab.getValor( i, 1 );

					// 1. Gera o XML de Manifesto (Ciência)
					String arqEnv = emissor.gerarXmlEnvEvento( 0, "210210", "", chave.trim(), "", "55", false );

					if (arqEnv != null && emissor.assinarXMLEnvEvento( arqEnv )) {
						// The signed file and the return file are named by text substitution on
						// the generated path, so that path must contain ".xml" and "/EnvEventoNFe"
						// for these names to differ from it.
						String arqAss = arqEnv.replace( ".xml", "_Ass.xml" );
						String arqRet = arqEnv.replace( "/EnvEventoNFe", "/RetEnvEventoNFe" );

						// 2. Envia o Manifesto para a SEFAZ
						String urlEvento = Aplicativo.AmbienteNFe.equals( "1" ) ? "https://www.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx"
								: "https://hom.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";

						if (emissor.enviarXMLEnvEvento( arqAss, arqRet, "110111", urlEvento )) {
							// A row counts as processed only for status 135 or 573, read from
							// FuncoesNFe400 after the send.
							if (FuncoesNFe400.getcStat2().equals( "135" ) || FuncoesNFe400.getcStat2().equals( "573" )) {
								// 3. Manifestado com sucesso! Agora baixa o XML da nota inteira:
								baixarXmlCompleto( chave );

								// Writes into column 6, the key column, after the key has already
								// been read for this row.
								tab.setValor( "Manifestada", i, 6 );
								notasProcessadas++;
							}
						}
					}
				}
			}

			// The message reports processed rows only, so ticked rows that failed also lead to the
			// "none selected" text when no row succeeded.
			if (notasProcessadas > 0)
				Funcoes.mensagemInforma( this, notasProcessadas + " notas manifestadas e enviadas para download!" );
			else
				Funcoes.mensagemInforma( this, "Nenhuma nota selecionada para manifestar." );

		}
		catch (Exception ex) {
			Funcoes.mensagemErro( this, "Erro no manifesto: " + ex.getMessage() );
			ex.printStackTrace();
		}
	}

	private void baixarXmlCompleto(String chave) {
		try {
			// Consulta a SEFAZ pela chave e grava o XML descompactado do primeiro <docZip>
			String cnpj = Funcoes.getCNPJFilialSemForm( con );
			String retorno = DistribuicaoDFe.consultarSefaz( cnpj, chave );

			// Only the first docZip block in the reply is unpacked and saved.
			if (retorno.contains( "<docZip" )) {
				// The Base64 text starts after the ">" that closes the first docZip start tag.
				String base64 = retorno.substring( retorno.indexOf( ">", retorno.indexOf( "<docZip" ) ) + 1, retorno.indexOf( "</docZip>" ) );
				String xmlFinal = DistribuicaoDFe.lerDocZip( base64 );

				// Salva na pasta de recebidos
				String path = "/opt/appfiscal/nfe/recebidas/" + chave + "-nfe.xml";
				// The file name is built from the access key, so downloading the same key again
				// targets the same path.
				Funcoes.gravaArq( path, xmlFinal );
			}
		}
		catch (Exception e) {
			// Failures are only printed to standard output, and the manifest loop carries on with
			// the next row.
			System.out.println( "Erro ao baixar XML da chave " + chave );
		}
	}

	// Carrega o último NSU e o grid ao receber a conexão
	@Override
	public void setConexao(Connection cn) {
		// The superclass call comes first so that con is set before the NSU and the grid are
		// loaded from it.
		super.setConexao( cn );
		carregarNSUPreferencias();
		carregarGridLocal();

	}


}
