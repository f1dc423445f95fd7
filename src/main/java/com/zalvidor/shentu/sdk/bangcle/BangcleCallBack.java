/*
 * Forwards risk events from the Bangcle everisk SDK to PlatformSDK. For speed-change,
 * memory-modification, plugin and emulator events, it Base64-decodes the JSON "msg" field and
 * passes the bytes, their length and the "time" field as a seed to onBancleHeartBeat, but only
 * while BangcleDelegate's guid is nonzero. Emulator events also set PlatformSDK.emulator.
 * bytesToHexString is a separate helper that this class does not call.
 */
package com.zalvidor.shentu.sdk.bangcle;

import android.util.Base64;

import com.bangcle.everisk.core.CallBack;
import com.bangcle.everisk.core.Type;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BangcleCallBack implements CallBack{

    @Override
    public void onResult(Type type, Object o) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String date = df.format(new Date());

        Tools.log("BangcleCallBack type = " + type + " time = " + date);

        // A payload of any type other than JSONObject throws ClassCastException here, before the
        // switch runs.
        JSONObject jsonObject = (JSONObject)o;


        switch (type){
            case SPEED://变速
                try {
                    // While guid is 0 the event is only logged, never forwarded, and it is not
                    // kept for later.
                    if(BangcleDelegate.getInstance().guid != 0){
                        // A missing "msg" throws JSONException, which is caught and printed, so
                        // the event is dropped. A missing "time" makes optInt return 0.
                        String msg = jsonObject.getString("msg");
                        // Base64.decode throws IllegalArgumentException on malformed input; that
                        // is not a JSONException, so it is not caught here.
                        byte[] buf = Base64.decode(msg,Base64.DEFAULT);
                        int seed = jsonObject.optInt("time");
                        Tools.log("SPEED seed = " + seed + " msg size = " + msg.length() + " buf size =" +buf.length);
                        PlatformSDK.onBancleHeartBeat(seed,buf.length,buf);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case MODIFY://内存修改
                try {
                    if(BangcleDelegate.getInstance().guid != 0){
                        String msg = jsonObject.getString("msg");
                        byte[] buf = Base64.decode(msg,Base64.DEFAULT);
                        int seed = jsonObject.optInt("time");
                        Tools.log("MODIFY seed = " + seed + " msg size = " + msg.length() + " buf size =" +buf.length);
                        PlatformSDK.onBancleHeartBeat(seed,buf.length,buf);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GAME_PLUGIN://外挂
                try {
                    if(BangcleDelegate.getInstance().guid != 0){
                        String msg = jsonObject.getString("msg");
                        byte[] buf = Base64.decode(msg,Base64.DEFAULT);
                        int seed = jsonObject.optInt("time");
                        Tools.log("GAME_PLUGIN seed = " + seed + " msg size = " + msg.length() + " buf size =" +buf.length);
                        PlatformSDK.onBancleHeartBeat(seed,buf.length,buf);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case EMULATOR://模拟器
                // The flag is set before the guid check, so it becomes true even when the event
                // itself is not forwarded.
                PlatformSDK.emulator = true;
                try {
                    if(BangcleDelegate.getInstance().guid != 0){
                        String msg = jsonObject.getString("msg");
                        byte[] buf = Base64.decode(msg,Base64.DEFAULT);
                        int seed = jsonObject.optInt("time");
                        Tools.log("EMULATOR seed = " + seed + " msg size = " + msg.length() + " buf size =" +buf.length);
                        PlatformSDK.onBancleHeartBeat(seed,buf.length,buf);
                    }
                }
                 catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex
     * digits, e.g. {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // The mask maps signed bytes to 0..255, so -1 becomes "ff" instead of "ffffffff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
