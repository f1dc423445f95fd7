// Stand-in for NetEase Yidun anti-cheat (HTProtect): logs what the game hands it, answers device queries
// in the "name:value" form, and starts NetHeartBeat for the registered receiver.
package com.netease.htprotect;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class HTProtect {
    private static final String TAG = "HTProtect";

    public static void init(Context context, String gameKey) {
        Log.i(TAG, "init " + gameKey);
    }

    public static void setRoleInfo(Context context, String roleId, String roleName, String roleAccount, String roleServer, String gameJson) {
        Log.i(TAG, "setRoleInfo " + roleId + " " + roleName + " " + roleAccount + " " + roleServer + " " + gameJson);
    }

    public static void ImpIoctl(Context context) {
        Log.i(TAG, "ImpIoctl");
    }

    public static void registInfoReceiver(NetHeartBeat.InfoReceiver receiver) {
        NetHeartBeat.start(receiver);
    }

    // request 1: 模拟器名 ("emulator:None" 为真机), 2: root 状态 ("root:0" / "root:1")
    public static String htpIoctl(Context context, int request, String data) {
        if (request == 1) {
            boolean emulator = Build.FINGERPRINT.startsWith("generic")
                    || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
            return "emulator:" + (emulator ? Build.MODEL : "None");
        } else if (request == 2) {
            boolean root = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
            return "root:" + (root ? "1" : "0");
        }
        return "";
    }
}
