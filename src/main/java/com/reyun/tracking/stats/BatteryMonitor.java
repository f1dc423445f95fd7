/*
 * Samples battery charge once per run from the sticky battery-changed broadcast and appends the
 * fraction to the shared EventBuffer. Once 30 minutes have passed since the last flush, it flushes
 * and starts a new buffer. Each run that gets an intent unregisters its receiver and resubmits
 * itself to the Tracker with a 180000 ms argument. A run with no intent does not resubmit.
 */
package com.reyun.tracking.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.reyun.tracking.sdk.Tracker;

import org.json.JSONArray;

final class BatteryMonitor implements Runnable{
	final Context context;
	final Tracker tracker;
	private BroadcastReceiver batteryReceiver;
	
	BatteryMonitor(Context context,Tracker tracker) {
		this.context = context;
		this.tracker = tracker;
		this.batteryReceiver = new BatteryReceiver(this);
	}
	
	@Override
	public void run() {
		Intent batteryIntent = null;
		try {
			batteryIntent = context.registerReceiver(this.batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}catch (Exception e){
		}
		if(batteryIntent != null){
			int currentLevel = batteryIntent.getIntExtra("level", 0);  
			int total = batteryIntent.getIntExtra("scale", 1);
			// Level over scale: 45/100 gives 0.45. Scale defaults to 1 so a missing extra cannot
			// divide by zero.
			float current = currentLevel*1.0f/total;  
			
			if(EventBuffer.batteryLevel==0.0f){
				EventBuffer.batteryLevel = current;
				try{
					EventBuffer.buffer.put(EventBuffer.batteryLevel);
				}catch(Exception e){}
			}else{
				EventBuffer.batteryLevel = current;
				try{
					EventBuffer.buffer.put(EventBuffer.batteryLevel);
				}catch(Exception e){}
				if(System.currentTimeMillis()-EventBuffer.lastFlushTime>=30*60*1000){
					EventBuffer.flush();
					EventBuffer.lastFlushTime = System.currentTimeMillis();
					EventBuffer.buffer = new JSONArray();
				}
			}
			//取消receiver
			context.unregisterReceiver(batteryReceiver);
			this.tracker.submit(this, 3*60*1000);
		}
	}

}
