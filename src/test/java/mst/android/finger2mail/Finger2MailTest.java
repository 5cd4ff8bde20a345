/*
 * Robolectric tests that drive Finger2Mail through its launcher, menu items, touch strokes, the
 * back key and its dialogs, and check results by rendering the drawing view into a bitmap and
 * reading pixels. The static helpers share the controller field set by start, so later steps such
 * as configuration changes act on the most recently started activity. As the tests use them, menu
 * id 2 opens the configuration dialog and id 4 clears the drawing, and the pro-mode activation
 * code is typed as a sequence of these ids.
 */
package mst.android.finger2mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

import mst.android.stubs.Launcher;
import mst.android.tools.sensor.OrientationTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class Finger2MailTest {

	/**
	 * ARGB values read back with getPixel: YELLOW is the plain surface, BLACK the default pen and
	 * BACKGROUND what pro mode shows where nothing is drawn.
	 */
	static final int YELLOW = 0xFFFFFF00, BLACK = 0xFF000000, BACKGROUND = 0xFFBFE3FF;

	/**
	 * Holds the controller of the latest start call; the rotation test calls configurationChange
	 * through it.
	 */
	static ActivityController<? extends Activity> controller;

	/**
	 * Each call launches a new activity and flushes the main looper, so posted work such as
	 * showing the configuration dialog has run before the test asserts.
	 */
	static Finger2Mail start() throws Exception {
		controller = Launcher.start();
		idle();
		return (Finger2Mail) controller.get();
	}

	/** Starts, types the activation code 442242 into the menu, and starts again in pro mode. */
	static Finger2Mail startPro() throws Exception {
		Finger2Mail activity = start();
		// The six menu clicks form the code; the activation test shows the flag is stored only
		// when the last six clicks are 4,4,2,2,4,2.
		for (int id : new int[] { 4, 4, 2, 2, 4, 2 })
			menu(activity, id);
		// Pro mode is read only at start, so a second activity is launched and returned; the first
		// is not finished.
		return start();
	}

	static void idle() {
		// Runs every message now due on the main looper, which Robolectric does not do by itself
		// between test steps.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void menu(Activity activity, int id) {
		// clickMenuItem hands a menu item with this id to the activity's option handling without
		// opening the menu.
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	static View surface(Activity activity) {
		// The drawing view is taken to be the first child of the content frame.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void stroke(Activity activity, float y) {
		stroke(surface(activity), y);
	}

	static void stroke(View view, float y) {
		// One horizontal stroke at height y: a down at x=50, fifteen moves at x=60, 70, ..., 200
		// and an up at 200, all with event time 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (float x = 60; x <= 200; x += 10)
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, y, 0));
	}

	static int pixel(Activity activity, int x, int y) {
		// Renders into a fresh 470x470 bitmap, so only points inside that square can be read;
		// pixels the view does not paint stay 0.
		Bitmap shot = Bitmap.createBitmap(470, 470, Bitmap.Config.ARGB_8888);
		surface(activity).draw(new Canvas(shot));
		return shot.getPixel(x, y);
	}

	static void back(Activity activity) {
		// A full press, down then up, followed by a looper flush, so any work that back handling
		// posts has run.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static AlertDialog configure(String address, boolean nativeSend, int button) {
		// Acts on the alert dialog shown last, which must be the configuration dialog with the
		// address field and the native-send box.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((AutoCompleteTextView) dialog.findViewById(R.id.mailadres_edit)).setText(address);
		((CheckBox) dialog.findViewById(R.id.native_send)).setChecked(nativeSend);
		// Clicking the real button runs the dialog's own listener, which validates and stores the
		// input. The dialog is returned so callers can compare it with a later one.
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	static String stored(Activity activity) {
		// Null when no address has been stored.
		return activity.getSharedPreferences("MailSettings", Context.MODE_PRIVATE).getString("MailAddress", null);
	}

	@Test
	public void startShowsYellowSurfaceAndAsksForAnAddressOnlyWhenNoneIsStored() throws Exception {
		Finger2Mail activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Configuration", shadowOf(dialog).getTitle());
		assertEquals(YELLOW, pixel(activity, 100, 100));

		// After a valid address is saved, a second start opens no new dialog: the latest dialog is
		// still the first one.
		configure("anna@example.com", false, AlertDialog.BUTTON_POSITIVE);
		start();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void strokeIsDrawnAndLocksTheOrientation() throws Exception {
		Finger2Mail activity = start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		stroke(activity, 100);
		// (125,100) lies on the stroke drawn at y=100; (125,150) is 50 pixels below it and keeps
		// the surface colour.
		assertEquals(BLACK, pixel(activity, 125, 100));
		assertEquals(YELLOW, pixel(activity, 125, 150));
		// The first stroke locks the orientation to the current one, portrait under the default
		// qualifiers.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "land")
	public void strokeInLandscapeLocksLandscape() throws Exception {
		Finger2Mail activity = start();
		stroke(activity, 100);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void backRemovesTheLastStrokeAndDoesNotLeaveWhenNoneIsLeft() throws Exception {
		Finger2Mail activity = start();
		stroke(activity, 100);
		stroke(activity, 200);
		// Back removes strokes newest first: the y=200 stroke goes before the y=100 one.
		back(activity);
		assertEquals(BLACK, pixel(activity, 125, 100));
		assertEquals(YELLOW, pixel(activity, 125, 200));
		back(activity);
		assertEquals(YELLOW, pixel(activity, 125, 100));
		// With no strokes left, the orientation returns to SENSOR, and a further back keeps the
		// activity open.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		back(activity);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void clearEmptiesTheDrawingAndUnlocksTheOrientation() throws Exception {
		Finger2Mail activity = start();
		stroke(activity, 100);
		menu(activity, 4);
		assertEquals(YELLOW, pixel(activity, 125, 100));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}

	@Test
	public void configurationOffersContactsAndStoresAValidAddressTrimmed() throws Exception {
		Finger2Mail activity = start();
		AutoCompleteTextView field = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mailadres_edit);
		// Launcher registers a contacts provider holding two addresses, so the autocomplete list
		// has two entries in that order.
		assertEquals(2, field.getAdapter().getCount());
		assertEquals("ben@example.org", field.getAdapter().getItem(1));
		for (Cursor cursor : shadowOf(activity).getManagedCursors())
			assertFalse("the activity would requery a closed cursor on restart", cursor.isClosed());
		configure("anna@example.com", false, AlertDialog.BUTTON_POSITIVE);
		menu(activity, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Configuration", shadowOf(dialog).getTitle());
		field = dialog.findViewById(R.id.mailadres_edit);
		assertEquals("anna@example.com", field.getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.invalidMail).getVisibility());

		// Surrounding spaces are trimmed before storing, and the checked box is stored as
		// NATIVE_SENDING.
		configure(" ben@example.org ", true, AlertDialog.BUTTON_POSITIVE);
		assertEquals("ben@example.org", stored(activity));
		assertTrue(activity.getSharedPreferences("MailSettings", Context.MODE_PRIVATE).getBoolean("NATIVE_SENDING", false));
	}

	@Test
	public void invalidAddressReopensTheDialogAndCancelKeepsTheStoredOne() throws Exception {
		Finger2Mail activity = start();
		// "anna@" fails validation: a new dialog opens with the invalidMail hint visible, and
		// nothing is stored.
		AlertDialog first = configure("anna@", false, AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, again);
		assertTrue(again.isShowing());
		assertEquals(View.VISIBLE, again.findViewById(R.id.invalidMail).getVisibility());
		assertEquals(null, stored(activity));

		configure("anna@example.com", false, AlertDialog.BUTTON_POSITIVE);
		menu(activity, 2);
		// Cancel keeps the address saved earlier.
		configure("ben@example.org", false, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("anna@example.com", stored(activity));
	}

	@Test
	public void activationCodeTurnsOnProModeAtTheNextStart() throws Exception {
		Finger2Mail activity = start();
		// The code 442242 is not among the last six of these clicks, so nothing is stored until
		// the final 2 completes 4,4,2,2,4,2.
		for (int id : new int[] { 4, 4, 4, 2, 2, 4 })
			menu(activity, id);
		assertFalse(activity.getSharedPreferences("pro_mode", Context.MODE_PRIVATE).getBoolean("pro_mode", false));
		menu(activity, 2);
		assertTrue(activity.getSharedPreferences("pro_mode", Context.MODE_PRIVATE).getBoolean("pro_mode", false));

		activity = start();
		// At the next start, pro mode shows a fullscreen window, the background where nothing is
		// drawn, and a send button.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(BACKGROUND, pixel(activity, 100, 100));
		assertNotNull(activity.findViewById(R.id.sendmail_button));
		// The stroke is dispatched from the decor view, so it reaches the drawing through the
		// whole view tree.
		stroke(activity.getWindow().getDecorView(), 100);
		assertTrue(pixel(activity, 125, 100) != BACKGROUND);
	}

	@Test
	public void proModeUndoRepaintsOnTheBackgroundImage() throws Exception {
		Finger2Mail activity = startPro();
		stroke(activity, 100);
		stroke(activity, 200);
		back(activity);
		// Undo repaints the removed stroke's area with the background, not the yellow surface.
		assertEquals(BACKGROUND, pixel(activity, 125, 200));
	}

	@Test
	public void proModeKeepsTheSendButtonWhenTheSurfaceIsRebuilt() throws Exception {
		Finger2Mail activity = startPro();
		stroke(activity, 100);
		// The send button must still be present after a clear and after an undo.
		menu(activity, 4);
		assertNotNull(activity.findViewById(R.id.sendmail_button));
		stroke(activity, 100);
		back(activity);
		assertNotNull(activity.findViewById(R.id.sendmail_button));
	}

	@Test
	public void colorChangedSetsTheColourOfTheNextStrokes() throws Exception {
		Finger2Mail activity = start();
		((ColorPickerDialog.OnColorChangedListener) activity).colorChanged(0xFFFF0000);
		stroke(activity, 100);
		assertEquals(0xFFFF0000, pixel(activity, 125, 100));
	}

	@Test
	public void rotationRebuildsAnEmptySurfaceAtTheNewSizeAndKeepsADrawing() throws Exception {
		Finger2Mail activity = start();
		// Switching to landscape keeps the same activity object, so the app handles the change
		// itself instead of being recreated. The empty surface is rebuilt wider, so x=400 is now
		// inside it.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle();
		assertSame(activity, controller.get());
		assertEquals(YELLOW, pixel(activity, 400, 100));

		stroke(activity, 100);
		View drawing = surface(activity);
		// Once a drawing exists, rotating back keeps the same view and the landscape lock set by
		// the stroke.
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		idle();
		assertSame(drawing, surface(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void orientationFollowsTheAccelerometersX() throws Exception {
		Finger2Mail activity = start();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadow.addSensor(accelerometer);
		// With no accelerometer event yet, getOrientation gives LANDSCAPE.
		assertEquals(OrientationTool.Orientation.LANDSCAPE, OrientationTool.getOrientation(activity));
		// The expected names show that |x|=4.5 still counts as portrait while 4.6 counts as
		// landscape, with the sign choosing LANDSCAPE or X_LANDSCAPE.
		float[] xs = { 4.5f, -4.5f, 4.6f, -4.6f };
		String expected = "PORTRAIT PORTRAIT LANDSCAPE X_LANDSCAPE ", seen = "";
		for (float x : xs) {
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 0, 9.8f }).setTimestamp(1).build());
			seen += OrientationTool.getOrientation(activity) + " ";
		}
		assertEquals(expected, seen);
	}
}
