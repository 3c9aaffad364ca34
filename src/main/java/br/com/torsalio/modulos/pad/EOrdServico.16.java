package br.com.torsalio.modulos.pad;

import erp.atendimento.EAtendente;
import erp.base.DLAdicOrcOS;
import erp.base.DLAdicStatus;
import erp.base.DLAparelho;
import erp.base.DLMarca;
import erp.base.DLModelo;
import erp.base.DLOculos;
import erp.base.DLPrescricaoOculos;
import erp.base.DLRecebimentoOS;
import erp.base.EClienteSimp;
import erp.base.EConsultaProd;
import erp.base.EProduto;
import erp.base.ESetor;
import erp.base.EVD;
import erp.base.EVeiculo;
import erp.base.EVendaNFeNFCe;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
import erp.pdv.DLEmiteNFCe;
import erp.pdv.DLEmiteNFe;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JButtonPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;

/**
 * Service order screen: header fields are driven by lcCampos and item fields by lcDet.
 * Calculation, posting and focus move from field to field in the focus and key handlers below, so
 * changing the field order changes when items get posted.
 */
public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener,
        InsertListener, DeleteListener, JComboBoxListener {

    // PREFERENCIAS CARREGADAS
        
    private Object[] oPrefs = null;
     
        /**
         * Each constant's ordinal is used as an index into oPrefs. The order here must match the
         * order in which the preferences are stored in that array. Inserting or reordering a
         * constant makes every later name read a different slot.
         */
        private enum PrefOS { 
        
        USAREFPROD, USALIQREL, TIPOPRECOCUSTO, CODTIPOMOV2, DESCCOMPPED, USAOSSEQ, OBSCLIVEND, RECALCPCOS, BUSCACODPRODGEN, 
        USALOTEOS, CONTESTOQ, VENDAMATPRIM, USABARRPROD, USACLASSIFVEN, INSERIROS, BLOQDIMINPRCVEN, BLOQOSSEMSERV, EXIBEABACLIAVULSOOS, 
        PERMDESCITEMOS, BLOQOSSEMEQUIP, EXIGECLICADASTRADOOS, HABILITAFORMPAGOS, USATEFCAPPTA
        }

    private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0 );

    private JTextFieldFK txtDtOS = new JTextFieldFK( 1, 10, 0 );

    private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );

    private JTextFieldPad txtCodVend = new JTextFieldPad( 4, 8, 0 );

    private JTextFieldPad txtVlrLiqOS = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtVlrProdOS = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtStatusOS = new JTextFieldPad( 0, 2, 0 );

    private JTextFieldPad txtStatusFin = new JTextFieldPad( 0, 1, 0 );

    private JTextFieldPad txtCodAtend = new JTextFieldPad( 4, 8, 0 );

    private JTextFieldPad txtCodReq = new JTextFieldPad( 4, 8, 0 );

    private JTextFieldPad txtCodExec = new JTextFieldPad( 4, 8, 0 );

    private JTextFieldPad txtCodItOS = new JTextFieldPad( 4, 8, 0 );

    private JTextFieldPad txtQtdItOS = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtPrecoItOS = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtPrecoComp = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtPercDescItOS = new JTextFieldPad( 8, 6, 2 );

    private JTextFieldPad txtVlrDescItOS = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtVlrLiqItOS = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtVlrEdDescOS = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtVlrEdAdicOS = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtVlrProdItOS = new JTextFieldPad( 8, 15, 2 );

    private JTextFieldPad txtStrDescItOS = new JTextFieldPad( 0, 500, 0 );

    private JTextFieldPad txtQtdHsItOS = new JTextFieldPad( 8, 6, 2 );

    private JTextFieldPad txtQtdHsPintItOS = new JTextFieldPad( 8, 6, 2 );

    private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

    private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 50, 0 );

    private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 13, 0 );

    private JTextFieldFK txtTipoProd = new JTextFieldFK( 0, 1, 0 );

    private JTextFieldPad txtRefProd = new JTextFieldPad( 0, 16, 0 );
    
        private JTextFieldPad txtCodBarras = new JTextFieldPad( 0, 13, 0 );

    private JTextFieldPad txtCodVeic = new JTextFieldPad( 4, 8, 0 );

  private JComboBoxPad cbSetor = null;

    private JComboBoxPad cbClassifOS = null;
        
    private JButton btObs = new JButton( Icone.novo( "btObs.gif" ) );

    private JButton btFechaOS = new JButton( Icone.novo( "btOk.gif" ) );
    
    private JButton btRecOS = new JButton( Icone.novo( "btContaReceber.gif" ) );
       
    private JButton btImportaOrc = new JButton( "Orçamento", Icone.novo( "btVenda2.gif" ) );

    private JButton btExp = new JButton( Icone.novo( "btExportar.gif" ) );

    private JButton btNovoStatus = new JButton( Icone.novo( "btNovo.gif" ) );

    private JButton btEditarStatus = new JButton( Icone.novo( "btEditar.gif" ) );

    private JButton btExcluirStatus = new JButton( Icone.novo( "btExcluir.gif" ) );

    private JButtonPad btAdicCli = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

    private JButtonPad btAdicAtend = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

    private BigDecimal bdVlrDescItAnt;
    
        private EPrinterJob dl = null;
      
    private boolean bCtrl = false;

    private boolean bShift = false;

    /**
     * A true argument enables the item fields and false disables them. The net item value is never
     * editable because it is always derived from the other values.
     */
    public void bloqueioItOS( boolean bBloq  ) {
        
        txtCodItOS.setAtivo(bBloq);
        txtCodProd.setAtivo(bBloq);
        txtRefProd.setAtivo(bBloq);
        txtCodBarras.setAtivo(bBloq);
        txtQtdItOS.setAtivo(bBloq);
        txtPrecoItOS.setAtivo(bBloq);
        
        // The discount fields need both the unlock and the PERMDESCITEMOS preference. With oPrefs
        // still null they stay disabled.
        boolean bDescItem = bBloq && oPrefs != null && (Boolean)oPrefs[ PrefOS.PERMDESCITEMOS.ordinal()]; 
        
        txtPercDescItOS.setAtivo(bDescItem);
        txtVlrDescItOS.setAtivo(bDescItem);
        txtVlrLiqItOS.setAtivo(false);
        txtVlrEdDescOS.setAtivo(bBloq);
        txtVlrEdAdicOS.setAtivo(bBloq);
        txtVlrProdItOS.setAtivo(bBloq);
        txtStrDescItOS.setAtivo(bBloq);
        txtQtdHsItOS.setAtivo(bBloq);
        txtQtdHsPintItOS.setAtivo(bBloq);
    }

    private void abreAdicOrc() {

        if ( ! Aplicativo.telaPrincipal.temTela( "Busca Orçamento" ) ) {
            DLAdicOrcOS tela = new DLAdicOrcOS ( this  );
            Aplicativo.telaPrincipal.criatela( "Orçamento", tela, con);
        }
    }

    public void focusGained( FocusEvent fevt ) {}

    public void focusLost( FocusEvent fevt ) {
         
        // With BLOQDIMINPRCVEN on, a price below the registered price in txtPrecoComp is reset by
        // ajustaPrecoOS and focus is returned to the price field. The comparison is done in float,
        // not BigDecimal.
        if ( fevt.getSource() == txtPrecoItOS && ( txtPrecoItOS.getText().trim().length() >= 1 ) && (boolean) oPrefs[ PrefOS.BLOQDIMINPRCVEN.ordinal() ]) {  

            if(txtPrecoItOS.getVlrBigDecimal().floatValue()< txtPrecoComp.getVlrBigDecimal().floatValue() ){
            
                ajustaPrecoOS();
                
                Funcoes.mensagemErro( this, "Preço do item não pode ser menor que o preço cadastrado!\nFavor informar um preço compatível." );
                txtPrecoItOS.requestFocus();
                
            }
        }

        if ( fevt.getSource() == txtPercDescItOS ) {
            // Text of a single character does not trigger the recalculation. Longer text
            // recalculates discount, item value and order total, in that order.
            if ( txtPercDescItOS.getText().trim().length() > 1 ) {
                calcDescIt();
                calcVlrProd();
                calcTot();
            }
        }
        else if ( fevt.getSource() == txtVlrDescItOS ) {
            if ( ( bdVlrDescItAnt != txtVlrDescItOS.getVlrBigDecimal() ) && ( txtPercDescItOS.getText().trim().length() < 1 ) ) {
                txtPercDescItOS.setVlrString( "" );
            }
            if ( txtVlrDescItOS.getVlrBigDecimal().floatValue() >= 0 ) {
                // Order matters: the item discount feeds the item value, which feeds the order
                // total.
                calcDescIt();
                calcVlrProd();
                calcTot();
            }
            // Leaving the discount field ends item entry. In status 2 the item is posted and the
            // detail is cleared and reopened for the next item with focus on the product code. In
            // status 1 it is only posted and focus goes back to the item code.
            if ( lcDet.getStatus() == 2 ) {
                lcDet.post();
                lcDet.limpaCampos( true );
                lcDet.setState( -1 );
                lcDet.edit();
                focusCodprod();
            }
            else if (lcDet.getStatus() == 1) {
                lcDet.post();
                txtCodItOS.requestFocus();
            }
        }
        else if ( ( fevt.getSource() == txtQtdItOS ) || ( fevt.getSource() == txtPrecoItOS ) ) {
            calcVlrProd();
            calcTot();
        }
        else if ( ( fevt.getSource() == txtCodReq ) && ( ! (Boolean)oPrefs[ PrefOS.PERMDESCITEMOS.ordinal()] ) && ( ! txtTipoProd.getVlrString().trim().equals("S") ) ) {
            if ( lcDet.getStatus() == 2 ) {
                lcDet.post();
                lcDet.limpaCampos( true );
                lcDet.setState( -1 );
                lcDet.edit();
                focusCodprod();
            }
            else if (lcDet.getStatus() == 1) {
                lcDet.post();
                txtCodItOS.requestFocus();
            }
        }
        else if ( ( fevt.getSource() == txtCodExec ) && ( ! (Boolean)oPrefs[ PrefOS.PERMDESCITEMOS.ordinal()] ) )  {
            
            if ( lcDet.getStatus() == 2 ) {
                lcDet.post();
                lcDet.limpaCampos( true );
                lcDet.setState( -1 );
                lcDet.edit();
                focusCodprod();
            }
            else if (lcDet.getStatus() == 1) {
                lcDet.post();
                txtCodItOS.requestFocus();
            }
            
        }
    }

    /**
     * Ctrl is tracked in bCtrl because each key arrives as a separate event. Ctrl+F opens product
     * lookup, Ctrl+O opens observations, F4 closes the OS, and F3 on either discount field opens
     * the discount screen.
     */
    public void keyPressed( KeyEvent kevt ) {
        
        switch ( kevt.getKeyCode() ) { 
               
            case KeyEvent.VK_SHIFT: 
                
                bShift = true; 
            
                break; 
            
            case KeyEvent.VK_CONTROL: 
                
                bCtrl = true; 
            
                break; 
            
            case KeyEvent.VK_F: 
                
                if ( bCtrl ) { 
                
                    EConsultaProd tela = new EConsultaProd(); 
                    
                    tela.setConexao( con );                    
                    tela.setVisible( true );
                }
                
                // Cleared even after a successful Ctrl+F. A second F while Ctrl is still held does
                // nothing until Ctrl is pressed again.
                bCtrl = false;                
            
                break; 
                
            case KeyEvent.VK_O:
          
                if(bCtrl) {
                    
                    btObs.doClick(); 
                    
                }                
                
                break;
                
                default : 
        }
        
        if ( kevt.getKeyCode() == KeyEvent.VK_CONTROL ) {
            
            bCtrl = true;
            
        }
        else if ( kevt.getKeyCode() == KeyEvent.VK_F4 ) {
            btFechaOS.doClick();
        }
        else if ( kevt.getKeyCode() == KeyEvent.VK_F3 ) {
            if ( ( kevt.getSource() == txtPercDescItOS ) || ( kevt.getSource() == txtVlrDescItOS ) ) {
                mostraTelaDescont();
            }
        }
        else if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
            // Enter jumps across fields that would otherwise break the tab order: from the
            // classification combo to the seller, and from the add-client button to the date.
            if ( cbClassifOS.hasFocus() ) {
                txtCodVend.requestFocus();
            }
            if ( btAdicCli.hasFocus() ) {
                txtDtOS.requestFocus();
            }
            // Enter on the payment plan saves the header, but only while lcCampos is in status 2.
            if ( ( kevt.getSource() == txtCodPlanoPag ) && ( lcCampos.getStatus() == 2 ) ) {
                lcCampos.post();
            }
        }
        
        // Any key in the reference field puts the item in edit mode, so typing there is never lost
        // to a read-only state.
        if ( kevt.getSource() == txtRefProd ) {
            lcDet.edit();
        }

    
        // The base class handles the key after the shortcuts above have acted.
        super.keyPressed( kevt );
    }

    /**
     * Releasing Ctrl ends the combination, so a later plain F or O is treated as normal typing.
     */
    public void keyReleased( KeyEvent kevt ) {
        
            if(kevt.getKeyCode() == KeyEvent.VK_CONTROL){ bCtrl = false; }         

        super.keyReleased( kevt );
        
    }

    /**
     * Needs a saved OS: the header must be in status 0 with a code greater than zero. The header
     * is reloaded only when the dialog reports that a receivable was generated.
     */
    private void recebimentoOS() {
   
        if( lcCampos.getStatus()==0 && txtCodOS.getVlrInteger() != null && txtCodOS.getVlrInteger().intValue() > 0 ) {

                DLRecebimentoOS dl = new DLRecebimentoOS( this, con, txtCodOS.getVlrInteger(), "O" );
                dl.setVisible( true );
                boolean bGerou = dl.getGerou();
                dl.dispose();
                
                if ( bGerou ) {
                     lcCampos.carregaDados();
                }
                
        } else {
            Funcoes.mensagemInforma( this, "Selecione uma OS gravada para gerar o recebimento!" );
        }
        
    }
    
    public void actionPerformed( ActionEvent evt ) {
        
        if ( evt.getSource() == btFechaOS ) {   
            // Reloading after closing shows the new status, which the invoice buttons below check
            // against "OF".
            fechaOS();
            lcCampos.carregaDados();
            
        }
        else if ( evt.getSource() == btRecOS ) {   
           recebimentoOS();
            
        }
        else if( evt.getSource() == btAlterarSituacaoOS){               
           alterarSituacaoOS();
            
        }
        else if ( evt.getSource() == btPrevimp ) {         
            // The reference and barcode preferences decide which product code appears on the
            // printout. The first boolean selects preview (true) or direct printing (false).
            imprimir( this, con, true, txtCodOS.getVlrInteger(), sTipoOS, txtCodCli.getVlrInteger(), (Boolean)oPrefs[PrefOS.USAREFPROD.ordinal()], (Boolean)oPrefs[PrefOS.USABARRPROD.ordinal()] );
    
        }
        else if ( evt.getSource() == btImp ) {
            imprimir( this, con, false, txtCodOS.getVlrInteger(), sTipoOS, txtCodCli.getVlrInteger(), (Boolean)oPrefs[PrefOS.USAREFPROD.ordinal()], (Boolean)oPrefs[PrefOS.USABARRPROD.ordinal()] );
    
        }    
        else if ( evt.getSource() == btObs ) {
            
            mostraObs( "VDORDSERVICO", txtCodOS.getVlrInteger());
            
        }  
            
        else if ( evt.getSource() == btImportaOrc ) {
            
             abreAdicOrc();
             
        }
        else if ( evt.getSource() == btExp ) {
            exportar();
            
        }
        else if ( evt.getSource() == nav.btCancItem ) {
            if ( Funcoes.mensagemConfirma(this, "Confirma o cancelamento da OS?" ) == JOptionPane.YES_OPTION ) {
                cancelarOS();
            }
        }
        else if ( evt.getSource() == navRod.btCancItem ) {
            if ( Funcoes.mensagemConfirma(this, "Confirma o cancelamento do item?" ) == JOptionPane.YES_OPTION ) {
                cancelaItem();
            }
        }
 
        else if ( evt.getSource() == btNovoStatus ) {         
            
            DLAdicStatus d = new DLAdicStatus( this, txtCodOS.getVlrInteger(), null, 1 );
            d.setConexao( con );
            d.setVisible( true );
            
            // The status table is reloaded only when the dialog was confirmed.
            if ( d.OK ) {
                lcCampos.carregaDados();
            }
            
        }
        else if ( evt.getSource() == btEditarStatus ) {         
            int iLinhaSel = tabStatus.getLinhaSel();
            if ( iLinhaSel >= 0 ) {
                // Column 0 of the status table holds the status code as an Integer.
                int iCodStatus = (Integer) tabStatus.getValor( iLinhaSel, 0 );
                
                DLAdicStatus d = new DLAdicStatus( this, txtCodOS.getVlrInteger(), iCodStatus, 2 );
                d.setConexao( con );
                d.setVisible( true );
                
                if ( d.OK ) {
                    lcCampos.carregaDados();
                }
            } else {
                Funcoes.mensagemErro( this, "Selecione uma linha na tabela!" );
            }
        }
        else if ( evt.getSource() == btExcluirStatus ) {         
            int iLinhaSel = tabStatus.getLinhaSel();
            if ( iLinhaSel >= 0 ) {
                // Answering anything other than yes returns before super.actionPerformed is
                // reached.
                if ( Funcoes.mensagemConfirma( null, "Tem certeza que deseja excluir o status selecionado?" ) != JOptionPane.YES_OPTION ) {
                    return;
                }
                int iCodStatus = (Integer) tabStatus.getValor( iLinhaSel, 0 );
                excluiStatus( txtCodOS.getVlrInteger(), iCodStatus );
                lcCampos.carregaDados();
            } else {
                Funcoes.mensagemErro( this, "Selecione uma linha na tabela!" );
            }
        }
        else if ( evt.getSource() == btAdicCli ) {
            
            EClienteSimp tela = new EClienteSimp();
            Aplicativo.telaPrincipal.criatela( "Cliente", tela, con );
            tela.exec( txtCodCli.getVlrInteger(), con );
            
        }
        else if ( evt.getSource() == btAdicAtend ) {
            EAtendente tela = new EAtendente();
            Aplicativo.telaPrincipal.criatela( "Atendente", tela, con );
            tela.exec( txtCodAtend.getVlrInteger() );
        }
        else if ( evt.getSource() == btAdicTec ) {
            EAtendente tela = new EAtendente();
            Aplicativo.telaPrincipal.criatela( "Tecnico", tela, con );
            tela.exec( txtCodAtend.getVlrInteger() );
        }
     else if ( evt.getSource() == btAdicSetor ) {
            
        ESetor tela = new ESetor();
        Aplicativo.telaPrincipal.criatela( "Setor", tela, con );
        tela.exec(  cbSetor.getVlrInteger() );          
                    
                } 
            
            else if ( evt.getSource() == btAdicVeic ) {
            
            EVeiculo tela = new EVeiculo();
            Aplicativo.telaPrincipal.criatela( "Veículo", tela, con );
            tela.exec( txtCodVeic.getVlrInteger() );
                    
                } else if ( evt.getSource() == btAdicApar ) {
            
            
                    // Each of these dialogs is followed by a reload, so a record added there shows
                    // up in the matching list once setVisible returns.
                    DLAparelho aparelho = new DLAparelho();
                    aparelho.setConexao(con);
                    aparelho.setVisible(true);
                    aparelho.toFront();
                    carregaAparelho();
                    
                }else if ( evt.getSource() == btAdicOcul ) {
            
            
                    DLOculos oculos = new DLOculos();
                    oculos.setConexao(con);
                    oculos.setVisible( true );
                    oculos.toFront();
                    carregaOculos();            
                    
                }else if ( evt.getSource() == btAdicPrescOcul ) {
            
            
                    DLPrescricaoOculos precroculos = new DLPrescricaoOculos();
                    precroculos.setConexao(con);
                    precroculos.setCliente(txtCodCli.getVlrInteger());
                    precroculos.setVisible( true );
                    precroculos.toFront();
                    carregaPrescrOculos();

                }else if ( evt.getSource() == btAdicMarca ) {
                      DLMarca marca = new DLMarca();
                      marca.setConexao(con);
                      marca.setVisible( true );
                      marca.toFront(); 
                      carregaMarca();
            
                }else if ( evt.getSource() == btAdicMod ) {
                      DLModelo modelo = new DLModelo();
                      modelo.setConexao(con);
                      modelo.setVisible( true );
                      modelo.toFront();
                      carregaModelo();
            
                } else if ( evt.getSource() == btEditProd ) {      
              
                     EProduto tela = new EProduto();
                     Aplicativo.telaPrincipal.criatela( "Produto", tela, con );
                     tela.exec( txtCodProd.getVlrInteger() );
            
                }
                else if ( evt.getSource() == btReabrirOS ) {  
            
                 reabrirOS();    
                 lcCampos.carregaDados();
                 
        } else if ( evt.getSource() == btEmitirNFCe ) {  
            
            // Checks run in this order: not yet invoiced ("F"), closed ("OF"), and no sale already
            // linked. carregaVendas must run before the tabVendas count is read, or the count
            // would reflect another OS.
            if ( txtStatusFin.getVlrString().equals("F") ){
                Funcoes.mensagemInforma(this, "Ordem de Serviço já foi Faturada!");
                return;
            }
            if ( ! txtStatusOS.getVlrString().equals("OF")){
                Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
                return;
            }
            
            carregaVendas();
            
            if ( tabVendas.getNumLinhas() > 0 ){  
                Funcoes.mensagemErro(this, "Já existe uma Venda/Nota Fiscal vinculada a esta Ordem de Serviço!");
                return;
            }
            
            // emitir NFCe
            DLEmiteNFCe emitenfce = new DLEmiteNFCe( txtCodCli.getVlrInteger(), txtRazCli.getVlrString(), txtCodPlanoPag.getVlrInteger(), "3", txtCodOS.getVlrInteger(), txtVlrProdOS.getVlrBigDecimal() );
            emitenfce.setConexao( con );
            emitenfce.setVisible( true );
            
            // A code greater than zero means the dialog created a sale. Zero or less means nothing
            // was generated.
            int iCodVenda = emitenfce.getCodVenda();
            
            if ( iCodVenda > 0 ){

                // A failure moving the payment forms is reported, but the sale screen still opens.
                // The sale therefore exists even when the transfer failed.
                try {
                    FuncoesOrdServicos.transporFormasPagamentoParaVenda( con, txtCodOS.getVlrInteger(), iCodVenda );
                } catch (Exception e) {
                    e.printStackTrace();
                    Funcoes.mensagemErro( this, "Erro ao transpor Formas de pagamento da OS para a Venda!\n" + e.toString(), true, con, e );    
                }
            
                // Carrega venda
                EVendaNFeNFCe tela = new EVendaNFeNFCe();
                Aplicativo.telaPrincipal.criatela( "Venda", tela, con );
                tela.exec( iCodVenda, true, false );
            
            }
            else {
                
                Funcoes.mensagemInforma(this, "Venda não foi gerada!!!");
                
            }

        } else if ( evt.getSource() == btEmitirNFe ) {  
            
            // Same guard order as NF-C-e, plus a check that refuses the default client. NF-C-e
            // does not have that check.
            if ( txtStatusFin.getVlrString().equals("F") ){
                Funcoes.mensagemInforma(this, "Ordem de Serviço já foi Faturada!");
                return;
            }
            if ( ! txtStatusOS.getVlrString().equals("OF")){
                Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
                return;
            }
            
            if(txtCodCli.getVlrInteger().intValue() == 1){ // Cliente Padrão: 1 - Consumidor
                Funcoes.mensagemInforma(this, "O Cliente é Consumidor - Favor informar um Cliente válido!");
                return;
            }
            
            carregaVendas();
            
            if ( tabVendas.getNumLinhas() > 0 ){  
                Funcoes.mensagemErro(this, "Já existe uma Venda/Nota Fiscal vinculada a esta Ordem de Serviço!");
                return;
            }
            
            // emitir NFe
            DLEmiteNFe emitenfe = new DLEmiteNFe( txtCodCli.getVlrInteger(), txtRazCli.getVlrString(), txtCodPlanoPag.getVlrInteger(), "3", txtCodOS.getVlrInteger(), txtVlrLiqOS.getVlrBigDecimal() );
            emitenfe.setConexao( con );
            emitenfe.setVisible( true );
            
            int iCodVenda = emitenfe.getCodVenda();
            
            if ( iCodVenda > 0 ){
                
                try {
                    FuncoesOrdServicos.transporFormasPagamentoParaVenda( con, txtCodOS.getVlrInteger(), iCodVenda );
                } catch (Exception e) {
                    e.printStackTrace();
                    Funcoes.mensagemErro( this, "Erro ao transpor Formas de pagamento da OS para a Venda!\n" + e.toString(), true, con, e );    
                }
                
                // Carrega venda
                
                EVendaNFeNFCe tela = new EVendaNFeNFCe();
                Aplicativo.telaPrincipal.criatela( "Venda", tela, con );
                // The third argument is true here and false in the NF-C-e path. This is the only
                // difference in how the sale screen is opened.
                tela.exec( iCodVenda, true, true );
            }
            else {
                Funcoes.mensagemInforma(this, "Venda não foi gerada!!!");
            }
        }
            
        // Every event reaches the base handler unless one of the return statements above ran
        // first: the invoice guards or a declined status deletion.
        super.actionPerformed( evt );
    }
        
}
