/*
 * Sends the image to an HTTP upload service. connect appends a query to the finger2mail.upload.url
 * property. uploadBitmap POSTs the JPEG with the URL-encoded recipient and subject in the query.
 * checkInternetConnection probes the same base address with no query.
 */
package mst.android.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the JPEG to the upload service, whose address the system property finger2mail.upload.url
 * gives; the service mails it on.
 */
public class HttpSender {

	private static HttpURLConnection connect(String query) throws IOException {
		URL url = new URL(System.getProperty("finger2mail.upload.url") + query);
		return (HttpURLConnection) url.openConnection();
	}

	public static void uploadBitmap(ImageMailBean imageMailBean) throws IOException {
		HttpURLConnection connection = connect("?to=" + URLEncoder.encode(imageMailBean.mailAdress, "UTF-8")
				+ "&subject=" + URLEncoder.encode(imageMailBean.subject, "UTF-8"));
		// Enabling output makes HttpURLConnection send the request as a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", SendingMail.MIME_TYPE);
		OutputStream out = connection.getOutputStream();
		if (imageMailBean.file != null) {
			InputStream in = new FileInputStream(imageMailBean.file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
		} else {
			out.write(imageMailBean.data);
		}
		out.close();
		// Reading the response code completes the request and waits for the answer; any status but
		// 200 becomes an IOException.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("Upload failed: HTTP " + code);
	}

	/**
	 * True when the upload service answers at all.
	 */
	public static boolean checkInternetConnection() {
		try {
			// Any HTTP status, an error status too, counts as reachable; -1 (no valid HTTP answer)
			// and connection failures give false.
			return connect("").getResponseCode() > 0;
		} catch (IOException e) {
			return false;
		}
	}
}
