/*
 * Sends an HTML e-mail over SMTP through javax.mail, with an optional copy address and files
 * attached from folders. Both public sendMail overloads flatten their attachments into an array of
 * name and folder pairs and hand everything to envia. envia builds the session from the host, port
 * and the two flags fixed in the constructor, composes a multipart message whose first part is the
 * body, and sends it. A messaging or I/O failure is reported as a false result after printing the
 * stack trace, not as an exception.
 */
package org.elsatia.componentes;

import java.io.File;
import java.sql.Connection;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** Envio de e-mail por SMTP (javax.mail), com arquivos anexos tirados de pastas. */
public class SendMail {

	private final String sSmtp;

	private final String sPorta;

	private final boolean bAutentica;

	private final boolean bSSL;

	protected Connection con = null;

	/** sAutentica e sSSL: "S" (ou "true") liga a autenticação e o SSL. */
	public SendMail( String sSmtp, String sPorta, String sAutentica, String sSSL, Connection con ) {
		this.sSmtp = sSmtp;
		this.sPorta = sPorta;
		// Both flags are decided once here, so every later send uses the same authentication and
		// SSL settings.
		this.bAutentica = ligado( sAutentica );
		this.bSSL = ligado( sSSL );
		this.con = con;
	}

	/**
	 * Trims and ignores case, so " s " and "TRUE" turn the option on, while null, "" and "N" leave
	 * it off.
	 */
	private static boolean ligado( String s ) {
		return s != null && ( s.trim().equalsIgnoreCase( "S" ) || s.trim().equalsIgnoreCase( "true" ) );
	}

	public boolean sendMail( String sDe, String sPara, String sAssunto, String sTexto, String sArquivo, String sSenha, String sPasta ) {
		// A null or blank sArquivo adds no attachment, and the copy address is always null here.
		return envia( sDe, sPara, null, sAssunto, sTexto, sSenha, new String[] { sArquivo, sPasta } );
	}

	/** Dois anexos (arquivo e pasta de cada um); sCopia, se preenchido, recebe cópia. */
	public boolean sendMail( String sDe, String sPara, String sAssunto, String sTexto, String sArquivo, String sSenha, String sPasta,
			String sArquivo2, String sPasta2, String sCopia ) {
		// The pairs stay in order: name at the even index, its folder right after it.
		return envia( sDe, sPara, sCopia, sAssunto, sTexto, sSenha, new String[] { sArquivo, sPasta, sArquivo2, sPasta2 } );
	}

	/**
	 * Callers must pass an even-length array, because each name at index i reads its folder at i +
	 * 1.
	 */
	private boolean envia( final String sDe, String sPara, String sCopia, String sAssunto, String sTexto, final String sSenha, String[] anexos ) {
		Properties props = new Properties();
		props.put( "mail.smtp.host", sSmtp );
		props.put( "mail.smtp.port", sPorta );
		props.put( "mail.smtp.auth", String.valueOf( bAutentica ) );
		props.put( "mail.smtp.ssl.enable", String.valueOf( bSSL ) );
		// The authenticator is given only when authentication is on, and it logs in as the sender
		// address with sSenha.
		Session sessao = Session.getInstance( props, !bAutentica ? null : new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication( sDe, sSenha );
			}
		} );
		try {
			MimeMessage msg = new MimeMessage( sessao );
			msg.setFrom( new InternetAddress( sDe ) );
			// Semicolons become commas so "a@x;b@y" parses as two recipients; sPara must not be
			// null, since replace on null throws outside the caught exceptions.
			msg.setRecipients( Message.RecipientType.TO, InternetAddress.parse( sPara.replace( ';', ',' ) ) );
			if ( sCopia != null && sCopia.trim().length() > 0 ) {
				msg.setRecipients( Message.RecipientType.CC, InternetAddress.parse( sCopia.replace( ';', ',' ) ) );
			}
			msg.setSubject( sAssunto, "UTF-8" );
			msg.setSentDate( new Date() );
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart corpo = new MimeBodyPart();
			corpo.setContent( sTexto, "text/html; charset=UTF-8" );
			mp.addBodyPart( corpo );
			for ( int i = 0; i < anexos.length; i += 2 ) {
				if ( anexos[ i ] != null && anexos[ i ].trim().length() > 0 ) {
					MimeBodyPart anexo = new MimeBodyPart();
					// The file is resolved as folder plus name; a file that can't be read makes
					// the send fail with false.
					anexo.attachFile( new File( anexos[ i + 1 ], anexos[ i ] ) );
					mp.addBodyPart( anexo );
				}
			}
			msg.setContent( mp );
			Transport.send( msg );
			return true;
		}
		catch ( MessagingException | java.io.IOException err ) {
			err.printStackTrace();
			return false;
		}
	}

}
