// Stand-in for the Reyun tracking SDK's SensorCollector: motion samples (0 still, 1 moving) waiting to be sent.
package com.reyun.tracking.stats;

import com.reyun.tracking.sdk.Tracking;

import org.json.JSONArray;
import org.json.JSONException;

class SensorCollector {
    JSONArray samples = new JSONArray();

    void record(int state) throws JSONException {
        samples.put(state);
    }

    void upload() {
        send(samples);
        reset();
    }

    void reset() {
        samples = new JSONArray();
    }

    static void send(JSONArray s) {
        if (s.length() > 0) {
            Tracking.setEvent("motion " + s);
        }
    }
}
