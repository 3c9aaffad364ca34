package erp.funcoes;

import erp.telas.Aplicativo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Registro de ocorrências em arquivo texto (pasta log do sistema). */
public class Logger {

	public static final String LGEB_BD = "EBD";

	/** Acrescenta uma linha ao log sArquivo (vazio: log do dia) com data, hora, usuário, tipo e mensagem. */
	public static void gravaLogTxt( String sArquivo, String sUsuario, String sTipo, String sMensagem ) {
		// One timestamp feeds both the file name and the line, so an entry written at midnight
		// lands in the file of its own day.
		Date dAgora = new Date();
		File f = sArquivo != null && sArquivo.trim().length() > 0 ? new File( sArquivo.trim() )
				: new File( ( Aplicativo.pastaSistema == null ? "." : Aplicativo.pastaSistema ) + "/log/erp-" + new SimpleDateFormat( "yyyyMMdd" ).format( dAgora ) + ".log" );
		// A bare file name has no parent folder to create.
		if ( f.getParentFile() != null ) {
			f.getParentFile().mkdirs();
		}
		// Opened in append mode. Write failures are only printed, never passed to the caller.
		try ( PrintWriter pw = new PrintWriter( new FileWriter( f, true ) ) ) {
			pw.println( new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( dAgora ) + " | " + sUsuario + " | " + sTipo + " | " + sMensagem );
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
	}
}
