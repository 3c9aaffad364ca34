package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener, FocusListener, CheckBoxListener {
	
	private Tabela tab = new Tabela();
	
	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 10, 0 );
	
	private JTextFieldFK txtCodProdFor = new JTextFieldFK( 0, 30, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 30, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldPad txtPrecoUnico = new JTextFieldPad( 7, 15, casasDecFin );
	private JTextFieldPad txtPercCalcPreco = new JTextFieldPad( 7, 9, 5 );
	
	private JComboBoxPad cbTipoProd = null;
	
	private boolean bAtivComercial = false;
	private boolean bAtivIndustrial = false;
	private boolean bAtivServico = false;
	
	private boolean bAdicFCPaoICMS = false;
	private int iQtdCarCodBar = 0;
	
	private Vector<Object> vItens = null;

	File diretorio = new File("C:\\Compras-XML");
	File file = fc.getSelectedFile();
	File fileSelected = fc.getSelectedFile();	
		
	private void cadastraTodosProdutos() {

		// Each row opens its own review dialog. A row counts as registered unless an exception
		// escapes from it.
		int iTotal = tab.getNumLinhas();

		int iCadastrados = 0;
		int iCancelados = 0;
		int iErros = 0;

		if ( iTotal == 0 ) {
			Funcoes.mensagemInforma( this, "Não há produtos para cadastrar!" );
			return;
		}

		// Confirma se deseja cadastrar todos
		if ( Funcoes.mensagemConfirma( this, 
				"Deseja iniciar o cadastro de " + iTotal + " produtos?\n" +
				"Será aberta a tela de revisão para cada item.", "S" ) != 0 ) {
			return;
		}

		// Percorre todos e abre a tela de cadastro para cada um
		for ( int j = 0; j < iTotal; j++ ) {
			try {
				cadastraProdutoUnico( j );
				iCadastrados++;
			} catch (Exception e) {
				if ( e.getMessage() != null && e.getMessage().contains( "USUARIO_CANCELOU" ) ) {
					iCancelados++;
				} else {
					iErros++;
					Funcoes.mensagemErro( this, "Erro no produto da linha " + ( j + 1 ) + ":\n" + e.getMessage() );
				}
			}
		}

		// Resumo final
		Funcoes.mostraTexto( 
			"=== RESUMO DO CADASTRO EM LOTE ===\n" +
			"Total de itens: " + iTotal + "\n" +
			"Cadastrados com sucesso: " + iCadastrados + "\n" + 
			"Cancelados pelo usuário: " + iCancelados + "\n" +
			"Com erro: " + iErros + "\n\n" + 
			"Revise os produtos cadastrados antes de gerar a NF!", "Sistema" );

		// The XML is reloaded once after the batch and the product fields are cleared.
		AbrirXML( file );
		txtCodProd.setText( "" );
		txtCodProdFor.setText( "" );
		txtDescProd.setText( "" );
	}
	
	private void cadastraProdutoUnico( int linha ) {

		DLCadasProdXML dl = new DLCadasProdXML();

		// Descrição do XML
		String sDescProdXML = Funcoes.tiraAcentos( tab.getValor( linha, 6 ).toString().trim().toUpperCase() );
		// The description is limited to 100 characters and the short description to 40.
		if ( sDescProdXML.length() > 100 ) {
			sDescProdXML = sDescProdXML.substring( 0, 100 );
		}

		// Código de barras
		String sCodBarXML = tab.getValor( linha, 1 ).toString().trim();

		// Unidade
		String sCodUnidXML = tab.getValor( linha, 2 ).toString().trim();

		// Cadastra a unidade do XML
		FuncoesProdutos.cadastroUnid( con, sCodUnidXML, sCodUnidXML + " (CAD.ALT.)", 0 );

		// Código do fabricante
		String sCodFabXML = tab.getValor( linha, 0 ).toString().trim();

		// NCM
		String sNCMXML = tab.getValor( linha, 7 ).toString().trim().replace( ".", "" );

		// Preço de compra e venda
		BigDecimal bdPrecoCompra = new BigDecimal( 0 );
		BigDecimal bdPrecoVenda = new BigDecimal( 0 );

		try {
			bdPrecoCompra = new BigDecimal( tab.getValor( linha, 5 ).toString().replace( ",", "." ) );

			// A unique price takes precedence over the percentage. If the purchase price fails to
			// parse, both prices stay 0, even when a unique price is filled in.
			if ( txtPrecoUnico.getVlrDouble() > 0 ) {
				bdPrecoVenda = txtPrecoUnico.getVlrBigDecimal();
			} else if ( txtPercCalcPreco.getVlrDouble() > 0 ) {
				// Dividing by 100 always terminates, so no rounding mode is needed. For example,
				// 30% on a purchase price of 10.00 gives 10.00 × 1.30 = 13.00.
				BigDecimal bdPerc = txtPercCalcPreco.getVlrBigDecimal().divide( new BigDecimal( 100 ) );
				bdPrecoVenda = bdPrecoCompra.multiply( ( BigDecimal.ONE.add( bdPerc ) ) );
			}
		} catch (Exception e) {
			// mantém 0
		}

		// Tratamento do código de barras
		if ( sCodBarXML.isEmpty() || sCodBarXML.equals( "SEM GTIN" ) ) {
			sCodBarXML = "";
		} else if ( sCodBarXML.length() == 14 ) {	// remove o primeiro dígito se tiver 14
			sCodBarXML = sCodBarXML.substring( 1 );
		}
		
		// Limitar tamanho do código do fabricante a 19
		if ( sCodFabXML.length() > 19 ) {
			sCodFabXML = sCodFabXML.substring( 0, 19 );
		}
		
		// An empty unit becomes "UN" in the dialog; the unit registration above has already run
		// with the raw value.
		if ( sCodUnidXML.isEmpty() ) {
			sCodUnidXML = "UN";
		}

		// Tratando o código de referência do produto.
		String sRefPadrao = tab.getValor( linha, 0 ).toString().trim();

		// Popula a tela
		dl.setConexao( con );
		dl.setDescProd( sDescProdXML );
		dl.setDescAuxProd( (sDescProdXML.length() > 40 ? sDescProdXML.substring( 0, 40 ) : sDescProdXML) );
		dl.setTipoProd( cbTipoProd.getVlrString() );
		dl.setRefProd( sRefPadrao );
		dl.setCodBarProd( sCodBarXML );
		dl.setCodFabProd( sCodFabXML );
		dl.setCodFisc( sNCMXML );
		dl.setCodUnid( sCodUnidXML );
		dl.setPrecoCompra( bdPrecoCompra );
		dl.setPrecoProd( bdPrecoVenda );
		dl.setPercLucroVare( txtPercCalcPreco.getVlrBigDecimal() );
		dl.setPercLucroAtac( txtPercCalcPreco.getVlrBigDecimal() );

		// Grupo padrao "DIVERSOS"
		dl.setCodGrup( "0010" );
		FuncoesProdutos.cadastroGrupo( con, "0010", "DIVERSOS", 1, null, "DIV" );

		// Almoxarifado
		dl.setCodAlmox( txtCodAlmox.getVlrInteger() > 0 ? txtCodAlmox.getVlrInteger() : 1 );

		// Marca padrão
		dl.setCodMarca( "G" );
		FuncoesProdutos.cadastroMarca( con, "G", "Generica", "GEN" );

		// CFOP e CST/CSOSN para classificação fiscal
		String sCFOP = tab.getValor( linha, 8 ).toString().trim();
		String sCodTratTrib = tab.getValor( linha, 18 ).toString().trim();
		String sCSOSN = tab.getValor( linha, 19 ).toString().trim();

		// Tipo fiscal da classificação
		String sTipoFisc = "";

		// Only the second character of the CFOP is read: "4" gives FF, "1" gives TT, and anything
		// else leaves the type empty.
		if ( !sCFOP.isEmpty() ) {
			String digCFOP = sCFOP.substring( 1, 2 );
			if ( digCFOP.equals( "4" ) ) {
				sTipoFisc = "FF";
			} else if ( digCFOP.equals( "1" ) ) {
				sTipoFisc = "TT";
			}
		}

		// The CST is checked after the CFOP, so a recognised CST code overrides the type taken
		// from the CFOP; unlisted CSTs keep the CFOP result.
		if ( !sCodTratTrib.isEmpty() ) {
			if ( sCodTratTrib.equals( "00" ) ) {
				sTipoFisc = "TT";
			} else if ( sCodTratTrib.equals( "60" ) ) {
				sTipoFisc = "FF";
			} else if ( sCodTratTrib.equals( "40" ) ) {
				sTipoFisc = "II";
			} else if ( sCodTratTrib.equals( "41" ) ) {
				sTipoFisc = "NN";
			}
		}
		
		// Abre tela de cadastro individual
		dl.setVisible( true );
		
		// Se o usuário cancelou, não cadastra
		if ( !dl.OK ) {
			return;
		}

		// Verifica se o código de barras já existe
		String sCodBarFinal = dl.getCodBarProd();
		// The duplicate check uses the barcode as edited in the dialog. It runs before the fiscal
		// classification is registered, so a duplicate leaves nothing new behind.
		if ( !sCodBarFinal.isEmpty() ) {
			int iCodProdTest = FuncoesProdutos.getCodProdCodBarras( con, sCodBarFinal );
			if ( iCodProdTest > 0 ) {
				Funcoes.mensagemErro( null, "Ja existe um produto com o Código de barras: " + sCodBarFinal + " (Código: " + iCodProdTest + ")" );
				return;
			}
		}

		// Cadastra classificacao fiscal
		String sCodFiscFinal = dl.getCodFisc();
		// If the dialog's fiscal code is blank, the NCM read from the XML is used; if both are
		// blank the product is not saved.
		if ( sCodFiscFinal == null || sCodFiscFinal.trim().isEmpty() ) {
			// Usa o NCM do XML se vazio
			sCodFiscFinal = dl.getNCMXML();
		}

		if ( sCodFiscFinal == null || sCodFiscFinal.trim().isEmpty() ) {
			Funcoes.mensagemErro( this, "Informe a Classificação Fiscal (NCM) do produto!" );
			return;
		}

		sCodFiscFinal = sCodFiscFinal.trim().replace( ".", "" );

		// Cadastra classificacao fisc
		FuncoesProdutos.cadastroClFiscal( con, sCodFiscFinal, FuncoesProdutos.getDescNCM( sCodFiscFinal ), sTipoFisc, sCodTratTrib, sCSOSN );

		// Verifica se a classificacao fiscal foi cadastrada
		if ( !FuncoesProdutos.existeClassificacaoFiscal( con, sCodFiscFinal ) ) {
			Funcoes.mensagemErro( this, "Classificação Fiscal " + sCodFiscFinal + " não foi cadastrada!\nVerifique o NCM e tente novamente." );
			return;
		}

		// Valores finais após confirmação
		String sCodUnidFinal = dl.getCodUnid();
		String sCodGrupFinal = dl.getCodGrup();
		String sCodMarca = dl.getCodMarca();

		try {

			// Gera novo código do produto
			int icodprod = 0;
			// The product code is the lowest free code. Its text becomes the reference, and it is
			// also the fallback for an empty barcode or manufacturer code.
			icodprod = FuncoesProdutos.getMenorCodProdDisp( con );
			String sRefFinal = icodprod + "";
				
			if ( sRefFinal.isEmpty() || sRefFinal.equals( "CP" ) ) {
				sRefFinal = "CP" + icodprod;
			}
			if ( sRefFinal.length() > 16 ) {
				sRefFinal = sRefFinal.substring( 0, 16 );
			}
			if ( sCodBarFinal.isEmpty() ) {
				sCodBarFinal = icodprod + "";
			}

			String sCodFabFinal = dl.getCodFabProd();
			if ( sCodFabFinal.isEmpty() ) {
				sCodFabFinal = icodprod + "";
			}
			// The dialog may return a longer manufacturer code than the one passed in, so the
			// 19-character limit is applied again.
			if ( sCodFabFinal.length() > 19 ) {
				sCodFabFinal = sCodFabFinal.substring( 0, 19 );
			}

			// Insere na tabela EQPRODUTO
			String sTipoProdFinal = dl.getTipoProd();
			int iCodAlmoxFinal = dl.getCodAlmox();

			// Calculo do genero (CODGENPROD)
			int iCodGenProd = 0;		

			try {
				String sNCMFinal = sCodFiscFinal.replace( ".", "" );
				if ( sNCMFinal.length() >= 2 ) {
					// CODGENPROD is the first two digits of the NCM, so "84713012" gives 84; a
					// short or non-numeric NCM leaves it at 0.
					iCodGenProd = Integer.parseInt( sNCMFinal.substring( 0, 2 ) );							
				}
			} catch (Exception err) {
			}

			String sSQLProd = "INSERT INTO EQPRODUTO " + "(CODEMP, CODFILIAL, CODPROD, "
					+ "DESCPROD, REFPROD, CODEMPAX, CODFILIALAX, CODALMOX, "
					+ "CODEMPMA, CODFILIALMA, CODMOEDA, CODEMPUD, CODFILIALUD, "
					+ "CODUNID, CODEMPFC, CODFILIALFC, CODFISC, CODEMPMC, CODFILIALMC, "
					+ "CODMARCA, DESCAUXPROD, TIPOPROD, CVPROD, CODEMPGP, CODFILIALGP, "
					+ "CODGRUP, CODBARPROD, CLOTEPROD, CODFABPROD, PRECOBASEPROD, "
					+ "ATIVOPROD, VERIFPROD, RMAPROD, USARECEITAPROD, USATELAADICPDV, " 
					+ "GUIATRAFPROD, QTDEMBALAGEM, PRECOATACADO, CODGENPROD )"
					+ " VALUES " 
					+ "( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
					+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

			// The 39 placeholders follow the column list in order, so every ps.set call must stay
			// in the same sequence as the columns.
			PreparedStatement ps = con.prepareStatement( sSQLProd );
			int ind = 1;

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( ind++, icodprod );
			ps.setString( ind++, dl.getDescProd() );
			ps.setString( ind++, sRefFinal );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQALMOX" ) );
			ps.setInt( ind++, iCodAlmoxFinal );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQMARCA" ) );
			ps.setString( ind++, "9" ); // CODMOEDA

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQUNIDADE" ) );
			ps.setString( ind++, sCodUnidFinal );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
			ps.setString( ind++, sCodFiscFinal );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQMARCA" ) );
			ps.setString( ind++, sCodMarca );

			String sDescAuxFinal = dl.getDescAuxProd();
			// The dialog's short description can be edited past 40 characters, so it is cut again
			// here.
			if ( sDescAuxFinal.length() > 40 ) {
				sDescAuxFinal = sDescAuxFinal.substring( 0, 40 );
			}
			ps.setString( ind++, sDescAuxFinal );

			ps.setString( ind++, sTipoProdFinal );
			ps.setString( ind++, "A" );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQGRUPO" ) );
			ps.setString( ind++, sCodGrupFinal );

			ps.setString( ind++, sCodBarFinal );
			ps.setString( ind++, "N" );
			ps.setString( ind++, sCodFabFinal );
			ps.setBigDecimal( ind++, dl.getPrecoProd() ); // PRECOBASEPROD
			ps.setString( ind++, "S" );
			ps.setString( ind++, "N" );
			ps.setString( ind++, "S" );
			ps.setString( ind++, "N" );
			ps.setString( ind++, "S" );

			ps.setString( ind++, "N" );

			ps.setBigDecimal( ind++, new BigDecimal( 0 ) ); // QTDEMBALAGEM
			ps.setBigDecimal( ind++, dl.getPrecoProd() ); // PRECOATACADO
			ps.setInt( ind++, iCodGenProd ); // CODGENPROD
			ps.executeUpdate();
			ps.close();

			// A commit is needed only when the connection is not in auto-commit mode; otherwise
			// the insert is already permanent.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			// Processa fatores e finaliza
			txtCodProd.setVlrInteger( icodprod );
			// The XML's manufacturer code is linked to the new product, so the reloaded XML finds
			// it.
			txtCodProdFor.setVlrString( tab.getValor( linha, 0 ).toString().trim() );
			atualizacodprodfor( "N" );
			
			String sUnitFat = dl.getUnidFat();
			BigDecimal bdFatConv = dl.getFatConv();

			// Processa fatores de conversão
			if ( sUnitFat != null && !sUnitFat.equals( "" ) && bdFatConv.doubleValue() > 0 ) {
				FuncoesProdutos.inserirFatorConversao( con, icodprod, txtCodFor.getVlrInteger(), sUnitFat, bdFatConv, "N", sCodBarFinal );							
			}

			Funcoes.mensagemInforma( this, "Produto cadastrado com sucesso!\n"
					+ "Codigo: " + icodprod + "\n" + "Descricao: " + dl.getDescProd() + "\n\n"
					+ "Revise a descricao, almoxarifado, unidade e fatores de conversao antes de gerar a NF." );

			// Reloading the XML refreshes the table so the new product shows as registered.
			AbrirXML(file);

			txtCodProd.setText( "" );
			txtCodProdFor.setText( "" );
			txtDescProd.setText( "" );
		} catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao cadastrar o Produto!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			return;
		}
	}
	
    /**
     * Walks the component tree recursively and sets a plain 23-point font on each component;
     * components that reject the font are skipped.
     */
    public void setFileChooserFont(Component[] comp) {
        Font font = new Font( null, Font.PLAIN, 23 );
        for (int x = 0; x < comp.length; x++) {
            if (comp[x] instanceof Container) {
                setFileChooserFont( ( (Container) comp[x] ).getComponents() );
            }
            try {
                comp[x].setFont( font );
            } catch (Exception e) {}
        }
    }
    
    public Vector<Object> getItens() {
		return vItens;
	}
    
  /**
   * Cuts s to at most tamanho characters. A null s throws.
   */
  public static String Tamanho(String s, int tamanho) {

			if ( s.length() > tamanho ) {
				return s.substring( 0, tamanho );
			} else {
				return s;
			}
	}
    
  /**
   * The user is warned before the report is written to fatorconv.txt in the system folder and
   * displayed; failures are only printed.
   */
  public static void Escreve(String cont){
      try {
    	  	  String arquivo = Aplicativo.pastaSistema+"/fatorconv.txt";
          Funcoes.mensagemInforma( null,"O Código de Unidade de alguns Produtos diferem do Código de Unidade informado no XML.\n" +
        		  "Cadastre os Fatores de Conversão no Cadastro destes Produtos e gere a Compra novamente.\n"+
        		  "A seguir será exibido o relatório com esses Produtos." );
    	  	  Funcoes.gravaArq(arquivo, cont);
          Funcoes.mostraArq(arquivo, "Visualização dos Produtos sem fatores de conversão");
      } catch (Exception e) {
          e.printStackTrace();
      }
  }
  
	/**
	 * The LEFT JOINs keep the SGPREFERE1 row even when SGPREFERE4 or SGPREFERE12 rows are missing.
	 * Their null flags then read as false and the barcode length as 0. With no row at all, every
	 * default stays.
	 */
	private void getPrefere() {
		
		StringBuffer sSQL = new StringBuffer();

		try {

			sSQL.append( "SELECT P1.ULTXMLSELEC, P12.PASTAXMLCOMPRAS, " );
			sSQL.append( "P12.ATIVCOMERCIAL, P12.ATIVINDUSTRIAL, P12.ATIVSERVICO, " );
			sSQL.append( "COALESCE(P12.ADICFCPAOICMS, 'N') ADICFCPAOICMS, " );
			sSQL.append( "COALESCE(P4.QTDCARPRODCODBAR, 0) QTDCARPRODCODBAR " );
			sSQL.append( "FROM SGPREFERE1 P1 " );
			sSQL.append( "LEFT JOIN SGPREFERE4 P4 ON (P4.CODEMP=P1.CODEMP AND P4.CODFILIAL=P1.CODFILIAL) " );
			sSQL.append( "LEFT JOIN SGPREFERE12 P12 ON (P12.CODEMP=P1.CODEMP AND P12.CODFILIAL=P1.CODFILIAL) " );
			sSQL.append( "WHERE P1.CODEMP=? AND P1.CODFILIAL=?" );

			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );

			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				if ( rs.getString( "ULTXMLSELEC" ) != null ) {
					fileSelected = new File( rs.getString( "ULTXMLSELEC" ).trim() );
				}
				if ( rs.getString( "PASTAXMLCOMPRAS" ) != null ) {
					// A blank folder keeps the default directory.
					if ( !rs.getString( "PASTAXMLCOMPRAS" ).trim().isEmpty() ) {
						diretorio = new File( rs.getString( "PASTAXMLCOMPRAS" ).trim() );
					}
				}
				bAtivComercial = rs.getString( "ATIVCOMERCIAL" ) != null ? 
						rs.getString( "ATIVCOMERCIAL" ).trim().equals( "S" ) : false;
				bAtivIndustrial = rs.getString( "ATIVINDUSTRIAL" ) != null ? 
						rs.getString( "ATIVINDUSTRIAL" ).trim().equals( "S" ) : false;
				bAtivServico = rs.getString( "ATIVSERVICO" ) != null ? 
						rs.getString( "ATIVSERVICO" ).trim().equals( "S" ) : false;
				bAdicFCPaoICMS = rs.getString( "ADICFCPAOICMS" ) != null ? 
						rs.getString( "ADICFCPAOICMS" ).trim().equals( "S" ) : false;
				iQtdCarCodBar = rs.getInt( "QTDCARPRODCODBAR" );
			}

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao carregar a tabela de Preferências!\n" + e.getMessage(), true, con, e );
		} 
	}
	
}
