// Stand-in for the Reyun tracking SDK's SensorSampleTask: sends the samples of a finished motion session.
package com.reyun.tracking.stats;

import org.json.JSONArray;

class SensorSampleTask implements Runnable {
    private final JSONArray samples;

    // 取当时的样本, 之后 collector.reset() 换新数组也不影响
    SensorSampleTask(MotionSensorListener listener) {
        samples = listener.collector.samples;
    }

    @Override
    public void run() {
        SensorCollector.send(samples);
    }
}
