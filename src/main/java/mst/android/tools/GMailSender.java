/*
 * Builds a JavaMail session from system properties, wraps the image in a one-part multipart
 * message and sends it synchronously with Transport.send. Every SMTP or address failure leaves
 * sendMail as a thrown exception, and the caller decides what happens next.
 */
package mst.android.tools;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Mails the JPEG over SMTP. The system properties finger2mail.smtp.host, .port and .ssl name the
 * server (GMail's by default); finger2mail.smtp.user and .password the sending account, if any.
 */
public class GMailSender {

	public void sendMail(ImageMailBean imageMailBean) throws Exception {
		final String user = System.getProperty("finger2mail.smtp.user");
		final String password = System.getProperty("finger2mail.smtp.password");
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("finger2mail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("finger2mail.smtp.port", "465"));
		props.put("mail.smtp.ssl.enable", System.getProperty("finger2mail.smtp.ssl", "true"));
		// Authentication is on only when a user property is set; otherwise the authenticator below
		// is not consulted and no From header is set.
		props.put("mail.smtp.auth", String.valueOf(user != null));
		Session session = Session.getInstance(props, new javax.mail.Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});

		MimeBodyPart jpeg = new MimeBodyPart();
		// A file, when present, wins over data; attachFile names the attachment after the file,
		// while the byte array gets the fixed name scribble.jpg.
		if (imageMailBean.file != null) {
			jpeg.attachFile(imageMailBean.file, SendingMail.MIME_TYPE, null);
		} else {
			jpeg.setDataHandler(new DataHandler(new ByteArrayDataSource(imageMailBean.data, SendingMail.MIME_TYPE)));
			jpeg.setFileName("scribble.jpg");
		}
		MimeMessage message = new MimeMessage(session);
		if (user != null)
			message.setFrom(new InternetAddress(user));
		// InternetAddress.parse accepts a comma-separated list, so mailAdress may name several
		// recipients; a malformed address throws AddressException before anything is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(imageMailBean.mailAdress));
		message.setSubject(imageMailBean.subject);
		message.setContent(new MimeMultipart(jpeg));
		Transport.send(message);
	}
}
