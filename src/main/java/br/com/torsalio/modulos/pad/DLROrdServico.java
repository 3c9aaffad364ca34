/*
 * Builds a print-options dialog for a service-order report and exposes the selections through
 * getters. The constructor fills paired label/value vectors and creates radio groups for print
 * mode, layout model, product type and sort order. Each group is seeded from the caller's
 * arguments or a fixed default and laid out, together with a copies field, at fixed coordinates.
 * getOrdem converts the order code into a column expression, and every other getter returns the
 * selected value as it is.
 */
package br.com.torsalio.modulos.pad;

import erp.telas.EEDialogo;

import java.util.Vector;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldPad;

public class DLROrdServico extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JRadioGroup<?, ?> rgOrdem = null;

	private JRadioGroup<?, ?> rgModo = null;

	private JRadioGroup<?, ?> rgVias = null;

	private JRadioGroup<?, ?> rgTipo = null;

	private JLabelPad lbOrdem = new JLabelPad( "Ordenar por:" );

	private JLabelPad lbModo = new JLabelPad( "Modo da impressão:" );

	private JLabelPad lbVias = new JLabelPad( "Quantidade de Vias:" );

	private JLabelPad lbTipo = new JLabelPad( "Tipo de Produtos:" );

	/**
	 * Labels and values are paired by index, so "Referência" at index 2 selects "R"; both vectors
	 * must change together.
	 */
	private Vector<String> vOLabs = new Vector<String>();

	private Vector<String> vOVals = new Vector<String>();

	private Vector<String> vMLabs = new Vector<String>();

	private Vector<String> vMVals = new Vector<String>();

	private Vector<String> vVLabs = new Vector<String>();

	private Vector<String> vVVals = new Vector<String>();

	private Vector<String> vTLabs = new Vector<String>();

	private Vector<String> vTVals = new Vector<String>();

	private JTextFieldPad txtQtdVias = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );
	
	/**
	 * OrdNota, ModoImp and sLayoutOSPad go straight to setVlrString on the order, mode and layout
	 * groups.
	 */
	public DLROrdServico( final String OrdNota, final String ModoImp, final String sLayoutOSPad) {

		super();
		setTitulo( "Ordem do Relatório" );
		setAtribos( 370, 460 );

		vOLabs.addElement( "Item" );
		vOLabs.addElement( "Código" );
		vOLabs.addElement( "Referência" );
		vOLabs.addElement( "Descrição" );
		vOLabs.addElement( "Marca" );

		vOVals.addElement( "I" );
		vOVals.addElement( "C" );
		vOVals.addElement( "R" );
		vOVals.addElement( "D" );
		vOVals.addElement( "M" );

		rgOrdem = new JRadioGroup<String, String>( 2, 3, vOLabs, vOVals );
		rgOrdem.setVlrString( OrdNota );

		vMLabs.addElement( "Grafica" );
		vMLabs.addElement( "Texto" );
		vMVals.addElement( "G" );
		vMVals.addElement( "T" );

		rgModo = new JRadioGroup<String, String>( 1, 2, vMLabs, vMVals );
		rgModo.setVlrString( ModoImp );

		// These options pick layout model 1 to 6 despite the Vias names; the number of copies is
		// the separate txtQtdVias field.
		vVLabs.addElement( "Modelo 1(1 Via-Retrato)" );
		vVLabs.addElement( "Modelo 2(2 Vias-Paisagem)" );
		vVLabs.addElement( "Modelo 3(sem ítens)" );
		vVLabs.addElement( "Modelo 4(1 Via-Paisagem)" );
		vVLabs.addElement( "Modelo 5(Bobina)" );
		vVLabs.addElement( "Modelo 6(Planilha)" );
		vVVals.addElement( "1" );
		vVVals.addElement( "2" );
		vVVals.addElement( "3" );
		vVVals.addElement( "4" );
		vVVals.addElement( "5" );
		vVVals.addElement( "6" );

		rgVias = new JRadioGroup<String, String>( 3, 2, vVLabs, vVVals );
		rgVias.setVlrString( sLayoutOSPad );

		vTLabs.addElement( "Comércio e Serviços juntos" );
		vTLabs.addElement( "Comércio e Serviços separados" );
		vTLabs.addElement( "Somente Comércio" );
		vTLabs.addElement( "Somente Serviços" );

		vTVals.addElement( "1" );
		vTVals.addElement( "2" );
		vTVals.addElement( "3" );
		vTVals.addElement( "4" );

		rgTipo = new JRadioGroup<String, String>( 4, 1, vTLabs, vTVals );
		// Product type starts at "1", commerce and services together.
		rgTipo.setVlrString( "1" );

		adic( lbModo, 7, 10, 130, 15 );
		adic( rgModo, 7, 30, 330, 30 );

		adic( lbVias, 7, 60, 130, 15 );
		adic( rgVias, 7, 80, 330, 65 );

		adic( lbTipo, 7, 150, 130, 15 );
		adic( rgTipo, 7, 170, 330, 85 );

		adic( lbOrdem, 7, 260, 130, 15 );
		adic( rgOrdem, 7, 280, 330, 45 );

		adic( new JLabelPad( "Qtd.Vias:" ), 7, 320, 70, 20 );
		adic( txtQtdVias, 7, 340, 70, 20 );
		// Copies start at 1.
		txtQtdVias.setVlrInteger( 1 );

	}

	public String getOrdem() {

		String sRetorno = "";

		if ( rgOrdem.getVlrString().compareTo( "C" ) == 0 )
			sRetorno = "P.CODPROD";
		else if ( rgOrdem.getVlrString().compareTo( "R" ) == 0 )
			sRetorno = "P.REFPROD";
		else if ( rgOrdem.getVlrString().compareTo( "D" ) == 0 )
			sRetorno = "P.DESCPROD";
		else if ( rgOrdem.getVlrString().compareTo( "M" ) == 0 )
			sRetorno = "P.CODMARCA";
		else if ( rgOrdem.getVlrString().compareTo( "I" ) == 0 )
			sRetorno = "I.CODITOS";

		return sRetorno;
	}

	/**
	 * Returns the mode group's value unfiltered, so any value set on the group comes back as is.
	 */
	public String getModo() {

		return rgModo.getVlrString();
	}

	/**
	 * Returns the layout model code "1" to "6", not a copy count.
	 */
	public String getVias() {

		return rgVias.getVlrString();
	}

	public String getTipo() {

		return rgTipo.getVlrString();
	}

	/**
	 * Reads the copies typed in the integer field as a primitive int.
	 */
	public int getQtdVias() {

		return txtQtdVias.getVlrInteger().intValue();
	}

}
