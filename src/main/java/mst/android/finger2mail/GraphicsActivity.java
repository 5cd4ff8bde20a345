package mst.android.finger2mail;

import android.app.Activity;

/**
 * The base of the drawing activity.
 */
public class GraphicsActivity extends Activity {
}
