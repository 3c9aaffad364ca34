/*
 * Builds a dialog from one `Decisao` of an XML purchase. It shows the duplicates in a table, an
 * action combo, a name field prefilled from `d.nome` and a combo of existing purchase plans. After
 * the dialog closes, the caller reads `getAcao`, `getCodPlano` and `getNome`, and which of them
 * matters depends on the chosen action.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.PlanoPagXml;
import erp.funcoes.PlanoPagXml.Decisao;
import erp.telas.FFDialogo;

import java.awt.Component;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JScrollPane;

import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.Tabela;

/** Pergunta o que fazer com as duplicatas do XML de compra: criar um plano de pagamento, usar um existente ou manter o padrão. */
public class DLPlanoPagXml extends FFDialogo {

	private static final long serialVersionUID = 1L;

	private JComboBoxPad cbAcao = null;

	private JComboBoxPad cbPlano = null;

	private JTextFieldPad txtNome = new JTextFieldPad( JTextFieldPad.TP_STRING, 40, 0 );

	private Tabela tabDups = new Tabela();

	public DLPlanoPagXml( Component cOrig, Connection cn, Decisao d ) {
		setConexao( cn );
		setTitulo( "Plano de pagamento das duplicatas da NF " + d.nNF );
		setAtribos( 520, 420 );
		setLocationRelativeTo( cOrig );
		Vector<String> vLabs = new Vector<String>();
		Vector<Integer> vVals = new Vector<Integer>();
		vLabs.addElement( "Criar plano novo" );
		vVals.addElement( Decisao.CRIAR );
		vLabs.addElement( "Usar plano existente" );
		vVals.addElement( Decisao.USAR );
		vLabs.addElement( "Manter o plano padrão" );
		vVals.addElement( Decisao.MANTER );
		// Labels and values are added in the same order, so each label maps to its `Decisao`
		// constant.
		cbAcao = new JComboBoxPad( vLabs, vVals, JTextFieldPad.TP_INTEGER, 2, 0 );
		Vector<String> vPlanos = new Vector<String>();
		Vector<Integer> vCods = new Vector<Integer>();
		try {
			// Each entry holds code, description and parcel count, in that order. The code must
			// parse as an integer, otherwise the exception ends the loop.
			for ( String[] p : PlanoPagXml.planosCompra( con ) ) {
				vCods.addElement( Integer.valueOf( p[ 0 ] ) );
				vPlanos.addElement( p[ 0 ] + " - " + p[ 1 ] + " (" + p[ 2 ] + " parc.)" );
			}
		} catch ( Exception err ) {
			// After a failure, the combo still holds the plans read before it.
			Funcoes.mensagemErro( this, "Erro ao buscar os planos de pagamento!\n" + err.getMessage(), true, con, err );
		}
		cbPlano = new JComboBoxPad( vPlanos, vCods, JTextFieldPad.TP_INTEGER, 8, 0 );
		txtNome.setVlrString( d.nome );
		tabDups.adicColuna( "Vencimento" );
		tabDups.adicColuna( "Dias" );
		tabDups.adicColuna( "Valor" );
		tabDups.adicColuna( "%" );
		for ( PlanoPagXml.Dup p : d.dups ) {
			// Columns are due date, days, value and percentage of the purchase. Percentage is
			// shown with 4 decimal places.
			tabDups.adicLinha( new Object[] { Funcoes.dateToStrDate( p.venc ), p.dias, Funcoes.bdToStr( p.valor ), Funcoes.bdToStr( p.perc, 4 ) } );
		}
		JPanelPad pin = new JPanelPad( 500, 350 );
		c.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "Fornecedor: " + d.fornecedor ), 7, 0, 480, 20 );
		adic( new JLabelPad( "Valor da compra: " + Funcoes.bdToStr( d.vlrCompra ) ), 7, 20, 480, 20 );
		adic( new JScrollPane( tabDups ), 7, 45, 480, 130 );
		adic( new JLabelPad( "Ação" ), 7, 180, 200, 20 );
		pin.adic( cbAcao, 7, 200, 200, 20 );
		adic( new JLabelPad( "Nome do plano novo" ), 210, 180, 277, 20 );
		adic( txtNome, 210, 200, 277, 20 );
		adic( new JLabelPad( "Plano existente" ), 7, 225, 480, 20 );
		pin.adic( cbPlano, 7, 245, 480, 20 );
	}

	/** Decisao.CRIAR, USAR ou MANTER; cancelado vale MANTER. */
	public int getAcao() {
		// Cancelling always yields MANTER, whatever the combo shows.
		return OK ? cbAcao.getVlrInteger() : Decisao.MANTER;
	}

	public int getCodPlano() {
		// Returns 0 when no plan is selected. It does not check OK, so callers should look at
		// `getAcao` first.
		return cbPlano.getVlrInteger() == null ? 0 : cbPlano.getVlrInteger();
	}

	public String getNome() {
		// The name is trimmed, so a blank name comes back as an empty string.
		return txtNome.getVlrString().trim();
	}
}
