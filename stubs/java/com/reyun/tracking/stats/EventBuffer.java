// Stand-in for the Reyun tracking SDK's EventBuffer: battery samples waiting to be sent; start() starts the
// battery monitor and the accelerometer listener.
package com.reyun.tracking.stats;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.reyun.tracking.sdk.Tracker;
import com.reyun.tracking.sdk.Tracking;

import org.json.JSONArray;

public class EventBuffer {
    static float batteryLevel = 0.0f;
    static JSONArray buffer = new JSONArray();
    static long lastFlushTime = System.currentTimeMillis();

    public static void start(Context context) {
        Tracker tracker = Tracker.getInstacne(TrackingType.Tracking);
        tracker.submit(new BatteryMonitor(context, tracker));
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sm.registerListener(new MotionSensorListener(), sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    static void flush() {
        Tracking.setEvent("battery " + buffer);
    }
}
