/*
 * Shows a tax-classification suggestion read from a JSON response in a Swing frame and, on
 * confirmation, saves it as a row of LFCLFISCAL before returning the code to the product screen.
 * The constructor builds the fixed layout. iniciarAnaliseJSON pulls each value out by key and
 * hands all of them to preencherDados, which fills the fields and looks up the NCM description in
 * the database. The getters read the values back from those fields. Confirming runs
 * atualizarClassificacaoFiscal, which inserts or updates the row keyed by company, branch and the
 * digits-only NCM, then passes that code to telaProduto. The inherited connection con and
 * telaProduto are shared by all of these steps, so the frame must be filled before Confirmar is
 * used.
 */
package erp.fiscal;

import erp.base.ECLFiscal;
import erp.base.EProduto;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EAnaliseTributaria extends EFilho implements ActionListener, KeyListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pin = new JPanelPad( 430, 300 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JTextFieldPad txtNCM = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private JTextFieldFK txtDescNCM = new JTextFieldFK( JTextFieldPad.TP_STRING, 200, 0 );

	private JTextFieldPad txtCSTICMS = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

	private JTextFieldPad txtCFOP = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldPad txtOrigem = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldPad txtAliqICMS = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 );

	// campos Fundo de Combate a Pobreza
	private JTextFieldPad txtTemFCP = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

	private JTextFieldPad txtAliqFCP = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 );

	private JTextFieldPad txtCstPis = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtCstCofins = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtConfianca = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private JTextAreaPad txaBaseLegal = new JTextAreaPad();

	private JTextAreaPad txaObservacoes = new JTextAreaPad();

	private JScrollPane spnBase = new JScrollPane( txaBaseLegal );

	private JScrollPane spnObs = new JScrollPane( txaObservacoes );

	private JButton btConfirmar = new JButton( "Confirmar / Usar Dados", Icone.novo( "btOk.gif" ) );

	private JButton btSair = new JButton( "Cancelar", Icone.novo( "btCancelar.gif" ) );

	public boolean DADOS_CONFIRMADOS = false;

	/**
	 * Product screen that receives the saved code on confirmation; it stays null when only
	 * preencherDados is called, and then confirming just saves the row.
	 */
	private EProduto telaProduto = null;

	public EAnaliseTributaria() {

		super( false );
		setTitulo( "Assistente Fiscal IA - Sugestão Tributária" );
		setAtribos( 20, 100, 600, 560 );

		montaTela();

		btConfirmar.addActionListener( this );
		btSair.addActionListener( this );
	}

	/**
	 * Each value is taken from the raw JSON text by key through Funcoes.extrairValorJson. Note the
	 * key mapping: "cfop_venda_dentro_estado" fills the CFOP field and "aliq_icms_interna" fills
	 * the ICMS rate. Base legal, confidence and observations are for display only.
	 */
	public void iniciarAnaliseJSON( String jsonResposta, EProduto telaPai, Connection conexao ) {

		this.telaProduto = telaPai;

		// A connection the frame already has takes precedence; the caller's connection is used
		// only when none is set yet.
		if ( con == null ) {
			con = conexao;
		}

		String ncm = Funcoes.extrairValorJson( jsonResposta, "ncm" );
		String origem = Funcoes.extrairValorJson( jsonResposta, "origem" );
		String cst_icms = Funcoes.extrairValorJson( jsonResposta, "cst_icms" );
		String cfop = Funcoes.extrairValorJson( jsonResposta, "cfop_venda_dentro_estado" );
		String aliq_icms = Funcoes.extrairValorJson( jsonResposta, "aliq_icms_interna" );

		// Pegando os campos da Reforma Tributária
		String tem_fcp = Funcoes.extrairValorJson( jsonResposta, "tem_fcp" );
		String aliq_fcp = Funcoes.extrairValorJson( jsonResposta, "aliq_fcp" );
		String cst_pis = Funcoes.extrairValorJson( jsonResposta, "cst_pis" );
		String cst_cofins = Funcoes.extrairValorJson( jsonResposta, "cst_cofins" );

		String baseLegal = Funcoes.extrairValorJson( jsonResposta, "base_legal" );
		String confianca = Funcoes.extrairValorJson( jsonResposta, "confianca" );
		String obs = Funcoes.extrairValorJson( jsonResposta, "observacoes" );

		// Preenche a tela: O preencherDados vai usar o "ncm" para devolver a descrição
		preencherDados( ncm, origem, cst_icms, cfop, aliq_icms, tem_fcp, aliq_fcp, cst_pis, cst_cofins, baseLegal, confianca, obs );
	}

	/**
	 * Every input is placed at absolute coordinates on pin, inside the 600x560 frame set in the
	 * constructor, and the two buttons sit right-aligned in the footer panel to the south.
	 */
	private void montaTela() {

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btConfirmar.setPreferredSize( new Dimension( 230, 30 ) );
		btSair.setPreferredSize( new Dimension( 120, 30 ) );

		JPanelPad pnBotoesDir = new JPanelPad( new FlowLayout( FlowLayout.RIGHT ) );
		pnBotoesDir.add( btConfirmar );
		pnBotoesDir.add( btSair );

		pnRod.setPreferredSize( new Dimension( 350, 40 ) );
		pnRod.add( pnBotoesDir, BorderLayout.EAST );
		pnRod.setBorder( BorderFactory.createEtchedBorder() );

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pin, BorderLayout.CENTER );

		// Título
		JLabelPad lbTitulo = new JLabelPad( "Verifique a sugestão gerada pela Inteligência Artificial:", JLabelPad.CENTER );
		lbTitulo.setOpaque( true );
		lbTitulo.setBorder( BorderFactory.createEtchedBorder() );
		pin.adic( lbTitulo, 7, 5, 570, 20 );

		// ----------------------------------------------------
		// LINHA 1: NCM e DESCRIÇÃO DA NCM
		// ----------------------------------------------------
		pin.adic( new JLabelPad( "NCM Sugerido" ), 10, 35, 100, 20 );
		pin.adic( txtNCM, 10, 55, 100, 20 );

		pin.adic( new JLabelPad( "Descrição da NCM Sugerido" ), 113, 35, 454, 20 );
		pin.adic( txtDescNCM, 113, 55, 454, 20 );

		// ----------------------------------------------------
		// LINHA 2: CFOP, ORIGEM, CST/CSOSN, ALIQ ICMS
		// ----------------------------------------------------
		pin.adic( new JLabelPad( "CFOP(Venda UF)" ), 10, 75, 100, 20 );
		pin.adic( txtCFOP, 10, 95, 100, 20 );

		pin.adic( new JLabelPad( "Origem" ), 113, 75, 50, 20 );
		pin.adic( txtOrigem, 113, 95, 50, 20 );

		pin.adic( new JLabelPad( "CST/CSOSN" ), 166, 75, 80, 20 );
		pin.adic( txtCSTICMS, 166, 95, 80, 20 );

		pin.adic( new JLabelPad( "Alíq.ICMS(%)" ), 249, 75, 80, 20 );
		pin.adic( txtAliqICMS, 249, 95, 80, 20 );

		// ----------------------------------------------------
		// LINHA 3: CAMPOS DA REFORMA (FCP, PIS, COFINS)
		// ----------------------------------------------------
		pin.adic( new JLabelPad( "Tem FCP?" ), 10, 115, 75, 20 );
		pin.adic( txtTemFCP, 10, 135, 75, 20 );

		pin.adic( new JLabelPad( "Alíq.FCP(%)" ), 88, 115, 80, 20 );
		pin.adic( txtAliqFCP, 88, 135, 80, 20 );

		pin.adic( new JLabelPad( "CST PIS" ), 10, 155, 80, 20 );
		pin.adic( txtCstPis, 10, 175, 80, 20 );

		pin.adic( new JLabelPad( "CST COFINS" ), 93, 155, 80, 20 );
		pin.adic( txtCstCofins, 93, 175, 80, 20 );

		// ----------------------------------------------------
		// LINHA 4: BASE LEGAL
		// ----------------------------------------------------
		pin.adic( new JLabelPad( "Base Legal:" ), 10, 195, 400, 20 );
		pin.adic( spnBase, 10, 215, 560, 100 );
		txaBaseLegal.setLineWrap( true );
		txaBaseLegal.setWrapStyleWord( true );
		// The base-legal and observation areas are read-only, and no getter reads them, so their
		// text never reaches the database.
		txaBaseLegal.setEditable( false );

		// ----------------------------------------------------
		// LINHA 5: OBSERVAÇÕES
		// ----------------------------------------------------
		pin.adic( new JLabelPad( "Observações e Hipóteses da IA (Reforma Tributária):" ), 10, 315, 400, 20 );
		pin.adic( spnObs, 10, 335, 560, 140 );
		txaObservacoes.setLineWrap( true );
		txaObservacoes.setWrapStyleWord( true );
		txaObservacoes.setEditable( false );

		// Confidence is shown only as a coloured label; nothing reads it back when saving.
		txtConfianca.setEditable( false );
		txtNCM.setForeground( Color.BLUE );
		txtNCM.setFont( new Font( null, Font.BOLD, 14 ) );

		setPrimeiroFoco( btConfirmar );
	}

	/**
	 * Also serves as a direct entry point, so it falls back to Aplicativo.con when no connection
	 * was set. It expects confianca to be non-null, because its value is upper-cased and trimmed
	 * without a check.
	 */
	public void preencherDados( String ncm, String origem, String cstICMS, String cfop, String aliqICMS, String temFCP, String aliqFCP, String cstPis, String cstCofins, String baseLegal, String confianca, String obs ) {

		if ( con == null ) {
			con = Aplicativo.con;
		}

		txtNCM.setVlrString( ncm );

		// Busca a descrição da NCM direto no banco
		txtDescNCM.setVlrString( erp.base.ECLFiscal.buscaDescricaoNCM( con, ncm ) );

		txtOrigem.setVlrString( origem );
		txtCSTICMS.setVlrString( cstICMS );
		txtCFOP.setVlrString( cfop );

		// The rate is normalised before parsing: " 18,5 " becomes "18.5" and loads as 18.5. Text
		// such as "abc" throws NumberFormatException, sets 0.00 and prints the raw value. Null or
		// blank input also gives 0.00, so getAliqICMS always has a number to bind.
		if ( aliqICMS != null && !aliqICMS.trim().isEmpty() ) {
			try {
				// 1. Remove espaços em branco e troca vírgula por ponto (padrão Java)
				String sValICMS = aliqICMS.trim().replace(",", ".");

				// 2. Carrega com TODAS as casas decimais vindas da IA usando BigDecimal
				txtAliqICMS.setVlrBigDecimal( new BigDecimal(sValICMS) );

			} catch ( Exception e ) {
				txtAliqICMS.setVlrBigDecimal( new BigDecimal("0.00") );
				System.out.println("Erro ao converter aliqICMS vinda da IA: " + aliqICMS);
			}
		}
		else {
			txtAliqICMS.setVlrBigDecimal( new BigDecimal("0.00") );
		}

        // 1. CAMPO FCP (SIM/NÃO)
        txtTemFCP.setVlrString( "true".equalsIgnoreCase( temFCP ) ? "SIM" : "NÃO" );

        // Parsed the same way as the ICMS rate, but a failure is not logged. This rate is only
        // displayed and is not written by atualizarClassificacaoFiscal.
        if ( aliqFCP != null && !aliqFCP.trim().isEmpty() ) {
            try {
                // 1. Remove espaços em branco e troca vírgula por ponto (padrão Java)
                String sValFCP = aliqFCP.trim().replace(",", ".");

                // 2. Carrega com TODAS as casas decimais vindas da IA no campo decimal
                txtAliqFCP.setVlrBigDecimal( new BigDecimal(sValFCP) );
            } catch ( Exception e ) {
                txtAliqFCP.setVlrBigDecimal( new BigDecimal("0.00") );
            }
        }
        else {
        	txtAliqFCP.setVlrBigDecimal( new BigDecimal("0.00") );
        }

		// 2. CAMPOS DA REFORMA
		txtCstPis.setVlrString( cstPis );
		txtCstCofins.setVlrString( cstCofins );

		// 3. CONFIANÇA E OBSERVAÇÕES
		txtConfianca.setVlrString( confianca.toUpperCase() );
		txaObservacoes.setText( obs );

		// The colour is chosen from the trimmed value: BAIXA gives red; MEDIA, or MÉDIA with the
		// accent, gives orange (200,100,0). Any other value, including ALTA or an empty string,
		// gives green.
		if ( "BAIXA".equalsIgnoreCase( confianca.trim() ) ) {
			txtConfianca.setForeground( Color.RED );
		}
		else if ( "MEDIA".equalsIgnoreCase( confianca.trim() ) || "MÉDIA".equalsIgnoreCase( confianca.trim() ) ) {
			txtConfianca.setForeground( new Color( 200, 100, 0 ) );
		}
		else {
			txtConfianca.setForeground( new Color( 0, 150, 0 ) );
		}
	}

	// --- MÉTODOS PÚBLICOS (GETTERS) ---

	public String getCodFisc() {
		// Drops every non-digit so that "8471.30.12" becomes "84713012". This digits-only form is
		// the CODFISC key and the CODNCM value used when saving and when notifying the product
		// screen.
		return txtNCM.getVlrString().replaceAll( "\\D+", "" ); // Retorna apenas números
	}

	public String getDescFisc() {
		return txtDescNCM.getVlrString();
	}

	public String getNCM() {
		// Unlike getCodFisc, this returns the NCM as typed, with any dots kept.
		return txtNCM.getVlrString();
	}

	public String getCSTICMS() {
		return txtCSTICMS.getVlrString();
	}

	public BigDecimal getAliqICMS() {
		return txtAliqICMS.getVlrBigDecimal();
	}

	public String getOrigem() {
		return txtOrigem.getVlrString();
	}

	public String getCFOP() {
		return txtCFOP.getVlrString();
	}

	// GETTERS DA REFORMA
	public String getCSTPis() {
		return txtCstPis.getVlrString();
	}

	public String getCSTCofins() {
		return txtCstCofins.getVlrString();
	}

	/**
	 * True only when the field holds SIM, ignoring case and surrounding spaces, which mirrors the
	 * SIM/NÃO text written by preencherDados.
	 */
	public boolean getTemFCP() {
		String valor = txtTemFCP.getVlrString();
		if ( valor != null && valor.trim().equalsIgnoreCase( "SIM" ) ) {
			return true;
		}
		return false;
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {

		// The row is saved before the product screen is given the code. The frame closes and the
		// code is handed over even when the save stopped early or failed, because
		// atualizarClassificacaoFiscal reports its own problems and returns normally.
		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btConfirmar ) {

			// 1. Faz a gravação real no banco de dados (INSERT OU UPDATE)
			atualizarClassificacaoFiscal();

			// 2. Envia o código para a tela de produtos
			if ( telaProduto != null ) {
				telaProduto.receberClassificacaoFiscal( getCodFisc() );
			}

			dispose();
		}
	}

	/**
	 * Writes the frame's values as one LFCLFISCAL row for the current company and the master
	 * branch of LFCLFISCAL. The row is updated if one already exists for that NCM and inserted
	 * otherwise. Any exception, including a null CST that fails on length(), is caught below and
	 * shown to the user.
	 */
	private void atualizarClassificacaoFiscal() {

		try {
			String codFisc = getCodFisc();
			String descFisc = getDescFisc();
			BigDecimal aliqFisc = getAliqICMS();
			String origFisc = getOrigem();
			String cstICMSIA = getCSTICMS();

			// PIS e COFINS da IA
			String cstPisSai = getCSTPis();
			String cstCofinsSai = getCSTCofins();

			// INCIDEFCP is stored as the flag S or N.
			String incideFCP = getTemFCP() ? "S" : "N";

			// 1. Converte para extrair o CST
			String codTratTrib = cstICMSIA;
			String csosn = cstICMSIA;

			// A three-character code is treated as a CSOSN: for example "102" is kept as CSOSN and
			// converted to a CST for CODTRATTRIB. Any other length, such as "00", is treated as a
			// CST and converted to a CSOSN. Both columns are always written.
			if ( cstICMSIA.length() == 3 ) {
				codTratTrib = FuncoesProdutos.converterCsosnParaCst( cstICMSIA );
			}
			else {
				csosn = FuncoesProdutos.converterCstParaCsosn( cstICMSIA );
			}

			// 2. Deduz o Tipo Fiscal e Regra
			String tipoFisc = FuncoesProdutos.getTipoFiscPorCST( con, codTratTrib );
			// The fiscal type is looked up from the CST, and the rule from that type. If either
			// lookup returns null, the user is told and nothing is written.
			String codRegra = FuncoesProdutos.getRegraFiscalPorTipo( con, tipoFisc );

			if ( tipoFisc == null || codRegra == null ) {
				Funcoes.mensagemInforma( this, "Não foi possível encontrar o Tipo Fiscal (" + tipoFisc + ") ou Regra Fiscal no sistema para o CST " + codTratTrib + ".\nVerifique o cadastro de Tratamento Tributário." );
				return;
			}

			// 3. Converte os CST de SAÍDA (PIS/COFINS) da IA para ENTRADA usando o utilitário centralizado
			String cstPisEnt = erp.funcoes.FuncoesProdutos.deduzirCstEntradaPisCofins( cstPisSai );
			String cstCofinsEnt = erp.funcoes.FuncoesProdutos.deduzirCstEntradaPisCofins( cstCofinsSai );

			// 4. Verifica se o NCM já está cadastrado
			boolean existe = false;
			// The existence check uses the same three key values as the UPDATE's WHERE clause, so
			// it decides between the two statements for exactly the row that will be written.
			PreparedStatement psCheck = con.prepareStatement( "SELECT 1 FROM LFCLFISCAL WHERE CODEMP=? AND CODFILIAL=? AND CODFISC=?" );
			psCheck.setInt( 1, Aplicativo.iCodEmp );
			psCheck.setInt( 2, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
			psCheck.setString( 3, codFisc );

			ResultSet rsCheck = psCheck.executeQuery();
			if ( rsCheck.next() ) {
				existe = true;
			}
			rsCheck.close();
			psCheck.close();

			PreparedStatement ps = null;

			// The UPDATE leaves ALIQIBS, ALIQCBS, ALIQIS, ALIQIIFISC, TPREDICMSFISC, ATIVOFISC and
			// CODNCM as they are; only an INSERT sets them. Its 19 placeholders are bound in
			// column order by the running index i, so adding a column means inserting its setter
			// at the matching position.
			if ( existe ) {
				// --- HÁ EXISTENTE: FAZ O UPDATE ---
				StringBuilder sqlUpd = new StringBuilder();
				sqlUpd.append( "UPDATE LFCLFISCAL SET " );
				sqlUpd.append( "DESCFISC=?, TIPOFISC=?, ALIQFISC=?, " );
				sqlUpd.append( "CODEMPRA=?, CODFILIALRA=?, CODREGRA=?, ORIGFISC=?, " );
				sqlUpd.append( "CODEMPTT=?, CODFILIALTT=?, CODTRATTRIB=?, CSOSN=?, " );
				sqlUpd.append( "CSTPISSAI=?, CSTCOFINSSAI=?, CSTPISENT=?, CSTCOFINSENT=?, INCIDEFCP=? " );
				sqlUpd.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODFISC=?" );

				ps = con.prepareStatement( sqlUpd.toString() );
				int i = 1;
				ps.setString( i++, descFisc );
				ps.setString( i++, tipoFisc );
				ps.setBigDecimal( i++, aliqFisc );
				ps.setInt( i++, Aplicativo.iCodEmp );
				// The rule and tax-treatment references share the company code but take the master
				// branch of their own tables, not the branch of LFCLFISCAL.
				ps.setInt( i++, ListaCampos.getMasterFilial( "LFREGRAFISCAL" ) );
				ps.setString( i++, codRegra );
				ps.setString( i++, origFisc );
				ps.setInt( i++, Aplicativo.iCodEmp );
				ps.setInt( i++, ListaCampos.getMasterFilial( "LFTRATTRIB" ) );
				ps.setString( i++, codTratTrib );
				ps.setString( i++, csosn );
				ps.setString( i++, cstPisSai );
				ps.setString( i++, cstCofinsSai );
				ps.setString( i++, cstPisEnt );
				ps.setString( i++, cstCofinsEnt );
				ps.setString( i++, incideFCP );
				// Where
				ps.setInt( i++, Aplicativo.iCodEmp );
				ps.setInt( i++, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
				ps.setString( i++, codFisc );
			}
			else {
				// --- NÃO HÁ EXISTENTE: FAZ O INSERT ---
				StringBuilder sqlIns = new StringBuilder();
				sqlIns.append( "INSERT INTO LFCLFISCAL (" );
				sqlIns.append( "CODEMP, CODFILIAL, CODFISC, DESCFISC, TIPOFISC, ALIQFISC, " );
				sqlIns.append( "CODEMPRA, CODFILIALRA, CODREGRA, ORIGFISC, " );
				sqlIns.append( "ALIQIBS, ALIQCBS, ALIQIS, ALIQIIFISC, " );
				sqlIns.append( "CODEMPTT, CODFILIALTT, CODTRATTRIB, CSOSN, " );
				sqlIns.append( "CSTPISSAI, CSTCOFINSSAI, CSTPISENT, CSTCOFINSENT, INCIDEFCP, " );
				// Campos fixos: redução 'B' e registro ativo
				sqlIns.append( "TPREDICMSFISC, ATIVOFISC, CODNCM) " );
				// Twenty-four placeholders plus the literals 'B' and 'S' fill the 26 listed
				// columns. The index i must follow the column list exactly, with CODNCM bound
				// last.
				sqlIns.append( "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'B', 'S', ?)" );

				ps = con.prepareStatement( sqlIns.toString() );
				int i = 1;
				// IDs
				ps.setInt( i++, Aplicativo.iCodEmp );
				ps.setInt( i++, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
				ps.setString( i++, codFisc );
				// Descrição, tipo e alíquota
				ps.setString( i++, descFisc );
				ps.setString( i++, tipoFisc );
				ps.setBigDecimal( i++, aliqFisc );
				// Regra
				ps.setInt( i++, Aplicativo.iCodEmp );
				ps.setInt( i++, ListaCampos.getMasterFilial( "LFREGRAFISCAL" ) );
				ps.setString( i++, codRegra );
				ps.setString( i++, origFisc );
				// Alíquotas IBS, CBS, IS e II zeradas
				ps.setBigDecimal( i++, new BigDecimal( 0 ) );
				ps.setBigDecimal( i++, new BigDecimal( 0 ) );
				ps.setBigDecimal( i++, new BigDecimal( 0 ) );
				ps.setBigDecimal( i++, new BigDecimal( 0 ) );
				// Tratamento
				ps.setInt( i++, Aplicativo.iCodEmp );
				ps.setInt( i++, ListaCampos.getMasterFilial( "LFTRATTRIB" ) );
				ps.setString( i++, codTratTrib );
				ps.setString( i++, csosn );
				// PIS/COFINS E FCP
				ps.setString( i++, cstPisSai );
				ps.setString( i++, cstCofinsSai );
				ps.setString( i++, cstPisEnt );
				ps.setString( i++, cstCofinsEnt );
				ps.setString( i++, incideFCP );

				// CODNCM: usa o código fiscal como NCM
				ps.setString(i++, codFisc);
			}

			ps.executeUpdate();
			ps.close();

			// With auto-commit on, executeUpdate has already committed, so an explicit commit is
			// needed only when the connection is in manual mode.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		}
		catch ( Exception e ) {
			// The error dialog receives the connection and the exception; afterwards the method
			// returns normally, so actionPerformed goes on to notify and close.
			Funcoes.mensagemErro( this, "Erro ao gravar a Classificação Fiscal gerada pela IA!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}

	@Override
	public void keyPressed( KeyEvent kevt ) {

		// Escape and Enter use doClick, so they follow the same actionPerformed path as clicking
		// Cancelar or Confirmar, including the save.
		if ( kevt.getKeyCode() == KeyEvent.VK_ESCAPE ) {
			btSair.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
			btConfirmar.doClick();
		}
	}

	@Override
	public void keyReleased( KeyEvent kevt ) {

	}

	@Override
	public void keyTyped( KeyEvent kevt ) {

	}
}
