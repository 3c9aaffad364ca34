/*
 * Sends a batch of receivable installments due in a chosen date range to the bank's boleto API and
 * lists the outcome of each. enviar loads the configuration for the company and branch, builds one
 * SicoobApiClient and queries the eligible installments. For each row it loads the title, builds
 * the JSON, posts it and writes the return back before appending an ACEITO line. Any failure for a
 * row marks it rejected and appends a REJEITADO line, and the run ends with the counts.
 */
package erp.financeiro.sicoobapi;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.json.JSONObject;

/**
 * Envio em lote de boletos via API do Sicoob. Busca os titulos
 * elegiveis (nosso numero gerado, ainda nao enviados ou rejeitados, em aberto),
 * monta o boleto e chama o endpoint de inclusao. Todos os retornos (aceitos e
 * rejeitados, com o porque) sao apresentados na lista; cada operacao tambem
 * fica registrada em FNSICOOBAPILOG pelo proprio client.
 */
public class EEnvioBoletoAPISicoob extends EFilho implements ActionListener {
	private static final long serialVersionUID = 1L;

	private final JPanelPad pinGera = new JPanelPad( 500, 100 );

	private final JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private final JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private final JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private final JButton btEnviar = new JButton( "Enviar via API", Icone.novo( "btExecuta.gif" ) );

	private final JTextArea txaResultado = new JTextArea();

	public EEnvioBoletoAPISicoob() {
		super( true );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension(100, 30 ) );
		pnRod.setPreferredSize( new Dimension(500, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		txaResultado.setEditable( false );
		txaResultado.setFont( new Font("Monospaced", Font.PLAIN, 12 ) );
		JScrollPane scroll = new JScrollPane( txaResultado );
		scroll.setBorder( BorderFactory.createTitledBorder( "Resultado do envio" ) );

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinGera, BorderLayout.NORTH );
		c.add( scroll, BorderLayout.CENTER );

		setAtribos( 50, 50, 560, 420 );
		setTitulo( "Envio de Boletos via API Sicoob" );

		montaTela();
	}

	private void montaTela() {

		pinGera.adic( new JLabelPad( "Periodo de vencimento:" ), 7, 5, 200, 20 );
		pinGera.adic( new JLabelPad( "De:" ), 7, 30, 30, 20 );
		pinGera.adic( txtDataini, 40, 30, 95, 20 );
		pinGera.adic( new JLabelPad( "Ate:" ), 145, 30, 30, 20 );
		pinGera.adic( txtDatafim, 178, 30, 95, 20 );
		pinGera.adic( btEnviar, 7, 60, 180, 30 );

		// Defaults the range to the whole current month, e.g. day 1 to day 30 in a 30-day month.
		// getActualMaximum follows the month length, so February gives 28 or 29.
		GregorianCalendar cIni = new GregorianCalendar();
		GregorianCalendar cFim = new GregorianCalendar();
		cIni.set( Calendar.DAY_OF_MONTH, cIni.getActualMinimum( Calendar.DATE ) );
		cFim.set( Calendar.DAY_OF_MONTH, cFim.getActualMaximum( Calendar.DATE ) );
		txtDataini.setVlrDate( cIni.getTime() );
		txtDatafim.setVlrDate( cFim.getTime() );

		btEnviar.addActionListener( this );
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {
		if (evt.getSource() == btEnviar) {
			enviar();
		}
		super.actionPerformed( evt );
	}

	private void enviar() {
		// Each run replaces the previous listing.
		txaResultado.setText( "" );

		// The configuration is kept per company and branch, so this branch, taken from
		// FNITRECEBER's master record, both selects the configuration and filters the titles.
		int iCodFilial = ListaCampos.getMasterFilial( "FNITRECEBER" );
		SicoobApiCfg cfg;
		try {
			cfg = SicoobApiCfg.carrega( con, Aplicativo.iCodEmp, iCodFilial );
		} catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro ao carregar configuracao da API Sicoob!\n" + e.getMessage() );
			return;
		}

		// carrega returns null when no row exists, so a missing configuration gets the same
		// message as a disabled one.
		if (cfg == null || !cfg.bAtivo) {
			Funcoes.mensagemErro( this, "A integracao via API Sicoob nao esta ativada para esta Empresa/Filial!\n"
					+ "Acesse a Configuracao da API Sicoob para ativar." );
			return;
		}

		SicoobApiClient cliente;
		String sSQL;
		int iTotalOk = 0;
		int iTotalErro = 0;
		try {
			// The client constructor loads the .pfx and throws in production when no certificate
			// path is set, which is why this block's message speaks of the certificate.
			cliente = new SicoobApiClient( cfg );
			// Eligible rows have bank code 756, a boleto number already set and one of the listed
			// open statuses. They also have either no API status yet or status REJEITADO.
			sSQL = "SELECT ITR.CODREC, ITR.NPARCITREC, ITR.VLRAPAGITREC, ITR.DTVENCITREC"
					+ " FROM FNITRECEBER ITR"
					+ " WHERE ITR.CODEMP=? AND ITR.CODFILIAL=?"
					+ " AND ITR.DTVENCITREC BETWEEN ? AND ?"
					+ " AND ITR.STATUSITREC IN ('R1','RL','RB')"
					+ " AND ITR.CODBANCO='756'"
					+ " AND ITR.NUMBOLETOITREC IS NOT NULL"
					+ " AND (ITR.SICOOBAPISTATUS IS NULL OR ITR.SICOOBAPISTATUS='REJEITADO')"
					+ " ORDER BY ITR.DTVENCITREC, ITR.CODREC, ITR.NPARCITREC";
		} catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro ao preparar o certificado digital da API Sicoob!\n" + e.getMessage() );
			return;
		}

		try {
			// Cursors are held over commits because SicoobApiClient writes its log with a commit
			// on this same connection after every call. Without this, that commit could close the
			// open result set mid-loop.
			PreparedStatement ps = con.prepareStatement( sSQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT );
			try {
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, iCodFilial );
				ps.setDate( 3, new Date( txtDataini.getVlrDate().getTime() ) );
				ps.setDate( 4, new Date( txtDatafim.getVlrDate().getTime() ) );
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						int iCodRec = rs.getInt( "CODREC" );
						int iNParc = rs.getInt( "NPARCITREC" );
						// Errors are caught per row so one bad title does not stop the batch.
						try {
							SicoobBoletoMapper.DadosTitulo dados = SicoobBoletoMapper.carregaTitulo(
									con, Aplicativo.iCodEmp, iCodFilial, iCodRec, iNParc );
							JSONObject json = SicoobBoletoMapper.montaJsonInclusao( cfg, dados );
							JSONObject resp = cliente.incluirBoleto( con, iCodRec, iNParc, json );
							SicoobBoletoMapper.aplicaRetornoInclusao( con, dados, resp );
							// getJSONObject throws when the response has no "resultado" object,
							// which moves the row into the rejection branch.
							JSONObject resultado = resp.getJSONObject( "resultado" );
							txaResultado.append( "ACEITO   - CodRec " + iCodRec + "/" + iNParc
									+ " - Linha dig.: " + resultado.optString( "linhaDigitavel", "" ) + "\n" );
							iTotalOk++;
						} catch (Exception e) {
							try {
								// The title is loaded again because the data from the try block is
								// out of scope here and may never have been loaded.
								SicoobBoletoMapper.DadosTitulo dados = SicoobBoletoMapper.carregaTitulo(
										con, Aplicativo.iCodEmp, iCodFilial, iCodRec, iNParc );
								SicoobBoletoMapper.aplicaStatusRejeitado( con, dados );
							} catch (Exception ignore) {
								// se nem o status conseguir gravar, segue a listagem do erro original
							}
							txaResultado.append( "REJEITADO - CodRec " + iCodRec + "/" + iNParc
									+ " - " + e.getMessage() + "\n" );
							iTotalErro++;
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			// A failing query or fetch stops the run without the totals line; rows already listed
			// stay in the area.
			Funcoes.mensagemErro( this, "Erro ao localizar os titulos elegiveis!\n" + e.getMessage() );
			return;
		}

		// For example, three rows with one failure print "Total: 2 aceito(s), 1 rejeitado(s)".
		txaResultado.append( "\nTotal: " + iTotalOk + " aceito(s), " + iTotalErro + " rejeitado(s).\n" );
	}
}
