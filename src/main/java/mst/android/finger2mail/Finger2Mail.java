/*
 * Lets the user draw strokes with a finger onto an offscreen bitmap and mail that bitmap as an
 * image. MyView turns touch events into a Path and commits each finished stroke both to the shared
 * bitmap and to the pathes list. reset redraws the background plus every stored stroke, which is
 * how undo via the back key and clear work. The bitmap, canvas, paint, background image and
 * proMode flag live in the activity and are shared with whichever MyView is current. Orientation
 * is locked once a stroke exists and released, with a fresh view, when the list is empty again.
 */
package mst.android.finger2mail;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.LinkedList;
import java.util.List;

import mst.android.tools.ImageMailBean;
import mst.android.tools.MailSettings;
import mst.android.tools.ProModeManager;
import mst.android.tools.SendingMail;

public class Finger2Mail 
		extends GraphicsActivity 
		implements ColorPickerDialog.OnColorChangedListener {
	
	private static final String 
		PRO_MODE_ACTIVITION_CODE = "442242";
	
	private static final String 
		TAG = "xxxxxxx",
		SUBJECT = "[OneClick] Scribble Mail";
	
	private static final int 
		BLACK = 0xFF000000,
		YELLOW = 0xFFFFFF00;
	
	
	/**
	 * Ids double as digits: each selected id is appended to activationIterator and compared with
	 * the activation code.
	 */
	private static final int 
		CONFIG_MENU_ID = 2,
		CLEAR_MENU_ID = 4,
		SEND_MENU_ID = 3;

	MailSettings mailSettings;
	
	/**
	 * Owns only the in-progress stroke; finished strokes are painted onto the activity's mBitmap
	 * through mCanvas.
	 */
	public class MyView extends View {

		private static final float TOUCH_TOLERANCE = 1.0f;
		
		private float mX, mY;
		
		private Path    mPath;
		private Paint   mBitmapPaint;
		
		/**
		 * Allocates a new display-sized bitmap and canvas in the activity fields, so building a
		 * view discards everything drawn before.
		 */
		public MyView(Context c) {
			super(c);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
			mBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			
			// proMode must be set before a view is built, since the initial background is chosen
			// by reset.
			reset();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Layers black, then the committed strokes, then the stroke still under the finger.
			canvas.drawColor(BLACK);
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}
		
		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}
		
		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			// Moves under one pixel on both axes are ignored, so mX/mY keep the last accepted
			// point.
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Curves toward the midpoint with the previous point as control, which smooths the
				// stroke; e.g. from (10,10) to (14,18) the segment ends at (12,14).
				mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
				mX = x;
				mY = y;
			}
		}
		
		/**
		 * The final x and y are only used for the tolerance test; the path ends at the last
		 * accepted point.
		 */
		private void touch_up(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			
			// If either axis moved less than the tolerance, a one-pixel diagonal is added so a tap
			// still leaves a visible dot.
			if (dx < TOUCH_TOLERANCE || dy < TOUCH_TOLERANCE) {
				mPath.lineTo(mX + 1, mY + 1);
				
			} else {
				mPath.lineTo(mX, mY);
			}
			
			// A copy is stored because mPath is reset and reused for the next stroke.
			pathes.add(new Path(mPath));
			// Runs while the list is non-empty, so this only locks the orientation after the first
			// stroke.
			updateOrientationChanger();
			
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
		}
		
		/**
		 * Uses the current mPaint, so after a color change every redrawn stroke takes the new
		 * color.
		 */
		public void drawPathes() {
			for (Path path: pathes) {
				mCanvas.drawPath(path, mPaint);
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				touch_start(x, y);
				invalidate();
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				touch_move(x, y);
				invalidate();
				break;
				
			case MotionEvent.ACTION_UP:
				
				touch_up(x, y);
				invalidate();
				break;
			}
			return true;
		}
		
		/**
		 * Paints the background over mCanvas, wiping strokes; callers redraw pathes afterwards.
		 */
		public void reset() {
			if (proMode) {
				mCanvas.drawBitmap(backgroundBitmap, 0,0, mBitmapPaint);
			} else {
				mCanvas.drawARGB(255, 255, 255, 0);
			}
		}
		
		/**
		 * True only for a non-null list with no entries.
		 */
		public boolean isEmpty() {
			return pathes != null && pathes.size() == 0;
		}
	}
	
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    private MyView myView;
    
    /**
     * Holds at most the last six selected ids as digits, e.g. after ids 2, 3, 4 it is "234".
     */
    private String activationIterator = "";
    
    private boolean isOrientated;
    private boolean proMode = false;
    private Bitmap backgroundBitmap;
    
    
	/**
	 * Completed strokes in drawing order; the last entry is what the back key removes.
	 */
	public List<Path> pathes = new LinkedList<Path>(); 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "------ start Finger2Mail");
        
        proMode = new ProModeManager(this).load();
        
        // requestWindowFeature must come before setContentView, so pro mode has to be known first.
        if (proMode) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
           	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
           			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
           	
        myView = new MyView(this); 
      	setContentView(myView);
      	
      	mailSettings = new MailSettings(this);
		mailSettings.verifyExistingMailAddresseXorSet();
      	
        // Configured after the view is built; MyView's constructor draws only with its own bitmap
        // paint.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(getStrokeWidth());
        
        if (proMode) {
        	startProMode();
        }  
    }
    
    private float getStrokeWidth() {
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);

    	// Example: 480x800 gives 384000, which takes the last reachable branch, 384000 / 48000 =
    	// 8; 320x240 gives 76800 and width 3; 480x320 gives 153600 and width 5.
    	long area = metrics.widthPixels * metrics.heightPixels;
    	
    	return area <= 76800 ? 3 : area <= 153600 ? 5 : area > 153600 ? area / 48000 : area / 38400;
    	
    	
    }

    private void startProMode() {
    	 // Overlays the control layout on the drawing view; it must run after setContentView, and
    	 // is repeated whenever the view is rebuilt.
    	 View controlView = LayoutInflater.from(getBaseContext()).inflate(R.layout.control, null);
    	 ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
    			 ViewGroup.LayoutParams.FILL_PARENT);
    	 addContentView(controlView, lp);

    	 BlurMaskFilter mBlur = new BlurMaskFilter(3, BlurMaskFilter.Blur.INNER);
    	 mPaint.setMaskFilter(mBlur);
    	 
    	 Button directSendButton = (Button) findViewById(R.id.sendmail_button);
    	 directSendButton.setBackgroundResource(android.R.drawable.ic_menu_send);
 		directSendButton.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View arg0) {
 				send();
 			}
 		});
	}

	/**
	 * Called by ColorPickerDialog when a color is picked.
	 */
	public void colorChanged(int color) {
        mPaint.setColor(color);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, CONFIG_MENU_ID, Menu.NONE, R.string.configuration)
        	.setShortcut('5', 'z').setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(Menu.NONE, CLEAR_MENU_ID, Menu.NONE, R.string.clear)
        	.setShortcut('5', 'z').setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(Menu.NONE, SEND_MENU_ID, Menu.NONE, R.string.send)
        	.setShortcut('5', 'z').setIcon(android.R.drawable.ic_menu_send);
        
        return true;
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Undoes any transfer mode or alpha left on the shared paint before handling the item.
        mPaint.setXfermode(null);
        mPaint.setAlpha(0xFF);

        // Every selection, whatever the item, feeds the activation sequence.
        activateProMode(item.getItemId());
        
        switch (item.getItemId()) {
        case CLEAR_MENU_ID:
            mBitmap.eraseColor(YELLOW);
            if (proMode) {
            	mCanvas.drawBitmap(backgroundBitmap, 0,0, mPaint);
            }
            Log.d(TAG, "clear");
            myView.invalidate();
            // Emptying the list makes reset rebuild the view and release the orientation lock.
            pathes.clear();
            reset();
            return true;
            
        case CONFIG_MENU_ID:
        	mailSettings.showDialog();
			return true;
			
        case SEND_MENU_ID:
			send();
			return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void send() {
    	
    	// Sends mBitmap, which holds committed strokes only, not a stroke still in progress.
    	ImageMailBean imageMail = new ImageMailBean(mBitmap, 
        		mailSettings.loadMailAddress(), this, 
        		SUBJECT, mailSettings.loadNativeSending());
    	
        SendingMail sendingMail = new SendingMail(imageMail, this, false);
        sendingMail.start(); 
    }
    
    // Toggles pro mode when the last selected menu item ids spell the activation code
    private void activateProMode(int id) {
    	// Drops the oldest digit so the buffer keeps sliding over the most recent ids.
    	if (activationIterator.length() >= PRO_MODE_ACTIVITION_CODE.length()) {
        	activationIterator = activationIterator.substring(1);
        }
        
       activationIterator = activationIterator.concat(""+id);
        
       if (activationIterator.equals(PRO_MODE_ACTIVITION_CODE)) {
    	   // The flag changes at once, but the background image and controls only follow on a
    	   // later reset or a new start.
    	   proMode = new ProModeManager(this).changeMode();
    	   Log.d(TAG, "-------------------   Pro Mode ---------------: " + proMode);
       }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	
    	// Repeats of a held key are ignored, so one press undoes exactly one stroke.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		
    		if (!myView.isEmpty()) {
    			Log.d(TAG, "remove");
    			pathes.remove(pathes.size() - 1);
        		reset();    
    		}
    		
			// Consumed even when there is nothing to undo, so the default back handling never
			// runs.
			return true;
    	}
    	
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Rebuilds the picture from background plus stored strokes, then lets the orientation logic
     * react to the new stroke count.
     */
    private void reset() {
    	myView.reset();
    	myView.drawPathes();
		myView.invalidate();
		updateOrientationChanger();
    }
    
    private void updateOrientationChanger() {
    	Configuration configuration = getResources().getConfiguration();
    		
    	Log.d(TAG, "update orientation: " + configuration.orientation);
    	Log.d(TAG, "isEmpty: " + myView.isEmpty());
    	
    	// With nothing drawn, a fresh view sized to the current display is installed and rotation
    	// follows the sensor again.
    	if (myView.isEmpty()) {
    		setRequestedOrientation(configuration.orientation);
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
    		myView = new MyView(this); 
    		setContentView(myView);
    		if (proMode) {
    			startProMode();
    		}
    		
    		isOrientated = false;
    		
    	} else {
    		Log.d(TAG, "else ");
    		// isOrientated makes the lock happen once per drawing rather than on every stroke.
    		if (!isOrientated) {
    			Log.d(TAG, "!isOriented");
        		isOrientated = true;
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        		setRequestedOrientation(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
    	}
    }
    
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);
		// Handles rotations the activity receives itself; with an empty drawing this rebuilds the
		// view at the new display size.
		updateOrientationChanger();
		Log.d(TAG, "istEmpty: " + myView.isEmpty());
		Log.d(TAG, "--------------------------- " + newConfig.orientation);
	}
}
