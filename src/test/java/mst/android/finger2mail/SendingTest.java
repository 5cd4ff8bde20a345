/*
 * End-to-end sending tests. Each test starts a GreenMail SMTP server on a free port and a local
 * upload server writing into a temporary folder, and points the app's system properties at them. A
 * path is forced by making the others unreachable: SMTP mail first, then the upload, then the
 * device's mail client. await polls a condition while advancing the main looper, so results posted
 * by background sending reach the activity.
 */
package mst.android.finger2mail;

import static mst.android.finger2mail.Finger2MailTest.configure;
import static mst.android.finger2mail.Finger2MailTest.menu;
import static mst.android.finger2mail.Finger2MailTest.start;
import static mst.android.finger2mail.Finger2MailTest.startPro;
import static mst.android.finger2mail.Finger2MailTest.stroke;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mst.android.stubs.UploadStub;
import mst.android.tools.ImageMailBean;
import mst.android.tools.SendingListener;
import mst.android.tools.SendingMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {

	/**
	 * NOWHERE is used as a port number that the tests expect to have no listener, so connecting to
	 * it fails.
	 */
	static final String SUBJECT = "[OneClick] Scribble Mail", NOWHERE = "1";

	@Rule
	public TemporaryFolder uploads = new TemporaryFolder();

	/**
	 * dynamicPort lets GreenMail pick a free port, which startServers reads back.
	 */
	GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
	UploadStub upload;

	@Before
	public void startServers() throws Exception {
		smtp.start();
		upload = new UploadStub(uploads.getRoot());
		// Set again before every test, so a test's override lasts only for that test. smtp.user
		// stays unset, so mail goes out without authentication or a From header.
		System.setProperty("finger2mail.smtp.host", "localhost");
		System.setProperty("finger2mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		System.setProperty("finger2mail.smtp.ssl", "false");
		System.setProperty("finger2mail.upload.url", upload.url());
	}

	@After
	public void stopServers() {
		smtp.stop();
		upload.stop();
	}

	/**
	 * Tries up to 500 times, 20 ms apart, so about 10 s of real time. Each round also advances the
	 * looper clock by 5 s so delayed messages fire. It returns quietly on timeout, and callers
	 * assert the condition afterwards.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
	}

	/**
	 * Saves the address and native-send choice, then draws one stroke at y=100 so there is
	 * something to send.
	 */
	static Finger2Mail startWith(String address, boolean nativeSend) throws Exception {
		Finger2Mail activity = start();
		configure(address, nativeSend, AlertDialog.BUTTON_POSITIVE);
		stroke(activity, 100);
		return activity;
	}

	/** The file that the latest started intent hands to the mail client through a chooser. */
	static File handedToMailClient(Finger2Mail activity) {
		// getNextStartedActivity removes the intent from Robolectric's record, so the next call
		// sees the following one.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(SendingMail.MIME_TYPE, send.getType());
		assertArrayEquals(new String[] { "anna@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(SUBJECT, send.getStringExtra(Intent.EXTRA_SUBJECT));
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(file.getName().endsWith(".jpg") && file.length() > 0);
		return file;
	}

	@Test
	public void sendMailsTheDrawingAsAJpegAndTellsTheListener() throws Exception {
		Finger2Mail activity = startWith("anna@example.com", false);
		// Menu id 3 sends; a ProgressDialog shows while sending runs in the background.
		menu(activity, 3);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		await(() -> ShadowToast.showedToast("Mail sent."));
		assertTrue(ShadowToast.showedToast("Mail sent."));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals(SUBJECT, mail.getSubject());
		assertEquals("anna@example.com", mail.getAllRecipients()[0].toString());
		// The multipart body is reparsed from the raw message data; part 0 is the only part, the
		// JPEG.
		BodyPart jpeg = new MimeMultipart(mail.getDataHandler().getDataSource()).getBodyPart(0);
		assertTrue(jpeg.isMimeType(SendingMail.MIME_TYPE));
		Bitmap sent = BitmapFactory.decodeStream(jpeg.getInputStream());
		// Red-channel thresholds allow for JPEG artefacts: the stroke pixel is dark, and the point
		// 50 pixels below stays light because yellow has full red.
		assertTrue(Color.red(sent.getPixel(125, 100)) < 64);
		assertTrue(Color.red(sent.getPixel(125, 150)) > 192);

		final boolean[] told = new boolean[1];
		// A second send built directly from the decoded bitmap. The listener set before start is
		// told of success once delivery is done, leaving two received messages.
		SendingMail sending = new SendingMail(new ImageMailBean(sent, "ben@example.org", activity, SUBJECT, false), activity, true);
		sending.setSendingListener(new SendingListener() {
			public void onSendingFailed() {
			}

			public void onSendingSuccess() {
				told[0] = true;
			}
		});
		sending.start();
		await(() -> told[0]);
		assertTrue(told[0]);
		assertEquals(2, smtp.getReceivedMessages().length);
	}

	@Test
	public void failedMailIsUploadedWithTheAddress() throws Exception {
		// With SMTP unreachable, the drawing goes to the upload server instead, and the same
		// success toast appears.
		System.setProperty("finger2mail.smtp.port", NOWHERE);
		Finger2Mail activity = startWith("anna@example.com", false);
		menu(activity, 3);
		await(() -> ShadowToast.showedToast("Mail sent."));
		assertTrue(ShadowToast.showedToast("Mail sent."));
		// The first upload is numbered 1: 1.txt holds the decoded query and 1.jpg the posted body.
		assertEquals("to=anna@example.com\nsubject=" + SUBJECT, new String(Files.readAllBytes(uploads.getRoot().toPath().resolve("1.txt")), "UTF-8"));
		byte[] jpeg = Files.readAllBytes(uploads.getRoot().toPath().resolve("1.jpg"));
		assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length) != null);
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void withoutMailAndUploadTheJpegGoesToTheMailClient() throws Exception {
		// Mounted storage lets the JPEG be written to a file. With SMTP and the upload both
		// unreachable, the no-connection toast appears and the file goes to a mail-client chooser.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("finger2mail.smtp.port", NOWHERE);
		System.setProperty("finger2mail.upload.url", "http://localhost:" + NOWHERE + "/");
		Finger2Mail activity = startWith("anna@example.com", false);
		menu(activity, 3);
		await(() -> ShadowToast.showedToast("No internet connection."));
		assertTrue(ShadowToast.showedToast("No internet connection."));
		handedToMailClient(activity);

		// A directly created SendingMail takes the same fallback. peek waits without taking the
		// intent that handedToMailClient then takes.
		Bitmap drawing = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		new SendingMail(new ImageMailBean(drawing, "anna@example.com", activity, SUBJECT, false), activity, true).start();
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		handedToMailClient(activity);
	}

	@Test
	public void checkedBoxHandsTheStoredJpegToTheMailClient() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the box checked, the JPEG written under the app's external cache folder goes
		// straight to the mail client, and no SMTP mail is sent.
		Finger2Mail activity = startWith("anna@example.com", true);
		menu(activity, 3);
		File file = handedToMailClient(activity);
		assertTrue(file.getPath().contains("/Android/data/mst.android.finger2mail/cache/"));
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void withoutAnAddressSendOnlyToasts() throws Exception {
		Finger2Mail activity = start();
		// Cancelling an empty field stores nothing, so sending shows only the toast, and the
		// latest dialog is not showing.
		configure("", false, AlertDialog.BUTTON_NEGATIVE);
		menu(activity, 3);
		assertEquals("Please enter a valid mail address.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void jpegThatCantBeMadeShowsTheError() throws Exception {
		Finger2Mail activity = start();
		// A recycled bitmap cannot be turned into a JPEG. The resulting exception's text,
		// mentioning "recycled", appears in the error dialog, and no mail is sent.
		Bitmap recycled = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		recycled.recycle();
		new SendingMail(new ImageMailBean(recycled, "anna@example.com", activity, SUBJECT, false), activity, false).start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An error occurred", shadowOf(dialog).getTitle());
		assertTrue(((TextView) dialog.findViewById(R.id.exceptionview)).getText().toString().contains("recycled"));
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void proModeSendButtonSends() throws Exception {
		Finger2Mail activity = start();
		// The address is saved first because startPro launches new activities that read it from
		// preferences; the pro-mode button then sends without using the menu.
		configure("anna@example.com", false, AlertDialog.BUTTON_POSITIVE);
		activity = startPro();
		activity.findViewById(R.id.sendmail_button).performClick();
		await(() -> smtp.getReceivedMessages().length > 0);
		assertEquals("anna@example.com", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}
}
