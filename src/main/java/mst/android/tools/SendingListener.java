/*
 * Callbacks for how a send attempt ended; SendingMail both implements them and forwards them.
 */
package mst.android.tools;

public interface SendingListener {
	void onSendingFailed();
	void onSendingSuccess();
}
