/*
 * Zips each point-of-sale till's monthly NFC-e XML folder, and its NFe folder when one exists,
 * into an accounting folder, then writes and shows a text report of the run. The button calls
 * executa for every till or executaCaixa for one till. Each of these first runs prefs, which loads
 * the destination root into the static txtPastaArqCont. It then asks CaixaUtils for a map of till
 * folder address to till code and hands each chosen entry to compactarXMLs. Progress text reaches
 * the status label through a Consumer, and escreve saves and displays the collected report.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Dialog with a month field and an optional till code; it is also a CarregaListener, though both
 * listener methods below are empty.
 */
public class ECompactaXMLsPDVs extends EEDialogo implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pin = new JPanelPad();

	private JButton btProcessar = new JButton( "Executar agora!", Icone.novo( "btExecuta.gif" ) );

	/**
	 * Six-character month/year reference; any slash is removed before use, so "03/2024" becomes
	 * "032024" and names the month folder and the zip files.
	 */
	private JTextFieldPad txtMesAnoRef = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );

	/**
	 * Optional filter: filled selects one till, blank processes every till returned by CaixaUtils.
	 */
	private JTextFieldPad txtCodCaixa = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescCaixa = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldFK txtEndPastaXMLAut = new JTextFieldFK( JTextFieldPad.TP_STRING, 150, 0 );
	
	/**
	 * Static and shared by every static method: prefs writes the destination root here and
	 * compactarXMLs reads it, so prefs must run first or the paths start from whatever value is
	 * already held.
	 */
	public static JTextFieldFK txtPastaArqCont = new JTextFieldFK( JTextFieldPad.TP_STRING, 150, 0 );

	private JLabelPad lbStatus = new JLabelPad();

	/**
	 * Paired with vCodCaixa by index: entry i of each list comes from the same map entry in
	 * carregarEnderecosPDVsRede.
	 */
	private List<String> vEnderecosPDVs = new ArrayList<>();

	private List<Integer> vCodCaixa = new ArrayList<>();

	/**
	 * Read-only lookup that fills the description and folder fields from the till code; the two
	 * where clauses below restrict it to tills whose ECFCAIXA is S or F and that are active.
	 */
	private ListaCampos lcCaixa = new ListaCampos( this );
	
	private boolean bRunProcesso = false;
  
	/**
	 * Line separator used for every line of the report text.
	 */
	private static final String CR = "\r\n";
	
	private static String sObsReimp = "Relatório da Compactação dos XMLs dos PDVs" + CR + CR;

	public ECompactaXMLsPDVs() {

		setTitulo( "Compactar os XMLs dos PDVs" );
		setAtribos( 50, 100, 360, 340 );

		lcCaixa.add( new GuardaCampo( txtCodCaixa, "CodCaixa", "Nº Caixa", ListaCampos.DB_PK, true ) );
		lcCaixa.add( new GuardaCampo( txtDescCaixa, "DescCaixa", "Descrição do Caixa", ListaCampos.DB_SI, false ) );
		lcCaixa.add( new GuardaCampo( txtEndPastaXMLAut, "EndPastaXMLAut", "Endereço da Pasta", ListaCampos.DB_SI, false ) );
		lcCaixa.setWhereAdic( "ECFCAIXA IN ('S','F')" );
		lcCaixa.setWhereAdic( "ATIVOCAIXA='S'" );
		txtEndPastaXMLAut.setSize( 497, 20 );
		txtCodCaixa.setTabelaExterna( lcCaixa );
		txtCodCaixa.setNomeCampo( "CodCaixa" );
		txtCodCaixa.setFK( true );
		lcCaixa.setReadOnly( true );
		lcCaixa.montaSql( false, "CAIXA", "PV" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( pin, BorderLayout.CENTER );

		JLabelPad lbAviso = new JLabelPad();
		lbAviso.setForeground( Color.RED );
		lbAviso.setText( "<HTML> ATENÇÃO! <BR><BR>Este processo deve ser realizado somente por<BR>empresas que trabalham com Módulos PDV!</HTML>" );
		pin.adic( lbAviso, 10, -40, 460, 150 );
		pin.adic( new JLabelPad( "Mês referência:" ), 7, 80, 93, 20 );
		pin.adic( txtMesAnoRef, 100, 80, 100, 20 );
		txtMesAnoRef.setMascara( 118 );
		txtMesAnoRef.setRequerido( true );
		pin.adic( new JLabelPad( "Nº Caixa" ), 7, 100, 90, 20 );
		pin.adic( txtCodCaixa, 7, 120, 90, 20 );
		pin.adic( new JLabelPad( "Descrição do Caixa" ), 100, 100, 197, 20 );
		pin.adic( txtDescCaixa, 100, 120, 197, 20 );
		pin.adic( btProcessar, 10, 200, 180, 30 );

		lbStatus.setForeground( Color.BLUE );
		pin.adic( lbStatus, 10, 240, 400, 20 );

		adicBotaoSair();
		btProcessar.addActionListener( this );
		
		// Left optional on purpose, because a blank till code is what selects the all-tills path
		// in actionPerformed.
		txtCodCaixa.setRequerido( false );
		state( "Aguardando..." );
	}
	
	  /**
	   * Builds the destination root/month/NFCE<code> and zips two folders from the till address
	   * into it. Example: root "/Contabilidade", month "032024", till 3 and address A give
	   * "/Contabilidade/032024/NFCE3/032024-nfce.zip" from "A/032024". Problems come back as
	   * report text instead of exceptions, so a caller's loop keeps going to the next till.
	   */
	  public static String compactarXMLs( String sMesAnoRef, int codCaixa, String enderecoPDV, Consumer<String> statusCallback ) {
		    StringBuilder obsCompactacao = new StringBuilder();
		    try {
		        // Validação do parâmetro mês/ano.
		        if ( sMesAnoRef == null || sMesAnoRef.trim().isEmpty() ) {
		            return "Mês e Ano não informado!!!";
		        }
		        // Cria as pastas necessárias para compactação.
		        File fArq1 = new File( txtPastaArqCont.getVlrString() );
		        // Creates the root, month and till folders so the zip destination path exists
		        // before compactarPasta writes into it.
		        if ( !fArq1.exists() ) {
		            fArq1.mkdirs();
		        }
		        File fArq2 = new File( txtPastaArqCont.getVlrString() + "/" + sMesAnoRef );
		        if ( !fArq2.exists() ) {
		            fArq2.mkdirs();
		        }
		        File fArq3 = new File( txtPastaArqCont.getVlrString() + "/" + sMesAnoRef + "/NFCE" + codCaixa );
		        if ( !fArq3.exists() ) {
		            fArq3.mkdirs();
		        }
		        // Compacta os arquivos NFCE do PDV.
		        String sArquivoDestino = txtPastaArqCont.getVlrString() + "/" + sMesAnoRef + "/NFCE" + codCaixa + "/" + sMesAnoRef + "-nfce.zip";
		        String sPastaOrigem = enderecoPDV + "/" + sMesAnoRef;
		        if ( statusCallback != null ) {
		            statusCallback.accept( "Compactando pasta: " + sPastaOrigem );
		        }
		        Funcoes.compactarPasta( sPastaOrigem, sArquivoDestino );
		        
		        // Compacta os arquivos NFe do PDV, se existirem.
		        sArquivoDestino = txtPastaArqCont.getVlrString() + "/" + sMesAnoRef + "/NFCE" + codCaixa + "/" + sMesAnoRef + "-nfe.zip";
		        // The NFe source is the till address with each lowercase "nfce" replaced by "nfe",
		        // so "x/nfce" becomes "x/nfe"; an address without that text points back at the
		        // NFC-e folder.
		        sPastaOrigem = enderecoPDV.replace( "nfce", "nfe" ) + "/" + sMesAnoRef;
		        File fArq4 = new File( sPastaOrigem );
		        // Only the NFe folder is checked for existence; a missing one adds a note to the
		        // report and the success lines below are still written.
		        if ( fArq4.exists() ) {
		        	if ( statusCallback != null ) {
			            statusCallback.accept( "Compactando pasta: " + sPastaOrigem );
			        }
		        	Funcoes.compactarPasta( sPastaOrigem, sArquivoDestino );
		        }
		        else {
		        	obsCompactacao.append( "Não encontramos arquivos XML de NFe no PDV " ).append( codCaixa ).append( "." ).append( CR );
		        }

		        obsCompactacao.append( "Arquivos XML do PDV: " ).append( codCaixa ).append( " compactados!!!" ).append( CR );
		        obsCompactacao.append( CR );
		        obsCompactacao.append( "------------------------------------------------------------------------" ).append( CR );
		        obsCompactacao.append( CR );
		    } catch ( Exception err ) {
		        obsCompactacao.append( "Erro ao compactar XMLs do PDV " ).append( codCaixa ).append( ": " ).append( err.getMessage() ).append( CR );
		        err.printStackTrace();
		    } finally {
		        // Sugere a coleta de lixo à JVM.
		        System.gc();
		    }
		    return obsCompactacao.toString();
		}
	  
	  /**
	   * Processes every till in the map and joins the report heading with each till's block in
	   * loop order.
	   */
	  public static String executa( Connection con, String sMesAnoRef, Consumer<String> statusCallback ) {
		    StringBuilder obsCompactacao = new StringBuilder();
		    obsCompactacao.append( "Relatório da Compactação dos XMLs dos PDVs" ).append( CR ).append( CR );
		    try {
		        // Carrega preferências (por exemplo, PASTAARQCONTAB).
		        prefs();
		        // Normaliza a entrada de mês/ano.
		        sMesAnoRef = sMesAnoRef.trim().replace( "/", "" );
		        		        
		        // Obtém os caixas ativos e seus endereços.
		        Map<String, Integer> mapaEnderecos = CaixaUtils.obterEnderecosPDVsRede( con, Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "PVCAIXA" ) );
		        for ( Map.Entry<String, Integer> entrada : mapaEnderecos.entrySet() ) {
		            String enderecoPDV = entrada.getKey();
		            int codCaixa = entrada.getValue();
		            String resultado = compactarXMLs( sMesAnoRef, codCaixa, enderecoPDV, statusCallback );
		            obsCompactacao.append( resultado );
		        }
		        // Sent after the loop whatever each till's outcome, because compactarXMLs records
		        // failures in its text instead of throwing.
		        if ( statusCallback != null ) {
		            statusCallback.accept( "Processo finalizado com sucesso!" );
		        }
		    } catch ( Exception e ) {
		        obsCompactacao.append( "[Compactação] Erro: " ).append( e.getMessage() ).append( CR );
		        e.printStackTrace();
		    }
		    return obsCompactacao.toString();
		}
		  
	  // Método para execução individual – compacta os XMLs de um caixa específico, utilizando o mesmo método auxiliar
	  public static String executaCaixa( Connection con, String sMesAnoRef, String sCodCaixa, Consumer<String> statusCallback ) {
	        // Same flow as executa but for one till: the code is parsed, then the map is searched
	        // for it, and only that entry is zipped.
	        StringBuilder obsCompactacao = new StringBuilder();
	        obsCompactacao.append("Relatório da Compactação dos XMLs dos PDVs").append(CR).append(CR);
	        try {
	            prefs();
	            // Normaliza a entrada de mês/ano.
	            String sMes = sMesAnoRef.trim().replace("/", "");
	            // Checked after prefs and after the month is normalized, so a null month still
	            // fails first and reaches the catch.
	            if (sCodCaixa == null || sCodCaixa.isEmpty()) {
	                return obsCompactacao.append("Código do caixa não informado!").toString();
	            }
	            // Non-numeric text throws NumberFormatException, and the catch reports it along
	            // with the raw till code text.
	            int codCaixaSelecionado = Integer.parseInt(sCodCaixa);
	            // Utiliza o método central para obter os caixas ativos e seus endereços.
	            Map<String, Integer> mapaEnderecos = CaixaUtils.obterEnderecosPDVsRede(con, Aplicativo.iCodEmp, ListaCampos.getMasterFilial("PVCAIXA"));
	            String enderecoPDVSelecionado = null;
	            for (Map.Entry<String, Integer> entrada : mapaEnderecos.entrySet()) {
	                // The Integer value is unboxed and compared numerically; the first address
	                // mapped to the code wins.
	                if (entrada.getValue() == codCaixaSelecionado) {
	                    enderecoPDVSelecionado = entrada.getKey();
	                    break;
	                }
	            }
	            if (enderecoPDVSelecionado != null) {
	                String resultado = compactarXMLs(sMes, codCaixaSelecionado, enderecoPDVSelecionado, statusCallback);
	                obsCompactacao.append(resultado);
	            } else {
	                obsCompactacao.append("Caixa ").append(codCaixaSelecionado)
	                              .append(" não encontrado na lista de caixas ativos.").append(CR);
	            }
	            if (statusCallback != null) {
	                statusCallback.accept("Processo finalizado com sucesso!");
	            }
	        } catch (Exception e) {
	            obsCompactacao.append("[Compactação] Erro no caixa ").append(sCodCaixa).append(": ")
	                          .append(e.getMessage()).append(CR);
	            e.printStackTrace();
	        } 
	        return obsCompactacao.toString();
	    }


	@Override
	public void actionPerformed( ActionEvent evt ) {
	    if ( evt.getSource() == btProcessar ) {
	        // A filled caixa code selects that caixa; empty processes every caixa.
	        if ( txtCodCaixa.getVlrString().length() > 0 ) {
	            // The lambda routes each progress message from the static worker to this dialog's
	            // status label.
	            String resultado = executaCaixa( con, txtMesAnoRef.getVlrString(), txtCodCaixa.getVlrString(), status -> state( status ) );
	            escreve( resultado );
	        } else {
	            String resultado = executa( con, txtMesAnoRef.getVlrString(), status -> state( status ) );
	            escreve( resultado );
	        }
	    }
	}

	public void state( String sStatus ) {

		lbStatus.setText( sStatus );
	}
	
	/**
	 * Always writes to the same file name in the system folder, shows a notice naming it, then
	 * opens it for viewing; errors are only printed.
	 */
	public static void escreve( String cont ) {

		try {
			String arquivo = Aplicativo.pastaSistema + "/compactacaoXMLsPDVs.txt";
			Funcoes.mensagemInforma( null, "O Relatório foi gravado no arquivo:\n" + arquivo + " e será visualizado a seguir." );
			Funcoes.gravaArq( arquivo, cont );
			Funcoes.mostraArq( arquivo, "Visualização das informações" ); 
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads PASTAARQCONTAB for the current company and the SGPREFERE12 master branch through the
	 * application-wide connection, not the one passed to executa. A null column sets the default
	 * "/Contabilidade", and no row leaves the field unchanged.
	 */
	public static void prefs() {

		StringBuffer sSQL = new StringBuffer();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			sSQL.append( "SELECT P12.PASTAARQCONTAB " );
			sSQL.append( "FROM SGPREFERE12 P12 " );

			sSQL.append( "WHERE P12.CODEMP=? AND P12.CODFILIAL=? " );

			ps = Aplicativo.con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE12" ) );
			rs = ps.executeQuery();

			if ( rs.next() ) { 	

				txtPastaArqCont.setVlrString( rs.getString( "PASTAARQCONTAB" )!= null ? rs.getString( "PASTAARQCONTAB" ).trim() : "/Contabilidade" );
			}

			rs.close();
			ps.close();

			// Ends the read transaction when the connection is not in auto-commit mode.
			if ( !Aplicativo.con.getAutoCommit() )
				Aplicativo.con.commit();

		}
		catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( null, "Erro SQL ao carregar a tabela SGPREFERE12!\n" + err.getMessage(), true, Aplicativo.con, err );
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao carregar a tabela SGPREFERE1!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		} 
		finally {
			sSQL = null;
			ps = null;
			rs = null;
		}
	}

	  /**
	   * The connection must reach the superclass and the lookup before the till list is loaded,
	   * since loading reads it.
	   */
	  @Override
	  public void setConexao( Connection cn ) {
	        super.setConexao( cn );
	        lcCaixa.setConexao( cn );
	        carregarEnderecosPDVsRede();
	    }
	  
	/**
	 * Required by CarregaListener; no action before a lookup load.
	 */
	@Override
	public void beforeCarrega( CarregaEvent cevt ) {}

	/**
	 * Required by CarregaListener; no action after a lookup load.
	 */
	@Override
	public void afterCarrega( CarregaEvent cevt ) {}
	
	// Método para carregar o endereço dos PDVs em rede
    private void carregarEnderecosPDVsRede() {
        // Both lists are cleared and refilled together to keep the index pairing; a failure
        // partway shows an error and can leave them partly filled.
        try {
            vEnderecosPDVs.clear();
            vCodCaixa.clear();
            // Reutiliza o método central para obter os endereços dos caixas ativos
            java.util.Map<String, Integer> mapaEnderecos = CaixaUtils.obterEnderecosPDVsRede( con, Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "PVCAIXA" ) );
            for (java.util.Map.Entry<String, Integer> entrada : mapaEnderecos.entrySet()) {
                vEnderecosPDVs.add( entrada.getKey() );
                vCodCaixa.add( entrada.getValue() );
            }
        } catch ( Exception e ) {
            Funcoes.mensagemErro( this, "Erro ao carregar endereços dos PDVs na Rede!", true, con, e );
            e.printStackTrace();
        }
    }
	    
}
