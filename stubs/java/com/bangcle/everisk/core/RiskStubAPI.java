// Stand-in for Bangcle Everisk anti-cheat's registration entry (RiskStubAPI): after registration it beats on the
// main looper, handing the callback a SPEED report {"msg": Base64 of random bytes, "time": int seed},
// plus an EMULATOR report on an emulator (generic fingerprint or goldfish/ranchu hardware).
package com.bangcle.everisk.core;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RiskStubAPI {
    static final long FIRST_BEAT_MS = 1000;
    static final long BEAT_INTERVAL_MS = 30 * 1000;

    private static Handler handler = null;
    private static final Random random = new Random();
    private static CallBack callBack = null;

    private static final Runnable beat = new Runnable() {
        @Override
        public void run() {
            callBack.onResult(Type.SPEED, report());
            if (Build.FINGERPRINT.startsWith("generic")
                    || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")) {
                callBack.onResult(Type.EMULATOR, report());
            }
            handler.postDelayed(this, BEAT_INTERVAL_MS);
        }
    };

    public static void registerService(CallBack cb) {
        Log.i("Bangcle", "registerService");
        callBack = cb;
        if (handler != null) {
            handler.removeCallbacks(beat);
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(beat, FIRST_BEAT_MS);
    }

    private static JSONObject report() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        JSONObject json = new JSONObject();
        try {
            json.put("msg", Base64.encodeToString(bytes, Base64.NO_WRAP));
            json.put("time", (int) (System.currentTimeMillis() / 1000));
        } catch (JSONException e) {
            Log.e("Bangcle", "report", e);
        }
        return json;
    }
}
