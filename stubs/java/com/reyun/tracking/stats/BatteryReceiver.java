// Stand-in for the Reyun tracking SDK's BatteryReceiver: BatteryMonitor registers it only to read the sticky
// battery broadcast, so it has nothing to do on receive.
package com.reyun.tracking.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BatteryReceiver extends BroadcastReceiver {

    BatteryReceiver(BatteryMonitor monitor) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
