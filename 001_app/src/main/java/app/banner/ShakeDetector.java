/*
 * Turns accelerometer readings into a shake event. A reading that jumps from the previous one
 * marks movement, and once readings settle for more than 500 ms the listener's onShake runs once.
 * The constructor looks up the accelerometer and calls reset, which clears the state and registers
 * for events. While paused is set, each event only clears the state. iShakeState is 0 before the
 * first reading, 1 while still and 2 while moving.
 */
package app.banner;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;

public class ShakeDetector implements SensorEventListener {
    public ShakeListener listener;
    public Calendar oCalendar;
    public int iLastX = 0;
    public int iLastY = 0;
    public int iLastZ = 0;
    public int iShakeState = 0;
    public boolean started = false;
    public boolean bShaked = false;
    public boolean paused = false;
    public long lleaseTime = 0;
    public SensorManager oSensorManager = null;
    public Sensor oAccel = null;

    public interface ShakeListener {
        void onShake();
    }

    public ShakeDetector(Context context) {
        // "sensor" is the value of Context.SENSOR_SERVICE.
        this.oSensorManager = (SensorManager) context.getSystemService("sensor");
        SensorManager sensorManager = this.oSensorManager;
        if (sensorManager != null) {
            this.oAccel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        reset();
    }

    public void reset() {
        this.iShakeState = 0;
        this.bShaked = false;
        this.iLastX = 0;
        this.iLastY = 0;
        this.iLastZ = 0;
        this.started = true;
        this.oSensorManager.registerListener(this, this.oAccel, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null) {
            return;
        }
        if (this.paused) {
            this.iShakeState = 0;
            this.bShaked = false;
            this.iLastX = 0;
            this.iLastY = 0;
            this.iLastZ = 0;
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            int iX = (int) event.values[0];
            int iY = (int) event.values[1];
            int iZ = (int) event.values[2];
            this.oCalendar = Calendar.getInstance();
            long lTime = this.oCalendar.getTimeInMillis();
            int iSec = this.oCalendar.get(Calendar.SECOND);
            int i = this.iShakeState;
            if (i == 0) {
                this.lleaseTime = lTime;
                this.iShakeState = 1;
            } else {
                int iDifferenceX = Math.abs(this.iLastX - iX);
                int iDifferenceY = Math.abs(this.iLastY - iY);
                int iDifferenceZ = Math.abs(this.iLastZ - iZ);
                // Axes are truncated to ints, so the distance is the root of whole squares. From
                // (0,9,0) to (1,9,1) it is sqrt(2) ≈ 1.414 > 1.4 and counts as movement; from
                // (0,9,0) to (1,9,0) it is 1 and does not.
                boolean bShaked = Math.sqrt((double) ((iDifferenceX * iDifferenceX) + (iDifferenceY * iDifferenceY) + (iDifferenceZ * iDifferenceZ))) > 1.4d;
                if (bShaked) {
                    this.iShakeState = 2;
                } else {
                    // the shake is reported once the device has been still for more than 500 ms
                    if (this.iShakeState == 2) {
                        // The first still reading after movement starts the timer; renewed
                        // movement sets state 2 again, so the timer restarts at the next still
                        // reading.
                        this.lleaseTime = lTime;
                        this.bShaked = true;
                    }
                    if (this.bShaked && lTime - this.lleaseTime > 500 && !this.paused) {
                        this.bShaked = false;
                        ShakeListener shakeListener = this.listener;
                        if (shakeListener != null) {
                            shakeListener.onShake();
                        }
                    }
                    this.iShakeState = 1;
                }
            }
            // Stored after every accelerometer reading, including the first, which only sets the
            // baseline.
            this.iLastX = iX;
            this.iLastY = iY;
            this.iLastZ = iZ;
        }
    }
}
