/*
 * Sends a bitmap by mail. start checks that an address is present and converts the bitmap to a
 * stored JPEG file or to in-memory bytes. It then either hands the file to the device mail client
 * or starts a worker thread that tries GMail and then HttpSender while a progress dialog animates.
 * The dialog calls back into this class, which shows the result and forwards it to an optional
 * external listener. After a failure with no connection, the stored file is sent through the
 * device mail client instead.
 */
package mst.android.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendingMail implements SendingListener {

	/**
	 * Concatenating with "" uses the class's toString, "class mst.android.tools.SendingMail", as
	 * the log tag.
	 */
	private static final String LOG_PREFIX = "" + SendingMail.class;

	protected static final CharSequence AUTHETIFICATION_EXCEPTION = "AuthenticationFailedException";

	public static final String MIME_TYPE = "image/jpeg";

	/**
	 * When true, the bitmap is recycled right after conversion whether or not it succeeded, so
	 * later code must not draw or re-encode it.
	 */
	private boolean recyleBitmapAfterSending;

	private ImageMailBean imageMailBean;

	private SendingListener sendingListener;

	Activity activity;

	public SendingMail(ImageMailBean imageMailBean, Activity a, boolean recyleBitmapAfterSending) {
		this.imageMailBean = imageMailBean;
		this.activity = a;
		this.recyleBitmapAfterSending = recyleBitmapAfterSending;
	}

	/**
	 * Hands the file to the device mail client; a thrown error is shown in the error dialog and
	 * returns false, and the result is ignored by callers.
	 */
	private boolean sendMailByNativeAndroid() {
		boolean isSended;
		Toast.makeText(activity, R.string.sending_with_mail_client, Toast.LENGTH_SHORT).show();
		try {
			AndroidMailSender.sendMail(activity, imageMailBean.subject, "...", new String[] { imageMailBean.mailAdress },
					imageMailBean.file.getAbsolutePath());
			isSended = true;
		} catch (Exception e) {
			e.printStackTrace();
			new ExceptionDialog(activity, e).dialog().show();
			isSended = false;
		}
		return isSended;
	}

	/**
	 * Tried only after the GMail attempt fails.
	 */
	private boolean sendMailByHttpSender() {
		boolean isSended;
		try {
			Log.d(LOG_PREFIX, "<<<<<<<<....................... sending mail with HttpSender .....");
			long startTime = System.currentTimeMillis();
			HttpSender.uploadBitmap(imageMailBean);
			long finishTime = System.currentTimeMillis();
			Log.d(LOG_PREFIX, " -------- Sending Time: " + (finishTime - startTime));
			Log.d(LOG_PREFIX, "....................... mail send with HttpSender ........>>>>>>>>>>>>>>>>");
			isSended = true;
		} catch (Exception e) {
			e.printStackTrace();
			isSended = false;
		}
		return isSended;
	}

	private boolean sendMailByGMail() {
		boolean isSended;
		try {
			Log.d(LOG_PREFIX, "<<<<<<<<....................... sending mail with GMail .....");
			long startTime = System.currentTimeMillis();
			GMailSender sender = new GMailSender();
			sender.sendMail(imageMailBean);
			long finishTime = System.currentTimeMillis();
			Log.d(LOG_PREFIX, " -------- Sending Time: " + (finishTime - startTime));
			Log.d(LOG_PREFIX, "....................... mail send with GMail ........>>>>>>>>>>>>>>>>");
			isSended = true;
		} catch (Exception e) {
			// The exception is kept in the bean so callers can see why the send failed.
			imageMailBean.exception = e;
			e.printStackTrace();
			isSended = false;
		}
		return isSended;
	}

	public void start() {
		Log.d(LOG_PREFIX, "....................... check Mail ....");
		// Only the non-blank check happens here; an address that later fails the pattern on the
		// worker thread ends as a failed send.
		if (!imageMailBean.isMailAddress())
			Toast.makeText(activity, R.string.invalidMail, Toast.LENGTH_LONG).show();
		else {

			// Conversion comes first because every path sends either the stored file or the byte
			// array, and the bitmap may be recycled during conversion.
			boolean converted = convertBitmap();
			if (!converted) {
				ExceptionDialog exceptionDialog = new ExceptionDialog(activity, imageMailBean.exception);
				exceptionDialog.dialog().show();
			} else if (imageMailBean.nativeSending()) {
				sendMailByNativeAndroid();
			} else {
				// This object is the dialog's listener, so the outcome returns here before going
				// to the external listener.
				final SendingProgressDialog progressDialog = new SendingProgressDialog(activity, this);
				progressDialog.startProgress();
				sendingNotNative(progressDialog);
			}
		}
	}

	private void sendingNotNative(final SendingProgressDialog progressDialog) {
		// Runs off the UI thread and reports only by setting flags on the progress dialog; its
		// handler acts on them on the thread that created it.
		Thread t = new Thread() {
			public void run() {
				boolean isSended = false;

				boolean isValidEmailAddress = isValidEmail();

				// GMail goes first and HttpSender only if it fails; with an invalid address
				// neither runs, isSended stays false and the send is reported as failed.
				if (!isSended && isValidEmailAddress)
					isSended = sendMailByGMail();

				if (!isSended && isValidEmailAddress)
					isSended = sendMailByHttpSender();

				if (isSended) {
					progressDialog.continueProgress();
				} else {
					progressDialog.abortProgress();
					progressDialog.sendingFailed();
				}
			};
		};
		t.start();
	}

	private boolean isValidEmail() {
		boolean isValid;
		if (imageMailBean.mailAdress == null)
			isValid = false;
		else {
			String p = "^([a-zA-Z0-9])+([\\.a-zA-Z0-9_-])*@([a-zA-Z0-9_-])+(\\.[a-zA-Z0-9_-]+)+";
			Pattern pattern = Pattern.compile(p);
			// Matched without trimming, so a leading or trailing space makes the address fail
			// here.
			Matcher matcher = pattern.matcher(imageMailBean.mailAdress);
			isValid = matcher.matches();
		}
		return isValid;
	}

	/**
	 * Succeeds if the JPEG file was written to external storage or, failing that, the bitmap was
	 * compressed at quality 99 into data; when a file is written, data stays null.
	 */
	private boolean convertBitmap() {
		try {
			File storedToFile = storeBitmapToFile();
			// A null file means storage wasn't mounted or writing failed, so the bytes are kept in
			// memory instead.
			if (storedToFile == null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				imageMailBean.bitmap.compress(Bitmap.CompressFormat.JPEG, 99, baos);
				imageMailBean.data = baos.toByteArray();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			imageMailBean.exception = e;
			return false;
		} finally {
			if (recyleBitmapAfterSending)
				imageMailBean.bitmap.recycle();
		}

	}

	/**
	 * Also records the result in the bean, replacing any earlier file even when the new result is
	 * null.
	 */
	private File storeBitmapToFile() {
		File storedToFile = StoreUtil.storeBitmapToSdcard(imageMailBean.bitmap, activity);
		imageMailBean.file = storedToFile;
		return storedToFile;
	}

	public void setSendingListener(SendingListener sendingListener) {
		this.sendingListener = sendingListener;
	}

	@Override
	public void onSendingFailed() {
		try {
			boolean onLine = HttpSender.checkInternetConnection();
			if (!onLine) {
				Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
				// A recycled bitmap can't be stored again; the file from convertBitmap is used.
				File storeFile = imageMailBean.bitmap.isRecycled() ? imageMailBean.file : storeBitmapToFile();
				if (StoreUtil.checkSDCard() && storeFile != null)
					sendMailByNativeAndroid();

			}
		} catch (Exception e) {
			ExceptionDialog exceptionDialog = new ExceptionDialog(activity, e);
			exceptionDialog.dialog().show();
		}
		if (sendingListener != null)
			sendingListener.onSendingFailed();
	}

	@Override
	public void onSendingSuccess() {
		Toast.makeText(activity, R.string.mail_sended, Toast.LENGTH_SHORT).show();
		if (sendingListener != null)
			sendingListener.onSendingSuccess();
	}

}
