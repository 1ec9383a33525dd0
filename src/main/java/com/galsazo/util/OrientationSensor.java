package com.galsazo.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the phone's compass heading (degrees from north) from the orientation sensor, for the
 * direction of the "my location" marker. Changes of one degree or less are not reported.
 */
public class OrientationSensor implements SensorEventListener {

    public interface OrientationListener {
        void onOrientationChanged(float degree);
    }

    private Context context;
    private OrientationListener listener;
    /**
     * Starts at 0, so a first heading within 1° of north is not reported.
     */
    private float lastDegree;

    public OrientationSensor(Context context) {
        this.context = context;
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    /**
     * Starts listening; nothing happens on a phone without an orientation sensor.
     */
    @SuppressWarnings("deprecation")
    public void start() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Stops listening.
     */
    public void stop() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // Removes this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
            return;
        }
        // For the orientation sensor, DATA_X is values[0], the azimuth.
        float degree = event.values[SensorManager.DATA_X];
        // Compared with the last reported heading, not the last reading, so slow drift is reported
        // once it adds up to more than 1°. Going from 359.5 to 0.5 is a jump of 359, so it is
        // reported.
        if (Math.abs(degree - lastDegree) > 1.0f) {
            lastDegree = degree;
            if (listener != null) {
                listener.onOrientationChanged(degree);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
