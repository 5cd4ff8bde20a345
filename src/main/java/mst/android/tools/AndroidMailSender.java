package mst.android.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a mail with one attached file to the device's mail client.
 */
public class AndroidMailSender {

	public static void sendMail(Activity activity, String subject, String body, String[] to, String filePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(SendingMail.MIME_TYPE);
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
		// The chooser lets the user pick the mail app and shows the subject as its title.
		activity.startActivity(Intent.createChooser(intent, subject));
	}
}
