/*
 * Builds an audit-log query screen: the filter fields in the header panel drive a parameterized
 * SELECT on SGAUDITORIA, and its rows fill a grid. A second row of fields searches rows already
 * loaded in the grid and never touches the database. The widgets and the user lookup are wired up
 * only in setConexao, so a connection must be set before the screen can be used. montaTabela runs
 * again when the search button is pressed or a filter field loses focus. keyReleased drives the
 * quick grid search, and the Excel button exports whatever the grid currently holds.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.StringDireita;
import org.elsatia.componentes.Tabela;

/**
 * The class is its own action, key and focus listener, so each callback checks the event source to
 * decide what to do.
 */
public class EConsAuditoria extends EFilho implements KeyListener, FocusListener {

    private static final long serialVersionUID = 1l;

    /**
     * The header panel holds two groups stacked vertically: the database filters on top and the
     * quick grid search below.
     */
    private JPanelPad pinCab = new JPanelPad( 1300, 122 );

    private Tabela tbAuditoria = new Tabela();

    private JScrollPane spAuditoria = new JScrollPane( tbAuditoria );

    /**
     * Fields without the Pesq suffix become WHERE clauses in montaTabela; the Pesq fields further
     * down only search rows that are already in the grid.
     */
    private JTextFieldPad txtNomeTabela    = new JTextFieldPad( JTextFieldPad.TP_STRING,  40, 0 );

    private JTextFieldPad txtValorAnterior = new JTextFieldPad( JTextFieldPad.TP_STRING, 150, 0 );

    private JTextFieldPad txtValorNovo     = new JTextFieldPad( JTextFieldPad.TP_STRING, 150, 0 );

    private JTextFieldPad txtIdUsu         = new JTextFieldPad( JTextFieldPad.TP_STRING,  8, 0 );

    private JTextFieldFK  txtNomeUsu       = new JTextFieldFK ( 0, 40, 0  );

    private JTextFieldPad txtIdUsuPesq     = new JTextFieldPad( JTextFieldPad.TP_STRING,  8, 0 );

    private JTextFieldFK  txtNomeUsuPesq   = new JTextFieldFK ( 0, 40, 0  );

    private JTextFieldPad txtNomeTabelaPesq    = new JTextFieldPad( JTextFieldPad.TP_STRING, 40, 0 );

    private JTextFieldPad txtValorAnteriorPesq = new JTextFieldPad( JTextFieldPad.TP_STRING, 150, 0 );

    private JTextFieldPad txtValorNovoPesq     = new JTextFieldPad( JTextFieldPad.TP_STRING, 150, 0 );

    /**
     * Lookup on the user table, keyed by the id typed into txtIdUsu.
     */
    private ListaCampos lcUsuario = new ListaCampos( this );

    private JButton btExcel    = new JButton( Icone.novo( "btExcel1.png" ));

    private JButton btPesquisar = new JButton( Icone.novo( "btExecuta.gif" ) );

    public EConsAuditoria() {

        super( false );

        setTitulo( "Consulta de Auditoria" );


        // Worked example: a 1024x768 main window becomes 1015x759 after the 9-pixel trims, so this
        // window is 1004 wide and 634 high.
        Dimension d = Aplicativo.telaPrincipal.getSize();

        d.height -= 9;
        d.width  -= 9;

        setAtribos( 0, 0, ( d.width - 11 ), d.height - 125 );

    }

    private void montaTela() {

        // The id is the key and the name is a display-only field; focusLost calls
        // lcUsuario.carregaDados once an id has been typed.
        lcUsuario.add( new GuardaCampo( txtIdUsu, "IDUSU", "ID Usuário", ListaCampos.DB_PK, true ) );
        lcUsuario.add( new GuardaCampo( txtNomeUsu, "NOMEUSU", "Nome do Usuário", ListaCampos.DB_SI, false ) );
        lcUsuario.montaSql( false, "USUARIO", "SG" );
        lcUsuario.setReadOnly( true );
        txtIdUsu.setTabelaExterna( lcUsuario );
        txtIdUsu.setFK( true );
        txtIdUsu.setNomeCampo( "IDUSU" );

        // Column order must match the order in which montaTabela appends values to each row, and
        // the indices the pesq methods search: 1 is the table name, 5 the previous value, 6 the
        // new value.
        tbAuditoria.adicColuna( "Cód.Log" );
        tbAuditoria.adicColuna( "Tabela" );
        tbAuditoria.adicColuna( "Operação" );
        tbAuditoria.adicColuna( "Chave Primária" );
        tbAuditoria.adicColuna( "Campo" );
        tbAuditoria.adicColuna( "Valor Anterior" );
        tbAuditoria.adicColuna( "Valor Novo" );
        tbAuditoria.adicColuna( "Usuário" );
        tbAuditoria.adicColuna( "Tela" );
        tbAuditoria.adicColuna( "Data Inserção" );
        tbAuditoria.adicColuna( "Hora Inserção" );

        // Widths are given by column position, so they must follow the adicColuna order above.
        tbAuditoria.setTamColuna( 80, 0 );
        tbAuditoria.setTamColuna( 130, 1 );
        tbAuditoria.setTamColuna( 80, 2 );
        tbAuditoria.setTamColuna( 200, 3 );
        tbAuditoria.setTamColuna( 150, 4 );
        tbAuditoria.setTamColuna( 200, 5 );
        tbAuditoria.setTamColuna( 200, 6 );
        tbAuditoria.setTamColuna( 85, 7 );
        tbAuditoria.setTamColuna( 120, 8 );
        tbAuditoria.setTamColuna( 100, 9 );
        tbAuditoria.setTamColuna( 80, 10 );

        tbAuditoria.setFont( new Font( "Tomoha", Font.PLAIN, 14 ) );

        // Each caption is added before its etched border and is opaque, so it paints over the
        // border line like a group title.
        JLabel Filtros = new JLabel( "Filtros", SwingConstants.CENTER );
        Filtros.setOpaque( true );

        JLabel borda1 = new JLabel();
        borda1.setBorder( BorderFactory.createEtchedBorder() );

        pinCab.adic( Filtros, 15, 0, 80, 18 );
        pinCab.adic( borda1, 7, 10, 730, 50 );
        pinCab.adic( new JLabelPad( "Nome da Tabela:" ), 10, 10, 100, 20 );
        pinCab.adic( txtNomeTabela, 10, 30, 120, 20 );
        pinCab.adic( new JLabelPad( "Valor Anterior:" ), 133, 10, 100, 20 );
        pinCab.adic( txtValorAnterior, 133, 30, 150, 20 );
        pinCab.adic( new JLabelPad( "Valor Novo:" ), 288, 10, 100, 20 );
        pinCab.adic( txtValorNovo, 288, 30, 150, 20 );
        pinCab.adic( new JLabelPad( "ID Usuário:" ), 443, 10, 80, 20 );
        pinCab.adic( txtIdUsu, 443, 30, 80, 20 );
        pinCab.adic( new JLabelPad( "Nome do Usuário:" ), 526, 10, 150, 20 );
        pinCab.adic( txtNomeUsu, 526, 30, 200, 20 );

        JLabel PesquisaGrid = new JLabel( "Pesquisa rápida na Grade da tabela", SwingConstants.CENTER );
        PesquisaGrid.setOpaque( true );

        JLabel borda2 = new JLabel();
        borda2.setBorder( BorderFactory.createEtchedBorder() );

        pinCab.adic( PesquisaGrid, 15, 65, 215, 18 );
        pinCab.adic( borda2, 7, 75, 730, 35 );
        pinCab.adic( new JLabelPad( "Nome da Tabela:" ), 10, 80, 100, 20 );
        pinCab.adic( txtNomeTabelaPesq, 113, 80, 120, 20 );
        pinCab.adic( new JLabelPad( "Valor Anterior:" ), 236, 80, 90, 20 );
        pinCab.adic( txtValorAnteriorPesq, 329, 80, 150, 20 );
        pinCab.adic( new JLabelPad( "Valor Novo:" ), 482, 80, 80, 20 );
        pinCab.adic( txtValorNovoPesq, 565, 80, 150, 20 );


        pinCab.adic( btPesquisar, 740, 10, 30, 30 );
        pinCab.adic( btExcel    , 775, 10, 30, 30 );

        // The header is pinned to the top and the grid's scroll pane takes the remaining space.
        pnCliente.add( pinCab, BorderLayout.NORTH );
        pnCliente.add( spAuditoria, BorderLayout.CENTER );

        btExcel.setToolTipText( "Exporta para formato Excel" );
        btExcel.addActionListener( this );

        btPesquisar.setToolTipText( "Pesquisar Auditoria" );
        btPesquisar.addActionListener( this );

        adicBotaoSair();

        // The grid listens for F2, the Pesq fields search on each key release, and the filter
        // fields re-query when they lose focus.
        tbAuditoria.addFocusListener( this );
        tbAuditoria.addKeyListener( this );
        txtNomeTabelaPesq.addKeyListener( this );
        txtValorAnteriorPesq.addKeyListener( this );
        txtValorNovoPesq.addKeyListener( this );
        txtNomeTabela.addFocusListener( this );
        txtValorAnterior.addFocusListener( this );
        txtValorNovo.addFocusListener( this );
        txtIdUsu.addFocusListener( this );
    }

    /**
     * pesqLinha returns the index of the matching row in column 1, or -1; on a hit that row is
     * selected and made the current line, and on a miss the selection is left unchanged. Errors
     * are only printed.
     */
    private void pesqNomeTabela( String sNomeTabela ) {

        int iPesq = -1;

        try {

            iPesq = tbAuditoria.pesqLinha( 1, sNomeTabela.trim() );

            if ( iPesq != -1 ) {
                tbAuditoria.changeSelection( iPesq, 0, true, true );
                tbAuditoria.setLinhaSel( iPesq );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Same search as pesqNomeTabela, over column 5 (previous value).
     */
    private void pesqValorAnterior( String sValorAnterior ) {

        int iPesq = -1;

        try {

            iPesq = tbAuditoria.pesqLinha( 5, sValorAnterior.trim() );

            if ( iPesq != -1 ) {
                tbAuditoria.changeSelection( iPesq, 0, true, true );
                tbAuditoria.setLinhaSel( iPesq );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Same search as pesqNomeTabela, over column 6 (new value).
     */
    private void pesqValorNovo( String sValorNovo ) {

        int iPesq = -1;

        try {

            iPesq = tbAuditoria.pesqLinha( 6, sValorNovo.trim() );

            if ( iPesq != -1 ) {
                tbAuditoria.changeSelection( iPesq, 0, true, true );
                tbAuditoria.setLinhaSel( iPesq );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the grid from the database using only the filter fields that are not empty, and
     * reports SQL errors in a message box.
     */
    private void montaTabela() {

        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        int iparam = 1;

        sSQL.append( "SELECT CODLOG, NOMETABELA, OPERACAO, CHAVEPRIMARIA, CAMPO, " );
        sSQL.append( "VALORANTERIOR, VALORNOVO, IDUSUARIO, TELA, DTINS, HINS " );
        sSQL.append( "FROM SGAUDITORIA " );
        // Branch and company scoping is always bound first, as parameters 1 and 2.
        sSQL.append( "WHERE CODFILIAL=? AND CODEMP=? " );

        // Each clause is added only when its field is filled; the binding block repeats the same
        // checks in the same order, so the placeholders and the values stay aligned.
        if ( ! txtNomeTabela.getVlrString().equals( "" ) ) {
            sSQL.append( "AND UPPER(NOMETABELA) LIKE ? " );
        }

        if ( ! txtValorAnterior.getVlrString().equals( "" ) ) {
            sSQL.append( "AND UPPER(VALORANTERIOR) LIKE ? " );
        }

        if ( ! txtValorNovo.getVlrString().equals( "" ) ) {
            sSQL.append( "AND UPPER(VALORNOVO) LIKE ? " );
        }

        if ( ! txtIdUsu.getVlrString().equals( "" ) ) {
            sSQL.append( "AND IDUSUARIO = ? " );
        }

        // Newest entries come first, and CODLOG breaks ties between entries with the same date and
        // time.
        sSQL.append( "ORDER BY DTINS DESC, HINS DESC, CODLOG DESC" );

        Vector<Object> vLinha = null;

        try {

            ps = con.prepareStatement( sSQL.toString() );

            // Example: with only Valor Novo set to "abc", the bound values are branch, company and
            // "%ABC%". UPPER on both sides makes the match case-insensitive.
            ps.setInt( iparam++, ListaCampos.getMasterFilial( "SGAUDITORIA" ) );
            ps.setInt( iparam++, Aplicativo.iCodEmp);

            if ( ! txtNomeTabela.getVlrString().equals( "" ) ) {
                ps.setString( iparam++, "%" + txtNomeTabela.getVlrString().toUpperCase() + "%" );
            }

            if ( ! txtValorAnterior.getVlrString().equals( "" ) ) {
                ps.setString( iparam++, "%" + txtValorAnterior.getVlrString().toUpperCase() + "%" );
            }

            if ( ! txtValorNovo.getVlrString().equals( "" ) ) {
                ps.setString( iparam++, "%" + txtValorNovo.getVlrString().toUpperCase() + "%" );
            }

            if ( ! txtIdUsu.getVlrString().equals( "" ) ) {
                // The user filter is an exact match, with the typed id uppercased.
                ps.setString( iparam++, txtIdUsu.getVlrString().toUpperCase() );
            }

            rs = ps.executeQuery();

            // The grid is cleared only after the query has run, so a failed prepare or execute
            // leaves the previous results on screen.
            tbAuditoria.limpa();

            while ( rs.next() ) {

                vLinha = new Vector<Object>();

                vLinha.addElement( new StringDireita( String.valueOf( rs.getInt( "CODLOG" ) ) ) );
                vLinha.addElement( rs.getString( "NOMETABELA" ) );
                // Raw operation codes are shown as readable labels through traduzirOperacao.
                vLinha.addElement( traduzirOperacao( rs.getString( "OPERACAO" ) ) );
                vLinha.addElement( rs.getString( "CHAVEPRIMARIA" ) );
                vLinha.addElement( rs.getString( "CAMPO" ) );
                vLinha.addElement( rs.getString( "VALORANTERIOR" ) );
                vLinha.addElement( rs.getString( "VALORNOVO" ) );
                vLinha.addElement( rs.getString( "IDUSUARIO" ) );
                vLinha.addElement( rs.getString( "TELA" ) );
                // Date and time are converted to display strings by Funcoes.
                vLinha.addElement( Funcoes.sqlDateToStrDate( rs.getDate( "DTINS" ) ) );
                vLinha.addElement( Funcoes.sqlTimeToStrTime( rs.getTime( "HINS" ) ) );
                tbAuditoria.adicLinha( vLinha );

            }

            // When auto-commit is off, the commit ends the transaction that the query opened.
            if ( !con.getAutoCommit() ) {
                con.commit();
            }

            rs.close();
            ps.close();

            rs=null;
            ps=null;
            sSQL=null;
            vLinha= null;

        } catch ( SQLException err ) {
            // The driver's message is added to the text shown to the user.
            Funcoes.mensagemErro( null, "Erro consultando a tabela de Auditoria!\n" + err.getMessage(), true, con, err );
            err.printStackTrace();
            
            rs=null;
            ps=null;
            sSQL=null;
            vLinha= null;
        } finally {
            rs=null;
            ps=null;
            sSQL = null;
            vLinha = null;
        }
    }

    /**
     * Maps a trimmed I, U or D to its label. Null gives an empty string, and any other code is
     * returned untouched, so "X " comes back still padded.
     */
    private String traduzirOperacao(final String sCodigoOperacao) {

        if (sCodigoOperacao == null) {
          return "";
        }

        switch (sCodigoOperacao.trim()) {
            case "I":
                return "Inclusão";
            case "U":
                return "Alteração";
            case "D":
                return "Exclusão";
            default:
                return sCodigoOperacao;
        }
    }

    /**
     * The screen is built here rather than in the constructor, after both this window and
     * lcUsuario have the connection.
     */
    @Override
    public void setConexao( Connection cn ) {

        super.setConexao( cn );
        lcUsuario.setConexao( cn );
        montaTela();

    }

    @Override
    public void actionPerformed( ActionEvent evt ) {

        // btSair is the button created by adicBotaoSair in montaTela.
        if ( evt.getSource() == btSair ) {
            dispose();
        }
        else if ( evt.getSource() == btPesquisar ) {
            montaTabela();
        }
        else if ( evt.getSource() == btExcel ) {
            // Exports the rows currently in the grid and runs no new query.
            Funcoes.geraTabToExcel( "Auditoria.xls", tbAuditoria, "N" );
        }
    }

    @Override
    public void keyTyped( KeyEvent e ) { }

    @Override
    public void keyPressed( KeyEvent e ) { }

    @Override
    public void keyReleased( KeyEvent e ) {

        // On release the typed character is already in the field, so the search reads its text.
        if ( e.getSource() == txtNomeTabelaPesq ) {
            JTextFieldPad campo = ( JTextFieldPad) e.getSource() ;
            pesqNomeTabela( campo.getText().trim() );
        }
        else if ( e.getSource() == txtValorAnteriorPesq ) {
            JTextFieldPad campo = ( JTextFieldPad) e.getSource();
            pesqValorAnterior( campo.getText().trim() );
        }
        else if ( e.getSource() == txtValorNovoPesq ) {
            JTextFieldPad campo = ( JTextFieldPad) e.getSource();
            pesqValorNovo( campo.getText().trim() );
        }

        // F2 in the grid moves focus to the first quick-search field.
        if ( e.getSource() == tbAuditoria && e.getKeyCode() == KeyEvent.VK_F2 ) {
            txtNomeTabelaPesq.requestFocus();
        }
    }

    @Override
    public void focusGained( FocusEvent e ) {

    }

    @Override
    public void focusLost( FocusEvent e ) {

        // The query runs again only when an id is present, so clearing the id does not refresh the
        // grid until another filter loses focus or search is pressed.
        if ( e.getSource() == txtIdUsu ) {
            if ( txtIdUsu.getVlrString().length() > 0 ) {
                lcUsuario.carregaDados( false );
                montaTabela();
            }
        }
        else if ( e.getSource() == txtNomeTabela || e.getSource() == txtValorAnterior || e.getSource() == txtValorNovo ) {
            montaTabela();
        }
    }
}
