/*
 * Builds a Swing child window that turns receivables due in a chosen date range into one Pix
 * payment-slip PDF per client, and offers to email each PDF. The constructor lays out the window,
 * montaListaCampos binds the code fields to lookups on the boleto-model, charge-type and client
 * tables, and montaTela places the fields, sets the current month as the default period and
 * preselects a Pix model. Clicking the generate button runs imprimir, which validates the input,
 * loads the company parameters and tests the Pix setup once. It then loops over the matching
 * clients, filling a Jasper report with each client's parcels, writing it as a PDF and optionally
 * calling enviarEmail. The field sPastaGravada links the two methods: imprimir sets it after each
 * PDF is written, and enviarEmail reads it as the attachment folder.
 */
package erp.financeiro;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperPrint;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.SendMail;

public class EGeraBoletosPix extends EFilho implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JPanelPad pinGera = new JPanelPad( 350, 100 );
	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	private JTextFieldPad txtCodModBol = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldFK txtClassModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );
	
	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescTipoCob = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtNomeCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );	
	private JButton btGerar = new JButton( "Gerar agora!",Icone.novo( "btExecuta.gif" ) );
	private ListaCampos lcModBol = new ListaCampos( this );
	private ListaCampos lcTipoCob = new ListaCampos( this, "TC" );
	private ListaCampos lcCli = new ListaCampos( this );
	/**
	 * Folder of the most recently written PDF, empty until the first one is saved; enviarEmail
	 * passes it to SendMail with the bare file name, so it must be set before any email is sent.
	 */
	private String sPastaGravada = "";	
	
	public EGeraBoletosPix() {

		super( true );
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		
		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinGera, BorderLayout.CENTER );
		
		setAtribos( 10, 10, 370, 290 );
		setTitulo( "Gerar Boletos Pix para todos os Clientes" );
	
		// montaListaCampos must run first, because montaTela calls lcModBol.carregaDados, which
		// relies on the SQL and connection configured there.
		montaListaCampos();
		montaTela();
	}


	/**
	 * Each lookup gets one key field (DB_PK) plus descriptive DB_SI fields, builds its SQL from a
	 * table name and module prefix, is read-only, and uses Aplicativo.con.
	 */
	private void montaListaCampos() {
		/*****************************
		 * MODELO DE BOLETO PIX *
		 *****************************/
		
		lcModBol.add( new GuardaCampo( txtCodModBol, "CodModBol", "Cód.Mod.bol.", ListaCampos.DB_PK, true ) );
		lcModBol.add( new GuardaCampo( txtDescModBol, "DescModBol", "Descrição do Modelo de Boleto/Recibo", ListaCampos.DB_SI, false ) );
		// The model class is loaded but never placed on screen; imprimir reads it to check that
		// the model is Pix and to pick the report layout.
		lcModBol.add( new GuardaCampo( txtClassModBol, "ClassModBol", "Classe do modelo", ListaCampos.DB_SI, false ) );
		lcModBol.setReadOnly( true );
		lcModBol.montaSql( false, "MODBOLETO", "FN" );
		txtCodModBol.setTabelaExterna( lcModBol );
		txtCodModBol.setFK( true );
		txtCodModBol.setNomeCampo( "CodModBol" );
		lcModBol.setConexao( Aplicativo.con );

		/******************************
		 * TIPOS DE COBRANÇAS *
		 ******************************/
		txtCodTipoCob.setNomeCampo( "CodTipoCob" );	
		lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "Cód.Tp.cob.", ListaCampos.DB_PK, false ) );
		lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descrição do Tipo de cobrança", ListaCampos.DB_SI, false ) );
		lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCob.setQueryCommit( false );
		lcTipoCob.setReadOnly( true );
		txtCodTipoCob.setTabelaExterna( lcTipoCob );
		txtCodTipoCob.setListaCampos( lcTipoCob );
		txtDescTipoCob.setListaCampos( lcTipoCob );
		txtCodTipoCob.setFK( true );
		lcTipoCob.setConexao( Aplicativo.con );
	
		/******************************
		 * CLIENTES *
		 ******************************/
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cli.", ListaCampos.DB_PK, false ) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", ListaCampos.DB_SI, false ) );
		// Restricts the client lookup to active clients, so typing the code of an inactive client
		// resolves no name.
		lcCli.setWhereAdic( "ATIVOCLI='S'" );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setFK( true );
		txtCodCli.setNomeCampo( "CodCli" );
		lcCli.setConexao( Aplicativo.con );	
	}
	
	/**
	 * Components are positioned absolutely on pinGera as x, y, width, height.
	 */
	private void montaTela() {
		
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		
		pinGera.adic( new JLabelPad( "Período de vencimento:" ), 7, 5, 200, 20 );
		pinGera.adic( lbLinha, 7, 25, 273, 35 );
		pinGera.adic( new JLabelPad( "De:" ), 15, 30, 30, 20 );
		pinGera.adic( txtDataini, 45, 30, 95, 20 );
		pinGera.adic( new JLabelPad( "Até:" ), 145, 30, 30, 20 );
		pinGera.adic( txtDatafim, 175, 30, 95, 20 );

		pinGera.adic( new JLabelPad( "Cód.Mod.bol." ), 7, 60, 80, 20 );
		pinGera.adic( txtCodModBol, 7, 80, 80, 20 );
		pinGera.adic( new JLabelPad( "Descrição do Modelo de Boleto Pix" ), 90, 60, 300, 20 );
		pinGera.adic( txtDescModBol, 90, 80, 250, 20 );
		pinGera.adic( new JLabelPad( "Cód.Tipo Cob." ), 7, 100, 80, 20 );
		pinGera.adic( txtCodTipoCob, 7, 120, 80, 20 );
		pinGera.adic( new JLabelPad( "Descrição do Tipo de cobrança" ), 90, 100, 300, 20 );
		pinGera.adic( txtDescTipoCob, 90, 120, 250, 20 );
		pinGera.adic( new JLabelPad( "Cód.Cli." ), 7, 140, 80, 20 );
		pinGera.adic( txtCodCli, 7, 160, 80, 20 );
		pinGera.adic( new JLabelPad( "Nome do Cliente" ), 90, 140, 300, 20 );
		pinGera.adic( txtNomeCli, 90, 160, 250, 20 );
		pinGera.adic( btGerar, 7, 190, 180, 30 );
		
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		// The default period is the whole current month, e.g. 1 February to 28 February in a
		// non-leap year, because getActualMaximum follows the month's real length.
		cDataIni.set( GregorianCalendar.DAY_OF_MONTH, cDataIni.getActualMinimum( GregorianCalendar.DAY_OF_MONTH ) );
		cDataFim.set( GregorianCalendar.DAY_OF_MONTH, cDataFim.getActualMaximum( GregorianCalendar.DAY_OF_MONTH ) );
		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafim.setVlrDate( cDataFim.getTime() );
		
		try {
			// Column 0 of the first returned model is parsed as its integer code, and carregaDados
			// then fills in the description and class. If this fails, the error is only printed
			// and the field stays empty, which imprimir later reports to the user.
			java.util.List<String[]> aModelos = BoletoPix.getModelosPix( Aplicativo.con );
			if ( aModelos.isEmpty() == false ) {
				txtCodModBol.setVlrInteger( Integer.valueOf( aModelos.get( 0 )[ 0 ] ) );
				lcModBol.carregaDados( false );
			}
		}
		catch ( Exception err ) {
			err.printStackTrace();
		}
		btGerar.addActionListener( this );
	}	


	/**
	 * Each check below returns early with a message, so no PDF is written unless the model, dates,
	 * Pix key and Pix test all pass.
	 */
	public void imprimir() {

		if ( txtCodModBol.getVlrString().equals( "" ) ) {
			Funcoes.mensagemInforma( this, "Modelo de Boleto Pix não selecionado!\n"
					+ "Cadastre em Financeiro > Boleto/Recibo > Modelo um modelo com a classe BOLPIXM01.jasper." );
			txtCodModBol.requestFocus();
			return;
		}

		// Verifica se o modelo é Pix
		String sClasse = txtClassModBol.getVlrString().trim();
		// A class containing '/' skips the prefix test; otherwise it must start with BOLPIX in any
		// case, so "bolpixm01.jasper" passes and "BOLM01.jasper" is rejected.
		if ( ( sClasse.indexOf( '/' ) == -1 ) && ( ( sClasse.toUpperCase().startsWith( "BOLPIX" ) ) == false ) ) {
			Funcoes.mensagemInforma( this, "O modelo escolhido não é de Boleto Pix (a classe deve começar com BOLPIX)." );
			txtCodModBol.requestFocus();
			return;
		}

		// Verifica datas
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final menor que a data inicial!" );
			return;
		}

		// Parâmetros da empresa (chave Pix do recebedor)
		HashMap<String, Object> aParamEmp = BoletoPix.getParametros( con );
		Object oChave = aParamEmp.get( "CHAVEPIX" );
		// A null key and a blank key are both rejected.
		if ( ( oChave == null ) || ( oChave.toString().trim().length() == 0 ) ) {
			Funcoes.mensagemInforma( this, "A Chave Pix da filial não está cadastrada!\n"
					+ "Informe em Configurações > Empresas (cadastro da filial)." );
			return;
		}
		// Testa o Pix uma vez só, antes de gerar os boletos
		String sProblemaPix = BoletoPix.testaPix( aParamEmp );
		if ( sProblemaPix != null ) {
			BoletoPix.mostraErro( this, "Não foi possível preparar o Pix do boleto!\n" + sProblemaPix, null );
			return;
		}

		// An empty code field becomes null rather than 0 when passed to getClientes and
		// getParcelas.
		Integer iCodCli        = ( txtCodCli.getVlrString().length() > 0 ) ? txtCodCli.getVlrInteger() : null;
		Integer iCodTipoCob = ( txtCodTipoCob.getVlrString().length() > 0 ) ? txtCodTipoCob.getVlrInteger() : null;
		int iModelo = txtCodModBol.getVlrInteger();
		String sLayout = BoletoPix.getClasseLayout( sClasse );
		int iQtd = 0;
		
		try {
			// Each row gives the client code in cli[0], cast to Integer below, and the client name
			// in cli[1], used in messages and in the file name.
			java.util.List<Object[]> aClientes = BoletoPix.getClientes( con, iCodCli, txtDataini.getVlrDate(), 
					txtDatafim.getVlrDate(), iCodTipoCob );
			if ( aClientes.isEmpty() ) {
				Funcoes.mensagemInforma( this, "Não há parcelas a receber, no período e filtros informados, para gerar Boleto Pix." );
				return;
			}
			String sRazFilial = Funcoes.getRazFilial( con );
			sRazFilial = ( sRazFilial == null ) ? "" : sRazFilial.trim();
			for ( Object[] cli : aClientes ) {
				// Parcelas do cliente no período
				ResultSet rs = BoletoPix.getParcelas( con, iModelo, ( Integer ) cli[ 0 ], null, null, 
						txtDataini.getVlrDate(), txtDatafim.getVlrDate(), iCodTipoCob );
				// A client whose parcel query returns no rows is skipped and not counted. The
				// first row supplies the email, the person type (treated as "J" when null) and the
				// month/year of the due date.
				try {
					if ( rs.next() == false ) {
						continue;
					}
					String sEmail = ( rs.getString( "EMAILCLI" ) != null ) ? rs.getString( "EMAILCLI" ).trim() : "";
					String sPessoa = ( rs.getString( "PESSOACLI" ) != null ) ? rs.getString( "PESSOACLI" ).trim() : "J";
					String sMesAno = Funcoes.dataMMAAAA( rs.getDate( "DTVENCITREC" ) );
					// The result set is rewound so that preenche also sees the first row, which
					// the lookups above already consumed; this needs a scrollable result set.
					rs.beforeFirst();
					JasperPrint oJasper = BoletoPix.preenche( sLayout, aParamEmp, rs );

					// nomeSeguro sanitizes the whole name before ".pdf" is appended, e.g. "Boleto
					// Pix - 032024 - Cliente 15 - ACME" when dataMMAAAA yields "032024". The same
					// sNome is later handed to enviarEmail as the attachment.
					String sNome = BoletoPix.nomeSeguro( "Boleto Pix - " + sMesAno + " - Cliente " + cli[ 0 ] + " - " + cli[ 1 ] ) + ".pdf";
					File fArq = BoletoPix.gravaPdf( oJasper, sMesAno, sNome );
					// This is overwritten for each PDF, so the final message shows the folder of
					// the last file written.
					sPastaGravada = fArq.getParent();
					iQtd++;
					if ( sEmail.length() > 0 ) {
						// The confirmation has a default of "S" and a timeout of 30; a missing
						// email only produces a notice and the PDF still counts.
						if ( Funcoes.mensagemConfirmaTemp( null, "Deseja enviar o Boleto Pix para o Cliente " + cli[ 1 ] + " por Email?", "S", 30 ) == JOptionPane.YES_OPTION ) {
							enviarEmail( sPessoa, ( String ) cli[ 1 ], sEmail, sNome );
						}
					}
					else {
						Funcoes.mensagemInforma( this, "Email do Cliente " + cli[ 1 ] + " não informado!" );	
					}
				}
				finally {
					// Closes the statement behind rs for every client, including ones skipped by
					// continue and ones that throw.
					rs.getStatement().close();
				}
			}
			if ( iQtd > 0 ) {
				Funcoes.mensagemTemp( iQtd + " Boleto(s) Pix gravado(s) em:\n" + sPastaGravada, "Boleto Pix", 4 );
			}
		}
		catch ( Throwable err ) {
			err.printStackTrace();
			BoletoPix.mostraErro( this, "Erro gerando Boletos Pix!\n" + err.getMessage(), err );
		}
	}

	/**
	 * Returns false without any message when the address, SMTP host, port or user is missing;
	 * otherwise it returns whatever SendMail reports.
	 */
	private boolean enviarEmail( String sPessoa, String sNome, String sEmail, String sArquivo ) {
		
		boolean bRetorno = false;
		
		try {
			if ( ( sEmail == null ) || ( sEmail.equals( "" ) ) ) {
				return false;
			}
			if ( ( Aplicativo.smtpEMail == null ) || ( Aplicativo.smtpEMail.equals( "" ) ) || ( Aplicativo.portaEmail == null ) || ( Aplicativo.portaEmail.equals( "" ) ) ) {
				return false;
			} 
			if ( ( Aplicativo.usuarioEMail == null ) || ( Aplicativo.usuarioEMail.equals( "" ) ) ) {
				return false;
			}

			sEmail = sEmail.toLowerCase();

			String sEmpresa = Funcoes.getNomeFilial( con ).trim();

			String sAssunto = "Boleto Pix emitido por: " + sEmpresa + " - Em: " + Funcoes.dateToStrDate( new Date() );

			// Type "F" gets a personal salutation, and any other value, including the "J" default,
			// gets the company finance-department wording, e.g. "Sr.(a): Ana Segue em anexo…" for
			// "F".
			String sTexto = ( ( sPessoa.equals( "F" ) ) ? "Sr.(a): " : "Ao Setor Financeiro da empresa " ) + sNome + 
					" Segue em anexo o Boleto Pix, com QR Code para pagamento, referente à sua compra/prestação de serviço em nossa empresa.<br><br>Agradecemos a preferência.<br><br>";

			SendMail sm = new SendMail( Aplicativo.smtpEMail, Aplicativo.portaEmail, Aplicativo.smtpAutMail,Aplicativo.smtpSSLMail, con );
			
			// sArquivo is only the file name; sPastaGravada supplies the folder it was written to.
			bRetorno = sm.sendMail( Aplicativo.usuarioEMail, sEmail, sAssunto, sTexto, sArquivo, Aplicativo.senhaEmail, sPastaGravada );

		} catch ( Exception e ) {
			// Failures are shown to the user and bRetorno stays false.
			Funcoes.mensagemErro( null, "Erro enviando Email!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}

		return bRetorno;
	}


	/**
	 * Both buttons share this listener: the exit button closes the window and the generate button
	 * runs imprimir.
	 */
	public void actionPerformed( ActionEvent evt ) {
		
		if ( evt.getSource() == btSair ) {
			dispose();
		} 
		else if ( evt.getSource() == btGerar ) {
			imprimir();
		}
	}


	/**
	 * Delegates to EFilho. The lookups use Aplicativo.con, set in montaListaCampos, while imprimir
	 * and enviarEmail use the inherited con.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
	}

}
