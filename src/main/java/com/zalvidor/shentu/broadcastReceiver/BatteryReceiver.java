/*
 * Turns each battery-changed broadcast into a level update and a charging update for PlatformSDK.
 */
package com.zalvidor.shentu.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.zalvidor.shentu.PlatformSDK;

// 电量变化广播: 把电量百分比和是否充电交给 PlatformSDK
public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // Missing extras fall back to level 0 and scale 100, which gives 0%.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Integer division scales the level to a percentage: 45 of 50 gives 90. A scale of 0
            // skips the level, but charging is still updated.
            if (scale > 0) {
                PlatformSDK.setBatteryLevel(level * 100 / scale);
            }
            PlatformSDK.setBatteryIsCharging(status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        }
    }
}
