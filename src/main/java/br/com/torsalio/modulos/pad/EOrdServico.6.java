package br.com.torsalio.modulos.pad;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Form for an OS with its items. It shows status labels for the OS, the item and finance, plus a
 * grid of the sales linked to the OS through VDVENDAOS.
 */
public class EOrdServico extends EVD  implements PostListener, CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener, JComboBoxListener {

	private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0 );
	
	private JTextFieldPad txtStatusOS = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtStatusFin = new JTextFieldPad( 0, 1, 0 );
	
	private JTextFieldPad txtQtdItOS = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldPad txtPrecoItOS = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldPad txtPercDescItOS = new JTextFieldPad( 8, 6, 2 );
	private JTextFieldPad txtVlrDescItOS = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldPad txtVlrLiqItOS = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldPad txtVlrProdItOS = new JTextFieldPad( 8, 15, 2 );
	private JTextFieldPad txtStatusItOS = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtCancItOS = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtCodAlmoxItOS = new JTextFieldPad( 4, 5, 0 );
	private JTextFieldPad txtCodLote = new JTextFieldPad( 0, 20, 0 );
	
	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 13, 0 );
	
	private JLabelPad lbStatusOS = new JLabelPad();
	private JLabelPad lbStatusIt = new JLabelPad();
	private JLabelPad lbStatusFin = new JLabelPad();
	
	private Tabela tabVendas = new Tabela();

	/**
	 * Colunas da grade de vendas geradas pela OS
	 */
	private enum OSVenda {
		/**
		 * The constants are used by ordinal as column indexes in tabVendas, so their order must
		 * match the grid's column order. Reordering or inserting a constant shifts every column.
		 */
		CODVENDA, 
		DOCVENDA, SERIE, 
		CODCLI, RAZCLI, 
		DTEMISSAO, DTSAIDA, 
		CODPLANOPAG, DESCPLANOPAG, 
		CODITVENDA, QTDITVENDA, PRECOITVENDA, VLRLIQITVENDA
	}

	/**
	 * Holds the discount value last stored by calcDescIt; it is null until that method sets it.
	 */
	private BigDecimal bdVlrDescItAnt = null;

	private int getPlanoPag() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		int iRet = 0;
		try {
			sSQL = "SELECT CODPLANOPAG FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if ( rs.next() )
				iRet = rs.getInt( "CODPLANOPAG" );
			rs.close();
			ps.close();
			// With auto-commit off, the commit ends the transaction opened by this select.
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o Plano de pagamento." + "\nProvavelmente n\u00e3o foram gravadas corretamente as Prefer\u00eancias!\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		// Returns 0 when there is no preferences row, or when the query fails after the error has
		// been shown.
		return iRet;
	}

	private int getPrazo() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		int iRet = 0;
		try {
			sSQL = "SELECT PRAZO FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if ( rs.next() )
				iRet = rs.getInt( "Prazo" );
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o prazo." + "\nProvavelmente n\u00e3o foram gravadas corretamente as Prefer\u00eancias!\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		// Returns 0 for a missing preferences row or a failed query, just like the payment plan
		// lookup.
		return iRet;
	}

	private Date getVencimento() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		Date dtRet = null;
		GregorianCalendar clVenc = null;
		try {
			sSQL = "SELECT DIASVENCORC FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			// The due date is today plus DIASVENCORC days; a value of 30 gives the date 30 days
			// after the call. It stays null when there is no preferences row for the company and
			// filial.
			if ( rs.next() ) {
				clVenc = new GregorianCalendar();
				clVenc.add( Calendar.DATE, rs.getInt( "DIASVENCORC" ) );
				dtRet = clVenc.getTime();
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar a data de vencimento.\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		return dtRet;
	}

	private int getVendedor() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		int iRet = 0;
		try {
			sSQL = "SELECT CODVEND FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, txtCodCli.getVlrInteger() );
			rs = ps.executeQuery();
			// If the client row exists, its CODVEND is returned as is, including 0 when the column
			// is null, and the attendant lookup is skipped. The fallback below runs only when
			// VDCLIENTE has no row for this client.
			if ( rs.next() ) {
				iRet = rs.getInt( "CODVEND" );
				return iRet;
			}
			// Sem comissionado no cliente: usa o do atendente do usuário
			sSQL = "SELECT CODVEND FROM ATATENDENTE WHERE IDUSU=? AND CODEMPUS=? AND CODFILIALUS=?";
			ps = con.prepareStatement( sSQL );
			ps.setString( 1, Aplicativo.strUsuario );
			ps.setInt( 2, Aplicativo.iCodEmp );
			// The attendant is matched on the user's default filial, not on the VDCLIENTE master
			// filial used in the first query.
			ps.setInt( 3, Aplicativo.iCodFilialPad );
			rs = ps.executeQuery();
			if ( rs.next() )
				iRet = rs.getInt( "CODVEND" );
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o Comissionado." + "\nO Usu\u00e1rio '" + Aplicativo.strUsuario + "' \u00e9 um Comissionado?\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		return iRet;
	}

	private void calcDescIt() {
		// A positive percentage always wins and overwrites a typed value. For example, a product
		// value of 200.00 at 5% gives 10.00, rounded to casasDecFin decimals. With percentage 0
		// and a nonzero typed value, that value is kept and bdVlrDescItAnt is left unchanged.
		if (txtPercDescItOS.floatValue()>0) {
			txtVlrDescItOS.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( ( txtVlrProdItOS.floatValue() * txtPercDescItOS.floatValue() / 100 ), casasDecFin ) ) );
			bdVlrDescItAnt = txtVlrDescItOS.getVlrBigDecimal();
		}
		else if (txtVlrDescItOS.floatValue()==0) {
			// Both are zero, so the percentage field is blanked instead of showing 0.
			txtPercDescItOS.setVlrString( "" );
			bdVlrDescItAnt = txtVlrDescItOS.getVlrBigDecimal();
		}
	}

	private void calcTot() {
		txtVlrLiqItOS.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdItOS.getVlrBigDecimal(), txtVlrDescItOS.getVlrBigDecimal() ) ); 
	}

	private void calcVlrProd() {
		txtVlrProdItOS.setVlrBigDecimal( calcVlrProd( txtPrecoItOS.getVlrBigDecimal(), txtQtdItOS.getVlrBigDecimal() ) );
	}
	private boolean testaLucro() {
		return super.testaLucro( new Object[] { txtCodProd.getVlrInteger(), txtCodAlmoxItOS.getVlrInteger(), txtPrecoItOS.getVlrBigDecimal() } );		
	}
	private boolean testaCodLote() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bValido = false;
		String sSQL = "SELECT SLDLIQLOTE FROM EQLOTE WHERE CODLOTE=? AND CODPROD=? AND CODEMP=? AND CODFILIAL=?";
		try {
			ps = con.prepareStatement( sSQL );
			// The lot code is trimmed before matching, so trailing spaces from the fixed-width
			// field do not prevent a match.
			ps.setString( 1, txtCodLote.getVlrString().trim() );
			ps.setInt( 2, txtCodProd.getVlrInteger() );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "EQLOTE" ) );
			rs = ps.executeQuery();
			// If the lot is not found, this returns false without any message. An existing lot is
			// accepted only when SLDLIQLOTE is positive.
			if (rs.next()) {
				if ( rs.getFloat( 1 ) > 0 ) {
					bValido = true;
				}
				else {
					Funcoes.mensagemInforma( this, "LOTE SEM SALDO!" );
				}
			}
			rs.close();
			ps.close();
			if ( ! con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao consultar a tabela EQLOTE!\n" + humanizaErroBanco( err ), true, con, err );
		}
		return bValido;		
	}
	
	private void mostraTelaDescont() {

		// Só em inserção (2) ou edição (1) do item
		if ( lcDet.getStatus() == 2 || lcDet.getStatus() == 1 ) {
			// Both discounts are cleared and the totals recalculated before the dialog, so it
			// starts from the undiscounted product value. The second pass recalculates with
			// whatever the dialog set.
			txtPercDescItOS.setVlrString( "" );
			txtVlrDescItOS.setVlrString( "" );
			calcVlrProd();
			calcTot();
			mostraTelaDesconto();
			calcVlrProd();
			calcTot();
			txtVlrDescItOS.requestFocus( true );			
		}
	}
	
	private void carregaStatusOS() {
	  
	  // Everything is unlocked first, and only the final statuses below lock it again. So OA, *,
	  // GA and any unlisted code keep the form editable and all four buttons enabled.
	  bloqueioOS(true);
	  bloqueioItOS(true);
	  
	  //Libera os botões de navegação; os status finais voltam a bloqueá-los abaixo...
	  
	  navRod.btNovo.setEnabled(true);
    navRod.btEditar.setEnabled(true);
	  navRod.btSalvar.setEnabled(true);
	  navRod.btExcluir.setEnabled(true);
	  
      if(("*".equals(txtStatusOS.getVlrString())) || ("OA".equals(txtStatusOS.getVlrString()))){
        lbStatusOS.setText(" ABERTA    ");
        lbStatusOS.setBackground(Color.ORANGE);
        lbStatusOS.setVisible(true);
      }else if("OC".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" COMPLETA  ");
        lbStatusOS.setBackground(Color.BLUE);
        lbStatusOS.setVisible(true);
        // OC, OF, CA, NA and SS all lock the header and items and disable the new, edit, save and
        // delete buttons.
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else if("OF".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" FECHADA  ");
        lbStatusOS.setBackground(Color.GREEN);
        lbStatusOS.setVisible(true);
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else if("CA".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" CANCELADA ");
        lbStatusOS.setBackground(Color.RED);
        lbStatusOS.setVisible(true);
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else if("GA".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" GARANTIA");
        lbStatusOS.setBackground(new Color(139,69,19));
        lbStatusOS.setVisible(true);
      }else if("NA".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" NÃO AUTORIZ.");
        lbStatusOS.setBackground(new Color(139,69,19));
        lbStatusOS.setVisible(true);
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else if("SS".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText("SEM SOLUÇÃO");
        lbStatusOS.setBackground(Color.RED);
        lbStatusOS.setVisible(true);
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else{
        lbStatusOS.setText(" ABERTA    ");
        lbStatusOS.setBackground(Color.ORANGE);
        lbStatusOS.setVisible(true);
      } 
	}
	
	private void carregaStatusIt() {
	  
	  if(("*".equals(txtStatusItOS.getVlrString())) || ("OA".equals(txtStatusItOS.getVlrString()))){
	        lbStatusIt.setText("ABERTO");
	        lbStatusIt.setBackground(Color.ORANGE);
	        lbStatusIt.setVisible(true);
	      }else if("OC".equals(txtStatusItOS.getVlrString())){
	        lbStatusIt.setText("COMPLETA");
	        lbStatusIt.setBackground(Color.BLUE);
	        lbStatusIt.setVisible(true);
	      }else if("S".equals(txtCancItOS.getVlrString())){
	        lbStatusIt.setText("CANCELADO");
	        lbStatusIt.setBackground(Color.RED);
	        lbStatusIt.setVisible(true);
	      }else if("CA".equals(txtStatusItOS.getVlrString())){
	        lbStatusIt.setText("CANCELADO");
	        lbStatusIt.setBackground(Color.RED);
	        lbStatusIt.setVisible(true);
	      }else{
	        lbStatusIt.setText("ABERTO");
	        lbStatusIt.setBackground(Color.ORANGE);
	        lbStatusIt.setVisible(true);
	      }
	}
	
	public void statusFin(){
		  if (txtStatusFin.getVlrString().trim().equals("P")){
			  lbStatusFin.setText(" PAGO");
			  lbStatusFin.setBackground(Color.GREEN);
			  lbStatusFin.setVisible(true);
		  } else if (txtStatusFin.getVlrString().trim().equals("I")) {
			  lbStatusFin.setText(" PAGO PARCIAL");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
		  } else if (txtStatusFin.getVlrString().trim().equals("F")) {
			  lbStatusFin.setText(" FATURADO");
			  lbStatusFin.setBackground(Color.GREEN);
			  lbStatusFin.setVisible(true);
  		  } else if (txtStatusFin.getVlrString().trim().equals("R")) {
			  lbStatusFin.setText(" FAT.PARCIAL");
			  lbStatusFin.setBackground(Color.ORANGE);
			  lbStatusFin.setVisible(true);
  		  } else if (txtStatusFin.getVlrString().trim().equals("B")) {
			  lbStatusFin.setText(" A FATURAR");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
  		  } else if (txtStatusFin.getVlrString().trim().equals("C")) {
			  lbStatusFin.setText(" EM CARTEIRA");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
  		  } else if (txtStatusFin.getVlrString().trim().equals("N")) {
			  lbStatusFin.setText(" CANCELADA");
			  lbStatusFin.setBackground(Color.RED);
			  lbStatusFin.setVisible(true);
  		  }  else if (txtStatusFin.getVlrString().trim().equals("G")) {
			  lbStatusFin.setText(" GARANTIA");
			  lbStatusFin.setBackground(new Color( 139,69,19));
			  lbStatusFin.setVisible(true);
	  	  }  else if (txtStatusFin.getVlrString().trim().equals("E")) {
			  lbStatusFin.setText(" PREJUÍZO");
			  lbStatusFin.setBackground(Color.RED);
			  lbStatusFin.setVisible(true);
	  	  }  else if (txtStatusFin.getVlrString().trim().equals("D")) {
			  lbStatusFin.setText(" ARQUIVO");
			  lbStatusFin.setBackground(new Color( 139,69,19));
			  lbStatusFin.setVisible(true);
		  } else if (txtStatusFin.getVlrString() != null
				  && !txtStatusFin.getVlrString().trim().equals("")
				  && !txtStatusFin.getVlrString().trim().equals("A")) {
			  lbStatusFin.setText(" EM ABERTO");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
		  } else {
			  lbStatusFin.setText(" EM ABERTO");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
		  }
	}
	
	private void carregaVendas() {

		// The grid is cleared first so a reload replaces the rows instead of appending them. This
		// also makes the row counter match the index created by each adicLinha.
		tabVendas.limpa();
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
		try {
			sSQL.append("SELECT V.CODVENDA, V.DOCVENDA, V.SERIE, V.CODCLI, V.DTEMITVENDA, V.DTSAIDAVENDA, V.CODPLANOPAG, C.RAZCLI, ");
			sSQL.append("C.RAZCLI, ");
			sSQL.append("IT.CODITVENDA, IT.QTDITVENDA, IT.PRECOITVENDA, IT.VLRLIQITVENDA, ");
			sSQL.append("P.DESCPLANOPAG ");
			sSQL.append("FROM VDVENDAOS VO ");
			sSQL.append("INNER JOIN VDVENDA V ON V.CODVENDA = VO.CODVENDA AND V.TIPOVENDA = VO.TIPOVENDA AND V.CODFILIAL = VO.CODFILIAL AND V.CODEMP = VO.CODEMP ");
			sSQL.append("INNER JOIN VDCLIENTE C ON C.CODCLI = V.CODCLI AND C.CODFILIAL = V.CODFILIALCL AND C.CODEMP = V.CODEMPCL ");
			sSQL.append("INNER JOIN FNPLANOPAG P ON P.CODPLANOPAG = V.CODPLANOPAG AND P.CODFILIAL = V.CODFILIALPG AND P.CODEMP = V.CODEMPPG ");
     	 	// The LEFT JOIN keeps links whose item is not found. Those rows get CODITVENDA 0 and
     	 	// null quantity, price and net value. The INNER JOINs above drop any sale without a
     	 	// matching client or payment plan.
     	 	sSQL.append("LEFT JOIN VDITVENDA IT ON IT.CODITVENDA = VO.CODITVENDA AND IT.CODVENDA = VO.CODVENDA AND IT.TIPOVENDA = VO.TIPOVENDA AND IT.CODFILIAL = VO.CODFILIAL AND IT.CODEMP = VO.CODEMP ");
			sSQL.append("WHERE VO.CODOS = ? AND VO.CODFILIALOS = ? AND VO.CODEMPOS = ? ");
			sSQL.append("ORDER BY VO.CODVENDA, VO.CODITVENDA");
			
			
			ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, txtCodOS.getVlrInteger());
			// The OS filial comes from the header ListaCampos, and the company comes from the
			// session.
			ps.setInt(2, lcCampos.getCodFilial());
			ps.setInt(3, Aplicativo.iCodEmp);

			rs = ps.executeQuery();
			int row = 0;
			while (rs.next()) {

				tabVendas.adicLinha();
				tabVendas.setValor(rs.getInt("CODVENDA"), row, OSVenda.CODVENDA.ordinal());
				tabVendas.setValor(rs.getString("DOCVENDA"), row, OSVenda.DOCVENDA.ordinal());
				tabVendas.setValor(rs.getString("SERIE"), row, OSVenda.SERIE.ordinal());
				tabVendas.setValor(rs.getInt("CODCLI"), row, OSVenda.CODCLI.ordinal());
				tabVendas.setValor(rs.getString("RAZCLI"), row, OSVenda.RAZCLI.ordinal());
				tabVendas.setValor(Funcoes.sqlDateToDate(rs.getDate("dtemitvenda")), row, OSVenda.DTEMISSAO.ordinal());
				tabVendas.setValor(Funcoes.sqlDateToDate(rs.getDate("dtsaidavenda")), row, OSVenda.DTSAIDA.ordinal());
				tabVendas.setValor(rs.getInt("CODPLANOPAG"), row, OSVenda.CODPLANOPAG.ordinal());
				tabVendas.setValor(rs.getString("DESCPLANOPAG"), row, OSVenda.DESCPLANOPAG.ordinal());
				tabVendas.setValor(rs.getInt("CODITVENDA"), row, OSVenda.CODITVENDA.ordinal());
				tabVendas.setValor(rs.getBigDecimal("QTDITVENDA"), row, OSVenda.QTDITVENDA.ordinal());
				tabVendas.setValor(rs.getBigDecimal("PRECOITVENDA"), row, OSVenda.PRECOITVENDA.ordinal());
				tabVendas.setValor(rs.getBigDecimal("VLRLIQITVENDA"), row, OSVenda.VLRLIQITVENDA.ordinal());
				row++;
			}
			rs.close();
			ps.close();
			if (! con.getAutoCommit())
				con.commit();
		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao consultar Vendas!\n" + humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		}
	}

}
