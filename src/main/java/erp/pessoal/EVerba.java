/*
 * Maintains payroll item records (table VERBA, prefix RH) on an EDados form. Each record holds a
 * code and description, a characteristic, a value or factor, a block of yes/no incidence flags and
 * the item's role in the payroll calculation. Each control added with adicCampo or adicDB is bound
 * to the column named in that call, and setListaCampos ties them all to the form's lcCampos.
 * actionPerformed handles the print and preview buttons and then passes every event to the
 * superclass. setConexao hands the connection to both the form and lcVerba.
 */
package erp.pessoal;

import erp.telas.EDados;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.util.Vector;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EVerba extends EDados {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds at most three digits, which fits the 001 to 990 code ranges shown in the note under
	 * the description.
	 */
	private final JTextFieldPad txtCodVerba = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );

	private JTextFieldPad txtDescVerba = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * A double field of 15 positions with 5 decimals, so it can store a factor as well as a money
	 * value.
	 */
	private JTextFieldPad txtValor = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 5 );

	/**
	 * Each flag writes S when checked and N when not, into the column named in its adicDB call.
	 */
	private JCheckBoxPad cbIR = new JCheckBoxPad( "Incide sobre IR?", "S", "N" );

	private JCheckBoxPad cbINSS = new JCheckBoxPad( "Incide sobre INSS?", "S", "N" );

	private JCheckBoxPad cbFGTS = new JCheckBoxPad( "Incide sobre FGTS?", "S", "N" );

	private JCheckBoxPad cbAjudaCusto = new JCheckBoxPad( "Incide sobre Ajuda de Custo?", "S", "N" );

	private JCheckBoxPad cbRendTribut = new JCheckBoxPad( "\u00c9 Rendimento Tributado?", "S", "N" );

	private JCheckBoxPad cbAdicInsalub = new JCheckBoxPad( "Adicional de Insalubridade?", "S", "N" );

	private JCheckBoxPad cbDescansoSem = new JCheckBoxPad( "Incide sobre Descanso Semanal?", "S", "N" );

	private JCheckBoxPad cbAdicPericul = new JCheckBoxPad( "Adicional de Periculosidade?", "S", "N" );

	private JCheckBoxPad cbCalc13Sal = new JCheckBoxPad( "Incide sobre Calculo do 13\u00ba Sal\u00e1rio?", "S", "N" );

	private JCheckBoxPad cbGeraRAIS = new JCheckBoxPad( "Participa da gera\u00e7\u00e3o da RAIS?", "S", "N" );

	private JCheckBoxPad cbPensaoAlim = new JCheckBoxPad( "Incide sobre Pens\u00e3o Aliment\u00edcia?", "S", "N" );

	private JCheckBoxPad cbSalarioFam = new JCheckBoxPad( "Incide sobre Sal\u00e1rio Fam\u00edlia?", "S", "N" );

	private JCheckBoxPad cbBaseAnuenio = new JCheckBoxPad( "Base para Anu\u00eanio?", "S", "N" );

	private JCheckBoxPad cbBaseBienio = new JCheckBoxPad( "Base para Bi\u00eanio?", "S", "N" );

	private JCheckBoxPad cbBaseTrienio = new JCheckBoxPad( "Base para Tri\u00eanio?", "S", "N" );

	private JCheckBoxPad cbBaseQuinq = new JCheckBoxPad( "Base para Quinqu\u00eanio?", "S", "N" );

	private JCheckBoxPad cbBaseGremio = new JCheckBoxPad( "Base para Gr\u00eamio?", "S", "N" );

	private JCheckBoxPad cbParticFerias = new JCheckBoxPad( "Participa do calculo de F\u00e9rias?", "S", "N" );

	private JCheckBoxPad cbParticQuitac = new JCheckBoxPad( "Participa do calculo de Quita\u00e7\u00e3o?", "S", "N" );

	private JCheckBoxPad cbHoraExtCFixo = new JCheckBoxPad( "\u00c9 C\u00f3digo Fixo de Hora Extra?", "S", "N" );

	private JCheckBoxPad cbFaltasCFixo = new JCheckBoxPad( "\u00c9 C\u00f3digo Fixo de Faltas?", "S", "N" );

	private JCheckBoxPad cbCaixaPrev = new JCheckBoxPad( "Incide sobre Caixa de Previd\u00eancia?", "S", "N" );

	private JCheckBoxPad cbAdicSalBruto = new JCheckBoxPad( "Adiciona ao Sal\u00e1rio Bruto?", "S", "N" );

	private JCheckBoxPad cbIncideSalBruto = new JCheckBoxPad( "Incide SalBruto?", "S", "N" );

	private final ListaCampos lcVerba = new ListaCampos( this, "VE" );

	/**
	 * Both combos are built in montaTela and bound to database columns through adicDB.
	 */
	private JComboBoxPad cbCaracteristica = null;

	private JComboBoxPad cbSistVerba = null;

	public EVerba() {

		// false: the screen can neither be resized nor maximized.
		super( false );

		setTitulo( "Cadastro de Verbas" );

		setAtribos( 50, 50, 520, 500 );

		montaTela();

		// The form listens to its own print buttons; actionPerformed tells them apart by event
		// source.
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );

		setImprimir( true );
	}

	private void montaListaCampos() {

		lcVerba.add( new GuardaCampo( txtCodVerba, "CodVerba", "C\u00f3d.Verba", ListaCampos.DB_PK, true ) );
		lcVerba.add( new GuardaCampo( txtDescVerba, "DescVerba", "Descri\u00e7\u00e3o da Verba", ListaCampos.DB_SI, false ) );
		lcVerba.add( new GuardaCampo( cbIR, "IR", "IR?", ListaCampos.DB_SI, false ) );
		lcVerba.montaSql( false, "VERBA", "RH" );
		lcVerba.setQueryCommit( false );
		lcVerba.setReadOnly( true );
		txtCodVerba.setTabelaExterna( lcVerba );

		txtCodVerba.setFK( true );
	}

	private void montaTela() {

		// Code and description are both added with a last argument of true; the code is the
		// primary key of the VERBA table.
		adicCampo( txtCodVerba, 7, 20, 60, 20, "CodVerba", "C\u00f3d.Verba", ListaCampos.DB_PK, true );
		adicCampo( txtDescVerba, 70, 20, 410, 20, "DescVerba", "Descri\u00e7\u00e3o da Verba", ListaCampos.DB_SI, true );

		// The range note is a plain label and is not bound to any column.
		adic( new JLabelPad( "(001 a 490 - Proventos / 500 - 990 - Descontos)" ), 7, 40, 340, 20 );

        Vector<String> vLabsCtb1 = new Vector<String>();
        Vector<String> vValsCtb1 = new Vector<String>();
        vLabsCtb1.addElement( "Verba Fixa" );
        vLabsCtb1.addElement( "Verba Valor Credor" );
        vLabsCtb1.addElement( "Verba Hora Credora" );
        vLabsCtb1.addElement( "Verba Percentual Credor" );
        vLabsCtb1.addElement( "Verba Valor Devedor" );
        vLabsCtb1.addElement( "Verba Hora Devedor" );
        vLabsCtb1.addElement( "Verba Percentual Devedor" );
        // Stored codes are the digits 0 to 6 in the same order as the labels, so Verba Fixa stores
        // 0 and Verba Percentual Devedor stores 6.
        vValsCtb1.addElement( "0" );
        vValsCtb1.addElement( "1" );
        vValsCtb1.addElement( "2" );
        vValsCtb1.addElement( "3" );
        vValsCtb1.addElement( "4" );
        vValsCtb1.addElement( "5" );
        vValsCtb1.addElement( "6" );

		cbCaracteristica = new JComboBoxPad( vLabsCtb1, vValsCtb1, JComboBoxPad.TP_STRING, 1, 0 );
		// Stores the selected digit in the Caracteristica column.
		adicDB( cbCaracteristica, 7, 80, 200, 20, "Caracteristica", "Caracteristica", false );

		adicCampo( txtValor, 257, 80, 90, 20, "Valor", "Valor/Fator", ListaCampos.DB_SI, false );

		// Flags are laid out two per row, the left one at x 7 and the right one at x 257, with
		// each row 20 pixels below the one before.
		adicDB( cbIR, 7, 100, 240, 20, "IR", "", true );
		adicDB( cbINSS, 257, 100, 240, 20, "INSS", "", true );
		adicDB( cbFGTS, 7, 120, 240, 20, "FGTS", "", true );
		adicDB( cbAjudaCusto, 257, 120, 240, 20, "AjudaCusto", "", true );
		adicDB( cbRendTribut, 7, 140, 240, 20, "RendTribut", "", true );
		adicDB( cbAdicInsalub, 257, 140, 240, 20, "AdicInsalub", "", true );
		adicDB( cbDescansoSem, 7, 160, 240, 20, "DescansoSem", "", true );
		adicDB( cbAdicPericul, 257, 160, 240, 20, "AdicPericul", "", true );
		adicDB( cbCalc13Sal, 7, 180, 240, 20, "Calc13Sal", "", true );
		adicDB( cbGeraRAIS, 257, 180, 240, 20, "GeraRAIS", "", true );
		adicDB( cbPensaoAlim, 7, 200, 240, 20, "PensaoAlim", "", true );
		adicDB( cbSalarioFam, 257, 200, 240, 20, "SalarioFam", "", true );
		adicDB( cbBaseAnuenio, 7, 220, 240, 20, "BaseAnuenio", "", true );
		adicDB( cbBaseBienio, 257, 220, 240, 20, "BaseBienio", "", true );
		adicDB( cbBaseTrienio, 7, 240, 240, 20, "BaseTrienio", "", true );
		adicDB( cbBaseQuinq, 257, 240, 240, 20, "BaseQuinq", "", true );
		adicDB( cbBaseGremio, 7, 260, 240, 20, "BaseGremio", "", true );
		adicDB( cbParticFerias, 257, 260, 240, 20, "ParticFerias", "", true );
		adicDB( cbParticQuitac, 7, 280, 240, 20, "ParticQuitac", "", true );
		adicDB( cbHoraExtCFixo, 257, 280, 240, 20, "HoraExtCFixo", "", true );
		adicDB( cbFaltasCFixo, 7, 300, 240, 20, "FaltasCFixo", "", true );
		adicDB( cbCaixaPrev, 257, 300, 240, 20, "CaixaPrev", "", true );
		adicDB( cbAdicSalBruto, 7, 320, 240, 20, "AdicSalBruto", "", true );

		Vector<String> vLabsSist = new Vector<String>();
		Vector<String> vValsSist = new Vector<String>();

		/* Funcao da verba no calculo da folha; '' e verba comum. */
		for ( String[] sv : new String[][] {
				{ "Verba comum", "" },
				{ "Sal\u00e1rio", "SAL" },
				{ "Sal\u00e1rio-fam\u00edlia", "SFA" },
				{ "Insalubridade", "INS" },
				{ "Periculosidade", "PER" },
				{ "Hora extra 50%", "HE5" },
				{ "Hora extra 100%", "H10" },
				{ "Faltas", "FAL" },
				{ "Pens\u00e3o aliment\u00edcia", "PEN" },
				{ "Vale-transporte", "VT" },
				{ "INSS", "INSS" },
				{ "IRRF", "IRRF" } } ) {
			// Index 0 of each pair is the label shown and index 1 is the code stored in SistVerba.
			vLabsSist.addElement( sv[ 0 ] );
			vValsSist.addElement( sv[ 1 ] );
		}

		// Width 4 fits the longest codes, INSS and IRRF.
		cbSistVerba = new JComboBoxPad( vLabsSist, vValsSist, JComboBoxPad.TP_STRING, 4, 0 );
		adicDB( cbSistVerba, 7, 360, 240, 20, "SistVerba", "Fun\u00e7\u00e3o no c\u00e1lculo da folha", false );

		// Runs last in montaTela, after every bound control has been added, and binds them to the
		// VERBA table with the RH prefix.
		setListaCampos( true, "VERBA", "RH" );
		lcCampos.setQueryInsert( false );

	}

	/**
	 * Print and preview go to imprimir by event source; super.actionPerformed still runs for every
	 * event, these two included, so the base form keeps its own handling.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btPrevimp ) {
			imprimir( true );
		}
		else if ( evt.getSource() == btImp ) {
			imprimir( false );
		}

		super.actionPerformed( evt );

	}

	private void imprimir( boolean bVisualizar ) {

	}

	/**
	 * Both the form's own list and lcVerba need the connection before any query runs.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcVerba.setConexao( cn );
	}

}
