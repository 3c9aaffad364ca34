package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.nfe.EDownloadNFe;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxEvent;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupEvent;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener, FocusListener, CheckBoxListener {

	/**
	 * These are static, so they are shared by every open dialog. ilinhatab is the table row last
	 * double-clicked, and tratarFatorConversao reads it.
	 */
	public static Integer ilinhatab = 0;
	/**
	 * afterCarrega offers to link the CNPJ only while this is false.
	 */
	public static boolean bfoundfor=false;

	String sDescProd[] = new String[600];
	private Tabela tab = new Tabela();
	private Tabela tabProd = new Tabela();
	
	private JTextFieldFK txtArquivoXML = new JTextFieldFK( 0, 100, 0 );
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 10, 0 );
	private JTextFieldFK txtCodProdFor = new JTextFieldFK( 0, 30, 0 );
	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 30, 0 );
	private JTextFieldFK txtCNPJ = new JTextFieldFK( 0, 20, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 70, 0 );
	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtCodUnidXML = new JTextFieldFK( 0, 6, 0 );
	private JTextFieldFK txtCodBarProdXML = new JTextFieldFK( 0, 19, 0 );
	private JTextFieldPad txtQtdeTribXML = new JTextFieldPad( 8, 10, casasDecFin);
	private JTextFieldPad txtQtdeComXML = new JTextFieldPad( 8, 10, casasDecFin);
	private JCheckBoxPad cbUsarAlmoxCad = new JCheckBoxPad("Usar Almox.do Cadastro", "S", "N");
	private JCheckBoxPad cbMoverPastaImp = new JCheckBoxPad( "Mover p/ pasta Importados", "S", "N" );
	
	private JButton btImportarXML = new JButton( "Importar", Icone.novo( "btPesquisa.gif" ) );
	private JButton btBuscaXML = new JButton( "Buscar", Icone.novo( "btPesquisa.gif" ) );
	private JButton btAssocProd = new JButton( "Associar Produto", Icone.novo( "btExecuta.gif" ) );	
	private JButton btCadasProds = new JButton( "Cadastrar Produtos", Icone.novo( "btExecuta.gif" ) );
	private JButton btCadasProd1 = new JButton( "Cadastrar Item", Icone.novo( "btExecuta.gif" ) );
	private JButton btGerarCompra = new JButton( "Gerar", Icone.novo( "btGerar.gif" ) );
	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );
	private JButton btCadFornec = new JButton( "Cad.Fornecedor", Icone.novo( "btForneced.gif" ) );
	private JButton btDesasItem = new JButton( Icone.novo( "btCancelar.gif" ) );
	
	private ListaCampos lcProd = new ListaCampos( this );
	private ListaCampos lcFor = new ListaCampos( this );
	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );
	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );
	
	JFileChooser fc = new JFileChooser();
	File diretorio = new File("C:\\Compras-XML");
	/**
	 * The chooser is new here, so both files start as null until the user picks a file in
	 * btBuscaXML.
	 */
	File file = fc.getSelectedFile();
	File fileSelected = fc.getSelectedFile();
	
	@Override
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		
		lcProd.setConexao( cn );
		lcFor.setConexao( cn );
		lcAlmox.setConexao( cn );
		lcTipoMov.setConexao( cn );
		
		// Every new connection starts with movement type 301 and loads it.
		txtCodTipoMov.setVlrString( "301" );
		lcTipoMov.carregaDados();
		
		getPrefere();
		
		// Creates the default XML folder. Failures are ignored, and the chooser still opens with
		// this folder as its starting directory.
		boolean existe = diretorio.exists();  
		if (!existe) {
			try{  
	            diretorio.mkdirs();;  
	        } catch (Exception e) {  
	        }  
		}
				
	}

	public void atualizaXMLSelec() {
				
		PreparedStatement ps = null;
		@SuppressWarnings("unused")
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.append( "UPDATE SGPREFERE1 SET ULTXMLSELEC=? " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? " );
			
			ps = con.prepareStatement( sSQL.toString() );
			
			ps.setString( 1, txtArquivoXML.getVlrString().trim() );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ps.executeUpdate();
			
			ps.close();
			
			// Commits only when auto-commit is off. Otherwise the update is already saved.
			if ( !con.getAutoCommit() )
				con.commit();
				
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao desassociar o Produto!\n" + err.getMessage() );
			err.printStackTrace();
		}
	}
	
	private void tratarFatorConversao() {
		
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    
	    try {
	        int iCodProd = txtCodProd.getVlrInteger();
	        int iCodFor = txtCodFor.getVlrInteger();
	        String sCodUnidXML = txtCodUnidXML.getVlrString();
	        
	        // An empty unit means the row was not picked by double click. In that case the unit
	        // and quantities come from table columns 2, 3 and 4 of the row at ilinhatab.
	        if ( sCodUnidXML.equals("") ) {
	            txtCodUnidXML.setVlrString( tab.getValor( ilinhatab, 2 ).toString().trim() );
	            txtQtdeTribXML.setVlrString( tab.getValor( ilinhatab, 3 ).toString().trim() );
	            txtQtdeComXML.setVlrString( tab.getValor( ilinhatab, 4 ).toString().trim() );
	            sCodUnidXML = txtCodUnidXML.getVlrString();
	        }
	        
	        String sUnidProd = FuncoesProdutos.getCodUnid( con, iCodProd );
	        
	        // Só verifica fator de conversão se a unidade for diferente da do cadastro
	        if ( !sCodUnidXML.equals( sUnidProd ) ) {
	            
	            // Registers the XML unit before the factor check, with a description such as "CX
	            // (CAD.ALT.)" for unit CX, so the factor dialog can point to that unit.
	            FuncoesProdutos.cadastroUnid( con, sCodUnidXML, sCodUnidXML + " (CAD.ALT.)", 0 );
	            
	            // Verifica se já existe fator de conversão cadastrado
	            String sCodBarProdXML = txtCodBarProdXML.getVlrString();
	            
	            FuncoesProdutos.getDescProd( con, iCodProd );
	            String sDescProd = FuncoesProdutos.getDescProd( con, iCodProd );
	            String sNomeFor = "";
	            StringBuffer sBusca = new StringBuffer();
	            sBusca.append( "SELECT NOMEFOR FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?" );
	            ps = con.prepareStatement( sBusca.toString() );
	            ps.setInt( 1, Aplicativo.iCodEmp );
	            ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
	            ps.setInt( 3, iCodFor );
	            rs = ps.executeQuery();
	            if ( rs.next() ) {
	                sNomeFor = rs.getString( 1 );
	            }
	            rs.close();
	            ps.close();
	            
	            StringBuffer sSQL = new StringBuffer();
	            sSQL.append( "SELECT 1 FROM EQFATCONV " );
	            sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? " );
	            sSQL.append( "AND CODPROD=? AND CODFOR=? AND CODUNID=? " );
	            
	            ps = con.prepareStatement( sSQL.toString() );
	            ps.setInt( 1, Aplicativo.iCodEmp );
	            ps.setInt( 2, ListaCampos.getMasterFilial( "EQFATCONV" ) );
	            ps.setInt( 3, iCodProd );
	            ps.setInt( 4, iCodFor );
	            ps.setString( 5, sCodUnidXML );
	            rs = ps.executeQuery();
	            
	            boolean bExiste = rs.next();
	            
	            // The dialog opens only when no factor exists for this company, branch, product,
	            // supplier and unit. A factor that already exists is never shown or changed here.
	            if ( !bExiste ) {
	                
	                // Abre a tela de cadastro do fator já preenchida com o fator calculado do XML
	                BigDecimal bdQCom = txtQtdeComXML.getVlrString()!=null ? txtQtdeComXML.getVlrBigDecimal() : BigDecimal.ZERO;
	                BigDecimal bdQTrib = txtQtdeTribXML.getVlrString()!=null ? txtQtdeTribXML.getVlrBigDecimal() : BigDecimal.ZERO;
	                BigDecimal bdFatConvXML = BigDecimal.ONE;
	                if ( bdQCom.compareTo( BigDecimal.ZERO )>0 ) {
	                    // The factor is the taxable quantity divided by the commercial quantity,
	                    // rounded HALF_UP to 3 decimals. For example, 12 taxable per 1 commercial
	                    // gives 12.000, and 1 per 3 gives 0.333. If the commercial quantity is
	                    // zero or negative, the factor stays 1.
	                    bdFatConvXML = bdQTrib.divide( bdQCom, 3, RoundingMode.HALF_UP );
	                }
	                
	                DLFatConvFornecedor dlFat = new DLFatConvFornecedor(this, con, iCodProd, iCodFor, sDescProd, sNomeFor, sCodUnidXML, sCodBarProdXML, bdFatConvXML);
	                dlFat.setVisible( true );
	            }
	        }
	    } catch ( Exception e ) {
	        Funcoes.mensagemInforma( this, "Erro ao verificar fator de conversao: " + e.getMessage() );
	        e.printStackTrace();
	    } finally {
	        try {
	            if ( rs != null )
	                rs.close();
	        } catch ( Exception e ) {}
	        try {
	            if ( ps != null )
	                ps.close();
	        } catch ( Exception e ) {}
	    }
	}
	
	/**
	 * Move o arquivo XML para a pasta "importados" no mesmo diretório do XML original.
	 * @param sCaminhoArquivo Caminho completo do arquivo XML a ser movido.
	 * @return Mensagem de status ou erro.
	 */
	private String moverParaImportados( String sCaminhoArquivo ) {
		
		String sRet = "";
		
		// Does nothing and returns an empty string unless the checkbox holds "S".
		if ( !cbMoverPastaImp.getVlrString().trim().equalsIgnoreCase( "S" ) )
			return sRet;
			
		try {
			
			File arqOrigem = new File( sCaminhoArquivo );
			if ( !arqOrigem.exists() ) {
				return "Arquivo não encontrado: " + sCaminhoArquivo;
			}
			
			// The "importados" folder sits next to the XML and is created if missing.
			String sPastaImp = arqOrigem.getParent() + File.separator + "importados";
			File pastaImp = new File( sPastaImp );
			
			if ( !pastaImp.exists() ) {
				pastaImp.mkdirs();
			}
			
			java.nio.file.Path origem = arqOrigem.toPath();
			java.nio.file.Path destino = java.nio.file.Paths.get( sPastaImp, arqOrigem.getName() );
			
			// REPLACE_EXISTING overwrites a file of the same name that was moved there earlier.
			java.nio.file.Files.move( origem, destino, java.nio.file.StandardCopyOption.REPLACE_EXISTING );
			
			sRet = "XML movido para pasta de importados com sucesso.";
			
		} catch ( Exception e ) {
			sRet = "Aviso: Não foi mover o XML: " + e.getMessage();
		}
		
		return sRet;
	}
	
	@Override
	public void keyPressed( KeyEvent kevt ) {

		// Enter moves through the flow: search XML, then associate the product, then go to Gerar.
		if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {

			if ( kevt.getSource() == btBuscaXML ) {
				btBuscaXML.doClick();
				tabProd.requestFocus();
			}
			else if ( kevt.getSource() == tabProd ) {
				btAssocProd.doClick();
				tab.requestFocus();
			}
			else if ( kevt.getSource() == tab ) {
				btGerarCompra.requestFocus();
			}
		}
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {
		
		if ( evt.getSource() == btSair ) {
			Aplicativo.iDiminuirAltJanF2 = 0;
			dispose();
		} 
		else if ( evt.getSource() == btAssocProd ) {
			if ( txtCodProd.getText().equals( "" ) ) {
				Funcoes.mensagemErro( this, "Não foi informado um Produto a se Associado." );
			} else {
			    // The conversion factor is handled before the association is saved. Errors inside
			    // tratarFatorConversao are only reported, so atualizacodprodfor still runs.
			    tratarFatorConversao();
				atualizacodprodfor( "S" );
			}
		} 
		else if ( evt.getSource() == btCadasProds ) {
			// The confirmation defaults to "N" before all unassociated products are registered.
			if ( Funcoes.mensagemConfirma(null, "Deseja realmente cadastrar todos os Produtos não associados?", "N") == JOptionPane.OK_OPTION) {
				cadastraProdutos();
			}
		} 
		else if ( evt.getSource() == btCadasProd1 ) {
			int linhaSel = tab.getLinhaSel();
			// A negative row means nothing is selected in the lower table.
			if ( linhaSel < 0 ) {
				Funcoes.mensagemInforma( this, "Selecione um produto na lista inferior." );
			} else {
				cadastraProdutoUnico( linhaSel );
			}
		}
		else if ( evt.getSource() == btDesasItem ) {
			desassociarItem();
		}
		else if ( evt.getSource() == btGerarCompra ) {
			gerarCompra();
		}
		else if ( evt.getSource() == btCadFornec ) {
			cadastroFor();
		}
		else if ( evt.getSource() == txtCodFor ) {
			// The XML is reopened only after the supplier lookup has filled in the company name.
			if (!txtRazFor.getVlrString().equals( "" ) ) {
				AbrirXML(file);
			}
		}
		else if ( evt.getSource() == btImportarXML ) {
			EDownloadNFe tela = new EDownloadNFe();
			Aplicativo.telaPrincipal.criatela( "Importar XML de Compra", tela, con );
		}
		else if ( evt.getSource() == btBuscaXML ) {
			
			fc = new JFileChooser();
			fc.setPreferredSize( new Dimension( 900, 650 ) );
			setFileChooserFont( fc.getComponents() );
			
			// Reopens the chooser in the folder of the last picked file with that file selected.
			// If there is none, it falls back to diretorio.
			File pastaUltXml = fileSelected != null ? fileSelected.getParentFile() : null;
			
			if ( pastaUltXml != null && pastaUltXml.isDirectory() ) {
				fc.setCurrentDirectory( pastaUltXml );
				fc.setSelectedFile( fileSelected );
			} else {
				fc.setCurrentDirectory( diretorio );
			}
			
			fc.setFocusable( true );
			
			int retorno = fc.showOpenDialog( null );
			
			if (retorno == JFileChooser.APPROVE_OPTION) {

				try {

					// The folder and file are saved first, then the path is stored in SGPREFERE1,
					// and only then is the XML parsed.
					diretorio = fc.getCurrentDirectory();
					fileSelected = fc.getSelectedFile();
					
					file = fc.getSelectedFile();    
					txtArquivoXML.setVlrString( file.toString() );	

					atualizaXMLSelec();

					AbrirXML(file);
				
				} catch (Exception err) {
					Funcoes.mensagemErro( this, "Erro ao consultar o nº do documento\n" + err.getMessage(), true, con, err );
					err.printStackTrace();
				}
			}

		}		
	
	}

	@Override
	public void beforeCarrega( CarregaEvent e ) {

	}

	@Override
	public void afterCarrega( CarregaEvent e ) {

		// Runs only for supplier loads while bfoundfor is false. It offers to save the XML CNPJ on
		// the chosen supplier, then reloads the XML whatever the answer is.
		if (bfoundfor == false) {
			if (e.getListaCampos() == lcFor) {
				if (Funcoes.mensagemConfirma( null, "Deseja Vincular O CNPJ ao Fornecedor selecionado? " ) == JOptionPane.OK_OPTION) {
					// Atualizar CNPJ do Fornecedor
					PreparedStatement ps = null;
					StringBuffer sSQL = new StringBuffer();

					try {
						sSQL.append( "UPDATE CPFORNECED SET CNPJFOR=? WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?" );

						ps = con.prepareStatement( sSQL.toString() );
						ps.setString( 1, txtCNPJ.getVlrString().trim() );
						ps.setInt( 2, Aplicativo.iCodEmp);
						ps.setInt( 3, ListaCampos.getMasterFilial( "CPFORNECED" ) );
						ps.setInt( 4, txtCodFor.getVlrInteger());
						ps.execute();
						ps.close();

						if ( !con.getAutoCommit() ) {
							con.commit();
						}
					} catch ( SQLException err ) {
						err.printStackTrace();
						Funcoes.mensagemErro( this, "Não foi possível verificar o Produto!\n" + err.getMessage(), true, con, err);
					} catch ( Exception err ) {
						err.printStackTrace();
						Funcoes.mensagemErro( this, "Não foi possível verificar o Produto!\n" + err.getMessage(), true, con, err);
					}			
				}

				AbrirXML(file);
			}
		}

	}

	@Override
	public void valorAlterado( RadioGroupEvent rgevt ) {

	}

	@Override
	public void firstFocus() {
		txtCodTipoMov.requestFocus();
	}

	@Override
	public void mouseClicked( MouseEvent e ) {
		
	if ( e.getSource() == tab ) {
		if ( tab.getLinhaSel() > -1 ) {
			// A double click copies the product code (column 0), description (6), unit (2) and
			// quantities (3, 4), and records the row for tratarFatorConversao.
			if ( e.getClickCount() == 2 ) {
				
				ilinhatab = tab.getLinhaSel();
				
				txtCodProdFor.setVlrString( (String) tab.getValor( ilinhatab, 0 ) ); 
				txtDescProd.setVlrString( (String) tab.getValor( ilinhatab, 6 ) );
				txtCodUnidXML.setVlrString( tab.getValor( ilinhatab, 2 ).toString().trim());
				txtQtdeTribXML.setVlrString( tab.getValor( ilinhatab, 3 ).toString().trim());
				txtQtdeComXML.setVlrString( tab.getValor( ilinhatab, 4 ).toString().trim());
				
				txtCodProd.requestFocus();
					
			}
		}
	}

	}

	@Override
	public void mouseEntered( MouseEvent arg0 ) {

	}

	@Override
	public void mouseExited( MouseEvent arg0 ) {

	}

	@Override
	public void mousePressed( MouseEvent arg0 ) {


	}

	@Override
	public void mouseReleased( MouseEvent arg0 ) {


	}

	@Override
	public void focusGained( FocusEvent arg0 ) {


	}

	@Override
	public void focusLost( FocusEvent arg0 ) {


	}

	@Override
	public void valorAlterado( CheckBoxEvent evt ) {
		// With "S" the stock location field is cleared, disabled and no longer required. The
		// location from the product record is used instead.
		if ( cbUsarAlmoxCad.getVlrString().equals( "S" ) ) {
			txtCodAlmox.setAtivo( false );
			txtCodAlmox.setVlrString( "" );
			txtCodAlmox.setRequerido( false );
			lcAlmox.carregaDados( false );
		} else {
			txtCodAlmox.setAtivo( true );
			txtCodAlmox.setRequerido( true );
			txtCodAlmox.requestFocus();
		}
	}
	
}
