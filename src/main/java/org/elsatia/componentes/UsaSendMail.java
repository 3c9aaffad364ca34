/*
 * Scans the NF-e XML directory configured in SGPREFERE1 and handles each XML file issued by the
 * current branch. For each one it finds the matching sale in VDVENDA by document number and
 * series, stores the access key and the full XML in the database, and emails the XML to the
 * customer through SendMail. All the work happens in the constructor, which keeps its progress in
 * static fields (doc, numdoc, serie, chavenfe, codvenda, envio, config and the mail settings) that
 * each file overwrites in turn. For a matched sale the steps run in this order: EMMANUT set to
 * 'S', CHAVENFECTE written, VDVENDAXML row inserted, report files written, mail settings read,
 * email sent, EMMANUT set back to 'N'. Any exception that no inner block catches ends the whole
 * scan with an error dialog.
 */
package org.elsatia.componentes;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds no controls of its own; the constructor runs the whole import-and-send pass synchronously
 * on the connection it is given.
 */
public class UsaSendMail extends EDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Parsed DOM of the file being processed; it is replaced for each XML file and read again
	 * later for the dest/xNome greeting.
	 */
	public static Document doc = null;

	public static String nomecli = "";

	public static String chavenfe = "";

	/**
	 * nNF and serie come from the last ide element of the current file; nomexml is the bare file
	 * name, passed to sendMail as the attachment name.
	 */
	public static String numdoc = "", serie = "", nomexml = "";

	/**
	 * smtp, porta, from and pass come from SGPREFERE3 and to from VDCLIENTE.EMAILCLI; sCNPJCLI and
	 * sCPFCLI hold the dest identifiers and are null when the tag is absent.
	 */
	public static String smtp = "", porta = "", to = "", pass = "", from = "", assunto = "", texto = "", sCNPJ = "", sCNPJCLI = "",
			sCPFCLI = "";

	/**
	 * Company and branch of the matched sale row, used as the keys for the EMMANUT/key updates and
	 * the VDVENDAXML insert.
	 */
	private static int iCodEmp, iCodFilial;

	/**
	 * envio 1 means skip the email for the current sale (already sent, or the customer has no
	 * email or row); config becomes 1 when any mail setting is null and is never reset here, so it
	 * stays 1 for the rest of the scan.
	 */
	public static int envio = 0, config = 0, codvenda = 0;

	private int iCodContab = 1;

	public static File dir = null;

	public static String diretorio = null;

	/**
	 * Result of dir.listFiles(); null when dir is not a readable directory, in which case
	 * file.length throws and the outer catch reports the error.
	 */
	public static File file[] = null;

	/**
	 * Shows an informational dialog for every file before handling it, so a directory with many
	 * files produces one dialog per file.
	 */
	public UsaSendMail(Connection con) {
		this.con = con;

		// Report lists: clientes holds CODCLI values without email, vendas the found document
		// numbers, vendan the numbers not found, chaveN the keys not stored; chaveS gets exactly
		// one entry per vendas entry (key suffix or ""), which lets the report index both lists
		// with the same j.
		List<String> clientes = new ArrayList<String>();
		List<String> vendas = new ArrayList<String>();
		List<String> vendan = new ArrayList<String>();
		List<String> chaveN = new ArrayList<String>();
		List<String> chaveS = new ArrayList<String>();

		try { // Início do Try para a leitura dos arquivos xmls no diretório

			PreparedStatement ps0 = null;
			ResultSet rs0 = null;
			StringBuffer sSql0 = new StringBuffer();

			// Directory setting is read for the master branch of SGPREFERE1, not the sale's
			// branch.
			sSql0.append("SELECT DIRXMLNFE ");
			sSql0.append("FROM SGPREFERE1 ");
			sSql0.append("WHERE CODEMP=? AND CODFILIAL=? ");

			ps0 = con.prepareStatement(sSql0.toString());
			ps0.setInt(1, Aplicativo.iCodEmp);
			ps0.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
			rs0 = ps0.executeQuery();

			if(rs0.next()) { // Inicío do If : Localizou o diretorio

				// On this fallback, and when no row exists, diretorio is not assigned, so sendMail
				// receives whatever value it already holds.
				if(rs0.getString("DIRXMLNFE") == null) { // Inicío do If : Não preeenchido o diretorio:
					Funcoes.mensagemInforma(this, "O repositório de XML's não foi definido pelo usuário, um diretório padrão será usado: C:/xmlenv");
					dir = new File("/xmlenv");
				}
				else { // Fim do If : Não preeenchido o diretorio - Início do Else

					dir = new File(rs0.getString("DIRXMLNFE").trim());
					diretorio = rs0.getString("DIRXMLNFE").trim();
				}

			}
			else { // Fim do If : Localizou o diretorio - Início do Else Caso não o tenha encontrado
				Funcoes.mensagemInforma(this, "O repositório de XML's não foi definido pelo usuário, um diretório padrão será usado: C:/xmlenv");
				dir = new File("/xmlenv");

			}

			file = dir.listFiles();

			// One builder is reused for all files; each parse returns a new Document.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			for(int f = 0; f < file.length; f++) {

				nomexml = file[f].getName();

				Funcoes.mensagemInforma(this, "Arquivo a importar: " + nomexml);

				// getFileExtension lowercases, so "NOTA.XML" is accepted; a name with no dot
				// yields "" and is reported as unsupported.
				if(!getFileExtension(nomexml).equals("xml")) {
					Funcoes.mensagemInforma(this, "Extensão não suportada: ." + getFileExtension(nomexml) + "\nArquivo será ignorado!!");
				}
				else if(nomexml.indexOf("procEvento") > -1) {
					// não faz nada

				}
				else { // Arquivo encontrado e com a term. correta

					doc = builder.parse(file[f]);

					// The branch CNPJ is stripped of '-', '/' and '.', e.g. "11.222.333/0001-44"
					// becomes "11222333000144", so it can be compared with the digits-only
					// emit/CNPJ.
					String sCNPJFilial = Funcoes.getCNPJFilial(con);

					sCNPJFilial = sCNPJFilial.replace("-", "");
					sCNPJFilial = sCNPJFilial.replace("/", "");
					sCNPJFilial = sCNPJFilial.replace(".", "");

					// With several emit elements the last one wins; an emit without a CNPJ child
					// makes linha null, and getTextContent then throws into the outer catch.
					NodeList nodes = doc.getElementsByTagName("emit");

					for(int i = 0; i < nodes.getLength(); i++) { //Inicio do FOR para localizar os numeros de CNPJ

						Element elemento = (Element) nodes.item(i);

						NodeList cnpjemit = elemento.getElementsByTagName("CNPJ");

						Element linha = (Element) cnpjemit.item(0);

						sCNPJ = linha.getTextContent();
					} // Fim for Pegar cnpj

					// Método usado para pegar a Chave XML

					nodes = doc.getElementsByTagName("infProt");

					// chNFe is read from infProt; when the file has no infProt the loop does not
					// run and chavenfe keeps its earlier value.
					for(int i = 0; i < nodes.getLength(); i++) {

						Element elemento = (Element) nodes.item(i);

						NodeList node = elemento.getElementsByTagName("chNFe");

						Element linha = (Element) node.item(0);

						chavenfe = linha.getTextContent();
					}
					// Fim do For para pegar a chave

					if(sCNPJFilial.equals(sCNPJ)) {// INICIO DO IF PARA COMPARAÇÃO ENTRE CNPJ'S

						// Only files whose emitter CNPJ equals this branch's CNPJ reach this
						// point.
						nodes = doc.getElementsByTagName("ide");

						for(int i = 0; i < nodes.getLength(); i++) {

							Element elemento = (Element) nodes.item(i);

							NodeList nNF = elemento.getElementsByTagName("nNF");

							Element linha = (Element) nNF.item(0);

							numdoc = linha.getTextContent();
						}

						if(numdoc.equals("")) {
							Funcoes.mensagemInforma(this, "Não foi possivel obter o número do documento no xml!\nArquivo será ignorado!!");
						}
						else { // Acho o numero

							// Reuses the ide node list from the nNF lookup to read serie.
							for(int i = 0; i < nodes.getLength(); i++) {

								Element elemento = (Element) nodes.item(i);

								NodeList nSerie = elemento.getElementsByTagName("serie");

								Element linha = (Element) nSerie.item(0);

								serie = linha.getTextContent();
							}

							// /////////////// BUSCA PELO E-MAIL

							nodes = doc.getElementsByTagName("dest");

							// A dest CNPJ takes precedence; CPF is searched only when no CNPJ
							// element was found.
							for(int i = 0; i < nodes.getLength(); i++) { // Busca cnpj do destinatário

								Element elemento = (Element) nodes.item(i);

								NodeList temp = elemento.getElementsByTagName("CNPJ");

								Element linha = (Element) temp.item(0);

								sCNPJCLI = (linha != null) ? linha.getTextContent() : null;
							}

							if(sCNPJCLI == null) {

								for(int i = 0; i < nodes.getLength(); i++) { // Busca cpf do destinatário

									Element elemento = (Element) nodes.item(i);

									NodeList temp = elemento.getElementsByTagName("CPF");

									Element linha = (Element) temp.item(0);

									sCPFCLI = (linha != null) ? linha.getTextContent() : null;
								}
							}

							// Either identifier is enough to go on; the identifiers themselves are
							// not used in the sale query below.
							if(sCNPJCLI != null || sCPFCLI != null) {

								PreparedStatement psCod = null;
								ResultSet rsCod = null;
								StringBuffer sSqlCod = new StringBuffer();

								// Finds the sale by DOCVENDA and SERIE among type 'V' sales of the
								// logged-in company and branch; the join only requires that the
								// sale's customer row exists.
								sSqlCod.append("SELECT V.CODEMP, V.CODFILIAL, V.CODVENDA ");
								sSqlCod.append("FROM VDVENDA V, VDCLIENTE C ");
								sSqlCod.append("WHERE C.CODCLI=V.CODCLI AND C.CODFILIAL=V.CODFILIALCL AND C.CODEMP=V.CODEMPCL AND ");
								sSqlCod.append("V.DOCVENDA=? AND V.SERIE=? AND V.TIPOVENDA='V' AND V.CODFILIAL=? AND V.CODEMP=? " );

								psCod = con.prepareStatement(sSqlCod.toString());
								int ind = 1;
								// Integer.parseInt throws NumberFormatException for a non-numeric
								// nNF, which ends the whole scan in the outer catch.
								psCod.setInt(ind++, Integer.parseInt(numdoc));
								psCod.setString(ind++, serie);
								psCod.setInt(ind++, Aplicativo.iCodFilial);
								psCod.setInt(ind++, Aplicativo.iCodEmp);
								rsCod = psCod.executeQuery();

								// Only the first matching row is used.
								if(rsCod.next()) {
									codvenda = rsCod.getInt("CODVENDA");
									iCodEmp = rsCod.getInt("CODEMP");
									iCodFilial = rsCod.getInt("CODFILIAL");

									vendas.add("" + numdoc);

									// ////////// Escrever XML no banco de dados

									PreparedStatement ps1 = null;
									ResultSet rs1 = null;
									StringBuffer sSql1 = new StringBuffer();

									try {

										PreparedStatement psChave = null; // Altera

										StringBuffer sSqlChave = new StringBuffer();

										// EMMANUT is set to 'S' before the sale is changed and set
										// back to 'N' at the end; each update has its own try, so
										// one failing does not stop the next.
										sSqlChave.append("UPDATE VDVENDA ");
										sSqlChave.append("SET EMMANUT = 'S' ");
										sSqlChave.append("WHERE CODVENDA=? AND CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA='V' ");

										psChave = con.prepareStatement(sSqlChave.toString());

										psChave.setInt(1, codvenda);
										psChave.setInt(2, iCodEmp);
										psChave.setInt(3, iCodFilial);

										psChave.executeUpdate();

										psChave.close();
									}
									catch(Exception e) {
										System.out.println("Erro na leitura : " + e.getMessage());
										e.printStackTrace();

									}

									// ///////////
									// INICIO DA INSERÇÃO DA CHAVE
									try {

										PreparedStatement psChave = null; // Altera

										StringBuffer sSqlChave = new StringBuffer();

										sSqlChave.append("UPDATE VDVENDA ");
										sSqlChave.append("SET CHAVENFECTE = ? ");
										sSqlChave.append("WHERE CODVENDA = ? AND CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA='V' ");

										psChave = con.prepareStatement(sSqlChave.toString());

										psChave.setString(1, chavenfe);
										psChave.setInt(2, codvenda);
										psChave.setInt(3, iCodEmp);
										psChave.setInt(4, iCodFilial);

										// executeUpdate returns the affected row count; exactly
										// one row counts as stored, any other count puts the key
										// in chaveN.
										if(psChave.executeUpdate() == 1) {
											// The prefix makes the found-sales report line read as
											// number, separator, key.
											chaveS.add("   /   " + chavenfe);
										}
										else {

											chaveN.add("" + chavenfe);
											chaveS.add("");
										}

										psChave.close();
									}
									catch(Exception e) {
										System.out.println("Erro na leitura : " + e.getMessage());
										e.printStackTrace();
										chaveN.add("" + chavenfe);
										chaveS.add("");
									}

									// FIM DA INSERÇÃO DE CHAVE

									try {
										// The DOM is serialized back to text instead of reading
										// the file bytes; getBytes uses the platform default
										// charset.
										StringWriter stringWriter = new StringWriter();
										Transformer transformer = TransformerFactory.newInstance().newTransformer();
										transformer.transform(new DOMSource(doc), new StreamResult(stringWriter));
										String strArquivoXML = stringWriter.toString();

										PreparedStatement psXML = null; // Faz o insert

										StringBuffer sSqlXML = new StringBuffer();

										Blob blob = new SerialBlob(strArquivoXML.getBytes());

										// A new VDVENDAXML row is inserted each time a file is
										// processed; no existing row is looked up first.
										sSqlXML.append("INSERT INTO VDVENDAXML ");
										sSqlXML.append("(XMLVENDA, TIPOVENDA, CODEMP, CODFILIAL , CODVENDA) VALUES");
										sSqlXML.append("(?,'V', ?, ?, ?)");

										psXML = con.prepareStatement(sSqlXML.toString());

										psXML.setBlob(1, blob);
										psXML.setInt(2, iCodEmp);
										psXML.setInt(3, iCodFilial);
										psXML.setInt(4, codvenda);

										psXML.execute();

										psXML.close();
									}
									catch(Exception e) {
										System.out.println("Erro na leitura : " + e.getMessage());
										e.printStackTrace();
									}

									// ///////////

									if(sCNPJ.equals(Funcoes.getCNPJFilial(con))) { // Marca o XML como enviado e não envia e-mail
										PreparedStatement ps3 = null;
										ResultSet rs3 = null;
										StringBuffer sSql3 = new StringBuffer();

										try {
											sSql3.append("UPDATE VDVENDA ");
											sSql3.append("SET ENVXMLNFE = 'S' ");
											sSql3.append("WHERE CODVENDA = ? AND CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA='V'");

											ps3 = con.prepareStatement(sSql3.toString());
											ps3.setInt(1, codvenda);
											ps3.setInt(2, iCodEmp);
											ps3.setInt(3, iCodFilial);

											ps3.execute();
										}
										catch(Exception e) {

											e.printStackTrace();

										}
										// continue moves to the next file, skipping the reports,
										// the email and the EMMANUT 'N' reset.
										continue;

									}

									// //////////////

									String relacaocli = "Relação de Clientes sem cadastro\r\n";
									// Reports are rebuilt from the full lists for every matched
									// sale, so each Escreve call rewrites the files with all
									// results so far.
									String relacaovd = "Relação de Vendas Encontradas\r\n";
									String relacaovdn = "Relação de Vendas não Encontradas\r\n";
									String relacaoch = "Relação de Chaves não encontradas\r\n";

									if(!clientes.isEmpty()) {
										for(int j = 0; j < clientes.size(); j++) {
											relacaocli += clientes.get(j) + "\r\n";
										}

									}
									if(!vendas.isEmpty()) {
										for(int j = 0; j < vendas.size(); j++) {
											// chaveS.get(j) lines up with vendas.get(j) because
											// both lists grow together.
											relacaovd += vendas.get(j) + chaveS.get(j) + "\r\n";
										}

									}
									if(!vendan.isEmpty()) {
										for(int j = 0; j < vendan.size(); j++) {
											relacaovdn += vendan.get(j) + "\r\n";
										}

									}
									if(!chaveN.isEmpty()) {
										for(int j = 0; j < chaveN.size(); j++) {
											relacaoch += chaveN.get(j) + "\r\n";
										}

									}

									// Written to the user's home directory as "<titulo>.txt".
									Escreve(relacaovd, "Vendas encontradas");
									Escreve(relacaovdn, "Vendas não encontradas");
									Escreve(relacaoch, "Chaves não encontradas");

									PreparedStatement ps = null;
									ResultSet rs = null;
									StringBuffer sSql = new StringBuffer();

									// ///////////////////////////////////////////// BUSCA CONFIG E-MAIL NOS
									// PREFERENCIA
									sSql.append("SELECT SMTPMAIL, PORTAMAIL, USERMAIL, PASSMAIL ");
									// Mail settings are read again for every sale, from the master
									// branch of SGPREFERE3.
									sSql.append("FROM SGPREFERE3 ");
									sSql.append("WHERE CODEMP=? AND CODFILIAL=? ");

									ps = con.prepareStatement(sSql.toString());
									ps.setInt(1, Aplicativo.iCodEmp);
									ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE3"));
									rs = ps.executeQuery();

									if(rs.next()) { // INICIO DO IF PARA VERIFICAR SE SEUS CAMPOS ESTÃO PREENCHIDOS

										// All four columns must be non-null; otherwise config
										// becomes 1 and no email is sent for this or any later
										// file.
										if((rs.getString("USERMAIL") != null) && (rs.getString("SMTPMAIL") != null) && (rs.getString("PORTAMAIL") != null) && (rs.getString("PASSMAIL") != null)) {

											from = rs.getString("USERMAIL").trim();
											smtp = rs.getString("SMTPMAIL").trim();
											porta = rs.getString("PORTAMAIL").trim();
											pass = rs.getString("PASSMAIL").trim();

										}
										else {

											config = 1;

										}

									}

									// Labeled block: break envioMail jumps straight to the EMMANUT
									// reset, skipping only the email.
									envioMail: if(config == 0) {

										// Processo de Envio de e-mail

										sSql1.append("SELECT ENVXMLNFE ");
										sSql1.append("FROM VDVENDA ");
										sSql1.append("WHERE CODVENDA=? AND CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' ");

										ps1 = con.prepareStatement(sSql1.toString());

										ps1.setInt(1, codvenda);
										ps1.setInt(2, iCodEmp);
										ps1.setInt(3, iCodFilial);

										rs1 = ps1.executeQuery();

										// A null or 'N' ENVXMLNFE means not yet sent; any other
										// value, such as 'S', skips the email. With no row, envio
										// keeps its earlier value.
										if(rs1.next()) { // INICIO DO IF PARA VERIFICAR SE SEUS CAMPOS ESTÃO PREENCHIDOS

											if(rs1.getString("ENVXMLNFE") == null) {

												envio = 0;

											}
											else if(rs1.getString("ENVXMLNFE").equals("N")) {

												envio = 0;

											}
											else {

												envio = 1;
											}
										}

										if(envio == 1) {
											break envioMail; // Avança para os proximos registros
										}

										nodes = doc.getElementsByTagName("dest");

										// xNome of the last dest element fills the greeting text.
										for(int i = 0; i < nodes.getLength(); i++) {

											Element elemento = (Element) nodes.item(i);

											NodeList uf = elemento.getElementsByTagName("xNome");

											Element linha = (Element) uf.item(0);

											nomecli = linha.getTextContent();
										}

										// INICIO - Método para busca do e-mail

										PreparedStatement ps2 = null;
										ResultSet rs2 = null;
										StringBuffer sSql2 = new StringBuffer();

										sSql2.append("SELECT C.EMAILCLI, C.CODCLI, C.RAZCLI ");
										sSql2.append("FROM VDCLIENTE C, VDVENDA V ");
										// This lookup matches by document number without the
										// series and uses the master branch of VDVENDA, not the
										// iCodFilial found above.
										sSql2.append("WHERE C.CODCLI= V.CODCLI AND V.CODEMPCL = C.CODEMP AND V.CODFILIALCL = C.CODFILIAL AND DOCVENDA=? AND TIPOVENDA='V' ");
										sSql2.append("AND V.CODEMP=? AND V.CODFILIAL=?  ");

										ps2 = con.prepareStatement(sSql2.toString());
										ps2.setInt(1, Integer.parseInt(numdoc));
										ps2.setInt(2, Aplicativo.iCodEmp);
										ps2.setInt(3, ListaCampos.getMasterFilial("VDVENDA"));

										rs2 = ps2.executeQuery();

										// Relação clientes sem e-mail

										if(rs2.next()) {

											// A null email adds the CODCLI to clientes and skips
											// sending; a missing row also skips sending.
											if(rs2.getString("EMAILCLI") == null) {
												envio = 1;

												clientes.add(rs2.getString("CODCLI"));

											}
											else {
												to = rs2.getString("EMAILCLI").trim();
												envio = 0;

											}
										}
										else {
											envio = 1;

										}

										if(envio == 1) {
											break envioMail;

										}

										// Subject looks like "NF-e n:1234" for nNF 1234.
										assunto = "NF-e n:" + numdoc;

										texto = "Sr.(ª): " + nomecli + " Segue em anexo o XML da sua compra";

										// Instanciando a classe
										SendMail sm = new SendMail(smtp, porta, "", "", con);

										// ENVIO DO E-MAIL
										sm.sendMail(from, to, assunto, texto, nomexml, pass, diretorio);

									}

									// Volta a coluna EMMANUT da venda para 'N'
									try {
										// Runs after the email block whether it sent, skipped or
										// config was missing; it keys on the logged-in company and
										// the master branch of VDVENDA.
										PreparedStatement psChave = null; // Altera

										StringBuffer sSqlChave = new StringBuffer();

										sSqlChave.append("UPDATE VDVENDA ");
										sSqlChave.append("SET EMMANUT = 'N' ");
										sSqlChave.append("WHERE CODVENDA=? AND CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA='V' ");

										psChave = con.prepareStatement(sSqlChave.toString());

										psChave.setInt(1, codvenda);
										psChave.setInt(2, Aplicativo.iCodEmp);
										psChave.setInt(3, ListaCampos.getMasterFilial("VDVENDA"));
										psChave.executeUpdate();

										psChave.close();
									}
									catch(Exception e) {
										System.out.println("Erro na leitura : " + e.getMessage());
										e.printStackTrace();

									}

								}
								else { // Não existe nota com esse número
									// Sales not found are only listed; nothing is written to the
									// database for them.
									vendan.add("" + numdoc);

								}

							}
							else { // Destinatário sem CNPJ e sem CPF
								// Only reached when dest has neither CNPJ nor CPF.
								Funcoes.mensagemInforma(this, "Documento: " + numdoc + " com CNPJ e CPF do destinatário nulo!\nArquivo: " + nomexml);
							}

						} // fim do "Not Null" numero do doc

					}
					else { // Incio do Else , cnpj diferentes
						Funcoes.mensagemInforma(this, "O XML Selecionado não pode ser importado pois não corresponde \n à uma Nota de Compra destinada a esta filial. " + " \n CNPJ do XML: " + sCNPJ + " CNPJ da Filial: " + sCNPJFilial);
						// Files from another emitter are reported and skipped without touching the
						// database.
						continue;

					}// Fim do else para comparação entre cnpjs

				}

			}// fim do for para percorrer o campo de arquivos

			// Reported once, after all files, since config is never cleared during the loop.
			if(config == 1) {
				Funcoes.mensagemInforma(this, "Configurações de Email não encontradas");
			}

		}
		catch(Exception e) { // catch incial

			// Any uncaught failure stops processing of the remaining files.
			Funcoes.mensagemErro(this, "Erro - Tentando ler arquivos XML - " + e.getMessage());
			System.out.println("Erro na leitura : " + e.getMessage());
			e.printStackTrace();

		}// Fim do Try e catch para a leitura dos arquivos xmls no diretório
	}

	/**
	 * Only delegates to EDialogo.
	 */
	@Override
	public void setConexao(Connection cn) {
		super.setConexao(cn);
	}

	// //////////METODOS AUXILIARES SUBSTITUTOS

	public static String getFileExtension(final String f) {

		String ext = "";

		// Returns the lowercased text after the last dot, or "" when there is no dot, the dot is
		// the first character, or it is the last one; e.g. "nota.XML" gives i=4 and length 8, so
		// "xml".
		final int i = f.lastIndexOf('.');

		if(i > 0 && i < f.length() - 1) {

			ext = f.substring(i + 1).toLowerCase();

		}

		return ext;

	}

	public static void Escreve(String conteudo, String titulo) {

		try {

			// Writes conteudo plus one line separator to <user.home>/<titulo>.txt, replacing
			// earlier content because FileWriter opens without append; errors are only printed.
			String caminho = System.getProperty("user.home");

			// Cria arquivo
			FileWriter gravador = new FileWriter(new File(caminho, titulo + ".txt"));

			// Escreve no arquivo
			gravador.write(conteudo);

			// Pula linha
			gravador.write(System.getProperty("line.separator"));

			// Fecha o arquivo
			gravador.close();

		}
		catch(IOException e) {
			e.printStackTrace();
		}
		// Imprime qualquer outra exceção que ocorrer
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
