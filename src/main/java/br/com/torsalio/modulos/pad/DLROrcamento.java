/*
 * Builds a print-options dialog for a quote report and returns the chosen options through getters.
 * The constructor fills paired label/value vectors, creates one radio group per option with a
 * starting value, and places the controls at fixed coordinates. The arch group is placed only for
 * one system/module pair. getOrdem turns the order code into a column expression, while the other
 * getters return the selected values as they are.
 */
package br.com.torsalio.modulos.pad;

import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.util.Vector;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldPad;

public class DLROrcamento extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JRadioGroup<?, ?> rgOrdem = null;

	private JRadioGroup<?, ?> rgModo = null;

	private JRadioGroup<?, ?> rgModelos = null;

	private JRadioGroup<?, ?> rgArcada = null;

	private JLabelPad lbOrdem = new JLabelPad( "Ordenar por:" );

	private JLabelPad lbModo = new JLabelPad( "Modo da impressão:" );

	private JLabelPad lbModelos = new JLabelPad( "Modelo:" );

	private JLabelPad lbArcada = new JLabelPad( "Arcada:" );

	/**
	 * Each labels vector pairs by position with the values vector after it, so index 0 of vOLabs
	 * ("Item") selects value "I". Adding an option needs an entry in both vectors at the same
	 * index.
	 */
	private Vector<String> vOLabs = new Vector<String>();

	private Vector<String> vOVals = new Vector<String>();

	private Vector<String> vMLabs = new Vector<String>();

	private Vector<String> vMVals = new Vector<String>();

	private Vector<String> vMdLabs = new Vector<String>();

	private Vector<String> vMdVals = new Vector<String>();

	private Vector<String> vArcLabs = new Vector<String>();

	private Vector<String> vArcVals = new Vector<String>();

	private JTextFieldPad txtQtdVias = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );

	/**
	 * Set by the caller, these decide which product column getOrdem uses for the Code option; the
	 * reference check comes first, so it wins when both are true.
	 */
	private boolean bUsaRefProd = false;

	private boolean bUsaBarrProd = false;

	public DLROrcamento( final String OrdImp, final String TipoImp, final boolean bUsaRefProd, final boolean bUsaBarrProd ) {

		super();
		setTitulo( "Ordem do Relatório" );
		setAtribos( 370, 370 );

		this.bUsaRefProd = bUsaRefProd;
		this.bUsaBarrProd = bUsaBarrProd;

		vOLabs.addElement( "Item" );
		vOLabs.addElement( "Código" );
		vOLabs.addElement( "Descrição" );
		vOLabs.addElement( "Marca" );

		vOVals.addElement( "I" );
		vOVals.addElement( "C" );
		vOVals.addElement( "D" );
		vOVals.addElement( "M" );

		rgOrdem = new JRadioGroup<String, String>( 2, 2, vOLabs, vOVals );
		// OrdImp is passed straight to the group, while TipoImp below falls back to "G" when null.
		rgOrdem.setVlrString( OrdImp );

		vMLabs.addElement( "Grafica" );
		vMLabs.addElement( "Texto" );
		vMVals.addElement( "G" );
		vMVals.addElement( "T" );

		rgModo = new JRadioGroup<String, String>( 1, 2, vMLabs, vMVals );
		rgModo.setVlrString( TipoImp == null ? "G" : TipoImp );

		vMdLabs.addElement( "Modelo 1(Selecionado)" );
		vMdLabs.addElement( "Modelo 2(2 Vias)" );
		vMdLabs.addElement( "Modelo 3(Bobina)" );

		vMdVals.addElement( "1" );
		vMdVals.addElement( "2" );
		vMdVals.addElement( "3" );

		rgModelos = new JRadioGroup<String, String>( 2, 2, vMdLabs, vMdVals );
		// The model always starts at "1", whatever the caller passed.
		rgModelos.setVlrString( "1" );

		vArcLabs.addElement( "Infantil" );
		vArcLabs.addElement( "Adulto" );

		vArcVals.addElement( "I" );
		vArcVals.addElement( "A" );

		rgArcada = new JRadioGroup<String, String>( 1, 2, vArcLabs, vArcVals );
		rgArcada.setVlrString( "A" );

		adic( lbModo, 7, 10, 120, 15 );
		adic( rgModo, 7, 30, 330, 30 );

		adic( lbModelos, 7, 70, 100, 15 );
		adic( rgModelos, 7, 90, 330, 50 );

		adic( lbOrdem, 7, 150, 80, 15 );
		adic( rgOrdem, 7, 170, 330, 45 );

		adic( new JLabelPad( "Qtd.Vias:" ), 7, 215, 70, 20 );
		adic( txtQtdVias, 7, 235, 70, 20 );
		// The copies field starts at 1.
		txtQtdVias.setVlrInteger( 1 );
		
		// The arch group is added to the dialog only for system 2, module 25, but rgArcada is
		// always built, so getArcada still returns its default "A" when the group is not shown.
		if(Aplicativo.iCodSis==2 
				&& Aplicativo.iCodModu==25){
			
			adic( lbArcada, 80, 215, 120, 15 );
			adic( rgArcada, 80, 235, 256, 30 );
			
		}

	}

	public String getOrdem() {

		String sRetorno = "";

		if ( rgOrdem.getVlrString().compareTo( "C" ) == 0 ) {
			if ( bUsaRefProd )
				sRetorno = "P.REFPROD";
			else if ( bUsaBarrProd )
				sRetorno = "P.CODBARRPROD";
			else
				sRetorno = "P.CODPROD";
		}
		else if ( rgOrdem.getVlrString().compareTo( "D" ) == 0 )
			sRetorno = "P.DESCPROD";
		else if ( rgOrdem.getVlrString().compareTo( "M" ) == 0 )
			sRetorno = "P.CODMARCA";
		else if ( rgOrdem.getVlrString().compareTo( "I" ) == 0 )
			sRetorno = "I.CODITORC";

		return sRetorno;
	}

	/**
	 * Passes through only "G" or "T"; any other selection yields an empty string.
	 */
	public String getModo() {

		String sRetorno = "";

		if ( rgModo.getVlrString().compareTo( "G" ) == 0 )
			sRetorno = "G";
		else if ( rgModo.getVlrString().compareTo( "T" ) == 0 )
			sRetorno = "T";

		return sRetorno;
	}

	public String getModelos() {
		return rgModelos.getVlrString();
	}

	/**
	 * Reads the copies field as a primitive int.
	 */
	public int getQtdVias() {

		return txtQtdVias.getVlrInteger().intValue();
	}
	
	public String getArcada() {
		
		return rgArcada.getVlrString();
	}

}
