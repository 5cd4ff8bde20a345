/*
 * Inflates the exception_dialog layout, puts the exception's text into its text view, and wraps it
 * in an AlertDialog with a title and a close button that only dismisses it.
 */
package mst.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the text of an error that stopped sending.
 */
public class ExceptionDialog {

	private final Activity activity;
	private final Exception exception;

	public ExceptionDialog(Activity a, Exception e) {
		this.activity = a;
		this.exception = e;
	}

	public AlertDialog dialog() {
		View view = LayoutInflater.from(activity).inflate(R.layout.exception_dialog, null);
		TextView exceptionView = (TextView) view.findViewById(R.id.exceptionview);
		// String.valueOf gives "null" for a null exception instead of throwing; otherwise it gives
		// the exception's toString, its class name and message.
		exceptionView.setText(String.valueOf(exception));
		return new AlertDialog.Builder(activity).setTitle(R.string.exceptiontext).setView(view)
				.setPositiveButton(R.string.close, null).create();
	}
}
