package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Dialog that loads items from an XML file into tables and links the supplier and its products to
 * records in the database.
 */
public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener, FocusListener, CheckBoxListener {

	/**
	 * Static fields are shared by every instance of this dialog, so a second dialog overwrites the
	 * supplier data and item count of the first.
	 */
	public static Integer qtdprod = 0;

	public static boolean bfoundfor = false;

	public static String sNomeForCad = "";
	public static String sEndForCad = "";
	public static String sNumForCad = "";
	public static String sComplForCad = "";
	public static String sBairroForCad = "";
	public static String sCEPForCad = "";
	public static String sCNPJForCad = "";
	public static String sIEForCad = "";
	public static String sCidForCad = "";
	public static String sUFForCad = "";
	public static String sDDDForCad = "";
	public static String sFoneForCad = "";
	public static String sCodMunForCad = "";

	String sCodCompra = "";

	/**
	 * Parallel arrays hold one XML item per index, for indexes 0 to qtdprod - 1. Capacity is fixed
	 * at 600 items.
	 */
	String[] sCodProdFor = new String[ 600 ];
	String[] sCodBarrProdFor = new String[ 600 ];
	String[] sQtdeTribProd = new String[ 600 ];
	String[] sQtdeProd = new String[ 600 ];
	String[] sPrecoProd = new String[ 600 ];
	String[] sDescProd = new String[ 600 ];
	String[] sNCMProd = new String[ 600 ];
	String[] sCFOPProd = new String[ 600 ];
	String[] sCSTIPIProd = new String[ 600 ];
	String[] sBASEIPIProd = new String[ 600 ];
	String[] sPERCIPIProd = new String[ 600 ];
	String[] sVLRIPIProd = new String[ 600 ];
	String[] sBASEICMSProd = new String[ 600 ];
	String[] sBASEICMSSTProd = new String[ 600 ];
	String[] sVLRICMSSTProd = new String[ 600 ];
	String[] sCSTICMSProd = new String[ 600 ];
	String[] sCSOSNProd = new String[ 600 ];
	String[] sPERCICMSProd = new String[ 600 ];
	String[] sVLRICMSProd = new String[ 600 ];
	String[] sUNProd = new String[ 600 ];
	String[] sFatorConv = new String[ 600 ];

	private Tabela tab = new Tabela();

	private Tabela tabProd = new Tabela();

	/**
	 * Maps an XML item index to its row in tabProd. It must be kept in step whenever rows are
	 * removed from tabProd.
	 */
	private Map<Integer, Integer> mapIndiceItemTabProd = new HashMap<Integer, Integer>();

	private JTextFieldFK txtDtEnt = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldFK txtCodProdFor = new JTextFieldFK( 0, 30, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 30, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 70, 0 );

	private int iQtdCarCodBar = 0;

	/**
	 * The file is taken once, when the instance is created; every reload below reuses it.
	 */
	File file = fc.getSelectedFile();

	private String buscaCFOPConv(String sCFOP) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		// Returns null when no conversion row exists or when the query fails.
		String sRetorno = null;
		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.append( "SELECT CODNATCONV FROM LFNATOPER " );
			sSQL.append( "WHERE CODNAT=? AND CODFILIAL=? AND CODEMP=? " );

			ps = con.prepareStatement( sSQL.toString() );

			ps.setString( 1, sCFOP );
			ps.setInt( 2, ListaCampos.getMasterFilial( "LFNATOPER" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				sRetorno = rs.getString( "CODNATCONV" );
			}

			rs.close();

			ps.close();

			// Commits only when auto-commit is off, ending the transaction opened by the read.
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o CFOP Conv.!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o CFOP Conv.!\n" + err.getMessage(), true, con, err );
		}

		return sRetorno;
	}
	
	private void atualizacodprodfor(String sAtualizaTela) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		// An empty supplier reference leaves the database untouched.
		if ( !"".equals( txtCodProdFor.getText() ) ) {
			try {
				boolean encontrou = false;

				sSQL.append( "SELECT REFPRODFOR FROM CPPRODFOR " );
				sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=? AND CODPROD=? AND REFPRODFOR=? " );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
				ps.setInt( 3, txtCodFor.getVlrInteger() );
				ps.setInt( 4, txtCodProd.getVlrInteger() );
				ps.setString( 5, txtCodProdFor.getVlrString() );

				rs = ps.executeQuery();

				if ( rs.next() ) {
					encontrou = true;
				}

				rs.close();

				// The link is inserted only when this exact supplier, product and reference
				// combination is absent, so repeated calls never duplicate it.
				if ( !encontrou ) {
					
					sSQL.replace( 0, sSQL.length(), "" );
					sSQL.append( "INSERT INTO CPPRODFOR " );
					sSQL.append( "(CODEMP, CODFILIAL, CODFOR, CODPROD, REFPRODFOR) " );
					sSQL.append( "VALUES " );
					sSQL.append( "(?,?,?,?,?)" );
					
					ps = con.prepareStatement( sSQL.toString() );
					
					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
					ps.setInt( 3, txtCodFor.getVlrInteger() );
					ps.setInt( 4, txtCodProd.getVlrInteger() );
					ps.setString( 5, txtCodProdFor.getVlrString() );
					
					ps.executeUpdate();
					
					ps.close();
				}

				if ( !con.getAutoCommit() )
					con.commit();
				
				// Only "S" reloads the XML and clears the fields. Any other value just saves the
				// link.
				if (sAtualizaTela.equals("S")) {
					
					AbrirXML( file );
					txtCodProd.setText( "" );
					txtCodProdFor.setText( "" );
					txtDescProd.setText( "" );
					
				}

			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro ao atualizar o Produto!\n" + err.getMessage() );
				err.printStackTrace();
			}
		}
	}
	
	private void cadastroFor() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		// This runs only when no supplier code is set. consultaFor fills that code when the CNPJ
		// already exists.
		if ( "".equals( txtCodFor.getText() ) ) {
			try {
				int icodfor = 1;

				sSQL.append( "SELECT MAX(CODFOR) FROM CPFORNECED " );
				ps = con.prepareStatement( sSQL.toString() );
				rs = ps.executeQuery();
				if ( rs.next() ) {
					// The new code is the highest existing code plus one. On an empty table MAX
					// yields NULL, getInt returns 0, and the code becomes 1.
					icodfor = rs.getInt( 1 ) + 1;
				} else {
					icodfor = 1;
				}

				sSQL.replace( 0, sSQL.length(), "" );
				sSQL.append( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODEMPTF, CODFILIALTF, ATIVOFOR, " );
				sSQL.append( "CODTIPOFOR, CODFOR, DATAFOR, NOMEFOR, PESSOAFOR, RAZFOR, ENDFOR, NUMFOR, COMPLFOR, " );
				sSQL.append( "BAIRFOR, CIDFOR, SIGLAUF, CEPFOR, CODPAIS, CODMUNIC, CNPJFOR, INSCFOR, DDDFONEFOR, FONEFOR " );
				sSQL.append( ") VALUES (?,?,?,?,?," );
				sSQL.append( "?,?,?,?,?,?,?,?,?," );
				sSQL.append( "?,?,?,?,?,?,?,?,?,?)" );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, Aplicativo.iCodEmp );

				ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.setInt( 4, ListaCampos.getMasterFilial( "CPTIPOFOR" ) );

				ps.setString( 5, "S" );
				ps.setString( 6, "2" );
				ps.setInt( 7, icodfor );
				ps.setDate( 8, Funcoes.dateToSQLDate( txtDtEnt.getVlrDate() ) );
				// NOMEFOR is cut to 50 characters and RAZFOR to 60, from the same name.
				ps.setString( 9, sNomeForCad.length() > 50 ? sNomeForCad.substring( 0, 50 ) : sNomeForCad );
				ps.setString( 10, "J" );
				ps.setString( 11, sNomeForCad.length() > 60 ? sNomeForCad.substring( 0, 60 ) : sNomeForCad );

				ps.setString( 12, sEndForCad );

				// A null or non-numeric number is stored as NULL instead of failing the insert.
				if ( sNumForCad == null ) {
					ps.setNull( 13, Types.INTEGER );
				} else {
					try {
						ps.setInt( 13, Integer.parseInt( sNumForCad ) );
					} catch ( Exception e ) {
						ps.setNull( 13, Types.INTEGER );
					}
				}

				ps.setString( 14, sComplForCad );
				ps.setString( 15, sBairroForCad );
				ps.setString( 16, sCidForCad );
				ps.setString( 17, sUFForCad );
				ps.setString( 18, sCEPForCad );

				// Fornecedor estrangeiro recebe outro código de país
				if ( sUFForCad.equals( "EX" ) ) {
					ps.setString( 19, "1600" );
				} else {
					ps.setString( 19, "1" );
				}

				if ( sCodMunForCad == null ) {
					ps.setNull( 20, Types.CHAR );
				} else {
					ps.setString( 20, sCodMunForCad );
				}

				ps.setString( 21, sCNPJForCad );
				ps.setString( 22, sIEForCad );
				ps.setString( 23, sDDDForCad );
				ps.setString( 24, sFoneForCad );

				ps.executeUpdate();

				ps.close();
				if ( !con.getAutoCommit() ) {
					con.commit();
				}

				// The XML is reloaded so the screen picks up the newly registered supplier.
				AbrirXML( file );

			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro ao cadastrar o fornecedor!\n" + err.getMessage() );
				err.printStackTrace();
			}
		}
	}

	
	private boolean consultaFor(String sCNPJFOR) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		try {
			// SIGLAUF is preferred, and UFFOR is used only when SIGLAUF is null.
			sSQL.append( "SELECT CODFOR, NOMEFOR, COALESCE(SIGLAUF, UFFOR) UFFOR FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CNPJFOR=? " );

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
			// The CNPJ is trimmed before matching, so the stored value must equal the trimmed
			// text.
			ps.setString( 3, sCNPJFOR.trim() );
			rs = ps.executeQuery();

			if ( rs.next() ) {
				bRetorno = true;
				txtCodFor.setText( rs.getString( "CODFOR" ) );
				txtRazFor.setText( rs.getString( "NOMEFOR" ) );
				// This overwrites the shared static UF with the value from the database.
				sUFForCad = rs.getString( "UFFOR" );
				bfoundfor = true;
				txtCodFor.setEditable( false );

			} else {
				// When no match is found, the fields are cleared so that cadastroFor will register
				// the supplier.
				txtCodFor.setVlrString( "" );
				txtRazFor.setVlrString( "" );
				bfoundfor = false;

			}

			rs.close();

			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o Fornecedor!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o Fornecedor!\n" + err.getMessage(), true, con, err );
		}

		return bRetorno;
	}

	private boolean consultaDocCompra(String sDocCompra, String serie, String codfor) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.append( "SELECT CODCOMPRA FROM CPCOMPRA " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND DOCCOMPRA=? AND SERIE=? AND CODFOR=? " );

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setString( 3, sDocCompra.trim() );
			ps.setString( 4, serie );
			// An empty or non-numeric codfor throws, which shows the error and returns false.
			ps.setInt( 5, Integer.parseInt( codfor ) );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				// sCodCompra is set only on a match and otherwise keeps its previous value.
				sCodCompra = rs.getString( 1 );
				bRetorno = true;
			}
			rs.close();

			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao consultar o nº do documento\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao consultar o nº do documento\n" + err.getMessage(), true, con, err );
		}

		return bRetorno;
	}

	public void desassociarItem() {

		PreparedStatement ps = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();
		int iCodProd = 0;
		String sCodBarProd = "";

		// A selected row of -1 means nothing is selected.
		if ( tabProd.getLinhaSel() > -1 ) {
			if ( Funcoes.perguntaConfirmacao( "Deseja realmente desassociar este Produto?" ) ) {
				try {
					boolean encontrou = false;

					// Column 0 must hold a numeric product code. Anything else throws, and the
					// error message below is shown.
					iCodProd = Integer.parseInt( ( (String) tabProd.getValor( tabProd.getLinhaSel(), 0 ) ).trim() );

					sSQL.append( "DELETE FROM CPPRODFOR " );
					sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=? AND CODPROD=? AND REFPRODFOR=? " );

					ps = con.prepareStatement( sSQL.toString() );

					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
					ps.setInt( 3, txtCodFor.getVlrInteger() );
					ps.setInt( 4, iCodProd );
					ps.setString( 5, ( (String) tabProd.getValor( tabProd.getLinhaSel(), 1 ) ).trim() );
					ps.executeUpdate();
					ps.close();

					if ( !con.getAutoCommit() ) {
						con.commit();
					}

					// The barcode is rebuilt from the product code, using iQtdCarCodBar as the
					// length argument.
					sCodBarProd = Funcoes.strZero( iCodProd + "", iQtdCarCodBar );
					FuncoesProdutos.setCodBarProd( con, iCodProd, sCodBarProd );
					

                    // Row values are read before tiraLinha removes the row.
                    int iLinSel = tabProd.getLinhaSel();
                    String sCodProdForDes = tabProd.getValor(iLinSel, 1).toString().trim();
                    String sDescrDesc = tabProd.getValor(iLinSel, 2).toString().trim();
                    int iIdxXML = -1;
                    // Fallback lookup by supplier reference among the loaded items. The first
                    // match wins.
                    for (int x = 0; x<qtdprod;x++) {
                        if (sCodProdFor[x].trim().equals(sCodProdForDes)) {
                            iIdxXML = x;
                            break;
                        }
                    }

                    // O índice registrado no mapa prevalece sobre a busca pela referência
                    Integer idxMapaDes = null;
                    for (Map.Entry<Integer, Integer> entMapa : mapIndiceItemTabProd.entrySet()) {
                        if (entMapa.getValue().intValue() == iLinSel) {
                            idxMapaDes = entMapa.getKey();
                            break;
                        }
                    }
                    if (idxMapaDes != null) {
                        mapIndiceItemTabProd.remove(idxMapaDes);
                        iIdxXML = idxMapaDes;
                    }
                    // Removing row iLinSel shifts every later row up by one, so mapped rows above
                    // it are decremented. With rows 0 to 3, removing row 1 turns a mapping to row
                    // 3 into row 2.
                    for (Map.Entry<Integer, Integer> entMapa : mapIndiceItemTabProd.entrySet()) {
                        if (entMapa.getValue().intValue() > iLinSel) {
                            entMapa.setValue(entMapa.getValue().intValue() - 1);
                        }
                    }
                    tabProd.tiraLinha(iLinSel);
                    // The item goes back to tab with columns 0 to 19 in array order, and its
                    // conversion flag is reset to "N".
                    if (iIdxXML >= 0) {
                        int iLinNova = tab.getNumLinhas();
                        tab.adicLinha();
                        tab.setValor(sCodProdFor[iIdxXML], iLinNova, 0);
                        tab.setValor(sCodBarrProdFor[iIdxXML], iLinNova, 1);
                        tab.setValor(sUNProd[iIdxXML], iLinNova, 2);
                        tab.setValor(sQtdeTribProd[iIdxXML], iLinNova, 3);
                        tab.setValor(sQtdeProd[iIdxXML], iLinNova, 4);
                        tab.setValor(sPrecoProd[iIdxXML], iLinNova, 5);
                        tab.setValor(sDescProd[iIdxXML], iLinNova, 6);
                        tab.setValor(sNCMProd[iIdxXML], iLinNova, 7);
                        tab.setValor(sCFOPProd[iIdxXML], iLinNova, 8);
                        tab.setValor(sCSTIPIProd[iIdxXML], iLinNova, 9);
                        tab.setValor(sBASEIPIProd[iIdxXML], iLinNova, 10);
                        tab.setValor(sPERCIPIProd[iIdxXML], iLinNova, 11);
                        tab.setValor(sVLRIPIProd[iIdxXML], iLinNova, 12);
                        tab.setValor(sBASEICMSProd[iIdxXML], iLinNova, 13);
                        tab.setValor(sPERCICMSProd[iIdxXML], iLinNova, 14);
                        tab.setValor(sVLRICMSProd[iIdxXML], iLinNova, 15);
                        tab.setValor(sVLRICMSSTProd[iIdxXML], iLinNova, 16);
                        tab.setValor(sBASEICMSSTProd[iIdxXML], iLinNova, 17);
                        tab.setValor(sCSTICMSProd[iIdxXML], iLinNova, 18);
                        tab.setValor(sCSOSNProd[iIdxXML], iLinNova, 19);
                        sFatorConv[iIdxXML] = "N";
                    }
                    Funcoes.mensagemInforma(this, "Produto desassociado com sucesso!");
					return;

				} catch ( Exception err ) {
					Funcoes.mensagemErro( this, "Erro ao desassociar o Produto!\n" + err.getMessage() );
					err.printStackTrace();
				}
			}
		} else {
			Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
		}
	}

}
