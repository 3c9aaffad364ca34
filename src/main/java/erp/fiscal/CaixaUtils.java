/*
 * Reads the active point-of-sale registers of a company branch from PVCAIXA and opens JDBC
 * connections to their Firebird databases. Every query uses the same filter: matching CODEMP and
 * CODFILIAL, ECFCAIXA of S or F, and ATIVOCAIXA S. The address maps let a caller pick a register's
 * address and pass it to setConexao, the only method here that creates a connection, which the
 * caller then owns and must close.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CaixaUtils {

    /* Retorna Map<EnderecoPasta, CodCaixa> */
    public static Map<String, Integer> obterEnderecosPDVsRede(Connection con, int codEmp, int codFilial) throws SQLException {
        
        // LinkedHashMap keeps rows in query order. If two registers share a folder address, the
        // later CODCAIXA replaces the earlier one in the first entry's position, and a null
        // address becomes a null key.
        Map<String, Integer> mapaEnderecos = new LinkedHashMap<String, Integer>();
        
        // Carrega os endereços de todos os pontos de caixa para utilização na consulta
        String sql = "SELECT ENDPASTAXMLAUT, CODCAIXA FROM PVCAIXA " +
                "WHERE CODEMP = ? AND CODFILIAL = ? " +
                "AND ECFCAIXA IN ('S','F') AND ATIVOCAIXA = 'S'";
       
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, codEmp);
            ps.setInt(2, codFilial);
            
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    mapaEnderecos.put(rs.getString(1), rs.getInt(2));
                }
            }
        }
        return mapaEnderecos;
    }

    /* Retorna Map<EnderecoBanco, CodCaixa> */
    public static Map<String, Integer> obterEnderecosBancosPDVs(Connection con, String tipoBanco, int codEmp, int codFilial) throws SQLException {

        Map<String, Integer> mapaEnderecos = new LinkedHashMap<String, Integer>();
        
        // Carrega os endereços de todos os pontos de caixa para utilização na consulta
        String campoEndereco = tipoBanco.equals("R") ? "ENDBANCOCAIXA" : "ENDBANCOTERM";
        // Only R selects ENDBANCOCAIXA; any other value selects ENDBANCOTERM, and a null tipoBanco
        // throws NullPointerException. The column name is concatenated into the SQL, but only ever
        // from these two constants.
        String sql = "SELECT " + campoEndereco + ", CODCAIXA " +
                "FROM PVCAIXA " +
                "WHERE CODEMP = ? AND CODFILIAL = ? " +
                "AND ECFCAIXA IN ('S','F') AND ATIVOCAIXA = 'S'";       
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, codEmp);
            ps.setInt(2, codFilial);
            
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    mapaEnderecos.put(rs.getString(1), rs.getInt(2));
                }
            }
        }
        return mapaEnderecos;
    }
    
    /**
     * Unlike the two map methods, it declares no SQLException, so an empty list can mean either no
     * active registers or a failed query.
     */
    public static List<Integer> obterCaixasAtivos(Connection con, int codEmp, int codFilial) {
    	
        List<Integer> caixasAtivos = new ArrayList<Integer>();
        
        try {
            String sql = "SELECT CODCAIXA FROM PVCAIXA " +
                    "WHERE CODEMP = ? AND CODFILIAL = ? " +
                    "AND ECFCAIXA IN ('S','F') AND ATIVOCAIXA = 'S'";
            
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, codEmp);
                ps.setInt(2, codFilial);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        caixasAtivos.add(rs.getInt("CODCAIXA"));
                    }
                }
            }
        } catch (Exception ex) {
            // Erros são ignorados; retorna os caixas lidos até então
        }
        return caixasAtivos;
    }
    
    /* Método para gerar conexão com os bancos de dados dos terminais */
    public static Connection setConexao(String sEnderecoTerm) {        
        Connection conTerm = null;
        try {
            // Loads the Firebird driver class by name before connecting and uses the application's
            // shared database user and password.
            Class.forName("org.firebirdsql.jdbc.FBDriver");
            conTerm = DriverManager.getConnection(sEnderecoTerm, Aplicativo.strUsuarioBanco, Aplicativo.strSenhaBanco);
        } catch (Exception ex) {
            Funcoes.mensagemErro(null, "Erro ao criar conexão com os bancos de dados dos terminais! " + ex.toString());
            ex.printStackTrace();
        }
        // Returns null after showing the error dialog when loading the driver or connecting fails,
        // so callers must check for null.
        return conTerm;
    }    
}
