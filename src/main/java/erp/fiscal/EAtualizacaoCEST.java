/*
 * Imports the CEST table from a CSV file into LFCEST and writes a text report of the run. The
 * first button clears old downloads, opens the download link and copies the file into the system
 * downloads folder. The second button copies the file again and starts the import on a worker
 * thread. Each valid row is inserted or updated by its digits-only code, then every code absent
 * from the file is marked inactive, and the dialog's connection is committed or rolled back.
 * Counters and the report buffer are instance state that each import resets before use.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;

public class EAtualizacaoCEST extends EDialogo implements ActionListener {
	private static final long serialVersionUID = 1L;

	// --- Componentes da Interface ---
	private JPanelPad painel = new JPanelPad(720, 520);
	private JButton btAbrirSite = new JButton("1. Baixar arquivo CEST", Icone.novo("chrome.jpg"));
	private JButton btProcessar = new JButton("2. Importar CESTs", Icone.novo("btGerar.gif"));
	private JLabelPad lbStatus = new JLabelPad();
	private JTextArea taInstrucoes = new JTextArea();

	// --- Caminhos e link do arquivo CEST ---
	private static final String PASTA_DOWNLOADS = Aplicativo.pastaSistema + "/downloads";
	/**
	 * Fixed path the import reads from. copiarArquivoParaPastaSistema fills it from the user's
	 * Downloads folder under the same file name.
	 */
	private static final String ARQUIVO_CEST = PASTA_DOWNLOADS + "/Tabela_Cest.csv";
	private static final String LINK_CEST = "https://fornecedor.example/downloads/Tabela_Cest.csv";

	// --- Variaveis de Controle ---
	private final String CR = "\r\n";
	/**
	 * Report text built during an import and written to disk by gerarRelatorioFinal. It is cleared
	 * at the start of every run, so only the latest run is reported.
	 */
	StringBuilder sObsProc = new StringBuilder();
	/**
	 * Counts only data rows with at least five fields. It also serves as the row number printed
	 * for rejected codes, so skipped short lines are not counted in that number.
	 */
	private int iTotalLido = 0;
	private int iIncluido = 0;
	private int iAlterado = 0;
	private int iIgnorado = 0;
	private int iDesativado = 0;
	private Date dtInicio, dtFim;

	public EAtualizacaoCEST() {
		setTitulo("Atualizacao de CEST");
		setAtribos(40, 40, 750, 550);
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		adicBotaoSair();
		c.add(painel, BorderLayout.CENTER);

		taInstrucoes.setEditable(false);
		taInstrucoes.setOpaque(false);
		taInstrucoes.setLineWrap(true);
		taInstrucoes.setWrapStyleWord(true);
		taInstrucoes.setText("📝 INSTRUCOES:\n" + 
				"\n" + 
				"1. Clique para baixar o arquivo;\n" + 
				"2. Salve na pasta Downloads do Windows;\n" + 
				"3. Clique em Copiar e Importar.\n" + 
				"\n" + 
				"✅ Padrao: CEST 8 digitos → 00.000.00");

		// Takes a label's default font so the instructions match the other dialog text instead of
		// the text area's own font.
		taInstrucoes.setFont(new JLabel().getFont());
		painel.adic(new JScrollPane(taInstrucoes), 10, 10, 700, 220);
		painel.adic(btAbrirSite, 10, 240, 220, 30);
		painel.adic(btProcessar, 250, 240, 220, 30);
		painel.adic(lbStatus, 10, 290, 700, 20);
		lbStatus.setForeground(Color.BLUE);
		lbStatus.setText("Aguardando...");
		btAbrirSite.addActionListener(this);
		btProcessar.addActionListener(this);
	}

	/**
	 * Creates the folder and any missing parents. Both the copy and the import call it before
	 * touching ARQUIVO_CEST.
	 */
	private void garantirPastaDownloads() {
		File pasta = new File(PASTA_DOWNLOADS);
		if (!pasta.exists())
			pasta.mkdirs();
	}

	/**
	 * Reports errors to the user instead of throwing them. When the source is missing, the caller
	 * still goes on and may import a copy left by an earlier run.
	 */
	private void copiarArquivoParaPastaSistema() {
		File origem = new File(System.getProperty("user.home") + "/Downloads/Tabela_Cest.csv");
		File destino = new File(PASTA_DOWNLOADS, "Tabela_Cest.csv");
		try {
			garantirPastaDownloads();
			if (!origem.exists()) {
				Funcoes.mensagemInforma(this, "Arquivo nao encontrado!\nSalve Tabela_Cest.csv na pasta Downloads.");
				return;
			}
			// REPLACE_EXISTING overwrites the previous copy, so each run works from the latest
			// download.
			Files.copy(origem.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
			lbStatus.setText("✅ Arquivo copiado!");
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao copiar:\n" + e.getMessage());
		}
	}

	// --- MOTOR DE LIMPEZA ---
	private String apenasNumeros(String texto) {
		// Null becomes an empty string, so callers can concatenate or compare the result without a
		// null check.
		if (texto == null)
			return "";
		return texto.replaceAll("[^0-9]", "");
	}

	/**
	 * Keeps only the digits and accepts exactly seven of them, returning null otherwise. For
	 * example, "01.001.00" and "0100100" both give "0100100" and format as "01.001.00", while
	 * "1.001.00" has six digits and is rejected.
	 */
	private String validarEFormatarCEST(String codigoBruto) {
		if (codigoBruto == null || codigoBruto.trim().isEmpty())
			return null;
		String apenasNumeros = codigoBruto.replaceAll("[^0-9]", "");
		if (apenasNumeros.length() != 7)
			return null;
		return apenasNumeros.substring(0, 2) + "." + apenasNumeros.substring(2, 5) + "."
				+ apenasNumeros.substring(5, 7);
	}

	public void iniciarImportacao() {
		dtInicio = new Date();
		// Resets the buffer and counters because the dialog can run several imports in a row.
		sObsProc.delete(0, sObsProc.length());
		iTotalLido = 0;
		iIncluido = 0;
		iAlterado = 0;
		iIgnorado = 0;
		iDesativado = 0;
		sObsProc.append("RELATORIO DE ATUALIZACAO DE CEST").append(CR).append(CR);
		sObsProc.append("Data/Hora Inicio: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dtInicio))
				.append(CR);

		lbStatus.setText("🔄 Verificando arquivo...");
		garantirPastaDownloads();
		File arquivo = new File(ARQUIVO_CEST);
		// Stops before the worker starts, so the button stays enabled and nothing is committed.
		if (!arquivo.exists()) {
			Funcoes.mensagemErro(this, "Arquivo nao encontrado em:\n" + ARQUIVO_CEST);
			return;
		}

		// The import runs off the event thread so the dialog stays responsive; the status label is
		// updated from this worker thread. The button stays disabled until the run ends.
		btProcessar.setEnabled(false);
		new Thread(() -> {
			try {
				processarArquivoCSV();
				// Commits only when auto-commit is off. Otherwise each statement has already been
				// saved on its own.
				if (!con.getAutoCommit())
					con.commit();
				dtFim = new Date();
				gerarRelatorioFinal();
				lbStatus.setText("✅ Concluido!");
			} catch (Exception e) {
				// Rolls back everything the run wrote, inserts, updates and deactivations alike,
				// because they share one transaction when auto-commit is off.
				try {
					if (!con.getAutoCommit())
						con.rollback();
				} catch (Exception er) {
					er.printStackTrace();
				}
				lbStatus.setText("❌ Erro!");
				Funcoes.mensagemErro(this, e.getMessage(), true, con, e);
			} finally {
				// Re-enables the button on the event thread, whether the run succeeded or failed.
				SwingUtilities.invokeLater(() -> btProcessar.setEnabled(true));
			}
		}).start();
	}

	private void processarArquivoCSV() throws Exception {
		lbStatus.setText("📖 Lendo arquivo...");
		List<String> cestValidos = new ArrayList<>();

		
		try (BufferedReader leitor = new BufferedReader(new FileReader(ARQUIVO_CEST))) {
			String linha;
			// The first line is taken as the header and skipped without any check of its content.
			boolean cabecalho = true;

			while ((linha = leitor.readLine()) != null) {
				if (cabecalho) {
					cabecalho = false;
					continue;
				}
				// Commas inside a quoted field do not split it; surrounding quotes are removed.
				String[] campos = linha.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
				for (int i = 0; i < campos.length; i++)
					campos[i] = campos[i].trim().replaceAll("^\"|\"$", "").replace("\"\"", "\"");

				// Lines with fewer than five fields are skipped silently and are neither counted
				// nor reported.
				if (campos.length < 5)
					continue;

				iTotalLido++;
				String codOriginal = campos[0].trim();
				String ncmVinc = campos[1].trim();
				String segmento = Funcoes.limparTexto(campos[2].trim());
				String descricao = Funcoes.limparTexto(campos[4].trim());
				String textoComp = Funcoes.limparTexto(campos.length > 5 ? campos[5].trim() : "");

				// 1. Valida e formata o texto (ex: 00.001.00)
				String codFormatado = validarEFormatarCEST(codOriginal);
				// Rejected codes add nothing to cestValidos, so a row stored under that code is
				// deactivated later.
				if (codFormatado == null) {
					iIgnorado++;
					sObsProc.append("Linha " + iTotalLido + " - CEST invalido: " + codOriginal).append(CR);
					continue;
				}

				// 2. Prepara a versao PURA para o Banco de Dados
				String codBusca = apenasNumeros(codFormatado);
				// Codes are collected in digits-only form to match the REPLACE(CEST, '.', '')
				// comparisons. A code repeated in the file is found on its second pass and counted
				// as ALTERADO.
				cestValidos.add(codBusca);

				// 3. Regra de Negocio usando codBusca
				if (!verificaExiste(codBusca)) {
					// New rows are stored in dotted form with ATIVO 'S'.
					inserirCEST(codFormatado, descricao, ncmVinc, segmento, textoComp);
					iIncluido++;
					sObsProc.append("CEST " + codFormatado + " - INCLUIDO").append(CR);
				} else {
					atualizarCEST(codFormatado, descricao, ncmVinc, segmento, textoComp);
					iAlterado++;
					sObsProc.append("CEST " + codFormatado + " - ALTERADO").append(CR);
				}
			}
			// Runs only after the whole file has been read, because it needs the full list of
			// codes present in it.
			iDesativado = desativarAusentes(cestValidos);
		}
	}
	private boolean verificaExiste(String codApenasNum) throws Exception {
	    // Strips dots from the stored value, so rows saved with or without dots match the
	    // digits-only parameter.
	    String sql = "SELECT 1 FROM LFCEST WHERE REPLACE(CEST, '.', '') = ?";
	    PreparedStatement ps = con.prepareStatement(sql);
	    ps.setString(1, codApenasNum);
	    ResultSet rs = ps.executeQuery();
	    boolean b = rs.next();
	    rs.close();
	    ps.close();
	    return b;
	}

	private void inserirCEST(String cod, String desc, String ncms, String segmento, String texto) throws Exception {
		lbStatus.setText("➕ Incluindo: " + cod);
		String sql = "INSERT INTO LFCEST (CEST, DESCCEST, NCMSVINC, SEGMENTOCEST, TEXTOCEST, ATIVO) VALUES (?, ?, ?, ?, ?, 'S')";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, cod);
		ps.setString(2, desc);
		ps.setString(3, ncms);
		ps.setString(4, segmento);
		ps.setString(5, texto);
		ps.executeUpdate();
		ps.close();
	}

	private void atualizarCEST(String cod, String desc, String ncms, String segmento, String texto) throws Exception {
		lbStatus.setText("🔄 Atualizando: " + cod);
		// Sets ATIVO back to 'S', so a code deactivated earlier and present again becomes active.
		// Every row whose digits match is updated.
		String sql = "UPDATE LFCEST SET DESCCEST=?, NCMSVINC=?, SEGMENTOCEST=?, TEXTOCEST=?, ATIVO='S' WHERE REPLACE(CEST, '.', '') = ?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, desc);
		ps.setString(2, ncms);
		ps.setString(3, segmento);
		ps.setString(4, texto);
		ps.setString(5, apenasNumeros(cod));
		ps.executeUpdate();
		ps.close();
	}

	private int desativarAusentes(List<String> lista) throws Exception {
		lbStatus.setText("🛑 Desativando obsoletos...");
		// An empty list builds no query, so a file without valid codes leaves every row as it is
		// and reports zero deactivated.
		if (lista.isEmpty())
			return 0;
		// Compara apenas numeros no banco
		String sql = "UPDATE LFCEST SET ATIVO='N' WHERE REPLACE(CEST, '.', '') NOT IN ("
				+ String.join(",", Collections.nCopies(lista.size(), "?")) + ")";
		// Builds one placeholder per code. For example, three codes give NOT IN (?,?,?), bound in
		// list order from index 1.
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < lista.size(); i++)
			ps.setString(i + 1, lista.get(i));
		return ps.executeUpdate();
	}

	private void gerarRelatorioFinal() {
		sObsProc.append(CR).append("----------------------------------------").append(CR);
		sObsProc.append("Data/Hora Final: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dtFim))
				.append(CR);
		sObsProc.append("Total Lidos....: ").append(iTotalLido).append(CR);
		sObsProc.append("Incluidos......: ").append(iIncluido).append(CR);
		sObsProc.append("Alterados......: ").append(iAlterado).append(CR);
		sObsProc.append("Ignorados......: ").append(iIgnorado).append(CR);
		sObsProc.append("Desativados....: ").append(iDesativado).append(CR);
		sObsProc.append("----------------------------------------").append(CR);
		sObsProc.append("Processamento finalizado com sucesso!").append(CR);
		// Called only after a successful run, so a failed import writes no report file.
		escreve(sObsProc.toString());
	}

	/**
	 * Static and takes the report as a parameter. It announces the path, writes the file and opens
	 * it. Failures are only printed, so the import still ends as concluded.
	 */
	public static void escreve(String cont) {
		try {
			String arquivo = Aplicativo.pastaSistema + "/AtualizacaoCEST.txt";
			Funcoes.mensagemInforma(null, "Relatorio gravado em:\n" + arquivo + "\nSera aberto a seguir.");
			Funcoes.gravaArq(arquivo, cont);
			Funcoes.mostraArq(arquivo, "Relatorio de Atualizacao CEST");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btAbrirSite) {

			try {
				String sPastaDownloads = System.getProperty("user.home") + File.separator + "Downloads";

				File pastaDown = new File(sPastaDownloads);
				if (pastaDown.exists() && pastaDown.isDirectory()) {

					// Deletes every earlier Tabela_Cest*.csv in the user's Downloads, so the copy
					// made after the browser download picks up the new file rather than an old
					// one. Failures here only show a message and the link still opens.
					File[] arqsAntigos = pastaDown
							.listFiles((dir, nome) -> nome.startsWith("Tabela_Cest") && nome.toLowerCase().endsWith(".csv"));

					if (arqsAntigos != null) {
						for (File arq : arqsAntigos) {

							arq.delete();

						}
					}
				}
			} catch (Exception e) {

				Funcoes.mensagemInforma(this,
						"Nao foi possivel limpar arquivos antigos: " + e.getMessage());

			}

			try {
				// The copy runs right after the user confirms the message, so the download has to
				// be finished by then. If the browser cannot be opened, no copy is attempted.
				Desktop.getDesktop().browse(URI.create(LINK_CEST));
				Funcoes.mensagemInforma(this, "Baixe o arquivo e clique em OK para copia-lo.");
				copiarArquivoParaPastaSistema();
			} catch (Exception e) {
				Funcoes.mensagemErro(this, "Nao foi possivel abrir o link.");
			}
		} else if (evt.getSource() == btProcessar) {
			// Copies first so the latest download replaces the system copy, then imports whatever
			// file ends up at ARQUIVO_CEST.
			copiarArquivoParaPastaSistema();
			iniciarImportacao();
		}
	}

	/**
	 * Hands the connection to the base dialog. The import uses the inherited con for every
	 * statement, so this must be called before importing.
	 */
	public void setcon(Connection cn) {
		super.setConexao(cn);
	}
}
