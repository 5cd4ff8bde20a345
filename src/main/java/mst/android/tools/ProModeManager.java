/*
 * Keeps one pro-mode flag in private preferences; the file and the key are both named "pro_mode",
 * and a missing value reads as false.
 */
package mst.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ProModeManager {
	
	private static final String PRO_MODE_SETTINGS = "pro_mode";
	private Activity activity;

	public ProModeManager(Activity a) {
		this.activity = a;
	}
	
	private void save(boolean promode)
    {
        SharedPreferences settings = activity.getSharedPreferences(PRO_MODE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PRO_MODE_SETTINGS, promode);
        // Don't forget to commit your edits!!!
        editor.commit();
    }
	
	public boolean load() {
		SharedPreferences settings = activity.getSharedPreferences(PRO_MODE_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean(PRO_MODE_SETTINGS, false);
	}

	/**
	 * Toggles by saving the negation of the stored value and reading it back, so the first call on
	 * a fresh install returns true.
	 */
	public boolean changeMode() {
		save(!load());
		return load();
	}

	
}
