// Stand-in for NetEase Yidun anti-cheat's NetHeartBeat: after registration it beats on the main looper,
// calling the receiver with code 2 and a fresh random key (first beat soon after registration).
package com.netease.htprotect;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class NetHeartBeat {
    public interface InfoReceiver {
        void onReceive(int code, String info);
    }

    static final long FIRST_BEAT_MS = 1000;
    static final long BEAT_INTERVAL_MS = 30 * 1000;

    private static Handler handler = null;
    private static final SecureRandom random = new SecureRandom();
    private static InfoReceiver receiver = null;

    private static final Runnable beat = new Runnable() {
        @Override
        public void run() {
            receiver.onReceive(2, Long.toHexString(random.nextLong()));
            handler.postDelayed(this, BEAT_INTERVAL_MS);
        }
    };

    static void start(InfoReceiver infoReceiver) {
        receiver = infoReceiver;
        if (handler != null) {
            handler.removeCallbacks(beat);
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(beat, FIRST_BEAT_MS);
    }
}
