/*
 * Carries one image mail through the sending flow: the constructor sets recipient, subject, bitmap
 * and delivery mode, and SendingMail later fills in the stored file or the JPEG bytes and any
 * caught exception.
 */
package mst.android.tools;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;

public class ImageMailBean {

	public final Activity activity;
	public String mailAdress;
	public String subject;

	public File file;

	public byte[] data;
	public Bitmap bitmap;
	public Exception exception;
	private boolean nativeSending;


	public ImageMailBean(Bitmap bitmap, String mailAdress, Activity a, String subject, boolean nativeSending) {
		this.bitmap = bitmap;
		this.mailAdress = mailAdress;
		this.activity = a;
		this.subject = subject;
		this.nativeSending = nativeSending;
	}
	
	public boolean hasException() {
		return exception != null;
	}

	/**
	 * True for any non-blank text, so "  " fails but "abc" passes; the address pattern is checked
	 * separately.
	 */
	public boolean isMailAddress() {
		return (mailAdress != null && mailAdress.trim().length() > 0);
	}

	/**
	 * @return `true` if you send your mails natively, `false` if you send with GMail
	 */
	public boolean nativeSending() {
		return nativeSending;
	}
}
