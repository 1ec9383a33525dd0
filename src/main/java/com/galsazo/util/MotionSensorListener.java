package com.galsazo.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Counts the phone's movements (steps) from the accelerometer: a reading that rises more than
 * THRESHOLD above gravity and falls back below it counts one movement. BluetoothLeService
 * unregisters it from its SensorManager when the Bluetooth link ends.
 */
public class MotionSensorListener implements SensorEventListener {

    private static final float THRESHOLD = 2.0f;

    /**
     * This is never reset here; the owner reads or clears it.
     */
    public int count;
    private boolean peak;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The magnitude minus gravity is near 0 at rest in any orientation of the phone.
        float delta = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (delta > THRESHOLD) {
            peak = true;
        } else if (peak && delta < 0) {
            peak = false;
            count++;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
