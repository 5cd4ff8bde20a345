/*
 * Turns the accelerometer's x axis into a coarse screen orientation held in static state. The
 * first getOrientation call looks up the sensor service and registers the shared listener. After
 * that, each sensor event updates the stored orientation, and later calls return it. LANDSCAPE is
 * returned until an event changes it.
 */
package mst.android.tools.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class OrientationTool {

    private static final SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float xAcceleration = event.values[0]; // about abs(9) per side
            // Readings within plus or minus 4.5, about half a full side reading, count as
            // portrait. For example, 6.0 gives LANDSCAPE and -6.0 gives X_LANDSCAPE.
            if (xAcceleration <= 4.5 && xAcceleration >= -4.5) {
                setOrientation(Orientation.PORTRAIT);
            } else if (xAcceleration < -4.5) {
                setOrientation(Orientation.X_LANDSCAPE);
            } else if (xAcceleration > 4.5) {
                setOrientation(Orientation.LANDSCAPE);
            }
        }
    };

    private static SensorManager sensorManager;

    private static Orientation oldOrientation;
    private static Orientation orientation = Orientation.LANDSCAPE;

    protected static final String TAG = "OrientationTool";

    public static enum Orientation {

        LANDSCAPE, PORTRAIT, X_LANDSCAPE
    }

    private static void init(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensorEventListener, sensorManager
            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static Orientation getOrientation(Activity activity) {
        // A null manager means no listener is registered yet, so only the first call uses the
        // activity.
        if (sensorManager == null) {
            init(activity);
        }
        return orientation;
    }

    private static void setOrientation(Orientation orientation) {
        // The previous value is kept only so that a log line is written on a real change, not on
        // every event.
        oldOrientation = OrientationTool.orientation;
        OrientationTool.orientation = orientation;
        if (oldOrientation != orientation) {
            Log.d(TAG, "--------------- Orientation change: " + orientation);
        }
    }
}
