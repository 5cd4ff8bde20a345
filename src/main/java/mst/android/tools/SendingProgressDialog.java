/*
 * Shows a horizontal progress bar that is advanced by a Handler's timer, not by real transfer
 * progress. The sending thread only sets flags: continueProgress lets the bar run on to 100,
 * abortProgress ends it at once, and sendingFailed decides which listener callback runs when the
 * bar ends, just after the dialog is dismissed.
 */
package mst.android.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public class SendingProgressDialog {

	protected static final int STOP_IF_NOT_FREE_LIMIT = 90;

	protected static final int MAX_PROGRESS = 100;

	protected static final String LOG_PREFIX = "SendingProgressDialog";

	private int progress;
	
	/**
	 * Starting delay; every tick in the stalled phase adds 10 ms, so the 90 ticks up to
	 * STOP_IF_NOT_FREE_LIMIT wait 80 to 970 ms each, about 47 s in total.
	 */
	protected int delay = 70;

	private boolean freeProgress = false;

	private Activity activity;

	private boolean abortProgress;

	private final SendingListener sendingListener;

	private boolean failed;

	private ProgressDialog progressDialog;

	public SendingProgressDialog(Activity a, SendingListener listener) {
		this.activity = a;
		sendingListener = listener;
	}

	public void startProgress() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(activity.getText(R.string.sending));
		progressDialog.setCancelable(false);
		progressDialog.show();
		progress = 0;
		progressDialog.setProgress(0);
		progressHandler.sendEmptyMessage(0);
	}

	public void continueProgress() {
		freeProgress = true;
	}

	public void abortProgress() {
		abortProgress = true;
	}

	public void sendingFailed() {
		failed = true;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * that thread must have one, normally the UI thread.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (progress < MAX_PROGRESS && !abortProgress) {
				// At 90 without continueProgress the bar holds still but keeps polling at the last
				// delay; once continueProgress is called, ticks come every 30 ms, so 90 to 100
				// takes about 0.3 s.
				if (freeProgress || progress < STOP_IF_NOT_FREE_LIMIT) {
					delay = freeProgress ? 30 : (delay + 10);
					progress++;
					progressDialog.incrementProgressBy(1);
				}
				progressHandler.sendEmptyMessageDelayed(0, delay);
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// failed is read only once, when the bar ends, to pick the callback.
				if (failed && sendingListener != null)
					sendingListener.onSendingFailed();
				else if (sendingListener != null)
					sendingListener.onSendingSuccess();
			}
		}
	};
}
