/*
 * Turns HTProtect heartbeat callbacks into a packet for the game. Each callback may refresh the
 * cached emulator and root readings. For code 2 it encrypts them as JSON with RC4, keyed by the
 * callback's info string, hands both to PlatformSDK and updates PlatformSDK.emulator.
 */
package com.zalvidor.shentu.sdk.yidun;

import android.content.Context;

import com.netease.htprotect.HTProtect;
import com.netease.htprotect.NetHeartBeat;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.util.RC4;
import com.zalvidor.shentu.util.Tools;

import org.json.JSONObject;

public class YiDunInfoReceiver implements NetHeartBeat.InfoReceiver {
    public static String receiverInfo;
    private final Context context;
    private String emulatorName;
    private String rootState;
    private int receivedCount;

    public YiDunInfoReceiver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onReceive(int code, String info) {
        // Runs before the switch, so callbacks with any code advance the refresh counter, not only
        // code 2.
        refreshDeviceInfo();
        switch (code) {
            case 2:
                Tools.log("yidun encrypt info: " + info);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("emulator", emulatorName);
                    jsonObject.put("root", rootState);

                    String jsonStr = jsonObject.toString();
                    // The received info string is the RC4 key; it and the encrypted JSON both go
                    // to onHTPHeartBeat with their byte lengths.
                    byte[] sendpck = RC4.RC4Base(jsonStr.getBytes(), info);

                    PlatformSDK.onHTPHeartBeat(info.getBytes().length, info.getBytes(),sendpck.length, sendpck);

                    // Only the exact text "None" counts as no emulator.
                    PlatformSDK.emulator = !emulatorName.equals("None");
                } catch (Exception ee) {
                    Tools.printExceptionInfo(ee);
                }
                break;
        }
    }

    private void refreshDeviceInfo() {
        // The counter runs 0 to 9 and resets, so queries happen on the 1st, 11th, 21st callback
        // and so on; the others reuse the cached strings.
        if (receivedCount % 10 == 0) {
            receivedCount = 0;
            emulatorName = HTProtect.htpIoctl(context, 1, "");
            // Keeps the text after the first ':', e.g. "a:b" becomes "b"; with no ':' indexOf
            // gives -1, so the whole string is kept.
            emulatorName = emulatorName.substring(emulatorName.indexOf(':') + 1);

            rootState = HTProtect.htpIoctl(context, 2, "");
            rootState = rootState.substring(rootState.indexOf(':') + 1);
            Tools.log("yidun emulatorName: " + emulatorName);
            Tools.log("yidun rootState: " + rootState);
        }
        receivedCount++;
    }
}
