/*
 * Holds one JDBC connection to a MySQL database set up by the fixed driver, url and credential
 * fields, and runs queries whose Statement and ResultSet are left in public fields for callers to
 * read. conecta must succeed before executeSQL or desconecta, since both use conexao directly.
 * Failures are shown in JOptionPane dialogs instead of being thrown.
 */
package erp.funcoes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

public class GerenciaAcessos {

		private final String driver ="com.mysql.jdbc.Driver";
		
		private final String url ="jdbc:mysql://db.example:3306/acessos_db";
		
		private final String usuario = "sistema";
		
		//alterar senha do database
		private final String senha = "SENHA_AQUI";
		private Connection conexao;
		public Statement statement;
		public ResultSet resultset;
		public GerenciaAcessos(){
			
		}
		
		/**
		 * Returns false, after showing a dialog, when the driver class is missing or the
		 * connection fails.
		 */
		public boolean conecta(){
			boolean result = true;
			try{
				Class.forName(driver);
				this.conexao = DriverManager.getConnection(url, usuario, senha);
			}
			catch(ClassNotFoundException Driver){
				JOptionPane.showMessageDialog(null, "Driver não localizado" + Driver);
				result = false;
				
			}
			catch(SQLException Fonte){
				JOptionPane.showMessageDialog(null, "Erro Conexão com o banco" + Fonte);
				result = false;
			}
			return result;
		}
		
		public void desconecta(){
			boolean result = true;
			try{
				conexao.close();
				JOptionPane.showMessageDialog(null, "Conexão com o Banco Fechada");
			}
			catch(SQLException fecha){
				JOptionPane.showMessageDialog(null, "Não foi possível fechar o banco" + fecha);
				result = false;
			}
		}
		
		/**
		 * Opens a scrollable read-only statement; on failure a dialog shows the error and the SQL
		 * text, and resultset keeps whatever it held before.
		 */
		public void executeSQL(String sql)
		{
			try{
				statement = conexao.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
				resultset = statement.executeQuery(sql);
			}
			catch(SQLException sqlex)
			{
			    JOptionPane.showMessageDialog(null, "Não foi possivel executar o comando" + sqlex+ " o sql passado foi "  + sql );
			}
		}
	
	

		
	}
