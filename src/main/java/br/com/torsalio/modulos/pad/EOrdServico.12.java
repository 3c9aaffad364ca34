package br.com.torsalio.modulos.pad;

import erp.base.EVD;
import erp.funcoes.EmailBean;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.FotosImpressao;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrintManager;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener, InsertListener,
    DeleteListener, JComboBoxListener {

  private JTextFieldPad txtStatusOS = new JTextFieldPad( 0, 2, 0 );

	public static String sOrdemOS = "";
	
  public static String sLayoutOS1ViaRet = "";
	
	public static String sLayoutOS2ViasPai = "";
	
	public static String sLayoutOSSemItem = "";
	
	public static String sLayoutOS1ViaPai = "";
	
	public static String sLayoutOSBobina = "";
	
	public static String sLayoutOSPlanilha = "";
	
  public static String sLayoutOSPad = "";
  
  public static String sTituloOrdServico = "";
  
  public static String sTituloOSAntesFech = "";
	
  private Object[] oPrefs = null;

  /**
   * The ordinal of each constant is the index into oPrefs, so reordering or inserting constants
   * changes which preference each lookup reads.
   */
  private enum PrefOS {USAREFPROD, USALIQREL, TIPOPRECOCUSTO, CODTIPOMOV2, DESCCOMPPED, USAOSSEQ, OBSCLIVEND, RECALCPCOS, 
											 BUSCACODPRODGEN, USALOTEOS, CONTESTOQ, VENDAMATPRIM, USABARRPROD, USACLASSIFVEN, INSERIROS,
											 BLOQDIMINPRCVEN, BLOQOSSEMSERV, EXIBEABACLIAVULSOOS, PERMDESCITEMOS, BLOQOSSEMEQUIP,
											 EXIGECLICADASTRADOOS, HABILITAFORMPAGOS, USATEFCAPPTA};
															

	private static String sEmitenteNomeEmpOS = "";
	
	private static String sNomeEmpresaOS = "";



  public void imprimir( JInternalFrame comp, Connection con, boolean bVisualizar, int iCodOS, 
			  String sTipoOS, int iCodCli,  Boolean bUsaRef, Boolean bUsaCodBarras) {
  	
  	String sOrdem = "";
  	String sVias = "";
  	String sTipo = "";
  	PreparedStatement ps = null;
  	ResultSet rs = null;
  	ResultSet rs1 = null;
  	StringBuffer sRetorno = new StringBuffer();
  	
  	// The casts unbox the values, so oPrefs must be loaded and these entries must not be null
  	// before printing, or a NullPointerException is thrown.
  	boolean bUsaRefProd = (Boolean) oPrefs[PrefOS.USAREFPROD.ordinal()];
  	boolean bUsaBarrProd = (Boolean) oPrefs[PrefOS.USABARRPROD.ordinal()];

	  try {
	  	DLROrdServico dlo = null;
	  	
	  	
	  	dlo = new DLROrdServico(sOrdemOS, Funcoes.getTipoImpressao(), sLayoutOSPad);
	  	
	  	dlo.setVisible( true );
	  	
	  	// When the dialog is cancelled nothing is queried or printed.
	  	if(!dlo.OK) {
	  		dlo.dispose();
	  		return;
	  	}
	  	
	  	sOrdem = dlo.getOrdem();
	  	sVias = dlo.getVias();
	  	sTipo = dlo.getTipo();
	  	
	  	rs = getDadosOS(con, iCodOS, sOrdem, sVias,"A");
	  	
	  	boolean bReg = rs.next();          
	    
	    // With no row for this order the user is told and nothing is printed.
	    if(!bReg) {
        Funcoes.mensagemInforma( null, "Não houve resultado da pesquisa para a Ordem de Serviço!" );
        return;
	    }
	    
	    // Rewinds after the emptiness check so the print routines start at the first row; this
	    // needs a scrollable result set.
	    rs.beforeFirst();
	    
	    if(dlo.getModo().equals("G")) {
	    	
	    	if(sTipo.equals("1")) {
	    		
	    		imprimeGrafico( comp , con, bVisualizar, rs, sVias, iCodOS,
	    	  			  sTipoOS, iCodCli, sTipo , txtStatusOS.getVlrString(),"A", bUsaRefProd, bUsaBarrProd);
	    		
	    		rs.close();

	    	}	
	    	else if(sTipo.equals("2")) {
	    		
	    		rs.close();
	    	
	    		// Graphic types "2" to "4" close the first query and reopen it; "3" queries with
	    		// "P" but prints with "C".
	    		rs = getDadosOS(con, iCodOS, sOrdem, sVias,"A");
	    		
	    		imprimeGrafico( comp , con, bVisualizar, rs, sVias, iCodOS,
	  	  			  sTipoOS, iCodCli, sTipo , txtStatusOS.getVlrString(),"A", bUsaRefProd, bUsaBarrProd);
	    		
	    		rs.close();
	    		
	    	}	
	    	else if(sTipo.equals("3")) {
	    		
	    		rs.close();
	    		
	    		rs = getDadosOS(con, iCodOS, sOrdem, sVias, "P");
	    		
	    		imprimeGrafico( comp , con, bVisualizar, rs, sVias, iCodOS,
	  			  sTipoOS, iCodCli, sTipo , txtStatusOS.getVlrString(),"C", bUsaRefProd, bUsaBarrProd);
	    		
	    	}
	    	else if(sTipo.equals("4")) {
	    			    		
	    		rs.close();
	    		
	    		rs = getDadosOS(con, iCodOS, sOrdem, sVias,"S");
	    		
	    		imprimeGrafico( comp , con, bVisualizar, rs, sVias, iCodOS,
	  	  			  sTipoOS, iCodCli, sTipo , txtStatusOS.getVlrString(),"S", bUsaRefProd, bUsaBarrProd);
	    		
	    		
	    	}
	    	
	    }
	    else if(dlo.getModo().equals("T")) {
	    	
	    	if(sTipo.equals("1")) {
	    		
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras, txtStatusOS.getVlrString(),"A");
			  	
	    	}
	    	else if (sTipo.equals("2")) {
	    		
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras, txtStatusOS.getVlrString(),"C");
			  	
	    		// Type "2" prints twice from the same rows, "C" then "S", so the cursor is rewound
	    		// between the two passes.
	    		rs.beforeFirst();
			  	
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras,txtStatusOS.getVlrString(),"S");
	    	
	    	}
	    	else if (sTipo.equals("3")) {
	    		
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras,txtStatusOS.getVlrString(),"C");
	    		
	    	}	
	    	else if (sTipo.equals("4")) {
	    		
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras,txtStatusOS.getVlrString(),"S");
	    		
	    	}
	    	
	    }
	    

	  }
	  catch(Exception err) {
	    Funcoes.mensagemErro( 
	        comp, 
	        "Não foi possível carregar o layout de Ordem de Serviço!\n" + humanizaErroBanco(err), true, con, err );
	    err.printStackTrace();
	  }
	  	
	}
	
	public static void imprimeGrafico( JInternalFrame comp, Connection con, boolean bVisualizar, ResultSet rs, String sVias, int iCodOS, 
			String sTipoOS, int iCodCli, String sTipo, String Status, String sTipoProd, boolean bUsaRefProd, boolean bUsaBarrProd )  {
		try {

			String sTitulo = "";
			
			// Any status other than "OF" uses the pre-closing title when one is configured, and
			// otherwise falls back to the regular title.
			if(!Status.equals("OF")) {
				sTitulo = sTituloOSAntesFech.equals("") ? sTituloOrdServico : sTituloOSAntesFech;
			}
			else
				sTitulo = sTituloOrdServico;
			
			String sOSTerceiro = "N";
			
			int iCodForTerc = 0; 

			// Only system 2 with product type "S" passes a nonzero supplier code; in every other
			// case CODFORTERC goes to the report as 0.
			if( (Aplicativo.iCodSis == 2) && (sTipoProd.equals( "S" )) ) {
				iCodForTerc = 2612;
				sOSTerceiro = "N";
			}
			
			// The first row is read only to build the folder and file name; the cursor is rewound
			// further down so the report still receives every row.
			rs.next();
			String sMesAno = Funcoes.dataMMAAAA( rs.getDate( "DTOS" ) );
	
			// PDFs ficam em <pasta do sistema>/os/<mês e ano da OS>
			String sPastaOS = Aplicativo.pastaSistema + "/os";
			File fPasta = new File( sPastaOS );
			if ( !fPasta.exists() ) {
					// File.mkdir creates only the last level, so the "os" folder must exist before
					// the month folder is created.
					fPasta.mkdir();
			}
	
			sPastaOS = Aplicativo.pastaSistema + "/os/" + sMesAno;
			fPasta = new File( sPastaOS );
			if ( !fPasta.exists() ) {
					fPasta.mkdir();
			}
	
			String ArqPDF = sPastaOS + "/Ordem de Serviço Nº " + Funcoes.strZero( rs.getString( "CODOS" ), 8 ) + " - "
					+ rs.getString( "NOMECLI" ).trim() + ".pdf";
	
			// Without this rewind the report would start after the first row and drop it.
			rs.beforeFirst();
	
			HashMap<String, Object> hParam = new HashMap<String, Object>();
			hParam.put( "CODOS", iCodOS );
			hParam.put( "CODEMP", Aplicativo.iCodEmp );
			hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			hParam.put( "CODFILIALPF", ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			hParam.put( "CIDADEDIAMESANO", Funcoes.getCidadeDiaMesAnoExtenso(Funcoes.getCidadeFilial( con ),new Date() ) );
			hParam.put( "TIPOOS", sTipoOS );
			hParam.put( "TIPOPROD", sTipoProd );
			hParam.put( "OSTERCEIRO", sTipoProd );
			hParam.put( "CODFORTERC", iCodForTerc );
			hParam.put( "USAREFPROD", bUsaRefProd );
			hParam.put( "USABARRPROD", bUsaBarrProd );
			hParam.put( "EMITENTENOMEEMPOS", sEmitenteNomeEmpOS );
			hParam.put( "NOMEEMPRESAOS", sNomeEmpresaOS );
			hParam.put( "SUBREPORT_DIR", "erp/layout/os/" );
			hParam.put( "REPORT_CONNECTION", con );
			
			LinkedHashMap<String, Object> chaveFotos = null;
			chaveFotos = new LinkedHashMap<String, Object>();
			chaveFotos.put( "CODEMP", Aplicativo.iCodEmp);
			chaveFotos.put( "CODFILIAL", ListaCampos.getMasterFilial("VDORDSERVICO"));
			chaveFotos.put( "CODOS", iCodOS);
			
			FotosImpressao.prepara(hParam, con, "SGPREFERE4", "IMPFOTOSOS", "VDORDSERVICOFOTO", "OS", chaveFotos);
			
		  EmailBean mail = Aplicativo.getEmailBean();
			
	    mail.setPara( EmailBean.getEmailCli( iCodCli, con ) );
	    EPrinterJob dlGr = null;	    
			// Type "2" always uses the fixed OSM14 layout with the e-mail setup and ignores sVias;
			// every other type picks its layout from sVias "1" to "6".
			if (sTipo.equals("2")) {
				dlGr = new EPrinterJob( "/erp/layout/os/OSM14.jasper", sTitulo , "", comp, hParam, con, mail );
			}
			else if(sVias.equals("1")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOS1ViaRet, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("2")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOS2ViasPai, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("3")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOSSemItem, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("4")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOS1ViaPai, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("5")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOSBobina, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("6")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOSPlanilha, sTitulo , "", rs, hParam, comp );
			}
			
			if ( bVisualizar ) {
				dlGr.setVisible( true );
			}
			else {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}

			// The PDF is exported whether the report was previewed or printed.
			byte[] pdf = JasperExportManager.exportReportToPdf( dlGr.getRelatorio() );
			
			FileOutputStream fos = new FileOutputStream( ArqPDF );
			fos.write( pdf );
			
			// The user is asked only when a print folder is configured and not empty.
			if( (Aplicativo.sPastaImpressao != null) && (!Aplicativo.sPastaImpressao.equals("") )){
				
				if(Funcoes.mensagemConfirma( null, "Deseja encaminhar OS para a Pasta de Impressão automática?" ) == JOptionPane.YES_OPTION){
					
					ArqPDF = Aplicativo.sPastaImpressao.trim() + "/Ordem de Serviço Nº " + Funcoes.strZero( rs.getString( "CODOS" ), 8 ) + " - "
					+ rs.getString( "NOMECLI" ).trim() + ".pdf";
					
					// The first stream is closed before the variable is reused, so the copy in the
					// month folder is kept and a second copy goes to the print folder.
					fos.close();
					fos = new FileOutputStream( ArqPDF );
					fos.write( pdf );
					
				}
				
			}
			
			fos.close();
			fos = null;

		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( null,
					"Não foi possível carregar o layout de Ordem de Serviço!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		}
	}

}
